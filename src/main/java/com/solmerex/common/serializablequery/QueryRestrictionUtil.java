package com.solmerex.common.serializablequery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Helpers for creating, combining and inspecting QueryRestriction trees stored in a SerializableQuery.
 * 
 * 
 */
public final class QueryRestrictionUtil {

	private QueryRestrictionUtil() {
	}

	/**
	 * Decorates a query restriction with additional query restrictions, groups by the given joinType. Does nothing if no restrictions are given.
	 */
	public static void decorateRestriction(SerializableQuery query, JoinType joinType, QueryRestriction... commonQueryRestrictions) {
		// A null or empty array leaves the query unchanged.
		if (commonQueryRestrictions == null || commonQueryRestrictions.length == 0)
			return;

		decorateRestrictionCollected(query, joinType, Arrays.asList(commonQueryRestrictions));
	}

	/**
	 * Decorates a query restriction with additional query restrictions, groups by the given joinType. Does nothing if the collection is empty.
	 */
	public static void decorateRestrictionCollected(SerializableQuery query, JoinType joinType, Collection<QueryRestriction> commonQueryRestrictions) {
		if (commonQueryRestrictions.isEmpty())
			return;

		// The new restrictions come first and the existing root comes last. Example: two new
		// restrictions with an existing root under AND give one branch with three children. A null
		// existing root is filtered out later.
		List<QueryRestriction> finalRestrictions = new ArrayList<>(commonQueryRestrictions);
		finalRestrictions.add(query.getQueryRestriction());

		QueryRestriction queryRestriction = combineRestrictionsCollected(joinType, finalRestrictions);

		query.setQueryRestriction(queryRestriction);
	}

	/**
	 * Combines all given query restrictions into a new root restriction with the combining joinType.
	 */
	public static QueryRestriction combineRestrictions(JoinType joinType, QueryRestriction... queryRestrictions) {
		if (queryRestrictions == null || queryRestrictions.length == 0)
			return null;
		return combineRestrictionsCollected(joinType, Arrays.asList(queryRestrictions));
	}

	/**
	 * Combines all given query restrictions into a new root restriction with the combining joinType.
	 */
	public static QueryRestriction combineRestrictionsCollected(JoinType joinType, Collection<QueryRestriction> queryRestrictions) {
		// Null entries are dropped. A single survivor is returned as is, without the join type,
		// and none gives null.
		List<QueryRestriction> filteredRestrictions = queryRestrictions.stream()
				.filter(Objects::nonNull).collect(Collectors.toList());

		int size = filteredRestrictions.size();
		if (size == 0)
			return null;
		if (size == 1)
			return filteredRestrictions.get(0);

		// The group has children but no property or comparator, so isQueryRestrictionBranch
		// accepts it.
		QueryRestriction groupRestriction = new QueryRestriction();
		groupRestriction.setJoinType(joinType);

		groupRestriction.addAllQueryRestrictions(filteredRestrictions);
		return groupRestriction;
	}

	/**
	 * Makes a simple query restriction with the given values. If the values array is null, it is treated as an empty collection.
	 */
	public static QueryRestriction makeSimpleRestriction(String[] path, Comparator comparator, Object... values) {
		// A single value cast to Object gives one element, even when that value is null. A null
		// array gives no values.
		Collection<Object> finalValues = values == null ? Collections.emptyList() : Arrays.asList(values);
		return makeSimpleRestrictionCollected(path, comparator, finalValues);
	}

	/**
	 * Makes a simple query restriction with the given values. If the values collection is empty, it is treated as no values.
	 */
	public static QueryRestriction makeSimpleRestrictionCollected(String[] path, Comparator comparator, Collection<Object> values) {
		QueryRestriction queryRestriction = new QueryRestriction();

		queryRestriction.setComparator(comparator);
		QueryProperty queryProperty = new QueryProperty();
		// setPath copies the array, so a null path throws NullPointerException here.
		queryProperty.setPath(path);
		queryRestriction.setQueryProperty(queryProperty);

		// The number of values is not checked against the comparator's getNumberOfParameters.
		if (!values.isEmpty())
			queryRestriction.addAllValues(values);

		return queryRestriction;
	}

	/**
	 * Will return true if the QueryRestriction will be a branch in the tree. These QueryRestrictions have children QueryRestrictions, but no values or queryProperty.
	 * 
	 * @param queryRestriction - the queryRestriction to be checked.
	 */
	public static boolean isQueryRestrictionBranch(QueryRestriction queryRestriction) {
		// A node with both children and a query property or values is not a branch. The comparator
		// is not checked here.
		return queryRestriction != null &&
				queryRestriction.getQueryRestrictions() != null &&
				!queryRestriction.getQueryRestrictions().isEmpty() &&
				queryRestriction.getQueryProperty() == null &&
				(queryRestriction.getValues() == null || queryRestriction.getValues().isEmpty());
	}

	/**
	 * Will return true if the QueryRestriction will be a leaf in the tree. These QueryRestrictions have a comparator and query property (or no query property if the comparator is
	 * EXISTS or NOT_EXISTS), and no children QueryRestrictions.
	 * 
	 * @param queryRestriction - the queryRestriction to be checked.
	 */
	public static boolean isQueryRestrictionLeaf(QueryRestriction queryRestriction) {
		if (queryRestriction == null)
			return false;

		Comparator comparator = queryRestriction.getComparator();
		List<QueryRestriction> queryRestrictions = queryRestriction.getQueryRestrictions();
		// A leaf needs a comparator and no children. It also needs a property, except for EXISTS
		// and NOT_EXISTS.
		return (queryRestrictions == null || queryRestrictions.isEmpty()) &&
				comparator != null &&
				(queryRestriction.getQueryProperty() != null ||
				comparator == Comparator.EXISTS ||
				comparator == Comparator.NOT_EXISTS);
	}
}

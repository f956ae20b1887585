/*
 * Checks a SerializableQuery for structural errors and returns all of them as a set instead of
 * stopping at the first. validate resolves the entity name to a class, checks limit and offset
 * ranges, walks the restriction tree recursively, and resolves the type of every referenced
 * property. The entity check stores the root class in instance state, and later property checks
 * read that class, so the checks share state and their order matters. Resolved property types are
 * memoized per instance. Violations are compared by identity, so two violations with the same
 * message both stay in the set.
 */
package com.solmerex.common.serializablequery.validate;

import com.solmerex.common.serializablequery.Comparator;
import com.solmerex.common.serializablequery.QueryField;
import com.solmerex.common.serializablequery.QueryProperty;
import com.solmerex.common.serializablequery.QueryRestriction;
import com.solmerex.common.serializablequery.QueryRestrictionUtil;
import com.solmerex.common.serializablequery.SerializableQuery;
import com.solmerex.common.serializablequery.SerializableQueryUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SerializableQueryValidator {
	/**
	 * Created lazily on first lookup; it also stores null results for unresolvable properties.
	 */
	private Map<QueryProperty, Class<?>> typeCache;
	/**
	 * Set only by validateEntityName; stays null when the name is blank or no class is found, and
	 * property resolution then runs against null.
	 */
	private Class<?>                     rootEntityClass;
	private SerializableQuery            serializableQuery;

	public SerializableQueryValidator(SerializableQuery serializableQuery) {
		this.serializableQuery = serializableQuery;
	}

	public Set<CompositionViolation> validate() {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		if (serializableQuery == null)
		{
			compositionViolations.add(new CompositionViolation("serializableQuery must not be null"));

			return compositionViolations;
		}

		// Must stay first: it sets rootEntityClass, which the restriction and field checks below
		// use to resolve property types.
		compositionViolations.addAll(validateEntityName(serializableQuery.getEntityName()));
		compositionViolations.addAll(validateLimit(serializableQuery.getLimit()));
		compositionViolations.addAll(validateOffset(serializableQuery.getOffset()));
		compositionViolations.addAll(validateQueryRestriction(serializableQuery.getQueryRestriction()));
		compositionViolations.addAll(validateQueryFields(serializableQuery.getQueryFields()));

		return compositionViolations;
	}

	private Set<CompositionViolation> validateEntityName(String entityName) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		if (StringUtils.isBlank(entityName))
		{
			compositionViolations.add(new CompositionViolation("entityName on serializableQuery must not be blank"));

			return compositionViolations;
		}

		try
		{
			// Class.forName needs a fully qualified name such as a.b.Entity and loads it through
			// this class's loader.
			rootEntityClass = Class.forName(entityName);
		} catch (ClassNotFoundException e)
		{
			compositionViolations.add(new CompositionViolation(String.format("entityName on serializableQuery must be the fully qualified class name of an accessible class; entity name of %s provided", entityName)));
		}

		return compositionViolations;
	}

	private Set<CompositionViolation> validateLimit(Integer limit) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		if (limit == null)
		{
			return compositionViolations;
		}

		// A null limit passes without checks; 0 or any negative value is rejected, so 1 is the
		// smallest accepted limit.
		if (limit.intValue() < 1)
		{
			compositionViolations.add(new CompositionViolation(String.format("limit on serializableQuery must be greater than 0; limit of %s provided", limit)));
		}

		return compositionViolations;
	}

	private Set<CompositionViolation> validateOffset(Integer offset) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		if (offset == null)
		{
			return compositionViolations;
		}

		// Unlike limit, 0 is an accepted offset; only negative values are rejected.
		if (offset.intValue() < 0)
		{
			compositionViolations.add(new CompositionViolation(String.format("offset on serializableQuery must not be negative; offset of %s provided", offset)));
		}

		return compositionViolations;
	}

	private Set<CompositionViolation> validateQueryRestriction(QueryRestriction queryRestriction) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		if (queryRestriction == null)
		{
			return compositionViolations;
		}

		// A branch only groups children, so it has nothing of its own to check; violations from
		// every child are merged.
		if (QueryRestrictionUtil.isQueryRestrictionBranch(queryRestriction))
		{
			for (QueryRestriction innerRestriction : queryRestriction.getQueryRestrictions())
			{
				compositionViolations.addAll(validateQueryRestriction(innerRestriction));
			}

			return compositionViolations;
		}

		if (QueryRestrictionUtil.isQueryRestrictionLeaf(queryRestriction))
		{
			Comparator comparator = queryRestriction.getComparator();
			// EXISTS and NOT_EXISTS leaves skip the property check, but their values are still
			// counted against the comparator below.
			if (comparator != Comparator.EXISTS && comparator != Comparator.NOT_EXISTS)
			{
				compositionViolations.addAll(validateQueryProperty(queryRestriction.getQueryProperty()));
			}
			compositionViolations.addAll(validateQueryRestrictionComparisons(queryRestriction));

			return compositionViolations;
		}

		// Reached when the node is neither a branch nor a leaf by QueryRestrictionUtil's rules;
		// the message uses the restriction's toString.
		compositionViolations.add(new CompositionViolation("queryRestriction must be either a complete branch or leaf node; queryRestriction: " + queryRestriction));

		return compositionViolations;
	}

	private Set<CompositionViolation> validateQueryRestrictionComparisons(QueryRestriction queryRestriction) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		Comparator                comparator            = queryRestriction.getComparator();
		int                       numberOfParameters    = comparator.getNumberOfParameters();

		List<Object> values = queryRestriction.getValues();
		// A comparator with no parameters may leave values null; an empty list also passes,
		// because 0 equals the size below.
		if (numberOfParameters == 0 && values == null)
		{
			return compositionViolations;
		}

		// Example: a comparator that takes 2 parameters with one value gives "expected 2 but was
		// 1"; a null list is reported as size 0.
		if (values == null || numberOfParameters != values.size())
		{
			compositionViolations.add(new CompositionViolation(String.format("queryRestriction has the wrong number of values for its comparator; expected %s but was %s; queryRestriction: %s", numberOfParameters, values == null ? 0 : values.size(), queryRestriction)));

			return compositionViolations;
		}

		// Values may themselves be property references, such as comparing two columns, so each is
		// resolved like the main property.
		for (Object value : values)
		{
			if (value instanceof QueryProperty)
			{
				compositionViolations.addAll(validateQueryProperty((QueryProperty)value));
			}
		}

		return compositionViolations;
	}

	private Set<CompositionViolation> validateQueryFields(List<QueryField> queryFields) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		// Expects a non-null list; an empty list gives no violations.
		for (QueryField queryField : queryFields)
		{
			compositionViolations.addAll(validateQueryField(queryField));
		}

		return compositionViolations;
	}

	private Set<CompositionViolation> validateQueryField(QueryField queryField) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		compositionViolations.addAll(validateQueryProperty(queryField.getQueryProperty()));

		return compositionViolations;
	}

	private Set<CompositionViolation> validateQueryProperty(QueryProperty queryProperty) {
		Set<CompositionViolation> compositionViolations = new HashSet<>();
		if (queryProperty == null)
		{
			compositionViolations.add(new CompositionViolation("queryProperty must not be null"));

			return compositionViolations;
		}

		Class<?> queryPropertyType = getQueryPropertyType(queryProperty);
		// A null type means SerializableQueryUtil could not resolve the property path from
		// rootEntityClass.
		if (queryPropertyType == null)
		{
			compositionViolations.add(new CompositionViolation("The type of queryProperty was not resolvable; queryProperty: " + queryProperty));

			return compositionViolations;
		}

		return compositionViolations;
	}

	private Class<?> getQueryPropertyType(QueryProperty queryProperty) {
		if (typeCache == null)
		{
			typeCache = new HashMap<>();
		}

		// containsKey rather than a null check on get, so a property that resolved to null is
		// cached and not resolved again.
		if (!typeCache.containsKey(queryProperty))
		{
			typeCache.put(queryProperty, SerializableQueryUtil.getPropertyType(queryProperty, rootEntityClass));
		}

		return typeCache.get(queryProperty);
	}
}

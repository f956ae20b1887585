package com.solmerex.common.serializablequery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Allows for the nesting of queries to acomplish grouping.
 *
 */
public class QueryRestriction implements Serializable{

	/**
	 * This will be used if comparator is not null.
	 */
	private QueryProperty queryProperty;
	
	/**
	 * This will be used to determine how to join the values against the field to select.
	 */
	private Comparator comparator;

	/**
	 * The values that will be used with the comparator for the field to query are set on queries where the comparator requires values.
	 */
	private List<Object> values = new ArrayList<Object>();

	/**
	 * Nested QueryRestrictions. Empty if there are no sub restrictions.
	 */
	private List<QueryRestriction> queryRestrictions = new ArrayList<QueryRestriction>();
	
	/**
	 * Used as the join type if there are nested QueryRestrictions. Null otherwise.
	 */
	private JoinType joinType;
	
	public QueryProperty getQueryProperty() {
		return queryProperty;
	}

	public void setQueryProperty(QueryProperty queryProperty) {
		this.queryProperty = queryProperty;
	}

	/**
	 * Returns the live list, so changes to it alter this restriction tree directly.
	 */
	public List<QueryRestriction> getQueryRestrictions() {
		return queryRestrictions;
	}

	public void addQueryRestriction(QueryRestriction queryRestriction) {
		this.queryRestrictions.add(queryRestriction);
	}

	/**
	 * QueryRestriction does not override equals, so this removes by identity.
	 */
	public void removeQueryRestriction(QueryRestriction queryRestriction) {
		this.queryRestrictions.remove(queryRestriction);
	}

	public void addAllQueryRestrictions(Collection<QueryRestriction> queryRestrictions) {
		this.queryRestrictions.addAll(queryRestrictions);
	}

	public JoinType getJoinType() {
		return joinType;
	}

	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	public Comparator getComparator() {
		return comparator;
	}

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	/**
	 * Returns the live list; the repository clears and refills it during conversion.
	 */
	public List<Object> getValues() {
		return values;
	}

	public void addValue(Object value) {
		this.values.add(value);
	}

	/**
	 * Removes only the first equal value.
	 */
	public void removeValue(Object value) {
		this.values.remove(value);
	}

	public void addAllValues(Collection<Object> values) {
		this.values.addAll(values);
	}

	@Override
	public String toString() {
		return "QueryRestriction{" +
				"queryProperty=" + queryProperty +
				", comparator=" + comparator +
				", values=" + values +
				", queryRestrictions=" + queryRestrictions +
				", joinType=" + joinType +
				'}';
	}

}

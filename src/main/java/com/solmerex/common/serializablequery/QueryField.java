package com.solmerex.common.serializablequery;

import java.io.Serializable;

/**
 * Tells the QueryService which fields are part of the query.
 *
 *
 */
public class QueryField implements Serializable{

	/**
	 * Will be included in the select statement, and the results.
	 */
	private QueryProperty queryProperty;
	
	/**
	 * Will be used for ordering the results with 
	 */
	private Integer orderPrecedence;
	
	/**
	 * Determines if the order is ASC or DESC if orderPrecedence is defined
	 */
	private OrderDirection orderDirection;

	public QueryProperty getQueryProperty() {
		return queryProperty;
	}

	public void setQueryProperty(QueryProperty queryProperty) {
		this.queryProperty = queryProperty;
	}

	/**
	 * Null leaves the field out of ordering. The setter accepts any value, including negatives,
	 * without checking.
	 */
	public Integer getOrderPrecedence() {
		return orderPrecedence;
	}

	public void setOrderPrecedence(Integer orderPrecedence) {
		this.orderPrecedence = orderPrecedence;
	}

	public OrderDirection getOrderDirection() {
		return orderDirection;
	}

	/**
	 * There is no default, so orderDirection can stay null even when orderPrecedence is set.
	 */
	public void setOrderDirection(OrderDirection orderDirection) {
		this.orderDirection = orderDirection;
	}

	@Override
	public String toString() {
		return "QueryField{" +
			"queryProperty=" + queryProperty +
			", orderPrecedence=" + orderPrecedence +
			", orderDirection=" + orderDirection +
			'}';
	}
	


	
}

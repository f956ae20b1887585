package com.solmerex.common.serializablequery;

/**
 * Used with multiple QueryRestrictions, determines which method of combining the query restrictions into groups.
 *
 */
public enum JoinType {

	/**
	 * AND requires every child restriction to hold; OR requires at least one.
	 */
	AND, OR; 
	
}

package com.solmerex.common.serializablequery;

/**
 * Used with the QueryFields, when ordering the results in the query:
 * 
 * SELECT mate.name, cat FROM Cat cat JOIN cat.mate mate LEFT JOIN FETCH cat.kittens ORDER BY cat.name ASC, cat.weight, cat.birthdate
 * 
 * SELECT mother FROM Cat as mother , Cat as kit WHERE kit.mother = mother order by mother.name
 * 
 * SELECT mother FROM Cat as mother [LEFT OUTER|RIGHT OUTER|FULL] JOIN mother.kittens AS kit ON mother.mate = kit.mate order by mother.name, kit.relation
 * 
 * 

 *
 */
public enum OrderDirection {
	/**
	 * Applies only to a QueryField that also sets orderPrecedence, as that field's documentation
	 * states.
	 */
	ASC, DESC;

}

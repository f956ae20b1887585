package com.solmerex.common.serializablequery;

/**
 * Used with the a QueryProperty, these will be applied on field selected by the QueryProperty. There are additional not-documented aggregate functions on the
 * entities by adding the following method to the entity.
 * 
 *   @Formula("(SELECT max(p1.property) FROM MyEntity m1 inner join m1.collection c1 WHERE m1.id = id)")
	public BigInteger getCollectionFunctionAggregateName() {return null;}
 *
 */
public enum AggregateFunction {
    /**
     * COUNT and COUNT_DISTINCT yield Long and AVG yields Double. Object means the result type is
     * not fixed here.
     */
    COUNT(Long.class),
    COUNT_DISTINCT(Long.class),
    AVG(Double.class),
    MIN(Object.class),
    MAX(Object.class),
    SUM(Object.class);
	
	private Class<?> returnType;
	
	private AggregateFunction(Class<?> returnType){
		this.returnType = returnType;
	}
	
	public Class<?> getReturnType(){
		return this.returnType;
	}
}

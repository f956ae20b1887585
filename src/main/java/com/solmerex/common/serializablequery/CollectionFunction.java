package com.solmerex.common.serializablequery;

/**
 * CollectionFunction codices used with the a QueryProperty, these will be applied on field selected by the QueryProperty. These functions may not return values as join functions. There
 * are additional not-documented collection functions on the entities by adding the following method to the entity.
 * 
 *   @Formula("(SELECT max(p1.property) FROM MyEntity m1 inner join m1.collection c1 WHERE m1.id = id)")
	public BigInteger getCollectionFunctionAggregateName() {return null;}
 *
 */
public enum CollectionFunction{
   	/**
   	 * SIZE yields Long. Object means the type is not fixed here. A null return type means none is
   	 * declared, so getReturnType can return null.
   	 */
   	SIZE(Long.class),
   	MAXELEMENT(Object.class),
	MAXINDEX(null),
	MINELEMENT(Object.class),
	MININDEX(null),
	ELEMENTS(null),
	INDICES(null) ;
	
	private Class<?> returnType;
	
	private CollectionFunction(Class<?> returnType){
		this.returnType = returnType;
	}
	
	public Class<?> getReturnType(){
		return this.returnType;
	}
}

package com.solmerex.common.serializablequery;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Determines which select statements and functions will be applied with this query property.
 * 
 * The following query property states that we want to get the name property from the current entity: path = new String[]{"name"}
 * 
 * The following query property states that we want to get the number of overall results: path = null, collectionFunction = null, aggregateFunction = COUNT
 * 
 * The following query property states that we want to get the number of the kittens in the mother: path = new String[]{"kittens"}, collectionFunction = SIZE, aggregateFunction = null
 * 
 * The following query property states that we want to get the average age of the kittens associated to mother: path = new String[]{"kittens", age"}, collectionFunction = null, aggregateFunction
 * = AVG
 * 
 * The following query property states that we want to get the last kitten inserted to the mother: path = new String[]{"kittens", id"}, collectionFunction = MAXELEMENT, aggregateFunction = null
 * 
 * The following query property states that we want to get the number of results: path = null, collectionFunction = null, aggregateFunction = COUNT
 * 
 * 
 * 
 * 
 *
 */
public class QueryProperty implements Serializable{

	/**
	 * Used to determine what field value will be selected. Also used create a join table if necessary.
	 */
	private String[] path;
	
	/**
	 * Used to define alias for fields in select statement.
	 */
	private String alias;
	
	/**
	 * If this property is set, this collection function will be applied to the path.
	 */
	private CollectionFunction collectionFunction;
	
	/**
	 * If this property is set, this aggregate function will be applied to the path.
	 */
	private AggregateFunction aggregateFunction;
	
	/**
	 * If this property is set, this scalar function will be applied to the path.
	 */
	private ScalarFunction scalarFunction;

	/**
	 * Operands passed to the scalar function.
	 */
	private Object[] scalarOperands;

	/**
	 * Returns a copy, so callers cannot change the stored path. Calling this while path is null
	 * throws NullPointerException.
	 */
	public String[] getPath() {
		return path.clone();
	}

	/**
	 * The array is copied, so later changes to the caller's array have no effect. Passing null
	 * throws NullPointerException.
	 */
	public void setPath(String[] path) {
		this.path = path.clone();
	}

	public CollectionFunction getCollectionFunction() {
		return collectionFunction;
	}

	public void setCollectionFunction(CollectionFunction collectionFunction) {
		this.collectionFunction = collectionFunction;
	}

	public AggregateFunction getAggregateFunction() {
		return aggregateFunction;
	}

	public void setAggregateFunction(AggregateFunction aggregateFunction) {
		this.aggregateFunction = aggregateFunction;
	}

	public ScalarFunction getScalarFunction() {
		return scalarFunction;
	}

	public void setScalarFunction(ScalarFunction scalarFunction) {
		this.scalarFunction = scalarFunction;
	}

	/**
	 * Unlike path, the operands array is stored and returned without copying.
	 */
	public Object[] getScalarOperands() {
		return scalarOperands;
	}

	public void setScalarOperands(Object[] scalarOperands) {
		this.scalarOperands = scalarOperands;
	}

	/**
	 * alias takes no part in equality, so two properties that differ only by alias are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		QueryProperty that = (QueryProperty) o;

		if (aggregateFunction != that.aggregateFunction) return false;
		if (collectionFunction != that.collectionFunction) return false;
		if (scalarFunction != that.scalarFunction) return false;
		if (!Arrays.equals(path, that.path)) return false;
        return Arrays.equals(scalarOperands, that.scalarOperands);
    }

	@Override
	public int hashCode() {
		// When scalarOperands is null or hashes to 0, scalarOperandsHash is 0 and each step
		// discards the previous result. The hash is then just scalarFunction's hash, or 0. Equal
		// objects still hash equally.
		int result = path != null ? Arrays.hashCode(path) : 0;
		int scalarOperandsHash = scalarOperands != null ? Arrays.hashCode(scalarOperands) : 0;
		result = 31 * result * scalarOperandsHash + (collectionFunction != null ? collectionFunction.hashCode() : 0);
		result = 31 * result * scalarOperandsHash + (aggregateFunction != null ? aggregateFunction.hashCode() : 0);
		result = 31 * result * scalarOperandsHash + (scalarFunction != null ? scalarFunction.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "QueryProperty{" +
				"path=" + Arrays.toString(path) +
				", collectionFunction=" + collectionFunction +
				", aggregateFunction=" + aggregateFunction +
				", scalarFunction=" + scalarFunction +
				", scalarOperands=" + Arrays.toString(scalarOperands) +
				'}';
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * alias is left out of equals, hashCode and toString.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

}

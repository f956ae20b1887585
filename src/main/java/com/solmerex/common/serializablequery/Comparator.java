/*
 * Lists the operators a restriction can use, each with how many values it takes and which value
 * classes it accepts. HqlQueryRepository converts a leaf restriction's values only when
 * isParameterized() is true. It accepts an HqlSubQuery value only when getComparableClasses()
 * lists HqlSubQuery itself.
 */
package com.solmerex.common.serializablequery;

import com.solmerex.common.serializablequery.hql.HqlSubQuery;

import java.util.Collection;
import java.util.Date;

import org.locationtech.jts.geom.Geometry;

public enum Comparator {
	/**
	 * ArrayUtils.contains matches classes exactly, so an HqlSubQuery value under EQ fails that
	 * check despite Object.class and the repository throws IllegalStateException.
	 */
	EQ(1, Object.class), 
	GT(1, Date.class, Number.class, HqlSubQuery.class),
	GE(1, Date.class, Number.class, HqlSubQuery.class),
	LT(1, Date.class, Number.class, HqlSubQuery.class),
	LE(1, Date.class, Number.class, HqlSubQuery.class),
	NE(1, Object.class),
	/**
	 * Zero-value comparators list no classes, so getComparableClasses() returns an empty array and
	 * the repository skips value conversion.
	 */
	IS_NULL(0), 
	IS_NOT_NULL(0), 
	BEGINS(1, CharSequence.class), 
	ENDS(1, CharSequence.class), 
	CONTAINS(1, CharSequence.class), 
	NOT_BEGINS(1, CharSequence.class), 
	NOT_ENDS(1, CharSequence.class), 
	NOT_CONTAINS(1, CharSequence.class),
	BETWEEN(2, Date.class, Number.class),
	IN(1, Collection.class, HqlSubQuery.class),
	NOT_IN(1, Collection.class, HqlSubQuery.class), 
	IS_EMPTY(0), 
	IS_NOT_EMPTY(0),
	EXISTS(1, HqlSubQuery.class),
	NOT_EXISTS(1, HqlSubQuery.class),
	WITHIN(1, Geometry.class, HqlSubQuery.class),
	NOT_WITHIN(1, Geometry.class, HqlSubQuery.class),
	LIKE(1, CharSequence.class),
	NOT_LIKE(1, CharSequence.class);

	private int numberOfParameters;
	
	private boolean parameterized;
	
	private Class<?>[] comparableClasses;
	
	/**
	 * A count above zero makes the comparator parameterized, so IS_NULL (0) is false and BETWEEN
	 * (2) is true; the class array is cloned here and in the getter so callers cannot change the
	 * shared enum state.
	 */
	private Comparator(int numberOfParameters, Class<?>...classes) {
		this.numberOfParameters = numberOfParameters;
		this.parameterized = numberOfParameters>0;
		this.comparableClasses = classes.clone();
	}

	public boolean isParameterized() {
		return parameterized;
	}

	public int getNumberOfParameters() {
		return numberOfParameters;
	}

	public Class<?>[] getComparableClasses() {
		return comparableClasses.clone();
	}

	

}

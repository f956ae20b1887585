/*
 * Names the scalar functions a QueryProperty can apply to its path, with operands held in the
 * property's scalarOperands. Each constant carries a return type, which is null where none is
 * fixed, and a multipleValue flag. toString gives the four arithmetic functions their operator
 * symbols and every other constant its name.
 */
package com.solmerex.common.serializablequery;

import java.util.Date;

public enum ScalarFunction {
	ADD(Number.class, true),
	SUBTRACT(Number.class, true),
	MULTIPLY(Number.class, true),
	DIVIDE(Number.class, true),
	CONCAT(null, true),
	SUBSTRING(String.class, true),
	UPPER(String.class, false),
	LOWER(String.class, false),
	TRIM(String.class, false),
	LENGTH(Long.class, false),
	LOCATE(null, false),
	ABS(null, false),
	MOD(null, true),
	SQRT(Double.class, false),
	CURRENT_DATE(null, false),
	CURRENT_TIME(null, false),
	CURRENT_TIMESTAMP(null, false),
	BIT_LENGTH(Long.class, false),
	CAST(null, false),
	EXTRACT(null, false),
	SECOND(Long.class, false),
	MINUTE(Long.class, false),
	HOUR(Long.class, false),
	DAY(Long.class, false),
	MONTH(Long.class, false),
	YEAR(Long.class, false),
	STR(String.class, false),
	STX(Double.class, false),
	STY(Double.class, false),
	CLUSTERX(Double.class, true),
	CLUSTERY(Double.class, true),
	YMD(Date.class, false),
	SQL_DATEADD(Date.class, true);

	private Class<?> returnType;

	private boolean multipleValue;

	/**
	 * A null returnType is stored as given; CONCAT, LOCATE, ABS, MOD, the CURRENT_ values, CAST
	 * and EXTRACT all pass null.
	 */
	ScalarFunction(Class<?> returnType, boolean multipleValue) {
		this.returnType = returnType;
		this.multipleValue = multipleValue;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	/**
	 * Returns the constructor's second argument: true for the four arithmetic functions, CONCAT,
	 * SUBSTRING, MOD, CLUSTERX, CLUSTERY and SQL_DATEADD.
	 */
	public boolean isMultipleValue() {
		return multipleValue;
	}

	@Override
	public String toString() {
		// Because ADD prints "+" rather than "ADD", code needing the constant name must use
		// name(); ScalarFunction.valueOf(ADD.toString()) throws IllegalArgumentException, while
		// UPPER still prints "UPPER".
		if (DIVIDE.equals(this)) return "/";
		else if (MULTIPLY.equals(this)) return "*";
		else if (ADD.equals(this)) return "+";
		else if (SUBTRACT.equals(this)) return "-";
		else return super.toString();
	}
}

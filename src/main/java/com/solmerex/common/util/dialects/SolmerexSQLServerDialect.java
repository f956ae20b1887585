/*
 * SQL Server dialect that adds HQL function names to the registry after the built-in ones. Each
 * name maps to a SQL template whose positional arguments ?1 to ?3 are filled with the rendered HQL
 * arguments, and each has a fixed declared result type.
 */
package com.solmerex.common.util.dialects;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.query.sqm.function.SqmFunctionRegistry;
import org.hibernate.type.BasicTypeRegistry;
import org.hibernate.type.StandardBasicTypes;

public class SolmerexSQLServerDialect extends SQLServerDialect {
	@Override
	public void initializeFunctionRegistry(FunctionContributions functionContributions)
	{
		// Runs first so the standard functions are in place before the custom patterns are added.
		super.initializeFunctionRegistry(functionContributions);

		BasicTypeRegistry      basicTypeRegistry = functionContributions.getTypeConfiguration().getBasicTypeRegistry();
		SqmFunctionRegistry functionRegistry = functionContributions.getFunctionRegistry();

		functionRegistry.registerPattern("ymd", "convert(Date, ?1, 111)", basicTypeRegistry.resolve(StandardBasicTypes.DATE));
		functionRegistry.registerPattern("addmonths", "dateadd(month, ?1, ?2)", basicTypeRegistry.resolve(StandardBasicTypes.TIMESTAMP));
		// Like addmonths, but the result is typed OFFSET_DATE_TIME, so offset-aware columns keep
		// their type in HQL.
		functionRegistry.registerPattern("offset_add_days", "dateadd(day, ?1, ?2)", basicTypeRegistry.resolve(StandardBasicTypes.OFFSET_DATE_TIME));
		// The date part is passed straight through as ?1, so an HQL call datediff(day, a, b)
		// renders unchanged and returns an INTEGER.
		functionRegistry.registerPattern("datediff", "datediff(?1, ?2, ?3)", basicTypeRegistry.resolve(StandardBasicTypes.INTEGER));
		functionRegistry.registerPattern("sql_dateadd", "dateadd(?1, ?2, ?3)", basicTypeRegistry.resolve(StandardBasicTypes.TIMESTAMP));
	}
}

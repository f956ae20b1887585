package com.solmerex.common.util.dialects;

import org.hibernate.boot.model.FunctionContributions;
import org.hibernate.query.sqm.function.SqmFunctionRegistry;
import org.hibernate.spatial.dialect.postgis.PostgisPG93Dialect;
import org.hibernate.type.BasicTypeRegistry;
import org.hibernate.type.StandardBasicTypes;

public class PostgisDialect extends PostgisPG93Dialect {
	@Override
	public void initializeFunctionRegistry(FunctionContributions functionContributions)
	{
		super.initializeFunctionRegistry(functionContributions);


		BasicTypeRegistry   basicTypeRegistry = functionContributions.getTypeConfiguration().getBasicTypeRegistry();
		SqmFunctionRegistry functionRegistry = functionContributions.getFunctionRegistry();

		// ?1 is the well-known text and ?2 the spatial reference id passed to STGeomFromText.
		functionRegistry.registerPattern("geogfromtext", "GEOGRAPHY::STGeomFromText(?1,?2)", basicTypeRegistry.resolve(StandardBasicTypes.STRING));

		// Rendered as a property access on the argument, e.g. shape .STX. The space keeps Hibernate
		// from reading the dot as part of the parameter number ?1.
		functionRegistry.registerPattern("stx", "?1 .STX", basicTypeRegistry.resolve(StandardBasicTypes.FLOAT));
		functionRegistry.registerPattern("sty", "?1 .STY", basicTypeRegistry.resolve(StandardBasicTypes.FLOAT));

		//snaps a coordinate to a grid: ?2 and ?3 bound the range, ?4 is the cell size
		functionRegistry.registerPattern("clusterx", "(((round((((?1 .STX - ?2) / (?3 - ?2)) / ?4), 2) * ?4) * (?3 - ?2)) + ?2)", basicTypeRegistry.resolve(StandardBasicTypes.FLOAT));
		// Same arithmetic as clusterx, on Y. Worked example: coordinate 3.712, bounds 0 and 10, ?4
		// of 0.25. That gives 0.3712/0.25 = 1.4848, which rounds to 1.48 and maps back to 3.7.
		// Because round keeps 2 places, results move in steps of 0.01 × ?4 × (?3 − ?2) = 0.025.
		// Equal bounds divide by zero.
		functionRegistry.registerPattern("clustery", "(((round((((?1 .STY - ?2) / (?3 - ?2)) / ?4), 2) * ?4) * (?3 - ?2)) + ?2)", basicTypeRegistry.resolve(StandardBasicTypes.FLOAT));

		functionRegistry.registerPattern("ymd", "convert(Date, ?1, 111)", basicTypeRegistry.resolve(StandardBasicTypes.DATE));
		functionRegistry.registerPattern("addmonths", "dateadd(month, ?1, ?2)", basicTypeRegistry.resolve(StandardBasicTypes.TIMESTAMP));
		functionRegistry.registerPattern("offset_add_days", "dateadd(day, ?1, ?2)", basicTypeRegistry.resolve(StandardBasicTypes.OFFSET_DATE_TIME));
	}


}

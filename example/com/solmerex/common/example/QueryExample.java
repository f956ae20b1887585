package com.solmerex.common.example;

import com.solmerex.common.serializablequery.SerializableQuery;
import com.solmerex.common.serializablequery.SerializableQueryBuilder;
import com.solmerex.common.serializablequery.hql.HqlQueryParameter;
import com.solmerex.common.serializablequery.hql.ParameterizedHqlQuery;
import com.solmerex.common.serializablequery.hql.ParameterizedHqlQueryFactory;
import com.solmerex.common.serializablequery.validate.CompositionViolationException;

import java.util.Arrays;

/**
 * Prints the HQL and named parameters made for a query given on the command line:
 * {@code <entity> <restriction> [field ...]}. A simple entity name is taken from this package, and
 * a blank restriction selects without one. For example:
 * {@code Employee 'and(age gt(30),manager.name begins("A"))' name 'max(age) as oldest desc'}
 */
public class QueryExample {

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("Usage: QueryExample <entity> <restriction> [field ...]");
			System.exit(2);
		}
		String entityName = args[0].contains(".") ? args[0] : QueryExample.class.getPackageName() + "." + args[0];
		try {
			SerializableQuery query = new SerializableQueryBuilder()
					.setEntityName(entityName)
					.addFields(Arrays.asList(args).subList(2, args.length))
					.setRestriction(args[1].isBlank() ? null : args[1])
					.toSerializableQuery();
			ParameterizedHqlQuery hqlQuery = new ParameterizedHqlQueryFactory(query).makeSelectMapQuery();
			System.out.println(hqlQuery.getHql());
			for (HqlQueryParameter parameter : hqlQuery.getParameters()) {
				System.out.println(":" + parameter.getPosition() + " = " + parameter.getValue());
			}
		} catch (IllegalArgumentException | CompositionViolationException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}

/*
 * Registers the HQL functions stx and sty through Hibernate's metadata contribution hook. Both
 * render their single argument followed by a property-access suffix, so stx(shape) becomes
 * shape.STX in SQL. The descriptors are stateless singletons and share one return type resolver
 * that declares FLOAT at the query-model level. At the SQL tree level the resolver returns the
 * implied type.
 */
package com.solmerex.common.util.dialects;

import java.util.List;
import java.util.function.Supplier;

import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.spi.MetadataBuilderContributor;
import org.hibernate.metamodel.mapping.BasicValuedMapping;
import org.hibernate.query.ReturnableType;
import org.hibernate.query.sqm.function.NamedSqmFunctionDescriptor;
import org.hibernate.query.sqm.produce.function.FunctionReturnTypeResolver;
import org.hibernate.query.sqm.produce.function.StandardArgumentsValidators;
import org.hibernate.query.sqm.sql.SqmToSqlAstConverter;
import org.hibernate.query.sqm.tree.SqmTypedNode;
import org.hibernate.sql.ast.SqlAstNodeRenderingMode;
import org.hibernate.sql.ast.SqlAstTranslator;
import org.hibernate.sql.ast.spi.SqlAppender;
import org.hibernate.sql.ast.tree.SqlAstNode;
import org.hibernate.sql.ast.tree.expression.Expression;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.spi.TypeConfiguration;

/**
 * Adds the custom SQL functions STX and STY on metadata contribution.
 */
public class SqlFunctionsMetadataBuilderContributor implements MetadataBuilderContributor
{
	/**
	 * Ignores the implied type and the arguments, so an HQL expression using stx or sty is always
	 * typed FLOAT during semantic analysis.
	 */
	private static final FunctionReturnTypeResolver functionReturnTypeResolver = new FunctionReturnTypeResolver()
	{
		@Override
		public ReturnableType<?> resolveFunctionReturnType(ReturnableType<?> impliedType, SqmToSqlAstConverter converter, List<? extends SqmTypedNode<?>> arguments, TypeConfiguration typeConfiguration)
		{
			return typeConfiguration.getBasicTypeRegistry().resolve(StandardBasicTypes.FLOAT);
		}

		@Override
		public BasicValuedMapping resolveFunctionReturnType(Supplier<BasicValuedMapping> impliedTypeAccess, List<? extends SqlAstNode> arguments)
		{
			// At SQL tree level it defers to whatever type the surrounding expression implies.
			return impliedTypeAccess.get();
		}
	};

	public SqlFunctionsMetadataBuilderContributor()
	{
	}

	@Override
	public void contribute(MetadataBuilder metadataBuilder)
	{
		//appending STX
		metadataBuilder.applySqlFunction("stx", STXFunction.INSTANCE);
		//appending STY
		metadataBuilder.applySqlFunction("sty", STYFunction.INSTANCE);
	}


	/**
	 * SQL function implementation which appends STX to the provided parameter,
	 * e.g., shape.STX
	 */
	public static class STXFunction extends NamedSqmFunctionDescriptor
	{
		/**
		 * The single instance that contribute registers.
		 */
		public static final STXFunction INSTANCE = new STXFunction();

		public STXFunction()
		{
			// exactly(1) makes Hibernate reject calls with zero or several arguments before
			// rendering.
			super("stx", false, StandardArgumentsValidators.exactly(1), functionReturnTypeResolver);
		}

		@Override
		public void render(SqlAppender sqlAppender, List<? extends SqlAstNode> arguments, ReturnableType<?> returnType, SqlAstTranslator<?> walker)
		{
			// The cast relies on the validator having guaranteed exactly one argument, which is an
			// expression.
			Expression geometry = (Expression)arguments.get(0);

			walker.render(geometry, SqlAstNodeRenderingMode.DEFAULT);
			// The suffix goes on directly with no space, so a path such as e.location renders as
			// e.location.STX.
			sqlAppender.appendSql(".STX");
		}
	}

	/**
	 * SQL function implementation which appends STY to the provided parameter,
	 * e.g., shape.STY
	 */
	public static class STYFunction extends NamedSqmFunctionDescriptor
	{
		public static final STYFunction INSTANCE = new STYFunction();

		public STYFunction()
		{
			// Same setup as STXFunction; only the name and the rendered suffix differ.
			super("sty", false, StandardArgumentsValidators.exactly(1), functionReturnTypeResolver);
		}

		@Override
		public void render(SqlAppender sqlAppender, List<? extends SqlAstNode> arguments, ReturnableType<?> returnType, SqlAstTranslator<?> walker)
		{
			Expression geometry = (Expression)arguments.get(0);

			walker.render(geometry, SqlAstNodeRenderingMode.DEFAULT);
			// Example: sty(e.location) renders as e.location.STY, typed FLOAT through the shared
			// resolver.
			sqlAppender.appendSql(".STY");
		}
	}
}

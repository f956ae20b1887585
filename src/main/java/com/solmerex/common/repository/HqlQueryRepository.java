package com.solmerex.common.repository;

import com.solmerex.common.serializablequery.QueryProperty;
import com.solmerex.common.serializablequery.QueryRestriction;
import com.solmerex.common.serializablequery.QueryRestrictionUtil;
import com.solmerex.common.serializablequery.SerializableQuery;
import com.solmerex.common.serializablequery.SerializableQueryUtil;
import com.solmerex.common.serializablequery.hql.HqlQueryParameter;
import com.solmerex.common.serializablequery.hql.HqlSubQuery;
import com.solmerex.common.serializablequery.hql.ParameterizedHqlQuery;
import com.solmerex.common.serializablequery.hql.ParameterizedHqlQueryFactory;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.locationtech.jts.geom.Geometry;
import org.springframework.core.convert.ConversionService;

/**
 * Runs a SerializableQuery as HQL through the EntityManager. Each run first rewrites the query's
 * entity name and restriction values in place, so the caller's query object is changed.
 */
public class HqlQueryRepository {
	private EntityManager entityManager;
	
	private ConversionService conversionService;
	
	public HqlQueryRepository(EntityManager entityManager, ConversionService conversionService) {
		Objects.requireNonNull(entityManager);
		Objects.requireNonNull(conversionService);
		this.entityManager = entityManager;
		this.conversionService = conversionService;
	}
	
	/**
	 * The query must select ROOT. Rows whose "ROOT" entry is null or not an entityClass instance
	 * are dropped without error.
	 */
	public <T> List<T> typedQuery(SerializableQuery serializableQuery, Class<T> entityClass) {
		if(!SerializableQueryUtil.isRootSelected(serializableQuery))
			throw new IllegalArgumentException("Only queries that select the root may be used for typed queries.");
		List<Map> maps = query(serializableQuery);
		List<T> entities = new ArrayList<>();
		for(Map map : maps) {
			Object entity = map.get("ROOT");
			if(entityClass.isInstance(entity)) {
				entities.add(entityClass.cast(entity));
			}
		}
		return entities;
	}
	
	/**
	 * Preparation must come first, because the HQL and its parameters are built from the rewritten
	 * entity name and converted values.
	 */
	public List<Map> query(SerializableQuery serializableQuery) {
		prepareSerializableQueryForExecution(serializableQuery);
		
		ParameterizedHqlQuery parameterizedHqlQuery = new ParameterizedHqlQueryFactory(serializableQuery).makeSelectMapQuery();
		
		TypedQuery<Map> typedQuery = entityManager.createQuery(parameterizedHqlQuery.getHql(), Map.class);
		
		setParameters(parameterizedHqlQuery.getParameters(), typedQuery);
		
		setOffset(serializableQuery.getOffset(), typedQuery);

		setLimit(serializableQuery.getLimit(), typedQuery);
		
		return typedQuery.getResultList();
	}
	
	
	/**
	 * Counts with the same restrictions, but offset and limit are not applied.
	 */
	public Long totalResults(SerializableQuery serializableQuery) {
		prepareSerializableQueryForExecution(serializableQuery);
		
		ParameterizedHqlQuery parameterizedHqlQuery = new ParameterizedHqlQueryFactory(serializableQuery).makeTotalResultsQuery();
		
		TypedQuery<Long> typedQuery = entityManager.createQuery(parameterizedHqlQuery.getHql(), Long.class);
		
		setParameters(parameterizedHqlQuery.getParameters(), typedQuery);
		
		return typedQuery.getSingleResult();
	}
	
	public static void setOffset(Integer offset, TypedQuery typedQuery) {
		// A null offset starts at the first row.
		typedQuery.setFirstResult(Objects.requireNonNullElse(offset, 0));
	}
	
	public static void setLimit(Integer limit, TypedQuery typedQuery) {
		// A null, zero or negative limit sets no maximum, so every matching row is returned.
		if(limit!=null && limit.intValue()>0) {
			typedQuery.setMaxResults(limit);
		}
	}

	public static void setParameters(List<HqlQueryParameter> parameters, TypedQuery typedQuery) {
		for(HqlQueryParameter parameter : parameters) {
			// Parameters are bound by position, so each position must match a placeholder in the
			// generated HQL.
			typedQuery.setParameter(parameter.getPosition(), parameter.getValue());
		}
	}

	
	/**
	 * Resolves the entity class, then converts restriction values to that class's property types.
	 */
	public void prepareSerializableQueryForExecution(SerializableQuery serializableQuery) {
		Class<?> entityClass = ensureLoadableEntityClassName(serializableQuery);
		ensureRestrictionValuesAreCorrectTypes(serializableQuery.getQueryRestriction(), entityClass);
	}
	
	/**
	 * The class name of the entity must be loadable, otherwise HQL will not be able to convert it to the table name and query the database.
	 * 
	 * If the entity cannot be loaded, this method will scan for the simple name and set the {@code serializableQuery} entityName to that value. This method will return null if it is
	 * unable to determine the correct class name.
	 * 
	 * @param serializableQuery - the query to check for a loadable entity name.
	 * 
	 * @return - the class for the entity.
	 */
	private Class<?> ensureLoadableEntityClassName(SerializableQuery serializableQuery) {
		// When a subquery is present, only the innermost subquery's entity name is resolved and
		// returned; outer entity names are left as they are.
		if(serializableQuery.getSubQuery()!=null)
			return ensureLoadableEntityClassName(serializableQuery.getSubQuery());
		
		try {
			return Class.forName(serializableQuery.getEntityName());
		}catch(ClassNotFoundException e) {
			//lets try to determine what they are after.
			String entityName = serializableQuery.getEntityName();
			
			Metamodel metamodel = entityManager.getMetamodel();

			// Fallback: the first metamodel entity whose simple name matches wins. The query's
			// name is rewritten to the fully qualified name, so later runs succeed through
			// Class.forName. If nothing matches, null is returned.
			for (EntityType entityType : metamodel.getEntities()) {
				Class<?> entityClass = entityType.getBindableJavaType();
				if (entityClass.getSimpleName().equals(entityName)) {
					serializableQuery.setEntityName(entityClass.getName());
					return entityClass;
				}
			}
			return null;
		}
	}
	
	/**
	 * Nodes that are neither branch nor leaf are skipped. Zero-parameter comparators, such as
	 * IS_NULL, keep their values unconverted.
	 */
	private void ensureRestrictionValuesAreCorrectTypes(QueryRestriction queryRestriction, Class<?> rootClass) {
		if (QueryRestrictionUtil.isQueryRestrictionBranch(queryRestriction)) {
			for (QueryRestriction node : queryRestriction.getQueryRestrictions()) {
				ensureRestrictionValuesAreCorrectTypes(node, rootClass);
			}
		} else if (QueryRestrictionUtil.isQueryRestrictionLeaf(queryRestriction)) {
			if(queryRestriction.getComparator().isParameterized()) {
				convertQueryRestrictionValues(queryRestriction, rootClass);
			}
		}
	}
	
	
	private void convertQueryRestrictionValues(QueryRestriction queryRestriction, Class<?> rootClass) {
		QueryProperty queryProperty = queryRestriction.getQueryProperty();
		// A leaf without a property, such as EXISTS, keeps its values as they are.
		if(queryProperty==null)
			return;
		
		Class<?> propertyClass = SerializableQueryUtil.getPropertyType(queryProperty, rootClass);
		
		List<Object> convertedValues = new ArrayList<>();
		
		//convert the type to the type from the beans property.
		List<Object> values = queryRestriction.getValues();
		
		// Null values are dropped from the final list.
		for(Object value : values) {
			if(value==null)
				continue;
			
			Class<?> valueClass = value.getClass();
			//subquery values may not be converted, as the type conversions should have already been made.
			if(HqlSubQuery.class.isAssignableFrom(valueClass)) {
				Class<?>[] comparableClasses = queryRestriction.getComparator().getComparableClasses();
				if(ArrayUtils.contains(comparableClasses, HqlSubQuery.class)) {
					convertedValues.add(value);
				}else {
					throw new IllegalStateException(String.format("The comparator [%s] does not support HqlSubQuery value class", queryRestriction.getComparator().getClass().getSimpleName()));
				}
			//we need to convert all the values of the collection.
			}else if(Collection.class.isAssignableFrom(valueClass) && !Collection.class.isAssignableFrom(propertyClass)) {
				List<Object> tempConvertedValues = new ArrayList<>();
				Collection<Object> objectValues = (Collection)value;
				for(Object innerValue : objectValues) {
					if(innerValue==null)
						continue;
					
					if(conversionService.canConvert(innerValue.getClass(), propertyClass)) {
						tempConvertedValues.add(conversionService.convert(innerValue, propertyClass));
					}else {
						//TODO: determine if entities should be checked for ids.
						throw new IllegalStateException(String.format("Could not convert value [%s] of type [%s] to needed type [%s]", value.toString(), valueClass, propertyClass));
					}
				}
					  
				convertedValues.add(tempConvertedValues);
			//a geometry, such as the area of WITHIN, is compared with the property as it is.
			}else if(value instanceof Geometry) {
				convertedValues.add(value);
			}else {
				//try to convert to the correct type
				if(conversionService.canConvert(valueClass, propertyClass)) {
					convertedValues.add(conversionService.convert(value, propertyClass));
				}else {
					//TODO: determine if entities should be checked for ids.
					throw new IllegalStateException(String.format("Could not convert value [%s] of type [%s] to needed type [%s]", value.toString(), valueClass, propertyClass));
				}
			}
		}
		
		// The restriction's own list is replaced in place, so it must be mutable.
		values.clear();
		values.addAll(convertedValues);
	}
}

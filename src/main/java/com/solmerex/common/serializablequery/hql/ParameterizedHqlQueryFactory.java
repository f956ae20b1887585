/*
 * Turns a SerializableQuery into an HQL string plus a list of named parameters. The two public
 * methods validate the query, copy its fields into working lists, then fill one string per clause
 * (select, from, where, group by, having, order by), and getHql joins the non-blank ones in that
 * order. Each path segment before the last becomes a left outer join aliased by joining segments
 * with the separator, and asProperty rebuilds that same alias, so selected and filtered
 * expressions match the joins. The restriction tree is walked twice, once for WHERE and once for
 * HAVING, and each literal value becomes a named parameter. Clause strings and parameters are
 * instance state and stay on the object between calls.
 */
package com.solmerex.common.serializablequery.hql;

import com.solmerex.common.serializablequery.AggregateFunction;
import com.solmerex.common.serializablequery.CollectionFunction;
import com.solmerex.common.serializablequery.Comparator;
import com.solmerex.common.serializablequery.JoinType;
import com.solmerex.common.serializablequery.OrderDirection;
import com.solmerex.common.serializablequery.QueryField;
import com.solmerex.common.serializablequery.QueryProperty;
import com.solmerex.common.serializablequery.QueryRestriction;
import com.solmerex.common.serializablequery.QueryRestrictionUtil;
import com.solmerex.common.serializablequery.ScalarFunction;
import com.solmerex.common.serializablequery.SerializableQuery;
import com.solmerex.common.serializablequery.validate.CompositionViolation;
import com.solmerex.common.serializablequery.validate.CompositionViolationException;
import com.solmerex.common.serializablequery.validate.SerializableQueryValidator;
import com.solmerex.common.util.lang.NamingStrategyConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A ParameterizedHqlQueryFactory constructs HQL string parameterized queries from a
 * SerializableQuery object. Its most common use is map queries for performing searches and
 * populating a data grid, although it can also generate a counting query for the total number of
 * results which would be returned by the map query.
 */
public class ParameterizedHqlQueryFactory {

  /**
   * Which clause a restriction leaf is written into: leaves on aggregated properties go to HAVING,
   * all others to WHERE.
   */
  private enum RestrictionClause {
    WHERE, HAVING
  }

  /**
   * Alias, and so map key, given to the root entity when the query selects no fields.
   */
  public static final String ROOT_ENTITY_KEY = "ROOT";

  /**
   * Joins path segments in join aliases, default select aliases and parameter names.
   */
  protected static final String SEPARATOR = "_";

  private static final String PARAMETER_PREFIX = "p";

  /**
   * Parameters in the order they are created; each build replaces the list, and sub-query
   * parameters are merged in.
   */
  private List<HqlQueryParameter> hqlQueryParameters = new ArrayList<HqlQueryParameter>();

  private String entityName;

  private String rootAlias;

  private String select;

  private String from;

  private String where;

  private String groupBy;

  private String having;

  private String orderBy;

  /**
   * Working copy of the query's fields; it must be filled by prepareFields before any clause is
   * built.
   */
  private List<QueryField> queryFields;

  /**
   * Fields with no aggregate function, which go into group by when grouping is needed.
   */
  private List<QueryField> groupedFields;

  /**
   * Fields sorted by ascending order precedence, filled only for map queries.
   */
  private List<QueryField> orderFieldsByPrecedence;

  private SerializableQuery serializableQuery;

  /**
   * @param serializableQuery A SerializableQuery object from which to generate HQL.
   */
  public ParameterizedHqlQueryFactory(SerializableQuery serializableQuery) {
    this.serializableQuery = serializableQuery;
  }

  /**
   * @return a ParameterizedHqlQuery which can be used with HQL string parameterization to search
   *         for/retrieve many entities.
   * @throws CompositionViolationException if the SerializableQuery is internally inconsistent
   */
  public ParameterizedHqlQuery makeSelectMapQuery() {
    // Validation is skipped when there is a sub-query; the nested factory built in setFromClause
    // calls this method again for the inner query.
    if (serializableQuery.getSubQuery() == null) {
      validate();
    }
    // Preparation must come first because the clause builders read queryFields, groupedFields and
    // orderFieldsByPrecedence.
    prepareForMap();
    buildHqlQueryAndParametersForMap();
    return new ParameterizedHqlQuery(getHql(), hqlQueryParameters);
  }

  /**
   * @return a ParameterizedHqlQuery which can be used with HQL string parameterization to count the
   *         number of results for some search.
   */
  public ParameterizedHqlQuery makeTotalResultsQuery() {
    validate();
    prepareForCount();
    buildHqlQueryAndParametersForCount();
    // At this point select is count(...) and group by is empty, so the having clause would not be
    // applied to groups.
    if (StringUtils.isNotBlank(having)) {
      // HQL takes having only after group by, so the grouped rows are counted as a derived query
      setSelectClause(false);
      // Only select and group by are rebuilt here; where, having and the parameter list stay as
      // built for the count.
      setGroupByClause();
      return new ParameterizedHqlQuery("select count(*) from (" + getHql() + ") " + rootAlias, hqlQueryParameters);
    }
    return new ParameterizedHqlQuery(getHql(), hqlQueryParameters);
  }

  private void validate() {
    // Any violation aborts query building; nothing is generated from an inconsistent query.
    Set<CompositionViolation> compositionViolations =
        new SerializableQueryValidator(serializableQuery).validate();
    if (!compositionViolations.isEmpty()) {
      throw new CompositionViolationException(
          "The provided SerializableQuery contained composition violations. The violations were: "
              + compositionViolationsAsString(compositionViolations),
          compositionViolations);
    }
  }

  private String compositionViolationsAsString(Set<CompositionViolation> compositionViolations) {
    StringBuilder sb = new StringBuilder();
    // Each message is followed by "; ", the last one included.
    for (CompositionViolation compositionViolation : compositionViolations) {
      sb.append(compositionViolation.getMessage());
      sb.append("; ");
    }
    return sb.toString();
  }

  private void prepareForMap() {
    prepareFields();
    prepareOrdering();
  }

  /**
   * Counting needs no ordering, so orderFieldsByPrecedence is not rebuilt and order by stays null.
   */
  private void prepareForCount() {
    prepareFields();
  }

  private void prepareFields() {
    // Copied so the lists built here do not change the query's own list.
    queryFields = new ArrayList<QueryField>(serializableQuery.getQueryFields());
    groupedFields = new ArrayList<QueryField>();
    for (QueryField queryField : queryFields) {
      if (isGroupProperty(queryField.getQueryProperty())) {
        groupedFields.add(queryField);
      }
    }
  }

  private boolean isGroupProperty(QueryProperty queryProperty) {
    CollectionFunction collectionFunction = queryProperty.getCollectionFunction();
    AggregateFunction aggregateFunction = queryProperty.getAggregateFunction();
    // A field is grouped when it has no aggregate and either no collection function or ELEMENTS.
    // For example, name, SUM(age) and SIZE(children) give one grouped field, name.
    return aggregateFunction == null
        && (collectionFunction == null || collectionFunction.equals(CollectionFunction.ELEMENTS));
  }

  private void prepareOrdering() {
    // TreeMap iterates keys in ascending order, so lower precedence numbers come first in order
    // by.
    SortedMap<Integer, List<QueryField>> precedenceQueryFieldMap = new TreeMap<Integer, List<QueryField>>();
    for (QueryField queryField : queryFields) {
      Integer orderPrecedence = queryField.getOrderPrecedence();
      if (orderPrecedence == null) {
        // Fields without a precedence sort after all others; fields sharing a precedence keep
        // their order in the query.
        orderPrecedence = Integer.MAX_VALUE;
      }
      if (!precedenceQueryFieldMap.containsKey(orderPrecedence)) {
        precedenceQueryFieldMap.put(orderPrecedence, new ArrayList<QueryField>());
      }
      precedenceQueryFieldMap.get(orderPrecedence).add(queryField);
    }
    orderFieldsByPrecedence = new ArrayList<QueryField>();
    for (List<QueryField> precedenceQueryFields : precedenceQueryFieldMap.values()) {
      orderFieldsByPrecedence.addAll(precedenceQueryFields);
    }
  }

  private void buildHqlQueryAndParametersForMap() {
    // A fresh list, so parameters from an earlier call on this factory are not repeated.
    hqlQueryParameters = new ArrayList<HqlQueryParameter>();
    cacheRoot();
    // The steps must run in this order: select and from need rootAlias from cacheRoot, and the
    // where parameters are added after the sub-query's parameters from setFromClause.
    setSelectClauseForMap();
    setFromClause();
    setWhereClause();
    setGroupByClause();
    setHavingClause();
    setOrderByClause();
  }

  private void buildHqlQueryAndParametersForCount() {
    // Parameters, group by and order by left by a map query made earlier on this factory are dropped
    hqlQueryParameters = new ArrayList<HqlQueryParameter>();
    groupBy = null;
    orderBy = null;
    cacheRoot();
    setSelectClauseForCount();
    setFromClause();
    setWhereClause();
    setHavingClause();
  }

  private void cacheRoot() {
    entityName = serializableQuery.getEntityName();

    // Only the simple class name is kept, so "a.b.Person" becomes "Person", and the root alias is
    // derived from it.
    int lastDot = entityName.lastIndexOf('.');
    if (lastDot != -1) {
      entityName = entityName.substring(lastDot + 1);
    }
    rootAlias = NamingStrategyConverter.toLowerCamelCase(entityName);
  }

  private void setSelectClauseForMap() {
    // When this query is the top-level query we create results as a
    // map, but sub-queries create the data as objects
    setSelectClause(serializableQuery.getSuperQuery() == null);
  }

  private void setSelectClause(boolean asMap) {
    List<String> selectedFields = getSelectedFields();
    Boolean distinct = serializableQuery.getDistinct();
    if (distinct != null && distinct) {
      // The select string is rebuilt from empty each call, so output from a previous build cannot
      // carry over.
      select = "distinct ";
    } else {
      select = "";
    }
    if (asMap) {
      select += "new map(";
    }
    // Each selected field is written as "expression as alias", so with a map select the aliases
    // become the map keys.
    if (!selectedFields.isEmpty()) {
      select += StringUtils.join(selectedFields, ", ");
    } else {
      // With no fields the whole root entity is selected under ROOT_ENTITY_KEY.
      select += rootAlias + " as " + ParameterizedHqlQueryFactory.ROOT_ENTITY_KEY;
    }
    if (asMap) {
      select += ")";
    }
  }

  private void setSelectClauseForCount() {
    // Counts root entities, giving "count(distinct r)" when distinct is set, for a root alias r.
    select = "count(";
    Boolean distinct = serializableQuery.getDistinct();
    if (distinct != null && distinct) {
      select += "distinct ";
    }
    select += rootAlias + ")";
  }

  private List<String> getSelectedFields() {
    List<String> selectFields = new ArrayList<String>();
    for (QueryField queryField : queryFields) {
      selectFields.add(getSelectedField(queryField));
    }
    return selectFields;
  }

  private String getSelectedField(QueryField queryField) {
    QueryProperty queryProperty = queryField.getQueryProperty();
    String property = asProperty(queryProperty);
    String alias = asAlias(queryProperty);
    return property + " as " + alias;
  }

  private void setFromClause() {
    if (serializableQuery.getSubQuery() != null) {
      ParameterizedHqlQuery parameterizedHqlSubQuery =
          new ParameterizedHqlQueryFactory(serializableQuery.getSubQuery()).makeSelectMapQuery();
      hqlQueryParameters.addAll(parameterizedHqlSubQuery.getParameters());
      // The sub-query's HQL becomes a derived table under the root alias; its parameters are added
      // first, ahead of any from the where clause.
      from = " (" + parameterizedHqlSubQuery.getHql() + ") " + rootAlias;
    } else {
      String root = entityName + " " + rootAlias;
      // Joins are built only for paths that have more than one segment.
      String joins = getJoinExpressions(getPathsMap(), rootAlias);
      from = root + joins;
    }
  }

  private Map<String, Map> getPathsMap() {
    // Builds a tree of path segments as nested maps. For paths [owner, address, city] and [owner,
    // name] it gives {owner: {address: {}}}; the last segment is a property and is not joined.
    Map<String, Map> pathMap = new HashMap<String, Map>();
    Collection<String[]> paths = new ArrayList<String[]>();
    for (QueryField queryField : queryFields) {
      paths.add(queryField.getQueryProperty().getPath());
    }
    // Restriction paths are added so that filters on joined properties also get their joins, even
    // when those properties are not selected.
    addRestrictionPathsRecursive(paths, serializableQuery.getQueryRestriction());
    for (String[] path : paths) {
      Map<String, Map> localPathMap = pathMap;
      int len = path.length - 1;
      for (int i = 0; i < len; i++) {
        String pathComponent = path[i];
        if (!localPathMap.containsKey(pathComponent)) {
          localPathMap.put(pathComponent, new HashMap());
        }
        // Same segments reuse one nested map, so a shared prefix produces a single join.
        localPathMap = (Map<String, Map>) localPathMap.get(pathComponent);
      }
    }
    return pathMap;
  }

  private void addRestrictionPathsRecursive(Collection<String[]> paths, QueryRestriction queryRestriction) {
    if (QueryRestrictionUtil.isQueryRestrictionBranch(queryRestriction)) {
      // Add the paths for each nested restriction
      for (QueryRestriction innerRestriction : queryRestriction.getQueryRestrictions()) {
        addRestrictionPathsRecursive(paths, innerRestriction);
      }
    } else if (QueryRestrictionUtil.isQueryRestrictionLeaf(queryRestriction)
        && (queryRestriction.getQueryProperty() != null)) {
      // Leaf nodes without a property contribute no path
      paths.add(queryRestriction.getQueryProperty().getPath());
    }
  }

  private String getJoinExpressions(Map pathsMap, String pathPrefix) {
    Collection<String> joinExpressions = new ArrayList<String>();
    for (Object pathKey : pathsMap.keySet()) {
      Object pathsValue = pathsMap.get(pathKey);
      if (pathsValue instanceof Map) {
        Map localPathsMap = (Map) pathsValue;
        // With prefix r and map {owner: {address: {}}} this writes " left outer join r.owner
        // r_owner left outer join r_owner.address r_owner_address". A child join always follows
        // its parent because recursion runs after the parent is added. Sibling order follows
        // HashMap iteration.
        String alias = pathPrefix + SEPARATOR + pathKey;
        joinExpressions.add(" left outer join " + pathPrefix + "." + pathKey + " " + alias);
        if (!localPathsMap.isEmpty()) {
          joinExpressions.add(getJoinExpressions(localPathsMap, alias));
        }
      }
    }
    return StringUtils.join(joinExpressions, "");
  }

  private void setWhereClause() {
    where = generateRestrictionGroup(serializableQuery.getQueryRestriction(), RestrictionClause.WHERE);
  }

  private void setGroupByClause() {
    if (isGroupByClauseNecessary()) {
      // Group by uses full property expressions, not the select aliases.
      groupBy = StringUtils.join(getGroupedFields(), ", ");
    }
  }

  private List<String> getGroupedFields() {
    List<String> selectFields = new ArrayList<String>();
    for (QueryField queryField : groupedFields) {
      selectFields.add(getGroupedField(queryField));
    }
    return selectFields;
  }

  private String getGroupedField(QueryField queryField) {
    return asProperty(queryField.getQueryProperty());
  }

  private boolean isGroupByClauseNecessary() {
    // Grouping applies only when some fields are aggregated and others are not: with 3 fields of
    // which 2 are grouped, 2 < 3 adds group by. With none aggregated or all aggregated, no group
    // by is written.
    return !groupedFields.isEmpty() && groupedFields.size() < queryFields.size();
  }

  private void setHavingClause() {
    having = generateRestrictionGroup(serializableQuery.getQueryRestriction(), RestrictionClause.HAVING);
  }

  private void setOrderByClause() {
    // With no ordered fields this is an empty string, which getHql leaves out.
    orderBy = StringUtils.join(getOrderFields(), ", ");
  }

  private List<String> getOrderFields() {
    List<String> orderFields = new ArrayList<String>();
    for (QueryField queryField : orderFieldsByPrecedence) {
      String orderField = getOrderField(queryField);
      // Fields without a direction do not take part in ordering.
      if (orderField != null) {
        orderFields.add(orderField);
      }
    }
    return orderFields;
  }

  private String getOrderField(QueryField queryField) {
    OrderDirection orderDirection = queryField.getOrderDirection();
    if (orderDirection == null) {
      return null;
    }
    String alias = asAlias(queryField.getQueryProperty());
    // Orders by the select alias rather than the expression, so the same aliases must be used in
    // the select clause; the direction appears in its string form.
    return alias + " " + orderDirection;
  }

  private String generateRestrictionGroup(QueryRestriction queryRestriction, RestrictionClause restrictionClause) {
    // A branch with no children in the requested clause returns null, so it disappears from that
    // clause, and a parent with no remaining children is dropped as well.
    if (QueryRestrictionUtil.isQueryRestrictionBranch(queryRestriction)) {
      Collection<String> nestedRestrictions = getNestedRestrictions(queryRestriction, restrictionClause);
      if (!nestedRestrictions.isEmpty()) {
        return getJoinedRestrictions(queryRestriction, nestedRestrictions);
      }
    } else if (QueryRestrictionUtil.isQueryRestrictionLeaf(queryRestriction)
        && getRestrictionClauseBelongingTo(queryRestriction).equals(restrictionClause)) {
      // Only leaves whose clause matches are written; the others return null and are skipped by
      // the caller.
      return getParameterizedRestriction(queryRestriction);
    }
    return null;
  }

  private Collection<String> getNestedRestrictions(QueryRestriction queryRestriction,
      RestrictionClause restrictionClause) {
    Collection<QueryRestriction> queryRestrictions = queryRestriction.getQueryRestrictions();
    Collection<String> restrictions = new ArrayList<String>();
    for (QueryRestriction innerQueryRestriction : queryRestrictions) {
      // Children are recursed into with the same clause, so nested branches are filtered the same
      // way.
      String restrictionGroup = generateRestrictionGroup(innerQueryRestriction, restrictionClause);
      if (restrictionGroup != null) {
        restrictions.add(restrictionGroup);
      }
    }
    return restrictions;
  }

  private String getJoinedRestrictions(QueryRestriction queryRestriction, Collection<String> nestedRestrictions) {
    if (nestedRestrictions.isEmpty()) {
      return "";
    }
    JoinType joinType = queryRestriction.getJoinType();
    if (joinType == null) {
      // A branch without a join type joins its children with AND.
      joinType = JoinType.AND;
    }
    // Even a single child is wrapped, so "(x)" keeps each group's precedence when nested inside
    // another join type.
    return "(" + StringUtils.join(nestedRestrictions, " " + joinType + " ") + ")";
  }

  private RestrictionClause getRestrictionClauseBelongingTo(QueryRestriction queryRestriction) {

    QueryProperty queryProperty = queryRestriction.getQueryProperty();

    // Leaves without a property, such as those driven only by their values, always belong in
    // WHERE.
    if (queryProperty == null) {
      return RestrictionClause.WHERE;
    }

    if (queryProperty.getAggregateFunction() == null) {
      return RestrictionClause.WHERE;
    }
    return RestrictionClause.HAVING;
  }

  private String getParameterizedRestriction(QueryRestriction queryRestriction) {
    List<String> args = new ArrayList<String>();
    QueryProperty queryProperty = queryRestriction.getQueryProperty();
    if (queryProperty != null) {
      // The property, when there is one, is the first format argument, followed by one argument
      // per comparator parameter.
      args.add(asProperty(queryProperty));
    }

    Comparator comparator = queryRestriction.getComparator();
    // The comparator decides how many values are read, so the values list must hold at least that
    // many entries.
    int len = comparator.getNumberOfParameters();
    for (int i = 0; i < len; i++) {
      Object value = queryRestriction.getValues().get(i);
      if (value instanceof QueryProperty) {
        // A property value is written inline as an expression, which compares two columns instead
        // of binding a parameter.
        args.add(asProperty((QueryProperty) value));
      } else if (value instanceof HqlSubQuery) {
        args.add(((HqlSubQuery) value).getHqlQueryString());
        // A sub-query's HQL is written inline and its parameters are merged into this query's
        // list.
        hqlQueryParameters.addAll(((HqlSubQuery) value).getHqlQueryParameters());
      } else {
        // The key is the count of parameters so far. In a first restriction with one value the
        // name is p0_0; a following two-value restriction gives p1_0, then p2_1, because the list
        // grows between the two.
        String parameterName = parameterName(hqlQueryParameters.size(), i);
        args.add(":" + parameterName);
        // The comparator's transformer adjusts the value before it is bound; the placeholder in
        // the HQL stays unchanged.
        value = ComparatorUtil.getTransformer(comparator).transform(value);
        hqlQueryParameters.add(new HqlQueryParameter(parameterName, value));
      }
    }
    // The comparator's format places the arguments in order, for example the property, then the
    // placeholders.
    return String.format(ComparatorUtil.getFormat(comparator), args.toArray());
  }

  private String getHql() {
    StringBuilder hqlBuilder = new StringBuilder();
    hqlBuilder.append("select ");
    hqlBuilder.append(select);
    hqlBuilder.append(" from ");
    hqlBuilder.append(from);
    // Blank clauses and their keywords are left out entirely.
    if (StringUtils.isNotBlank(where)) {
      hqlBuilder.append(" where ");
      hqlBuilder.append(where);
    }
    if (StringUtils.isNotBlank(groupBy)) {
      hqlBuilder.append(" group by ");
      hqlBuilder.append(groupBy);
    }
    if (StringUtils.isNotBlank(having)) {
      hqlBuilder.append(" having ");
      hqlBuilder.append(having);
    }
    if (StringUtils.isNotBlank(orderBy)) {
      hqlBuilder.append(" order by ");
      hqlBuilder.append(orderBy);
    }
    return hqlBuilder.toString();
  }

  private String asAlias(QueryProperty queryProperty) {

    String asAlias;

    // Without an explicit alias, one is derived. For path [owner, age] with an aggregate function
    // it is "owner_age_" followed by the function's string form, then any scalar and collection
    // function suffixes in that order.
    if ((queryProperty.getAlias() == null) || (StringUtils.isEmpty(queryProperty.getAlias()))) {
      asAlias = StringUtils.join(queryProperty.getPath(), SEPARATOR);
      if (queryProperty.getAggregateFunction() != null) {
        asAlias += SEPARATOR + queryProperty.getAggregateFunction();
      }
      if (queryProperty.getScalarFunction() != null) {
        asAlias += SEPARATOR + queryProperty.getScalarFunction();
      }
      if (queryProperty.getCollectionFunction() != null) {
        asAlias += SEPARATOR + queryProperty.getCollectionFunction();
      }
    } else {
      asAlias = queryProperty.getAlias();
    }

    return asAlias;
  }

  private String asProperty(QueryProperty queryProperty) {

    String[] path = queryProperty.getPath();
    StringBuilder propertyBuilder = new StringBuilder();
    // For root alias r and path [owner, address, city] the loop gives "r_owner_address.city":
    // every segment except the last joins with the separator to match the join aliases, and the
    // last is a property accessed with a dot.
    propertyBuilder.append(rootAlias);
    int len = path.length;
    for (int i = 0; i < len; i++) {
      propertyBuilder.append((i + 1) == len ? "." : SEPARATOR);
      propertyBuilder.append(path[i]);
    }

    if (queryProperty.getAggregateFunction() != null) {
      // COUNT_DISTINCT is written as "count(distinct ...)"; every other aggregate is written as
      // its string form followed by the expression in parentheses.
      if (queryProperty.getAggregateFunction() == AggregateFunction.COUNT_DISTINCT) {
        propertyBuilder.insert(0, "count(distinct ");
        propertyBuilder.append(")");
      } else {
        propertyBuilder.insert(0, "(");
        propertyBuilder.insert(0, queryProperty.getAggregateFunction());
        propertyBuilder.append(")");
      }
    }
    // Scalar functions wrap the expression after any aggregate, so an aggregate ends up inside the
    // scalar function and a collection function wraps both.
    if (queryProperty.getScalarFunction() != null) {

      // verify we have the correct function. these functions consume operands and apply
      // a mathematical function to them
      List<ScalarFunction> inFixedFunctions = Arrays.asList(ScalarFunction.ADD,
          ScalarFunction.SUBTRACT, ScalarFunction.MULTIPLY, ScalarFunction.DIVIDE);

      if (inFixedFunctions.contains(queryProperty.getScalarFunction())) {

        propertyBuilder.insert(0, "(");
        // then we must concatenate a list of operands together using the supplied function
        if (queryProperty.getScalarOperands() != null) {
          // each operand is appended after the property, preceded by the operator
          Object[] scalarOperands = queryProperty.getScalarOperands();
          for (int i = 0; i < scalarOperands.length; i++) {
            // With operands 2 and 3, the result is "(expr" followed by the function and 2, then
            // the function and 3, and a closing parenthesis; the function's string form is the
            // operator.
            propertyBuilder.append(queryProperty.getScalarFunction());
            propertyBuilder.append(queryProperty.getScalarOperands()[i]);
          }
        } else {
          // if there are no other operands, just swap yourself in
          propertyBuilder.insert(0, queryProperty.getScalarFunction());
        }

        propertyBuilder.append(")");

      } else {

        // handle the case of a different date add.
        if (ScalarFunction.SQL_DATEADD.equals(queryProperty.getScalarFunction())) {

          // the operands become the leading arguments, followed by the property
          StringBuilder sqlDateAddBuilder = new StringBuilder().append(queryProperty.getScalarFunction())
              .append("(");
          Object[] scalarOperands = queryProperty.getScalarOperands();
          if (scalarOperands != null) {
            for (int i = 0; i < scalarOperands.length; i++) {
              sqlDateAddBuilder.append(queryProperty.getScalarOperands()[i]);
              sqlDateAddBuilder.append(",");
            }
          }
          // insert before
          propertyBuilder.insert(0, sqlDateAddBuilder);
          propertyBuilder.append(")");

        } else {
          // else it's a standard function and the operands must
          // become arguments
          propertyBuilder.insert(0, queryProperty.getScalarFunction() + "(");
          Object[] scalarOperands = queryProperty.getScalarOperands();
          if (scalarOperands != null) {
            for (int i = 0; i < scalarOperands.length; i++) {
              propertyBuilder.append(",");
              propertyBuilder.append(queryProperty.getScalarOperands()[i]);
            }
          }
          propertyBuilder.append(")");
        }
      }
    }
    if (queryProperty.getCollectionFunction() != null) {
      // The collection function is applied last, so it wraps the whole expression built so far.
      propertyBuilder.insert(0, "(");
      propertyBuilder.insert(0, queryProperty.getCollectionFunction());
      propertyBuilder.append(")");
    }
    return propertyBuilder.toString();
  }

  private String parameterName(int key, int index) {
    // Builds names such as p3_1 from the parameter count and the value's index within its
    // restriction.
    return PARAMETER_PREFIX + key + SEPARATOR + index;
  }
}

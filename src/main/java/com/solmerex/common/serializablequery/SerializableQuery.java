/*
 * Holds one query as plain state: the entity to read, the selected fields, a restriction tree, a
 * distinct flag, paging by limit and offset, and an optional nested subquery. The setters and
 * getters do no checking. The fields list starts empty and getQueryFields hands it out live, so
 * callers such as the builder add to it directly. setSubQuery links the two queries both ways, and
 * toString prints the subquery but not the super query.
 */
package com.solmerex.common.serializablequery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A SerializableQuery is a constructed object containing select, restriction,
 * sort and paging instructions.
 *
 */

public class SerializableQuery implements Serializable {

    private String entityName;
    private Integer limit;
    private Integer offset;

    /**
     * Never reassigned, so it is never null; add, remove and the getter all work on this same
     * list.
     */
    private List<QueryField> queryFields = new ArrayList<QueryField>();
    private QueryRestriction queryRestriction;
    private Boolean distinct;

    private SerializableQuery subQuery;

    private SerializableQuery superQuery;

    public Boolean getDistinct() {
        return distinct;
    }

    public void setDistinct(Boolean distinct) {
        this.distinct = distinct;
    }

    public QueryRestriction getQueryRestriction() {
        return queryRestriction;
    }

    public List<QueryField> getQueryFields() {
        return queryFields;
    }

    public void addQueryField(QueryField queryField) {
        queryFields.add(queryField);
    }

    /**
     * Removes only the first element equal to the argument, by QueryField's equals.
     */
    public void removeQueryField(QueryField queryField) {
        queryFields.remove(queryField);
    }

    public void addAllQueryFields(Collection<QueryField> queryFields) {
        this.queryFields.addAll(queryFields);
    }

    public void setQueryRestriction(QueryRestriction queryRestriction) {
        this.queryRestriction = queryRestriction;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public SerializableQuery getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SerializableQuery subQuery) {
        this.subQuery = subQuery;
        // Sets the back link on the child, so after a.setSubQuery(b), b.getSuperQuery() returns a.
        subQuery.setSuperQuery(this);
    }

    public SerializableQuery getSuperQuery() {
        return superQuery;
    }

    public void setSuperQuery(SerializableQuery superQuery) {
        this.superQuery = superQuery;
    }

    @Override
    public String toString() {
        // superQuery is left out: the subquery's toString would print its super query, which would
        // print the subquery again, without end.
        return "SerializableQuery{" +
                "entityName='" + entityName + '\'' +
                ", limit=" + limit +
                ", offset=" + offset +
                ", queryFields=" + queryFields +
                ", queryRestriction=" + queryRestriction +
                ", distinct=" + distinct +
                ", subQuery=" + subQuery +
                '}';
    }
}

/*
 * Holds an HQL string and its parameters, both set once in the constructor. The list is stored as
 * given, not copied, so later changes to it by the caller show through.
 */
package com.solmerex.common.serializablequery.hql;

import java.util.List;

/**
 * An HQL string paired with the named parameters it binds.
 */
public class ParameterizedHqlQuery
{
    private String hql;
    private List<HqlQueryParameter> parameters;

    public ParameterizedHqlQuery(String hql, List<HqlQueryParameter> parameters)
    {
        this.hql = hql;
        this.parameters = parameters;
    }

    public String getHql()
    {
        return hql;
    }

    public List<HqlQueryParameter> getParameters()
    {
        return parameters;
    }
}

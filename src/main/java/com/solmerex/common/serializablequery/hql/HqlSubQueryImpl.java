/*
 * Mutable holder of HQL text and an ordered list of its parameters; the query string stays null
 * until it is set.
 */
package com.solmerex.common.serializablequery.hql;

import java.util.ArrayList;
import java.util.Collection;

public class HqlSubQueryImpl implements HqlSubQuery
{
    private String hqlQueryString;

    private Collection<HqlQueryParameter> hqlQueryParameters = new ArrayList<HqlQueryParameter>();

    @Override
    public String getHqlQueryString()
    {
        return hqlQueryString;
    }

    public void setHqlQueryString(String hqlQueryString)
    {
        this.hqlQueryString = hqlQueryString;
    }

    @Override
    public Collection<HqlQueryParameter> getHqlQueryParameters()
    {
        // Returns the live internal list, so changes made through it affect this subquery.
        return hqlQueryParameters;
    }

    public void addHqlQueryParameter(HqlQueryParameter hqlQueryParameter)
    {
        this.hqlQueryParameters.add(hqlQueryParameter);
    }

    public void addAllHqlQueryParameters(Collection<HqlQueryParameter> hqlQueryParameters)
    {
        // Appends in iteration order and keeps duplicates; a null collection throws
        // NullPointerException.
        this.hqlQueryParameters.addAll(hqlQueryParameters);
    }
}

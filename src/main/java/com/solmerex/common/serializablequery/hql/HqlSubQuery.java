/*
 * Exposes HQL query text together with the parameters that text refers to.
 */
package com.solmerex.common.serializablequery.hql;

import java.util.Collection;

public interface HqlSubQuery
{
    String getHqlQueryString();

    Collection<HqlQueryParameter> getHqlQueryParameters();
}

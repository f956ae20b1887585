/*
 * Immutable pair of a parameter's position string and the value to bind there; both are kept
 * exactly as passed, null included.
 */
package com.solmerex.common.serializablequery.hql;

public class HqlQueryParameter
{
    private String position;
    private Object value;

    public HqlQueryParameter(String position, Object value)
    {
        this.position = position;
        this.value = value;
    }

    public String getPosition()
    {
        return position;
    }

    public Object getValue()
    {
        return value;
    }
}

/*
 * Lists the end-to-end test actions, which JAXB binds to the XML values click, get and type; value
 * and fromValue convert by changing the case of the constant name.
 */
package com.solmerex.common.e2e.testsuite;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ActionType")
@XmlEnum
public enum ActionType {

    @XmlEnumValue("click")
    CLICK,
    @XmlEnumValue("get")
    GET,
    @XmlEnumValue("type")
    TYPE;

    public String value() {
        return name().toLowerCase();
    }

    public static ActionType fromValue(String value) {
        return valueOf(value.toUpperCase());
    }
}

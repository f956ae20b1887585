package com.solmerex.common.e2e.testsuite;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * An end-to-end test suite read from XML: a name and its actions in order, for example
 * {@code <testSuite name="login"><action type="get" target="/login"/></testSuite>}.
 */
@XmlRootElement(name = "testSuite")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TestSuite")
public class TestSuite {

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlElement(name = "action")
    private List<Action> actions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Action> getActions() {
        return actions;
    }

    /**
     * One step of a suite: what to do, on which target, with an optional value such as typed text.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Action")
    public static class Action {

        @XmlAttribute(name = "type", required = true)
        private ActionType type;

        @XmlAttribute(name = "target", required = true)
        private String target;

        @XmlAttribute(name = "value")
        private String value;

        public ActionType getType() {
            return type;
        }

        public String getTarget() {
            return target;
        }

        public String getValue() {
            return value;
        }
    }
}

/*
 * A mutable bean that a check fills in through setters. Every field starts null, or false for
 * testPassed, until it is set.
 */
package com.solmerex.common.systemdiagnostic;

/**
 * The result of one system check: whether it passed, with a message, a suggestion and the text of
 * any exception.
 */
public class SystemDiagnostic {

    /**
     * CRITICAL is the only constant, so any severity that is set can only be CRITICAL.
     */
    public enum Severity {
        CRITICAL
    }

    private String name;
    private Severity severity;
    private boolean testPassed;
    private String message;
    private String suggestion;
    /**
     * Stored as text, not as a Throwable. In the FileService test it holds text that includes the
     * HTTP status, such as 401.
     */
    private String exception;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public boolean isTestPassed() {
        return testPassed;
    }

    public void setTestPassed(boolean testPassed) {
        this.testPassed = testPassed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}

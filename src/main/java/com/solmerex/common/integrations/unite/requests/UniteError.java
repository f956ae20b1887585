package com.solmerex.common.integrations.unite.requests;

/**
 * One application error. The synchronizer fills stackTraceHash from stackTrace when it is unset.
 */
public class UniteError {

	private String stackTrace;

	private String stackTraceHash;

	public String getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getStackTraceHash() {
		return stackTraceHash;
	}

	public void setStackTraceHash(String stackTraceHash) {
		this.stackTraceHash = stackTraceHash;
	}

}

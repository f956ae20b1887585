/*
 * Carries one validation failure message, fixed when the object is built.
 */
package com.solmerex.common.serializablequery.validate;

public class CompositionViolation {
	private String message;
	
	public CompositionViolation(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
}

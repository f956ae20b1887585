/*
 * Unchecked exception that bundles a message or cause with a collection of composition violations,
 * so callers can report every failure at once. Each constructor stores the given collection as
 * passed, and the getter returns that same reference.
 */
package com.solmerex.common.serializablequery.validate;

import java.util.Collection;

public class CompositionViolationException extends RuntimeException {
	/**
	 * Transient, so Java serialization of the exception leaves this out, and a deserialized copy
	 * holds null here.
	 */
	private final transient Collection<CompositionViolation> compositionViolations;

	public CompositionViolationException(String message, Collection<CompositionViolation> compositionViolations) {
		super(message);
		this.compositionViolations = compositionViolations;
	}

	public CompositionViolationException(Collection<CompositionViolation> compositionViolations) {
		this.compositionViolations = compositionViolations;
	}

	public CompositionViolationException(String message, Throwable cause, Collection<CompositionViolation> compositionViolations) {
		super(message, cause);
		this.compositionViolations = compositionViolations;
	}

	public CompositionViolationException(Throwable cause, Collection<CompositionViolation> compositionViolations) {
		super(cause);
		this.compositionViolations = compositionViolations;
	}

	public Collection<CompositionViolation> getCompositionViolations() {
		return compositionViolations;
	}
	
	

}

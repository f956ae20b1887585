/*
 * Wraps a collection of UniteError objects under one errors property; the setter keeps the given
 * reference.
 */
package com.solmerex.common.integrations.unite.requests;

import java.util.Collection;

public class UniteErrorWrapper {

	private Collection<UniteError> errors;

	public Collection<UniteError> getErrors() {
		return errors;
	}

	public void setErrors(Collection<UniteError> errors) {
		this.errors = errors;
	}

}

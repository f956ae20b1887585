/*
 * Wraps a collection of UniteIntegration objects under one integrations property; it stays null
 * until set, and the setter keeps the caller's reference.
 */
package com.solmerex.common.integrations.unite.requests;

import java.util.Collection;

public class UniteIntegrationWrapper {

	private Collection<UniteIntegration> integrations;

	public Collection<UniteIntegration> getIntegrations() {
		return integrations;
	}

	public void setIntegrations(Collection<UniteIntegration> uniteIntegrations) {
		this.integrations = uniteIntegrations;
	}

}

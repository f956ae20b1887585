/*
 * Wraps a collection of UniteMetric objects under one metrics property, holding the caller's
 * reference as given.
 */
package com.solmerex.common.integrations.unite.requests;

import java.util.Collection;

public class UniteMetricWrapper {

	private Collection<UniteMetric> metrics;

	public Collection<UniteMetric> getMetrics() {
		return metrics;
	}

	public void setMetrics(Collection<UniteMetric> metrics) {
		this.metrics = metrics;
	}

}

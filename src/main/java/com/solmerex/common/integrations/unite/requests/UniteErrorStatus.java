/*
 * Carries two nullable values, a resolution timestamp and a resolved application version string,
 * through plain accessors; both start null and nothing is validated.
 */
package com.solmerex.common.integrations.unite.requests;

import java.util.Date;

public class UniteErrorStatus {

	private String resolvedApplicationVersion;

	private Date resolvedAt;

	public String getResolvedApplicationVersion() {
		return resolvedApplicationVersion;
	}

	public void setResolvedApplicationVersion(String resolvedApplicationVersion) {
		this.resolvedApplicationVersion = resolvedApplicationVersion;
	}

	public Date getResolvedAt() {
		return resolvedAt;
	}

	public void setResolvedAt(Date resolvedAt) {
		this.resolvedAt = resolvedAt;
	}

}

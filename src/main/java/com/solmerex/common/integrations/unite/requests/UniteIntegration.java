package com.solmerex.common.integrations.unite.requests;

/**
 * One integration of the application, by name, and whether it is enabled.
 */
public class UniteIntegration {

	private String name;

	private Boolean enabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

}

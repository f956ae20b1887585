/*
 * A name and a value, each with a setter. The value is boxed, so it stays null until it is set.
 */
package com.solmerex.common.integrations.unite.requests;

/**
 * One named metric value.
 */
public class UniteMetric {

	private String name;

	private Double value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

}

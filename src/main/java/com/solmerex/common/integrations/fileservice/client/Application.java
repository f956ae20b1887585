/*
 * Lists the applications that can call the file service, each with a display name that toString
 * and getName return; the Value class holds the same names as compile-time string constants.
 */
package com.solmerex.common.integrations.fileservice.client;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Application
{
	IAPRO_NEXTGEN_SERIES(Value.IAPRO_NEXTGEN_SERIES),
	MAKENOTE(Value.MAKENOTE),
	PUBLIC_PORTAL(Value.PUBLIC_PORTAL);
	
	private final String value;
	
	@JsonCreator
	Application(String value) { this.value = value; }
	
	public String getName() { return toString(); }
	
	@Override
	public String toString() { return value; }
	
	/**
	 * Because these are compile-time constant strings, they can go where the enum constants
	 * cannot, such as annotation attributes.
	 */
	public final static class Value
	{
		public static final String IAPRO_NEXTGEN_SERIES = "IAPro NextGen Series";
		public static final String MAKENOTE = "MakeNote";
		public static final String PUBLIC_PORTAL = "Public Portal";
		
		private Value() {}
	}
}

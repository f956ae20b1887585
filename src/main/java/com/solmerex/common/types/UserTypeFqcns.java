/*
 * Non-instantiable holder of fully qualified class names for the ULID type and generator.
 */
package com.solmerex.common.types;

public final class UserTypeFqcns {
	public static final String ULID = "com.solmerex.common.types.ulid.ULIDType";
	public static final String ULID_GENERATOR = "com.solmerex.common.types.ulid.ULIDGenerator";
	
	private UserTypeFqcns() {
		
	}
}

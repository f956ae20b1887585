/*
 * Wraps a collection of UniteUserDevice entries under one userDevices property; the setter keeps
 * the caller's collection reference unchanged.
 */
package com.solmerex.common.integrations.unite.requests;

import java.util.Collection;

public class UniteUserDeviceWrapper {

	private Collection<UniteUserDevice> userDevices;

	public Collection<UniteUserDevice> getUserDevices() {
		return userDevices;
	}

	public void setUserDevices(Collection<UniteUserDevice> userDevices) {
		this.userDevices = userDevices;
	}

}

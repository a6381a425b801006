package com.ixlavio.android.util;

import java.util.ArrayList;

public final class DeviceBlacklist {

	private static DeviceBlacklist instance = null;
	
	//Blacklisted Device List
	private ArrayList<String> blockedDevices = new ArrayList<String>();
	
	/**
	 * Entries are stored in lowercase to match the lowercased lookup.
	 */
	private DeviceBlacklist() {
		this.blockedDevices.add("CP8676_I02".toLowerCase());
		this.blockedDevices.add("YU4711".toLowerCase());
		this.blockedDevices.add("Micromax D320".toLowerCase());
	}
	
	public synchronized static DeviceBlacklist getInstance() {
		if (instance == null) {
			instance = new DeviceBlacklist();
		}
		return instance;
	}
	
	/**
	 * Exact, case-insensitive match. A null deviceName throws NullPointerException.
	 */
	public boolean isAllowed(String deviceName) {
		return !blockedDevices.contains(deviceName.toLowerCase());
	}

}

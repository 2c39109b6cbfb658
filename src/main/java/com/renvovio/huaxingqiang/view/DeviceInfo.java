/*
 * Serializable record of one device, as kept in App.devices and passed to DeviceStorage. It holds
 * the name, address, work mode, type, signal strength, a 1/0 connectable setting and a runtime
 * connected flag.
 */
package com.renvovio.huaxingqiang.view;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	/**
	 * 1 lets the device connect and 0 does not, as written by the connect switch; it starts at 1.
	 */
	private int connectable = 1;

	private int type; 
	private String name; 
	private String address; 
	private String mode; 
	/**
	 * Neither constructor sets this, so a new entry starts disconnected.
	 */
	private boolean connected; 
	/**
	 * Holds the averaged signal strength that the distance check writes.
	 */
	private int rssi;

	public String getAddress() {
		return address;
	}

	public int getConnectable() {
		return connectable;
	}

	public int getRssi() {
		return rssi;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getMode() {
		return mode;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnectable(int newState) {
		this.connectable = newState;
	}

	public void setConnected(boolean newState) {
		this.connected = newState;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Set only by the full constructor; this class offers no getter for it.
	 */
	private int id;

	public DeviceInfo(String name, String address, String mode, int type, int rssi, int connectable, int id) {
		this.type = type;
		this.name = name;
		this.address = address;
		this.mode = mode;
		this.rssi = rssi;
		this.connectable = connectable;
		this.id = id;
	}

	/**
	 * Used for new entries and for the add-device placeholder, with mode "open", connectable 1 and
	 * rssi -90 as defaults.
	 */
	public DeviceInfo(String name, String address, int type) {
		this.type = type;
		this.name = name;
		this.address = address;
		mode = "open";
		connectable = 1;
		rssi = -90;
	}

}

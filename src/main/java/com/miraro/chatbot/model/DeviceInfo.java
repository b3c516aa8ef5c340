/*
 * Holds a device identifier, an advertising identifier and an advertising status flag; the strings
 * start null, the flag starts false, and accessors store values unchanged.
 */
package com.miraro.chatbot.model;

public class DeviceInfo {

	private String deviceId;
	private String advertiseId;
	private boolean advertiseStatus;
	
	public boolean isAdvertiseStatus() {
		return advertiseStatus;
	}
	
	public void setAdvertiseStatus(boolean advertiseStatus) {
		this.advertiseStatus = advertiseStatus;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getAdvertiseId() {
		return advertiseId;
	}
	
	public void setAdvertiseId(String advertiseId) {
		this.advertiseId = advertiseId;
	}
}

/*
 * Holds host-app and service settings as strings, each written and read through accessors without
 * checks. getAppId alone differs: when its field is empty, as judged by CommonUtils.isEmpty, it
 * asks the ElvaData singleton for an app id. If that value is non-empty, it stores it so later
 * calls return the cached value without asking again.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.CommonUtils;

public class ManufacturerInfo {

	private String domain;
	private String appId;
	private String appKey;
	private String customerName;
	private String gameName;
	private String hostPackageName;
	private String hostAppName;
	private String hostAppVersion;
	/**
	 * Stored as given; no directory is created or checked here.
	 */
	private String downloadFilePath;
	
	public String getGameName() {
		return gameName;
	}
	
	public void setGameName(String gameName) {
		this.gameName = gameName;
	}
	/**
	 * The app's package
	 */
	public String getHostPackageName() {
		return hostPackageName;
	}
	
	public void setHostPackageName(String hostPackageName) {
		this.hostPackageName = hostPackageName;
	}

	/**
	 * The app's name
	 */
	public String getHostAppName() {
		return hostAppName;
	}
	
	public void setHostAppName(String hostAppName) {
		this.hostAppName = hostAppName;
	}
	
	/**
	 * The app's version
	 */
	public String getHostAppVersion() {
		return hostAppVersion;
	}
	
	public void setHostAppVersion(String hostAppVersion) {
		this.hostAppVersion = hostAppVersion;
	}
	
	/**
	 * The app's app key
	 */
	public String getAppKey() {
		return appKey;
	}
	
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	/**
	 * Trace: the field is empty and ElvaData returns a non-empty id, so that id is copied in
	 * through setAppId and returned. If ElvaData's value is also empty, the field is left as it
	 * was and returned unchanged, and the lookup repeats on the next call.
	 */
	public String getAppId() {
		if (CommonUtils.isEmpty(appId)) {
			String appid = ElvaData.getInstance().getAppId();
			if (!CommonUtils.isEmpty(appid)) {
				setAppId(appid);
			}
		}
		return appId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * The app's domain(base url)
	 */
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	/**
	 * The app's customer
	 */
	public String getCustomerName() {
		return customerName;
	}
	
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	
	/**
	 * The file cache directory of file download
	 */
	public String getDownloadFilePath() {
		return downloadFilePath;
	}
	
	public void setDownloadFilePath(String downloadFilePath) {
		this.downloadFilePath = downloadFilePath;
	}
}

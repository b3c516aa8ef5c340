/*
 * Holds the current user's profile and settings as strings behind accessors. Two methods do more:
 * setUserId falls back to the device id from ElvaServiceController when given an empty id, and
 * getIsAnotherWelcomeText parses customData as JSON to test for a nested key.
 */
package com.miraro.chatbot.model;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private String userName;
	private String userPic;
	private String userId;
	private String serverId;
	private String customData;
	private String parseId;
	private String showConversationFlag;
	private String notifmsg;
	private String deviceToken;
	private String language;
	
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public String getDeviceToken() {
		return deviceToken;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	public String getUserName() {
		return userName;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserPic() {
		return userPic;
	}
	
	public void setUserPic(String userPic) {
		this.userPic = userPic;
	}
	
	public String getServerId() {
		return serverId;
	}
	
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	
	public String getCustomData() {
		return customData;
	}

	/**
	 * if the customData has the key "anotherWelcomeText" or not
     * @return boolean
	 */
	public boolean getIsAnotherWelcomeText(){
		// Trace: null or "" gives false. Data of the form
		// {"hs-custom-metadata":{"anotherWelcomeText":...}} gives true whatever the key's value.
		// Invalid JSON, or JSON without an object under "hs-custom-metadata", makes org.json throw
		// JSONException, which gives false.
		if(null != customData && !customData.isEmpty()){
			try {
				JSONObject json = new JSONObject(customData);
				JSONObject customdata = json.getJSONObject("hs-custom-metadata");
				boolean has = customdata.has("anotherWelcomeText");
				if (has == false) {
					return false;
				} 
				return true;
			} catch (JSONException e) {
				return false;
			}
			
		} else {
			return false;
		}
	}
	
	public void setCustomData(String customData) {
		this.customData = customData;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String userId) {
		// Example: setUserId("") stores the device id instead. This path needs
		// ElvaServiceController to hold device info already, since getDeviceId is called on it
		// with no null check.
		if (!CommonUtils.isEmpty(userId)) {
			this.userId = userId;
		} else {
			this.userId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
		}
	}

	public String getParseId() {
		return parseId;
	}

	/**
	 * The parameter differs from the field only in its capital P, so the unqualified assignment
	 * still reaches the field.
	 */
	public void setParseId(String ParseId) {
		parseId = ParseId;
	}
	
	public String getShowConversationFlag() {
		return showConversationFlag;
	}

	public void setShowConversationFlag(String showConversationFlag) {
		this.showConversationFlag = showConversationFlag;
	}
	
	/**
	 * The field is notifmsg; the setter and getter use longer names, and the getter begins with a
	 * lowercase n (getnotificationMessage).
	 */
	public void setNotificationMessage(String notifmsg) {
		this.notifmsg = notifmsg;
	}
	
	public String getnotificationMessage() {
		return notifmsg;
	}
}

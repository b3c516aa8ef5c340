package com.miraro.chatbot.core.mqtt;

/**
 * MQTT topic names of one user: the client publishes to T/c/appId/uid/cmd and subscribes to
 * T/s/appId/uid/+, where T is the "topic" of the init reply.
 */
public class TopicInfo {

	private static volatile String topic = "";

	private final String uid;
	private final String gameId;

	public TopicInfo(String uid, String gameId) {
		this.uid = uid;
		this.gameId = gameId;
	}

	public static void setTopic(String t) {
		topic = t == null ? "" : t;
	}

	/**
	 * Prefix of every publish (commands and the will): T/c/appId/uid
	 */
	public String getClientNormalTopic() {
		return topic + "/c/" + gameId + "/" + uid;
	}

	/**
	 * Filter for server replies and pushes: T/s/appId/uid/+
	 */
	public String getClientSubTopic() {
		return topic + "/s/" + gameId + "/" + uid + "/+";
	}
}

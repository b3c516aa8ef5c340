/*
 * Stand-in for the maker's chat server (test double, not the real service):
 * its MQTT side, a client of the broker that answers the SDK's commands (bot, GM history,
 * evaluation, points) and pushes the agent's messages.
 */
package standin;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class MqttSide {

	public static final String TOPIC = "elva";
	/** the topic prefix handed out in the init reply: one per server, so that servers on one broker stay apart */
	String topic = TOPIC;

	private final StandInServer server;
	private final Recorder commands = new Recorder();
	private final Map<String, JSONArray> history = new HashMap<String, JSONArray>();
	private final Map<String, Double> balances = new HashMap<String, Double>();
	private final Map<String, String> languages = new HashMap<String, String>();
	private volatile double startBalance = 25;
	private volatile String announce = "";
	private long lastTime;
	private String[] lastUser = {"", ""};
	private BlockingConnection connection;
	private Thread receiver;
	private volatile boolean running;

	MqttSide(StandInServer server) {
		this.server = server;
	}

	void start(String brokerHost, int brokerPort) throws Exception {
		MQTT mqtt = new MQTT();
		mqtt.setHost(brokerHost, brokerPort);
		mqtt.setClientId("standin_" + Long.toHexString(System.nanoTime()));
		mqtt.setCleanSession(true);
		mqtt.setConnectAttemptsMax(3);
		connection = mqtt.blockingConnection();
		connection.connect();
		connection.subscribe(new Topic[]{new Topic(topic + "/c/+/+/+", QoS.AT_MOST_ONCE)});
		running = true;
		receiver = new Thread(new Runnable() {
			public void run() {
				while (running) {
					try {
						Message m = connection.receive(200, TimeUnit.MILLISECONDS);
						if (m != null) {
							m.ack();
							handle(m.getTopic(), new String(m.getPayload(), StandardCharsets.UTF_8));
						}
					} catch (Exception e) {
						if (running) {
							System.err.println("stand-in MQTT: " + e);
						}
					}
				}
			}
		}, "standin-mqtt");
		receiver.setDaemon(true);
		receiver.start();
	}

	void stop() {
		running = false;
		try {
			if (receiver != null) {
				receiver.join(2000);
			}
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception ignored) {
		}
	}

	public Recorder commands() {
		return commands;
	}

	public void setStartBalance(double balance) {
		startBalance = balance;
	}

	public void setAnnounce(String text) {
		announce = text == null ? "" : text;
	}

	public synchronized double getBalance(String appId, String uid) {
		Double b = balances.get(appId + "/" + uid);
		return b == null ? startBalance : b;
	}

	/** The GM chat of one user as sent in login's chat_private.history. */
	public synchronized JSONArray getHistory(String appId, String uid) {
		try {
			return new JSONArray(history(appId + "/" + uid).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** {appId, uid} of the last login ({"", ""} before any). */
	public synchronized String[] lastUser() {
		return lastUser.clone();
	}

	// ---- agent side ----

	public void agentSay(String appId, String uid, String msg) throws Exception {
		long t = nextTime();
		addHistory(appId + "/" + uid, 1, msg, t, false);
		publish(appId, uid, "pushChat", new JSONObject().put("msg", msg).put("time", t));
	}

	public void agentForm(String appId, String uid, String msg) throws Exception {
		addHistory(appId + "/" + uid, 0, msg, nextTime(), false);
		publish(appId, uid, "pushFormChat", new JSONObject().put("msg", msg));
	}

	public void agentEnd(String appId, String uid, boolean storeReview) throws Exception {
		publish(appId, uid, "pushOverflagChat", new JSONObject().put("storeReview", storeReview ? "yes" : "no"));
	}

	public void kick(String appId, String uid) throws Exception {
		publish(appId, uid, "kick", new JSONObject().put("errorCode", "EE0000EE"));
	}

	/** The server ends the session: "logout" push, acted on only when no chat screen is open. */
	public void endSession(String appId, String uid) throws Exception {
		publish(appId, uid, "logout", new JSONObject());
	}

	// ---- client commands ----

	private void handle(String topic, String payload) throws Exception {
		String[] p = topic.substring(this.topic.length() + 1).split("/");
		if (p.length != 4) {
			return;
		}
		String appId = p[1], uid = p[2], cmd = p[3], user = appId + "/" + uid;
		JSONObject in;
		try {
			in = new JSONObject(payload);
		} catch (JSONException e) {
			in = new JSONObject();
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("appId", appId);
		fields.put("uid", uid);
		for (Iterator<String> it = in.keys(); it.hasNext(); ) {
			String k = it.next();
			fields.put(k, String.valueOf(in.get(k)));
		}
		FaqData faq = server.faq();
		String lang = language(user);
		JSONObject out = null;
		if ("login".equals(cmd)) {
			synchronized (this) {
				lastUser = new String[]{appId, uid};
			}
			JSONObject other = gameInfo(in).optJSONObject("OTHER");
			if (other != null && !other.optString("Language").isEmpty()) {
				synchronized (this) {
					languages.put(user, other.optString("Language"));
				}
				lang = other.optString("Language");
			}
			int type = in.optInt("type", 1);
			JSONArray msgs = new JSONArray();
			JSONArray welcome = (JSONArray) FaqData.absolute(faq.data(lang).optJSONArray("welcome"), server.getBaseUrl());
			for (int i = 0; type == 1 && i < welcome.length(); i++) {
				msgs.put(welcome.getJSONObject(i).put("timeMillis", nextTime()));
			}
			JSONObject chatPrivate = new JSONObject().put("history", getHistory(appId, uid))
					.put("evaluation", faq.data(lang).optJSONObject("evaluation"));
			if (!announce.isEmpty()) {
				chatPrivate.put("announce", announce);
			}
			out = new JSONObject().put("re_type", type).put("msgs", msgs).put("chat_private", chatPrivate);
		} else if ("alice.message.chat".equals(cmd)) {
			out = in.has("imgFlag") ? new JSONObject().put("msg", faq.text(lang, "image_ack"))
					: faq.answer(lang, in.optString("msg"), server.getBaseUrl());
			out.put("timeMillis", nextTime());
		} else if ("alice.faq.like".equals(cmd)) {
			String isLike = in.optString("isLike");
			out = new JSONObject().put("timeMillis", in.optLong("timeMillis")).put("isLike", isLike)
					.put("feedback", faq.text(lang, "1".equals(isLike) ? "like_feedback" : "dislike_feedback"));
		} else if ("chat.private".equals(cmd)) {
			addHistory(user, 0, in.optString("msg"), nextTime(), in.has("imgFlag"));
		} else if ("alice.chat.evaluate".equals(cmd)) {
			out = new JSONObject().put("fb", faq.text(lang, "evaluate_fb")).put("rateStore", faq.text(lang, "rate_store"));
		} else if ("points.read.balance".equals(cmd)) {
			JSONArray options = new JSONArray();
			String[] levels = {"5", "10", "20", "50"};
			for (int i = 0; i < levels.length; i++) {
				options.put(new JSONObject().put("id", String.valueOf(i + 1)).put("option", levels[i]));
			}
			out = new JSONObject().put("balance", points(getBalance(appId, uid))).put("reward_options", options);
		} else if ("points.send.reward".equals(cmd)) {
			out = new JSONObject().put("status_code", reward(user, in.optString("reward_points")) ? "200" : "400");
		}
		// alice.chat.read and logout (also the will {'type':3}) are only recorded.
		commands.add(cmd, "MQTT", fields, payload);
		if (out != null) {
			publish(appId, uid, cmd, out);
		}
	}

	private static JSONObject gameInfo(JSONObject login) {
		Object g = login.opt("gameInfo");
		if (g instanceof JSONObject) {
			return (JSONObject) g;
		}
		try {
			return new JSONObject(String.valueOf(g));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private synchronized boolean reward(String user, String points) {
		double want;
		try {
			want = Double.parseDouble(points);
		} catch (NumberFormatException e) {
			return false;
		}
		double have = balances.containsKey(user) ? balances.get(user) : startBalance;
		if (want <= 0 || want > have) {
			return false;
		}
		balances.put(user, have - want);
		return true;
	}

	private static String points(double d) {
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	private synchronized String language(String user) {
		return languages.get(user);
	}

	private synchronized JSONArray history(String user) {
		JSONArray h = history.get(user);
		if (h == null) {
			h = new JSONArray();
			history.put(user, h);
		}
		return h;
	}

	private synchronized void addHistory(String user, int direct, String msg, long time, boolean img) throws JSONException {
		JSONObject row = new JSONObject().put("direct", direct).put("msg", msg).put("time", time);
		if (img) {
			row.put("imgFlag", "1");
		}
		history(user).put(row);
	}

	/** Message ids: the current time, strictly increasing. */
	private synchronized long nextTime() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private void publish(String appId, String uid, String cmd, JSONObject body) throws Exception {
		String text;
		synchronized (this) {
			text = body.toString();
		}
		connection.publish(topic + "/s/" + appId + "/" + uid + "/" + cmd, text.getBytes(StandardCharsets.UTF_8),
				QoS.AT_MOST_ONCE, false);
	}
}

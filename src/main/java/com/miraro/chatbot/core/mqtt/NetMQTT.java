/*
 * Keeps one process-wide MQTT chat connection, along with static server settings and URLs that
 * other code sets. connect or reConnect builds the topic and client identity, may show a local
 * welcome through CBLoginCommand, opens the connection and subscribes; when the subscription
 * succeeds, sendLoginCommand publishes a login carrying device details. Each incoming publish is
 * split by MsgListener.onPublish into a command name, taken from the last topic segment, and JSON
 * params. onResponse then routes it to the chat activity or fragment, or to the pending command
 * stored in sendList under that name. Callbacks compare themselves against the current connection
 * field so that events from a replaced connection change nothing, and init must run first or no
 * login is ever sent.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.facebook.device.yearclass.YearClass;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.VipChatResponse;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetMQTT{
	private static String mIp = Constants.MQTT_SERVER_IP;
	private static int mPort=Constants.MQTT_SERVER_PORT1;
	/**
	 * These URL and domain fields start empty and change only through their static setters. This
	 * class only stores and returns them, except msgbot, which makeLoginMessage parses.
	 */
	private static String uploadUrl = "";
	private static String uploadpingUrl = "";
	private static String uploadpingCallbackUrl = "";
	private static boolean useLocalWelcomeText =false;
	private static boolean reConnectStarted = false;
	private static String forumUrl = "";
	private static String forumBestUrl = "";
	public static boolean isReceiveEvaluationInfo = false;

	private static String apiDomain = "";
	private static String vipChatDomain = "";
	private static boolean isReward = false;
	private static String msgbot = "";
	private static String msgvip = "";

	/**
	 * The live connection. _connect replaces it and disconnect sets it to null; listeners and
	 * callbacks capture the value current at their creation as their owner.
	 */
	private CallbackConnection connection;
	/**
	 * Set true by onConnected and false by disconnect or a failed connect. getE_type and
	 * sendToServer decide on it.
	 */
	private boolean connected;

	/**
	 * Chosen by connect or reConnect. It picks type 2 instead of 1 in the login payloads and skips
	 * the local welcome.
	 */
	private boolean vipChat;

	/**
	 * Counts onConnected events and is never reset here. From the sixth connect on, a disconnect
	 * of the current connection turns into a full logout.
	 */
	private int reConnectCount;


	public static String getFaqDataUrlForm() {
		return faqDataUrlForm;
	}

	public static void setFaqDataUrlForm(String faqDataUrlForm) {
		NetMQTT.faqDataUrlForm = faqDataUrlForm;
	}

	private static String faqDataUrl = "";
	private static String faqYYDataUrl = "";
	private static String faqDataUrlForm = "";
	private static String logUrl = "";

	public static String getFaqDataUrl() {
		return faqDataUrl;
	}

	public static void setFaqDataUrl(String faqDataUrl) {
		NetMQTT.faqDataUrl = faqDataUrl;
	}

	public static String getFaqYYDataUrl() {
		return faqYYDataUrl;
	}

	public static void setFaqYYDataUrl(String faqYYDataUrl) {
		NetMQTT.faqYYDataUrl = faqYYDataUrl;
	}

	public static String getLogUrl() {
		return logUrl;
	}

	public static void setLogUrl(String logUrl) {
		NetMQTT.logUrl = logUrl;
	}

	public static String getForumUrl() {
		return forumUrl;
	}

	public static void setForumUrl(String forumUrl) {
		NetMQTT.forumUrl = forumUrl;
	}

	public static String getForumBestUrl() {
		return forumBestUrl;
	}

	public static void setForumBestUrl(String forumBestUrl) {
		NetMQTT.forumBestUrl = forumBestUrl;
	}

	public static String getApiDomain() {
		return apiDomain;
	}

	public static void setApiDomain(String apiDomain) {
		NetMQTT.apiDomain = apiDomain;
	}

	public static String getVipChatDomain() {
		return vipChatDomain;
	}

	public static void setVipChatDomain(String vipChatDomain) {
		NetMQTT.vipChatDomain = vipChatDomain;
	}

	public static boolean getIsReward() {
		return isReward;
	}

	public static void setIsReward(boolean isReward) {
		NetMQTT.isReward = isReward;
	}

	public static String getMsgbot() {
		return msgbot;
	}

	public static void setMsgbot(String msgbot) {
		NetMQTT.msgbot = msgbot;
	}

	public static String getMsgvip() {
		return msgvip;
	}

	public static void setMsgvip(String msgvip) {
		NetMQTT.msgvip = msgvip;
	}
	
	public static boolean isUseLocalWelcomeText() {
		return useLocalWelcomeText;
	}

	public static void setUseLocalWelcomeText(boolean useWelcomeText) {
		NetMQTT.useLocalWelcomeText = useWelcomeText;
	}

	public static boolean isReConnectStarted() {
		return reConnectStarted;
	}

	public static void setReConnectStarted(boolean reConnectStart) {
		NetMQTT.reConnectStarted = reConnectStart;
	}

	public static boolean debug=false;

	public static void setUploadUrl(String str){
		uploadUrl = str;
	}

	public static String getUploadUrl(){
		return uploadUrl;
	}

    public static void setUploadpingUrl(String str){
		uploadpingUrl = str;
	}

	public static String getUploadpingUrl(){
		return uploadpingUrl;
	}

	public static void setUploadpingCallbackUrl(String str){
		uploadpingCallbackUrl = str;
	}

	public static String getUploadpingCallbackUrl(){
		return uploadpingCallbackUrl;
	}
	/**
	 * Static map of pending commands keyed by command name, so a second command with the same name
	 * replaces the first. onResponse removes an entry once its reply has been handled.
	 */
	private  static Map<String ,AbstractMsgCommand> sendList = new HashMap<String ,AbstractMsgCommand>();

	private boolean haveLogin;

	/**
	 * Built in _connect from the user or device id and the app id. Both the subscribe and publish
	 * topics are derived from it.
	 */
	private TopicInfo topicInfo;
	// 连接状态类型；未连接时getE_type()返回disconnect
    private String e_type = ""; 

    /**
     * Holder idiom: the instance is created when getInstance first touches LazyHolder, and the
     * JVM's class initialization makes that creation happen once.
     */
    private static class LazyHolder {
        private static final NetMQTT instance = new NetMQTT();
    }
    private NetMQTT () {}
    public static synchronized NetMQTT getInstance() {
        return LazyHolder.instance;
    }
    
    private static String showUrl = "https://support.example/mFAQ/show.aspx";

	public static String getFAQsUrl() {
    	return getFAQUrl(1);
    }

    public static String getFAQSectionUrl(String sectionid) {
    	return getFAQUrl(2) + "&sectionid="+sectionid;
    }

    public static String getSingleFAQUrl(String faqid) {
    	return getFAQUrl(3) + "&faqid="+faqid;
    }

    /**
     * Joins the query onto showUrl with the values inserted as given. For example,
     * getFAQSectionUrl("7") yields showUrl + "?type=2&l=<language>&appid=<appId>&sectionid=7";
     * type 1 is the list, 2 a section and 3 a single FAQ.
     */
    private static String getFAQUrl(int type) {
    	String language = ElvaData.getInstance().getUserLanguage();
		String  appID = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
    	return showUrl + "?type=" + type + "&l=" + language + "&appid="+appID;
    }
    
    /**
     * Replaces the base for every FAQ URL built afterwards. URLs already returned keep the old
     * base.
     */
    public static void setShowUrl(String showurl) {
    	showUrl = showurl;    	
    	
    }
    
    public boolean isInited;
    /**
     * 初始化，并重置登录状态
     * */
    public void init(){
    	// sendLoginCommand returns at once until this has run. Clearing haveLogin means a fresh
    	// "login" reply is needed before the player counts as logged in again.
    	isInited = true;
    	haveLogin = false;
    }
	/**
	 * 玩家是否已登陆
	 */
	public boolean getHaveLogin(){
		return haveLogin;
	}

	/**
	 * 是否已经初始化完毕
	 */
	public boolean isInited(){
		return isInited;
	}

	/**
     * 获得ip地址
     */
    public static String getIP(){
    	return mIp;
    }

    /**
     * 设置ip地址
     */
    public static void setIP(String ip){
    	mIp = ip;
    }

    /**
     * 获得端口号
     */
    public static int getPort(){
    	return mPort;
    }

    /**
     * 设置端口号
     */
    public static void setPort(int port){
    	mPort = port;
    }

    /**
     * e_type is only ever the empty string in this class, so the result is "disconnect" while not
     * connected and "" otherwise. checkDisConnect relies on that.
     */
    public String getE_type() {
		if (!connected) {
			return "disconnect";
		}
   		return e_type;
   	 }

	// MQTT数据接口类，各类型数据发送接收接口
	class MsgListener implements Listener {
		// 被替换或已断开的旧连接，其事件不再改动当前连接的状态
		private final CallbackConnection owner = connection;
		/**
		 * Events from a connection that is no longer current are ignored. Otherwise the connection
		 * is marked down, and once reConnectCount is above 5 it logs out, which also nulls the
		 * connection.
		 */
		public void onDisconnected() {
			Log.o().out1("Listener onDisconnected");
			if (owner != connection) return;
		    connected = false;
		    if(reConnectCount > 5){
				logout();
			}
		}

		/**
		 * The increment here is the counter that onDisconnected compares against 5.
		 */
		public void onConnected() {
			Log.o().out1(" ChatMainFragment Listener onConnected");
			connected = true;
			reConnectCount++;
		}

		/**
		 * The message is acknowledged through onComplete before parsing, so a parse failure still
		 * completes delivery. Payloads carrying errorCode or holding bad JSON never reach
		 * onResponse.
		 */
		public void onPublish(UTF8Buffer topic, Buffer buffer, Runnable onComplete) {
			Log.o().out1(" ChatMainFragment onPublish 接收成功! topic : " + topic.toString() + " ------ message : " + new String(buffer.toByteArray()));
			try {
				onComplete.run();
				String topicstr = topic.toString();
				String[] topicArray = topicstr.split("/");
				// The last '/' segment is the command name; topic "x/y/pushChat" yields cmd
				// "pushChat".
				String cmdstr = topicArray[topicArray.length - 1];
				String messageStr = new String(buffer.toByteArray());
				Map<String, Object> response = new HashMap<String, Object>();
				response.put("cmd", cmdstr);
				// messageStr could be empty.
				if (messageStr != null && messageStr.trim().length() > 0) {
					ResponseData responseData;
					try {
						responseData = new ResponseData(new JSONObject(messageStr));
						// Any errorCode stops routing here. Only this one specific code also logs
						// the player out.
						if (responseData.containsKey("errorCode")) {
							String errorCode = responseData.getUtfString("errorCode");
							Log.o().out1("Listener has errorCode " + errorCode);
							if(errorCode.equals("EE0000EE")){
								logout();
							}
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					response.put("params", responseData);
				}
				onResponse(response);
			} catch (Exception e) {
				Log.o().out1("response error:" + e.getMessage());
				e.printStackTrace();
			}
		}

		/**
		 * Failures are only logged. Connection state is changed by onDisconnected and the connect
		 * callback, not here.
		 */
		public void onFailure(Throwable value) {
			Log.o().out1("Listener onFailure" + value.getMessage());
		}
	}

	/**
	 * 连接gameServer的接口
	 */
	public void connect(boolean isHuman)
	{
		// A first connect passes reconnect=false, which lets _connect replay the local welcome
		// message.
		vipChat = isHuman;
		_connect(false);
	}

	/**
	 * Skipped while reConnectStarted is true. _connect(true) sets that flag and nothing here
	 * clears it, so only an outside setReConnectStarted(false) allows another reconnect.
	 */
	public void reConnect(boolean isHuman) {
		vipChat = isHuman;
		if (!isReConnectStarted()) {
		_connect(true);
		}
	}

	/**
	 * Returns "" when msgbot is empty. Otherwise the result is {"re_type":1 or 2,"msgs":<msgbot
	 * array>,"chat_private":"{}"}, with chat_private being a string and not an object. If msgbot
	 * is not a JSON array, the exception hits before any put, so the result is "{}", which
	 * _connect treats as a non-empty message.
	 */
	private String makeLoginMessage(){
		JSONObject loginMessage = new JSONObject();
		String botmsg = getMsgbot();
		if (botmsg.isEmpty()) {
				Log.o().out1("ChatMainFragment msgbot empty. return");
				return "";
		}
		JSONArray serverMsg = null;

		try {
			serverMsg = new JSONArray(botmsg);
			if (vipChat == true) {
				loginMessage.put("re_type", 2);
			} else {
				loginMessage.put("re_type", 1);
			}

			loginMessage.put("msgs", serverMsg);
			loginMessage.put("chat_private", "{}");
		}  catch (JSONException e) {
			Log.o().out1("ChatMainFragment NetMQTT.makeLoginMessage() err . error=" + e);
		}
		String loginMessageStr = loginMessage.toString();
		Log.o().out1("ChatMainFragment NetMQTT.makeLoginMessage().vipChat=" + Boolean.toString(vipChat) + " json=" + loginMessageStr);

		return loginMessageStr;
	}

	/**
	 * Does nothing while a live connection is marked connected. Otherwise it rebuilds identity,
	 * TLS choice, credentials and listener, then connects and subscribes, leaving the login
	 * publish to the subscribe callback.
	 */
	public void _connect(boolean reconnect)
	{
		// Reset on every call; only the welcome branches below set it back to true.
		setUseLocalWelcomeText(false);
		Log.o().out1("ChatMainFragment NetMQTT._connect(). connected=" + connected + "...connection is null" + (this.connection != null));
		if (!connected || this.connection == null) {
			// An empty or null user id falls back to the device id, for both the topic and the
			// client id.
			String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
			if(gameUid == null || gameUid.equals("")) {
				gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
			}
			String gameid = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
			//允许使用deviceId
			if (ElvaServiceController.getInstance().useDeviceId) {
				// With useDeviceId the topic uses the device id even when a user id exists, while
				// the client id below still uses gameUid.
				topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId (), gameid);
			}
			else {
				topicInfo = new TopicInfo(gameUid, gameid);
			}
			MQTT mqtt = new MQTT();
			try {
				// MQTT last will: the broker publishes this message to the client's "/logout"
				// topic if the connection drops without a clean disconnect.
				mqtt.setWillTopic(topicInfo.getClientNormalTopic()+"/logout");
				mqtt.setWillMessage("{'type':3}");
				if (mPort != Constants.MQTT_SERVER_PORT1) {
					// Passing null key and trust managers to SSLContext.init means the platform
					// defaults are used.
					SSLContext ssl = SSLContext.getInstance("TLS");
					ssl.init(null, null, new SecureRandom());
					mqtt.setSslContext(ssl);
					mqtt.setHost("ssl://"+mIp+":"+mPort);
					Log.e("elva", "mqtt.Host:"+mPort);
					} else {
						mqtt.setHost(mIp,mPort);
						Log.e("elva", "mqtt.Host:"+mPort);
					}
				Log.o().out1("connect to host: " +mqtt.getHost());
				// 只在创建接触sdkloading的时候再加载，后面重连不再加
                boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
				// The local welcome is only for bot chat, and only when the user info does not ask
				// for a different welcome text.
				if (!isAnotherWelcomeText && vipChat == false) {
					ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
					ChatMainFragment chatFragment=ChatServiceActivity.getChatFragment();
					if (chatActivity == null) {
						Log.o().out1(" ChatMainFragment NetMQTT  onResponse.chatActivity is null");
					}else if (chatFragment == null) {
						Log.o().out1(" ChatMainFragment NetMQTT  onResponse.chatFragment is null:");
					}

					// At least one chat view exists, so the local welcome has somewhere to appear.
					if (null != chatActivity || null != chatFragment) {
						String loginMessage = makeLoginMessage();
						// On a first connect the prepared message goes through
						// CBLoginCommand.handleResponse like a server login reply, so the welcome
						// shows before the network login. A reconnect only sets the flag and does
						// not replay it.
						if(!loginMessage.isEmpty() && !reconnect){
	                        if (null != chatActivity && !ChatMainActivity.isShowReqForm) {
	                            chatActivity.hideWebView();
	                        }
							if (null != chatFragment
									&& !ChatMainFragment
									.isShowReqForm) {
								chatFragment.hideWebView();
							}
							Map<String, Object> loginParam = new HashMap<String, Object>();
							if (vipChat == true) {
								loginParam.put("type", 2);
							} else {
								loginParam.put("type", 1);
							}
							CBLoginCommand loginCmd = new CBLoginCommand(loginParam);
							ResponseData loginrps = new ResponseData(new JSONObject(loginMessage));
							loginCmd.handleResponse(loginrps);
	                        setUseLocalWelcomeText(true);
						} else if(reconnect){
							Log.o().out1("ChatMainFragment NetMQTT reconnecting...");
							setUseLocalWelcomeText(true);
						}else{
	                        setUseLocalWelcomeText(false);
							Log.o().out1("ChatMainFragment NetMQTT local loginMsg is empty");
							}
	                    }
					}


				// The user name is the app id and the password is its MD5. The client id follows
				// "android_<appId>_<uid>", e.g. appId "123" and uid "u9" give "android_123_u9".
				mqtt.setUserName(gameid);
				mqtt.setPassword(CommonUtils.md5(gameid));
				mqtt.setClientId("android_"+gameid+"_"+gameUid);
				mqtt.setConnectAttemptsMax(5);
				mqtt.setReconnectAttemptsMax(5);
				// 旧连接（未连上或正在自动重连）先断开，不留它的 socket 和重连
				disconnect();
				connection = mqtt.callbackConnection();
				// Attached after the assignment above, so the listener's captured owner is this
				// new connection.
				connection.listener(new MsgListener());

				// Only a failure of the current connection tears it down; a failure arriving for a
				// replaced connection is ignored.
				connection.connect(new Callback<Void>() {
					private final CallbackConnection owner = connection;
					public void onSuccess(Void value) {
						Log.o().out1("connect onSuccess!");
					}
					public void onFailure(Throwable value) {
						 Log.e("elva", "connect onFailure!");
						 value.printStackTrace();
						if (owner != connection) return;
						disconnect();
						connected = false;
					}
				});
				if (reconnect) {
					setReConnectStarted(true);
				}
				// The login is published only once this subscription succeeds, so the reply topic
				// is already subscribed when the server answers.
				Topic[] topics = {new Topic(topicInfo.getClientSubTopic(), QoS.AT_MOST_ONCE)};
				connection.subscribe(topics, new Callback<byte[]>() {
		            public void onSuccess(byte[] qoses) {
		            	Log.o().out1("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题成功......"+topicInfo.getClientSubTopic());
		            	sendLoginCommand();
		            }
		            public void onFailure(Throwable value) {
		            	Log.o().out1("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题失败！"+value.getMessage());
		            	value.printStackTrace();
		            }
		        });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 玩家注销并断开连接
	 */
	public void logout(){
		// haveLogin is cleared before the connection is dropped.
		haveLogin = false;
		disconnect();
	}

	/**
	 * No-op without a connection. State is cleared at once rather than in the callback, so a
	 * _connect right after this builds a new connection straight away.
	 */
	public void disconnect(){
		if(null != connection){
			connected = false;
			connection.disconnect(new Callback<Void>() {
				public void onSuccess(Void value) {
					Log.o().out1("disconnect onSuccess");
				}
				public void onFailure(Throwable value) {
					Log.o().out1("disconnect onFailure");
				}
			});
			connection = null;
		}
	}

	/**
	 * Converts the command's parameter map into a JSON object string; nested JSONObject values
	 * such as gameInfo are kept as objects.
	 */
	public String getGameInfoJson(Map<String, Object> map){
		JSONObject jo = new JSONObject(map);
		String json = jo.toString();
		return json;
	}
	/**
	 * Quietly drops the command when there is no connection. It publishes at most once and
	 * unretained to "<normal topic>/<commandName>".
	 */
	public void sendToServer(final AbstractMsgCommand command){
		if(connection == null) return;
		// Login commands go out even before connected is true; every other command needs a live
		// connection.
		if(connected || command instanceof CBLoginCommand){
			Map<String, Object> map = command.getParam();
			String json = getGameInfoJson(map);
			Log.o().out1("sendToServer topic:    "+topicInfo.getClientNormalTopic()+"/"+command.getCommandName());
			Log.o().out1("sendToServer json:    "+json);
			try{
				connection.publish(topicInfo.getClientNormalTopic()+"/"+command.getCommandName(), json.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
					public void onSuccess(Void v) {
						Log.o().out1("sendToServer onSuccess " + command.getCommandName());
						ElvaServiceController.getInstance().setIsNotConnected(false);
						// A logout command tears down the local connection only after its publish
						// succeeds.
						if(command instanceof CBLogoutCommand){
							logout();
						}
					}
					public void onFailure(Throwable value) {
						Log.o().out1("sendToServer onFailure " + command.getCommandName());
						value.printStackTrace();
					}
				});
			} catch (IllegalStateException e) {
				// An IllegalStateException from publish is handled as a lost session by logging
				// out.
				logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			
		}
	}
	/*
	 * 将request放入到sendList，以便接收该req对应的resp
	 */
	public void addToSendList(AbstractMsgCommand command){
		// Logout commands are never stored, so no pending entry waits for a reply to them. Other
		// commands replace any earlier entry with the same name.
		if(command instanceof CBLogoutCommand){
			return;
		}
		sendList.put(command.getCommandName(), command);
	}
	/*
	 * 收到服务端的返回信息
	 */
	public void onResponse(Map<String, Object> response){

		ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
		ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();
		Log.o().out1(" ChatMainFragment NetMQTT  onResponse.chatActivity is null:" +(chatActivity == null )+",chatFragment is null:" + (chatFragment == null));
		// With no chat view open, only "alice.message.complete" and "logout" have an effect, both
		// logging out; every other command is dropped.
		if (null == chatActivity && null == chatFragment) {
			String cmdStr = (String)response.get("cmd");
			if (cmdStr.equals("alice.message.complete") || cmdStr.equals("logout")) {
				logout();
			}
		} else {
			ResponseData respData = (ResponseData)response.get("params");
			String cmdStr = (String)response.get("cmd");

			// haveLogin becomes true only when a login command is pending. A "login" reply with no
			// pending entry just hides the web views.
			if (cmdStr.equals("login")){
				if (null != chatActivity && !ChatMainActivity.isShowReqForm) {
                    chatActivity.hideWebView();
                }
				if (null != chatFragment && !ChatMainFragment.isShowReqForm) {
					chatFragment.hideWebView();
				}
				AbstractMsgCommand sendCommand = sendList.get(cmdStr);
				if(sendCommand != null){
					haveLogin = true;
					sendCommand.handleResponse(respData);
					sendList.remove(cmdStr);
				}
			} else if(cmdStr.equals("pushOverflagChat")){
				// "yes" sets the store-review flag and any other value clears it; when the key is
				// absent the flag is left as it is.
				if(respData.containsKey("storeReview")){
					System.out.println("elva storeReview:"+respData.getUtfString("storeReview"));
					String storeReview = respData.getUtfString("storeReview");
					if(storeReview.equals("yes")){
						ElvaServiceController.getInstance().setStoreReviewFlag(true);
					}else{
						ElvaServiceController.getInstance().setStoreReviewFlag(false);
					}
				}
				// The activity and the fragment are counted separately. If both exist and neither
				// shows the conversation, the unread count rises by 2.
				if(null != chatActivity){
					if(!chatActivity.getisShowConversation()){
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						chatActivity.refreshConversationFlag(3);
					}
					chatActivity.refreshConversationEvaluation();
				}
				if(null != chatFragment){
					if(!chatFragment.getisShowConversation()){
						ElvaServiceController.getInstance().addUnReadMsgAmount(1);
						chatFragment.refreshConversationFlag(3);
					}
					chatFragment.refreshConversationEvaluation();
				}

			} else if (cmdStr.equals("pushFormChat")){
				if (respData.containsKey("msg")) {
					if (null != chatActivity) {
						if(!chatActivity.getisShowConversation()){
							ElvaServiceController.getInstance().addUnReadMsgAmount(1);
							chatActivity.refreshConversationFlag(3);
						}
						// The message is split into rows that may contain images, and each row is
						// added as a client entry of type 1.
						List<Map<String, String>> contents = VipChatResponse.vipChatHasImage(respData.getUtfString("msg"), 1L);
						for(Map<String, String> content : contents){
							chatActivity.refreshConversationListFromClient(1, content);
						}
					}

					if (null != chatFragment) {
						if(!chatFragment.getisShowConversation()){
							ElvaServiceController.getInstance().addUnReadMsgAmount(1);
							chatFragment.refreshConversationFlag(3);
						}
						List<Map<String, String>> contents = VipChatResponse.vipChatHasImage(respData.getUtfString("msg"), 1L);
						for(Map<String, String> content : contents){
							chatFragment.refreshConversationListFromClient(1, content);
						}
					}
				}
			} else if (cmdStr.equals("pushChat")) {//gm说的回复
				if (respData.containsKey("msg")) {
					if (null != chatActivity) {
						Map<String, String> content = new HashMap<String, String>();
						content.put("msg", respData.getUtfString("msg"));
						if(respData.getLong("time") != null){// the row keeps its time: opening the GM view sends it as read
							content.put("timeStamp", respData.getLong("time").toString());
						}
						if(VipChatResponse.isImageUrl(content.get("msg"))){
							content.put("imgFlag", "1");
						}
						if(chatActivity.getisShowConversation()){
							//将时间戳取出，存入缓存
							if(respData.containsKey("time")){
								Long time = respData.getLong("time");
								if(time != null){
									ElvaData.getInstance().setGMChatTimeStamp(time.toString());
								}
							}
						}else{
							//未打开会话界面时增加未读消息数
							ElvaServiceController.getInstance().addUnReadMsgAmount(1);
							chatActivity.refreshConversationFlag(3);
						}
						chatActivity.refreshConversationListFromServr(content);
					}

					// Same handling as the activity branch above, with its own row map and its own
					// unread increment.
					if (null != chatFragment) {
						Map<String, String> content = new HashMap<String, String>();
						content.put("msg", respData.getUtfString("msg"));
						if(respData.getLong("time") != null){// the row keeps its time: opening the GM view sends it as read
							content.put("timeStamp", respData.getLong("time").toString());
						}
						if(VipChatResponse.isImageUrl(content.get("msg"))){
							content.put("imgFlag", "1");
						}
						if(chatFragment.getisShowConversation()){
							//将时间戳取出，存入缓存
							if(respData.containsKey("time")){
								Long time = respData.getLong("time");
								if(time != null){
									ElvaData.getInstance().setGMChatTimeStamp(time.toString());
								}
							}
						}else{
							//未打开会话界面时增加未读消息数
							ElvaServiceController.getInstance().addUnReadMsgAmount(1);
							chatFragment.refreshConversationFlag(3);
						}
						chatFragment.refreshConversationListFromServr(content);
					}
				}
			} else if (cmdStr.equals("points.read.balance")) {
				AbstractMsgCommand sendCommand = sendList.get(cmdStr);
				if(sendCommand != null){
					sendCommand.handleResponse(respData);
					sendList.remove(cmdStr);
				}
			} else if (cmdStr.equals("points.send.reward")) {
				AbstractMsgCommand sendCommand = sendList.get(cmdStr);
				if(sendCommand != null){
					sendCommand.handleResponse(respData);
					sendList.remove(cmdStr);
				}
			} else if (sendList.containsKey(cmdStr)) {
				for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
					if(entry.getKey().equals(cmdStr) && null != entry.getValue()) {
						entry.getValue().handleResponse(respData);
					}
				}
				sendList.remove(cmdStr);
			}
		}

	}
	/*
	 * 用于初始化时处理登录协议内容
	 */
	public void sendLoginCommand(){

		// Requires init(). Without a current activity, or when getPhoneInfo returns null, no login
		// is sent.
		if(!isInited) return;
		Map<String, Object> map = new HashMap<String, Object>();
		String gameUid = "";
		Activity activity =ChatServiceActivity.getCurrentActivity();
		if(null != activity){
			gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
			if(gameUid == null || gameUid.equals("")) {
				gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
			}
			if (ElvaServiceController.getInstance().useDeviceId) {
				map.put("useDeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			}
			String gameKey = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
			String gameId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
			map.put("gameId", gameId);
			map.put("gameUid", gameUid);
			StringBuilder sb = new StringBuilder();
			// The securityCode is the MD5 of the millisecond time followed by the app key, with
			// the same time sent as cmdBaseTime. For example, time 1000 and key "k" give
			// md5("1000k").
			Long cmdBaseTime = System.currentTimeMillis();
			sb.append(Long.toString(cmdBaseTime)).append(gameKey);
			String securityCode = CommonUtils.md5(sb.toString());
			map.put("securityCode", securityCode);
			map.put("userPlayerName",ElvaServiceController.getInstance().getUserInfo().getUserName());
			map.put("cmdBaseTime", Long.toString(cmdBaseTime));
			map.put("appId", gameId);
			map.put("userDisplayName", ElvaServiceController.getInstance().getUserInfo().getUserName());

			JSONObject gameInfoJson = getPhoneInfo(activity);
			if(gameInfoJson != null){

				map.put("gameInfo", gameInfoJson);
				if(vipChat == true) {
					map.put("type",2);
				} else {
					map.put("type",1);
				}
				CBLoginCommand loginCmd = new CBLoginCommand(map);
				sendToServer(loginCmd);
				Log.e("elva", "vipChat : " + vipChat);
				// Stored after sending so that the "login" branch of onResponse can find it and
				// set haveLogin.
				sendList.put(loginCmd.getCommandName(),loginCmd);
			}
		}

	}
	
	/**
	 * Returns null only when there is no telephony service. Any other exception is logged and
	 * gameInfoJson is returned; since the sections are attached near the end, an early exception
	 * yields an empty object.
	 */
	public static JSONObject getPhoneInfo(Context context) {
		JSONObject gameInfoJson = new JSONObject();
		JSONObject applicationJson = new JSONObject();
		JSONObject hardwareJson = new JSONObject();
		JSONObject otherJson= new JSONObject();
		TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
		   	if(null != tm){
		   		String packageName = ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName();
		   		String packageAPPName = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName();
		   		String packageAPPVersion = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion();
		   		applicationJson.put("Application_Identifier", packageName);
		   		applicationJson.put("Name", packageAPPName);
		   		applicationJson.put("Application_Version", packageAPPVersion);
		   		applicationJson.put("ServerId", ElvaServiceController.getInstance().getUserInfo().getServerId());
				IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// registerReceiver with a null receiver only returns the sticky battery intent and
				// registers nothing.
				Intent batteryIntent = context.registerReceiver(null, filter);
				String battery_Level = DeviceUtils.getBatteryLevel(batteryIntent);
				String battery_Status= DeviceUtils.getBatteryStatus(batteryIntent);
				//仅在允许时上报设备硬件信息
				if(ElvaServiceController.getInstance().permissionFlag){
					hardwareJson.put("AdvertiseId", ElvaServiceController.getInstance().getDeviceInfo().getAdvertiseId());
					hardwareJson.put("DeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
			    	hardwareJson.put("Device_Model", android.os.Build.MODEL);
					hardwareJson.put("Battery_Level", battery_Level);
					hardwareJson.put("Battery_Status", battery_Status);
					
					StatFs phone = new StatFs(Environment.getDataDirectory().getPath());
					double Free_Phone_Memory=0;
					double Total_Phone_Memory=0;
					// The divisor is 2^30 bytes. Values are rounded to two decimals, e.g. 12.3456
					// becomes round(1234.56)/100 = 12.35, which is sent as "12.35 GB".
					double gb = 1024 * 1024 * 1024;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
						
						Free_Phone_Memory=(phone.getAvailableBlocksLong()*phone.getBlockSizeLong()) / gb;
						Free_Phone_Memory = Math.round(Free_Phone_Memory * 100);
						Free_Phone_Memory = Free_Phone_Memory / 100;
						
						Total_Phone_Memory=(phone.getBlockCountLong()*phone.getBlockSizeLong()) / gb;
						Total_Phone_Memory = Math.round(Total_Phone_Memory * 100);
						Total_Phone_Memory = Total_Phone_Memory / 100;
					} else{
						// Older APIs return int block counts and sizes. Casting to long before
						// multiplying keeps 1,000,000 blocks × 4096 bytes (4,096,000,000) from
						// overflowing int.
						Free_Phone_Memory=((long) phone.getAvailableBlocks()*phone.getBlockSize()) / gb;;
						Free_Phone_Memory = Math.round(Free_Phone_Memory * 100);
						Free_Phone_Memory = Free_Phone_Memory / 100;
					
						Total_Phone_Memory=((long) phone.getBlockCount()*phone.getBlockSize()) / gb;
						Total_Phone_Memory = Math.round(Total_Phone_Memory * 100);
						Total_Phone_Memory = Total_Phone_Memory / 100;
					}
					hardwareJson.put("Free_Space_Phone", Free_Phone_Memory+" GB");
					hardwareJson.put("Total_Space_Phone", Total_Phone_Memory+" GB");
					final int classOfDevice = YearClass.get(context);
					otherJson.put("yearClass", Integer.toString(classOfDevice));
				}
				// A missing token is sent as an empty string, so the key is always present.
				if(!CommonUtils.isEmpty(ElvaServiceController.getInstance().getUserInfo().getDeviceToken())){
					otherJson.put("DeviceToken", ElvaServiceController.getInstance().getUserInfo().getDeviceToken());
				}else{
					otherJson.put("DeviceToken", "");
				}
				otherJson.put("OS_Version", android.os.Build.VERSION.RELEASE);
				otherJson.put("Platform", "android");
				otherJson.put("Carrier", tm.getNetworkOperatorName());
				otherJson.put("Country_Code", tm.getSimCountryIso());
				// Without the network permission only Network_Type is left out; the fields after
				// it are still filled.
				try {
					otherJson.put("Network_Type", DeviceUtils.getNetworkType(context));
				} catch (SecurityException e) {
					// network permission not granted; network type is left out
					android.util.Log.d("ChatBotDebug", "No permission for Network Access", e);
				}
				otherJson.put("Language", ElvaData.getInstance().getUserLanguage());
				otherJson.put("SDK_Version",Constants.SDK_VERSION);
				otherJson.put("parseRegisterId", ElvaServiceController.getInstance().getUserInfo().getParseId());
		    	gameInfoJson.put("APPLICATION", applicationJson);
		    	gameInfoJson.put("HARDWARE", hardwareJson);
		    	gameInfoJson.put("OTHER", otherJson);
		    	if(ElvaServiceController.getInstance().getUserInfo().getCustomData() != null
		    			&& ! ElvaServiceController.getInstance().getUserInfo().getCustomData().equals("")) {
		    		gameInfoJson.put("CUSTOMDATA",ElvaServiceController.getInstance().getUserInfo().getCustomData());
		    	}
	    	} else {
	    		return null;
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return gameInfoJson;
	}

	/**
	 * A reduced version of getPhoneInfo with no ids, no application details and no custom data;
	 * APPLICATION is always an empty object. It returns null for a null context or a missing
	 * telephony service.
	 */
	public static JSONObject getPhoneInfoForWeb(Context context) {
		JSONObject gameInfoJson = new JSONObject();
		JSONObject applicationJson = new JSONObject();
		JSONObject hardwareJson = new JSONObject();
		JSONObject otherJson= new JSONObject();
		if(context == null) {
			return null;
		}
		TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if(null != tm){
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryIntent = context.registerReceiver(null, filter);
			String battery_Level = DeviceUtils.getBatteryLevel(batteryIntent);
			String battery_Status= DeviceUtils.getBatteryStatus(batteryIntent);
			// Any exception here skips the remaining fields, including Network_Type when
			// permission is missing. The sections are still attached by the second try.
			try {
				hardwareJson.put("Device_Model", android.os.Build.MODEL);
				hardwareJson.put("Battery_Level", battery_Level);
				hardwareJson.put("Battery_Status", battery_Status);
				otherJson.put("OS_Version", android.os.Build.VERSION.RELEASE);
				otherJson.put("Platform", "android");
				otherJson.put("Carrier", tm.getNetworkOperatorName());
				otherJson.put("Country_Code", tm.getSimCountryIso());
				otherJson.put("Network_Type", DeviceUtils.getNetworkType(context));
				otherJson.put("Language", ElvaData.getInstance().getUserLanguage());
				otherJson.put("SDK_Version",Constants.SDK_VERSION);
				final int classOfDevice = YearClass.get(context);
				otherJson.put("yearClass", Integer.toString(classOfDevice));
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				gameInfoJson.put("APPLICATION", applicationJson);
				gameInfoJson.put("HARDWARE", hardwareJson);
				gameInfoJson.put("OTHER", otherJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return gameInfoJson;
		}
		return null;
	}

	/**
	 * Shows the "break_off_remind" string resource as a short toast and returns false while
	 * disconnected; otherwise returns true with no toast.
	 */
	public static boolean checkDisConnect(Context mContext) {
		String isDisConnect = NetMQTT.getInstance().getE_type();
		if (isDisConnect.equalsIgnoreCase("disconnect")) {
			Context ct =  mContext.getApplicationContext();
			String errorMessage = ct.getString(ResUtils.getId(ct, "string", "break_off_remind"));
			Toast.makeText(ct,errorMessage, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}

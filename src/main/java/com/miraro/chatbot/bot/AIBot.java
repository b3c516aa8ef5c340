/*
 * Feeds replies made by the local bot to the chat side: welcome messages are stored in NetMQTT,
 * login replies go through CBLoginCommand.handleResponse, and replies to player messages are
 * flattened into string maps pushed to whichever chat activity and fragment ChatServiceActivity
 * currently returns. setDefaultMsg and getBotReplyCBPlayerSendMsg read a "msgs" array from the
 * JSON string they receive, while getBotReplyCBLogin passes the whole object on. The single
 * instance holds no state of its own; shared state lives in NetMQTT and the UI objects.
 */
package com.miraro.chatbot.bot;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes locally generated bot replies on to the chat UI.
 */
public class AIBot{
	
	private static AIBot aiBotInstance;

	/**
	 * Private so instances come only from getAiBotInstance, which creates one on first call and
	 * returns it afterwards.
	 */
	private AIBot() {

	}

	public static AIBot getAiBotInstance() {
		if (aiBotInstance == null) {
			aiBotInstance = new AIBot();
		}

		return aiBotInstance;
	}

	/**
	 * Stores the local welcome messages for later use.
	 * @param replyMsg
	 */
	public void setDefaultMsg(String replyMsg){
		try {
			JSONObject resultObj = new JSONObject(replyMsg);
			// Only a non-empty msgs array is stored, as its JSON text, and the local-welcome flag
			// is set in the same step, so here the flag is never raised without text. If msgs is
			// not an array, optJSONArray yields null, the length call throws, and the catch below
			// leaves NetMQTT untouched.
			if (resultObj.has("msgs")) {
                JSONArray msgs = resultObj.optJSONArray("msgs");
                if (msgs.length() > 0) {
                	NetMQTT.setMsgbot(msgs.toString());
                	NetMQTT.setUseLocalWelcomeText(true);
                }
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Handles a local bot reply as a login response.
	 * @param isVipChat
	 */
	public void getBotReplyCBLogin(boolean isVipChat,String replyMsg){
		try {
			
			// Either holder may be null; each one present has its web view hidden before the reply
			// is applied, and this happens even if replyMsg later fails to parse.
			ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
			ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();

			if ((null != chatActivity) || (null != chatFragment)) {
				if (null != chatActivity) {
					chatActivity.hideWebView();
				}
				if (null != chatFragment) {
					chatFragment.hideWebView();
				}
			}

			Map<String, Object> loginCommand = new HashMap<String, Object>();
			// The command is built from a map whose type is 2 for a VIP chat and 1 otherwise.
			if (isVipChat) {
				loginCommand.put("type", 2);
			}else{
				loginCommand.put("type", 1);
			}
			CBLoginCommand command = new CBLoginCommand(loginCommand);
			// The locally made reply is wrapped in ResponseData and passed straight to
			// handleResponse.
			ResponseData responseData = new ResponseData(new JSONObject(replyMsg));
			command.handleResponse(responseData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a local bot reply to a player's message in the chat.
	 * @param replyMsg
	 */
	public void getBotReplyCBPlayerSendMsg(String replyMsg,String question){
		try {
			ResponseData resData = new ResponseData(new JSONObject(replyMsg));
			if (resData != null) {
				// Each entry of msgs becomes one chat message; entries that lack msg or have an
				// empty msg are skipped.
				List<ResponseData> msgArr = resData.getJsonArray("msgs");
				if (msgArr != null && msgArr.size() > 0) {
					for (int i = 0; i < msgArr.size(); i++) {
						ResponseData msgData = msgArr.get(i);
						if (msgData != null && msgData.containsKey("msg")) {
							if (!msgData.getUtfString("msg").equals("")) {
								String msg = msgData.getUtfString("msg");
								String url = "";
								String url_content = "";
								String url2 = "";
								String url2_content = "";
								String url2Type = "";
								String url2Id = "";
								// Stays "0" unless alicekm carries type "faq"; it reaches the UI
								// as commentStatus.
								String iscomment = "0";
								if (msgData.containsKey("alicekm")) {
									ResponseData commentData = msgData
											.getJsonObject("alicekm");
									if (commentData.containsKey("type")) {
										if (commentData.getUtfString("type")
												.equals("faq")) {
											iscomment = "1";
										} else {
											iscomment = "0";
										}
									}
								}
								// When url or url2 is absent, the matching title, content, type
								// and id stay empty strings.
								ResponseData url_data = msgData
										.getJsonObject("url");
								if (null != url_data) {
									url = url_data.getUtfString("title");
									url_content = url_data
											.getUtfString("content");
								}
								ResponseData url2_data = msgData
										.getJsonObject("url2");
								if (null != url2_data) {
									url2 = url2_data.getUtfString("title");
									url2_content = url2_data
											.getUtfString("content");
									url2Type = url2_data.getUtfString("type");
									url2Id = url2_data.getUtfString("id");
								}
								StringBuilder actionStrBuilder = new StringBuilder();
								String actionStr = "";
								StringBuilder replyStrBuilder = new StringBuilder();
								String replyStr = "";
								// Action names and replies are joined into two parallel strings
								// with "|": actions [{action:a, reply:x}, {action:b, reply:y}]
								// give actionStr "a|b" and replyStr "x|y", so the n-th piece of
								// each belongs together.
								List<ResponseData> actionArr = msgData
										.getJsonArray("actions");
								if (null != actionArr) {
									for (int j = 0; j < actionArr.size(); j++) {
										ResponseData actionData = actionArr
												.get(j);
										if (null != actionData) {
											actionStrBuilder
													.append(actionData
															.getUtfString("action"));
											if (j != (actionArr.size() - 1)) {
												actionStrBuilder.append("|");
											}
											replyStrBuilder
													.append(actionData
															.getUtfString("reply"));
											if (j != (actionArr.size() - 1)) {
												replyStrBuilder.append("|");
											}
										}
									}
								}
								actionStr = actionStrBuilder.toString();
								replyStr = replyStrBuilder.toString();
								refreshMsgList(msg, iscomment, url,
										url_content, url2, url2_content,
										url2Type, url2Id, actionStr, replyStr,question);

							}
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Packs one reply into a string map stamped with the current time in milliseconds and hands
	 * the same map to the activity and the fragment, whichever exist; with neither, the reply is
	 * dropped. The question value is the player's text passed through unchanged.
	 */
	private void refreshMsgList(String msg, String iscomment, String url,
			String url_content, String url2, String url2_content,
			String url2Type, String url2Id, String actionStr, String replyStr,String question) {
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("timeStamp", Long.toString(System.currentTimeMillis()));
		contentMap.put("msg", msg);
		contentMap.put("commentStatus", iscomment);
		contentMap.put("urlTitle", url);
		contentMap.put("urlContent", url_content);
		contentMap.put("url2Title", url2);
		contentMap.put("url2Content", url2_content);
		contentMap.put("url2Type", url2Type);
		contentMap.put("url2Id", url2Id);
		contentMap.put("actionStr", actionStr);
		contentMap.put("replyStr", replyStr);
		contentMap.put("question", question);

		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();

		if (null != activity) {
			activity.refreshMsgListFromServr(contentMap);
		}

		if (null != fragment) {
			fragment.refreshMsgListFromServr(contentMap);
		}
	}
	
}

/*
 * Drives a local AliceBot built by an AliceBotMother from the manufacturer download path, an app
 * id and a language, and turns its XML replies into the JSON that AIBot consumes. initBot has to
 * run first; on success it loads the default welcome text through setDefaultMsg. Each reply method
 * sends text to the bot, converts the XML with XML.toJSONObject, reshapes it with getDefaultData
 * or getWantData, and hands the result to AIBot, or, when nothing usable comes back, to the UI or
 * a RunTask thread. The methods share static state: bot, isHaveMsg written by the reshaping
 * helpers and read by their callers, and isLocalGetData.
 */
package com.miraro.chatbot.bot;

import syvarel.chatterbean.AliceBot;
import syvarel.chatterbean.AliceBotMother;
import syvarel.chatterbean.json.JSONArray;
import syvarel.chatterbean.json.JSONObject;
import syvarel.chatterbean.json.XML;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

/**获取AI机器人数据 初始化+获取数据
 * 
 *
 */

public class AIBotManager {
	/**
	 * Null until initBot succeeds; each reply method checks it first and, when null, only clears
	 * isLocalGetData.
	 */
	public static AliceBot bot;
	public static AliceBotMother mother;
	
	/**
	 * Set true only when initBot builds a bot; cleared on failure paths, including a missing
	 * welcome text, a JSON conversion error and a bot exception.
	 */
	public static boolean  isLocalGetData;
	
	/**
	 * Side result of getDefaultData and getWantData that their callers read straight after the
	 * call, so it reflects only the latest reshaping.
	 */
	public static boolean  isHaveMsg;
	
	
	/**
	 * bot and mother are reset before rebuilding, so a failed re-initialisation leaves bot null
	 * instead of keeping the previous one.
	 */
	public static void initBot(String appid,String language){
		bot = null;
		mother = null;
		mother = new AliceBotMother(); 
		
		if(mother != null){
			mother.setUp();
			
			try{
				String downloadFilePath= ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();

				// With an empty download path the method returns early: bot stays null and
				// isLocalGetData keeps whatever value it had.
				if (!CommonUtils.isEmpty(downloadFilePath)) {
					bot = mother.newInstance(downloadFilePath, appid, language);
				}else{
					return;
				}
				
				if(bot == null){
					Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。bot。。。" + bot);
					isLocalGetData  = false;
				}else{
					Log.e("elvaLog", "AIBOT 初始化成功。。。。。。。。。。。。。");
					isLocalGetData  = true;
					// Loading the welcome text right away can clear isLocalGetData again if the
					// bot has no welcome reply.
					setDefaultMsg();
				}
			}catch(Exception e){
				Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。bot。。Exception.");
				isLocalGetData  = false;
				e.printStackTrace();
			}
		}else{
			Log.e("elvaLog", "AIBOT 返回。。。。。。。。。。。mother。。。Exception..");
			isLocalGetData  = false;
		}
	}
	
	/**
	 * AIBOT 初始化默认欢迎语
	 */
	public static void setDefaultMsg(){
		try{
			if(bot != null){
				
				// The fixed input DEFAULTWELCOMETEXT asks the bot for its welcome reply;
				// replyDefaultActionData sends the same input.
				String response = bot.respondXml("DEFAULTWELCOMETEXT");
				
				try {
					JSONObject jsonObj = XML.toJSONObject(response);
					jsonObj = getDefaultData(jsonObj);
					Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。。1" + jsonObj.toString());
					
						// isHaveMsg was just set by getDefaultData; without a message NetMQTT is
						// not touched here and local answering is marked unusable.
						if(isHaveMsg){
							AIBot.getAiBotInstance().setDefaultMsg(jsonObj.toString());
						}else{
							// 初始化默认欢迎语未找到。需要重新初始化。
							isLocalGetData  = false;
						}
					
				} catch (Exception e) {
					// 初始化默认欢迎语未找到。需要重新初始化。
					isLocalGetData  = false;
					e.printStackTrace();
				}
			}else{
				// 初始化默认欢迎语未找到。需要重新初始化。
				isLocalGetData  = false;
			}
		}catch(Exception e){
			// 初始化默认欢迎语未找到。需要重新初始化。
			isLocalGetData  = false;
			e.printStackTrace();
		}
	}
	
    /**
     * Reshapes the JSON converted from the bot's XML into {"msgs":[{...}]} holding at most one
     * message, keeping msg, alicekm type and id, url title and content, url2 title, content, type
     * and id, and the actions list. Each nested part is read back with optString and reparsed as
     * JSON. If msgs or msg is missing, or any parse fails, the result is an empty object with no
     * msgs key.
     */
    private static JSONObject getDefaultData(JSONObject jsonObject){
    	JSONObject jsonObjectNewMsgs= new JSONObject();
    	JSONArray jsonArray = new JSONArray();
    	
    	String msgs	= jsonObject.optString("msgs");
		try{
			if(msgs != null && !msgs.equals("")){
				
				JSONObject jsonObj =  new JSONObject();
				JSONObject jsonObjectOldMsgs= new JSONObject(msgs);
				String msg = jsonObjectOldMsgs.optString("msg");
				if(msg !=null && !msg.equals("")){
					isHaveMsg = true;
					jsonObj.put("msg", msg);
					
					
					String alicekm = jsonObjectOldMsgs.optString("alicekm");
					if(alicekm !=null && !alicekm.equals("")){
						JSONObject jsonObjAlicekm = new JSONObject(alicekm);
						JSONObject jsonObjAlicekmNew =  new JSONObject();
						jsonObjAlicekmNew.put("type", jsonObjAlicekm.optString("type"));
						jsonObjAlicekmNew.put("id",jsonObjAlicekm.optString("id"));
						
						jsonObj.put("alicekm",jsonObjAlicekmNew);
					}
				    
					
					String url = jsonObjectOldMsgs.optString("url");
					if(url !=null && !url.equals("")){
						JSONObject jsonObjUrl = new JSONObject(url);
						JSONObject jsonObjUrlNew =  new JSONObject();
						jsonObjUrlNew.put("title",jsonObjUrl.optString("title"));
						jsonObjUrlNew.put("content", jsonObjUrl.optString("content"));
						jsonObj.put("url",jsonObjUrlNew);
					}
					
				    
					
					String url2 = jsonObjectOldMsgs.optString("url2");
					if(url2 !=null && !url2.equals("")){
						JSONObject jsonObjUrl2= new JSONObject(url2);
						JSONObject jsonObjUrl2New =  new JSONObject();
						jsonObjUrl2New.put("title",jsonObjUrl2.optString("title"));
						jsonObjUrl2New.put("content", jsonObjUrl2.optString("content"));
						jsonObjUrl2New.put("type", jsonObjUrl2.optString("type"));
						jsonObjUrl2New.put("id", jsonObjUrl2.optString("id"));
						
						jsonObj.put("url2",jsonObjUrl2New);
					}
					
				    
					String actions = jsonObjectOldMsgs.optString("actions");
					if(actions !=null && !actions.equals("")){
						JSONObject jsonObjAction= new JSONObject(actions);
						
						String jsonObjActionStrs = jsonObjAction.optString("action");
						if(jsonObjActionStrs !=null && !jsonObjActionStrs.equals("")){
							// The action list is nested twice:
							// {"action":[{"action":{"name":"n1","reply":"r1"}}]} becomes
							// [{"action":"n1","reply":"r1"}], the name being copied under the key
							// action.
							JSONArray jsonarrayold=  new JSONArray(jsonObjActionStrs);
							
							JSONArray jsonarraynew=  new JSONArray();
							for(int i =0;i<jsonarrayold.length();i++){
								JSONObject jsonObjectAction =  new JSONObject();
								
								JSONObject obj = jsonarrayold.getJSONObject(i);
								String action = obj.optString("action");
								if(action !=null && !action.equals("")){
									JSONObject actionObj = new JSONObject(action);
									
									 jsonObjectAction.put("action",actionObj.optString("name"));
									 jsonObjectAction.put("reply",actionObj.optString("reply"));
									 jsonarraynew.put(i,jsonObjectAction);
								}
								
							}
							
							
							jsonObj.put("actions",jsonarraynew);
						}
					}
					if(jsonObj !=null){
						jsonArray.put(jsonObj);
						jsonObjectNewMsgs.put("msgs", jsonArray);
					}
				}else{
					isHaveMsg = false;
				}
				
			}else{
				isHaveMsg = false;
			}
		
		
		}catch(Exception e){
			// A parse failure also marks local answering unusable, while isHaveMsg keeps whatever
			// it was set to before the failure.
			Log.e("elvaLog", "AIBOT 返回消息。。。。。。json。。Exception。。。。。。");
			isLocalGetData  = false;
			e.printStackTrace();
		}
		
		
		return jsonObjectNewMsgs;
    }
	
	/**
	 * AIBOT 登陆感叹号接口提示语。
	 * @param msg
	 */
	public static void replyDefaultActionData(String msg){
		try{
			if(bot != null){
				
				String response = bot.respondXml("DEFAULTWELCOMETEXT");
					
					try {
						JSONObject jsonObj = XML.toJSONObject(response);
						jsonObj = getWantData(jsonObj);
						
						// A null from getWantData makes this log call throw, so such a welcome
						// reply ends in the catch below and clears isLocalGetData.
						Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。。3" + jsonObj.toString());
						
						
						if(isHaveMsg){
							NetMQTT.setUseLocalWelcomeText(true);
							AIBot.getAiBotInstance().getBotReplyCBLogin(false,jsonObj.toString());
						}else{
							// 登陆提示获取失败。需要重新提示初始化。
							isLocalGetData  = false;
							// Without a message, a RunTask created with 0 is started on its own
							// thread before returning.
							RunTask task = new RunTask(0);
							Thread t = new Thread(task, "窗口一");
							t.start();
						}
						
					} catch (Exception e) {
						// 登陆提示获取失败。需要重新提示初始化。
						isLocalGetData  = false;
						e.printStackTrace();
					}
			}else{
				// 登陆提示获取失败。需要重新提示初始化。
				isLocalGetData  = false;
			}
		}catch(Exception e){
			// 登陆提示获取失败。需要重新提示初始化。
			isLocalGetData  = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * AIBOT 返回消息。
	 * @param msg
	 */
	public static void replyActionData(String msg){
		try{
			if(bot != null){
				
				// The player's text itself is the bot input, and it is also passed on as the
				// question for the chat message or sent through the UI.
				String response = bot.respondXml(msg);
					
					try {
						JSONObject jsonObj = XML.toJSONObject(response);
						jsonObj = getWantData(jsonObj);
						
						// A null or empty result means the bot matched only a wildcard or gave no
						// reply. The message is then handed to the UI to send instead of being answered locally.
						if(jsonObj != null && jsonObj.has("msgs")){
							Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。。4" + jsonObj.toString());
							AIBot.getAiBotInstance().getBotReplyCBPlayerSendMsg(jsonObj.toString(),msg);
						}else{
							// 本地没有匹配的答案，交给界面发送
							ChatMainActivity activity = ChatServiceActivity.getChatActivity();
							ChatMainFragment fragment = ChatServiceActivity.getChatFragment();

							// Both the activity and the fragment get the message to send when both
							// exist; if neither exists, nothing is sent.
							if (null != activity) {
								activity.doAIBOTSendMsg(msg);
							}

							if (null != fragment) {
								fragment.doAIBOTSendMsg(msg);
							}
							
						}
						
					} catch (Exception e) {
						// On an exception the message is neither answered locally nor forwarded to
						// the UI.
						isLocalGetData  = false;
						e.printStackTrace();
					}
			}else{
				isLocalGetData  = false;
			}
		}catch(Exception e){
			isLocalGetData  = false;
			e.printStackTrace();
		}
	}
	
    /**
     * This does the same reshaping as getDefaultData, with two differences. A wildcard match
     * returns null so the caller can forward the question; so does a reply with no msg.
     */
    private static JSONObject getWantData(JSONObject jsonObject){
    	Log.e("elvaLog", "AIBOT 返回消息。。。。。。。。。。。。。。。2" + jsonObject.toString());
    	JSONObject jsonObjectNewMsgs= new JSONObject();
    	JSONArray jsonArray = new JSONArray();
    	
    	String msgs	= jsonObject.optString("msgs");
		try{
			if(msgs != null && !msgs.equals("")){
				
				JSONObject jsonObj =  new JSONObject();
				JSONObject jsonObjectOldMsgs= new JSONObject(msgs);
				
				String msg = jsonObjectOldMsgs.optString("msg");
				if(msg !=null && !msg.equals("")){
					isHaveMsg = true;
					jsonObj.put("msg", msg);
					
					
					String alicekm = jsonObjectOldMsgs.optString("alicekm");
					if(alicekm !=null && !alicekm.equals("")){
						JSONObject jsonObjAlicekm = new JSONObject(alicekm);
					        JSONObject jsonObjAlicekmNew =  new JSONObject();
						// The wildcard check runs before anything is copied; isHaveMsg has already
						// been set true although null is returned.
						if(jsonObjAlicekm.optString("type").equals("wildcard")){
							return null;
						}
						jsonObjAlicekmNew.put("type", jsonObjAlicekm.optString("type"));
						jsonObjAlicekmNew.put("id",jsonObjAlicekm.optString("id"));
						
						jsonObj.put("alicekm",jsonObjAlicekmNew);
					}
				   
					
					String url = jsonObjectOldMsgs.optString("url");
					if(url !=null && !url.equals("")){
						JSONObject jsonObjUrl = new JSONObject(url);
						JSONObject jsonObjUrlNew =  new JSONObject();
						jsonObjUrlNew.put("title",jsonObjUrl.optString("title"));
						jsonObjUrlNew.put("content", jsonObjUrl.optString("content"));
						
						jsonObj.put("url",jsonObjUrlNew);
					}
					
				    
					
					String url2 = jsonObjectOldMsgs.optString("url2");
					if(url2 !=null && !url2.equals("")){
						JSONObject jsonObjUrl2= new JSONObject(url2);
						JSONObject jsonObjUrl2New =  new JSONObject();
						jsonObjUrl2New.put("title",jsonObjUrl2.optString("title"));
						jsonObjUrl2New.put("content", jsonObjUrl2.optString("content"));
						jsonObjUrl2New.put("type", jsonObjUrl2.optString("type"));
						jsonObjUrl2New.put("id", jsonObjUrl2.optString("id"));
						
						jsonObj.put("url2",jsonObjUrl2New);
					}
					
				    
					String actions = jsonObjectOldMsgs.optString("actions");
					if(actions !=null && !actions.equals("")){
						JSONObject jsonObjAction= new JSONObject(actions);
						
						String jsonObjActionStrs = jsonObjAction.optString("action");
						if(jsonObjActionStrs !=null && !jsonObjActionStrs.equals("")){
							JSONArray jsonarrayold=  new JSONArray(jsonObjActionStrs);
							
							JSONArray jsonarraynew=  new JSONArray();
							for(int i =0;i<jsonarrayold.length();i++){
								JSONObject jsonObjectAction =  new JSONObject();
								
								JSONObject obj = jsonarrayold.getJSONObject(i);
								String action = obj.optString("action");
								if(action !=null && !action.equals("")){
									JSONObject actionObj = new JSONObject(action);
									
									 jsonObjectAction.put("action",actionObj.optString("name"));
									 jsonObjectAction.put("reply",actionObj.optString("reply"));
									 jsonarraynew.put(i,jsonObjectAction);
								}	
							}
							
							jsonObj.put("actions",jsonarraynew);
						}
					}
				}else{
					// No reply text (e.g. a question without a word): the server answers it, as for a wildcard.
					return null;
				}
				if(jsonObj !=null){
					jsonArray.put(jsonObj);
					jsonObjectNewMsgs.put("msgs", jsonArray);
				}
				
			}else{
				// This is the only place getWantData clears isHaveMsg; the branch without msg
				// returns null without changing it.
				isHaveMsg = false;
			}
		
		
		}catch(Exception e){
			Log.e("elvaLog", "AIBOT 返回消息。。。。。。json。。Exception。。。。。。");
			isLocalGetData  = false;
			e.printStackTrace();
		}
		
		
		return jsonObjectNewMsgs;
    }
}

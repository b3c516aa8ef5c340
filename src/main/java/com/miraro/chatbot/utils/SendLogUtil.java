/*
 * Reports FAQ votes as form POSTs to the URL from NetMQTT.getLogUrl, tagged "faq" or "op" by the
 * two public entry points. Each report carries app, user and device ids from
 * ElvaServiceController, the user's language, the FAQ id, the vote type and the text last stored
 * with setGameInfo. The request blocks until it finishes or times out.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;

import java.util.HashMap;
import java.util.Map;

/**
 * 打点日志：FAQ 有用/没用（type "5"/"6"）以表单 POST 到 init 下发的 point 地址
 */
public class SendLogUtil {

	// init 成功后保存的设备信息（NetMQTT.getPhoneInfoForWeb 的文本）
	private static volatile String gameInfo = "";

	public static void setGameInfo(String info) {
		// Null is stored as "" so the form field is never null; the volatile field makes a value
		// set on one thread visible to the thread that sends.
		gameInfo = info == null ? "" : info;
	}

	public static String getGameInfo() {
		return gameInfo;
	}

	/**
	 * FAQ 库的 faq 投票；在工作线程调用
	 */
	public static void sendFaqLog(String faqId, String type) {
		sendLog(faqId, type, "faq");
	}

	/**
	 * 运营（OP）库的 faq 投票；在工作线程调用
	 */
	public static void sendOpLog(String faqId, String type) {
		sendLog(faqId, type, "op");
	}

	private static void sendLog(String faqId, String type, String source) {
		String logUrl = NetMQTT.getLogUrl();
		// When no URL is known nothing is sent; the vote is only debug-logged.
		if (CommonUtils.isEmpty(logUrl)) {
			Log.o().out1("SendLogUtil no log url, " + source + " log not sent");
			return;
		}
		ElvaServiceController controller = ElvaServiceController.getInstance();
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("appid", controller.getManufacturerInfo().getAppId());
		dataMap.put("uid", controller.getUserInfo().getUserId());
		dataMap.put("deviceid", controller.getDeviceInfo().getDeviceId());
		dataMap.put("l", ElvaData.getInstance().getUserLanguage());
		dataMap.put("faqid", faqId);
		dataMap.put("type", type);
		dataMap.put("source", source);
		dataMap.put("gameInfo", gameInfo);
		HttpURLData httpURLData = new HttpURLData(logUrl);
		// The response is only logged; a failed request leaves "" and is not retried.
		httpURLData.sendPostHttpRequest(dataMap);
		Log.o().out1("SendLogUtil " + source + " log response:" + httpURLData.getResponseData());
	}
}

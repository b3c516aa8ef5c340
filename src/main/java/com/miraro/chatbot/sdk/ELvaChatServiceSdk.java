/*
 * Static entry points for a host app. init records the host Activity, registers a lifecycle
 * callback and fills the controller's device and app info. It then starts the server config
 * request on its own thread. The user setters write into ElvaServiceController's UserInfo. The
 * show methods build a Bundle of extras and launch a screen through start, which starts the
 * Activity class from ChatServiceActivity.getActivity(), the Activity that init passes to
 * setActivity. userExtras copies the non-empty user fields for the chat and OP screens. faqExtras
 * turns config flags into booleans for the FAQ and web screens.
 */
package com.miraro.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.QAWebActivity;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.sfsapi.SendRequestNewTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.manager.LocalNotificationManager;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.File;
import java.util.HashMap;

/**
 * SDK入口：宿主应用初始化SDK并打开各界面
 */
public class ELvaChatServiceSdk {

	/**
	 * 初始化SDK：记录宿主Activity，读取设备与应用信息，然后请求服务器配置
	 */
	public static void init(Activity activity, String appKey, String domain, String appId) {
		ChatServiceActivity.setActivity(activity);
		// The callback is registered on the Application, so it sees every Activity of the host
		// app, not just this one.
		activity.getApplication().registerActivityLifecycleCallbacks(new MainLifecycleCallback());
		// ElvaData is initialised before the getSysUUID and saveAppId calls below use it.
		ElvaData.getInstance().init();

		ElvaServiceController controller = ElvaServiceController.getInstance();
		controller.getDeviceInfo().setDeviceId(ElvaData.getInstance().getSysUUID());
		ManufacturerInfo info = controller.getManufacturerInfo();
		info.setAppId(appId);
		info.setAppKey(appKey);
		info.setDomain(domain);
		ElvaData.getInstance().saveAppId(appId);
		PackageManager pm = activity.getPackageManager();
		info.setHostPackageName(activity.getPackageName());
		// The label comes from the PackageManager, so it is the displayed app name, which may be
		// localised.
		info.setHostAppName(activity.getApplicationInfo().loadLabel(pm).toString());
		try {
			info.setHostAppVersion(pm.getPackageInfo(activity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		File dir = activity.getExternalFilesDir(null);
		// getExternalFilesDir returns null when shared storage is unavailable. Internal storage is
		// then used instead.
		if (dir == null) {
			dir = activity.getFilesDir();
		}
		// The path ends with "/elva/", so file names can be appended directly.
		info.setDownloadFilePath(dir.getAbsolutePath() + "/elva/");

		// The request runs on a new thread, so init returns without waiting for the server config.
		new Thread(new SendRequestNewTask(activity)).start();
	}

	/** 初始化请求的加速域名（host[:port]），设置后所有初始化请求走该地址 */
	public static void setAccelerateDomain(String domain) {
		ElvaServiceController.getInstance().setAccelerateDomain(domain);
	}

	public static void setUserName(String userName) {
		ElvaServiceController.getInstance().getUserInfo().setUserName(userName);
	}

	public static void setUserId(String userId) {
		ElvaServiceController.getInstance().getUserInfo().setUserId(userId);
	}

	public static void setServerId(String serverId) {
		ElvaServiceController.getInstance().getUserInfo().setServerId(serverId);
	}

	public static void setCustomData(String customData) {
		ElvaServiceController.getInstance().getUserInfo().setCustomData(customData);
	}

	/** 推送token */
	public static void setDeviceToken(String deviceToken) {
		ElvaServiceController.getInstance().getUserInfo().setDeviceToken(deviceToken);
	}

	public static void setUserLanguage(String language) {
		ElvaData.getInstance().setUserLanguage(language);
	}

	/** 机器人聊天 */
	public static void showElva(String showConversationFlag) {
		// The user fields are copied when the screen is opened. Setters called later do not change
		// an open screen.
		Bundle extras = userExtras(0);
		extras.putString("showConversationFlag", showConversationFlag);
		start(ChatMainActivity.class, extras);
	}

	/** 直接进入人工客服会话 */
	public static void showConversation() {
		// No showConversationFlag is set here, unlike showElva.
		start(ChatMainActivity.class, userExtras(3));
	}

	/** 全部FAQ分类 */
	public static void showFAQs() {
		// An empty sectionPublishId means no particular section.
		showFAQSection("");
	}

	public static void showFAQSection(String sectionPublishId) {
		// With a null config, faqExtras shows the contact button and sets the other two flags to
		// false.
		Bundle extras = faqExtras(2, null);
		extras.putString("sectionPublishId", sectionPublishId);
		start(FAQActivity.class, extras);
	}

	public static void showSingleFAQ(String faqId) {
		Bundle extras = faqExtras(1, null);
		extras.putString("faqId", faqId);
		start(FAQActivity.class, extras);
	}

	/** 聊天界面里的网页FAQ：单个FAQ页面（showType 1） */
	public static void showWebFAQ(String faqId) {
		// This plain Bundle carries no user fields and no customData, unlike the userExtras and
		// faqExtras bundles.
		Bundle extras = new Bundle();
		extras.putInt("showType", 1);
		extras.putString("faqId", faqId);
		start(ChatMainActivity.class, extras);
	}

	/** 聊天界面里的网页FAQ列表（showType 2） */
	public static void showWebFAQList() {
		Bundle extras = new Bundle();
		extras.putInt("showType", 2);
		start(ChatMainActivity.class, extras);
	}

	/** config里的hideContactCustomer决定是否显示联系客服按钮，showConversationFlag、directConversation（直接进入人工会话）传给FAQ界面 */
	public static void showFAQList(HashMap<String, Object> config) {
		// Only values equal to Boolean.TRUE count. The string "true", for example, is read as
		// false.
		Bundle extras = faqExtras(2, config);
		extras.putString("sectionPublishId", "");
		start(FAQActivity.class, extras);
	}

	/** 运营界面：各运营分类、帮助聊天，可选VIP聊天 */
	public static void showElvaOP(int defaultTabIndex, String showConversationFlag, String showVIPChatFlag, String webAppId, String vipTags) {
		Bundle extras = userExtras(0);
		extras.putInt("defaultTabIndex", defaultTabIndex);
		extras.putString("showConversationFlag", showConversationFlag);
		extras.putString("showVIPChatFlag", showVIPChatFlag);
		extras.putString("webAppId", webAppId);
		extras.putString("vipTags", vipTags);
		start(OPActivity.class, extras);
	}

	/** 打开网页，args非空且reqType为1时以POST提交args */
	public static void showURL(String url, HashMap<String, Object> config, String faqId, String args, int reqType) {
		// faqExtras sets showContactButtonFlag to true for a null config, and the next line turns
		// that into false.
		Bundle extras = faqExtras(1, config);
		// 内部调用都传null：不显示联系客服按钮
		extras.putBoolean("showContactButtonFlag", config != null && extras.getBoolean("showContactButtonFlag"));
		extras.putString("url", url);
		extras.putString("faqId", faqId);
		// A null args is passed as "", so the web screen always gets a string.
		extras.putString("args", args == null ? "" : args);
		extras.putInt("reqType", reqType);
		start(WebViewActivity.class, extras);
	}

	public static void showQACommunity(String uid, String nickname) {
		// Passes empty showtype and keywords.
		showQACommunity(uid, nickname, "", "");
	}

	/** showtype为"1"时打开社区精华列表 */
	public static void showQACommunity(String uid, String nickname, String showtype, String keywords) {
		Bundle extras = new Bundle();
		extras.putString("uid", uid);
		extras.putString("nickname", nickname);
		extras.putString("showtype", showtype);
		extras.putString("keywords", keywords);
		start(QAWebActivity.class, extras);
	}

	public static void scheduleLocalNotification(int seconds, String body, int notificationCode) {
		LocalNotificationManager.scheduleNotification(seconds, body, notificationCode);
	}

	public static void unscheduleLocalNotification(int notificationCode) {
		LocalNotificationManager.unscheduleNotification(notificationCode);
	}

	private static Bundle userExtras(int showType) {
		// Only non-empty values are put, so the screen sees a missing key rather than an empty
		// string.
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
		Bundle extras = new Bundle();
		extras.putInt("showType", showType);
		putIfSet(extras, "userName", userInfo.getUserName());
		putIfSet(extras, "userId", userInfo.getUserId());
		putIfSet(extras, "serverId", userInfo.getServerId());
		putIfSet(extras, "customData", userInfo.getCustomData());
		putIfSet(extras, "parseId", userInfo.getParseId());
		return extras;
	}

	private static void putIfSet(Bundle extras, String key, String value) {
		if (value != null && !value.isEmpty()) {
			extras.putString(key, value);
		}
	}

	private static Bundle faqExtras(int showType, HashMap<String, Object> config) {
		Bundle extras = new Bundle();
		extras.putInt("showType", showType);
		// customData is put even when it is null or empty, unlike in userExtras.
		extras.putString("customData", ElvaServiceController.getInstance().getUserInfo().getCustomData());
		// The button is hidden only when config has hideContactCustomer equal to Boolean.TRUE. A
		// missing key or a null config shows it.
		extras.putBoolean("showContactButtonFlag", config == null || !Boolean.TRUE.equals(config.get("hideContactCustomer")));
		extras.putBoolean("showConversationFlag", config != null && Boolean.TRUE.equals(config.get("showConversationFlag")));
		extras.putBoolean("directConversation", config != null && Boolean.TRUE.equals(config.get("directConversation")));
		return extras;
	}

	private static void start(Class<?> cls, Bundle extras) {
		// The Intent is built from, and started by, the Activity that ChatServiceActivity returns.
		Activity activity = ChatServiceActivity.getActivity();
		Intent intent = new Intent(activity, cls);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}
}

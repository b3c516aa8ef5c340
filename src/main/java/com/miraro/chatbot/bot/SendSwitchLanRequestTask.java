package com.miraro.chatbot.bot;

import android.app.Activity;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 切换语言后重新获取init配置，按新语言重新填充FAQ、运营FAQ和本地AIML机器人。
 * Unlike the init tasks it does not call onInitalized, start SendFaqTaskForm (ElvaData does) or
 * report DAU.
 */
public class SendSwitchLanRequestTask implements Runnable {

	private String cdnUrl = "";

	/**
	 * The activity may be null (no SDK screen open); nothing here needs it.
	 */
	public SendSwitchLanRequestTask(Activity activity) {
	}

	@Override
	public void run() {
		try {
			// The bot still holds the old language's AIML.
			AIBotManager.isLocalGetData = false;
			JSONObject resultObj = requestInitConfig();
			String faqFileName = "";
			String faqyyFileName = "";
			String storyAimlFileName = "";
			String faqAimlFileName = "";
			if (resultObj != null) {
				cdnUrl = resultObj.optString("cdnUrl");
				faqFileName = resultObj.optString("faqFileName").replace("\"", "");
				faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
				storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
				faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
				if (!CommonUtils.isEmpty(resultObj.optString("faqdata"))) {
					NetMQTT.setFaqDataUrl(resultObj.optString("faqdata"));
				}
				if (!CommonUtils.isEmpty(resultObj.optString("faqYYdata"))) {
					NetMQTT.setFaqYYDataUrl(resultObj.optString("faqYYdata"));
				}
			}
			loadFaq(faqFileName, false);
			loadFaq(faqyyFileName, true);
			loadAiml(storyAimlFileName, faqAimlFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * GET initget for the new language from the accelerate domain, else from the init reply's
	 * apiDomain. Returns null when there is no host or no usable reply.
	 */
	private JSONObject requestInitConfig() {
		try {
			String domain = ElvaServiceController.getInstance().getAccelerateDomain();
			if (CommonUtils.isEmpty(domain)) {
				domain = NetMQTT.getApiDomain();
			}
			if (CommonUtils.isEmpty(domain)) {
				return null;
			}
			String url = "http://" + domain + "/elva/api/initget?appId="
					+ ElvaServiceController.getInstance().getManufacturerInfo().getAppId()
					+ "&lan=" + ElvaData.getInstance().getUserLanguage();
			String responseStr = HttpURLData.sendGetHttpRequest(url);
			Log.o().out1("SendSwitchLanRequestTask initget result:" + responseStr);
			if (CommonUtils.isEmpty(responseStr)) {
				return null;
			}
			return new JSONObject(responseStr);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same steps as the init: the CDN file of the new language into the store, else the FAQ task.
	 */
	private void loadFaq(final String fileName, final boolean isOP) {
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if (CommonUtils.isEmpty(cdnUrl) || CommonUtils.isEmpty(fileName) || CommonUtils.isEmpty(downloadFilePath)) {
			startFaqTask(isOP);
			return;
		}
		Callback<Void> onComplete = new Callback<Void>() {
			@Override
			public void onSuccess(Void value) {
				if (isOP) {
					ABDownloadUtil.deleteOldFaqOPFile(fileName);
				} else {
					ABDownloadUtil.deleteOldFaqFile(fileName);
				}
				if (!parseFaqFile(fileName, isOP)) {
					startFaqTask(isOP);
				}
			}

			@Override
			public void onFailure(Throwable value) {
				startFaqTask(isOP);
			}
		};
		if (isOP) {
			ABDownloadUtil.isDownloadFaqOPFile(cdnUrl, fileName, onComplete);
		} else {
			ABDownloadUtil.isDownloadFaqFile(cdnUrl, fileName, onComplete);
		}
	}

	private static String faqFolder(boolean isOP) {
		return ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath()
				+ (isOP ? "json/faqop/" : "json/faq/") + ElvaData.getInstance().getUserLanguage() + "/";
	}

	private static void startFaqTask(boolean isOP) {
		new Thread(isOP ? new SendFaqYYTask() : new SendFaqTask()).start();
	}

	/**
	 * Loads the downloaded FAQ JSON ("faqlist", "faqkey") into its store; false when unusable.
	 */
	private static boolean parseFaqFile(String fileName, boolean isOP) {
		try {
			JSONObject resultObj = new JSONObject(readFile(new File(faqFolder(isOP), fileName)));
			JSONArray jsonArray = resultObj.optJSONArray("faqlist");
			if (jsonArray == null) {
				return false;
			}
			String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
			if (isOP) {
				ElvaServiceController.getInstance().hasSaveFaqYY = true;
				new ElvaYYDbData().saveAllData(jsonArray);
				ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQOP_LANGUAGE, language);
			} else {
				ElvaServiceController.getInstance().hasSaveFaq = true;
				new ElvaDbData().saveAllData(jsonArray);
				ElvaData.getInstance().setFaqDbKey(resultObj.optString("faqkey"));
				ABSharePreferenceUtil.saveSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE, language);
			}
			return true;
		} catch (Exception e) {
			Log.e("elvaLog", "SendSwitchLanRequestTask parse failed:" + fileName + " " + e);
			return false;
		}
	}

	/**
	 * Downloads the FAQ and story AIML of the new language; the bot restarts when the story file is
	 * there, as in the init.
	 */
	private void loadAiml(String storyAimlFileName, String faqAimlFileName) {
		final String storySave = saveName(storyAimlFileName, true);
		final String faqSave = saveName(faqAimlFileName, false);
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if (CommonUtils.isEmpty(downloadFilePath)) {
			return;
		}
		if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqSave)) {
			ABDownloadUtil.isDownloadAimlFile(cdnUrl, "", faqAimlFileName, faqSave, new Callback<Void>() {
				@Override
				public void onSuccess(Void value) {
					ABDownloadUtil.deleteOldAimlFile(storySave, faqSave);
				}

				@Override
				public void onFailure(Throwable value) {
				}
			});
		}
		if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(storySave)) {
			ABDownloadUtil.isDownloadAimlFile(cdnUrl, storyAimlFileName, "", storySave, new Callback<Void>() {
				@Override
				public void onSuccess(Void value) {
					ABDownloadUtil.deleteOldAimlFile(storySave, faqSave);
					initBot();
				}

				@Override
				public void onFailure(Throwable value) {
					AIBotManager.isLocalGetData = false;
				}
			});
		} else if (ABDownloadUtil.fileIsExists(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/" + storySave)) {
			initBot();
		}
	}

	private static void initBot() {
		AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
				ElvaServiceController.getInstance().getUserInfo().getLanguage());
	}

	/**
	 * ABDownloadUtil.getSWFileName, but "" for a name without a dot (it would throw).
	 */
	private static String saveName(String fileName, boolean isStory) {
		if (CommonUtils.isEmpty(fileName) || fileName.indexOf('.') < 0) {
			return "";
		}
		return ABDownloadUtil.getSWFileName(fileName, isStory);
	}

	private static String readFile(File file) throws Exception {
		StringBuilder sb = new StringBuilder();
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) != -1) {
				sb.append(buf, 0, n);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}
}

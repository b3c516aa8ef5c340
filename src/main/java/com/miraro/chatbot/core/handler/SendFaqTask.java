/*
 * Fetches the main FAQ set from a server and keeps a local copy of it. run builds a request from
 * the saved FAQ key, the user language and the app id, then calls process, and retries once in
 * English if that yields nothing. process posts the request and publishes any VIP welcome text and
 * bot messages through NetMQTT. Unless the server reports no change, it then saves the returned
 * list through ElvaDbData and records the new key and language. The shared hasSaveFaq flag is
 * cleared while the list is saved and set in the finally block, so it is true once the task ends,
 * however it ends.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFaqTask implements Runnable {
    public SendFaqTask() {
    }

    @Override
    public void run() {
        // Any exception, including a JSON parse error on the first request, ends the task without
        // the English retry.
        try {
            ElvaData elvaData = ElvaData.getInstance();
            String faqKey = elvaData.getFaqDbKey();
            String language = elvaData.getUserLanguage();
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            Map<String, String> dataMap = new HashMap();
            dataMap.put("appid", manufacturerInfo.getAppId());
            dataMap.put("l", language);
            // The key sent is the one saved after the last download, which lets the server answer
            // isrefresh "0" when nothing has changed.
            dataMap.put("faqkey", faqKey);
            dataMap.put("sdkVersion", Constants.SDK_VERSION);
            boolean hasData = this.process(dataMap);
            // true means either the server reported no change or rows were saved, so no retry is
            // needed.
            if (hasData) {
                return;
            }

            // Fall back to English when nothing was returned for the user's language
            language = CommonUtils.getLanguageAlias(language);
            // The alias is compared case-insensitively, so a language whose alias is "EN" or "en"
            // gets no second request.
            if (!language.toLowerCase().equals("en")) {
                dataMap.put("l", "en");
                this.process(dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including after an exception, so the flag ends up true even when
            // process cleared it.
            ElvaServiceController.getInstance().hasSaveFaq = true;
        }

    }

    private boolean process(Map<String, String> dataMap) throws Exception {
        String urlStr = "https://faq-service.example/elva/api/faqs";
        // A non-empty URL from NetMQTT replaces the built-in default endpoint.
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
            urlStr = NetMQTT.getFaqDataUrl();
        }

        HttpURLData httpURLData = new HttpURLData(urlStr);
        httpURLData.sendPostHttpRequest(dataMap);
        String responseStr = httpURLData.getResponseData();
        if (!TextUtils.isEmpty(responseStr)) {
            JSONObject resultObj = new JSONObject(responseStr);
            Log.o().out1(" ChatMainFragment faq responseStr：" + responseStr);
            if (resultObj.has("vip_wlcm_msg")) {
                String vip_wlcm_msg = resultObj.getString("vip_wlcm_msg");
                // An empty welcome text is replaced by "Hello" before it is published.
                if (vip_wlcm_msg.isEmpty()) {
                    vip_wlcm_msg = "Hello";
                }
                NetMQTT.setMsgvip(vip_wlcm_msg);
                Log.o().out1(" ChatMainFragment vip_wlcm_msg：" + vip_wlcm_msg);
            }

            if (resultObj.has("msgs")) {
                JSONArray msgs = resultObj.optJSONArray("msgs");
                // An empty msgs array leaves the previously published bot messages in place.
                if (msgs.length() > 0) {
                    NetMQTT.setMsgbot(msgs.toString());
                }

                Log.o().out1(" ChatMainFragment msgs：" + msgs.toString());
            }

            // getString throws if isrefresh or faqkey is missing, and run then catches and prints
            // the error.
            String isRefresh = resultObj.getString("isrefresh");
            String currFaqKey = resultObj.getString("faqkey");
            Log.o().out1("1 SendFaqTask result:" + isRefresh + ",faqKey,," + "currFaqKey," + currFaqKey);
            // "0" means the local copy matches the key that was sent, so nothing is rewritten and
            // the call counts as success.
            if (CommonUtils.isSame("0", isRefresh)) {
                return true;
            }

            boolean hasData = false;
            JSONArray jsonArray = resultObj.getJSONArray("faqlist");
            if (jsonArray != null) {
                // Cleared while the database is rewritten; the finally block in run sets it to
                // true again.
                ElvaServiceController.getInstance().hasSaveFaq = false;
                ElvaDbData elvaDbData = new ElvaDbData();
                // hasData is whatever saveAllData returns, so a false result there triggers the
                // English retry in run.
                hasData = elvaDbData.saveAllData(jsonArray);
                ElvaData elvaData = ElvaData.getInstance();
                elvaData.setFaqDbKey(currFaqKey);
                // The stored language is the user's profile language, not the "l" value sent, so
                // after an English fallback it still records the user's own language.
                String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                ABSharePreferenceUtil.saveSPString("sqliteFaqLanguage", language);
                Log.o().out1("2 SendFaqTask result:" + isRefresh + ",faqKey,," + "currFaqKey," + currFaqKey);
            }

            return hasData;
        } else {
            return false;
        }
    }
}

/*
 * Downloads the YY FAQ set, stores it through ElvaYYDbData and records which language that copy
 * holds. run sends the saved YY key, the user language and the app id to process. If process
 * returns false, run asks once more in English unless the language alias is already English.
 * process keeps existing rows when the server answers isrefresh "0". Otherwise it saves the list,
 * stores the new key and saves the profile language under its own preference entry. hasSaveFaqYY
 * is cleared during the save, and the finally block in run sets it back to true.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaYYDbData;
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

public class SendFaqYYTask implements Runnable {
    public SendFaqYYTask() {
    }

    @Override
    public void run() {
        try {
            ElvaData elvaData = ElvaData.getInstance();
            // The YY key is tracked separately from the main and form FAQ keys.
            String faqKey = elvaData.getFaqYYDbKey();
            String language = elvaData.getUserLanguage();
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            Map<String, String> dataMap = new HashMap();
            dataMap.put("appid", manufacturerInfo.getAppId());
            dataMap.put("l", language);
            dataMap.put("faqkey", faqKey);
            dataMap.put("sdkVersion", Constants.SDK_VERSION);
            // Exceptions from this call skip the English retry and go straight to the catch.
            boolean hasData = this.process(dataMap);
            if (hasData) {
                return;
            }

            // Fall back to English when nothing was returned for the user's language
            language = CommonUtils.getLanguageAlias(language);
            if (!language.toLowerCase().equals("en")) {
                dataMap.put("l", "en");
                this.process(dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set on every exit, including after an exception or after process cleared it.
            ElvaServiceController.getInstance().hasSaveFaqYY = true;
        }

    }

    private boolean process(Map<String, String> dataMap) throws Exception {
        String urlStr = "https://faq-service.example/elva/api/faqs1";
        // A non-empty URL from NetMQTT replaces the built-in default endpoint.
        if (!CommonUtils.isEmpty(NetMQTT.getFaqYYDataUrl())) {
            urlStr = NetMQTT.getFaqYYDataUrl();
        }

        if (urlStr.isEmpty()) {
            return false;
        } else {
            HttpURLData httpURLData = new HttpURLData(urlStr);
            httpURLData.sendPostHttpRequest(dataMap);
            String responseStr = httpURLData.getResponseData();
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject resultObj = new JSONObject(responseStr);
                // Both fields must be present, or getString throws and run catches it.
                String isRefresh = resultObj.getString("isrefresh");
                String currFaqKey = resultObj.getString("faqkey");
                Log.o().out1("1 SendFaqYYTask result:" + isRefresh + ",faqKey,," + "currFaqKey," + currFaqKey);
                // "0" means no change since the key that was sent, so this returns success without
                // touching storage.
                if (CommonUtils.isSame("0", isRefresh)) {
                    return true;
                }

                boolean hasData = false;
                JSONArray jsonArray = resultObj.getJSONArray("faqlist");
                if (jsonArray != null) {
                    // Cleared while the database is rewritten; the finally block in run restores
                    // it.
                    ElvaServiceController.getInstance().hasSaveFaqYY = false;
                    ElvaYYDbData elvaDbData = new ElvaYYDbData();
                    hasData = elvaDbData.saveAllData(jsonArray);
                    ElvaData elvaData = ElvaData.getInstance();
                    elvaData.setFaqYYDbKey(currFaqKey);
                    // The profile language is stored even when this pass was the English fallback.
                    String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                    ABSharePreferenceUtil.saveSPString("sqliteFaqOPLanguage", language);
                    Log.o().out1("2 SendFaqYYTask result:" + isRefresh + ",faqKey,," + "currFaqKey," + currFaqKey);
                }

                return hasData;
            } else {
                return false;
            }
        }
    }
}

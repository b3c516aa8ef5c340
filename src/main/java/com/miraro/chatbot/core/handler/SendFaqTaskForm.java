/*
 * Downloads the form FAQ set and stores it through ElvaDbDataForm. It follows the same
 * request-then-English-retry flow as the main FAQ task, but uses its own key, its own endpoint and
 * the hasSaveFaqForm flag. run sends the saved form key, the language and the app id. When process
 * returns false, run repeats the request once in English unless the user's language alias is
 * already English. process publishes no welcome text or bot messages and stores no language. It
 * only records the new form key after saving the list.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbDataForm;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFaqTaskForm implements Runnable {
    public SendFaqTaskForm() {
    }

    @Override
    public void run() {
        try {
            ElvaData elvaData = ElvaData.getInstance();
            // The form-specific key lets this download be tracked apart from the main FAQ set.
            String faqKey = elvaData.getFaqDbKeyForm();
            String language = elvaData.getUserLanguage();
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            Map<String, String> dataMap = new HashMap();
            dataMap.put("appid", manufacturerInfo.getAppId());
            dataMap.put("l", language);
            dataMap.put("faqkey", faqKey);
            dataMap.put("sdkVersion", Constants.SDK_VERSION);
            boolean hasData = this.process(dataMap);
            if (hasData) {
                return;
            }

            // Fall back to English when nothing was returned for the user's language
            language = CommonUtils.getLanguageAlias(language);
            // The alias check is case-insensitive; only a non-English alias leads to the second
            // request.
            if (!language.toLowerCase().equals("en")) {
                dataMap.put("l", "en");
                this.process(dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set on every exit, including after an exception or after process cleared it.
            ElvaServiceController.getInstance().hasSaveFaqForm = true;
        }

    }

    private boolean process(Map<String, String> dataMap) throws Exception {
        String urlStr = "https://faq-service.example/elva/api/faqs2";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())) {
            urlStr = NetMQTT.getFaqDataUrlForm();
        }

        if (urlStr.isEmpty()) {
            return false;
        } else {
            HttpURLData httpURLData = new HttpURLData(urlStr);
            httpURLData.sendPostHttpRequest(dataMap);
            String responseStr = httpURLData.getResponseData();
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject resultObj = new JSONObject(responseStr);
                // Both fields are required; a missing one throws, and run ends without the English
                // retry.
                String isRefresh = resultObj.getString("isrefresh");
                String currFaqKey = resultObj.getString("faqkey");
                Log.o().out1("1 SendFaqTaskForm result:" + isRefresh + ",faqKey,," + "currFaqKey," + currFaqKey);
                // "0" means the server's data matches the key that was sent, so the existing rows
                // are kept and no retry follows.
                if (CommonUtils.isSame("0", isRefresh)) {
                    return true;
                }

                boolean hasData = false;
                JSONArray jsonArray = resultObj.getJSONArray("faqlist");
                if (jsonArray != null) {
                    // Cleared during the rewrite; the finally block in run sets it to true again.
                    ElvaServiceController.getInstance().hasSaveFaqForm = false;
                    ElvaDbDataForm elvaDbData = new ElvaDbDataForm();
                    // A false result from saveAllData makes run try again with English.
                    hasData = elvaDbData.saveAllData(jsonArray);
                    ElvaData elvaData = ElvaData.getInstance();
                    // The new key is saved even when saveAllData returned false, so the next run
                    // sends it.
                    elvaData.setFaqDbKeyForm(currFaqKey);
                    Log.o().out1("2 SendFaqTaskForm result:" + isRefresh + ",faqKey,," + "currFaqKey," + currFaqKey);
                }

                return hasData;
            } else {
                return false;
            }
        }
    }
}

package com.miraro.chatbot.core.http;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 自助服务(SSI)表单卡片：asks http://{apiDomain}/elva/api/elvaapi for the url2 card's current
 * title/content/type, then shows the bot message. The message is shown even when the request fails.
 */
public class GetSSIInfoTask implements Runnable {
    private Activity activity;
    private Map<String, String> contentMap;

    public GetSSIInfoTask(Activity activity, Map<String, String> contentMap) {
        this.activity = activity;
        // The activity and the fragment tasks may get the same map, so each works on its own copy.
        this.contentMap = new HashMap<String, String>(contentMap);
    }

    @Override
    public void run() {
        try {
            requestInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The refresh methods post to the UI thread themselves.
            if (activity instanceof ChatMainActivity) {
                ((ChatMainActivity) activity).refreshMsgListFromServr(contentMap);
            } else {
                ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
                if (fragment != null) {
                    fragment.refreshMsgListFromServr(contentMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestInfo() throws Exception {
        String apiDomain = NetMQTT.getApiDomain();
        if (CommonUtils.isEmpty(apiDomain)) {
            return;
        }
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
        dataMap.put("uid", ElvaServiceController.getInstance().getUserInfo().getUserId());
        dataMap.put("l", ElvaData.getInstance().getUserLanguage());
        dataMap.put("url2Id", contentMap.get("url2Id"));
        dataMap.put("url2Type", contentMap.get("url2Type"));
        HttpURLData httpURLData = new HttpURLData("http://" + apiDomain + "/elva/api/elvaapi");
        httpURLData.sendPostHttpRequest(dataMap);
        String responseStr = httpURLData.getResponseData();
        Log.o().out1("GetSSIInfoTask response:" + responseStr);
        if (CommonUtils.isEmpty(responseStr)) {
            return;
        }
        JSONObject resultObj = new JSONObject(responseStr);
        String[][] keys = {{"title", "url2Title"}, {"content", "url2Content"}, {"type", "url2Type"}};
        for (String[] key : keys) {
            String value = resultObj.isNull(key[0]) ? "" : resultObj.optString(key[0]);
            if (!CommonUtils.isEmpty(value)) {
                contentMap.put(key[1], value);
            }
        }
    }
}

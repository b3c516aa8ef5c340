package com.miraro.chatbot.core.http;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 日活统计：init 完成后上报一次，form POST 到 http://{apiDomain}/elva/api/initset。
 * gameInfo 是 init 时 SendLogUtil 保存的设备信息。
 */
public class SendDauStatNewTask implements Runnable {

    public SendDauStatNewTask() {
    }

    @Override
    public void run() {
        try {
            send(SendLogUtil.getGameInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the DAU form; the reply is only checked for being non-empty. Also used by
     * SendDauStatTask.
     */
    static boolean send(String gameInfo) {
        String apiDomain = NetMQTT.getApiDomain();
        if (CommonUtils.isEmpty(apiDomain)) {
            Log.o().out1("SendDauStat apiDomain is empty, no report");
            return false;
        }
        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("appId", manufacturerInfo.getAppId());
        dataMap.put("appKey", manufacturerInfo.getAppKey());
        dataMap.put("domain", manufacturerInfo.getDomain());
        dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
        dataMap.put("sdkVersion", Constants.SDK_VERSION);
        dataMap.put("gameInfo", gameInfo == null ? "" : gameInfo);
        dataMap.put("lan", ElvaData.getInstance().getUserLanguage());
        HttpURLData httpURLData = new HttpURLData("http://" + apiDomain + "/elva/api/initset");
        httpURLData.sendPostHttpRequest(dataMap);
        String responseStr = httpURLData.getResponseData();
        Log.o().out1("SendDauStat response:" + responseStr);
        return !CommonUtils.isEmpty(responseStr);
    }
}

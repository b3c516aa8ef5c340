/*
 * Uploads a full ping diagnostic record as form fields. The constructor calls GetUserInfo on the
 * PingObj up front. run then copies its timing, result, loss, carrier, network, Wi-Fi and device
 * fields, plus the app id, into a string map. process posts that map to NetMQTT's upload URL.
 * Failures are only printed, there is no retry, and the boolean from process goes unused.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.PingObj;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class SendPingTask implements Runnable {
    PingObj pingObj = null;

    public SendPingTask(PingObj pingObj) {
        this.pingObj = pingObj;
        // Called on the thread that builds the task, before the task reaches a worker.
        this.pingObj.GetUserInfo();
    }

    @Override
    public void run() {
        Log.o().out1("SendPingTask begin  6. SendPingTask run begin.");
        try {
            if (this.pingObj != null) {
                Map<String, String> dataMap = new HashMap();
                dataMap.put("clientip", pingObj.clientip);
                dataMap.put("clientip1", pingObj.clientip1);
                dataMap.put("avgtime", pingObj.avgtime);
                dataMap.put("maxtime", pingObj.maxtime);
                dataMap.put("mdevtime", pingObj.mdevtime);
                dataMap.put("mintime", pingObj.mintime);

                dataMap.put("pingresult", pingObj.pingresult);
                dataMap.put("pingresult_errors", pingObj.pingresult_errors);
                dataMap.put("packet_loss_rate", pingObj.packet_loss_rate);

                dataMap.put("mnc", pingObj.mnc);
                dataMap.put("mnc_name", pingObj.mnc_name);
                dataMap.put("networktype", pingObj.networktype);

                dataMap.put("hostip", pingObj.hostip);
                dataMap.put("wifi", pingObj.wifi);
                dataMap.put("wifi_name", pingObj.wifi_name);
                dataMap.put("wifi_gateway_mac", pingObj.wifi_gateway_mac);

                // The app id comes from the controller's manufacturer info, not from the PingObj.
                dataMap.put("appid", ElvaServiceController.getInstance().getManufacturerInfo().getAppId());
                dataMap.put("uid", pingObj.uid);
                dataMap.put("deviceid", pingObj.deviceid);

                Log.o().out1("SendPingTask begin  7. SendPingTask run begin process.");
                this.process(dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean process(Map<String, String> dataMap) {
        // Unlike the FAQ tasks there is no default URL here, so whatever NetMQTT returns is used
        // as it is.
        String urlStr = NetMQTT.getUploadpingUrl();
        HttpURLData httpURLData = new HttpURLData(urlStr);
        httpURLData.sendPostHttpRequest(dataMap);
        String responseStr = httpURLData.getResponseData();
        // Any non-empty body counts as success; its content is not inspected.
        if (TextUtils.isEmpty(responseStr)) {
            return false;
        } else {
            return true;
        }
    }

}

/*
 * Reports a finished ping measurement as a JSON summary. The constructor calls GetUserInfo on the
 * PingObj. run then copies the host, the min, max, average and mdev times and the loss rate into a
 * JSON object and passes it to process. process stamps the object with the current time and caches
 * it in ElvaData under the host. It then posts the object to NetMQTT's callback URL.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.PingObj;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import org.json.JSONObject;

public class SendPingCallbackTask implements Runnable {
    PingObj pingObj = null;

    public SendPingCallbackTask(PingObj pingObj) {
        this.pingObj = pingObj;
        // This call happens on the thread that builds the task, before run is scheduled.
        this.pingObj.GetUserInfo();
    }

    @Override
    public void run() {
        Log.o().out1("SendPingTask begin  6. SendPingCallbackTask run begin.");
        try {
            if (this.pingObj != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("servername", pingObj.hostip);
                jsonObject.put("pingmax", pingObj.maxtime);
                jsonObject.put("pingmin", pingObj.mintime);
                jsonObject.put("pingavg", pingObj.avgtime);
                jsonObject.put("pingmdev", pingObj.mdevtime);
                jsonObject.put("loss", pingObj.packet_loss_rate);
                Log.o().out1("SendPingTask begin  7. SendPingCallbackTask run begin process.");
                this.process(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean process(JSONObject jsonObject) throws Exception {
        long timetick = System.currentTimeMillis();
        // timetick is in milliseconds since the epoch and is added before caching, so both the
        // cached copy and the upload carry it.
        jsonObject.put("timetick", timetick);

        // The value is cached before the URL check, so it is stored even when no callback URL is
        // set or the post fails.
        ElvaData.getInstance().setPingValue(pingObj.hostip, jsonObject.toString());
        String urlStr = NetMQTT.getUploadpingCallbackUrl();
        // The post is sent only when the URL has characters; an empty URL sends nothing and
        // returns false.
        if (urlStr != "" && urlStr.length() != 0) {
            HttpURLData httpURLData = new HttpURLData(urlStr);
            httpURLData.sendPostHttpRequestJson(jsonObject);
            String responseStr = httpURLData.getResponseData();

            Log.o().out1("SendPingTask begin  8. SendPingCallbackTask process. responseStr:" + responseStr);

            // The result only says whether any response text came back, and run ignores it.
            if (TextUtils.isEmpty(responseStr)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

}

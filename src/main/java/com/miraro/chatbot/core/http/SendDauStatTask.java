package com.miraro.chatbot.core.http;

import android.content.Context;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.SendLogUtil;

import org.json.JSONObject;

import java.util.TimerTask;

/**
 * 按initPeriod（秒）定时上报日活统计：the same form as SendDauStatNewTask, with gameInfo rebuilt
 * from the context on each run.
 */
public class SendDauStatTask extends TimerTask {
    private Context context;

    public SendDauStatTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // An exception escaping here would kill the shared Timer thread.
        try {
            String gameInfo = SendLogUtil.getGameInfo();
            try {
                JSONObject phoneInfo = NetMQTT.getPhoneInfoForWeb(context);
                if (phoneInfo != null) {
                    gameInfo = phoneInfo.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SendDauStatNewTask.send(gameInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

package com.miraro.chatbot.controller;

import android.app.Activity;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.SendRequestTask;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.Timer;

/**
 * Entry for network work: the MQTT session state, sending commands, and the old init interface.
 */
public class NetController {

    private static final NetController instance = new NetController();
    // 日活统计上报周期（秒）, from the init reply
    private static volatile long initPeriod = 0;
    // Timer of the periodic DAU report; the init tasks schedule on it
    private final Timer timer = new Timer("ElvaDauTimer", true);

    private NetController() {
    }

    public static NetController getInstance() {
        return instance;
    }

    /**
     * 初始化，并重置登录状态 of the MQTT session.
     */
    public void init() {
        NetMQTT.getInstance().init();
    }

    /**
     * Keeps the command for its reply (by command name) and publishes it.
     */
    public void sendClientRequest(AbstractMsgCommand command) {
        NetMQTT.getInstance().addToSendList(command);
        NetMQTT.getInstance().sendToServer(command);
    }

    /**
     * 调用老接口: the old init request, on its own thread.
     */
    public void sendHttpOldRequest(Activity activity) {
        new Thread(new SendRequestTask(activity, timer)).start();
    }

    public static void setInitPeriod(long period) {
        initPeriod = period;
    }
}

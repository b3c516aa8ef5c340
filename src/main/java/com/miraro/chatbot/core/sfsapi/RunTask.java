package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.utils.Log;

/**
 * Opens the MQTT session of a chat screen: type 0 the bot chat, type 3 the GM chat.
 * Runs on its own thread; waits for the SDK init, which gives the broker address and topic.
 */
public class RunTask implements Runnable {

    private static final long INIT_WAIT_MS = 20000;
    private static final long CONNECT_WAIT_MS = 10000;
    // One RunTask at a time, so two screens (or the bot fallback) do not open two connections.
    private static final Object LOCK = new Object();

    private final int type;

    public RunTask(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        synchronized (LOCK) {
            NetMQTT mqtt = NetMQTT.getInstance();
            if (!ElvaServiceController.getInstance().waitInitalized(INIT_WAIT_MS)) {
                Log.e("elva", "RunTask " + type + ": SDK not initialised, no connection");
                return;
            }
            // NetMQTT opens no second connection while the first is up.
            mqtt.connect(type == 3);
            // Hold the lock until the connection is up (bounded), so a second task finds it open.
            long end = System.currentTimeMillis() + CONNECT_WAIT_MS;
            try {
                while ("disconnect".equals(mqtt.getE_type()) && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Log.o().out1("RunTask " + type + ": connection " + mqtt.getE_type());
        }
    }
}

/*
 * Sends the logout request with a feedback text, a type code and the session messages. The client
 * log buffer is cleared as soon as the command is built, not when the reply arrives. The reply
 * closes the MQTT connection.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 登出消息
 */
public final class CBLogoutCommand extends AbstractMsgCommand {

    public CBLogoutCommand(int type, String contentStr, JSONArray session_msgs) {

        param = new HashMap<String, Object>();
        param.put("feedback", contentStr);
        param.put("type", type);
        param.put("session_msgs", session_msgs);
        commandName = "logout";

        Log.clearLog();

    }

    @Override
    public void handleResponse(ResponseData params) {
        //关闭mqtt
        NetMQTT.getInstance().disconnect();
    }
}

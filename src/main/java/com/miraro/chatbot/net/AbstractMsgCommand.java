package com.miraro.chatbot.net;

import com.miraro.chatbot.core.mqtt.ResponseData;

import java.util.Map;

/**
 * A command sent over MQTT: commandName is the last topic level of the publish and of its reply,
 * param the JSON body.
 */
public abstract class AbstractMsgCommand {

    protected Map<String, Object> param;
    protected String commandName;

    public Map<String, Object> getParam() {
        return param;
    }

    public String getCommandName() {
        return commandName;
    }

    /**
     * Handles the server's reply of the same name; params may be null for an empty reply.
     */
    public abstract void handleResponse(ResponseData params);
}

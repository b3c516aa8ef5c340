/*
 * Reports a read receipt carrying the given timestamp string under "alice.chat.read"; the
 * timestamp is sent as text, not parsed. The reply needs no handling.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;

/**
 * 已读信息
 */
public final class CBReadCommand extends AbstractMsgCommand {

    public CBReadCommand(String timestamp) {

        param = new HashMap<String, Object>();
        param.put("time", timestamp);
        commandName = "alice.chat.read";

    }

    @Override
    public void handleResponse(ResponseData params) {

    }
}

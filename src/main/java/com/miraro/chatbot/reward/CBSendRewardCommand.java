/*
 * Carries the picked amount as reward_points under points.send.reward; its response goes to the
 * pop manager, which shows the outcome on the open dialog.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;

public final class CBSendRewardCommand extends AbstractMsgCommand {

	public CBSendRewardCommand(String reward_points) {
		this.param = new HashMap<>();
		this.param.put("reward_points", reward_points);
		this.commandName = "points.send.reward";
	}
	
	@Override
	public void handleResponse(ResponseData params) {
		ABPopManager.getInstance().refreshPayRewardDialog(params);
	}
}

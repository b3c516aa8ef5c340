/*
 * A parameterless request named points.read.balance; its response goes to the shared pop manager
 * to refresh the dialog's balance and options.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;

import java.util.HashMap;

public final class CBReadBalanceRewardCommand extends AbstractMsgCommand {

	public CBReadBalanceRewardCommand( ) {
		this.param = new HashMap<>();
		this.commandName = "points.read.balance";
	}
	
	@Override
	public void handleResponse(ResponseData params) {
		ABPopManager.getInstance().refreshRewardDialog(params);
	}
}

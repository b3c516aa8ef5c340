package com.miraro.chatbot.bot;

import android.app.Activity;

import com.miraro.chatbot.core.sfsapi.SendRequestNewTask;

/**
 * 切换语言后按新语言重新获取init配置，重新填充FAQ、运营FAQ和本地AIML机器人。
 * It runs the init's steps without onInitalized, SendFaqTaskForm (ElvaData starts it), the ping
 * probe or the DAU report.
 */
public class SendSwitchLanRequestTask implements Runnable {

	private Activity activity;

	public SendSwitchLanRequestTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new SendRequestNewTask(activity, true).run();
	}
}

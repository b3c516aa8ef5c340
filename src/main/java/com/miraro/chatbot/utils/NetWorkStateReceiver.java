/*
 * Reacts to connectivity broadcasts by comparing the current state with the last one seen, kept in
 * a static shared by all receiver instances. Losing the network marks the controller as not
 * connected and clears NetMQTT's reconnect-started flag. Regaining it starts an MQTT reconnect on
 * a new thread, but only after an earlier state was recorded, once the controller is initialized
 * and NetMQTT's event type is "disconnect", and only while a chat activity or fragment exists to
 * tell whether the human-agent conversation is showing.
 */
package com.miraro.chatbot.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.view.ChatServiceActivity;

/**
 * 网络状态广播（聊天界面 onResume 注册）：断网时标记未连接，恢复网络时重连 MQTT
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

	// 上次的网络状态，null 为未知；注册时的粘性广播状态不变则不处理
	private static Boolean lastConnected;

	@Override
	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		boolean connected;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			// Without the network-state permission the broadcast is ignored entirely and
			// lastConnected keeps its old value.
			connected = info != null && info.isConnected();
		} catch (SecurityException e) {
			return;
		}
		boolean first;
		// Check and update happen under the class lock so two broadcasts reporting the same state
		// cannot both get past it.
		synchronized (NetWorkStateReceiver.class) {
			if (lastConnected != null && lastConnected == connected) {
				return;
			}
			// The first broadcast only records the state when it is connected; a first
			// "disconnected" still marks the controller below.
			first = lastConnected == null;
			lastConnected = connected;
		}
		Log.o().out1("NetWorkStateReceiver connected:" + connected);
		if (!connected) {
			ElvaServiceController.getInstance().setIsNotConnected(true);
			NetMQTT.setReConnectStarted(false);
			return;
		}
		// Only a real offline-to-online change with an initialized controller and a "disconnect"
		// event type leads to a reconnect.
		if (first || !ElvaServiceController.getInstance().isInitalized()
				|| !"disconnect".equalsIgnoreCase(NetMQTT.getInstance().getE_type())) {
			return;
		}
		ChatMainActivity activity = ChatServiceActivity.getChatActivity();
		// A finishing activity is treated as absent so the registered fragment is used instead.
		if (activity != null && activity.isFinishing()) {
			activity = null;
		}
		ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
		if (activity == null && fragment == null) {
			return;
		}
		// The check above guarantees the fragment is non-null whenever the activity is null.
		final boolean isHuman = activity != null ? activity.getisShowConversation() : fragment.getisShowConversation();
		// The disconnect and reconnect run off onReceive's thread, which is the main thread by
		// default.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 先关掉旧连接，避免旧连接自动重连时与新连接（同一 clientId）互相踢下线
				NetMQTT.getInstance().disconnect();
				NetMQTT.getInstance().reConnect(isHuman);
			}
		}, "elva-reconnect").start();
	}
}

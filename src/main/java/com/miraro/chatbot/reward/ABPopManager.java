/*
 * Keeps one reward dialog at a time and routes every change to it through a single static handler.
 * showReward builds the dialog and posts message 1 to show it. The two refresh methods store their
 * response in a static field and post messages 2 and 3, which apply it only while the dialog is
 * showing. Each request is posted rather than run directly, so dialog work runs on the looper the
 * handler was bound to when the class loaded, in the order the messages were sent.
 */
package com.miraro.chatbot.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.miraro.chatbot.core.mqtt.ResponseData;

public class ABPopManager {
	
	/**
	 * Latest balance response. Each refresh overwrites it, so a message 2 handled late applies the
	 * newest data rather than the data posted with it.
	 */
	private static ResponseData params;
	private static ResponseData paramsPay;
	private Activity mActivity;
	private static ABPopManager mABPopManager = null;
	private static ABRewardDialog mABRewardDialog;
	private ABPopManager (){
	}
	public static ABPopManager getInstance() {
		if (null == mABPopManager) {
			mABPopManager = new ABPopManager();
		}
		return mABPopManager;
	}

	// 1 = show dialog, 2 = refresh balance and options, 3 = handle reward result
	private static Handler mHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showRewardDialog();
				break;
			case 2:
				refreshShowRewardDialog();
				break;
			case 3:
				refreshShowPayRewardDialog(); 
				break;	
			}
		}
	};
	/**
	 * Creates a fresh dialog on every call, dismissing and replacing any earlier one; later refresh
	 * messages act only on the newest dialog.
	 */
	public void showReward(Activity activity) {
		
		dismissRewardDialog();
		mActivity = activity;
		mABRewardDialog = new ABRewardDialog(mActivity);
		
		Message msg = Message.obtain();
		msg.what = 1;
		mHander.sendMessage(msg);
	}
	public void refreshRewardDialog(ResponseData responseData) {
		params = responseData;
		
		Message msg = Message.obtain();
		msg.what = 2;
		mHander.sendMessage(msg);
	}
	public void refreshPayRewardDialog(ResponseData responseData) {
		paramsPay = responseData;
		
		Message msg = Message.obtain();
		msg.what = 3;
		mHander.sendMessage(msg);
	}
	public static void refreshShowRewardDialog() {
		if (mABRewardDialog != null && mABRewardDialog.isShowing()) {
			mABRewardDialog.refreshRewardDialog(params);
		}
	}
	public static void refreshShowPayRewardDialog() {
		if (mABRewardDialog != null && mABRewardDialog.isShowing()) {
			mABRewardDialog.refreshShowPayRewardDialog(paramsPay);
		}
	}
	public static void showRewardDialog() {
		if (mABRewardDialog != null && !mABRewardDialog.isShowing()) {
			mABRewardDialog.showRewardDialog();
		}
	}
	public static void dismissRewardDialog() {
		if (mABRewardDialog != null && mABRewardDialog.isShowing()) {
			mABRewardDialog.dismiss();
		}
	}
}

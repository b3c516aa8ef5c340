/*
 * Tracks whether the chat SDK counts as initialised, using one static flag that three separate
 * triggers can set through SetInit. The constructor records its creation time and probes the
 * classpath for the Unity and Cocos engine classes. The flag is set by the first of three
 * triggers: CheckTime once more than 3000 ms have passed since construction, GetStatus when given
 * its fixed token, or onActivityCreated for the app's launcher activity. Because the fields are
 * static, they hold whatever the most recently constructed instance wrote.
 */
package com.miraro.chatbot.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MainLifecycleCallback implements Application.ActivityLifecycleCallbacks {
	/**
	 * Set once by SetInit and never cleared. GetElvaInitState reports it.
	 */
	static boolean inited = false;
	public static boolean isUnity = false;
	static boolean isCocos = false;
	static boolean isUnityTimeChecked = false;
	/**
	 * Start of the 3000 ms window used by CheckTime. It stays 0 until an instance is constructed,
	 * so a CheckTime call before construction sets the flag at once.
	 */
	static long elvaInitTime = 0l;

	public MainLifecycleCallback() {
		elvaInitTime = System.currentTimeMillis();
		Log.d("Aihelp","MainLifecycleCallback created.");

		Class cls = null;
		try {

			cls = Class.forName("com.unity3d.player.UnityPlayer");
			isUnity = true;
			Log.d("Aihelp","MainLifecycleCallback 构造函数。isUnity："+isUnity);
			Log.d("Aihelp","MainLifecycleCallback 构造函数。类："+cls.getName()+".父类："+cls.getSuperclass().getName());
		}
		catch (ClassNotFoundException ex)
		{
		}

		try
		{
			cls = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
			isCocos = true;
			Log.d("Aihelp","MainLifecycleCallback 构造函数。isCocos："+isCocos);
			Log.d("Aihelp","MainLifecycleCallback 构造函数。类："+cls.getName()+".父类："+cls.getSuperclass().getName());
		}
		catch (ClassNotFoundException ex)
		{
			// When the Cocos class is absent, isCocos still becomes true unless Unity was found.
			// With neither engine present, isCocos ends true; with only Unity present, it stays
			// false.
			if (!isUnity)
			{
				isCocos = true;
			}
		}
	}

	/**
	 * Example: built at t, called at t+2000, nothing happens; called at t+3001, the flag is set.
	 * After that first success, later calls return at the top.
	 */
	public static void CheckTime()
	{
		if (isUnityTimeChecked) {
			return;
		}
			long time = System.currentTimeMillis();
			if (time > elvaInitTime + 3000)
			{
				isUnityTimeChecked = true;
				SetInit();
			}
	}

	static void SetInit(){
		if (inited) {
			return;
		}
		inited = true;
	}

	/**
	 * Returns "OK" for every input, including null. Only an exact match of the token sets the
	 * flag.
	 */
	public static String GetStatus(String temp){
		if("calmzeal_Aihlep".equals(temp)){
			SetInit();
		}
		return "OK";
	}
	public static Boolean GetElvaInitState(){
		return inited;
	}
	public void onActivityCreated(Activity activity, Bundle savedInstanceState){
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
		String lancherActivity = "";
		String currentActivity = "";
		if (intent != null)
		{
			lancherActivity = intent.getComponent().getClassName();
		}
		if (activity != null)
		{
			currentActivity = activity.getComponentName().getClassName();
		}

		// An empty launcher name (no launch intent) counts the same as a match, so any created
		// activity sets the flag.
		if (TextUtils.isEmpty(lancherActivity) || lancherActivity.equals(currentActivity))
		{
			SetInit();
		}

		Log.d("Aihelp","消息回调 onActivityCreated。当前Activity："+currentActivity+".应用Lancer Activity："+lancherActivity);
	}

	public void onActivityStarted(Activity activity) {
	}

	public void onActivityResumed(Activity activity) {
	}

	public void onActivityPaused(Activity activity) {
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	public void onActivityDestroyed(Activity activity) {
	}

	private void dispatchLifecycleEvent(int ev) {
	}
}

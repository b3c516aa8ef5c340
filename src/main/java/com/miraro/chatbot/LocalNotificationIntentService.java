package com.miraro.chatbot;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.miraro.chatbot.manager.LocalNotificationManager;

/**
 * Started by a tap on a local notification: brings the host app back with the activity whose
 * class name the notification carries, else the app's launcher activity.
 */
public class LocalNotificationIntentService extends IntentService {

    public LocalNotificationIntentService() {
        super("LocalNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String className = intent == null ? null : intent.getStringExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY);
        Log.i("elvaNotification", "LocalNotificationIntentService:" + className);
        Intent launch = TextUtils.isEmpty(className) ? getPackageManager().getLaunchIntentForPackage(getPackageName())
                : new Intent().setClassName(this, className);
        if (launch == null) {
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launch);
    }
}

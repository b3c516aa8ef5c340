package com.miraro.chatbot;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.miraro.chatbot.manager.LocalNotificationManager;

/**
 * Started by a tap on a local notification: brings the host app back with the activity whose
 * class name the notification carries.
 */
public class LocalNotificationIntentService extends IntentService {

    public LocalNotificationIntentService() {
        super("LocalNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String className = intent.getStringExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY);
        Log.i("elvaNotification", "LocalNotificationIntentService:" + className);
        Intent launch = new Intent().setClassName(this, className);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(launch);
    }
}

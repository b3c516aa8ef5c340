/*
 * Logs each incoming broadcast, then passes its context and intent to fireNotificationNew on a
 * LocalNotificationManager. A new manager is created for every broadcast.
 */
package com.miraro.chatbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.miraro.chatbot.manager.LocalNotificationManager;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("elvaNotification", "NotificationReceiver");


        final LocalNotificationManager mgr = new LocalNotificationManager();
        mgr.fireNotificationNew(context, intent);
    }
}

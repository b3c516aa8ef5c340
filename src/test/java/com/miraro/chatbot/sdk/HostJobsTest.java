/*
 * Checks jobs the SDK does for the host app. Each test starts the SDK with initSdk and checks the
 * outcome through Robolectric shadows, the FAQ stores or the request log the server keeps. The
 * language test polls all three stores until they hold Chinese titles. The device-id test uses
 * restartedElvaData to drop ElvaData's singleton by reflection, which mimics a new process while
 * prefs and files stay. The probe test enables NSD on the server only while initSdk runs.
 */
package com.miraro.chatbot.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.miraro.chatbot.LocalNotificationIntentService;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.SectionsDataSourceForm;
import com.miraro.chatbot.db.model.Faq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import standin.Recorder;

/** The host-side jobs: language change, local notification, engine init state, device id, network probe. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest extends SdkTestBase {

    @Test
    public void languageChangeRefetchesTheFaqStoresInTheNewLanguage() throws Exception {
        initSdk();
        // initSdk stored the English title, so the Chinese titles later prove that the stores were
        // refetched.
        assertEquals("How do I reset my password?", new ElvaDbData().getFaq("101").getTitle());
        server.requests().clear();
        ELvaChatServiceSdk.setUserLanguage("zh_CN");
        // The FAQ, OP and form stores must all switch. title() turns a missing FAQ into null
        // instead of throwing while the condition is polled.
        waitFor("zh_CN stores", () -> "如何重置密码？".equals(title(new ElvaDbData().getFaq("101")))
                && "冬季活动开始了".equals(title(new ElvaYYDbData().getFaq("501")))
                && "表单".equals(new SectionsDataSourceForm().getAllSections().get(0).getTitle()));
        // The refetch's initget request carries the new language in lan.
        assertEquals("zh_CN", server.requests().await("/elva/api/initget", 5000).get("lan"));
    }

    @Test
    public void localNotificationShowsAtItsTimeInTheBackgroundOpensTheHostOnTapAndCancels() throws Exception {
        initSdk();
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // Marking the app's process IMPORTANCE_CACHED makes it count as in the background.
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proc));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        long now = System.currentTimeMillis();
        ELvaChatServiceSdk.scheduleLocalNotification(60, "You have a reply\nfrom support", 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60 seconds gives a trigger time of now plus 60000 ms, checked within a tolerance of 1000
        // ms.
        assertEquals(now + 60000, alarm.triggerAtTime, 1000);
        assertNull(notifications.getNotification(7));
        // Nothing is posted before the alarm fires. Idling the main looper afterwards runs the
        // queued work that posts notification 7.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications.getNotification(7);
        assertNotNull("posted when the alarm fired", shown);
        // The posted text keeps its newline.
        assertEquals("You have a reply\nfrom support", shadowOf(shown).getContentText());

        // The content intent targets a service. Handling it must start the host activity's class.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertNotNull("the tap service is declared", app.getPackageManager().resolveService(tap, 0));
        Robolectric.buildIntentService(LocalNotificationIntentService.class, tap).create().handleIntent();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(host.getClass().getName(), opened.getComponent().getClassName());

        // Unscheduling 7 also removes the posted notification. Notification 8 is unscheduled
        // before it fires, which leaves no alarms at all.
        ELvaChatServiceSdk.unscheduleLocalNotification(7);
        assertNull(notifications.getNotification(7));
        ELvaChatServiceSdk.scheduleLocalNotification(30, "later", 8);
        ELvaChatServiceSdk.unscheduleLocalNotification(8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void engineInitStateAnswersAfterTheLauncherActivityTheTimeOrTheBridgeCall() {
        initSdk();
        // inited is reset before each check, so each path is seen on its own: a launched activity,
        // elapsed time and the bridge call.
        MainLifecycleCallback.inited = false;
        Robolectric.buildActivity(Activity.class).create();
        assertTrue("the callback init registered saw the launch", MainLifecycleCallback.GetElvaInitState());

        MainLifecycleCallback.inited = false;
        new MainLifecycleCallback();
        // Right after construction, CheckTime does not flip the state, and GetStatus("other")
        // answers "OK" without flipping it either. Repeated CheckTime calls turn it true once
        // about 3 s have passed.
        MainLifecycleCallback.CheckTime();
        assertEquals("OK", MainLifecycleCallback.GetStatus("other"));
        assertFalse(MainLifecycleCallback.GetElvaInitState());
        waitFor("a later poll sees the 3 s passed", () -> {
            MainLifecycleCallback.CheckTime();
            return MainLifecycleCallback.GetElvaInitState();
        });

        MainLifecycleCallback.inited = false;
        // This key flips the state at once.
        assertEquals("OK", MainLifecycleCallback.GetStatus("calmzeal_Aihlep"));
        assertTrue(MainLifecycleCallback.GetElvaInitState());
    }

    @Test
    public void deviceIdIsTheSameAfterARestartAndAReinstall() throws Exception {
        initSdk();
        String id = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        // 32 lowercase hex characters.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals("restart: from the prefs", id, restartedElvaData().getSysUUID());

        // Clearing ElvaStorage mimics losing the app's data; the id must then come back from the
        // backup file.
        host.getSharedPreferences("ElvaStorage", 0).edit().clear().commit();
        assertEquals("reinstall: from the backup file", id, restartedElvaData().getSysUUID());

        host.getSharedPreferences("ElvaStorage", 0).edit().clear().commit();
        // The backup lives in public external storage under .backups/<package>/elva/data/. delete
        // must succeed for the last check to test the settings path.
        File backup = new File(Environment.getExternalStoragePublicDirectory(".backups/" + host.getPackageName() + "/elva/data/"), "elva_data");
        assertTrue(backup.delete());
        assertEquals("reinstall without the backup file: from the settings", id, restartedElvaData().getSysUUID());
    }

    /** A new process: the singleton is gone, the prefs, the settings and the external backup file stay. */
    private static ElvaData restartedElvaData() throws Exception {
        // Clearing the private static instance makes getInstance build a new ElvaData, and init
        // then reads the id back from storage.
        Field instance = ElvaData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ElvaData.getInstance().init();
        return ElvaData.getInstance();
    }

    @Test
    public void networkProbePingsTheHostAndBothReportsReachTheServer() throws Exception {
        // NSD is on only while initSdk runs.
        server.setNsd(true);
        initSdk();
        server.setNsd(false);
        // Both reports get 30 s, since the probe has to finish pinging first.
        Recorder.Entry result = server.requests().await("/elva/api/pingresult", 30000);
        assertNotNull("form POST to nsd_result_callbackurl", result);
        assertEquals("127.0.0.1", result.get("hostip"));
        assertEquals("0", result.get("packet_loss_rate"));
        // The ping output must show four packets received, matching a loss rate of 0.
        assertTrue(result.get("pingresult"), result.get("pingresult").contains("4 received"));
        Recorder.Entry notify = server.requests().await("/elva/api/pingnotify", 30000);
        assertNotNull("JSON POST to app_notify_url", notify);
        assertEquals("127.0.0.1", notify.get("servername"));
        // The average is shared: avgtime in the form post equals pingavg in the JSON post, and
        // ElvaData keeps a pingavg entry for that host ip.
        assertEquals(result.get("avgtime"), notify.get("pingavg"));
        assertTrue(ElvaData.getInstance().getPingValue("127.0.0.1", "").contains("\"pingavg\""));
    }

    private static String title(Faq faq) {
        // Null-safe, so polling does not throw before the FAQ exists.
        return faq == null ? null : faq.getTitle();
    }
}

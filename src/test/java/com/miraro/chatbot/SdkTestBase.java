package com.miraro.chatbot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Starts the broker (when it is not running) and the stand-in chat server; plays the host app. */
public abstract class SdkTestBase {

    protected static final String APP_ID = "testapp";
    protected static StandInServer server;
    protected static Activity host;

    @BeforeClass
    public static void startServer() throws Exception {
        if (!brokerUp()) {
            new ProcessBuilder("mosquitto", "-d", "-p", "1883").inheritIO().start().waitFor();
            for (int i = 0; i < 50 && !brokerUp(); i++) {
                Thread.sleep(100);
            }
        }
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static boolean brokerUp() {
        try (Socket socket = new Socket("127.0.0.1", 1883)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The host app's start: init against the stand-in, then wait for the three FAQ stores. */
    protected static void initSdk() {
        final ElvaServiceController controller = ElvaServiceController.getInstance();
        controller.hasSaveFaq = controller.hasSaveFaqYY = controller.hasSaveFaqForm = false;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ELvaChatServiceSdk.setAccelerateDomain("127.0.0.1:" + server.getPort());
        ELvaChatServiceSdk.init(host, "key1", "test.domain", APP_ID);
        waitFor("init", () -> controller.isInitalized() && controller.hasSaveFaq && controller.hasSaveFaqYY && controller.hasSaveFaqForm);
    }

    /** The activity the host's last SDK call started. */
    protected static Intent nextStarted() {
        return shadowOf(host).getNextStartedActivity();
    }

    /** Backs out of a chat screen (a GM chat reached from the bot takes more than one Back), waits for the disconnect, destroys it. */
    protected static void leaveChat(ActivityController<? extends Activity> controller) {
        Activity chat = controller.get();
        if (chat.isDestroyed()) {
            return;
        }
        for (int i = 0; i < 3 && !chat.isFinishing(); i++) {
            chat.onBackPressed();
        }
        waitFor("disconnect", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
        controller.pause().stop().destroy();
    }

    /** Opens the screen with this intent and closes it; onCreate must call through to super, or the framework throws. */
    protected static void openAndClose(Class<? extends Activity> cls, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        assertTrue(cls.getSimpleName() + " calls super.onCreate", ReflectionHelpers.<Boolean>getField(controller.get(), "mCalled"));
        controller.start().resume().pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

/*
 * Example host app (not part of the SDK): it plays a game that embeds the chat SDK, under Robolectric.
 * It starts the broker (when not running) and the stand-in chat server, inits the SDK against the
 * stand-in, opens the bot chat, sends a question and prints the chat list.
 * Run: mvn -B test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost extends SdkTestBase {

    @Test
    public void run() {
        System.out.println("Stand-in chat server at " + server.getBaseUrl() + ", MQTT broker 127.0.0.1:1883");

        // The game's main screen: who plays, then the SDK init against the stand-in.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ELvaChatServiceSdk.setUserId("player-1");
        ELvaChatServiceSdk.setUserName("Player One");
        ELvaChatServiceSdk.setAccelerateDomain("127.0.0.1:" + server.getPort());
        ELvaChatServiceSdk.init(host, "example-key", "example.domain", "exampleapp");
        waitFor("init", () -> ElvaServiceController.getInstance().isInitalized());

        // The player taps "Help": the bot chat opens and logs in over MQTT.
        ELvaChatServiceSdk.showElva("0");
        ChatMainActivity chat = Robolectric.buildActivity(ChatMainActivity.class, nextStarted()).setup().get();
        ListView list = (ListView) chat.findViewById(ResUtils.getId(chat, "id", "ab__msg_list"));
        waitFor("login", () -> NetMQTT.getInstance().getHaveLogin());

        ((EditText) chat.findViewById(ResUtils.getId(chat, "id", "ab__input_edit"))).setText("How do I reset my password?");
        chat.findViewById(ResUtils.getId(chat, "id", "ab__input_send_btn")).performClick();
        waitFor("answer", () -> list.getAdapter().getCount() >= 3);

        System.out.println("Chat list:");
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            ChatMsg m = (ChatMsg) rows.getItem(i);
            System.out.println("  " + m.getName() + ": " + m.getContents().replace("\n", " ")
                    + (m.getActionFlag() == 1 ? "  [" + m.getActionStr().replace("|", " | ") + "]" : "")
                    + (m.getUrlFlag() == 1 ? "  [link: " + m.getUrlTitle() + "]" : ""));
        }
        chat.onBackPressed();
    }
}

/*
 * Exercises the bot chat screen end to end against the local server and MQTT broker. openChat runs
 * init and showElva, builds ChatMainActivity from the started Intent and waits for the login
 * reply; leave then backs out after each test and waits for the disconnect. The helpers read the
 * ListView adapter's items as ChatMsg rows and render fresh row views so their child views can be
 * clicked. send and answer pair a question with the bot row expected right after it. Assertions
 * check both what the screen shows and the commands the server recorded.
 */
package com.miraro.chatbot.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.Recorder;

/** The bot chat (ChatMainActivity showType 0) as ELvaChatServiceSdk.showElva opens it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BotChatTest extends SdkTestBase {

    /**
     * The first row's expected text; it must match the welcome the server sends.
     */
    static final String WELCOME = "Hi! I am the help bot. Ask me a question.";

    /**
     * Set by openChat; stays null in tests that never open a chat, so leave skips them.
     */
    ActivityController<ChatMainActivity> controller;
    ChatMainActivity chat;
    ListView list;

    /** init, showElva, the activity from the started Intent; waits until the stand-in answered the login. */
    void openChat() {
        initSdk();
        // Clears what init recorded, so counts such as "only the two questions" cover this chat
        // alone.
        server.commands().clear();
        ELvaChatServiceSdk.showElva("0");
        controller = Robolectric.buildActivity(ChatMainActivity.class, nextStarted()).setup();
        chat = controller.get();
        list = (ListView) view(chat, "ab__msg_list");
        // Tests send right after opening, so the login must have been answered first.
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());
    }

    @After
    public void leave() {
        if (controller != null) {
            leaveChat(controller);
        }
    }

    static View view(Activity a, String id) {
        return a.findViewById(ResUtils.getId(a, "id", id));
    }

    static View child(View row, String id) {
        return row.findViewById(ResUtils.getId(row.getContext(), "id", id));
    }

    static List<ChatMsg> rows(ListView list) {
        List<ChatMsg> out = new ArrayList<ChatMsg>();
        // Before the adapter is set, the list reads as empty instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add((ChatMsg) list.getAdapter().getItem(i));
        }
        return out;
    }

    static View rowView(ListView list, int position) {
        // A null convertView inflates a new row on each call, so a row fetched after a state
        // change shows the new state.
        return list.getAdapter().getView(position, null, list);
    }

    /** Types the text and taps send; returns the row count before. */
    int send(String text) {
        // The question row lands at index before and its answer at before + 1. With only the
        // welcome shown, before is 1, the question is row 1 and the answer is row 2.
        int before = rows(list).size();
        ((EditText) view(chat, "ab__input_edit")).setText(text);
        view(chat, "ab__input_send_btn").performClick();
        return before;
    }

    /** The bot row that answers a question sent when the list had `before` rows. */
    ChatMsg answer(final int before) {
        // Needs both the question and the answer row, e.g. before 1 waits for at least 3 rows.
        waitFor("answer", () -> rows(list).size() >= before + 2);
        return rows(list).get(before + 1);
    }

    @Test
    public void welcomeQuestionsAndTheIdentityInTheLogin() throws Exception {
        // The identity is set before openChat so that the login carries it.
        ELvaChatServiceSdk.setUserId("player-7");
        ELvaChatServiceSdk.setUserName("Alice");
        ELvaChatServiceSdk.setServerId("s42");
        ELvaChatServiceSdk.setCustomData("{\"level\":\"12\"}");
        ELvaChatServiceSdk.setDeviceToken("push-token-1");
        openChat();

        ChatMsg welcome = rows(list).get(0);
        assertEquals(WELCOME, welcome.getContents());
        assertEquals(1, welcome.getDirect());

        Recorder.Entry login = server.commands().get("login").get(0);
        assertEquals("player-7", login.get("uid"));
        assertEquals("Alice", login.get("userPlayerName"));
        // gameInfo arrives as a JSON string; CUSTOMDATA inside it is expected to be the raw string
        // given to setCustomData.
        JSONObject gameInfo = new JSONObject(login.get("gameInfo"));
        assertEquals("s42", gameInfo.getJSONObject("APPLICATION").getString("ServerId"));
        assertEquals("{\"level\":\"12\"}", gameInfo.getString("CUSTOMDATA"));
        assertEquals("push-token-1", gameInfo.getJSONObject("OTHER").getString("DeviceToken"));

        // blank input: the send button stays disabled and nothing is shown or sent
        int before = send("   ");
        // Whitespace-only text counts as blank.
        assertFalse(view(chat, "ab__input_send_btn").isEnabled());
        assertEquals(before, rows(list).size());

        before = send("How do I reset my password?");
        assertEquals("How do I reset my password?", rows(list).get(before).getContents());
        ChatMsg first = answer(before);
        assertTrue(first.getContents(), first.getContents().startsWith("Open Settings > Account and tap Reset password."));
        // Status 1 means a rating is awaited; the like test expects it to become 2.
        assertEquals("an FAQ answer waits for a rating", 1, first.getCommentStatus());
        assertEquals("Open the password guide", first.getUrlTitle());

        before = send("Can I tame a dragon?");
        ChatMsg second = answer(before);
        // Read from the server's FAQ data for "en" so the expected fallback text is not duplicated
        // here.
        assertEquals(server.faq().text("en", "default_answer"), second.getContents());
        assertTrue(second.getIsDefaultAnswer());

        List<Recorder.Entry> asked = server.commands().get("alice.message.chat");
        // Two, not three: the blank input sent earlier must not reach the server.
        assertEquals("only the two questions were sent", 2, asked.size());
        assertEquals("How do I reset my password?", asked.get(0).get("msg"));
    }

    @Test
    public void startedWithoutExtrasTheChatClosesAtOnce() {
        assertTrue(Robolectric.buildActivity(ChatMainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void suggestionsVoiceAndQuickReplies() throws Exception {
        // Registers an activity for the speech intent; without a resolvable recognizer the voice
        // button is not expected to be visible.
        Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech.app";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(speech, recognizer);
        openChat();

        EditText input = (EditText) view(chat, "ab__input_edit");
        ListView suggestions = (ListView) view(chat, "lv_alert_faq");
        input.getText().append("password"); // typed: the watcher reads the edited text in place
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals(1, suggestions.getAdapter().getCount());
        assertEquals("How do I reset my password?", ((Faq) suggestions.getAdapter().getItem(0)).getTitle());
        // Picking a suggestion is expected to copy its title into the input and hide the list.
        suggestions.performItemClick(null, 0, 0);
        assertEquals("How do I reset my password?", input.getText().toString());
        assertEquals(View.GONE, suggestions.getVisibility());

        // dictation: the recognizer's first result is appended to the input
        input.setText("Hello ");
        View voice = view(chat, "ab__chat_word_voice");
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.performClick();
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> heard = new ArrayList<String>();
        heard.add("my gems are missing");
        // Delivers the recognizer's result to the chat as if the recognizer had returned it; the
        // first result is appended after "Hello ".
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("Hello my gems are missing", input.getText().toString());
        input.setText("");

        // the welcome's quick replies: a tap sends the reply and the bot answers it
        ViewGroup actions = (ViewGroup) child(rowView(list, 0), "ab__msg_left_actions");
        // The welcome row (position 0) carries two quick replies; index 1 is the second.
        assertEquals(2, actions.getChildCount());
        TextView missing = (TextView) actions.getChildAt(1);
        assertEquals("Missing purchase", missing.getText().toString());
        int before = rows(list).size();
        missing.performClick();
        // The sent row holds the reply's message, not the button label.
        assertEquals("I bought gems but did not receive them", rows(list).get(before).getContents());
        assertTrue(answer(before).getContents().startsWith("Purchases can take up to 10 minutes."));
    }

    @Test
    public void linkAndFormOfAnAnswerOpenTheWebScreen() {
        openChat();
        int before = send("How do I reset my password?");
        answer(before);
        child(rowView(list, before + 1), "ab__msg_left_url").performClick();
        // An always-true condition just runs the main looper once, so work posted by the click,
        // such as starting the activity, has happened.
        waitFor("idle", () -> true);
        Intent faq = nextStarted();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("101", faq.getStringExtra("faqId"));
        // The FAQ link is expected to carry the language (l=en) and the FAQ id 101.
        assertEquals(server.getBaseUrl() + "/elva/mFAQ/show.aspx?type=3&l=en&faqid=101", faq.getStringExtra("url"));

        before = send("How do I request a refund?");
        ChatMsg refund = answer(before);
        assertEquals("Refund form", refund.getUrl2Title());
        // url2 is the answer's second link, here the refund form.
        child(rowView(list, before + 1), "ab__msg_left_url2").performClick();
        waitFor("idle", () -> true);
        Intent form = nextStarted();
        assertEquals(WebViewActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getStringExtra("url"), form.getStringExtra("url").endsWith("faqid=901"));
    }

    @Test
    public void likeAnFaqAnswerThenBackLogsOutWithTheCommentType() throws Exception {
        openChat();
        int before = send("How do I change my nickname?");
        answer(before);
        View row = rowView(list, before + 1);
        assertEquals(View.VISIBLE, child(row, "ab__msg_left_comment").getVisibility());
        child(row, "ab__msg_left_like").performClick();
        // The like is confirmed asynchronously, so the row's status is polled until it becomes 2.
        waitFor("liked", () -> rows(list).get(before + 1).getCommentStatus() == 2);
        // The row is rendered again because the view fetched before the like shows the old state.
        row = rowView(list, before + 1);
        assertEquals("Liked", ((TextView) child(row, "ab__msg_left_comment_result")).getText().toString());
        assertEquals(server.faq().text("en", "like_feedback"), ((TextView) child(row, "ab__msg_left_feedback")).getText().toString());
        assertEquals("1", server.commands().get("alice.faq.like").get(0).get("isLike"));

        chat.onBackPressed();
        // Waits up to 10000 ms for the logout that Back sends.
        Recorder.Entry logout = server.commands().await("logout", 10000);
        assertNotNull(logout);
        assertEquals("1", logout.get("type"));
        // The feedback field is expected to report the like given earlier.
        assertEquals("liked", "1", logout.get("feedback"));
        assertTrue(chat.isFinishing());
        waitFor("disconnect", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
    }

    void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; the second case reports a connected Wi-Fi
        // network.
        shadowOf(cm).setActiveNetworkInfo(!up ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast lets the chat's connectivity receiver react; idling runs what it posts.
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("idle", () -> true);
    }

    @Test
    public void aKickDisconnectsAndTheReturningNetworkReconnects() throws Exception {
        openChat();
        // Kicks the session the broker side last saw for this app, as identified by lastUser()[1].
        server.mqtt().kick(APP_ID, server.mqtt().lastUser()[1]);
        waitFor("kicked", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
        int before = send("How do I join a guild?");
        // While disconnected, sending is expected only to show the break_off_remind toast.
        assertEquals(chat.getString(ResUtils.getId(chat, "string", "break_off_remind")), ShadowToast.getTextOfLatestToast());
        assertEquals("not shown, not sent", before, rows(list).size());

        network(false);
        // Going offline and then online again is expected to make the chat reconnect and log in a
        // second time.
        network(true);
        waitFor("second login", () -> server.commands().get("login").size() == 2);
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());
        // The reconnect's login must not add another welcome row.
        assertEquals("no second welcome", before, rows(list).size());
        send("How do I join a guild?");
        assertTrue(answer(before).getContents().startsWith("Reach level 10"));
    }

    @Test
    public void aConnectWhileTheLastOneStillTriesReplacesIt() throws Exception {
        openChat();
        try (ServerSocket silent = new ServerSocket(0)) { // takes the first connection and answers nothing
            NetMQTT.getInstance().disconnect();
            NetMQTT.setPort(silent.getLocalPort());
            // The first connect goes to the silent socket; accept blocks until the client has
            // connected there.
            NetMQTT.getInstance().connect(false);
            Socket first = silent.accept();
            NetMQTT.setPort(1883);
            // A second connect, back on the broker's port, starts while the first attempt is still
            // pending.
            NetMQTT.getInstance().connect(false);
            first.close(); // the first connection's attempt fails
            // If the replaced attempt retried, it would reach the silent port again; a 3-second
            // accept timeout shows it did not.
            silent.setSoTimeout(3000);
            try {
                silent.accept();
                fail("the replaced connection tries again");
            } catch (SocketTimeoutException expected) {
            }
        }
        // The second login proves the replacing connection reached the broker.
        waitFor("second login", () -> server.commands().get("login").size() == 2);
        int before = send("How do I join a guild?");
        assertTrue(answer(before).getContents().startsWith("Reach level 10"));
    }

    @Test
    public void theServersLogoutEndsTheSessionOfAClosedChat() throws Exception {
        openChat();
        controller.pause().stop().destroy(); // closed without Back: no logout sent
        // The server ends the session itself, and the client is expected to disconnect even though
        // its chat screen is gone.
        server.mqtt().endSession(APP_ID, server.mqtt().lastUser()[1]);
        waitFor("disconnect", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
    }
}

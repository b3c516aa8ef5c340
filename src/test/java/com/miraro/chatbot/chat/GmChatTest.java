/*
 * Exercises the human-agent chat of ChatMainActivity under Robolectric, with the server's MQTT
 * side acting as the agent (agentSay, agentForm, agentEnd) and recording every command the app
 * sends. open sets the user, chat and list fields that send, string, lastTime, readReceipt and
 * rate rely on, and leave tears the activity down after each test. The tests cover history and an
 * announcement on a direct open, the unread badge when the GM list is reached from the bot chat,
 * the rating row after the agent ends the chat, and the reward dialog checked against the server's
 * balance.
 */
package com.miraro.chatbot.chat;

import static com.miraro.chatbot.chat.BotChatTest.child;
import static com.miraro.chatbot.chat.BotChatTest.rowView;
import static com.miraro.chatbot.chat.BotChatTest.rows;
import static com.miraro.chatbot.chat.BotChatTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Recorder;

/** The GM (human agent) chat in ChatMainActivity: opened directly (showType 3) or from the bot chat, against the stand-in's agent side. */
@RunWith(RobolectricTestRunner.class)
public class GmChatTest extends SdkTestBase {

    ActivityController<ChatMainActivity> controller;
    ChatMainActivity chat;
    ListView list;
    String user;

    /** init as this user, then the SDK's GM call (direct) or bot call with the GM button allowed; waits for the login reply. */
    void open(String uid, boolean direct) {
        // user is kept so that the agent calls, lastTime and the history lookup all target the
        // same id as the login.
        user = uid;
        // The id is set before initSdk so that the session it starts belongs to uid.
        ELvaChatServiceSdk.setUserId(uid);
        initSdk();
        // Cleared after init, so get("login").get(0) and the awaits below see only commands from
        // the chat opened here.
        server.commands().clear();
        if (direct) {
            ELvaChatServiceSdk.showConversation();
        } else {
            ELvaChatServiceSdk.showElva("1");
        }
        controller = Robolectric.buildActivity(ChatMainActivity.class, nextStarted()).setup();
        chat = controller.get();
        list = (ListView) view(chat, "ab__msg_list");
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());
    }

    @After
    public void leave() {
        if (controller != null) {
            leaveChat(controller);
        }
    }

    void send(String text) {
        ((EditText) view(chat, "ab__input_edit")).setText(text);
        view(chat, "ab__input_send_btn").performClick();
    }

    String string(String name) {
        return chat.getString(ResUtils.getId(chat, "string", name));
    }

    /** The stand-in's time of the user's newest GM message. */
    String lastTime() {
        // Recorded commands hold strings, so the newest history entry's time is turned into a
        // string to compare with them; callers use this only after at least one message is in
        // history.
        JSONArray h = server.mqtt().getHistory(APP_ID, user);
        return String.valueOf(h.optJSONObject(h.length() - 1).optLong("time"));
    }

    void readReceipt(final String time) {
        waitFor("read receipt " + time, () -> {
            // Only a receipt carrying exactly this time counts, so a receipt for an earlier
            // message cannot end the wait.
            for (Recorder.Entry e : server.commands().get("alice.chat.read")) {
                if (time.equals(e.get("time"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void directOpenShowsHistoryThenSendReceiveAndFormEcho() throws Exception {
        // Said before any chat is open, so the server keeps it and it reaches the app only as
        // history.
        server.mqtt().agentSay(APP_ID, "gm-direct", "Hello, how can I help?"); // no chat open yet: kept as history
        server.mqtt().setAnnounce("Maintenance tonight at 02:00");
        try {
            open("gm-direct", true);
            waitFor("history and announcement", () -> rows(list).size() == 2);
        } finally {
            // Cleared in finally so the following tests open without the announcement even if this
            // one fails early.
            server.mqtt().setAnnounce("");
        }
        // A direct GM open logs in with type "2", and its logout below is also "2"; the bot chat
        // uses "1".
        assertEquals("2", server.commands().get("login").get(0).get("type"));
        assertEquals("Hello, how can I help?", rows(list).get(0).getContents());
        // direct 1 is an agent row, 2 the announcement and 0 the player's own message; getName
        // carries the agent's name.
        assertEquals(1, rows(list).get(0).getDirect());
        assertEquals("Maggie", rows(list).get(0).getName());
        assertEquals("Maintenance tonight at 02:00", rows(list).get(1).getContents());
        assertEquals(2, rows(list).get(1).getDirect());
        // Inside the GM chat the button that leads to it is hidden.
        assertEquals(View.GONE, view(chat, "ab__btn_conversation").getVisibility());

        send("My gems are gone");
        // The player's row is added at once at index 2, before the server confirms anything; the
        // message then goes out as chat.private.
        assertEquals("My gems are gone", rows(list).get(2).getContents());
        assertEquals(0, rows(list).get(2).getDirect());
        assertEquals("My gems are gone", server.commands().await("chat.private", 10000).get("msg"));

        // an agent message while the GM list shows: shown, and read at once
        server.mqtt().agentSay(APP_ID, user, "Let me check that for you.");
        waitFor("agent reply", () -> rows(list).size() == 4);
        assertEquals("Let me check that for you.", rows(list).get(3).getContents());
        assertEquals(1, rows(list).get(3).getDirect());
        // The reply arrived while the GM list was showing, so a read receipt for its time must
        // follow.
        readReceipt(lastTime());

        // a submitted form echoed as the player's own rows, its image URL as an image row
        String receipt = server.getBaseUrl() + "/img/receipt.png";
        // A form text ending in a URL becomes two player rows, the text and then the URL as an
        // image row, both with direct 0.
        server.mqtt().agentForm(APP_ID, user, "Refund request: order 77 " + receipt);
        waitFor("form echo", () -> rows(list).size() == 6);
        assertEquals("Refund request: order 77", rows(list).get(4).getContents());
        assertEquals(0, rows(list).get(4).getImgFlag());
        assertEquals(receipt, rows(list).get(5).getContents());
        assertEquals(1, rows(list).get(5).getImgFlag());
        assertEquals(0, rows(list).get(5).getDirect());

        // Back in a directly opened GM chat finishes the activity and logs out with type "2".
        chat.onBackPressed();
        assertEquals("2", server.commands().await("logout", 10000).get("type"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void fromTheBotChatAnUnreadBadgeThenTheGmListAndBack() throws Exception {
        open("gm-switch", false);
        final View gm = view(chat, "ab__btn_conversation");
        final View dot = view(chat, "iv_reddot_alert");
        waitFor("GM button", () -> gm.getVisibility() == View.VISIBLE);
        // The badge starts hidden; botRows is kept to show that the bot list is left alone.
        assertEquals(View.GONE, dot.getVisibility());
        final int botRows = rows(list).size();

        server.mqtt().agentSay(APP_ID, user, "Are you still there?");
        waitFor("badge", () -> dot.getVisibility() == View.VISIBLE);
        waitFor("idle", () -> true);
        // The message is counted as unread, stays out of the bot list and gets no read receipt
        // while the GM list is not shown.
        assertEquals(1, ElvaServiceController.getInstance().getUnReadMsgAmount());
        assertEquals("the bot list stays", botRows, rows(list).size());
        assertTrue("not read yet", server.commands().get("alice.chat.read").isEmpty());

        gm.performClick();
        // Opening the GM list shows the waiting message, hides the badge and the button, clears
        // the unread count and sends the read receipt.
        waitFor("GM list", () -> rows(list).size() == 1);
        assertEquals("Are you still there?", rows(list).get(0).getContents());
        assertEquals(View.GONE, dot.getVisibility());
        assertEquals(View.GONE, gm.getVisibility());
        assertEquals(0, ElvaServiceController.getInstance().getUnReadMsgAmount());
        readReceipt(lastTime());

        chat.onBackPressed(); // back to the bot, the session stays
        // Row 0 with direct 1 is the bot's welcome, which tells the bot list apart from the
        // one-row GM list.
        waitFor("bot list", () -> rows(list).size() == botRows && rows(list).get(0).getDirect() == 1);
        assertEquals(View.VISIBLE, gm.getVisibility());
        assertFalse(chat.isFinishing());
        assertTrue(server.commands().get("logout").isEmpty());
        // From the bot chat a second back ends the session, now with logout type "1".
        chat.onBackPressed();
        assertEquals("1", server.commands().await("logout", 10000).get("type"));
    }

    /** Rates the evaluation row at this position; reason -1 = none. */
    void rate(int position, int stars, int reason) {
        View row = rowView(list, position);
        // The row's prompt must be the evaluation tip from the FAQ data before any star is set.
        assertEquals(server.faq().data("en").optJSONObject("evaluation").optString("tip"),
                ((TextView) child(row, "tv_evaluation")).getText().toString());
        ((RatingBar) child(row, "ratingBar1")).setRating(stars);
        RadioGroup reasons = (RadioGroup) child(row, "rg_evaluation");
        View submit = child(row, "rl_btn_evaluation");
        // Callers pass -1 for 5 stars and 1 for 2 stars: the reason group shows only for low
        // ratings, and then submit stays disabled until a reason is chosen.
        assertEquals("reasons only up to detailStar", reason >= 0 ? View.VISIBLE : View.GONE, reasons.getVisibility());
        if (reason >= 0) {
            assertFalse("a reason is required", submit.isEnabled());
            reasons.getChildAt(reason).performClick();
        }
        assertTrue(submit.isEnabled());
        submit.performClick();
    }

    @Test
    public void theAgentEndsTheChatAndThePlayerRatesIt() throws Exception {
        open("gm-rate", true);
        server.mqtt().agentSay(APP_ID, user, "Your gems are back.");
        waitFor("agent", () -> rows(list).size() == 1);
        server.mqtt().agentEnd(APP_ID, user, false);
        // direct 10 marks the rating row the app adds when the agent ends the chat.
        waitFor("rating row", () -> rows(list).size() == 2 && rows(list).get(1).getDirect() == 10);
        rate(1, 2, 1);
        waitFor("input back", () -> view(chat, "ab__input_edit").getVisibility() == View.VISIBLE);
        Recorder.Entry rated = server.commands().await("alice.chat.evaluate", 10000);
        // Worked example: 2 stars and reason index 1 arrive as star_index "2" and chooseid "2", so
        // the reason id is one more than the child index; with no reason it is "0".
        assertEquals("2", rated.get("star_index"));
        assertEquals("2", rated.get("chooseid"));
        // commentStatus 2 marks a submitted rating, whose row then shows the FAQ's evaluate_fb
        // thanks.
        waitFor("thanks", () -> rows(list).get(1).getCommentStatus() == 2);
        View row = rowView(list, 1);
        assertEquals(server.faq().text("en", "evaluate_fb"), ((TextView) child(row, "ab__critic_result2")).getText().toString());
        // The store button stays hidden because this end did not ask for a store review.
        assertEquals(View.GONE, child(row, "rl_btn_store_review").getVisibility());
        assertTrue("opened in GM mode: stays there", chat.getisShowConversation());

        // ended with a store review wanted: 5 stars, no reason, then the store button
        server.mqtt().agentEnd(APP_ID, user, true);
        waitFor("second rating row", () -> rows(list).size() == 3);
        rate(2, 5, -1);
        // Two evaluate commands in all; index 1 is this second rating.
        List<Recorder.Entry> both = server.commands().await("alice.chat.evaluate", 2, 10000);
        assertEquals("5", both.get(1).get("star_index"));
        assertEquals("0", both.get(1).get("chooseid"));
        waitFor("thanks", () -> rows(list).get(2).getCommentStatus() == 2);
        row = rowView(list, 2);
        assertEquals(server.faq().text("en", "rate_store"), ((TextView) child(row, "ab__store_review")).getText().toString());
        View store = child(row, "rl_btn_store_review");
        assertEquals(View.VISIBLE, store.getVisibility());
        // A resolver entry for the market URI gives the store click an activity to start; the
        // package and class names are made up for the test.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + chat.getPackageName()));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "store.app";
        app.activityInfo.name = "Store";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(market, app);
        store.performClick();
        // The started intent must carry the market URI built from the app's package name.
        assertEquals(market.getData(), shadowOf(chat).getNextStartedActivity().getData());
    }

    @Test
    public void rewardTheAgentWithinTheBalanceAndAboveIt() throws Exception {
        open("gm-reward", true);
        send("Thanks for the help");
        server.mqtt().agentSay(APP_ID, user, "You are welcome!");
        final View icon = view(chat, "iv_conversation_reward");
        // The reward icon appears only once the agent has replied.
        waitFor("reward icon", () -> icon.getVisibility() == View.VISIBLE);
        icon.performClick();
        waitFor("reward dialog", () -> ShadowDialog.getLatestDialog() != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final TextView balance = (TextView) dialog.findViewById(ResUtils.getId(chat, "id", "tv_reward_balance"));
        // The balance shown is the server's start balance of 25, which the finally block below
        // restores.
        waitFor("balance", () -> dialog.isShowing() && "25".equals(balance.getText().toString()));
        TextView[] options = new TextView[4];
        String[] names = {"one", "two", "three", "four"};
        for (int i = 0; i < 4; i++) {
            options[i] = (TextView) dialog.findViewById(ResUtils.getId(chat, "id", "tv_reward_" + names[i]));
        }
        // Option three is 20 and within 25; option four, 50, is disabled because it is above the
        // balance.
        assertEquals("20", options[2].getText().toString());
        assertTrue(options[2].isEnabled());
        assertFalse("50 is above the balance", options[3].isEnabled());
        View ok = dialog.findViewById(ResUtils.getId(chat, "id", "ib_reward_ok"));

        // The server's balance drops to 8 while the dialog still shows 25, so the server, not the
        // dialog, must refuse.
        server.mqtt().setStartBalance(8); // points spent elsewhere since the balance was read
        try {
            options[2].performClick();
            ok.performClick();
            waitFor("refused", () -> string("ab_reward_your_points_is_insufficient").equals(ShadowToast.getTextOfLatestToast()));
            // The refused request still went out with 20 points, and the dialog stays open for
            // another choice.
            assertEquals("20", server.commands().get("points.send.reward").get(0).get("reward_points"));
            assertTrue(dialog.isShowing());

            options[0].performClick();
            ok.performClick();
            waitFor("accepted", () -> !dialog.isShowing());
            assertEquals(string("ab_reward_success"), ShadowToast.getTextOfLatestToast());
            // The first option is accepted and closes the dialog; ending at 3 from 8 means it
            // spent 5 points.
            assertEquals(3, server.mqtt().getBalance(APP_ID, user), 0);
        } finally {
            server.mqtt().setStartBalance(25);
        }
    }
}

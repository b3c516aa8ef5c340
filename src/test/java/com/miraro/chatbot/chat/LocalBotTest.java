/*
 * Tests the offline AIML bot: before the class, the server is told which AIML files the init reply
 * names, and initSdk loads them into AIBotManager.bot. The bot chat then answers FAQ questions on
 * the device, while anything that only matches the catch-all is forwarded as alice.message.chat
 * for the server to answer. ask and row read the list field the first test sets after opening the
 * chat. The second test builds an AliceBot directly from zh_CN files on disk to check how Chinese
 * questions match with and without spaces.
 */
package com.miraro.chatbot.chat;

import static com.miraro.chatbot.chat.BotChatTest.child;
import static com.miraro.chatbot.chat.BotChatTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Recorder;
import syvarel.chatterbean.AliceBot;
import syvarel.chatterbean.AliceBotMother;

/** The offline AIML bot (syvarel.chatterbean) loaded from the AIML files the init reply names, in the bot chat. */
@RunWith(RobolectricTestRunner.class)
public class LocalBotTest extends SdkTestBase {

    ChatMainActivity chat;
    ListView list;

    @BeforeClass
    public static void aimlFiles() {
        server.setAimlFiles("bot.aiml", "faqs.aiml");
    }

    ChatMsg row(int i) {
        return (ChatMsg) list.getAdapter().getItem(i);
    }

    /** Types and sends the text; returns the bot row that answers it. */
    ChatMsg ask(String text) {
        // The adapter can still be null before the first row, and then the new row's index is 0.
        final int before = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        ((EditText) view(chat, "ab__input_edit")).setText(text);
        view(chat, "ab__input_send_btn").performClick();
        // The user's row lands at before and the answer at before + 1, so the wait is for at least
        // two new rows.
        assertEquals(text, row(before).getContents());
        waitFor("answer", () -> list.getAdapter().getCount() >= before + 2);
        return row(before + 1);
    }

    @Test
    public void theBotFromTheAimlFilesWelcomesAnswersLocallyForwardsTheRestAndSendsItsTranscript() throws Exception {
        initSdk();
        // loaded after init from both files (the FAQ one carries the FAQ answers)
        waitFor("bot loaded", () -> AIBotManager.isLocalGetData && AIBotManager.bot != null
                && AIBotManager.bot.respondXml("How do I join a guild?").contains("type=\"faq\""));
        // The FAQ file was fetched exactly once, under the app's id.
        assertEquals(1, server.requests().get("/Elva/AIML/" + APP_ID + "/faqs.aiml").size());
        // Cleared after init, so every alice.message.chat counted below comes from this chat.
        server.commands().clear();
        ELvaChatServiceSdk.showElva("0");
        ActivityController<ChatMainActivity> controller = Robolectric.buildActivity(ChatMainActivity.class, nextStarted()).setup();
        chat = controller.get();
        list = (ListView) view(chat, "ab__msg_list");
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());

        JSONObject welcome = server.faq().data("en").getJSONArray("welcome").getJSONObject(0);
        assertEquals(welcome.getString("msg"), row(0).getContents());
        // Exactly one welcome row, the first welcome entry of the English FAQ data.
        assertEquals("one welcome", 1, list.getAdapter().getCount());

        ChatMsg password = ask("How do I reset my password?");
        // The expected answer is built by the server's FAQ data with the base URL, since answers
        // carry links to that server.
        assertEquals(server.faq().answer("en", "How do I reset my password?", server.getBaseUrl()).getString("msg"), password.getContents());
        // commentStatus 1 marks an FAQ answer that waits for a rating; its link title and URL come
        // from the same FAQ entry.
        assertEquals("an FAQ answer waits for a rating", 1, password.getCommentStatus());
        assertEquals("Open the password guide", password.getUrlTitle());
        assertEquals(server.getBaseUrl() + "/elva/mFAQ/show.aspx?type=3&l=en&faqid=101", password.getUrlContent());

        // The mixed-case question must still be matched by the local bot.
        ask("how do i CHANGE my nickname");
        ViewGroup actions = (ViewGroup) child(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), "ab__msg_left_actions");
        // The answer row carries two action buttons, and the first one sends its own question.
        assertEquals(2, actions.getChildCount());
        int before = list.getAdapter().getCount();
        actions.getChildAt(0).performClick(); // "Nickname rules": answered locally too
        assertEquals("What are the nickname rules?", row(before).getContents());
        assertTrue(row(before + 1).getContents().startsWith("Nicknames have 3 to 16 letters"));
        // Every answer so far came from the device: no chat command has reached the server.
        assertTrue("nothing asked the server", server.commands().get("alice.message.chat").isEmpty());

        // no category but the catch-all: the question goes to the server, which answers it
        ChatMsg forwarded = ask("I forgot the password");
        Recorder.Entry sent = server.commands().get("alice.message.chat").get(0);
        assertEquals("I forgot the password", sent.get("msg"));
        // A question matching only the catch-all is forwarded with answer_type "wildcard", and the
        // server replies with the text of the password FAQ.
        assertEquals("wildcard", sent.get("answer_type"));
        assertEquals(password.getContents(), forwarded.getContents());
        // no word at all: also the server's answer, in the user's language
        assertEquals(server.faq().text("en", "default_answer"), ask("???").getContents());
        assertEquals(2, server.commands().get("alice.message.chat").size());
        assertTrue("still local", AIBotManager.isLocalGetData);

        chat.onBackPressed();
        Recorder.Entry logout = server.commands().await("logout", 10000);
        assertNotNull(logout);
        assertEquals("1", logout.get("type"));
        // The logout carries the whole transcript, one entry per list row in order: 0 the welcome,
        // 1 the first question with direct 0, 2 its answer.
        JSONArray transcript = new JSONArray(logout.get("session_msgs"));
        assertEquals(list.getAdapter().getCount(), transcript.length());
        assertEquals("How do I reset my password?", transcript.getJSONObject(1).getString("msg"));
        assertEquals(0, transcript.getJSONObject(1).getInt("direct"));
        assertEquals(password.getContents(), transcript.getJSONObject(2).getString("msg"));
        // There is no @After here, so the test waits for the disconnect and then destroys the
        // activity itself.
        waitFor("disconnect", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
        controller.pause().stop().destroy();
    }

    @Test
    public void chineseQuestionsMatchWithOrWithoutSpaces() throws Exception {
        File dir = Files.createTempDirectory("aiml").toFile();
        // newInstance is given the directory above aiml/zh_CN, so the layout is built to match it.
        File zh = new File(dir, "aiml/zh_CN");
        assertTrue(zh.mkdirs());
        Files.write(new File(zh, "bot_story.aiml").toPath(), server.faq().aimlText("zh_CN", true, "").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(zh, "bot_faq.aiml").toPath(), server.faq().aimlText("zh_CN", false, "").getBytes(StandardCharsets.UTF_8));
        // A truncated file sits beside the two complete ones, and building the bot must still
        // succeed.
        Files.write(new File(zh, "partial_faq.aiml").toPath(), "<aiml><category><pattern>".getBytes(StandardCharsets.UTF_8));
        AliceBotMother mother = new AliceBotMother();
        mother.setUp();
        // The path ends in a slash, followed by the app id and the language that picks the zh_CN
        // folder.
        AliceBot bot = mother.newInstance(dir.getAbsolutePath() + "/", APP_ID, "zh_CN");
        // The question with a full-width question mark and the same words split by spaces must
        // both reach FAQ 101, while a spaced question that fits no FAQ falls to the wildcard.
        assertTrue(bot.respondXml("如何重置密码？").contains("<alicekm type=\"faq\" id=\"101\">"));
        assertTrue(bot.respondXml("如何 重置 密码").contains("<alicekm type=\"faq\" id=\"101\">"));
        assertTrue(bot.respondXml("我的 宠物 跑了").contains("type=\"wildcard\""));
    }
}

/*
 * Drives the FAQ screens end to end under Robolectric. Each test calls an ELvaChatServiceSdk show
 * method or sends a deep link, picks up the started intent with open, builds the activity and then
 * inspects its list adapter or WebView. The server from SdkTestBase supplies the FAQ data and
 * pages and records requests, which assertVote and assertPage check. loginFrom follows the contact
 * button into ChatMainActivity and returns the login command it sent. setUp resets the static
 * FaqListView.text, initialises the SDK and clears the recorded requests.
 */
package com.miraro.chatbot.faq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.view.FaqListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Recorder;

/** The FAQ screens as the SDK's show methods open them, against the stand-in's FAQ data and pages. */
@RunWith(RobolectricTestRunner.class)
public class FaqScreensTest extends SdkTestBase {

    @Before
    public void setUp() {
        // FaqListView.text is static and outlives a test, so it is reset first.
        FaqListView.text = "";
        initSdk();
        // The requests initSdk made are cleared, so later waits see only this test's traffic.
        server.requests().clear();
    }

    @Test
    public void browseSectionsSubSectionsAndFaqs() {
        ELvaChatServiceSdk.showFAQs();
        FAQActivity faq = open(FAQActivity.class);
        // The top level lists the parent sections. Clicking one shows its sub-sections, and
        // clicking a sub-section shows its FAQs.
        assertEquals("[Getting started, Game play]", titles(faq).toString());
        click(faq, "Getting started");
        assertEquals("[Account, Payments]", titles(faq).toString());
        click(faq, "Payments");
        assertEquals("[I bought gems but did not receive them, How do I request a refund?]", titles(faq).toString());
        // back() steps up one level inside the same activity and reports true when it did.
        assertTrue("back to the sub-sections", faq.back());
        assertEquals("[Account, Payments]", titles(faq).toString());

        // showFAQSection starts a fresh FAQActivity opened straight on section 3's FAQs.
        ELvaChatServiceSdk.showFAQSection("3");
        assertEquals("[How do I join a guild?, What are the nickname rules?]", titles(open(FAQActivity.class)).toString());
    }

    @Test
    public void searchShowsTitleHitsAndNothingForAWordInNone() {
        ELvaChatServiceSdk.showFAQs();
        FAQActivity faq = open(FAQActivity.class);
        EditText search = view(faq, "et_faq_search");
        // Each setText reruns the title search. "zebra" must empty the list rather than leave the
        // refund hit, and clearing the text brings back the top-level sections.
        search.setText("refund");
        assertEquals("[How do I request a refund?]", titles(faq).toString());
        search.setText("zebra");
        assertEquals("no stale hits", "[]", titles(faq).toString());
        search.setText("");
        assertEquals("[Getting started, Game play]", titles(faq).toString());
    }

    @Test
    public void singleFaqShowsItsBodyAndAHelpfulVoteIsStoredAndLogged() throws Exception {
        // The id given here, 1001, is not the faqid the vote later reports (101).
        ELvaChatServiceSdk.showSingleFAQ("1001");
        FAQActivity faq = open(FAQActivity.class);
        assertTrue(body(faq).contains("Reset password"));
        assertEquals(View.VISIBLE, view(faq, "ab__faq_question_footer").getVisibility());
        view(faq, "ab__faq_helpful_button").performClick();
        // A helpful vote posts type 5 and stores 1. The unhelpful vote below posts type 6 and
        // stores -1.
        assertVote("101", "5", 1);
    }

    @Test
    public void faqRowOpensWebViewActivityWithItsBodyAndAnUnhelpfulVote() throws Exception {
        ELvaChatServiceSdk.showFAQSection("1");
        FAQActivity faq = open(FAQActivity.class);
        // Inside a section, tapping a FAQ row starts a WebViewActivity instead of showing the body
        // in place.
        click(faq, "How do I change my nickname?");
        Intent next = shadowOf(faq).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        assertTrue(body(web).contains("changed once every 30 days"));
        view(web, "ab__faq_unhelpful_button").performClick();
        assertVote("102", "6", -1);
    }

    @Test
    public void idsNotInTheStoreLoadTheStandInPages() {
        // Neither 999 nor 77 is in the store, so the screen loads show.aspx instead. It uses type
        // 3 with faqid for a single FAQ and type 2 with sectionid for a section.
        ELvaChatServiceSdk.showSingleFAQ("999");
        assertPage(open(FAQActivity.class), "type=3", "&faqid=999", "</html>");
        ELvaChatServiceSdk.showFAQSection("77");
        assertPage(open(FAQActivity.class), "type=2", "&sectionid=77", "</html>");
    }

    @Test
    public void deepLinkOpensItsFaqOrSection() {
        // The path segment after faqInfo or sectionInfo selects the FAQ or the section. The
        // explicit class sends the link to FAQActivity without resolving an intent filter.
        FAQActivity faq = deepLink("elva://help/faqInfo/2002");
        assertTrue(body(faq).contains("refund form"));
        assertEquals("deep links hide the contact button", View.GONE, view(faq, "tv_faq_conversation").getVisibility());
        assertEquals("[I bought gems but did not receive them, How do I request a refund?]",
                titles(deepLink("elva://help/sectionInfo/2")).toString());
    }

    @Test
    public void contactButtonOpensTheChatUnlessHidden() throws Exception {
        // The user id must reach the chat login as uid. The custom data must reach the gameInfo
        // JSON under CUSTOMDATA.
        ELvaChatServiceSdk.setUserId("faq-player");
        ELvaChatServiceSdk.setCustomData("{\"fleet\":\"north\"}");
        ELvaChatServiceSdk.showFAQSection("1");
        FAQActivity faq = open(FAQActivity.class);
        assertEquals(View.VISIBLE, view(faq, "tv_faq_conversation").getVisibility());
        click(faq, "How do I change my nickname?");
        WebViewActivity row = Robolectric.buildActivity(WebViewActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        view(row, "tv_faq_conversation").performClick();
        // A chat opened from a FAQ row starts with showType 0.
        Recorder.Entry login = loginFrom(shadowOf(row).getNextStartedActivity(), 0);
        assertEquals("faq-player", login.get("uid"));
        assertEquals("{\"fleet\":\"north\"}", new JSONObject(login.get("gameInfo")).getString("CUSTOMDATA"));

        HashMap<String, Object> config = new HashMap<String, Object>();
        config.put("directConversation", true);
        // With directConversation set, the contact button opens the chat with showType 3, whose
        // login reports type 2.
        ELvaChatServiceSdk.showFAQList(config);
        faq = open(FAQActivity.class);
        view(faq, "tv_faq_conversation").performClick();
        assertEquals("the GM conversation", "2", loginFrom(shadowOf(faq).getNextStartedActivity(), 3).get("type"));

        // hideContactCustomer is added to the same map, so directConversation stays set. The
        // button is hidden on the list and on the FAQ opened from it.
        config.put("hideContactCustomer", true);
        ELvaChatServiceSdk.showFAQList(config);
        faq = open(FAQActivity.class);
        assertEquals(View.GONE, view(faq, "tv_faq_conversation").getVisibility());
        click(faq, "Game play");
        click(faq, "How do I join a guild?");
        WebViewActivity web = open(WebViewActivity.class);
        assertTrue("opened through the SDK's showURL", body(web).contains("<b>Guild</b> tab"));
        assertEquals(View.GONE, view(web, "tv_faq_conversation").getVisibility());
    }

    @Test
    public void startedWithoutExtrasOrShowTypeItOpensAndClosesWithoutACrash() {
        // A bare intent, and one carrying only faqId, are each created and closed by openAndClose.
        openAndClose(FAQActivity.class, new Intent());
        openAndClose(FAQActivity.class, new Intent().putExtra("faqId", "1001"));
    }

    /** Opens the chat the contact button started, as this showType; returns the stand-in's login, then leaves. */
    private static Recorder.Entry loginFrom(Intent intent, int showType) {
        assertEquals(ChatMainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(showType, intent.getIntExtra("showType", -1));
        // Clears recorded commands, so get("login").get(0) below is this chat's login.
        server.commands().clear();
        ActivityController<ChatMainActivity> controller = Robolectric.buildActivity(ChatMainActivity.class, intent).setup();
        // Waits until the login command has arrived and NetMQTT reports the login done before the
        // chat is left.
        waitFor("login answered", () -> !server.commands().get("login").isEmpty() && NetMQTT.getInstance().getHaveLogin());
        leaveChat(controller);
        return server.commands().get("login").get(0);
    }

    @Test
    public void chatScreenWebModesLoadTheStandInPageForTheFaqAndTheList() {
        // Both web modes open ChatMainActivity. Its WebView loads show.aspx with type 3 and the
        // faq id, or with type 1 and the app id for the list.
        ELvaChatServiceSdk.showWebFAQ("101");
        assertPage(open(ChatMainActivity.class), "type=3", "&faqid=101", "How do I reset my password?");
        ELvaChatServiceSdk.showWebFAQList();
        assertPage(open(ChatMainActivity.class), "type=1", "appid=" + APP_ID, "Payments");
    }

    private static <T extends Activity> T open(Class<T> cls) {
        Intent intent = nextStarted();
        // Fails the test when the SDK started a different screen than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static FAQActivity deepLink(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(host, FAQActivity.class);
        return Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V view(Activity a, String id) {
        // Views are found by name through ResUtils.getId rather than a generated R class.
        return (V) a.findViewById(ResUtils.getId(a, "id", id));
    }

    private static List<String> titles(Activity a) {
        ListAdapter adapter = ((ListView) view(a, "ab__faq_list")).getAdapter();
        List<String> out = new ArrayList<String>();
        // A list without an adapter yields an empty list of titles.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(((AbstractFaq) adapter.getItem(i)).getTitle());
        }
        return out;
    }

    private static void click(Activity a, String title) {
        ListView list = view(a, "ab__faq_list");
        // getView builds a fresh row for the title's position, and the click goes to its
        // ab__faq_list_rl child.
        View row = list.getAdapter().getView(titles(a).indexOf(title), null, list);
        row.findViewById(ResUtils.getId(a, "id", "ab__faq_list_rl")).performClick();
    }

    private static WebView web(Activity a) {
        // ChatMainActivity keeps its WebView under a different id from the FAQ screens.
        return view(a, a instanceof ChatMainActivity ? "ab__webview_main" : "ab__faq_web_main");
    }

    private static String body(Activity a) {
        // FAQ bodies are loaded with loadDataWithBaseURL, so the HTML is read from the shadow's
        // last such call.
        return shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    /** The page the screen loaded is the stand-in's show.aspx of this type, and it carries the text. */
    private static void assertPage(Activity a, String type, String param, String text) {
        String url = shadowOf(web(a)).getLastLoadedUrl();
        // The URL must start with the server's show.aspx followed directly by the given type, and
        // it must contain the id parameter somewhere.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/elva/mFAQ/show.aspx?" + type) && url.contains(param));
        // The page is then fetched over HTTP to check that the server answers those parameters
        // with the expected text.
        String page = HttpURLData.sendGetHttpRequest(url);
        assertTrue(page, page.contains(text));
    }

    private static void assertVote(String faqId, String type, int stored) throws Exception {
        // Waits up to 10 s for the vote log. The source is faq here and op in the help centre. The
        // stored vote is then read back through a new ElvaDbData.
        Recorder.Entry log = server.requests().await("/elva/api/point", 10000);
        assertNotNull("vote log", log);
        assertEquals(faqId, log.get("faqid"));
        assertEquals(type, log.get("type"));
        assertEquals("faq", log.get("source"));
        assertEquals(stored, new ElvaDbData().getFaq(faqId).getIsHelpFull());
    }
}

/*
 * Tests the help centre under Robolectric. open starts OPActivity through showElvaOP with a tab
 * index and a VIP flag, waits for the ViewPager adapter and checks that the requested tab is
 * selected. Tabs are fragments reached through FragmentAdapter: section tabs show card lists, the
 * Help tab holds the chat fragment or a WebView, and the VIP tab a WebView. After each test, leave
 * presses back if the activity is still open and waits for NetMQTT to report disconnect.
 * backLogsOutOnce checks that a back press sends exactly one logout.
 */
package com.miraro.chatbot.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.WebViewActivity;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.FragmentAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Recorder;

/** The help centre (OPActivity) as ELvaChatServiceSdk.showElvaOP opens it, against the stand-in's OP data. */
@RunWith(RobolectricTestRunner.class)
public class HelpCentreTest extends SdkTestBase {

    /**
     * Set by open or by the deep-link test and read by leave; it stays null when a test never
     * assigns it.
     */
    OPActivity op;
    ViewPager pager;

    void open(int tab, String vip) {
        initSdk();
        server.commands().clear();
        // The arguments are the tab to select, "0", the VIP flag ("1" adds the VIP Chat tab), the
        // k value of the VIP page and its tags.
        ELvaChatServiceSdk.showElvaOP(tab, "0", vip, "web-app-1", "gold");
        Intent intent = nextStarted();
        assertEquals(OPActivity.class.getName(), intent.getComponent().getClassName());
        op = Robolectric.buildActivity(OPActivity.class, intent).setup().get();
        pager = view(op.getWindow().getDecorView(), "elva_viewpager");
        // The adapter may be set after setup returns, so it is polled.
        waitFor("pages", () -> pager.getAdapter() != null);
        assertEquals(tab, pager.getCurrentItem());
    }

    @After
    public void leave() {
        // After backLogsOutOnce the activity is already finishing, so no second back press is
        // sent.
        if (op != null && !op.isFinishing()) {
            op.onBackPressed();
        }
        // Waits for NetMQTT to report disconnect before the next test starts.
        waitFor("disconnect", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V view(View root, String id) {
        return (V) root.findViewById(ResUtils.getId(root.getContext(), "id", id));
    }

    Fragment page(int i) {
        return ((FragmentAdapter) pager.getAdapter()).getItem(i);
    }

    String tabs() {
        TabLayout tabs = view(op.getWindow().getDecorView(), "elva_tabs");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Joins the tab labels with "|", for example "News|Guides|Help".
            out.append(i == 0 ? "" : "|").append(tabs.getTabAt(i).getText());
        }
        return out.toString();
    }

    /** Back from the current tab: exactly one logout reaches the server and the help centre closes. */
    void backLogsOutOnce() throws Exception {
        op.onBackPressed();
        waitFor("disconnect", () -> "disconnect".equals(NetMQTT.getInstance().getE_type()));
        assertNotNull(server.commands().await("logout", 10000));
        // await only proves that a logout arrived; the size check proves there was no second one.
        assertEquals(1, server.commands().get("logout").size());
        assertTrue(op.isFinishing());
    }

    @Test
    public void sectionTabsShowTheirCardsAndACardOpensItsFaqVotedAsOp() throws Exception {
        open(0, "0");
        // Three section tabs appear with VIP "0". The VIP test shows a fourth tab, VIP Chat, with
        // "1".
        assertEquals("News|Guides|Help", tabs());
        RecyclerView cards = view(page(0).getView(), "recycler_view");
        assertEquals(2, cards.getAdapter().getItemCount());
        // Position 1 is the second card. Its image is fetched over HTTP from the server, which the
        // request log shows.
        View card = cards.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Server maintenance on Tuesday", ((TextView) view(card, "elva_card_title")).getText().toString());
        assertTrue(((TextView) view(card, "elva_card_date")).getText().toString().startsWith("2023-11-1"));
        ImageView img = view(card, "elva_card_img");
        waitFor("card image", () -> img.getDrawable() != null);
        assertTrue(server.requests().get("/img/op-502.png").size() > 0);

        card.performClick();
        // An always-true waitFor serves as a settle step before the started intent is read.
        waitFor("idle", () -> true);
        Intent faq = nextStarted();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        // "FromOP" in args marks the WebViewActivity as opened from the help centre. Its vote is
        // logged with source op and stored in ElvaYYDbData.
        assertEquals("FromOP", faq.getStringExtra("args"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, faq).setup().get();
        WebView body = view(web.getWindow().getDecorView(), "ab__faq_web_main");
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("down for two hours"));
        view(web.getWindow().getDecorView(), "ab__faq_helpful_button").performClick();
        Recorder.Entry log = server.requests().await("/elva/api/point", 10000);
        assertEquals("502", log.get("faqid"));
        assertEquals("5", log.get("type"));
        assertEquals("op", log.get("source"));
        // The stored vote is polled rather than read once.
        waitFor("stored", () -> new ElvaYYDbData().getFaq("502").getIsHelpFull() == 1);
    }

    @Test
    public void helpTabChatsWithTheBotAndBackFromASectionTabLogsOutOnce() throws Exception {
        // Set before open, so the Help tab's login carries it as uid.
        ELvaChatServiceSdk.setUserId("op-player-9");
        open(2, "0");
        ChatMainFragment chat = (ChatMainFragment) page(2);
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());
        assertEquals("op-player-9", server.commands().get("login").get(0).get("uid"));
        ListView list = chat.msgListView;
        // The chat first shows one welcome message. Sending adds the question and the bot's
        // answer, for three items in all.
        waitFor("welcome", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) view(chat.getView(), "ab__input_edit")).setText("How do I reset my password?");
        view(chat.getView(), "ab__input_send_btnParent").performClick();
        waitFor("answer", () -> list.getAdapter().getCount() == 3);
        assertTrue(((ChatMsg) list.getAdapter().getItem(2)).getContents().startsWith("Open Settings > Account and tap Reset password."));
        assertEquals("How do I reset my password?", server.commands().get("alice.message.chat").get(0).get("msg"));

        // Switching to a section tab first checks that leaving from a tab that is not the chat
        // still sends exactly one logout.
        pager.setCurrentItem(0);
        waitFor("idle", () -> true);
        backLogsOutOnce();
    }

    @Test
    public void aDeepLinkToAnFaqShowsThatFaqInTheHelpTab() {
        initSdk();
        // A view intent whose path ends in faqInfo/101 opens OPActivity directly. The Help tab,
        // index 2, then loads show.aspx with type 3 and faqid 101.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/faqInfo/101"));
        op = Robolectric.buildActivity(OPActivity.class, link).setup().get();
        pager = view(op.getWindow().getDecorView(), "elva_viewpager");
        waitFor("pages", () -> pager.getAdapter() != null);
        pager.setCurrentItem(2);
        waitFor("idle", () -> true);
        WebView web = view(page(2).getView(), "ab__webview_main");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/elva/mFAQ/show.aspx?type=3&") && url.endsWith("&faqid=101"));
    }

    @Test
    public void vipTabLoadsTheVipPageForTheUserAndBackLogsOutOnce() throws Exception {
        ELvaChatServiceSdk.setUserId("op-player-9");
        ELvaChatServiceSdk.setUserName("Bob");
        open(3, "1");
        assertEquals("News|Guides|Help|VIP Chat", tabs());
        WebView web = view(page(3).getView(), "ab__webview_main");
        waitFor("vip page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The VIP page URL is https on the loopback address at the server's port. k and tags come
        // from showElvaOP's arguments, ssid from setUserId and username from setUserName.
        String start = "https://127.0.0.1:" + server.getPort() + "/elva/IM/elvaM.aspx?k=web-app-1&ssid=op-player-9&";
        assertTrue(url, url.startsWith(start) && url.contains("&username=Bob&") && url.endsWith("&tags=gold"));
        // The page is fetched with the scheme swapped to http and must contain the server's
        // English vip_wlcm_msg text.
        assertTrue(HttpURLData.sendGetHttpRequest(url.replace("https:", "http:")).contains(server.faq().text("en", "vip_wlcm_msg")));
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());
        backLogsOutOnce();
    }

    @Test
    public void startedWithoutExtrasOrShowTypeItOpensAndClosesWithoutACrash() {
        openAndClose(OPActivity.class, new Intent());
        openAndClose(OPActivity.class, new Intent().putExtra("defaultTabIndex", 1));
    }
}

/*
 * Drives the SDK's two web screens under Robolectric: each test calls an ELvaChatServiceSdk show
 * method, builds the activity from the Intent the host last started, and reads the WebView's
 * shadow to see what was loaded. The Q&A test checks the loaded URL's path and query parameters
 * and the back and close buttons. The URL test checks loading by GET and by POST, with
 * PostRecordingWebView installed through @Config to capture the posted body. The last test starts
 * both screens with bare Intents. initSdk must run first, so the SDK points at the server
 * SdkTestBase started.
 */
package com.miraro.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;

/** The Q&A community page and any URL in the SDK web screen. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest extends SdkTestBase {

    @Test
    public void qaCommunityOpensTheForumWithTheUsersParametersAndItsButtonsWork() {
        initSdk();
        ELvaChatServiceSdk.showQACommunity("u42", "Ann", "1", "gems");
        // nextStarted pops the Intent that showQACommunity started from the host, and setup runs
        // create through resume so the page has been loaded.
        Activity qa = Robolectric.buildActivity(QAWebActivity.class, nextStarted()).setup().get();
        WebView web = qa.findViewById(ResUtils.getId(qa, "id", "ab__webview_main"));
        ShadowWebView shadow = shadowOf(web);
        Uri url = Uri.parse(shadow.getLastLoadedUrl());
        // clearQuery drops the parameters so only the path is compared, e.g.
        // ".../forum/home/index/bestlist/?uid=u42&nickname=Ann..." becomes
        // ".../forum/home/index/bestlist/".
        assertEquals(server.getBaseUrl() + "/forum/home/index/bestlist/", url.buildUpon().clearQuery().build().toString());
        assertEquals("u42", url.getQueryParameter("uid"));
        assertEquals("Ann", url.getQueryParameter("nickname"));
        assertEquals("gems", url.getQueryParameter("keywords"));
        assertEquals(APP_ID, url.getQueryParameter("appid"));
        // The expected language is whatever ElvaData reports after init, not a fixed code.
        assertEquals(ElvaData.getInstance().getUserLanguage(), url.getQueryParameter("l"));

        // Faking page history makes Back expected to call goBack once instead of finishing; with
        // no history it would close the screen.
        shadow.setCanGoBack(true);
        qa.findViewById(ResUtils.getId(qa, "id", "ll_ab_qa_back")).performClick();
        assertEquals("back walks the page history first", 1, shadow.getGoBackInvocations());
        assertFalse(qa.isFinishing());
        qa.findViewById(ResUtils.getId(qa, "id", "ll_ab_qa_close")).performClick();
        assertTrue(qa.isFinishing());

        // The two-argument call with an empty nickname is expected to open the forum root with no
        // nickname parameter.
        ELvaChatServiceSdk.showQACommunity("u42", "");
        Activity forum = Robolectric.buildActivity(QAWebActivity.class, nextStarted()).setup().get();
        Uri home = Uri.parse(shadowOf((WebView) forum.findViewById(ResUtils.getId(forum, "id", "ab__webview_main"))).getLastLoadedUrl());
        assertEquals(server.getBaseUrl() + "/forum/", home.buildUpon().clearQuery().build().toString());
        assertNull(home.getQueryParameter("nickname"));
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void anyUrlLoadsByGetAndPostsTheArgsWithReqType1() {
        initSdk();
        String page = server.getBaseUrl() + "/elva/mFAQ/show.aspx?type=3&faqid=101";
        // The last argument 0 asks for a plain GET of the page.
        ELvaChatServiceSdk.showURL(page, null, "", "", 0);
        Activity get = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        WebView getWeb = get.findViewById(ResUtils.getId(get, "id", "ab__faq_web_main"));
        assertEquals(page, shadowOf(getWeb).getLastLoadedUrl());
        assertEquals("no plain-HTTP content in a secure page", WebSettings.MIXED_CONTENT_NEVER_ALLOW, getWeb.getSettings().getMixedContentMode());

        // With 1 the args go as the POST body; the stock ShadowWebView records no postUrl, hence
        // the custom shadow.
        ELvaChatServiceSdk.showURL(page, null, "", "name=Ann&msg=hi", 1);
        Activity post = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        // Shadow.extract returns the PostRecordingWebView instance because @Config swapped it in
        // for this test.
        PostRecordingWebView web = Shadow.extract(post.findViewById(ResUtils.getId(post, "id", "ab__faq_web_main")));
        assertEquals(page, web.postedUrl);
        assertEquals("name=Ann&msg=hi", new String(web.postedBody, StandardCharsets.UTF_8));
    }

    @Test
    public void startedWithoutExtrasOrShowTypeTheyOpenAndCloseWithoutACrash() {
        openAndClose(QAWebActivity.class, new Intent());
        openAndClose(WebViewActivity.class, new Intent());
        // A url extra alone, without a show type, must also open and close cleanly.
        openAndClose(WebViewActivity.class, new Intent().putExtra("url", "about:blank"));
    }

    /** Robolectric's WebView records no postUrl: this one keeps the URL and the body. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Stays null until the screen calls postUrl.
         */
        String postedUrl;
        byte[] postedBody;

        /**
         * Replaces WebView.postUrl under Robolectric, so nothing is loaded and only the arguments
         * are kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedBody = postData;
        }
    }
}

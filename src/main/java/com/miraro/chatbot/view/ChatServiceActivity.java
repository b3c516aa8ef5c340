package com.miraro.chatbot.view;

import android.app.Activity;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.WebViewActivity;

/**
 * Static registry of the host activity and the SDK screens now open; read from the MQTT and
 * worker threads.
 */
public class ChatServiceActivity {

    private static volatile Activity activity;
    private static volatile ChatMainActivity chatActivity;
    private static volatile ChatMainFragment chatFragment;
    private static volatile FAQActivity faqActivity;
    private static volatile WebViewActivity webViewActivity;

    private ChatServiceActivity() {
    }

    /**
     * The host activity given at SDK init.
     */
    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * An open SDK screen that is not finishing, else the host activity.
     */
    public static Activity getCurrentActivity() {
        ChatMainFragment fragment = chatFragment;
        Activity[] candidates = {chatActivity, fragment != null ? fragment.getActivity() : null,
                webViewActivity, faqActivity};
        for (Activity a : candidates) {
            if (a != null && !a.isFinishing()) {
                return a;
            }
        }
        return activity;
    }

    public static ChatMainActivity getChatActivity() {
        return chatActivity;
    }

    public static void setChatActivity(ChatMainActivity act) {
        chatActivity = act;
    }

    public static ChatMainFragment getChatFragment() {
        return chatFragment;
    }

    public static void setChatFragment(ChatMainFragment fragment) {
        chatFragment = fragment;
    }

    public static FAQActivity getFaqActivity() {
        return faqActivity;
    }

    public static void setFaqActivity(FAQActivity act) {
        faqActivity = act;
    }

    public static void setWebViewActivity(WebViewActivity act) {
        webViewActivity = act;
    }
}

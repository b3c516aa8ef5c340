/*
 * Reads the "chat_private" part of a login reply: it replays the GM chat history into whichever
 * chat screens exist, shows the announcement and stores the evaluation settings in
 * ElvaServiceController. It also has static helpers: isImageUrl decides whether a message is an
 * image link, and vipChatHasImage splits a message into text and image parts. The class is a
 * lazily created singleton. handlResponse is synchronized, so replies are handled one at a time on
 * the shared instance.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 人工客服(GM)部分的登录回复：历史消息、公告、评价配置
 * chat_private = {"history":[{"direct":0|1,"msg","time","imgFlag","GMName"}],"announce","evaluation"}
 */
public class VipChatResponse {

    /**
     * Created on the first getInstance call. The synchronized getInstance keeps two threads from
     * each creating one.
     */
    private static VipChatResponse instance;
    private static final Pattern URL_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

    private VipChatResponse() {
    }

    public static synchronized VipChatResponse getInstance() {
        if (instance == null) {
            instance = new VipChatResponse();
        }
        return instance;
    }

    /**
     * Returns the time (ms) of the newest GM history message, or 0 when there is none.
     */
    public synchronized long handlResponse(ResponseData params, boolean isBot) {
        // Stays 0 when the reply has no chat_private, or when no history row carries a time.
        long newest = 0;
        if (params == null) {
            return newest;
        }
        try {
            ResponseData chatPrivate = params.getJsonObject("chat_private");
            if (chatPrivate == null) {
                return newest;
            }
            // Each screen may be null. Every non-null one gets the same refresh calls below.
            ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
            ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();

            List<ResponseData> history = chatPrivate.getJsonArray("history");
            if (history != null) {
                for (ResponseData row : history) {
                    // Rows without "msg" are skipped entirely, so their time does not count toward
                    // newest.
                    if (row == null || !row.containsKey("msg")) {
                        continue;
                    }
                    Long time = row.getLong("time");
                    // A missing time counts as 0 toward newest, and the row's map then has no
                    // "timeStamp" key.
                    long t = time == null ? 0 : time;
                    newest = Math.max(newest, t);
                    // Only direct == 1 counts as a GM message. A missing direct or any other value
                    // sends the row down the client path, through
                    // refreshConversationListFromClient(0, ...).
                    boolean fromGM = row.getInt("direct") != null && row.getInt("direct") == 1;
                    Map<String, String> contentMap = new HashMap<String, String>();
                    contentMap.put("msg", row.getUtfString("msg"));
                    if (time != null) {
                        contentMap.put("timeStamp", Long.toString(t));
                    }
                    // The imgFlag key only has to be present; its value is ignored, so "imgFlag":0
                    // still marks the row as an image. Without the key, a msg that is itself an
                    // image URL is also flagged.
                    if (row.containsKey("imgFlag") || isImageUrl(row.getUtfString("msg"))) {
                        contentMap.put("imgFlag", "1");
                    }
                    // GMName is attached only to GM rows, and only when it is non-empty.
                    if (fromGM && !CommonUtils.isEmpty(row.getUtfString("GMName"))) {
                        contentMap.put("GMName", row.getUtfString("GMName"));
                    }
                    if (null != chatActivity) {
                        if (fromGM) {
                            chatActivity.refreshConversationListFromServr(contentMap);
                        } else {
                            chatActivity.refreshConversationListFromClient(0, contentMap);
                        }
                    }
                    if (null != chatFragment) {
                        if (fromGM) {
                            chatFragment.refreshConversationListFromServr(contentMap);
                        } else {
                            chatFragment.refreshConversationListFromClient(0, contentMap);
                        }
                    }
                }
            }

            // isBot picks the target of the announcement: the message list on the bot screen,
            // otherwise the conversation.
            String announce = chatPrivate.getUtfString("announce");
            if (!CommonUtils.isEmpty(announce)) {
                Map<String, String> contentMap = new HashMap<String, String>();
                contentMap.put("msg", announce);
                if (null != chatActivity) {
                    if (isBot) {
                        chatActivity.refreshMsgListFromAnnouce(contentMap);
                    } else {
                        chatActivity.refreshConversationFromAnnouce(contentMap);
                    }
                }
                if (null != chatFragment) {
                    if (isBot) {
                        chatFragment.refreshMsgListFromAnnouce(contentMap);
                    } else {
                        chatFragment.refreshConversationFromAnnouce(contentMap);
                    }
                }
            }

            ResponseData evaluation = chatPrivate.getJsonObject("evaluation");
            if (evaluation != null) {
                // A missing detailStar becomes 0.
                Integer detailStar = evaluation.getInt("detailStar");
                EvaluationInfo info = new EvaluationInfo(evaluation.getUtfString("tip"),
                        evaluation.getUtfString("disLike"), evaluation.getUtfString("like"),
                        evaluation.getUtfString("newCov"), detailStar == null ? 0 : detailStar);
                // EvaluationView iterates the details without a null check.
                info.setDetails(new ArrayList<EvaluationInfo.EvaluationDetail>());
                List<ResponseData> details = evaluation.getJsonArray("details");
                if (details != null) {
                    for (ResponseData detail : details) {
                        // Details without an id are dropped. Those with an id are added in reply
                        // order.
                        if (detail != null && detail.getInt("id") != null) {
                            info.addDetail(detail.getInt("id"), detail.getUtfString("msg"));
                        }
                    }
                }
                // The info is stored and NetMQTT.isReceiveEvaluationInfo is raised before the
                // buttons are touched, so the button state matches stored settings.
                ElvaServiceController.getInstance().setEvaluationInfo(info);
                NetMQTT.isReceiveEvaluationInfo = true;
                // 已接收到evaluation消息才会有maggie：show the GM button as onResume would
                if (isBot && null != chatActivity && chatActivity.getShowType() == 0 && chatActivity.isShowConversation()) {
                    chatActivity.hideMainConversationShowButton(true);
                }
                // The fragment check needs only isShowConversation. The activity check also needs
                // getShowType() == 0.
                if (isBot && null != chatFragment && chatFragment.isShowConversation()) {
                    chatFragment.hideConversationShowButton(true);
                }
            }
        } catch (Exception e) {
            // Any exception is caught here, including one thrown by a screen callback. The newest
            // time gathered before the failure is still returned.
            Log.o().out1("VipChatResponse handlResponse error:" + e.getMessage());
            e.printStackTrace();
        }
        return newest;
    }

    /**
     * True for an http(s) URL whose path ends in one of Constants.IMAGE_EXTENSION (any case).
     */
    public static boolean isImageUrl(String url) {
        if (url == null) {
            return false;
        }
        String s = url.trim().toLowerCase(Locale.ROOT);
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            return false;
        }
        // The query is cut before the fragment, so a "?" inside the fragment is removed along with
        // the query.
        int cut = s.indexOf('?');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        cut = s.indexOf('#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        if (s.indexOf('/', s.indexOf("://") + 3) < 0) {
            return false;
        }
        // The extension must follow a dot at the very end of the path.
        for (String ext : Constants.IMAGE_EXTENSION) {
            if (s.endsWith("." + ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a message into its text and image-URL parts, in order: one map per part with "msg",
     * and "imgFlag"="1" on image parts. A message without images gives one map.
     * The second argument is not used.
     */
    public static List<Map<String, String>> vipChatHasImage(String msg, long x) {
        List<Map<String, String>> parts = new ArrayList<Map<String, String>>();
        String text = msg == null ? "" : msg;
        // A null msg is treated as "".
        Matcher matcher = URL_PATTERN.matcher(text);
        int start = 0;
        while (matcher.find()) {
            // A URL that is not an image leaves start unchanged, so it stays inside the
            // surrounding text part.
            if (!isImageUrl(matcher.group())) {
                continue;
            }
            addPart(parts, text.substring(start, matcher.start()).trim(), false);
            addPart(parts, matcher.group(), true);
            start = matcher.end();
        }
        // No image URL was found. The whole text is returned as one part, untrimmed, even when it
        // is "".
        if (parts.isEmpty()) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("msg", text);
            parts.add(map);
            return parts;
        }
        // Text after the last image URL, trimmed. addPart drops it when it is empty.
        addPart(parts, text.substring(start).trim(), false);
        return parts;
    }

    /**
     * Empty parts are skipped, so a leading, trailing or adjacent image produces no blank text
     * part.
     */
    private static void addPart(List<Map<String, String>> parts, String part, boolean image) {
        if (part.length() == 0) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("msg", part);
        if (image) {
            map.put("imgFlag", "1");
        }
        parts.add(map);
    }
}

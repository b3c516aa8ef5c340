/*
 * Sends a user's chat message to the bot under "alice.message.chat" and turns the bot's reply into
 * one message row for the open chat views. The reply is dropped when it carries feedback or lacks
 * timeMillis. Otherwise its text, faq flag, wildcard flag, links and actions are flattened into a
 * string map. A reply whose url2 type is not "9" goes to a GetSSIInfoTask on a new thread per
 * view, and all others go straight to refreshMsgListFromServr.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 回复用户消息
 */

public final class CBPlayerSendMsgCommand extends AbstractMsgCommand {

    /**
     * @param isAIBOTSendMsg AIBOT发的消息需要特殊处理
     */
    public CBPlayerSendMsgCommand(String contentStr, String imgFlag, boolean isAIBOTSendMsg) {

        param = new HashMap<String, Object>();
        param.put("msg", contentStr);
        // imgFlag must not be null; only "1" is forwarded.
        if (imgFlag.equals("1"))
            param.put("imgFlag", imgFlag);
        // Only messages flagged as AIBOT-sent carry answer_type, and ordinary user messages leave
        // the key out.
        if (isAIBOTSendMsg) {
            param.put("answer_type", "wildcard");
        }
        commandName = "alice.message.chat";
    }

    @Override
    public void handleResponse(ResponseData params) {
        //如果是意见反馈过来的消息，直接return。
        if (params.containsKey("feedback")) {
            return;
        }

        String content = "";
        if (params.containsKey("msg")) {
            content = params.getUtfString("msg");
        }
        String question = "";
        if (params.containsKey("question")) {
            question = params.getUtfString("question");
        }
        // Without timeMillis the reply is dropped even when msg or question is present, and
        // timeStamp below is therefore never null.
        if (!params.containsKey("timeMillis")) {
            return;
        }
        Long timeStamp = params.getLong("timeMillis");
        // Only the faq type matters here: faq gives "1" (rateable) and anything else gives "0".
        // This path never sets the liked or disliked values 2 and 3 that CBLoginCommand derives.
        String commentStatus = "0";
        if (params.containsKey("alicekm")) {
            ResponseData commentData = params.getJsonObject("alicekm");
            if (commentData.containsKey("type")) {
                if (commentData.getUtfString("type").equals("faq")) {
                    commentStatus = "1";
                } else {
                    commentStatus = "0";
                }
            }
        }
        String urlTitle = "";
        String urlContent = "";

        String url2Title = "";
        String url2Content = "";
        String url2Type = "";
        String url2Id = "";

        String replyType;

        ResponseData urlData = params.getJsonObject("url");
        if (null != urlData) {
            urlTitle = urlData.getUtfString("title");
            urlContent = urlData.getUtfString("content");
        }

        // replyType is "1" only when alicekm.type is exactly "wildcard". It is "0" otherwise,
        // including when alicekm or its type is missing.
        ResponseData alicekmData = params.getJsonObject("alicekm");
        if (null != alicekmData) {
            String alicekmType = alicekmData.getUtfString("type");
            if (alicekmType != null && alicekmType.equals("wildcard")) {
                replyType = "1";
            } else {
                replyType = "0";
            }

        } else {
            replyType = "0";
        }


        ResponseData url2Data = params.getJsonObject("url2");
        if (null != url2Data) {
            url2Title = url2Data.getUtfString("title");
            url2Content = url2Data.getUtfString("content");
            url2Type = url2Data.getUtfString("type");
            url2Id = url2Data.getUtfString("id");
        }
        // Actions and replies are joined with "|" in matching order, so "a|b" pairs with "x|y"
        // position by position, as in CBLoginCommand.
        StringBuilder actionStrBuilder = new StringBuilder();
        String actionStr = "";
        StringBuilder replyStrBuilder = new StringBuilder();
        String replyStr = "";
        List<ResponseData> actionArr = params.getJsonArray("actions");
        if (null != actionArr) {
            for (int i = 0; i < actionArr.size(); i++) {
                ResponseData actionData = actionArr.get(i);
                if (null != actionData) {
                    actionStrBuilder.append(actionData.getUtfString("action"));
                    if (i != actionArr.size() - 1) {
                        actionStrBuilder.append("|");
                    }
                    replyStrBuilder.append(actionData.getUtfString("reply"));
                    if (i != actionArr.size() - 1) {
                        replyStrBuilder.append("|");
                    }
                }
            }
        }
        actionStr = actionStrBuilder.toString();
        replyStr = replyStrBuilder.toString();

        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("timeStamp", Long.toString(timeStamp));
        contentMap.put("msg", content);
        contentMap.put("commentStatus", commentStatus);
        contentMap.put("urlTitle", urlTitle);
        contentMap.put("urlContent", urlContent);
        contentMap.put("url2Title", url2Title);
        contentMap.put("url2Content", url2Content);
        contentMap.put("url2Type", url2Type);
        contentMap.put("url2Id", url2Id);
        contentMap.put("actionStr", actionStr);
        contentMap.put("replyStr", replyStr);
        contentMap.put("replyType", replyType);
        contentMap.put("question", question);

        ChatMainActivity activity = ChatServiceActivity.getChatActivity();
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
        if (activity != null) {
            // With url2 present and a type other than "9", for example "3", the row goes to a
            // GetSSIInfoTask on its own thread instead of being shown at once. A missing url2 or
            // type "9" refreshes the list directly.
            if (null != url2Data && !CommonUtils.isSame("9", url2Type)) {
                GetSSIInfoTask task = new GetSSIInfoTask(activity, contentMap);
                Thread t = new Thread(task, "窗口一");
                t.start();
            } else {
                activity.refreshMsgListFromServr(contentMap);
            }

        }
        // When both views are open, each gets its own task, but both tasks share the same
        // contentMap instance.
        if (fragment != null){
            if (null != url2Data && !CommonUtils.isSame("9", url2Type)) {
                // The task receives the fragment's host activity as its context.
                GetSSIInfoTask task = new GetSSIInfoTask(fragment.getActivity(), contentMap);
                Thread t = new Thread(task, "窗口一");
                t.start();
            } else {
                fragment.refreshMsgListFromServr(contentMap);
            }
        }
    }

}

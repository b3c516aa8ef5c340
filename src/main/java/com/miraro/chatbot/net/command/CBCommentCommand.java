/*
 * Sends a rating for one bot answer under "alice.faq.like", keyed by that answer's millisecond
 * timestamp, and on reply pushes the returned rating into whichever chat views are open. The
 * rating string and timestamp go out as request params. The reply is expected to echo both back,
 * with an optional feedback text, so each view can find the message by its timestamp string and
 * mark it.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;

/**
 * 评论
 */
public final class CBCommentCommand extends AbstractMsgCommand {


    public CBCommentCommand(String contentStr, String timeStamp) {

        param = new HashMap<String, Object>();
        param.put("isLike", contentStr);
        // timeStamp must be a decimal long, such as "123456789" giving 123456789L; any other text
        // makes Long.parseLong throw NumberFormatException.
        param.put("timeMillis", Long.parseLong(timeStamp));
        commandName = "alice.faq.like";
    }

    @Override
    public void handleResponse(ResponseData params) {
        //如果聊天窗口是显示状态，更新msg评价信息
        if (null != ChatServiceActivity.getChatActivity()) {
            // The activity and the fragment are checked separately, so both are updated when both
            // exist. The reply must carry timeMillis and an integer isLike, or the unboxing in
            // Long.toString or Integer.parseInt throws.
            Long msgSeqId = params.getLong("timeMillis");
            String statusStr = params.getUtfString("isLike");
            String feedbackStr = "";
            if (params.containsKey("feedback")) {
                feedbackStr = params.getUtfString("feedback");
            }
            int status = Integer.parseInt(statusStr);
            ChatServiceActivity.getChatActivity().setMsgCommentFlag(Long.toString(msgSeqId), status, feedbackStr);
        }

        if (null != ChatServiceActivity.getChatFragment()) {
            Long msgSeqId = params.getLong("timeMillis");
            String statusStr = params.getUtfString("isLike");
            String feedbackStr = "";
            if (params.containsKey("feedback")) {
                feedbackStr = params.getUtfString("feedback");
            }
            int status = Integer.parseInt(statusStr);
            ChatServiceActivity.getChatFragment().setMsgCommentFlag(Long.toString(msgSeqId), status, feedbackStr);
        }
    }

}

/*
 * Submits a star rating and a chosen option id for the whole conversation under
 * "alice.chat.evaluate". A reply ends the logged conversation. It clears the client log buffer and
 * resets hasSendConversation, so the next human-chat message attaches logs again. It then passes
 * the optional feedback text and store-rating string to the open chat activity and fragment.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;

/**
 * 对话评价
 */

public final class CBEvaluationCommand extends AbstractMsgCommand {

    public CBEvaluationCommand(int star, int id) {

        param = new HashMap<String, Object>();
        param.put("chooseid", id);
        param.put("star_index", star);
        commandName = "alice.chat.evaluate";
    }

    @Override
    public void handleResponse(ResponseData params) {
        // This reset runs before the view checks, so it also happens when no chat view is showing.
        Log.clearLog();
        ElvaServiceController.getInstance().hasSendConversation = false;
        //如果聊天窗口是显示状态，更新评价信息
        if (null != ChatServiceActivity.getChatActivity()) {
            // "fb" and "rateStore" are both optional, and a missing key reaches the view as an
            // empty string. The same extraction is repeated for the fragment, so each open view
            // gets identical values.
            String feedbackStr = "";
            if (params.containsKey("fb")) {
                feedbackStr = params.getUtfString("fb");
            }
            String storeRateStr = "";
            if (params.containsKey("rateStore")) {
                storeRateStr = params.getUtfString("rateStore");
            }
            ChatServiceActivity.getChatActivity().setConversationEvaluation(feedbackStr, storeRateStr);
        }
        if (null != ChatServiceActivity.getChatFragment()) {
            String feedbackStr = "";
            if (params.containsKey("fb")) {
                feedbackStr = params.getUtfString("fb");
            }
            String storeRateStr = "";
            if (params.containsKey("rateStore")) {
                storeRateStr = params.getUtfString("rateStore");
            }
            ChatServiceActivity.getChatFragment().setConversationEvaluation(feedbackStr, storeRateStr);
        }
    }
}

/*
 * Builds the "chat.private" request that carries a user message to the human-agent channel, adding
 * an image flag when needed. The first such command after a reset also attaches the buffered
 * client logs and sets the controller's hasSendConversation flag. CBEvaluationCommand clears both
 * again, so logs go out once per conversation.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 转入人工
 */

public class CBConversationCommand extends AbstractMsgCommand {
    public CBConversationCommand(String contentStr, String imgFlag) {

        param = new HashMap<String, Object>();
        param.put("msg", contentStr);
        // imgFlag must not be null; only the value "1" is forwarded, and any other value leaves
        // the key out.
        if (imgFlag.equals("1"))
            param.put("imgFlag", imgFlag);

        commandName = "chat.private";
        //首次转入人工时附带日志
        if (!ElvaServiceController.getInstance().hasSendConversation) {
            // Logs are sent as a JSON array string and only when the buffer is non-empty. The flag
            // is set even when nothing was attached, so no logs are added again until it is reset.
            ArrayList<HashMap> logs = Log.getLogs();
            if (logs != null && logs.size() > 0) {
                param.put("logs", CommonUtils.List2JsonArrStr(logs));
            }
            ElvaServiceController.getInstance().hasSendConversation = true;
        }
    }

    @Override
    public void handleResponse(ResponseData params) {
    }

}

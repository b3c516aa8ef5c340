/*
 * Sends the login request with caller-supplied params and turns the reply into the opening state
 * of the chat screen. The reply's re_type picks the path. With 2, VipChatResponse restores a
 * running agent conversation and both views switch to it. With 1, VipChatResponse processes the
 * reply first, then the welcome messages are replayed into both views as client questions and bot
 * answers, and the views may jump to evaluation. Each view update is made separately for the
 * activity and the fragment, whichever is open.
 */
package com.miraro.chatbot.net.command;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 欢迎语消息
 */
public class CBLoginCommand extends AbstractMsgCommand {

    public CBLoginCommand(Map<String, Object> param) {
        // The caller's map is stored by reference as the request params; nothing is added to it
        // here.
        this.param = param;
        commandName = "login";
    }

    @Override
    public void handleResponse(ResponseData params) {
        // re_type defaults to 1 when absent. Any value other than 1 or 2 only logs the type and
        // changes nothing.
        int type = 1;
        if (params.getInt("re_type") != null) {
            type = params.getInt("re_type");
        }

        // Either view may be null and every update below is guarded per view. VipChatResponse and
        // NetMQTT.setMsgbot still run with no chat window open.
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        ChatMainFragment chatFragment = ChatServiceActivity.getChatFragment();

        Log.o().out1("CBLoginCommand收到回复 ，type=" + type);
        if (type == 2) {

            if (null != chatActivity) {
                // The web view stays visible while the static isShowReqForm flag of that view
                // class is set.
                if (!ChatMainActivity.isShowReqForm) {
                    chatActivity.hideWebView();
                }
            }

            if (null != chatFragment) {
                if (!ChatMainFragment.isShowReqForm) {
                    chatFragment.hideWebView();
                }
            }

            // VipChatResponse processes the reply before showConversation, so the views switch
            // only after it has run.
            VipChatResponse.getInstance().handlResponse(params, false);
            if (null != chatActivity) {
                chatActivity.showConversation();
            }
            if (null != chatFragment) {
                chatFragment.showConversation();
            }

        } else if (type == 1) {
            // The returned timestamp is used only when evaluation is pending, where it is stored
            // as the GM chat timestamp.
            long chatTimestamp = VipChatResponse.getInstance().handlResponse(params, true);

            // Welcome messages are replayed only when the reply has msgs and NetMQTT is not set to
            // use a local welcome text.
            if (params.containsKey("msgs") && !NetMQTT.isUseLocalWelcomeText()) {
                boolean isAnotherWelcomeText = ElvaServiceController.getInstance().getUserInfo().getIsAnotherWelcomeText();
                String msgs = params.getUtfString("msgs");
                // The raw msgs string is kept in NetMQTT unless the user info asks for another
                // welcome text or the string is empty. The same key is then read again as a JSON
                // array for display.
                if (!isAnotherWelcomeText && msgs.length() > 0 )
                    NetMQTT.setMsgbot(msgs);
                List<ResponseData> msgArr = params.getJsonArray("msgs");
                String content;
                Long timeStamp;
                String commentStatus;
                String urlTitle;
                String urlContent;

                String url2Title;
                String url2Content;
                String url2Type;
                String url2Id;

                String actionStr;
                String replyStr;
                // Each entry can add up to two rows, in this order: its question as a client
                // message, then its answer as a server message. Null entries and empty strings add
                // nothing.
                for (int i = 0; i < msgArr.size(); i++) {
                    ResponseData msgData = msgArr.get(i);
                    if (null != msgData) {
                        if (msgData.containsKey("question") && !msgData.getUtfString("question").equals("")) {
                            content = msgData.getUtfString("question");

                            Map<String, String> contentMap = new HashMap<String, String>();
                            contentMap.put("msg", content);
                            // The mere presence of imgFlag marks the question as an image,
                            // whatever its value.
                            if (msgData.containsKey("imgFlag"))
                                contentMap.put("imgFlag", "1");
                            if (null != chatActivity) {
                                chatActivity.refreshMsgListFromClient(contentMap);
                            }
                            if (null != chatFragment) {
                                chatFragment.refreshMsgListFromClient(contentMap);
                            }
                        }
                        if (msgData.containsKey("msg") &&
                                !msgData.getUtfString("msg").equals("")) {
                            content = msgData.getUtfString("msg");
                            timeStamp = msgData.getLong("timeMillis");
                            // An answer without timeMillis gets the current time, because
                            // timeStamp is unboxed into the row by Long.toString and must not be
                            // null.
                            if (timeStamp == null) {
                                timeStamp = System.currentTimeMillis();
                            }
                            // commentStatus encodes the rating state. It is 0 when the answer is
                            // not faq or alicekm has no type, 1 for a faq answer not yet rated, 2
                            // for liked (isLike "1") and 3 for disliked (isLike "2"). For example,
                            // alicekm {type:"faq", isLike:"2"} gives "3", and {type:"faq"} gives
                            // "1".
                            commentStatus = "0";
                            if (msgData.containsKey("alicekm")) {
                                ResponseData commentData = msgData.getJsonObject("alicekm");
                                if (commentData.containsKey("type")) {
                                    if (commentData.getUtfString("type").equals("faq")) {
                                        if (commentData.containsKey("isLike")) {
                                            String isLike = commentData.getUtfString("isLike");
                                            if (isLike.equals("1")) {
                                                //满意
                                                commentStatus = "2";
                                            } else if (isLike.equals("2")) {
                                                //不满意
                                                commentStatus = "3";
                                            } else {
                                                //faq还未评价
                                                commentStatus = "1";
                                            }
                                        } else {
                                            //faq还未评价
                                            commentStatus = "1";
                                        }
                                    } else {
                                        //不是faq的答案
                                        commentStatus = "0";
                                    }
                                }
                            }

                            // The link fields are reset for every entry, so values from an earlier
                            // message never carry over when url or url2 is absent.
                            urlTitle = "";
                            urlContent = "";
                            url2Title = "";
                            url2Content = "";
                            url2Type = "";
                            url2Id = "";
                            ResponseData urlData = msgData.getJsonObject("url");
                            if (null != urlData) {
                                urlTitle = urlData.getUtfString("title");
                                urlContent = urlData.getUtfString("content");
                            }
                            ResponseData url2Data = msgData.getJsonObject("url2");
                            if (null != url2Data) {
                                url2Title = url2Data.getUtfString("title");
                                url2Content = url2Data.getUtfString("content");
                                url2Type = url2Data.getUtfString("type");
                                url2Id = url2Data.getUtfString("id");
                            }
                            // Actions and replies are joined with "|" in the same order, so
                            // position k in one string pairs with position k in the other. For
                            // example, [{action:"a",reply:"x"},{action:"b",reply:"y"}] gives "a|b"
                            // and "x|y". Separators are placed by index, so a null last entry
                            // leaves a trailing "|".
                            StringBuilder actionStrBuilder = new StringBuilder();
                            actionStr = "";
                            StringBuilder replyStrBuilder = new StringBuilder();
                            replyStr = "";
                            List<ResponseData> actionArr = msgData.getJsonArray("actions");
                            if (null != actionArr) {
                                for (int j = 0; j < actionArr.size(); j++) {
                                    ResponseData actionData = actionArr.get(j);
                                    if (null != actionData) {
                                        actionStrBuilder.append(actionData.getUtfString("action"));
                                        if (j != actionArr.size() - 1) {
                                            actionStrBuilder.append("|");
                                        }
                                        replyStrBuilder.append(actionData.getUtfString("reply"));
                                        if (j != actionArr.size() - 1) {
                                            replyStrBuilder.append("|");
                                        }
                                    }
                                }
                            }
                            actionStr = actionStrBuilder.toString();
                            replyStr = replyStrBuilder.toString();

                            // The row uses the same keys as CBPlayerSendMsgCommand builds, except
                            // for replyType and question.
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

                            if (null != chatActivity) {
                                chatActivity.refreshMsgListFromServr(contentMap);
                            }
                            if (null != chatFragment) {
                                chatFragment.refreshMsgListFromServr(contentMap);
                            }
                        }
                    }
                }
            }

            //需要评价时转入评价界面
            if (ElvaServiceController.getInstance().isEvaluationFlag()) {
                // When the controller reports evaluation pending, goShowVip is raised on both
                // views before the timestamp is stored and onConversationShowClick(null) switches
                // the screen.
                if (null != chatActivity) {
                    chatActivity.goShowVip = true;
                }
                if (null != chatFragment) {
                    chatFragment.goShowVip = true;
                }
                ElvaData.getInstance().setGMChatTimeStamp(Long.toString(chatTimestamp));
                if (null != chatActivity)
                    chatActivity.onConversationShowClick(null);
                if (null != chatFragment)
                    chatFragment.onConversationShowClick(null);

            }
        }
    }

}

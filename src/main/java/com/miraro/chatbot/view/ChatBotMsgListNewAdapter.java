/*
 * Feeds a ListView of chat messages, turning each ChatMsg into a freshly built row view chosen by
 * its direction; bot and agent rows are built by the nested LeftView. Taps on those rows go
 * through three static helpers to whichever chat screen the context points to: the
 * ChatMainActivity itself, or otherwise the ChatMainFragment registered with ChatServiceActivity.
 * Quick replies go to the local bot or the server depending on AIBotManager.isLocalGetData. Links
 * and form cards open FAQ or web screens, and like/dislike votes are sent as CBCommentCommand
 * requests through NetController.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.net.command.CBCommentCommand;
import com.miraro.chatbot.utils.BitmapScale;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.view.AbstractMsgView;
import com.miraro.chatbot.view.view.EvaluationView;
import com.miraro.chatbot.view.view.MiddleView;
import com.miraro.chatbot.view.view.RightView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Rows of the chat list, one per message by its direction: 0 the user (RightView), 1 the bot or
 * the agent (LeftView below), 2 an announcement (MiddleView), 10 a rating request
 * (EvaluationView). The context must be the Activity showing the list: ChatMainActivity, or the
 * help centre whose chat page is the registered ChatMainFragment.
 */
public class ChatBotMsgListNewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so the caller's changes show once the adapter is notified.
     */
    private List<ChatMsg> msgList;

    public ChatBotMsgListNewAdapter(Context context, List<ChatMsg> msgList) {
        this.context = context;
        this.msgList = msgList;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView assume a list, since they are only
        // asked for positions below getCount.
        return msgList == null ? 0 : msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when messages are inserted above.
        return position;
    }

    /**
     * Every row is built anew and convertView is not reused: the row views inflate in their
     * constructor, and EvaluationView adds its options again on each getView().
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsg msg = msgList.get(position);
        // Direction 1 and any value other than 0, 2 or 10 become a LeftView.
        switch (msg.getDirect()) {
            case 0:
                return new RightView(context, msg).getView();
            case 2:
                return new MiddleView(context, msg).getView();
            case 10:
                return new EvaluationView(context, msg).getView();
            default:
                return new LeftView(context, msg).getView();
        }
    }

    /**
     * A quick reply: answered by the local bot when it is in use, else sent to the server.
     */
    private static void sendAction(Context context, String text) {
        if (context instanceof ChatMainActivity) {
            ChatMainActivity activity = (ChatMainActivity) context;
            // A local bot answers through replyActionMsg; otherwise sendActionMsg sends the text
            // to the server.
            if (AIBotManager.isLocalGetData) {
                activity.replyActionMsg(text);
            } else {
                activity.sendActionMsg(text);
            }
            return;
        }
        // With a context that is not ChatMainActivity and no fragment registered, the tap does
        // nothing.
        ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
        if (fragment != null) {
            if (AIBotManager.isLocalGetData) {
                fragment.replyActionMsg(text);
            } else {
                fragment.sendActionMsg(text);
            }
        }
    }

    /**
     * The answer's link opens as an FAQ from the bot; an FAQ page link (its "faqid" parameter)
     * shows the stored FAQ, any other link is loaded as is.
     */
    private static void openLink(Context context, String url) {
        String faqId = "";
        try {
            // A link carrying "?faqid=123" gives "123"; without the parameter faqId stays "".
            String id = Uri.parse(url).getQueryParameter("faqid");
            if (id != null) {
                faqId = id;
            }
        } catch (Exception e) {
            Log.e("ChatBotMsgListNewAdapter", "unreadable link: " + url);
        }
        // Routed the same way as sendAction: the activity first, then the registered fragment,
        // otherwise ignored.
        if (context instanceof ChatMainActivity) {
            ((ChatMainActivity) context).displayFaq(faqId, url, "FromBot");
        } else if (ChatServiceActivity.getChatFragment() != null) {
            ChatServiceActivity.getChatFragment().displayFaq(faqId, url, "FromBot");
        }
    }

    /**
     * The form card (url2) opens in the SDK web screen with a plain GET.
     */
    private static void openForm(Context context, String url) {
        if (context instanceof ChatMainActivity) {
            ((ChatMainActivity) context).displayWebView(0, 90, 620, 853, url, "", 0);
        } else if (ChatServiceActivity.getChatFragment() != null) {
            ChatServiceActivity.getChatFragment().displayWebView(0, 90, 620, 853, url, "", 0);
        }
    }

    /**
     * Row of a bot or agent message: name, text or image, the answer's link and form card, its
     * quick replies, and the like/dislike of an FAQ answer.
     */
    private static class LeftView extends AbstractMsgView {

        private ImageView avatar;
        private TextView name;
        private TextView content;
        private ImageView image;
        private TextView url;
        private TextView url2;
        private LinearLayout actions;
        private LinearLayout comment;
        private TextView like;
        private TextView dislike;
        private TextView commentResult;
        private TextView feedback;

        LeftView(Context context, ChatMsg msg) {
            super(context, msg, "ab__msg_left");
        }

        /**
         * Ids are resolved by name on each call and searched in the row layout held by the
         * superclass.
         */
        private View find(String id) {
            return layout.findViewById(ResUtils.getId(context, "id", id));
        }

        /**
         * A missing name resolves to 0, for which getString throws Resources.NotFoundException.
         */
        private String string(String name) {
            return context.getString(ResUtils.getId(context, "string", name));
        }

        @Override
        protected void init() {
            avatar = (ImageView) find("ab__msg_left_avatar");
            name = (TextView) find("ab__msg_left_name");
            content = (TextView) find("ab__msg_left_content");
            image = (ImageView) find("ab__msg_left_img");
            url = (TextView) find("ab__msg_left_url");
            url2 = (TextView) find("ab__msg_left_url2");
            actions = (LinearLayout) find("ab__msg_left_actions");
            comment = (LinearLayout) find("ab__msg_left_comment");
            like = (TextView) find("ab__msg_left_like");
            dislike = (TextView) find("ab__msg_left_dislike");
            commentResult = (TextView) find("ab__msg_left_comment_result");
            feedback = (TextView) find("ab__msg_left_feedback");
        }

        @Override
        protected void process() {
            // Final copies so the anonymous listeners below can capture them.
            final Context ctx = context;
            final ChatMsg m = msg;
            name.setText(m.getName());
            // The avatar changes only when pic names an existing drawable; otherwise the layout's
            // default image stays.
            if (m.getPic() != null && !m.getPic().equals("")) {
                int picId = ResUtils.getId(ctx, "drawable", m.getPic());
                if (picId != 0) {
                    avatar.setImageResource(picId);
                }
            }

            // With imgFlag 1, contents holds an image URI, not text.
            if (1 == m.getImgFlag()) {
                content.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
                // Images are cached in memory and pass through BitmapScale with half the screen
                // width, 540 px on a 1080-pixel-wide screen.
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .preProcessor(new BitmapScale(dm.widthPixels / 2)).build();
                ImageLoader.getInstance().displayImage(m.getContents(), image, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The click handler is attached only once loading completes, so a tap
                        // before then, or after a failed load, does nothing.
                        image.setOnClickListener(new ChatClickListener(loadedImage, dm.widthPixels, dm.heightPixels,
                                m.getContents()));
                    }
                });
            } else {
                content.setText(m.getContents());
            }

            if (1 == m.getUrlFlag()) {
                // Each link needs its own flag of 1; otherwise the view keeps the layout's
                // visibility.
                showLink(url, m.getUrlTitle());
                url.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(ctx, m.getUrlContent());
                    }
                });
            }
            if (1 == m.getUrl2Flag()) {
                showLink(url2, m.getUrl2Title());
                url2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openForm(ctx, m.getUrl2Content());
                    }
                });
            }

            // Buttons show the action names; a tap sends the reply at the same position (the
            // action name when no reply is there).
            if (1 == m.getActionFlag() && m.getActionStr() != null) {
                // String.split drops trailing empty parts, so replies can be shorter than labels.
                String[] labels = m.getActionStr().split("\\|");
                String[] replies = m.getReplyStr() == null ? new String[0] : m.getReplyStr().split("\\|");
                float density = ctx.getResources().getDisplayMetrics().density;
                // 8 dp in pixels, for example 24 at density 3.0.
                int pad = (int) (8 * density);
                for (int i = 0; i < labels.length; i++) {
                    // With actionStr "Yes|No" and replyStr "yes please|", replies is {"yes
                    // please"}, so "Yes" sends "yes please" and "No" sends "No".
                    final String text = i < replies.length && !replies[i].equals("") ? replies[i] : labels[i];
                    TextView button = new TextView(ctx);
                    button.setText(labels[i]);
                    button.setTextColor(0xFF0D47A1);
                    button.setPadding(pad, pad / 2, pad, pad / 2);
                    // A missing drawable gives 0, which leaves the button without a background.
                    button.setBackgroundResource(ResUtils.getId(ctx, "drawable", "ab_msg_left_action"));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = pad / 2;
                    button.setLayoutParams(lp);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendAction(ctx, text);
                        }
                    });
                    // Each row is built anew, so appending without clearing never duplicates
                    // buttons.
                    actions.addView(button);
                }
                actions.setVisibility(View.VISIBLE);
            }

            // Comment status: 1 an FAQ answer not yet rated, 2 liked, 3 disliked. The server's
            // reply to the vote switches the message to 2 or 3 and refreshes the list.
            if (1 == m.getCommentStatus()) {
                // Only unrated answers get listeners; rated ones show a result text instead.
                comment.setVisibility(View.VISIBLE);
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vote("1");
                    }
                });
                dislike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vote("2");
                    }
                });
            } else if (2 == m.getCommentStatus() || 3 == m.getCommentStatus()) {
                // Status 2 shows the liked string and status 3 the disliked string.
                commentResult.setText(string(2 == m.getCommentStatus() ? "ab_msg_left_liked" : "ab_msg_left_disliked"));
                commentResult.setVisibility(View.VISIBLE);
            }

            // Feedback shows only with flag 1 and non-empty text.
            if (1 == m.getFeedbackFlag() && m.getFeedbackStr() != null && !m.getFeedbackStr().equals("")) {
                feedback.setText(m.getFeedbackStr());
                feedback.setVisibility(View.VISIBLE);
            }
        }

        private void showLink(TextView view, String title) {
            view.setText(title);
            // OR keeps the existing paint flags and adds the underline.
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            view.setVisibility(View.VISIBLE);
        }

        /**
         * @param isLike "1" like, "2" dislike; the message id is its numeric timeMillis
         */
        private void vote(String isLike) {
            try {
                // The buttons are disabled only after the request is handed over, so a message
                // whose id fails to parse leaves them active and is only logged.
                NetController.getInstance().sendClientRequest(new CBCommentCommand(isLike, msg.getMsgId()));
                like.setEnabled(false);
                dislike.setEnabled(false);
            } catch (NumberFormatException e) {
                Log.e("ChatBotMsgListNewAdapter", "message without a numeric id: " + msg.getMsgId());
            }
        }
    }
}

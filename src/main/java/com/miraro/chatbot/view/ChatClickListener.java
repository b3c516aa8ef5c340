package com.miraro.chatbot.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.PhotoView.PhotoView;

/**
 * Tap on a chat image: shows it in the chat screen's full-screen viewer (fullImage in rl2) and
 * hides the chat (rl1). A tap on the viewer closes it again (set up by the chat screen).
 */
public class ChatClickListener implements View.OnClickListener {

    private final Bitmap bitmap;

    /** Made once the row's image has loaded; the size and url are not needed for that bitmap. */
    public ChatClickListener(Bitmap bitmap, int screenW, int screenH, String url) {
        this.bitmap = bitmap;
    }

    @Override
    public void onClick(View v) {
        // A row in ChatMainActivity was inflated with that activity; otherwise it belongs to the
        // chat page (ChatMainFragment) of the help centre.
        Context c = v.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof ChatMainActivity) {
            ChatMainActivity activity = (ChatMainActivity) c;
            show(activity.fullImage, activity.rl1, activity.rl2);
        } else {
            ChatMainFragment fragment = ChatServiceActivity.getChatFragment();
            if (fragment != null) {
                show(fragment.fullImage, fragment.rl1, fragment.rl2);
            }
        }
    }

    private void show(PhotoView fullImage, RelativeLayout rl1, RelativeLayout rl2) {
        if (fullImage == null || rl1 == null || rl2 == null) {
            return;
        }
        fullImage.setImageBitmap(bitmap);
        rl1.setVisibility(View.GONE);
        rl2.setVisibility(View.VISIBLE);
        fullImage.setVisibility(View.VISIBLE);
    }
}

/*
 * Drives image messages through ChatMainActivity under Robolectric, against the server object that
 * SdkTestBase provides. open starts a bot or GM chat and sets the controller and chat fields that
 * every other helper reads. pick answers the album intent with a file or content Uri. localRow
 * watches the new row's overlay reach 101 and then show the image. uploaded reads back the
 * server's copy and builds its URL, and sent checks that the chat command carried that URL with
 * imgFlag 1. leave tears the activity down after each test, and also between the two opens of the
 * GM history test.
 */
package com.miraro.chatbot.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.SdkTestBase;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ProcessImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Recorder;

/** Images in the chat as the SDK opens it: album pick, upload with progress, image message, full-screen view. */
@RunWith(RobolectricTestRunner.class)
public class ChatImageTest extends SdkTestBase {

    ActivityController<ChatMainActivity> controller;
    ChatMainActivity chat;

    /** The bot chat (showElva) or the GM chat (showConversation), on a device with storage the user let the app write. */
    void open(boolean gm, String gmButton) {
        // The command and request logs are cleared after initSdk, so records made during init
        // never satisfy the await and get checks made later in a test.
        initSdk();
        server.commands().clear();
        server.requests().clear();
        // showConversation asks for the GM chat and showElva for the bot chat; gmButton "1" is
        // what lets the switching test find the GM button visible, and "0" is used where no GM
        // button is wanted.
        if (gm) {
            ELvaChatServiceSdk.showConversation();
        } else {
            ELvaChatServiceSdk.showElva(gmButton);
        }
        // The activity is built from nextStarted(), the intent the SDK call above is expected to
        // have started, so it receives the same extras the SDK put there.
        controller = Robolectric.buildActivity(ChatMainActivity.class, nextStarted()).setup();
        chat = controller.get();
        // Uploads and chat commands go over the MQTT session, so nothing is picked until NetMQTT
        // reports the login answered.
        waitFor("login answered", () -> NetMQTT.getInstance().getHaveLogin());
        // External storage is mounted and writable before any pick, because a large image is first
        // copied to an ElvaUploadImg directory, as the large-image test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void leave() {
        // controller stays null when open never reached buildActivity, and then there is nothing
        // to leave.
        if (controller != null) {
            leaveChat(controller);
        }
    }

    View view(View parent, String id) {
        // ResUtils.getId resolves the view id from its resource name, so layouts are addressed by
        // name strings such as "ab__msg_list".
        return parent.findViewById(ResUtils.getId(chat, "id", id));
    }

    ListView list() {
        return (ListView) view(chat.getWindow().getDecorView(), "ab__msg_list");
    }

    ChatMsg row(int index) {
        return (ChatMsg) list().getAdapter().getItem(index);
    }

    /** A real PNG; noise makes it big (1000 x 800 is over 2000 kB). */
    static byte[] png(int w, int h) throws Exception {
        return png(w, h, false);
    }

    /** With blackAndWhite each colour is 0 or 255: the noise that stays biggest as a quality 10 JPEG. */
    static byte[] png(int w, int h, boolean blackAndWhite) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seed 1 makes the noise identical on every run; i % w and i / w walk the pixels row by
        // row.
        Random noise = new Random(1);
        for (int i = 0; i < w * h; i++) {
            // In black-and-white mode the mask keeps the lowest bit of each channel and
            // multiplying by 0xff turns each 1 into 255 with no carry, e.g. 0x010001 * 0xff =
            // 0xff00ff.
            img.setRGB(i % w, i / w, blackAndWhite ? (noise.nextInt() & 0x010101) * 0xff : noise.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so random noise barely compresses: 1000 x 800 x 3 bytes is 2.4 MB of
        // pixels, which keeps the file above the 2000 kB that the large-image test asserts.
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    Uri file(byte[] bytes) throws Exception {
        // A fixed name in the app's files directory, so each call overwrites the previous
        // pick.png.
        File file = new File(chat.getFilesDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return Uri.fromFile(file);
    }

    /** Taps the album button and answers the picker with the Uri; returns the index of the new row. */
    int pick(Uri uri) {
        // Rows are appended at the end, so the count before the click is the index the new image
        // row takes.
        int before = list().getAdapter().getCount();
        view(chat.getWindow().getDecorView(), "ab__open_album").performClick();
        Intent asked = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        // Delivers RESULT_OK with the Uri as data to the activity's onActivityResult, the way a
        // gallery picker would.
        shadowOf(chat).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        return before;
    }

    /** The local row: its overlay counts the progress up to done (101), then it shows the image; returns the image. */
    ProcessImageView localRow(int index) {
        assertEquals(1, row(index).getImgFlag());
        assertTrue(row(index).getContents(), row(index).getContents().startsWith("file://"));
        // getView with a null convertView inflates a fresh row, so the checks see a view bound
        // from the current ChatMsg.
        View row = list().getAdapter().getView(index, null, list());
        ProcessImageView image = (ProcessImageView) view(row, "ab__upload_img");
        assertEquals(View.VISIBLE, image.getVisibility());
        // At the first bind the overlay must still show a progress value, 0 to 100; only
        // afterwards does it reach 101, which marks it done.
        assertTrue("progress drawn", progress(image) <= 100);
        waitFor("progress done", () -> progress(image) == 101);
        shown(image);
        // Once done, the progress indicator beside the image is hidden.
        assertEquals(View.GONE, view(row, "upload_image_prog").getVisibility());
        return image;
    }

    static int progress(ProcessImageView image) {
        // Reads the private progress field of the view by reflection.
        return ReflectionHelpers.<Integer>getField(image, "progress");
    }

    static void shown(ProcessImageView image) {
        // Both conditions are needed: the drawable proves the image loaded, and the click listener
        // is what opens the full-screen viewer in the first test.
        waitFor("image shown", () -> image.getDrawable() != null && image.hasOnClickListeners());
    }

    /** The stand-in got the file; returns the URL it answered with. */
    String uploaded(byte[] bytes) throws Exception {
        // Waits up to 20000 ms for the upload request; await gives null when none arrived, hence
        // the assertNotNull.
        Recorder.Entry upload = server.requests().await("/elva/api/upload", 20000);
        assertNotNull(upload);
        // Callers pass null when the app re-encodes the image, since the stored bytes then differ
        // from the picked ones.
        if (bytes != null) {
            assertArrayEquals(bytes, server.getUpload(upload.get("file")));
        }
        // The URL is rebuilt as base URL + /uploads/ + the file name the request recorded, which
        // is what the app must put in the message.
        return server.getBaseUrl() + "/uploads/" + upload.get("file");
    }

    /** The chat message the screen sent on the given command carries the URL as an image. */
    static void sent(String cmd, String url) throws Exception {
        // Only the first command on cmd is checked; recorded fields are strings, so imgFlag is
        // compared as "1".
        waitFor(cmd, () -> !server.commands().get(cmd).isEmpty());
        Recorder.Entry sent = server.commands().get(cmd).get(0);
        assertEquals(url, sent.get("msg"));
        assertEquals("1", sent.get("imgFlag"));
    }

    @Test
    public void uploadAnImageInTheBotChatAndViewItFullScreen() throws Exception {
        open(false, "0");
        // A 40 x 30 image is 3600 bytes of pixels, far under the limit, so it is uploaded
        // unchanged and compared byte for byte.
        byte[] bytes = png(40, 30);
        int index = pick(file(bytes));
        ProcessImageView image = localRow(index);
        sent("alice.message.chat", uploaded(bytes));
        // index + 2 rows: the image row at index, then the bot's reply to it.
        waitFor("bot's answer", () -> list().getAdapter().getCount() == index + 2);
        assertEquals(server.faq().text("en", "image_ack"), row(index + 1).getContents());

        // a tap on the image opens the full-screen viewer, a tap on the viewer closes it
        image.performClick();
        // A tap shows the full-screen layout rl2 with fullImage and hides rl1, and the viewer must
        // already hold a drawable.
        assertEquals(View.VISIBLE, chat.rl2.getVisibility());
        assertEquals(View.VISIBLE, chat.fullImage.getVisibility());
        assertEquals(View.GONE, chat.rl1.getVisibility());
        assertNotNull(chat.fullImage.getDrawable());
        // A down and an up 50 ms apart at the same point form a tap; they are dispatched to
        // fullImage itself, whose touch handling closes the viewer.
        long t = SystemClock.uptimeMillis();
        chat.fullImage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chat.fullImage.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.GONE, chat.rl2.getVisibility());
        assertEquals(View.GONE, chat.fullImage.getVisibility());
        assertEquals(View.VISIBLE, chat.rl1.getVisibility());
    }

    @Test
    public void uploadAnImageInTheGmChatThenSeeItFromTheServer() throws Exception {
        open(true, null);
        byte[] bytes = png(40, 30);
        Uri picked = Uri.parse("content://gallery.app/images/7");
        // A content Uri has no file behind it, so the app has to read the image through the
        // content resolver, where these bytes are registered.
        shadowOf(chat.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        int index = pick(picked);
        localRow(index);
        String url = uploaded(bytes);
        sent("chat.private", url);

        // back in the GM chat, the sent message comes with the history and shows the image at its URL
        leave();
        open(true, null);
        int last = list().getAdapter().getCount() - 1;
        assertEquals(url, row(last).getContents());
        assertEquals(1, row(last).getImgFlag());
        shown((ProcessImageView) view(list().getAdapter().getView(last, null, list()), "ab__upload_img"));
        // The request path is the URL with the base URL cut off, which proves the row's image was
        // fetched from the server.
        assertTrue("fetched from the stand-in", !server.requests().get(url.substring(server.getBaseUrl().length())).isEmpty());
    }

    @Test
    public void aLargeImageIsSentAsASmallJpeg() throws Exception {
        open(false, "0");
        byte[] bytes = png(1000, 800);
        assertTrue(bytes.length > 2000 * 1000);
        int index = pick(file(bytes));
        String local = row(index).getContents().substring("file://".length());
        assertTrue(local, local.contains("/ElvaUploadImg/"));
        localRow(index);
        String url = uploaded(null);
        // The stored name is the last path segment of the URL.
        byte[] got = server.getUpload(url.substring(url.lastIndexOf('/') + 1));
        // The upload fits the 2000 * 1000 byte limit, and its first two bytes are the JPEG
        // start-of-image marker 0xFF 0xD8; & 0xff turns the signed bytes into 0 to 255 before the
        // shift.
        assertTrue(got.length <= 2000 * 1000);
        assertEquals("JPEG", 0xffd8, (got[0] & 0xff) << 8 | got[1] & 0xff);
        sent("alice.message.chat", url);
        // Binding the row again after the upload is when the local copy has to be gone.
        list().getAdapter().getView(index, null, list()); // the row shown again after the upload
        assertFalse("local copy removed", new File(local).exists());
    }

    @Test
    public void anImageStillOverTheLimitAsAJpegIsSentAfterOneReEncode() throws Exception {
        open(false, "0");
        // 3999 x 3500 = 13,996,500 pixels of 0-or-255 noise.
        int index = pick(file(png(3999, 3500, true))); // 14 Mpx, kept at full size by the re-encode
        localRow(index);
        String url = uploaded(null);
        byte[] got = server.getUpload(url.substring(url.lastIndexOf('/') + 1));
        // Still above the limit after re-encoding, yet the image is uploaded and sent: the test
        // requires a single re-encode, not repeated attempts.
        assertTrue(got.length > 2000 * 1000);
        assertEquals("JPEG", 0xffd8, (got[0] & 0xff) << 8 | got[1] & 0xff);
        sent("alice.message.chat", url);
    }

    @Test
    public void switchingToTheGmChatDuringTheUploadStillSendsToTheBot() throws Exception {
        open(false, "1");
        View gm = view(chat.getWindow().getDecorView(), "ab__btn_conversation");
        // The GM button shows only after the session allows it, so the test waits before using it.
        waitFor("GM button", () -> gm.getVisibility() == View.VISIBLE);
        int index = pick(file(png(40, 30)));
        assertEquals(1, row(index).getImgFlag());
        // Switching here must not change where the pending image goes.
        gm.performClick(); // before the upload's result reaches the screen
        assertTrue(chat.isShowConversation);
        sent("alice.message.chat", uploaded(null));
        // The image message still goes to the bot as alice.message.chat, and no chat.private is
        // sent, although the screen now shows the GM chat.
        assertTrue(server.commands().get("chat.private").isEmpty());
    }
}

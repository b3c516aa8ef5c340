/*
 * Runs a support chat screen in one of four modes chosen by the showType extra: the bot chat list
 * (0), a single FAQ web page (1), an FAQ list page (2) or the GM conversation (3). onCreate copies
 * user fields from the intent extras into the shared UserInfo, then showMainScreen picks the mode,
 * and each of the four modes first runs initView to bind the widgets. Typed text goes through
 * NetController either to the local bot (AIBotManager), to the bot server (CBPlayerSendMsgCommand)
 * or to the GM channel (CBConversationCommand). Incoming rows arrive through the public refresh
 * methods, which post to the UI thread and append ChatMsg rows to msgDataList or
 * conversationDataList. refreshConversationFlag sets isShowConversation to choose which list is
 * live, and each list refresh method rebuilds its adapter only while its own list is live. Image
 * uploads pass through onActivityResult, an optional storage permission request, uploadPicture and
 * an upload thread that reports back through getUploadResult.
 */
package com.miraro.chatbot;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.PhotoView.PhotoView;
import com.miraro.chatbot.adapter.ABFaqAdapter;
import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.RunTask;
import com.miraro.chatbot.core.sfsapi.UploadTask;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.net.command.CBConversationCommand;
import com.miraro.chatbot.net.command.CBEvaluationCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.CBPlayerSendMsgCommand;
import com.miraro.chatbot.reward.ABPopManager;
import com.miraro.chatbot.reward.CBReadBalanceRewardCommand;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.ABLogoutCommentTypeUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.NetWorkStateReceiver;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance registers itself with ChatServiceActivity in onCreate and unregisters in onDestroy
 * only while it is still the registered one, so outside code reaching the chat screen through that
 * registry gets the live instance.
 */
public class ChatMainActivity extends Activity {

    private WebView mWebView;
    /**
     * True while webviewContainer is on screen; exitActivity reads it to choose between closing a
     * page and leaving, and refreshConversationFlag ignores the unread state (3) while it is true.
     */
    private boolean isWebViewOpen = false;
    /**
     * Set by the FAQ page modes (1 and 2), where the web page is the screen itself; exitActivity
     * then does not treat back as closing an embedded page over the chat.
     */
    private boolean isDirectShowFAQ = false;
    private ProgressBar webProgress;
    private ImageButton manuButton;
    private LinearLayout actionBarTop;
    public RelativeLayout webviewContainer;
    public ListView msgListView;
    private ImageButton msgShowButton;
    private TextView conversationShowButton;
    private ImageButton sendButton;
    private ImageButton uploadImgButton;
    private ImageButton wordVoiceImgButton;
    private EditText contentEditText;
    private TextView mainTitle;

    /**
     * msgDataList holds the bot chat rows and conversationDataList the GM rows; rows are only
     * appended at the end, and each refresh hands the whole list to a new adapter.
     */
    private ArrayList<ChatMsg> msgDataList = new ArrayList<ChatMsg>();
    private ArrayList<ChatMsg> conversationDataList = new ArrayList<ChatMsg>();

    /**
     * The '|'-separated pieces of the last actionStr and replyStr received in an incoming row;
     * every send and every action pick clears both.
     */
    private ArrayList<String> actionList = new ArrayList<String>();
    private ArrayList<String> replyList = new ArrayList<String>();

    /**
     * Set by refreshConversationFlag(3) and cleared when the GM list is opened; while true, a
     * positive unread count lets the red dot show next to the GM button.
     */
    private boolean isFlick = false;// 闪烁标记

    private String faqId = "";
    private boolean isShowFAQMode = false;
    private String player_elva_pic = "default_player_elva";

    /**
     * mUploadMessage serves the single-Uri openFileChooser callbacks used before API 21 and
     * mFilePathCallback serves onShowFileChooser on API 21 and up; onActivityResult answers the
     * pending one once and then sets it to null.
     */
    private ValueCallback mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private final static int FILE_CHOSE_RESULT_CODE = 1111;
    private final static int VOICE_RECOGNITION_REQUEST_CODE = 2222;

    /**
     * Path of the picked gallery image, set in case 1 of onActivityResult and read by
     * uploadPicture, which sets it back to null after a send.
     */
    private String imageAbsolutePath;
    /**
     * The gallery result held while the storage permission request (code 100) is pending;
     * onRequestPermissionsResult replays it after a grant and then clears it.
     */
    private Intent pickResult;
    private boolean uploadToConversation;// the channel whose list shows the image being uploaded

    private int showType = 0;// 0为聊天界面（默认），1url单FAQ页面，2FAQlist页面，3GM Chat界面
    protected Bundle bundle;
    private boolean canVoice;
    private boolean wordVoice;
    public boolean goShowVip;
    public boolean isShowConversation = false;//true :显示GM，false : 不显示GM
    public boolean conversationType = false;//true : Elva->GM，false : GM->Elva
    public boolean isShowConversationBtn = false;//true : EVA显示Maggie按钮，false : EVA不显示Maggie按钮
    /**
     * When true, back closes the web page at once instead of stepping back through its history;
     * exitActivity resets it to false when the page closes.
     */
    private boolean isShowForm = false;// 是否显示form表单
    public PhotoView fullImage;
    public RelativeLayout rl1;
    public RelativeLayout rl2;

    NetWorkStateReceiver netWorkStateReceiver;
    /**
     * Set when a WebView file chooser returns and cleared when a gallery pick is cancelled or the
     * activity is destroyed; onResume keeps the GM button hidden while it is true in chat mode.
     */
    private boolean isShowWebview;
    private ImageView iv_reddot_alert;
    private boolean isAIBotLogin;
    /**
     * Static, so it is shared by every instance; while true, showConversation does nothing.
     * exitActivity sets it back to false when leaving the GM view.
     */
    public static boolean isShowReqForm = false;
    private List<Faq> faqList = new ArrayList<Faq>();
    private ElvaDbData elvaDbData;
    private ListView listView;
    private ABFaqAdapter adapter;
    /**
     * Length of the FAQ title last copied into the input; alertFaqInfo skips the search when the
     * text has exactly this length, so picking a suggestion does not reopen the list.
     */
    private int inputEditLength;
    /**
     * Static count pushed to ElvaData as the unread count whenever the GM view is opened, whether
     * at start-up in mode 3 or through onConversationShowClick.
     */
    public static int cs_message_count;
    private ImageView iv_conversation_reward;
    /**
     * Size of conversationDataList when the last evaluation was sent; setNeedElvaOpenValue
     * compares the current size against it to find rows that came after the rating.
     */
    private int conversationDataListSize = 0;
    private boolean isSuccessEvaluateSubmit;
    /**
     * True only when the activity started directly in GM mode (3); setConversationEvaluation then
     * stays in the GM view instead of switching back to the bot list.
     */
    private boolean isOnlyVip;
    /**
     * The order is fixed: requestWindowFeature and the fullscreen flag must come before
     * setContentView, since a window feature cannot be requested once content is set;
     * super.onCreate is called right after the layout is in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.o().out1("ChatMainActivity onCreate()1");
        // With no extras there is nothing to show: the base class is still created, then the
        // activity closes.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A copy of the extras is kept in the bundle field because showMainScreen reads faqId
            // from it later, including when showMainScreen runs again from
            // onRequestPermissionsResult.
            bundle = new Bundle(extras);
            if (null != bundle) {
                if (bundle.containsKey("showType")) {
                    showType = bundle.getInt("showType");
                } else {
                    showType = 0;
                }

                UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
                String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                // Fallbacks for the fields below: userId falls back to the device id, serverId to
                // "-1" and userName to "anonymous", each used only when the stored UserInfo value
                // is null or empty.
                String userId = "";
                if (userInfo != null && userInfo.getUserId() != null && !userInfo.getUserId().equals(""))
                    userId = userInfo.getUserId();
                else
                    userId = deviceId;
                String serverId = "-1";
                if (userInfo != null && userInfo.getServerId() != null && !userInfo.getServerId().equals(""))
                    serverId = userInfo.getServerId();
                String userName = "anonymous";
                if (userInfo != null && userInfo.getUserName() != null && !userInfo.getUserName().equals(""))
                    userName = userInfo.getUserName();
                // Only the chat (0) and GM (3) modes overwrite the shared UserInfo; each field
                // takes the extra when its key is present, otherwise the fallback computed above,
                // so a key present with a null value stores null.
                if (3 == showType || 0 == showType) {
                    if (bundle.containsKey("userName")) {
                        userInfo.setUserName(bundle.getString("userName"));
                    } else {
                        userInfo.setUserName(userName);
                    }
                    // The picture name is always reset to the value held in player_elva_pic,
                    // whatever the extras contain.
                    userInfo.setUserPic(player_elva_pic);
                    if (bundle.containsKey("userId")) {
                        userInfo.setUserId(bundle.getString("userId"));
                    } else {
                        userInfo.setUserId(userId);
                    }
                    if (bundle.containsKey("serverId")) {
                        userInfo.setServerId(bundle.getString("serverId"));
                    } else {
                        userInfo.setServerId(serverId);
                    }
                    if (bundle.containsKey("customData")) {
                        userInfo.setCustomData(bundle.getString("customData"));
                    } else {
                        userInfo.setCustomData("");
                    }
                    if (bundle.containsKey("parseId")) {
                        userInfo.setParseId(bundle.getString("parseId"));
                    } else {
                        userInfo.setParseId("");
                    }
                    // The remote conversation switch is taken from the extras only in chat mode
                    // and defaults to "0"; isShowConversation() treats only the exact string "1"
                    // as on.
                    if (0 == showType) {
                        if (bundle.containsKey("showConversationFlag")) {
                            userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
                        } else {
                            userInfo.setShowConversationFlag("0");
                        }

                    }
                }
                Log.o().out1("ChatMainActivity onCreate() getParams ok");
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
                setContentView(ResUtils.getId(ChatMainActivity.this, "layout", "ab__main_message"));
                Log.o().out1("ChatBotActivity onCreate1.1");
                super.onCreate(savedInstanceState);
                Log.o().out1("ChatBotActivity onCreate1.2");
                // The universal image loader singleton is initialised here with its default
                // configuration for this context before any view is built.
                ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(ChatMainActivity.this);
                ImageLoader.getInstance().init(configuration);
                // Registers this instance as the chat activity that ChatServiceActivity returns;
                // onDestroy removes it only when the registry still points at this instance.
                ChatServiceActivity.setChatActivity(ChatMainActivity.this);
                NetController.getInstance().init();
                if (Build.VERSION.SDK_INT >= 23) {
                }
                showMainScreen();
                Log.o().out1("hasWriteContactsPermission 6");
            } else
                Log.o().out1("ChatMainActivity onCreate() bundle = null");
        } else {
            Log.o().out1("ChatMainActivity onCreate() extras = null");
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    /**
     * Dispatches on showType: 0 chat, 1 single FAQ page, 2 FAQ list page, 3 GM conversation. Any
     * other value builds nothing, because no branch runs initView. onRequestPermissionsResult
     * calls this again for request code 1.
     */
    private void showMainScreen() {
        switch (showType) {
            case 0:
                showChatView();
                break;
            case 1:
                isShowFAQMode = true;
                // Mode 1 asks for the FAQ url built from the faqId extra ("" when it is missing).
                faqId = bundle.getString("faqId", faqId);
                showWebView(faqId);
                break;
            case 2:
                showListView();
                break;
            case 3:
                showConversationView();
                break;
            default:
                break;
        }

    }

    /**
     * Builds the bot chat view: binds the widgets, forces mode 0, lets the local bot queue its
     * default reply when AIBotManager holds local data, then starts RunTask(0) on a new thread.
     */
    public void showChatView() {
        // 初始化控件
        initView();
        showType = 0;

        // 如果本地获取FAQ, 在这里设置Bot的回复为默认FAQ语句
        if (AIBotManager.isLocalGetData) {
            AIBotManager.replyDefaultActionData("");
        }

        // 使用非UI主线程执行网络加载
        RunTask task = new RunTask(0);
        Thread t = new Thread(task, "窗口一");
        t.start();

    }

    /**
     * Same start-up as showChatView but for the GM view: the static cs_message_count becomes the
     * unread count before the widgets are bound, and isOnlyVip records that the GM view is the
     * entry point, so finishing an evaluation does not fall back to the bot list.
     */
    public void showConversationView() {
        ElvaData.getInstance().setUnreadCountValue(cs_message_count);
        // 初始化控件
        initView();
        isOnlyVip = true;
        showType = 3;
        // 使用非UI主线程执行网络加载
        RunTask task = new RunTask(3);
        Thread t = new Thread(task, "窗口一");
        t.start();

    }

    /**
     * Loads the single-FAQ url that NetMQTT builds from faqId into the embedded WebView with a GET
     * (reqType 0 with empty args); back in this mode finishes the activity, because isShowFAQMode
     * and isWebViewOpen are both true.
     */
    public void showWebView(String faqId) {
        // 初始化控件
        initView();
        isDirectShowFAQ = true;

        // URL加载
        String faqUrl = NetMQTT.getSingleFAQUrl(faqId);
        Log.o().out1("Faqurl........................" + faqUrl);
        displayWebViewDirect(0, 90, 620, 853, faqUrl, "", 0);
    }

    /**
     * Loads the FAQ list url into the embedded WebView; since isDirectShowFAQ is set and
     * isShowFAQMode is not, back sends a type 1 logout and finishes instead of just closing the
     * page.
     */
    public void showListView() {
        // 初始化控件
        initView();
        isDirectShowFAQ = true;

        // URL加载
        String faqListUrl = NetMQTT.getFAQsUrl();
        Log.o().out1("FaqListUrl....................." + faqListUrl);
        displayWebViewDirect(0, 90, 620, 853, faqListUrl, "", 0);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Each of the four modes calls this before anything else; the later methods use the widget
        // fields it binds without checking them for null.
        Log.o().out1("showChatView");
        // 导航条控件的初始化
        mainTitle = (TextView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__main_title"));
        // The title shows the game name and falls back to the host app name only when the game
        // name is null.
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
            Log.o().out1(
                    "gamenamebuweikong shi: " + ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        } else {
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }

        // webview的初始化
        webviewContainer = (RelativeLayout) findViewById(ResUtils.getId(ChatMainActivity.this, "id",
                "ab__webview_container"));
        mWebView = (WebView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__webview_main"));
        webProgress = (ProgressBar) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__msg_web_progress"));
        webProgress.setVisibility(View.GONE);
        // Shows the progress bar while a page is below 80 percent and hides it from 80 upward,
        // changing visibility only on a switch; setWebView later replaces this client with
        // MyWebChromeClient.
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (80 <= progress) {
                    if (View.GONE != webProgress.getVisibility())
                        webProgress.setVisibility(View.GONE);
                } else {
                    if (View.VISIBLE != webProgress.getVisibility())
                        webProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        // 顶部多选action控件的初始化
        actionBarTop = (LinearLayout) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__action_bar_top"));
        // The top action bar starts empty; setActionButton keeps it hidden after each send and
        // each incoming reply.
        actionBarTop.removeAllViewsInLayout();

        // 消息显示列表控件的初始化
        msgListView = (ListView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__msg_list"));
        msgShowButton = (ImageButton) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__btn_msg"));
        // The message button, GM button, red dot and menu button all start hidden;
        // refreshConversationFlag, hideMainConversationShowButton and exitActivity decide later
        // when they appear.
        msgShowButton.setVisibility(View.GONE);
        conversationShowButton = (TextView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__btn_conversation"));

        iv_reddot_alert = (ImageView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "iv_reddot_alert"));

        iv_conversation_reward = (ImageView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "iv_conversation_reward"));
        iv_conversation_reward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the reward icon shows the popup and sends the read request straight
                // away, without waiting for a server reply; the popup comes first so the reply finds it.
                ABPopManager.getInstance().showReward(ChatMainActivity.this);
                CBReadBalanceRewardCommand cmd = new CBReadBalanceRewardCommand();
                NetController.getInstance().sendClientRequest(cmd);
            }
        });
        conversationShowButton.setVisibility(View.GONE);
        iv_reddot_alert.setVisibility(View.GONE);

        // form和导航条控件的初始化(右上角设置按钮)
        manuButton = (ImageButton) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__btn_manu"));
        manuButton.setVisibility(View.GONE);
        Log.o().out1("ChatBotActivity onCreate1.3");

        // 聊天界面底部按钮控件的初始化
        sendButton = (ImageButton) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__input_send_btn"));
        sendButton.setScaleType(ScaleType.CENTER_INSIDE);
        uploadImgButton = (ImageButton) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__open_album"));
        wordVoiceImgButton = (ImageButton) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__chat_word_voice"));
        // The voice button appears only when some activity answers ACTION_RECOGNIZE_SPEECH;
        // canVoice then lets setBottomArena bring it back after the input row has been hidden.
        if (isSpeechRecognitionActivityPresented()) {
            canVoice = true;
            wordVoiceImgButton.setVisibility(View.VISIBLE);
        } else {
            wordVoiceImgButton.setVisibility(View.GONE);
        }

        contentEditText = (EditText) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "ab__input_edit"));
        // The hint text is taken from resources in the user's chosen language held by ElvaData
        // rather than from the device locale.
        contentEditText.setHint(ResUtils.getResourcesByLocale(ChatMainActivity.this, ElvaData.getInstance().getUserLanguage(), ResUtils.getId(ChatMainActivity.this, "string", "question")));
        Log.o().out1("ChatBotActivity onCreate4");
        // charSequence is the text object handed to beforeTextChanged; the other two callbacks
        // read it instead of their own arguments.
        contentEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence charSequence;
            private boolean tooLong;

            public void afterTextChanged(Editable s) {
                try {
                    Context context = getApplicationContext();
                    // Warns with a centred toast and red text when the length passes
                    // ElvaData.getChatLength(); tooLong keeps the toast from repeating on later
                    // edits, and any length under 800 clears tooLong and sets the text back to
                    // black.
                    if (charSequence.length() > ElvaData.getChatLength() && !tooLong) {
                        Toast toast = Toast.makeText(context,
                                String.format(getString(ResUtils.getId(context, "string", "no_more_than_chars")), ElvaData
                                        .getChatLength()), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        contentEditText.setTextColor(Color.RED);
                        tooLong = true;
                    }
                    if (charSequence.length() < 800) {
                        tooLong = false;
                        contentEditText.setTextColor(Color.BLACK);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                charSequence = s;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit re-checks whether sending is allowed; in the bot views the text is
                // also passed to alertFaqInfo for FAQ suggestions, while the GM view does no
                // search.
                refreshSendButton();
                if (!s.equals("")) {
                    if (!isShowConversation) {  ///显示GM界面不搜索问题
                            alertFaqInfo(charSequence.toString());
                    }
                }
            }
        });

        // rl1, rl2 and fullImage form a full-screen image viewer: tapping the visible image shows
        // rl1 again and hides both rl2 and the image.
        rl1 = (RelativeLayout) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "rl_id1"));
        rl2 = (RelativeLayout) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "rl_id2"));
        fullImage = (PhotoView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "imageViewFull"));
        fullImage.enable();
        fullImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fullImage.getVisibility() == View.VISIBLE) {
                    rl1.setVisibility(View.VISIBLE);
                    rl2.setVisibility(View.GONE);
                    fullImage.setVisibility(View.GONE);
                }
            }
        });

        // FAQ suggestion parts: elvaDbData searches the stored FAQs, adapter draws the matches and
        // listView shows them next to the input.
        elvaDbData = new ElvaDbData();
        adapter = new ABFaqAdapter(ChatMainActivity.this);
        listView = (ListView) findViewById(ResUtils.getId(ChatMainActivity.this, "id", "lv_alert_faq"));
        // Picking a suggestion copies its title into the input with the cursor at the end, hides
        // the list and stores the title length in inputEditLength, so the text change that setText
        // fires does not start a new search.
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (faqList != null && faqList.size() > 0) {
                    Faq faq = faqList.get(position);
                    String title = faq.getTitle();
                    inputEditLength = title.length();
                    contentEditText.setText(title);
                    contentEditText.setSelection(inputEditLength);
                    listView.setVisibility(View.GONE);
                    faqList.clear();
                }
            }
        });
        // Sets the send button for the empty input, so it starts disabled.
        refreshSendButton();
    }

    /**
     * Runs on the UI thread. A non-empty text whose length differs from inputEditLength is
     * searched in the local FAQ store; matches are de-duplicated and cut to the top three before
     * they are shown, and no match or an empty text hides the list. Example: after picking a
     * 12-character title, any other 12-character text also skips the search.
     */
    private void alertFaqInfo(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception from the search or the adapter is printed, and the list stays as
                // it was.
                try{
                    if (!CommonUtils.isEmpty(msg) && msg.length() != inputEditLength) {
                        ABFaqAdapter.faqInputText = msg;
                        faqList = elvaDbData.getSearchFaqByMsg(msg);
                       if (faqList != null && faqList.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                           faqList = CommonUtils.removeDuplicate(faqList);
                           faqList = CommonUtils.showTopThreeInfo(faqList);
                            adapter.refresh(faqList);
                            listView.setAdapter(adapter);
                        } else {
                            listView.setVisibility(View.GONE);
                        }
                    } else {
                        listView.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * On each touch-down, hides the soft keyboard when the focused view is an EditText and the
     * touch falls outside it; the event then goes on to the normal dispatch. An exception during
     * dispatch is printed and the event is reported as not handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (isShouldHideInput(v, ev)) {
                    hideIMM();
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Back never takes the default finish path; exitActivity decides between stepping back in a
     * page, closing it, switching lists and leaving.
     */
    @Override
    public void onBackPressed() {
        Log.e("elva", "onBackPressed");
        exitActivity();
    }

    /**
     * The options menu can open only in single-FAQ mode, where isShowFAQMode is set; returning
     * false keeps it from showing, including when onManuClick asks for it.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!isShowFAQMode) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows a dialog with the message and a single positive button labelled btnMsg that runs
     * okListener.
     */
    private void showMessageOKCancel(String message, String btnMsg, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(ChatMainActivity.this)
                .setMessage(message)
                .setPositiveButton(btnMsg, okListener).create().show();
    }

    /**
     * Handles three request codes: 1 for the gallery pick started by onOpenAlbum,
     * FILE_CHOSE_RESULT_CODE for file inputs in the WebView and VOICE_RECOGNITION_REQUEST_CODE for
     * speech. onRequestPermissionsResult also calls it with code 1 and the kept pickResult once
     * storage permission is granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.o().out1("onActivityResult upload begin 1111,requestCode" + requestCode + ",resultCode" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        Uri imgUri, result;
        File imgfile = null;
        Log.o().out1("onActivityResult upload begin 222");
        if (resultCode == RESULT_OK) {
            Log.o().out1("onActivityResult upload begin 3333");
            switch (requestCode) {
                case 1:
                    Log.o().out1("onActivityResult upload 1");
                    // On API 23 and above, writing the compressed copy needs storage permission.
                    // Without it the pick is kept and permission is requested with code 100; a
                    // grant goes on with the kept pick.
                    if (Build.VERSION.SDK_INT >= 23 && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                        Log.o().out1("SDK 23  NO read or write External_storage permission！");
                        pickResult = data;
                        // When the system says a rationale should be shown, the permission request
                        // is made only after the user taps OK in the dialog; otherwise it is made
                        // straight away below.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessageOKCancel(getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")),
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23) {
                                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                            }
                                        }
                                    });
                            return;
                        }
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                        return;
                    }
                    // The content Uri is turned into a file path; a thrown error or a null path
                    // shows the no-upload toast and nothing is sent.
                    imgUri = data.getData();
                    try {
                        imageAbsolutePath = CommonUtils.getImageAbsolutePath(this, imgUri);
                    } catch (Exception e) {
                        Log.o().out1("getImageAbsolutePath Failed! ！");
                        Context context = getApplicationContext();
                        Toast SD_toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                        SD_toast.setGravity(Gravity.CENTER, 0, 0);
                        SD_toast.show();
                        break;
                    }
                    if (null == imageAbsolutePath) {
                        Context context = getApplicationContext();
                        Toast file_toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                        file_toast.setGravity(Gravity.CENTER, 0, 0);
                        file_toast.show();
                        break;
                    }
                    // On API 23 and up, external storage that is not mounted also stops the upload
                    // with the same toast.
                    if (Build.VERSION.SDK_INT >= 23 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Context context = getApplicationContext();
                        Toast SD_toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                        SD_toast.setGravity(Gravity.CENTER, 0, 0);
                        SD_toast.show();
                        break;
                    }
                    imgfile = new File(imageAbsolutePath);
                    // The size is compared in units of 1000 bytes with integer division. Example:
                    // a 3,500,000-byte file gives 3500, which is over 2000, so it is re-encoded; a
                    // 2,000,999-byte file gives exactly 2000 and is sent as is.
                    if (imgfile.length() / 1000 > 2000) {
                        uploadPicture(true);
                    } else {
                        uploadPicture(false);
                    }
                    break;
                // Hands the chosen files back to the page that asked, through the array callback
                // on API 21 and up or the single-Uri callback before that, then clears the
                // callback so it is not answered twice; isShowWebview tells onResume that a page
                // is showing.
                case FILE_CHOSE_RESULT_CODE:
                    isShowWebview = true;
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (mFilePathCallback == null) {
                            return;
                        }
                        mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                        mFilePathCallback = null;
                    } else {
                        if (null == mUploadMessage) {
                            return;
                        }
                        result = data.getData();
                        mUploadMessage.onReceiveValue(result);
                        mUploadMessage = null;
                    }
                    break;
                case VOICE_RECOGNITION_REQUEST_CODE:
                    // Only the first recognition result is used; it is appended to the text
                    // already typed, and the cursor moves to the end.
                    ArrayList<String> voices = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (voices != null && voices.size() > 0) {
                        StringBuffer sb = new StringBuffer(contentEditText.getText().toString());
                        sb.append(voices.get(0));
                        contentEditText.setText(sb.toString());
                        contentEditText.setSelection(sb.length());
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    // A cancelled gallery pick clears isShowWebview, so onResume goes back to
                    // deciding the GM button from its flags.
                    isShowWebview = false;
                    break;
                case FILE_CHOSE_RESULT_CODE:
                    isShowWebview = true;
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (mFilePathCallback == null) {
                            return;
                        }
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    } else {
                        if (null == mUploadMessage) {
                            return;
                        }
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens this app's details page in the system settings; when no activity handles that action,
     * the general list of installed apps is opened instead.
     */
    private void startAppSettings() {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the phone-state request: a denial clears the controller's permissionFlag,
            // and in either case the main screen is built afterwards.
            case 1:
                // An empty grantResults array, as from a cancelled request, counts as a denial
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "READ_PHONE_STATE ALLOWED", Toast.LENGTH_SHORT).show();
                } else {
                    ElvaServiceController.getInstance().permissionFlag = false;
                    Toast.makeText(this, "READ_PHONE_STATE Denied", Toast.LENGTH_SHORT).show();
                }
                showMainScreen();
                break;
            case 100:
                // A denial of the storage request (100) points the user to app settings. A grant
                // uploads the image picked before the request.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showMessageOKCancel(getString(ResUtils.getId(getApplicationContext(), "string", "permission_denied_message")),
                            getString(ResUtils.getId(getApplicationContext(), "string", "setting")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startAppSettings();
                                }
                            });
                } else if (grantResults.length > 0 && pickResult != null) {
                    // Replays the gallery result as if it had just arrived; with permission now
                    // held, case 1 goes on to the upload. pickResult is cleared afterwards so a
                    // later grant does not send it again.
                    onActivityResult(1, RESULT_OK, pickResult);
                    pickResult = null;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * With compress true, the image is decoded at reduced size and written as a low-quality JPEG.
     * With false, the picked file is sent as is.
     */
    private void uploadPicture(boolean compress) {
        File imageFile = null;
        if (compress) {
            Bitmap originImg = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills in the bounds (no bitmap is returned), so the sample
            // size can be worked out before any pixels are loaded.
            options.inJustDecodeBounds = true;
            originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
            Log.o().out1(" origin Bitmap  width==：" + options.outWidth + " height:::" + options.outHeight);

            // CommonUtils.caculateInSampleSize chooses the subsampling factor from the bounds and
            // a 2000 by 2000 target; ARGB_4444 stores two bytes per pixel instead of the four of
            // ARGB_8888.
            options.inSampleSize = CommonUtils.caculateInSampleSize(options, 2000, 2000);
            options.inPreferredConfig = Bitmap.Config.ARGB_4444;
            options.inJustDecodeBounds = false;
            try {
                originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
                // A file that cannot be decoded as an image shows the no-upload toast and nothing
                // is sent.
                if (null == originImg) {
                    Context context = getApplicationContext();
                    Toast file_toast = Toast.makeText(context, getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
                    file_toast.setGravity(Gravity.CENTER, 0, 0);
                    file_toast.show();
                    return;
                }
                Log.o().out1("compressed Bitmap ：width：：" + options.outWidth + "height:::" + options.outHeight
                        + "size:" + CommonUtils.getBitmapSize(originImg) / 1024 + "KB");
            } catch (OutOfMemoryError e) {
                Log.o().out1("OutOfMemoryErrorOutOfMemoryErrorOutOfMemoryErrorOutOfMemoryError");
                return;
            }

            Log.o().out1("onActivityResult upload 2");
            // The copy is named from the user id and the current time in milliseconds, so uploads
            // by one user get distinct names unless two fall in the same millisecond.
            String picName = ElvaServiceController.getInstance().getUserInfo().getUserId() + "_"
                    + Long.toString(System.currentTimeMillis());
            // The copy goes to an ElvaUploadImg folder on external storage; when that folder
            // cannot be created, the same folder name under the app's internal files directory is
            // used instead.
            String path = Environment.getExternalStorageDirectory() + "/ElvaUploadImg/";
            Log.o().out1("onActivityResult upload 3");
            File imagePath = new File(path);
            if (!imagePath.exists()) {
                imagePath.mkdir();
                if (!imagePath.exists()) {
                    path = getApplicationContext().getFilesDir() + "/ElvaUploadImg/";
                    imagePath = new File(path);
                    if (!imagePath.exists()) {
                        imagePath.mkdir();
                    }
                }
            }
            imageFile = new File(path, picName + ".png");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            originImg.compress(Bitmap.CompressFormat.JPEG, 10, baos); // 质量压缩方法，把压缩后的数据存放到baos中 (100表示不压缩，0表示压缩到最小)
            // A failed write prints the error and sends nothing; try-with-resources closes the
            // stream in both cases.
            try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                fos.write(baos.toByteArray());
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            // Without re-encoding, the picked file itself is sent and nothing is written to disk.
            imageFile = new File(imageAbsolutePath);
        }
        Log.o().out1("compressed imageFile ：length:" + imageFile.length() / 1000 + "KB");
        // A file sent as is that is over 2000 units is re-encoded first. A re-encoded copy is sent
        // whatever its size: another pass over the same original would give the same result.
        if (!compress && imageFile.length() / 1000 > 2000) {
            uploadPicture(true);
        } else {
            UploadTask task = new UploadTask(ChatMainActivity.this, imageFile);
            Thread t = new Thread(task, "窗口一");
            t.start();

            UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
            Map<String, String> contentMap = new HashMap<String, String>();
            contentMap.put("imgFlag", "1");
            contentMap.put("msg", "file://" + imageFile.getAbsolutePath());
            // The live channel is recorded now, so getUploadResult sends the finished url to the
            // same channel even if the user switches lists while the upload runs.
            uploadToConversation = isShowConversation;
            if (isShowConversation) {
                showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            } else {
                showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
            }
            hideIMM();
        }
        // Reached after a send or a nested re-encode; the early returns for a decode failure, an
        // out-of-memory error or a failed write leave the path set.
        imageAbsolutePath = null;
    }

    // 判断是否需要隐藏输入法
    private boolean isShouldHideInput(View v, MotionEvent event) {
        // True only when the focused view is an EditText and the touch lies strictly outside its
        // box; a touch exactly on an edge counts as outside. Example: an EditText with left 0 and
        // width 600 hides the keyboard for a touch at x 600, but not at x 599.5 when y is inside.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            float x = event.getRawX();
            float y = event.getRawY();
            if (x > left && x < right && y > top && y < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * This is called from the upload thread. It hops to the UI thread and sends the uploaded image
     * url to the GM conversation or the bot, whichever list showed the image when it was picked.
     */
    public void getUploadResult(final String imgUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (uploadToConversation) {
                        doSendConversationMsg(true, imgUrl);
                    } else {
                        doSendMsg(true, imgUrl);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Click handler for sending. A disabled button, meaning empty or over-long text, does nothing;
     * otherwise the text goes to the GM channel in the GM view, to the local bot when AIBotManager
     * has local data, and to the bot server in all other cases.
     */
    public void onSendMsgClick(View v) {
        if (!sendButton.isEnabled()) {
            return;
        }
        Log.e("elva", "isShowConversation:" + isShowConversation);
        if (isShowConversation) {
            doSendConversationMsg(false, "");
        } else {
            if (AIBotManager.isLocalGetData) {
                doAIBotReply(false, "");
            } else {
                doSendMsg(false, "");
            }
        }
    }

    /**
     * Local-bot send. For text it empties the input, hides the suggestions, clears the pending
     * actions and adds the user's row; for an image it takes exString as the content and adds no
     * row. AIBotManager.replyActionData then handles the content, and no connection check is made
     * first.
     */
    private void doAIBotReply(boolean isImg, String exString) {
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();
        String contents = "";
        if (!isImg) {
            if (null == contentEditText)
                return;
            contents = contentEditText.getText().toString();

            contentEditText.setText("");
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            actionList.clear();
            replyList.clear();
            setActionButton();
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }
        hideIMM();

        AIBotManager.replyActionData(contents);
    }

    /**
     * Sends a star rating for the given id only when NetMQTT.checkDisConnect passes. It saves the
     * GM list size in conversationDataListSize so setNeedElvaOpenValue can tell which rows came
     * after the rating, hides the reward icon and clears the controller's evaluation flag.
     */
    public void sendEvaluation(int star, int id) {
        if (!NetMQTT.checkDisConnect(this)) {
            return;
        }
        CBEvaluationCommand command = new CBEvaluationCommand(star, id);
        NetController.getInstance().sendClientRequest(command);
        conversationDataListSize = conversationDataList.size();
        iv_conversation_reward.setVisibility(View.GONE);
        ElvaServiceController.getInstance().setEvaluationFlag(false);
    }

    /**
     * Tries the market: scheme first, so an installed store app opens this package's page; when
     * nothing handles it, the web page of the store is tried, and when neither resolves, nothing
     * happens.
     */
    public void triggerStoreReview() {
        System.out.println("elva start store review!!!");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }

    }

    /**
     * Bot-server send. The connection check comes first, so while offline the typed text stays in
     * the box. Text sends carry imgFlag "0" and add the user's row at once; image sends carry
     * imgFlag "1" with the uploaded url and add no row, since uploadPicture already added a
     * preview.
     */
    public void doSendMsg(boolean isImg, String exString) {
        if (!NetMQTT.checkDisConnect(this)) {
            return;
        }
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();
        String contents = "";
        String imgFlag = "";
        if (!isImg) {
            if (null == contentEditText)
                return;
            contents = contentEditText.getText().toString();

            contentEditText.setText("");
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            actionList.clear();
            replyList.clear();
            setActionButton();
            imgFlag = "0";
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
            imgFlag = "1";
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }

        hideIMM();
        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag, false);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Sends a given string as text to the bot server with the last command argument true instead
     * of false; unlike doSendMsg it adds no row to the list and leaves the suggestion list as it
     * is.
     */
    public void doAIBOTSendMsg(String exString) {
        if (!NetMQTT.checkDisConnect(this)) {
            return;
        }
        if (null == contentEditText)
            return;
        Map<String, String> contentMap = new HashMap<String, String>();
        String contents = exString;
        String imgFlag = "0";
        contentEditText.setText("");
        actionList.clear();
        replyList.clear();

        setActionButton();
        contentMap.put("msg", contents);

        hideIMM();
        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(contents, imgFlag, true);
        NetController.getInstance().sendClientRequest(cmd);

    }

    /**
     * GM-channel counterpart of doSendMsg with the same connection check and imgFlag values, but
     * rows go to conversationDataList and the request is a CBConversationCommand; it does not
     * touch the FAQ suggestion list, which the GM view never fills.
     */
    public void doSendConversationMsg(boolean isImg, String exString) {
        if (!NetMQTT.checkDisConnect(this)) {
            return;
        }
        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
        Map<String, String> contentMap = new HashMap<String, String>();
        String contents = "";
        String imgFlag = "";
        if (!isImg) {
            if (null == contentEditText)
                return;
            contents = contentEditText.getText().toString();

            contentEditText.setText("");
            actionList.clear();
            replyList.clear();
            setActionButton();
            imgFlag = "0";
        } else {
            contents = exString;
            contentMap.put("imgFlag", "1");
            imgFlag = "1";
        }
        contentMap.put("msg", contents);
        if (!isImg) {
            showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
        }
        hideIMM();

        CBConversationCommand cmd = new CBConversationCommand(contents, imgFlag);
        NetController.getInstance().sendClientRequest(cmd);
    }

    /**
     * Opens a content picker for any image type with request code 1, handled by case 1 of
     * onActivityResult.
     */
    public void onOpenAlbum(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }

    /**
     * Follows exactly the same path as the system back key.
     */
    public void onBackArrowClick(View v) {
        exitActivity();
    }

    /**
     * The menu opens only where onPrepareOptionsMenu allows it, which is single-FAQ mode.
     */
    public void onManuClick(View v) {
        openOptionsMenu();
    }

    /**
     * The order matters: refreshConversationFlag must clear isShowConversation before
     * refresListView runs, since that method returns early while the GM list is live.
     */
    public void onMsgShowClick(View v) {
        refreshConversationFlag(1);
        refresListView();
    }

    /**
     * Opens the GM list from the bot view. isAIBotLogin records whether the local bot was in use,
     * conversationType marks that the GM view was reached from the bot view, so exitActivity
     * returns to the bot list instead of leaving, the flashing stops, and the last GM row's time
     * stamp is stored when v is given.
     */
    public void onConversationShowClick(View v) {
        ElvaData.getInstance().setUnreadCountValue(cs_message_count);
        if (AIBotManager.isLocalGetData) {
            isAIBotLogin = true;
        } else {
            isAIBotLogin = false;
        }
        showType = 3;
        refreshConversationFlag(2);
        refresConversationListView();
        conversationType = true;
        isFlick = false;
        CommonUtils.stopFlick(v);
        if (null != v) {
            if (conversationDataList.size() > 0) {
                ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
            }
        }

    }

    /**
     * Switches into the GM list unless isShowReqForm blocks it, storing the last GM time stamp
     * first. conversationType comes from isAIBotLogin, which is consumed here: true once after
     * onConversationShowClick under local data, otherwise false, and with false back from the GM
     * list logs out and finishes.
     */
    public void showConversation() {
        if (!isShowReqForm) {
            if (conversationDataList.size() > 0) {
                ElvaData.getInstance().setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
            }
            refreshConversationFlag(2);
            refresConversationListView();
            if (isAIBotLogin) {
                conversationType = true;
                isAIBotLogin = false;
            } else {
                conversationType = false;
            }
            isFlick = false;
        }
    }

    /**
     * Hides the embedded page and the menu button on the UI thread; unlike exitActivity it does
     * not load an empty document into the page.
     */
    public void hideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webviewContainer.setVisibility(View.GONE);
                isWebViewOpen = false;
                manuButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Back and the back arrow land here. In single-FAQ mode an open page finishes the activity,
     * while a chat over it sends a type 1 logout and returns to the page. In the GM view an open
     * page closes first; otherwise it returns to the bot list when conversationType is set, or
     * sends a type 2 logout and finishes. In the bot view an open page steps back or closes;
     * otherwise a type 1 logout is sent and the activity finishes.
     */
    private void exitActivity() {
        if (isShowFAQMode) {
            Log.o().out1("FAQ模式下退出");
            if (isWebViewOpen) {
                Log.o().out1("网页模式下直接退出");
                this.finish();
            } else {
                Log.o().out1("聊天模式下先发消息再回到网页");
                String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
                CBLogoutCommand cmd = null;
                if (AIBotManager.isLocalGetData) {
                    // With local bot data the whole bot history goes with the logout as a JSON
                    // array; otherwise the logout carries only the comment type.
                    cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataList));
                } else {
                    cmd = new CBLogoutCommand(1, contents, null);
                }
                NetController.getInstance().sendClientRequest(cmd);

                webviewContainer.setVisibility(View.VISIBLE);
                manuButton.setVisibility(View.VISIBLE);
                isWebViewOpen = true;
            }
        } else {
            if (isShowConversation) {
                if (isWebViewOpen && !isDirectShowFAQ) {
                    mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    webviewContainer.setVisibility(View.GONE);
                    isWebViewOpen = false;
                } else {
                    // Leaving the GM view resets the request-form block and the pending evaluation
                    // switch before choosing where to go.
                    isShowReqForm = false;
                    goShowVip = false;
                    if (conversationType) {
                        refreshConversationFlag(1);
                        refresListView();
                        setBottomArena(true);
                        showType = 0;
                    } else {
                        CBLogoutCommand cmd = new CBLogoutCommand(2, "", null);
                        NetController.getInstance().sendClientRequest(cmd);
                        this.finish();
                    }
                }
            } else {
                goShowVip = false;
                if (isWebViewOpen && !isDirectShowFAQ) {
                    // WebView history is used only while no form is shown; otherwise the page is
                    // wiped and closed at once.
                    if (mWebView.canGoBack() && !isShowForm) {
                        mWebView.goBack();
                    } else {
                        // Closing the page brings the GM button back when either the button was
                        // allowed or the remote switch is "1"; otherwise it stays hidden.
                        if (!isShowConversationBtn && !isShowConversation()) { ///没有显示 Maggie Btn
                            hideMainConversationShowButton(false);
                        } else {
                            hideMainConversationShowButton(true);
                        }
                        mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                        webviewContainer.setVisibility(View.GONE);
                        isWebViewOpen = false;
                        isShowForm = false;
                    }
                    // After every back step while a page is open, the GM button state is rebuilt:
                    // unread messages give the red dot (3); otherwise a remote switch equal to "1"
                    // or an allowed button shows it (1), and anything else hides it (0).
                    if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {  ///有未读消息
                        refreshConversationFlag(3);
                    } else {  ///没有未读消息
                        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
                        if (CommonUtils.isSame("1", userInfo.getShowConversationFlag())) { ///远程开关设置的是显示
                            refreshConversationFlag(1);
                        } else {  //远程开关设置的是不显示

                            if (isShowConversationBtn) {
                                refreshConversationFlag(1);
                            } else {
                                refreshConversationFlag(0);
                            }
                        }
                    }
                } else {
                    String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
                    CBLogoutCommand cmd = null;
                    if (AIBotManager.isLocalGetData) {
                        cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataList));
                    } else {
                        cmd = new CBLogoutCommand(1, contents, null);
                    }
                    NetController.getInstance().sendClientRequest(cmd);
                    this.finish();
                }
            }
        }
    }

    public void onChangeWordVoice(View v) {
        startVoiceRecognitionActivity();
    }

    private boolean isSpeechRecognitionActivityPresented() {
        // Check if the speech recognition activity
        // is present
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        // A null or empty list means no recognizer is installed, and the voice button then stays
        // hidden.
        return activities != null && activities.size() > 0;
    }

    /**
     * Asks for free-form recognition with at most one result and the result goes to
     * onActivityResult; a failure to start is printed and ignored.
     */
    private void startVoiceRecognitionActivity() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speak");

            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the input row on the UI thread. Showing brings the voice button back only
     * when a recognizer was found (canVoice); hiding also drops the keyboard first.
     */
    public void setBottomArena(final boolean can) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (can) {
                    if (contentEditText.getVisibility() != View.VISIBLE)
                        contentEditText.setVisibility(View.VISIBLE);
                    if (uploadImgButton.getVisibility() != View.VISIBLE)
                        uploadImgButton.setVisibility(View.VISIBLE);
                    if (sendButton.getVisibility() != View.VISIBLE)
                        sendButton.setVisibility(View.VISIBLE);
                    if (canVoice && wordVoiceImgButton.getVisibility() != View.VISIBLE)
                        wordVoiceImgButton.setVisibility(View.VISIBLE);
                } else {
                    hideIMM();
                    if (contentEditText.getVisibility() != View.GONE)
                        contentEditText.setVisibility(View.GONE);
                    if (uploadImgButton.getVisibility() != View.GONE)
                        uploadImgButton.setVisibility(View.GONE);
                    if (sendButton.getVisibility() != View.GONE)
                        sendButton.setVisibility(View.GONE);
                    if (wordVoiceImgButton.getVisibility() != View.GONE)
                        wordVoiceImgButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds one GM row from contentMap and appends it. direction 0 is the user's own row, 1 an
     * incoming reply and 2 an announcement; only direction 1 reads the comment status, start flag
     * and url cards, and only it replaces actionList and replyList.
     */
    public void showConversationInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        ChatMsg newMsg = new ChatMsg();
        newMsg.setName(name);
        // A GMName entry replaces the passed name, so the row shows the name sent with it.
        if (contentMap.containsKey("GMName")) {
            newMsg.setName(contentMap.get("GMName"));
        }
        // The time stamp also becomes the message id, which later lookups by id match against.
        if (contentMap.containsKey("timeStamp")) {
            newMsg.setDateStamp(contentMap.get("timeStamp"));
            newMsg.setMsgId(contentMap.get("timeStamp"));
        }
        // An empty headPic leaves the row's picture unset; the server-side callers pass "" here.
        if (!headPic.equals("")) {
            newMsg.setPic(headPic);
        }
        if (1 == direction) {
            if (contentMap.containsKey("commentStatus")) {
                // commentStatus and startFlag must be integer strings, as Integer.parseInt throws
                // NumberFormatException otherwise; startStr is read only when both start keys are
                // present.
                newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
            } else {
                newMsg.setCommentStatus(0);
            }
            if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
                newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
                newMsg.setStartStr(contentMap.get("startStr"));
            } else {
                newMsg.setStartFlag(0);
            }
            String urlTitle = contentMap.get("urlTitle");
            String urlContent = contentMap.get("urlContent");
            // A url card is added only when both its title and content are non-empty; the second
            // card here needs just title and content, while the bot list also requires url2Type.
            if (null != urlTitle && !urlTitle.equals("") && null != urlContent && !urlContent.equals("")) {
                newMsg.setUrlFlag(1);
                newMsg.setUrlTitle(urlTitle);
                newMsg.setUrlContent(urlContent);
            }
            String url2Title = contentMap.get("url2Title");
            String url2Content = contentMap.get("url2Content");
            String url2Id = contentMap.get("url2Id");
            if (null != url2Title && !url2Title.equals("") && null != url2Content && !url2Content.equals("")) {
                newMsg.setUrl2Flag(1);
                newMsg.setUrl2Title(url2Title);
                newMsg.setUrl2Content(url2Content);
                newMsg.setUrl2Id(url2Id);
            }
            // Incoming action and reply strings replace the pending lists, and setActionButton
            // then hides the action bar.
            setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
            setActionButton();
        }
        // For any direction, non-empty actionStr and replyStr are also stored on the row itself
        // with its action flag set to 1.
        if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
            String actionStr = contentMap.get("actionStr");
            String replyStr = contentMap.get("replyStr");
            if (!actionStr.equals("") && !replyStr.equals("")) {
                newMsg.setActionFlag(1);
                newMsg.setActionStr(actionStr);
                newMsg.setReplyStr(replyStr);
            }
        }
        newMsg.setContents(contentMap.get("msg"));
        if (contentMap.containsKey("imgFlag")) {
            newMsg.setImgFlag(1);
            if (newMsg.getContents().startsWith("file://")) {
                newMsg.setUploading(true);
            }
        }
        newMsg.setDirect(direction);

        conversationDataList.add(newMsg);
        refresConversationListView();
    }

    /**
     * Bot-list counterpart of showConversationInList that also fills in the question text (empty
     * when absent or blank) and replyType. A replyType of "1" marks a default answer and sets the
     * static ABLogoutCommentTypeUtil.logoutCommentType to 3, which onDestroy resets to 0.
     */
    public void showMsgInList(String name, String headPic, Map<String, String> contentMap, int direction) {
        ChatMsg newMsg = new ChatMsg();
        newMsg.setName(name);
        if (contentMap.containsKey("question")) {
            String question = contentMap.get("question");
            if (!CommonUtils.isEmpty(question)) {
                newMsg.setQuestion(question);
            } else {
                newMsg.setQuestion("");
            }
        } else {
            newMsg.setQuestion("");
        }
        if (contentMap.containsKey("replyType")) {
            String replyType = contentMap.get("replyType");
            if (replyType != null && replyType.equals("1")) {
                ABLogoutCommentTypeUtil.logoutCommentType = 3;
                newMsg.setIsDefaultAnswer(true);
            } else {
                newMsg.setIsDefaultAnswer(false);
            }
        } else {
            newMsg.setIsDefaultAnswer(false);
        }
        if (contentMap.containsKey("timeStamp")) {
            newMsg.setDateStamp(contentMap.get("timeStamp"));
            newMsg.setMsgId(contentMap.get("timeStamp"));
        }

        if (!headPic.equals("")) {
            newMsg.setPic(headPic);
        }

        if (1 == direction) {
            if (contentMap.containsKey("commentStatus")) {
                newMsg.setCommentStatus(Integer.parseInt(contentMap.get("commentStatus")));
            } else {
                newMsg.setCommentStatus(0);
            }
            if (contentMap.containsKey("startFlag") && contentMap.containsKey("startStr")) {
                newMsg.setStartFlag(Integer.parseInt(contentMap.get("startFlag")));
                newMsg.setStartStr(contentMap.get("startStr"));
            } else {
                newMsg.setStartFlag(0);
            }

            String urlTitle = contentMap.get("urlTitle");
            String urlContent = contentMap.get("urlContent");
            if (null != urlTitle && !urlTitle.equals("") && null != urlContent && !urlContent.equals("")) {
                newMsg.setUrlFlag(1);
                newMsg.setUrlTitle(urlTitle);
                newMsg.setUrlContent(urlContent);
            }

            String url2Title = contentMap.get("url2Title");
            String url2Content = contentMap.get("url2Content");
            String url2Type = contentMap.get("url2Type");
            String url2Id = contentMap.get("url2Id");
            // The second url card in the bot list needs a non-empty url2Type as well as title and
            // content.
            if (null != url2Title && !url2Title.equals("") && null != url2Content && !url2Content.equals("") && null != url2Type && !url2Type.equals("")) {
                newMsg.setUrl2Flag(1);
                newMsg.setUrl2Title(url2Title);
                newMsg.setUrl2Content(url2Content);
                newMsg.setUrl2Id(url2Id);
                newMsg.setUrl2Type(url2Type);
            }
            setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
            setActionButton();
        }

        if (contentMap.containsKey("actionStr") && contentMap.containsKey("replyStr")) {
            String actionStr = contentMap.get("actionStr");
            String replyStr = contentMap.get("replyStr");
            if (!actionStr.equals("") && !replyStr.equals("")) {
                newMsg.setActionFlag(1);
                newMsg.setActionStr(actionStr);
                newMsg.setReplyStr(replyStr);
            }
        }

        newMsg.setContents(contentMap.get("msg"));
        if (contentMap.containsKey("imgFlag")) {
            newMsg.setImgFlag(1);
            if (newMsg.getContents().startsWith("file://")) {
                newMsg.setUploading(true);
            }
        }
        newMsg.setDirect(direction);
        msgDataList.add(newMsg);
        refresListView();
    }

    /**
     * Each of these public refresh methods posts to the UI thread before touching a list. Server
     * rows use the name "Bot", no picture and direction 1.
     */
    public void refreshMsgListFromServr(final Map<String, String> contentMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsgInList("Bot", "", contentMap, 1);
            }
        });
    }

    /**
     * The user's name and picture are read on the calling thread before the post, and the row goes
     * in as the user's own (direction 0).
     */
    public void refreshMsgListFromClient(final Map<String, String> contentMap) {
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsgInList(userName, userPic, contentMap, 0);
            }
        });
    }

    /**
     * GM replies get the fixed display name passed here, no picture and direction 1, unless the
     * map carries GMName.
     */
    public void refreshConversationListFromServr(final Map<String, String> contentMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConversationInList("Maggie", "", contentMap, 1);
            }
        });
    }

    /**
     * Adds the current user's row to the GM list as direction 0, with name and picture read before
     * the post.
     */
    public void refreshConversationListFromClient(final int direct, final Map<String, String> contentMap) {
        final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
        final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConversationInList(userName, userPic, contentMap, 0);
            }
        });
    }

    /**
     * Announcements go into the GM list with no name, no picture and direction 2.
     */
    public void refreshConversationFromAnnouce(final Map<String, String> contentMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConversationInList("", "", contentMap, 2);
            }
        });
    }

    /**
     * Marks an evaluation as pending: the controller flag makes refreshConversationFlag(1) switch
     * to the unread state, goShowVip lets setConversationEvaluation return to the bot list later,
     * and a row with direction 10 and comment status 1 is appended; setConversationEvaluation
     * later moves that status to 2.
     */
    public void refreshConversationEvaluation() {
        ElvaServiceController.getInstance().setEvaluationFlag(true);
        goShowVip = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMsg msg = new ChatMsg();
                msg.setDirect(10);
                msg.setCommentStatus(1);
                conversationDataList.add(msg);
                refresConversationListView();
            }
        });
    }

    /**
     * Announcements go into the bot list with no name, no picture and direction 2.
     */
    public void refreshMsgListFromAnnouce(final Map<String, String> contentMap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMsgInList("", "", contentMap, 2);
            }
        });
    }

    /**
     * Splits on a literal '|', escaped because split takes a regular expression. A null or empty
     * string leaves its list untouched rather than clearing it. Example: "Yes|No|" gives [Yes,
     * No], because split drops trailing empty pieces.
     */
    public void setActionReplyList(String actionNameJoined, String replyNameJoined) {
        String[] tempStr;
        if (null != actionNameJoined && !actionNameJoined.equals("")) {
            tempStr = actionNameJoined.split("\\|");
            actionList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                actionList.add(tempStr[i]);
            }
        }
        if (null != replyNameJoined && !replyNameJoined.equals("")) {
            tempStr = replyNameJoined.split("\\|");
            replyList.clear();
            for (int i = 0; i < tempStr.length; i++) {
                replyList.add(tempStr[i]);
            }
        }
    }

    // 隐藏Action按钮
    public void setActionButton() {
        actionBarTop.setVisibility(View.GONE);
    }

    /**
     * Sending is allowed only for 1 to ElvaData.getChatLength() characters after trimming.
     * Example: with a limit of 500, "  hi " trims to 2 and enables the button, while 501
     * characters disable it. A disabled button is drawn at alpha 80 of 255, and state and alpha
     * change only on a switch.
     */
    private void refreshSendButton() {
        int length = contentEditText.getText().toString().trim().length();
        if (0 == length || length > ElvaData.getChatLength()) {
            if (sendButton.isEnabled()) {
                sendButton.setEnabled(false);
                sendButton.getBackground().setAlpha(80);
            }
        } else {
            if (!sendButton.isEnabled()) {
                sendButton.setEnabled(true);
                sendButton.getBackground().setAlpha(255);
            }
        }
    }

    /**
     * Handles an action pick under the local bot: shows the pick as the user's row, lets
     * AIBotManager reply to it, then clears the input and the pending actions; no connection check
     * is made.
     */
    public void replyActionMsg(String msgInAction) {
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);// 输出的内容放在msg中
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
                ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

        AIBotManager.replyActionData(msgInAction);

        clearEditText();
        actionList.clear();
        replyList.clear();
        setActionButton();
    }

    /**
     * Server counterpart of replyActionMsg: it needs a connection, then sends the pick as plain
     * text with imgFlag "0" and clears the input and pending actions.
     */
    public void sendActionMsg(String msgInAction) {
        if (!NetMQTT.checkDisConnect(this)) {
            return;
        }
        Map<String, String> contentMap = new HashMap<String, String>();
        contentMap.put("msg", msgInAction);// 输出的内容放在msg中
        showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
                ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);
        CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0", false);
        NetController.getInstance().sendClientRequest(cmd);

        clearEditText();
        actionList.clear();
        replyList.clear();
        setActionButton();
    }

    /**
     * Overload with an empty onload script, which turns caching off.
     */
    private void setWebView(boolean isFaqWeb) {
        setWebView(isFaqWeb, "");
    }

    /**
     * Prepares the embedded WebView for a page: hides the keyboard and progress bar, shows the
     * container and marks the page open. With an onload script normal caching is allowed, without
     * one caching is off; file access from pages is off, while content access and JavaScript are
     * on.
     */
    private void setWebView(boolean isFaqWeb, final String jsOnload) {
        hideIMM();
        if (View.GONE != webProgress.getVisibility())
            webProgress.setVisibility(View.GONE);
        if (View.VISIBLE != webviewContainer.getVisibility())
            webviewContainer.setVisibility(View.VISIBLE);
        isWebViewOpen = true;
        mWebView.requestFocus();

        WebSettings mWebSettings = mWebView.getSettings();
        if (jsOnload != null && jsOnload != "") {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.getSettings().setAppCacheEnabled(true);
        } else {
            // 解决两次加载同一标签html内容不刷新的问题
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setAppCacheEnabled(false);
        }
        if (android.os.Build.VERSION.SDK_INT >= 19) {// 4.4
            // Remote debugging of page contents follows the app's debuggable flag, on API 19 and
            // up.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mWebView.getSettings().setAllowFileAccess(false);
        mWebSettings.setSupportZoom(false); // 不支持缩放
        mWebSettings.setAllowFileAccess(false);
        mWebSettings.setAllowFileAccessFromFileURLs(false);
        mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        mWebSettings.setAllowContentAccess(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setBackgroundColor(Color.WHITE);

        // Links open inside the same WebView, and each navigation swaps in a chrome client that
        // drives the progress bar (isFaqWeb false). When a page finishes and jsOnload is set, that
        // string is loaded with loadUrl.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                view.setWebChromeClient(new MyWebChromeClient(false));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (jsOnload != null && jsOnload != "") {
                    view.loadUrl(jsOnload);
                    return;
                }
            }
        });

        mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));
        mWebView.setDownloadListener(new MyWebDownLoader(ChatMainActivity.this));
    }

    /**
     * On the UI thread, hides the GM button and hands the url and faqId to
     * ELvaChatServiceSdk.showURL with the source tag "FromBot" and request type 0.
     */
    public void displayFaq(final String faqId, final String url, final String args) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideMainConversationShowButton(false);
                ELvaChatServiceSdk.showURL(url, null, faqId, "FromBot", 0);
            }
        });

    }

    /**
     * On the UI thread, hides a GM button that is allowed, applies AndroidBug5497Workaround to
     * this activity, then hands url, args and reqType to ELvaChatServiceSdk.showURL.
     */
    public void displayWebView(final int x, final int y, final int width, final int height, final String url,
                               final String args, final int reqType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isShowConversationBtn){
                    refreshConversationFlag(0);
                }

                AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
                ELvaChatServiceSdk.showURL(url, null, "", args, reqType);
            }
        });

    }

    /**
     * Shows the page in this activity's WebView on the UI thread, with links kept inside it. No
     * chrome client is set here, so the one from initView keeps driving the progress bar. reqType
     * 1 posts args as the body using the platform's default charset; any other value does a GET
     * and ignores args.
     */
    public void displayWebViewDirect(int x, int y, int width, int height, final String url, final String args,
                                     final int reqType) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidBug5497Workaround.assistActivity(ChatMainActivity.this);
                webviewContainer.setVisibility(View.VISIBLE);
                isWebViewOpen = true;
                mWebView.requestFocus();
                // 解决两次加载同一标签html内容不刷新的问题
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setAppCacheEnabled(false);
                mWebView.getSettings().setAllowFileAccess(false);
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.setBackgroundColor(Color.WHITE);
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                mWebView.setDownloadListener(new MyWebDownLoader(ChatMainActivity.this));
                if (1 == reqType) {
                    mWebView.postUrl(url, args.getBytes());
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });

    }

    /**
     * Hides the keyboard only when the input method is active and some view has focus;
     * HIDE_NOT_ALWAYS leaves a keyboard that was shown with the forced flag.
     */
    public void hideIMM() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();
        if (isOpen) {
            View v = getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Updates only rows whose id equals seqId and whose comment status is still 1: server status 2
     * becomes 3 and any other value becomes 2. Example: seqId "123" with status 2 turns the
     * pending row to 3, and a second call finds no status-1 row and changes nothing. A non-empty
     * feedback is attached, and seqId must not be null.
     */
    public void setMsgCommentFlag(String seqId, int status, final String feedback) {
        for (int i = 0; i < msgDataList.size(); i++) {
            ChatMsg msg = msgDataList.get(i);
            if (seqId.equals(msg.getMsgId()) && 1 == msg.getCommentStatus()) {
                if (1 == status) {
                    msg.setCommentStatus(2);
                } else if (2 == status) {
                    msg.setCommentStatus(3);
                } else {
                    msg.setCommentStatus(2);
                }
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                }
            }
        }
        refresListView();
    }

    /**
     * Every GM row still at status 1 moves to 2; a non-empty feedback is attached, and the store
     * rating text only together with it. Then, unless the activity started in GM mode, a pending
     * evaluation (goShowVip) with no store review needed sends the screen back to the bot list
     * with the input row shown.
     */
    public void setConversationEvaluation(String feedback, String storeRateStr) {
        for (int i = 0; i < conversationDataList.size(); i++) {
            ChatMsg msg = conversationDataList.get(i);
            if (1 == msg.getCommentStatus()) {
                msg.setCommentStatus(2);
                if (null != feedback && !feedback.equals("")) {
                    msg.setFeedbackFlag(1);
                    msg.setFeedbackStr(feedback);
                    if (null != storeRateStr && !storeRateStr.equals("")) {
                        msg.setStoreRateStr(storeRateStr);
                    }
                }
            }
        }
        refresConversationListView();
        if (!isOnlyVip && goShowVip && !ElvaServiceController.getInstance().isStoreReviewNeed()) {
            goShowVip = false;
            refreshConversationFlag(1);
            refresListView();
            setBottomArena(true);
        }
    }

    /**
     * Each refresh builds a new adapter and selects the last row.
     */
    private void refresListView() {
        // Does nothing while the GM list is live; bot rows added meanwhile appear at the next
        // refresh after switching back.
        if (isShowConversation) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    iv_conversation_reward.setVisibility(View.GONE);
                    // A new adapter over the whole list, then selecting the last index, scrolls to
                    // the newest row; the reward icon is always hidden in the bot list.
                    msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, msgDataList));
                    msgListView.setSelection(msgDataList.size() - 1);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Mirror of refresListView for the GM list; it also clears the input and, when NetMQTT reports
     * a reward, lets setNeedElvaOpenValue decide whether the reward icon shows.
     */
    private void refresConversationListView() {
        if (!isShowConversation) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    clearEditText();
                    if(NetMQTT.getIsReward()){
                        setNeedElvaOpenValue();
                    }
                    msgListView.setAdapter(new ChatBotMsgListNewAdapter(ChatMainActivity.this, conversationDataList));
                    msgListView.setSelection(conversationDataList.size() - 1);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Needs more than one row. When the size still equals the count saved by sendEvaluation, no
     * new rows came and the icon is hidden. Otherwise the rows from that saved index on, or all
     * rows when none was saved, are checked. Example: saved 4, now 6, and the row at index 5 has
     * direction 1, so the icon shows.
     */
    private void setNeedElvaOpenValue() {
        int size = conversationDataList.size();
        if(size > 1){
            if(size == conversationDataListSize){
                isSuccessEvaluateSubmit = true;
            }else{
                isSuccessEvaluateSubmit = false;
            }
            if(isSuccessEvaluateSubmit){
                iv_conversation_reward.setVisibility(View.GONE);
            }else{
                if(conversationDataListSize > 0){
                    for(int i = conversationDataListSize; i < size; i++){
                        setShowRewardStatus(i);
                    }
                }else{
                    for(int i = 0; i < size; i++){
                        setShowRewardStatus(i);
                    }
                }

            }
        }
    }

    /**
     * An incoming row (direction 1) at any index but 0 shows the reward icon; this method only
     * ever shows the icon and never hides it.
     */
    private void setShowRewardStatus(int i) {
        ChatMsg chatMsg = conversationDataList.get(i);
        if(chatMsg != null){
            int direct = chatMsg.getDirect();
            if(1 == direct){
                if(i != 0){
                    iv_conversation_reward.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts to the UI thread: empties the input, which also fires the text watcher, then hides and
     * empties the suggestion list; an exception is printed.
     */
    private void clearEditText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    contentEditText.setText("");
                    listView.setVisibility(View.GONE);
                    faqList.clear();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 0不显示GM按钮
     * 1显示GM按钮
     * 2显示GM界面
     * 3显示未读消息提示
     * @param isShowType 显示类型
     */
    public void refreshConversationFlag(final int isShowType) {
        Log.e("elva", "isShowType :" + isShowType);
        if (isShowType == 0) {
            isShowConversation = false;
            isShowConversationBtn = false;
        } else if (isShowType == 1) {
            // With an evaluation pending, a request to show the button becomes the unread state
            // (3), and the unread count is raised to 1 when it was 0 so the dot can show.
            if (ElvaServiceController.getInstance().isEvaluationFlag()) {
                int notReadCount  = ElvaServiceController.getInstance().getUnReadMsgAmount();
                if(notReadCount == 0){
                    ElvaServiceController.getInstance().setUnReadMsgAmount(1);
                }
                refreshConversationFlag(3);
                return;
            }
            isShowConversation = false;
            isShowConversationBtn = true;
        } else if (isShowType == 3) {
                // While a web page is open, the unread state is ignored entirely: no flag changes
                // and no view update is posted.
                if (isWebViewOpen) {
                    return;
                }
            isShowConversation = false;
            isShowConversationBtn = true;
            isFlick = true;
        } else {
            // Any other value, including 2, opens the GM view, hides the GM button and sets the
            // unread count to 0.
            isShowConversation = true;
            isShowConversationBtn = false;
            ElvaServiceController.getInstance().setUnReadMsgAmount(0);
        }
        // The view changes run on the UI thread; the red dot follows state 3 and the upload button
        // is made visible in every state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (isShowType == 3) {
                        iv_reddot_alert.setVisibility(View.VISIBLE);
                    } else {
                        iv_reddot_alert.setVisibility(View.GONE);
                    }
                    uploadImgButton.setVisibility(View.VISIBLE);

                    if (msgShowButton.getVisibility() == View.VISIBLE) {
                        msgShowButton.setVisibility(View.GONE);
                    }

                    // The GM button also needs NetMQTT.isReceiveEvaluationInfo; without it the
                    // button and the dot stay hidden in every state, including 3.
                    if (isShowConversationBtn && NetMQTT.isReceiveEvaluationInfo) { //显示GM按钮
                        conversationShowButton.setVisibility(View.VISIBLE);
                        conversationShowButton.setText(ResUtils.getId(ChatMainActivity.this, "string", "goto_Elva"));
                        if (isFlick) {
                            int unReadCount = ElvaServiceController.getInstance().getUnReadMsgAmount();
                            if (unReadCount > 0) {
                                if (conversationShowButton.getAnimation() == null) {
                                    iv_reddot_alert.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        if (conversationShowButton.getVisibility() == View.VISIBLE) {
                            conversationShowButton.setVisibility(View.GONE);
                        }
                        iv_reddot_alert.setVisibility(View.GONE);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 显示或隐藏GM按钮
     *
     * @param show 是否显示
     */
    public void hideMainConversationShowButton(final boolean show) {
        Log.o().out1("ChatMain hideConversationShowButton show:" + show);
        if (this != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Showing needs the same NetMQTT flag as refreshConversationFlag; the dot
                        // appears only while flicking with unread messages, and hiding always
                        // removes both button and dot.
                        if (show && NetMQTT.isReceiveEvaluationInfo) { //显示GM按钮
                            conversationShowButton.setVisibility(View.VISIBLE);
                            if (isFlick) {
                                int unReadCount = ElvaServiceController.getInstance().getUnReadMsgAmount();
                                if (unReadCount > 0) {
                                    iv_reddot_alert.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            conversationShowButton.setVisibility(View.GONE);
                            iv_reddot_alert.setVisibility(View.GONE);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Reads the remote switch from UserInfo, not the isShowConversation field: only the exact
     * string "1" counts as on, and null or any other value is off.
     */
    public boolean isShowConversation() {
        if (ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag() != null
                && ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag().equals("1")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the field that marks the GM list as live, as set by refreshConversationFlag.
     */
    public boolean getisShowConversation() {
        return isShowConversation;
    }

    /**
     * WebView 的加载进度和文件选择处理类
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * When true, page progress leaves the progress bar as it is.
         */
        private boolean isFaqWeb;

        /**
         *
         * @param isFaqWeb faq webview
         */
        public MyWebChromeClient(boolean isFaqWeb) {
            this.isFaqWeb = isFaqWeb;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (isFaqWeb) {
                return;
            }
            // Same 80 percent rule as the client that initView installs.
            if (80 <= progress) {
                if (View.GONE != webProgress.getVisibility())
                    webProgress.setVisibility(View.GONE);
            } else {
                if (View.VISIBLE != webProgress.getVisibility())
                    webProgress.setVisibility(View.VISIBLE);
            }
        }

        // 未公开的文件选择回调，不能加 @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            // Platforms before API 21 call one of these three overloads; each stores the callback
            // for onActivityResult and opens a chooser. The two-argument form accepts any file
            // type, the other two images only.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            ChatMainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ChatMainActivity.this.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            ChatMainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        /**
         * API 21 and up. A callback left from an earlier request is answered with null first,
         * since only one can be pending. The intent comes from the page's own file settings; when
         * no activity can handle it, the callback is dropped and false tells the WebView no
         * chooser was shown.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
            mFilePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                ChatMainActivity.this.startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                mFilePathCallback = null;
                return false;
            }
            return true;
        }
    }

    public int getShowType() {
        return showType;
    }

    @Override
    protected void onResume() {
        // On each resume in chat mode the GM button stays hidden while a page is marked as
        // showing; otherwise it shows only when the button is allowed or the remote switch is on,
        // and the evaluation info has arrived. Every other mode hides it.
        if (showType == 0) { // 聊天模式
            // 如果打开的是FAQ,优先显示FAQ的按钮
            if ((null != mWebView) && isShowWebview) {
                hideMainConversationShowButton(false);
            } else {
                if (isShowConversationBtn || isShowConversation()) { //能显示maggie 或者当前界面是maggie
                    if (NetMQTT.isReceiveEvaluationInfo) { // 已接收到evaluation消息才会有maggie
                        hideMainConversationShowButton(true);
                    } else {
                        hideMainConversationShowButton(false);
                    }
                } else {
                    hideMainConversationShowButton(false);
                }
            }
        } else {
            hideMainConversationShowButton(false);
        }
        // 注册网络状态广播
        if (netWorkStateReceiver == null) {
            // The receiver object is created once and reused on later resumes.
            netWorkStateReceiver = new NetWorkStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and unregistered in onPause, so the two calls stay paired
        // across repeated resumes.
        registerReceiver(netWorkStateReceiver, filter);
        System.out.println("注册");

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Must stay paired with the register in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(netWorkStateReceiver);
        System.out.println("注销");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isShowWebview = false;
        // These are static flags shared across launches; resetting them here keeps a new instance
        // from inheriting a previous session's state. The registry entry goes too, so NetMQTT
        // stops calling a closed screen.
        NetMQTT.isReceiveEvaluationInfo = false;
        conversationDataList.clear();
        ABLogoutCommentTypeUtil.logoutCommentType = 0;
        if (ChatServiceActivity.getChatActivity() == this) {
            ChatServiceActivity.setChatActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The user's chosen language is applied to the resources again before the base class
        // handles the change, so the new configuration does not switch the texts back to the
        // device locale.
        ResUtils.setResourcesByLocale(ChatMainActivity.this, ElvaData.getInstance().getUserLanguage());
        super.onConfigurationChanged(newConfig);
    }
}

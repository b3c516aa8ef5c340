/*
 * Drives a support chat screen that switches between a bot message list, a human-agent
 * conversation list and an embedded WebView for FAQ, form and VIP pages. onCreate copies the
 * launch Bundle into the shared UserInfo. onViewCreated builds the views once through initView,
 * and showMainScreen then picks the first screen from showType. Typed text, album images and voice
 * input go out through doSendMsg, doSendConversationMsg or the local AIBotManager. Replies come
 * back through the refresh...FromServr methods, which move to the UI thread and append a ChatMsg
 * to msgDataList or conversationDataList. The flags isShowConversation, isShowConversationBtn,
 * isFlick and isWebViewOpen, set mainly by refreshConversationFlag and exitActivity, decide which
 * list is drawn, which top-bar buttons show and what the back key does.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.ChatBotMsgListNewAdapter;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FragmentAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMainFragment extends BackHandledFragment{

	/**
	 * Root view kept from the first onViewCreated; once it is set, onCreateView returns it again
	 * and onViewCreated skips all initialization.
	 */
	private View view;
	private LinearLayout actionBarTop;
	/**
	 * Holds the WebView; its visibility, together with isWebViewOpen, is what exitActivity checks
	 * to decide whether back closes a page or leaves the screen.
	 */
	public RelativeLayout webviewContainer;
	private WebView mWebView;
	private ProgressBar webProgress;
	public ListView msgListView;
	/**
	 * True while webviewContainer is shown; refreshConversationFlag(3) returns early while it is
	 * true, so the flashing state is not applied over an open page.
	 */
	private boolean isWebViewOpen = false;
	/**
	 * Set when the screen opened straight onto a web page (single FAQ, FAQ list or VIP chat);
	 * exitActivity then skips its page-closing branch and goes to logout and finish.
	 */
	private boolean isDirectShowFAQ = false;
	private ImageButton manuButton;
	private ImageButton msgShowButton;
	private TextView conversationShowButton;
	private ImageButton sendButton;
	private ImageButton uploadImgButton;
	private ImageButton wordVoiceImgButton;
	private EditText contentEditText;
	private TextView mainTitle;
	/**
	 * Bot chat messages in display order; exitActivity also sends them as JSON on logout when
	 * AIBotManager.isLocalGetData is set.
	 */
	private ArrayList<ChatMsg> msgDataList = new ArrayList<>();
	/**
	 * Human-agent conversation messages, including evaluation placeholder rows with direct 10;
	 * cleared in onDestroy.
	 */
	private ArrayList<ChatMsg> conversationDataList = new ArrayList<>();
	/**
	 * Action and reply labels split from '|'-joined server strings by setActionReplyList; both
	 * lists are cleared after every send.
	 */
	private ArrayList<String> actionList = new ArrayList<>();
	private ArrayList<String> replyList = new ArrayList<>();
	protected Bundle bundle;
	/**
	 * Set once in initView when a speech-recognition activity exists; setBottomArena only brings
	 * the voice button back when it is true.
	 */
	private boolean canVoice;
	private boolean wordVoice;

	/**
	 * Set when an evaluation request arrives; setConversationEvaluation uses it to switch back to
	 * the bot list once the rating is stored.
	 */
	public boolean goShowVip;
	/**
	 * True while the agent list, not the bot list, is drawn; refresListView and
	 * refresConversationListView each return at once for the other mode. The method
	 * isShowConversation() is a different thing that reads UserInfo.
	 */
	public boolean isShowConversation = false;
	/**
	 * True when the agent list was opened from the bot chat, so back returns to the bot list
	 * instead of logging out of the conversation.
	 */
	public boolean conversationType = false;
	public boolean isShowConversationBtn = false;
	/**
	 * Launch mode from the Bundle: 0 bot chat, 1 single FAQ, 2 FAQ list, 3 agent conversation, 4
	 * VIP web chat.
	 */
	private int showType = 0;
	/**
	 * Last value applied by refreshConversationFlag; hideConversationShowButton will not show the
	 * button while it is 2.
	 */
	public int showTypeLast = 0;
	/**
	 * Set by refreshConversationFlag(3) to mark unread agent messages and cleared when the
	 * conversation is opened; the red dot needs this flag and an unread count above zero.
	 */
	private boolean isFlick = false;
	private String faqId = "";
	/**
	 * Set for showType 1; back then either finishes directly from the page or goes from the chat
	 * back to the FAQ page.
	 */
	private boolean isShowFAQMode = false;

	private String player_elva_pic = "default_player_elva";

	/**
	 * Pending WebView file-chooser callbacks: the single-Uri form for devices before Lollipop and
	 * the Uri array form from Lollipop on. onActivityResult must answer and clear whichever one is
	 * set.
	 */
	private ValueCallback mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Request codes for startActivityForResult; the album picker uses the literal 1 instead of a
	 * constant.
	 */
	private final static int FILE_CHOSE_RESULT_CODE = 1111;
	private final static int VOICE_RECOGNITION_REQUEST_CODE = 2222;
	/**
	 * Path of the picked album image, set in onActivityResult and reset to null at the end of
	 * uploadPicture.
	 */
	private String imageAbsolutePath;
	/**
	 * Album result kept while the storage permission is being requested;
	 * onRequestPermissionsResult replays it once the permission is granted.
	 */
	private Intent pickResult;
	private boolean uploadToConversation;// the channel whose list shows the image being uploaded
	public PhotoView fullImage;
	public RelativeLayout rl1;
	public RelativeLayout rl2;

	private RelativeLayout ab__input_send_btnParent;
	private ImageButton faqlistShowButton;
	private String vipChatUrl = "";

	NetWorkStateReceiver netWorkStateReceiver;
	/**
	 * Static flag: while true, back closes the web view instead of stepping back through its
	 * history.
	 */
	public static boolean isShowForm;
	/**
	 * Static flag set when a web file chooser returns; onResume then treats the web view as open.
	 */
	public static boolean isShowWebview;
	private ImageView iv_reddot_alert_op;
	private boolean isAIBotLogin;
	/**
	 * Static flag: while true, showConversation does nothing; exitActivity resets it when leaving
	 * conversation mode.
	 */
	public static boolean isShowReqForm;
	/**
	 * Static handler created in initView; any message makes the conversation button visible, so it
	 * must not be posted to before initView has run.
	 */
	public static Handler mHander;
	private List<Faq> faqList = new ArrayList<Faq>();
	private ElvaDbData elvaDbData;
	private ListView listView;
	private ABFaqAdapter adapter;
	/**
	 * Length of the last FAQ title copied into the input; alertFaqInfo keeps the suggestion list
	 * hidden for text of that same length.
	 */
	private int inputEditLength;
	/**
	 * Static count that is copied into ElvaData as the unread count whenever the agent list is
	 * shown.
	 */
	public static int cs_message_count;
	private ImageView iv_conversation_reward;
	/**
	 * Size of conversationDataList when the last evaluation was sent; setNeedElvaOpenValue only
	 * checks messages added after that point.
	 */
	private int conversationDataListSize;
	private boolean isSuccessEvaluateSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the fields keep their defaults and UserInfo is left unchanged.
		bundle = getArguments();
		Log.o().out1("ChatMainFragment onCreate(),bundle is null:" + (bundle == null));
		if (null != bundle) {
			// Resources are switched to the user's language before any string is loaded for this
			// screen.
			ResUtils.setResourcesByLocale(getActivity(), ElvaData.getInstance().getUserLanguage());
			if (bundle.containsKey("showType")) {
				showType = bundle.getInt("showType");
			} else {
				showType = 0;
			}

			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
			String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
			// Fallbacks used when the Bundle leaves a value out: the stored user id or else the
			// device id, server id "-1" and the name "anonymous".
			String userId = "";
			if (userInfo != null && userInfo.getUserId() != null && !userInfo.getUserId().equals("")) {
				userId = userInfo.getUserId();
			} else {
				userId = deviceId;
			}
			String serverId = "-1";
			if (userInfo != null && userInfo.getServerId() != null && !userInfo.getServerId().equals("")) {
				serverId = userInfo.getServerId();
			}
			String userName = "anonymous";
			if (userInfo != null && userInfo.getUserName() != null && !userInfo.getUserName().equals("")) {
				userName = userInfo.getUserName();
			}
			// Only modes 0, 3 and 4 write into the shared UserInfo; FAQ modes 1 and 2 leave it
			// alone. A Bundle value wins over the fallback, and customData and parseId fall back
			// to empty strings.
			if (3 == showType || 0 == showType || 4 == showType) {
				if (bundle.containsKey("userName")) {
					userInfo.setUserName(bundle.getString("userName"));
				} else {
					userInfo.setUserName(userName);
				}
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
				// Only bot mode sets showConversationFlag, defaulting to "0"; isShowConversation()
				// and exitActivity read it later.
				if (0 == showType) {
					if (bundle.containsKey("showConversationFlag")) {
						userInfo.setShowConversationFlag(bundle.getString("showConversationFlag"));
					} else {
						userInfo.setShowConversationFlag("0");
					}
				}
				// vipChatUrl is taken only when both keys are present; otherwise it stays empty.
				if (bundle.containsKey("isVIPChat") && bundle.containsKey("vipChatUrl")) {
					vipChatUrl = bundle.getString("vipChatUrl");
				}
			}
			Log.o().out1("ChatMainActivity onCreate() getParams ok");
		} else {
			Log.o().out1("ChatMainActivity onCreate() bundle = null");
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.o().out1("ChatMainFragment visible onCreateView()1");
        // Hides the soft keyboard on any touch-down outside the focused EditText; a new listener
        // is registered with the host OPActivity on every call.
        final OPActivity.MyTouchListener myTouchListener = new OPActivity.MyTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent ev) {
                // 处理手势事件
                if(ev.getAction() == MotionEvent.ACTION_DOWN){
                    View v = getActivity().getCurrentFocus();
                    if(isShouldHideInput(v, ev)) {
                        hideIMM();
                    }
                }
            }
        };
        ((OPActivity)getActivity()).registerMyTouchListener(myTouchListener);
        // A view built earlier is returned again, so its lists and state survive a rebuild of the
        // view hierarchy.
        if(view == null){
            return inflater.inflate(ResUtils.getId(getActivity(), "layout", "ab__main_message_fragment"),container,false);
        }else{
            return view;
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.o().out1("ChatMainFragment visible onViewCreated()1");
		super.onViewCreated(view, savedInstanceState);
		// This guard limits initialization to one run for each fragment instance.
		if (this.view != null) {
			return;
		}
		this.view = view;

		getActivity().setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);

		Log.o().out1("ChatBotActivity onCreate1.1");
		super.onCreate(savedInstanceState);
		Log.o().out1("ChatBotActivity onCreate1.2");

		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(getActivity());
		// ImageLoader is initialized here, before initView builds any list.
		ImageLoader.getInstance().init(configuration);

		// VIP mode only needs the web page, so it stops before registering with
		// ChatServiceActivity or starting NetController.
		if (4 == showType) {
			showVipChatView();
			return;
		}
        // Registers this instance with ChatServiceActivity; each exit path in exitActivity that
        // finishes the activity first clears it again with null.
        ChatServiceActivity.setChatFragment(this);
        NetController.getInstance().init();

		if (Build.VERSION.SDK_INT >= 23) {
		}
		showMainScreen();

		Log.o().out1("hasWriteContactsPermission 6");
	}

	public void showChatView() {
		initView();

		// With local bot data the default reply is produced before the background task starts.
		if (AIBotManager.isLocalGetData) {
			AIBotManager.replyDefaultActionData("");
		}
		// RunTask with code 0 runs on a new thread so the UI thread is not blocked.
		RunTask task = new RunTask(0);
		Thread t = new Thread(task, "窗口一");
		t.start();

	}

	public void showConversationView() {
		// The unread count is stored before the views are built; the task then runs with code 3
		// instead of 0.
		ElvaData.getInstance().setUnreadCountValue(cs_message_count);
		initView();
		RunTask task = new RunTask(3);
		Thread t = new Thread(task, "窗口一");
		t.start();
	}

	public void showWebView(String faqId) {
		initView();
		// Marks the page as opened directly, so back leaves the screen instead of only hiding the
		// page.
		isDirectShowFAQ = true;
		String faqUrl = NetMQTT.getSingleFAQUrl(faqId);
		Log.o().out1("Faqurl........................" + faqUrl);
		displayWebViewDirect(0, 90, 620, 853, faqUrl, "", 0);
	}

	public void showListView() {
		initView();
		isDirectShowFAQ = true;
		String faqListUrl = NetMQTT.getFAQsUrl();
		Log.o().out1("FaqListUrl....................." + faqListUrl);
		displayWebViewDirect(0, 90, 620, 853, faqListUrl, "", 0);
	}

	public void showVipChatView() {
		initView();
		isDirectShowFAQ = true;
		Log.o().out1("vipchatUrl........................" + vipChatUrl);
		displayWebViewDirect(0, 90, 620, 853, vipChatUrl, "", 0);
	}

	/**
	 * Binds every view, installs the listeners and resets the top-bar buttons to hidden; every
	 * show... entry point calls it first. Views looked up through getActivity() live in the host
	 * layout, the rest in this fragment's view.
	 */
	private void initView() {

		Log.o().out1("showChatView");

		mainTitle = (TextView) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__main_title_op"));
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
			Log.o().out1("gamenamebuweikong shi: "+ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		} else {
			mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		}

		webviewContainer = (RelativeLayout) view
				.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_container"));
		mWebView = (WebView) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_main"));
		webProgress = (ProgressBar) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_web_progress"));
		webProgress.setVisibility(View.GONE);
		// Shows the progress bar below 80 percent and hides it from 80 up: progress 79 shows it
		// and 80 hides it.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (80 <= progress) {
					if (View.GONE != webProgress.getVisibility()) {
						webProgress.setVisibility(View.GONE);
					}
				} else {
					if (View.VISIBLE != webProgress.getVisibility()) {
						webProgress.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		actionBarTop = (LinearLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__action_bar_top"));
		// Action buttons left from an earlier screen are dropped.
		actionBarTop.removeAllViewsInLayout();

		msgListView = (ListView) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_list"));
		msgShowButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_msg_op"));
		msgShowButton.setVisibility(View.GONE);
		conversationShowButton = (TextView) getActivity()
				.findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_conversation_op"));
		iv_reddot_alert_op = (ImageView) getActivity()
				.findViewById(ResUtils.getId(getActivity(), "id", "iv_reddot_alert_op"));
		iv_conversation_reward = (ImageView) getActivity()
				.findViewById(ResUtils.getId(getActivity(), "id", "iv_conversation_reward"));
		iv_conversation_reward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the popup comes first so the balance reply finds it
				ABPopManager.getInstance().showReward(getActivity());
				CBReadBalanceRewardCommand cmd = new CBReadBalanceRewardCommand();
				NetController.getInstance().sendClientRequest(cmd);
			}
		});
		conversationShowButton.setVisibility(View.GONE);
		iv_reddot_alert_op.setVisibility(View.GONE);
		faqlistShowButton = (ImageButton) getActivity()
				.findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_faqlist"));
		Log.o().out1(" ChatMainFragment conversationShowButton.setVisibility(View.GONE)："
				+ conversationShowButton.getVisibility());
		manuButton = (ImageButton) getActivity().findViewById(ResUtils.getId(getActivity(), "id", "ab__btn_manu_op"));
		manuButton.setVisibility(View.GONE);

		Log.o().out1("ChatBotActivity onCreate1.3");

		sendButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_send_btn"));
		sendButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ab__input_send_btnParent = (RelativeLayout) view
				.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_send_btnParent"));
		// The whole parent area sends, so taps beside the icon count too; onSendMsgClick still
		// checks that the button is enabled.
		ab__input_send_btnParent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSendMsgClick(v);
			}
		});
		uploadImgButton = (ImageButton) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__open_album"));
		uploadImgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOpenAlbum(v);
			}
		});
		wordVoiceImgButton = (ImageButton) view
				.findViewById(ResUtils.getId(getActivity(), "id", "ab__chat_word_voice"));
		wordVoiceImgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 语音或键盘输入切换
				onChangeWordVoice(v);
			}
		});

		// 判断设备是否支持语音识别
		if (isSpeechRecognitionActivityPresented()) {
			canVoice = true;
			wordVoiceImgButton.setVisibility(View.VISIBLE);
		} else {
			wordVoiceImgButton.setVisibility(View.GONE);
		}

		contentEditText = (EditText) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__input_edit"));

		Log.o().out1("ChatBotActivity onCreate4");

		// charSequence holds the text as it was before each edit, captured in beforeTextChanged;
		// both the FAQ search and the length warning read it.
		contentEditText.addTextChangedListener(new TextWatcher() {
			private CharSequence charSequence;
			private boolean tooLong;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button follows the text on every change, while FAQ suggestions are only
				// searched outside conversation mode.
				refreshSendButton();
				if (!s.equals("") && !isShowConversation) {
					alertFaqInfo(charSequence.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				charSequence = s;
			}


			@Override
			public void afterTextChanged(Editable s) {
				try {
					Context context = getActivity().getApplicationContext();
					// tooLong makes the toast and red text appear once when the limit is passed
					// instead of on every keystroke; it is reset, together with black text, once
					// the text is below 800 characters.
					if (charSequence.length() > ElvaData.getChatLength() && tooLong == false) {
						Toast toast = Toast.makeText(context,
								String.format(getString(ResUtils.getId(context, "string", "no_more_than_chars")),
										ElvaData.getChatLength()),
								Toast.LENGTH_SHORT);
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
		});

		rl1 = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id1"));
		rl2 = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "rl_id2"));
		fullImage = (PhotoView) view.findViewById(ResUtils.getId(getActivity(), "id", "imageViewFull"));
		fullImage.enable();
		// Tapping the full-screen image hides it and rl2 and shows rl1 again.
		fullImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fullImage.getVisibility() == View.VISIBLE) {
					rl1.setVisibility(View.VISIBLE);
					rl2.setVisibility(View.GONE);
					fullImage.setVisibility(View.GONE);
				}
			}
		});
		/**
		 * 加开关FAQ列表和转人工的隐藏和显示
		 */
		mHander = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				conversationShowButton.setVisibility(View.VISIBLE);
				if (isFlick && ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
					iv_reddot_alert_op.setVisibility(View.VISIBLE);
				}
				return false;
			}
		});
		// The FAQ suggestion list under the input is filled from a local database search done by
		// alertFaqInfo.
		elvaDbData = new ElvaDbData();
		adapter = new ABFaqAdapter(getActivity());
		listView = (ListView) view.findViewById(ResUtils.getId(getActivity(), "id", "lv_alert_faq"));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking a suggestion copies its title into the input with the caret at the end,
				// records its length for alertFaqInfo and closes the list.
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
		// Run once here so the send button starts disabled for empty input.
		refreshSendButton();
	}

	/**
	 * Searches local FAQs for the given text on the UI thread and shows matches under the input;
	 * the list is hidden for empty text or when the length equals inputEditLength. Matches go
	 * through CommonUtils.removeDuplicate and showTopThreeInfo before the adapter is refreshed,
	 * and any exception is logged and leaves the list as it was.
	 */
	private void alertFaqInfo(final String msg) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (CommonUtils.isEmpty(msg) || msg.length() == inputEditLength) {
						listView.setVisibility(View.GONE);
					} else {
						// The adapter reads the static faqInputText, so it is set before the
						// search and refresh.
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
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.o().out1("ChatMainFragment Elva onStart()");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Chooses the conversation button from the current state: an open web view hides it, a
		// shown or flagged conversation shows it only once evaluation info has arrived, and
		// everything else hides it.
		if (FragmentAdapter.isBotView) {
			if (mWebView != null && isShowWebview) {
				FragmentAdapter.showContactUs = 1;
				hideConversationShowButton(false);
			} else if (isShowConversationBtn || isShowConversation()) {
				if (NetMQTT.isReceiveEvaluationInfo) {
					FragmentAdapter.showContactUs = 0;
					hideConversationShowButton(true);
				} else {
					hideConversationShowButton(false);
				}
			} else {
				hideConversationShowButton(false);
			}
		} else {
			hideConversationShowButton(false);
		}
		Log.o().out1("ChatMainFragment  Elva onResume()");
		// The receiver is registered on the application context here and unregistered in onPause
		// with the same context, so each resume and pause pair adds and removes one registration.
		if (netWorkStateReceiver == null) {
			netWorkStateReceiver = new NetWorkStateReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		getActivity().getApplicationContext().registerReceiver(netWorkStateReceiver, filter);
		System.out.println("注册");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.o().out1("ChatMainFragment  Elva onPause()");
		getActivity().getApplicationContext().unregisterReceiver(netWorkStateReceiver);
		System.out.println("注销");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.o().out1("ChatMainFragment  Elva onStop()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.o().out1("ChatMainFragment  Elva onDestroyView()");
		// Resets the static logout comment type so the next screen starts from 0.
		ABLogoutCommentTypeUtil.logoutCommentType = 0;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These statics outlive the fragment, so they are reset here for the next time the screen
		// opens.
		NetMQTT.isReceiveEvaluationInfo = false;
		conversationDataList.clear();
		isShowWebview = false;
		ABLogoutCommentTypeUtil.logoutCommentType = 0;
		Log.o().out1("ChatMainFragment  Elva onDestroy()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.o().out1("ChatMainFragment  Elva onDetach()");
	}

	@Override
	public boolean onBackPressed() {
		Log.o().out1(" ChatMainFragment Elva onBackPressed ");
		exitActivity(false);
		return true;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			Log.o().out1("fragment is visible, showtype is: " + showType);
		} else {
			Log.o().out1("fragment is not visible");
		}
	}

	private void showMessageOKCancel(String message, String btnMsg, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(btnMsg, okListener).create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.o().out1("ChatMainFragment onActivityResult()1");
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Recognized text is added to what is already typed: "hi " plus "there" gives "hi
			// there", with the caret at the end.
			case VOICE_RECOGNITION_REQUEST_CODE:
				ArrayList<String> voices = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (voices != null && voices.size() > 0) {
					StringBuffer sb = new StringBuffer(contentEditText.getText().toString());
					sb.append(voices.get(0));
					contentEditText.setText(sb.toString());
					contentEditText.setSelection(sb.length());
				}
				break;
			// The chooser result goes back to the WebView through whichever callback is set for
			// this API level, and that callback is then cleared.
			case FILE_CHOSE_RESULT_CODE:
				isShowWebview = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (null == mFilePathCallback) {
						return;
					}
					mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
					mFilePathCallback = null;
				} else {
					if (null == mUploadMessage) {
						return;
					}
					Uri result = data.getData();
					mUploadMessage.onReceiveValue(result);
					mUploadMessage = null;
				}
				break;

			// Album pick started by onOpenAlbum. On API 23 and later without storage permission
			// the Intent is kept in pickResult and permission 100 is requested; a grant replays
			// this branch.
			case 1:
				Log.o().out1("onActivityResult upload 1");
				if (Build.VERSION.SDK_INT >= 23 && getActivity()
						.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// 没有写sd卡权限
					Log.o().out1("SDK 23  NO read or write External_storage permission！");
					pickResult = data;

					if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showMessageOKCancel(
								getString(ResUtils.getId(getActivity().getApplicationContext(), "string",
										"permission_denied_message")),
								"OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// 申请权限之前先检查版本号，23以下直接申请成功
										if (Build.VERSION.SDK_INT >= 23) {
											requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													100);
										}
									}
								});
					} else {
						requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
					}
					return;
				}

				// A failed path lookup, a null path or unmounted external storage on API 23 and
				// later each end with the same toast and no upload.
				Uri imgUri = data.getData();
				try {

					imageAbsolutePath = CommonUtils.getImageAbsolutePath(getActivity(), imgUri);

				} catch (Exception e) {
					Log.o().out1("getImageAbsolutePath Failed! ！");
					Context context = getActivity().getApplicationContext();
					Toast SD_toast = Toast.makeText(context,
							getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
					SD_toast.setGravity(Gravity.CENTER, 0, 0);
					SD_toast.show();
					break;
				}
				if (imageAbsolutePath == null) {
					Context context = getActivity().getApplicationContext();
					Toast file_toast = Toast.makeText(context,
							getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
					file_toast.setGravity(Gravity.CENTER, 0, 0);
					file_toast.show();
					break;
				}
				if (Build.VERSION.SDK_INT >= 23 && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Context context = getActivity().getApplicationContext();
					Toast SD_toast = Toast.makeText(context,
							getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
					SD_toast.setGravity(Gravity.CENTER, 0, 0);
					SD_toast.show();
					break;
				}
				// Size is counted in thousands of bytes: 2,500,000 bytes gives 2500, which is
				// above 2000, so a compressed copy is sent; 2,000,999 bytes gives 2000 and the
				// file is sent as is.
				File imgfile = new File(imageAbsolutePath);
				if (imgfile.length() / 1000l > 2000l) {
					uploadPicture(true);
					break;
				}
				uploadPicture(false);
				break;

			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			switch (requestCode) {
			// A cancelled chooser must still answer the WebView with null so the page can open a
			// chooser again.
			case FILE_CHOSE_RESULT_CODE:
				isShowWebview = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (null == mFilePathCallback) {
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
			case 1:
				// A cancelled album pick clears isShowWebview.
				isShowWebview = false;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Opens this app's details page in system settings, or the general app list when that screen
	 * cannot be found.
	 */
	private void startAppSettings() {
		try {
			// Open the specific App Info page:
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Open the generic Apps page:
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(intent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		// Request 1 is a phone-state permission; a denial clears permissionFlag, and the main
		// screen is shown in both cases.
		case 1:
			if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Toast.makeText(getActivity(), "READ_PHONE_STATE ALLOWED", Toast.LENGTH_SHORT).show();
			} else {
				ElvaServiceController.getInstance().permissionFlag = false;
				Toast.makeText(getActivity(), "READ_PHONE_STATE Denied", Toast.LENGTH_SHORT).show();
			}
			// 获取完权限后再实行跳转
			showMainScreen();
			break;
		// Request 100 is the storage permission asked for an album pick; a grant replays the saved
		// Intent once, and a denial shows a dialog that leads to the settings page.
		case 100:
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (pickResult != null) {
					onActivityResult(1, Activity.RESULT_OK, pickResult);
					pickResult = null;
				}
			} else {
				showMessageOKCancel(
						getString(ResUtils.getId(getActivity().getApplicationContext(), "string",
								"permission_denied_message")),
						getString(ResUtils.getId(getActivity().getApplicationContext(), "string", "setting")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startAppSettings();
							}
						});
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	private void uploadPicture(boolean compress) {

		File imageFile;
		if (compress) {
			Bitmap originImg = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image bounds into options, without pixels, so the
			// sample size can be worked out without loading the full bitmap.
			options.inJustDecodeBounds = true;

			originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
			Log.o().out1(" origin Bitmap  width==：" + options.outWidth + " height:::" + options.outHeight);

			// CommonUtils picks the sample size for a 2000 by 2000 target; ARGB_4444 uses two
			// bytes per pixel against four for ARGB_8888.
			options.inSampleSize = CommonUtils.caculateInSampleSize(options, 2000, 2000);
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inJustDecodeBounds = false;
			try {
				originImg = BitmapFactory.decodeFile(imageAbsolutePath, options);
				// A null bitmap means the file could not be decoded; the user gets the upload
				// toast and nothing is sent.
				if (originImg == null) {
					Context context = getActivity().getApplicationContext();
					Toast file_toast = Toast.makeText(context,
							getString(ResUtils.getId(context, "string", "no_png_upload")), Toast.LENGTH_SHORT);
					file_toast.setGravity(Gravity.CENTER, 0, 0);
					file_toast.show();
					return;
				}

				Log.o().out1("compressed Bitmap ：width：：" + options.outWidth + "height:::" + options.outHeight + "size:"
						+ CommonUtils.getBitmapSize(originImg) / 1024 + "KB");
			} catch (OutOfMemoryError e) {
				Log.o().out1("OutOfMemoryErrorOutOfMemoryErrorOutOfMemoryErrorOutOfMemoryError");
				return;
			}

			Log.o().out1("onActivityResult upload 2");

			// The file name is the user id, an underscore and the current time in milliseconds.
			String picName = ElvaServiceController.getInstance().getUserInfo().getUserId() + "_"
					+ Long.toString(System.currentTimeMillis());
			String path = Environment.getExternalStorageDirectory() + "/ElvaUploadImg/";
			Log.o().out1("onActivityResult upload 3");
			File imagePath = new File(path);
			// If the external folder cannot be created, the app's internal files directory is used
			// instead.
			if (!imagePath.exists()) {
				imagePath.mkdir();
				if (!imagePath.exists()) {
					path = getActivity().getApplicationContext().getFilesDir() + "/ElvaUploadImg/";
					imagePath = new File(path);
					if (!imagePath.exists()) {
						imagePath.mkdir();
					}
				}
			}
			imageFile = new File(path, picName + ".png");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 10 out of 100 keeps the copy small at the cost of detail.
			originImg.compress(Bitmap.CompressFormat.JPEG, 10, baos);
			// try-with-resources closes the stream; a failed write ends the upload before anything
			// is sent.
			try (FileOutputStream fos = new FileOutputStream(imageFile)) {
				fos.write(baos.toByteArray());
				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		} else {
			imageFile = new File(imageAbsolutePath);
		}

		// Only a file sent as is gets re-encoded when over 2000 units; a re-encoded copy is sent
		// whatever its size, as another pass over the same original would give the same result.
		if (!compress && imageFile.length() / 1000l > 2000l) {
			uploadPicture(true);
		} else {

			UploadTask task = new UploadTask(getActivity(), imageFile);
			Thread t = new Thread(task, "窗口一");
			t.start();

			UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
			Map<String, String> contentMap = new HashMap<String, String>();
			contentMap.put("imgFlag", "1");
			contentMap.put("msg", "file://" + imageFile.getAbsolutePath());
			uploadToConversation = isShowConversation;
			if (isShowConversation) {
				showConversationInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
			} else {
				showMsgInList(userInfo.getUserName(), userInfo.getUserPic(), contentMap, 0);
			}
			hideIMM();
		}
		// Cleared so a later pick cannot reuse a stale path; this also runs after the recursive
		// call returns.
		imageAbsolutePath = null;
	}

	private void showMainScreen() {
		Log.o().out1("ChatMainFragment visible showMainScreen.this.showType=" + showType);
		// showType 4 never reaches this switch because onViewCreated handles it first; any other
		// value not listed shows nothing.
		switch (showType) {
		case 0:
			showChatView();
			break;
		case 1:
			isShowFAQMode = true;
			// The Bundle's faqId, when present, replaces the empty default.
			faqId = bundle.getString("faqId", faqId);
			showWebView(faqId);
			break;
		case 2:
			showListView();
			break;
		case 3:
			showConversationView();
			break;
		}
	}

	/**
	 * 点击EditText以外区域，隐藏键盘
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	private boolean isShouldHideInput(View v, MotionEvent event) {
		// Compares the raw touch point with the EditText's rectangle using strict bounds, so a
		// touch exactly on the edge counts as outside. For an EditText at left 10, top 100, 200
		// wide and 50 high, a touch at (50, 120) keeps the keyboard and one at (50, 160) hides it.
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			float x = event.getRawX();
			float y = event.getRawY();
			if (x > left && x < right && y > top && y < bottom) {
				// 保留点击EditText的事件
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives the uploaded image URL and sends it on the UI thread as an image message through
	 * the channel chosen when the upload started.
	 */
	public void getUploadResult(final String imgUrl) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				try {
					if (uploadToConversation) {
						doSendConversationMsg(true, imgUrl);
					} else {
						doSendMsg(true, imgUrl);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void onSendMsgClick(View v) {
		// A disabled button means the trimmed text is empty or too long, so nothing is sent.
		if (!sendButton.isEnabled()) {
			return;
		}

		// Conversation mode goes to the agent; otherwise local bot data is answered on the device,
		// and if there is none the text goes to the server bot.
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
	 * Answers on the device through AIBotManager without any connection check. Text is read,
	 * cleared and added to the bot list first; for an image only the flag is set and nothing is
	 * added.
	 */
	private void doAIBotReply(boolean isImg, String exString) {
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

		Map<String, String> contentMap = new HashMap<String, String>();
		String contents;

		if (!isImg) {
			if (null == contentEditText) {
				return;
			}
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

	public void sendEvaluation(int star, int id) {
		// Returns without sending when NetMQTT.checkDisConnect reports false.
		if (!NetMQTT.checkDisConnect(getActivity())) {
			return;
		}
		CBEvaluationCommand command = new CBEvaluationCommand(star, id);
		NetController.getInstance().sendClientRequest(command);

		// Snapshot for setNeedElvaOpenValue: only conversation messages added after this point can
		// bring the reward icon back.
		conversationDataListSize = conversationDataList.size();
		iv_conversation_reward.setVisibility(View.GONE);

		ElvaServiceController.getInstance().setEvaluationFlag(false);

	}

	public void triggerStoreReview() {
		System.out.println("elva start2 store review!!!");
		// Tries a market: link first and then the Play Store web page; if neither can be handled,
		// nothing opens.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
		if (intent.resolveActivity(getActivity().getPackageManager()) != null) { // 可以接收
			startActivity(intent);
		} else {// 没有应用市场，通过其他方式比如说浏览器打开
			intent.setData(
					Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
			if (intent.resolveActivity(getActivity().getPackageManager()) != null) { // 有浏览器
				startActivity(intent);
			}
		}
	}

	/**
	 * Sends a bot-chat message to the server as CBPlayerSendMsgCommand with imgFlag "0" for text
	 * or "1" for an image URL. Text is read from the input and cleared, the suggestion and action
	 * lists are reset and the message is added to the list. Images are not added again because
	 * uploadPicture already added the preview.
	 */
	public void doSendMsg(final boolean isImg, String exString) {
		if (!NetMQTT.checkDisConnect(getActivity())) {
			return;
		}

		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

		Map<String, String> contentMap = new HashMap<String, String>();
		String contents;
		String imgFlag;

		if (!isImg) {
			if (null == contentEditText) {
				return;
			}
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
	 * Sends the given string to the server with the last command flag true and does not add it to
	 * the list; the input and action lists are still cleared.
	 */
	public void doAIBOTSendMsg(String exString) {
		if (!NetMQTT.checkDisConnect(getActivity())) {
			return;
		}

		Map<String, String> contentMap = new HashMap<String, String>();
		String contents;
		String imgFlag;
		if (null == contentEditText) {
			return;
		}
		contents = exString;
		imgFlag = "0";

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
	 * Agent-conversation version of doSendMsg using CBConversationCommand; text is added to
	 * conversationDataList, images are not.
	 */
	public void doSendConversationMsg(boolean isImg, String exString) {
		if (!NetMQTT.checkDisConnect(getActivity())) {
			return;
		}
		UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();

		Map<String, String> contentMap = new HashMap<String, String>();
		String contents = "";
		String imgFlag = "";

		if (!isImg) {
			if (null == contentEditText) {
				return;
			}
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

	public void onOpenAlbum(View v) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Request code 1 routes the picked image to the album branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	public void onMsgShowClick(View v) {
		// Switches to bot mode (flag 1) before redrawing, since refresListView does nothing while
		// the conversation is showing.
		refreshConversationFlag(1);
		refresListView();
	}

	public void onConversationShowClick(View v) {
		ElvaData.getInstance().setUnreadCountValue(cs_message_count);
		if (AIBotManager.isLocalGetData) {
			isAIBotLogin = true;
		} else {
			isAIBotLogin = false;
		}
		// Flag 2 turns conversation mode on and clears the unread count before the list is drawn.
		// conversationType is set so back returns to the bot list, and the last conversation
		// message's time stamp is saved as the GM chat time stamp.
		refreshConversationFlag(2);
		refresConversationListView();

		conversationType = true;
		isFlick = false;
		CommonUtils.stopFlick(v);
		if (v != null && conversationDataList.size() > 0) {
			ElvaData.getInstance()
					.setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
		}
	}

	public void showConversation() {
		// Opens the agent list unless a request form is showing. conversationType takes the value
		// of isAIBotLogin, which onConversationShowClick sets, and isAIBotLogin is then used up.
		if (!isShowReqForm) {
			if (conversationDataList.size() > 0) {
				ElvaData.getInstance()
						.setGMChatTimeStamp(conversationDataList.get(conversationDataList.size() - 1).getDateStamp());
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

	public void hideWebView() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				webviewContainer.setVisibility(View.GONE);
				isWebViewOpen = false;
				manuButton.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Handles every way of leaving: a forced close, FAQ mode, conversation mode and bot mode each
	 * take their own branch. Branches that leave send a CBLogoutCommand, clear the
	 * ChatServiceActivity link and finish the activity. The other branches only close a page or
	 * switch lists.
	 */
	public void exitActivity(boolean forceClose) {
		if (forceClose) {
			// Logout type 1 carries a comment type worked out from the bot messages, plus the
			// messages as JSON only when the bot runs locally.
			String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
			CBLogoutCommand cmd;
			if (AIBotManager.isLocalGetData) {
				cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataList));
			} else {
				cmd = new CBLogoutCommand(1, contents, null);
			}
			NetController.getInstance().sendClientRequest(cmd);
			ChatServiceActivity.setChatFragment(null);
			getActivity().finish();
			return;
		}
		if (isShowFAQMode) {
			Log.o().out1(" ChatMainFragment FAQ模式下退出");
			// In FAQ mode an open page finishes the screen; from the chat it logs out of the bot
			// and shows the page again instead.
			if (isWebViewOpen) {
				Log.o().out1(" ChatMainFragment 网页模式下直接退出");
				getActivity().finish();
			} else {
				Log.o().out1("ChatMainFragment 聊天模式下先发消息再回到网页");
				String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
				CBLogoutCommand cmd;
				if (AIBotManager.isLocalGetData) {
					cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataList));
				} else {
					cmd = new CBLogoutCommand(1, contents, null);
				}
				NetController.getInstance().sendClientRequest(cmd);
				webviewContainer.setVisibility(View.VISIBLE);
				manuButton.setVisibility(View.VISIBLE);
				isWebViewOpen = true;
			}
			return;
		}
		if (isShowConversation) {
			// In conversation mode a page opened from inside the chat is blanked and hidden first.
			// Otherwise back returns to the bot list when the conversation came from it, or else
			// logs out with type 2 and leaves.
			if (isWebViewOpen && !isDirectShowFAQ) {
				mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				webviewContainer.setVisibility(View.GONE);
				isWebViewOpen = false;
			} else {
				ResUtils.setResourcesByLocale(getActivity(), ElvaData.getInstance().getUserLanguage());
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
					ChatServiceActivity.setChatFragment(null);
					getActivity().finish();
				}
			}
		} else {
			goShowVip = false;
			Log.o().out1(" ChatMainFragment 普通退出 isWebViewOpen：" + isWebViewOpen + ", isDirectShowFAQ:" + isDirectShowFAQ);
			if (isWebViewOpen && !isDirectShowFAQ) {
				// Web history is walked back unless a form is shown; otherwise the page is blanked
				// and closed and the conversation button is recomputed.
				if (mWebView.canGoBack() && !isShowForm) {
					FragmentAdapter.showContactUs = 1;
					hideConversationShowButton(false);
					mWebView.goBack();
				} else {
					if (isShowConversationBtn || isShowConversation()) {
						FragmentAdapter.showContactUs = 0;
						hideConversationShowButton(true);
					} else {
						FragmentAdapter.showContactUs = 1;
						hideConversationShowButton(false);
					}
					mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
					webviewContainer.setVisibility(View.GONE);
					isWebViewOpen = false;
					isShowForm = false;
				}
				// Unread agent messages make the button flash (3); otherwise a UserInfo flag of
				// "1" or a button already shown keeps it (1), and in all other cases it is removed
				// (0).
				if (ElvaServiceController.getInstance().getUnReadMsgAmount() > 0) {
					refreshConversationFlag(3);
				} else {
					UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
					if (CommonUtils.isSame("1", userInfo.getShowConversationFlag())) {
						refreshConversationFlag(1);
					} else {
						if (isShowConversationBtn) {
							refreshConversationFlag(1);
						} else {
							refreshConversationFlag(0);
						}
					}
				}
			} else {
				// Back with no page open logs out of the bot the same way as a forced close.
				String contents = ABLogoutCommentTypeUtil.getLogoutCommentType(msgDataList);
				CBLogoutCommand cmd;
				if (AIBotManager.isLocalGetData) {
					cmd = new CBLogoutCommand(1, contents, CommonUtils.list2JsonArray(msgDataList));
				} else {
					cmd = new CBLogoutCommand(1, contents, null);
				}
				NetController.getInstance().sendClientRequest(cmd);
				ChatServiceActivity.setChatFragment(null);
				getActivity().finish();
			}
		}

	}

	public void onChangeWordVoice(View v) {
		// 点击语音按钮，进入语音识别界面
		startVoiceRecognitionActivity();
	}

	/**
	 * 查看手机是否支持语音识别
	 * 
	 * @return true 支持
	 */
	private boolean isSpeechRecognitionActivityPresented() {
		PackageManager pm = getActivity().getPackageManager();
		// Asks the package manager for activities that handle speech recognition; an empty result
		// keeps the voice button hidden.
		Intent testIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		List<ResolveInfo> speechActivities = pm.queryIntentActivities(testIntent, 0);
		return speechActivities != null && speechActivities.size() > 0;
	}

	private void startVoiceRecognitionActivity() {
		try {

			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please Speak");
			// Asks for a single result; onActivityResult adds it to the input.
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or hides the input row on the UI thread; hiding also closes the keyboard, and the
	 * voice button only comes back when canVoice is set.
	 */
	public void setBottomArena(final boolean can) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (can) {
					if (contentEditText.getVisibility() != View.VISIBLE)
						contentEditText.setVisibility(View.VISIBLE);
					if (uploadImgButton.getVisibility() != View.VISIBLE) {
						uploadImgButton.setVisibility(View.VISIBLE);
					}
					if (sendButton.getVisibility() != View.VISIBLE)
						sendButton.setVisibility(View.VISIBLE);
					if (canVoice) {
						if (wordVoiceImgButton.getVisibility() != View.VISIBLE)
							wordVoiceImgButton.setVisibility(View.VISIBLE);
					}
				} else {
					hideIMM();
					if (contentEditText.getVisibility() != View.GONE)
						contentEditText.setVisibility(View.GONE);
					if (uploadImgButton.getVisibility() != View.GONE) {
						uploadImgButton.setVisibility(View.GONE);
					}
					if (sendButton.getVisibility() != View.GONE)
						sendButton.setVisibility(View.GONE);
					if (wordVoiceImgButton.getVisibility() != View.GONE)
						wordVoiceImgButton.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Builds a ChatMsg for the agent list from contentMap and redraws it. Callers use direction 0
	 * for the user, 1 for an agent reply and 2 for an announcement. Only direction 1 reads comment
	 * status, start flag, link blocks and bottom-bar actions; a non-numeric commentStatus or
	 * startFlag throws NumberFormatException.
	 */
	public void showConversationInList(String name, String headPic, Map<String, String> contentMap, int direction) {
		ChatMsg newMsg = new ChatMsg();
		newMsg.setName(name);

		// A GMName in the map replaces the name passed in.
		if (contentMap.containsKey("GMName")) {
			newMsg.setName(contentMap.get("GMName"));
		}

		// The time stamp also serves as the message id, which setMsgCommentFlag matches against.
		if (contentMap.containsKey("timeStamp")) {

			newMsg.setDateStamp(contentMap.get("timeStamp"));
			newMsg.setMsgId(contentMap.get("timeStamp"));
		}
		// An empty headPic leaves the ChatMsg default picture.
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
			if (urlTitle != null && !urlTitle.equals("") && urlContent != null && !urlContent.equals("")) {
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);
			}

			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Id = contentMap.get("url2Id");
			// The second link block needs a title and content here; url2Id may be null.
			if (url2Title != null && !url2Title.equals("") && url2Content != null && !url2Content.equals("")) {
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
			}

			// set action step in bottom
			setActionReplyList(contentMap.get("actionStr"), contentMap.get("replyStr"));
			setActionButton();
		}
		// Action strings are kept for every direction, but only when both are non-empty.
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
	 * Bot-list version of showConversationInList with two extras: the matched question text and
	 * the default-answer flag.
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

		// 设置是否为默认回复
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
			if (urlTitle != null && !urlTitle.equals("") && urlContent != null && !urlContent.equals("")) {
				newMsg.setUrlFlag(1);
				newMsg.setUrlTitle(urlTitle);
				newMsg.setUrlContent(urlContent);
			}

			String url2Title = contentMap.get("url2Title");
			String url2Content = contentMap.get("url2Content");
			String url2Type = contentMap.get("url2Type");
			String url2Id = contentMap.get("url2Id");
			// Unlike the agent list, the second link block here also needs a non-empty url2Type.
			if (url2Title != null && !url2Title.equals("") && url2Content != null && !url2Content.equals("")
					&& url2Type != null && !url2Type.equals("")) {
				newMsg.setUrl2Flag(1);
				newMsg.setUrl2Title(url2Title);
				newMsg.setUrl2Content(url2Content);
				newMsg.setUrl2Id(url2Id);
				newMsg.setUrl2Type(url2Type);
			}

			// set action step in bottom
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

	public void refreshMsgListFromServr(final Map<String, String> contentMap) {
		// Each refresh entry point posts to the UI thread before touching a list, so it can be
		// called from any thread; server bot replies use the name "Bot", no picture and direction
		// 1.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				showMsgInList("Bot", "", contentMap, 1);
			}
		});
	}

	public void refreshMsgListFromClient(final Map<String, String> contentMap) {

		// The user's name and picture are read on the calling thread, before the post.
		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				showMsgInList(userName, userPic, contentMap, 0);
			}
		});

	}

	public void refreshConversationListFromServr(final Map<String, String> contentMap) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				showConversationInList("Maggie", "", contentMap, 1);
			}
		});
	}

	public void refreshConversationListFromClient(int direct, final Map<String, String> contentMap) {

		final String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
		final String userPic = ElvaServiceController.getInstance().getUserInfo().getUserPic();

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				showConversationInList(userName, userPic, contentMap, 0);
			}
		});
	}

	public void refreshConversationFromAnnouce(final Map<String, String> contentMap) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				// Announcements use direction 2 with no name or picture.
				showConversationInList("", "", contentMap, 2);
			}
		});
	}

	public void refreshConversationEvaluation() {
		// Marks an evaluation as pending and adds a placeholder row with direct 10 and comment
		// status 1; setConversationEvaluation later moves that row to status 2.
		ElvaServiceController.getInstance().setEvaluationFlag(true);
		goShowVip = true;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				ChatMsg msg = new ChatMsg();
				msg.setDirect(10);
				msg.setCommentStatus(1);
				conversationDataList.add(msg);
				refresConversationListView();
			}
		});
	}

	public void refreshMsgListFromAnnouce(final Map<String, String> contentMap) {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {

				showMsgInList("", "", contentMap, 2);
			}
		});
	}

	/**
	 * Splits '|'-joined labels, so "Yes|No" gives two entries; String.split drops trailing empty
	 * parts, so "a|b|" also gives two. A null or empty argument leaves that list as it was.
	 */
	public void setActionReplyList(String actionNameJoined, String replyNameJoined) {
		String[] tempStr;
		if (actionNameJoined != null && !actionNameJoined.equals("")) {
			tempStr = actionNameJoined.split("\\|");
			actionList.clear();
			for (int i = 0; i < tempStr.length; i++) {
				actionList.add(tempStr[i]);
			}
		}

		if (replyNameJoined != null && !replyNameJoined.equals("")) {
			tempStr = replyNameJoined.split("\\|");
			replyList.clear();
			for (int i = 0; i < tempStr.length; i++) {
				replyList.add(tempStr[i]);
			}
		}
	}

	public void setActionButton() {
		// Hides the top action bar whatever the action lists hold.
		actionBarTop.setVisibility(View.GONE);
	}

	/**
	 * Disables the send button for a trimmed length of 0 or above ElvaData.getChatLength(): "   "
	 * trims to 0 and disables it. Alpha 80 dims a disabled button and 255 restores it, and the
	 * state only changes when it has to.
	 */
	private void refreshSendButton() {
		int length = contentEditText.getText().toString().trim().length();
		if (length == 0 || length > ElvaData.getChatLength()) {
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
	 * Handles a tapped action in local bot mode: adds it to the list, answers through
	 * AIBotManager, then clears the input and actions.
	 */
	public void replyActionMsg(String msgInAction) {
		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", msgInAction);

		showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
				ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

		AIBotManager.replyActionData(msgInAction);

		clearEditText();

		actionList.clear();
		replyList.clear();
		setActionButton();
	}

	/**
	 * Server version of replyActionMsg; it needs a connection and sends the action as a text
	 * CBPlayerSendMsgCommand.
	 */
	public void sendActionMsg(String msgInAction) {
		if (!NetMQTT.checkDisConnect(getActivity())) {
			return;
		}

		Map<String, String> contentMap = new HashMap<String, String>();
		contentMap.put("msg", msgInAction);

		showMsgInList(ElvaServiceController.getInstance().getUserInfo().getUserName(),
				ElvaServiceController.getInstance().getUserInfo().getUserPic(), contentMap, 0);

		CBPlayerSendMsgCommand cmd = new CBPlayerSendMsgCommand(msgInAction, "0", false);
		NetController.getInstance().sendClientRequest(cmd);

		clearEditText();

		actionList.clear();
		replyList.clear();
		setActionButton();
	}

	private void setWebView(boolean isFaqWeb) {
		setWebView(isFaqWeb, "");
	}

	private void setWebView(boolean isFaqWeb, String jsOnload) {
		hideIMM();

		if (webProgress.getVisibility() != View.GONE) {
			webProgress.setVisibility(View.GONE);
		}
		if (webviewContainer.getVisibility() != View.VISIBLE) {
			webviewContainer.setVisibility(View.VISIBLE);
		}
		isWebViewOpen = true;
		mWebView.requestFocus();
		WebSettings mWebSettings = mWebView.getSettings();
		if (jsOnload != null && jsOnload != "") {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			mWebView.getSettings().setAppCacheEnabled(true);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setAppCacheEnabled(false);
		}

		if (Build.VERSION.SDK_INT >= 19
				&& (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		mWebView.getSettings().setAllowFileAccess(true);
		mWebSettings.setSupportZoom(false);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setAllowContentAccess(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setBackgroundColor(Color.WHITE);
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
				}
			}
		});
		mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));

		mWebView.setDownloadListener(new MyWebDownLoader(getActivity()));

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
	}

	/**
	 * Hides the conversation button and passes the FAQ to ELvaChatServiceSdk.showURL with the
	 * marker "FromBot".
	 */
	public void displayFaq(final String faqId, final String url, final String args) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				FragmentAdapter.showContactUs = 1;
				hideConversationShowButton(false);
				ELvaChatServiceSdk.showURL(url, null, faqId, "FromBot", 0);
			}
		});
	}

	public void displayWebView(final int x, final int y, final int width, final int height, final String url,
			final String args, final int reqType) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A conversation button on screen is cleared (flag 0) before the URL is opened
				// through the SDK.
				if (isShowConversationBtn) {
					refreshConversationFlag(0);
				}
				AndroidBug5497Workaround.assistActivity(getActivity());
				ELvaChatServiceSdk.showURL(url, null, "", args, reqType);
			}
		});

	}

	/**
	 * Loads the URL into this fragment's own WebView with no cache and JavaScript and DOM storage
	 * on; links open inside the WebView. reqType 1 posts args as the body, encoded with the
	 * platform default charset, and any other value loads with GET.
	 */
	public void displayWebViewDirect(final int x, final int y, final int width, final int height, final String url,
			final String args, final int reqType) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AndroidBug5497Workaround.assistActivity(getActivity());
				webviewContainer.setVisibility(View.VISIBLE);
				isWebViewOpen = true;
				mWebView.requestFocus();
				mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.getSettings().setAppCacheEnabled(false);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.setBackgroundColor(Color.WHITE);
				mWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						return true;
					}
				});
				mWebView.setDownloadListener(new MyWebDownLoader(getActivity()));
				if (1 == reqType) {
					mWebView.postUrl(url, args.getBytes());
				} else {
					mWebView.loadUrl(url);
				}
			}
		});
	}

	public void hideIMM() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Acts only when the input method is active and some view has focus, using that view's
		// window token.
		boolean isOpen = imm.isActive();
		if (isOpen) {
			View v = getActivity().getCurrentFocus();
			if (v != null)
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Updates each bot message whose id equals seqId and whose status is 1: status 2 gives 3 and
	 * any other status gives 2. Non-empty feedback is attached, and messages already at 2 or 3 are
	 * left alone.
	 */
	public void setMsgCommentFlag(String seqId, int status, String feedback) {
		for (int i = 0; i < msgDataList.size(); i++) {
			ChatMsg msg = msgDataList.get(i);
			if (seqId.equals(msg.getMsgId())) {
				if (1 == msg.getCommentStatus()) {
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
		}

		refresListView();
	}

	/**
	 * Marks every pending row (status 1) as rated; storeRateStr is kept only when the feedback is
	 * non-empty. If the evaluation came with goShowVip and no store review is needed, the screen
	 * goes back to the bot list.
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
		if (goShowVip && !ElvaServiceController.getInstance().isStoreReviewNeed()) {
			goShowVip = false;
			refreshConversationFlag(1);
			refresListView();
			setBottomArena(true);
		}
	}

	/**
	 * Rebuilds the adapter over msgDataList and scrolls to the last row; skipped in conversation
	 * mode or when detached. The reward icon is hidden because it belongs to the agent list.
	 */
	private void refresListView() {
		if (isShowConversation) {
			return;
		}
		Activity act = getActivity();
		if (act == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					iv_conversation_reward.setVisibility(View.GONE);
					msgListView.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), msgDataList));
					msgListView.setSelection(msgDataList.size() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Agent-list version of refresListView; it also clears the input and, when
	 * NetMQTT.getIsReward() is set, decides whether the reward icon shows.
	 */
	private void refresConversationListView() {
		if (!isShowConversation) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					clearEditText();
					/**
					 * 进入红包界面
					 */
					if (NetMQTT.getIsReward()) {
						setNeedElvaOpenValue();
					}
					msgListView
							.setAdapter(new ChatBotMsgListNewAdapter(getActivity(), conversationDataList));
					msgListView.setSelection(conversationDataList.size() - 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * With a snapshot of 5 and 8 messages now, indices 5 to 7 are checked and any agent reply
	 * among them shows the reward icon. A size equal to the snapshot hides it, a snapshot of 0
	 * checks every row, and a size of 0 or 1 changes nothing.
	 */
	private void setNeedElvaOpenValue() {
		int size = conversationDataList.size();
		if (size > 1) {
			if (size == conversationDataListSize) {
				isSuccessEvaluateSubmit = true;
			} else {
				isSuccessEvaluateSubmit = false;
			}
			if (isSuccessEvaluateSubmit) { // 代表最后一条数据属于第一次进入聊天界面或者已进行评论
				iv_conversation_reward.setVisibility(View.GONE);
			} else {
				if (conversationDataListSize > 0) {
					for (int i = conversationDataListSize; i < size; i++) {
						setShowRewardStatus(i);
					}
				} else {
					for (int i = 0; i < size; i++) {
						setShowRewardStatus(i);
					}
				}
			}
		}
	}

	/**
	 * Shows the icon for an agent reply (direct 1) at any index but 0; it never hides the icon.
	 */
	private void setShowRewardStatus(int i) {
		ChatMsg chatMsg = conversationDataList.get(i);
		if (chatMsg != null) {
			int direct = chatMsg.getDirect();
			if (1 == direct && i != 0) {
				iv_conversation_reward.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears the input, hides the suggestions and empties faqList on the UI thread; errors are
	 * logged.
	 */
	private void clearEditText() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					contentEditText.setText("");
					listView.setVisibility(View.GONE);
					faqList.clear();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Passing true can show the button: when showTypeLast is not 2 and evaluation info has
	 * arrived, it posts to mHander, which shows it one millisecond later. Any other case hides
	 * both the button and the red dot.
	 */
	public void hideConversationShowButton(final boolean show) {
		Log.o().out1("ChatMainFragment hideConversationShowButton show:" + show);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (show && showTypeLast != 2 && NetMQTT.isReceiveEvaluationInfo) {
							mHander.sendEmptyMessageDelayed(0, 1);
						} else {
							conversationShowButton.setVisibility(View.GONE);
							iv_reddot_alert_op.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 转人工时控制机器人管家常见问题显示状态
	 */
	public boolean isShowConversation() {
		if (ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag() != null
				&& ElvaServiceController.getInstance().getUserInfo().getShowConversationFlag().equals("1")) {
			return true;

		}
		return false;
	}

	/**
	 * true shows the FAQ list button and false hides it; refreshConversationFlag only shows the
	 * conversation button while this one is not visible.
	 */
	public void hideFaqlistButton(final boolean show) {
		Log.o().out1("ChatMainFragment hideFaqlistButton show:" + show);
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (show) {
							faqlistShowButton.setVisibility(View.VISIBLE);
						} else {
							faqlistShowButton.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Sets the mode flags for a show type and then updates the top-bar buttons on the UI thread.
	 * Type 1 becomes 3 while an evaluation is pending.
	 */
	public void refreshConversationFlag(int isShowType1) {
		/**
		 * 机器人回来版本isShowType表示是否是转成人工客服， 0：不显示管家相关内容 1：显示管家相关内容 2：隐藏机器人相关内容
		 * 3：闪烁标志
		 */
		int isShowType = 0;
		// Negative input is treated as 0, so -1 hides everything conversation-related.
		if (isShowType1 >= 0) {
			isShowType = isShowType1;
		}
		final int temp = isShowType;

		Log.o().out1(" ChatMainFragment refreshConversationFlag isShowType1：" + isShowType1 + " isShowType："+ isShowType);

		showTypeLast = isShowType;
		if (isShowType == 0) {
			isShowConversation = false;
			isShowConversationBtn = false;
		} else if (isShowType == 1) {
			// While an evaluation is pending the unread count is raised to at least 1 and the call
			// repeats as type 3, so the button flashes instead.
			if (ElvaServiceController.getInstance().isEvaluationFlag()) {
				if (ElvaServiceController.getInstance().getUnReadMsgAmount() == 0) {
					ElvaServiceController.getInstance().setUnReadMsgAmount(1);
				}
				refreshConversationFlag(3);//对话闪烁
				return;
			}
			isShowConversation = false;
			isShowConversationBtn = true;
		} else if (isShowType == 3) {
			if (isWebViewOpen) {
				return;
			}
			isShowConversation = false;
			isShowConversationBtn = true;
			isFlick = true;
		} else {
			isShowConversation = true;
			isShowConversationBtn = false;
			ElvaServiceController.getInstance().setUnReadMsgAmount(0);
		}
		Log.o().out1(" ChatMainFragment refreshConversationFlag isShowConversation：" + isShowConversation
				+ " isShowConversationBtn：" + isShowConversationBtn + ",getActivity() is null:" + (getActivity() == null));
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try {
						// The red dot follows type 3 only when the button is already visible.
						if (temp == 3 && conversationShowButton.getVisibility() == View.VISIBLE) {
							iv_reddot_alert_op.setVisibility(View.VISIBLE);
						} else {
							iv_reddot_alert_op.setVisibility(View.GONE);
						}

						uploadImgButton.setVisibility(View.VISIBLE);
						if (msgShowButton.getVisibility() == View.VISIBLE) {
							msgShowButton.setVisibility(View.GONE);
						}

						// faqlistShowButton 如果是GONE 表示常见问题和rateUs是可以显示的
						if (isShowConversationBtn && NetMQTT.isReceiveEvaluationInfo
								&& faqlistShowButton.getVisibility() != View.VISIBLE) {
							Log.o().out1(" 111  ChatMainFragment refreshConversationFlag conversationShowButton.getVisibility()："
									+ conversationShowButton.getVisibility());
							mHander.sendEmptyMessageDelayed(0, 1);
							conversationShowButton
									.setText(ResUtils.getId(getContext(), "string", "goto_Elva"));
							if (isFlick && ElvaServiceController.getInstance().getUnReadMsgAmount() > 0
									&& conversationShowButton.getAnimation() == null&& conversationShowButton.getVisibility() ==View.VISIBLE) {
								iv_reddot_alert_op.setVisibility(View.VISIBLE);
							}

						} else {
							Log.o().out1(" 3333 ChatMainFragment refreshConversationFlag conversationShowButton.getVisibility()："
									+ conversationShowButton.getVisibility());
							if (conversationShowButton.getVisibility() == View.VISIBLE) {
								conversationShowButton.setVisibility(View.GONE);
							}
							iv_reddot_alert_op.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public boolean getisShowConversation() {
		return isShowConversation;
	}

	/**
	 * Progress bar and file-chooser bridge for pages opened through setWebView; FAQ pages leave
	 * the progress bar untouched.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		private boolean isFaqWeb;

		public MyWebChromeClient(boolean isFaqWeb) {
			this.isFaqWeb = isFaqWeb;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			if (isFaqWeb) {
				return;
			}

			if (80 <= progress) {
				if (View.GONE != webProgress.getVisibility()) {
					webProgress.setVisibility(View.GONE);
				}
			} else {
				if (View.VISIBLE != webProgress.getVisibility()) {
					webProgress.setVisibility(View.VISIBLE);
				}
			}
		}

		// === 网页加载拉起图片选择

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			// Older WebViews call these openFileChooser forms; the one taking acceptType allows
			// any file type and the others only images.
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			// A chooser that is still waiting is answered with null first, since the WebView
			// expects one answer for each request.
			if (mFilePathCallback != null) {
				mFilePathCallback.onReceiveValue(null);
				mFilePathCallback = null;
			}

			mFilePathCallback = filePathCallback;
			Intent intent = fileChooserParams.createIntent();
			try {
				startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
			} catch (ActivityNotFoundException e) {
				// With no activity to handle the intent the callback is dropped and false is
				// returned, telling the WebView no chooser opened.
				mFilePathCallback = null;
				return false;
			}
			return true;
		}

	}

	public int getShowType() {
		return showType;
	}
}

/*
 * Shows FAQ help content: local section and FAQ lists in a list view, and FAQ answers or server
 * pages in a web view. onCreate reads the launch extras and opens one of three entry paths: a FAQ
 * by id, a URL with arguments, or a plain URL. showView swaps between the list and web containers,
 * and goType records how deep the user went (section list, FAQ list, detail) so back() can step
 * out. faqQuestion is shared by the detail page, the helpful footer and back(). Web file-chooser
 * callbacks are held in fields until onActivityResult answers them.
 */
package com.miraro.chatbot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.AndroidBug5497Workaround;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FaqListNewAdapter;
import com.miraro.chatbot.view.view.FaqListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * FAQ screen that switches between a section list, a FAQ list and a FAQ detail web view.
 */
public class WebViewActivity extends Activity {
	/**
	 * Copy of the launch extras; read only during onCreate.
	 */
	private Bundle bundle;
	/**
	 * Launch mode. Values 1 and 2 also read url and the contact flags in onCreate, and back()
	 * checks them for its app-indexing steps. If the extra is missing, onCreate stops before
	 * building the layout.
	 */
	private int showType = 1;
	private String faqId;
	/**
	 * Used when a section is not found locally, to build the server section URL, and checked by
	 * back() when showType is 2.
	 */
	private String sectionPublishId = "";
	/**
	 * Passed unchanged to ChatMainActivity as the "customData" extra.
	 */
	private String customDataStr = "";
	public ListView faqListView;
	private ProgressBar webProgress;
	public RelativeLayout webviewContainer;
	private RelativeLayout listViewLayout;
	private LinearLayout questionFooter;
	private LinearLayout ll_faq_help_left;
	private LinearLayout ll_faq_help_right;

	private TextView questionMsg;
	private TextView questionYes;
	private TextView questionNO;
	private TextView tv_faq_helpful_r;
	private TextView tv_faq_unhelpful_r;
	private TextView tv_faq_question_message_r;
	private TextView tv_faq_title;
	private TextView tv_faq_conversation;
	private WebView mWebView;
	private RelativeLayout rl_faq_search;
	private LinearLayout ll_ab_faq_webview_close;
	/**
	 * Starts empty so the isEmpty() checks at the end of onCreate work when no "url" extra was
	 * given.
	 */
	private String url = "";
	/**
	 * Tag for where the page came from. "FromOP" switches FAQ lookup and helpful reporting to the
	 * operations data, and "FromBot" hides the helpful footer. When reqType is 1, it is the POST
	 * body.
	 */
	private String args = "";
	/**
	 * A value of 1 makes displayWebViewDirect POST args to the URL; any other value loads the URL
	 * with a plain loadUrl.
	 */
	private int reqType;
	private List<Section> sectionList = new ArrayList<Section>();
	private List<Faq> faqList = new ArrayList<Faq>();
	/**
	 * FAQ last looked up by showFaq(String, String), stored even when the lookup returns null. The
	 * footer, the helpful buttons and back() all read it.
	 */
	private Faq faqQuestion;
	/**
	 * Navigation depth: 1 means the section list is shown, 2 the FAQ list, and 3 a FAQ detail
	 * opened from that list. back() steps it down one level at a time.
	 */
	private int goType;
	/**
	 * True while local FAQ HTML is shown. setWebView passes it to MyWebChromeClient, which then
	 * leaves the progress bar hidden.
	 */
	private boolean isFaqWeb;
	/**
	 * Gets every URL that the web view client intercepts from a link click.
	 */
	private List<String> historyUrl = new ArrayList<String>();
	/**
	 * Master switch for displayQuestionFooter(); while false, the footer is never made visible.
	 */
	private boolean displayQuestionFooter = true;
	/**
	 * Reset to false in onCreate; only when true does back() try its app-indexing steps.
	 */
	private boolean isAppIndexing;
	/**
	 * Request code that onActivityResult matches to route a file pick back to the waiting web
	 * callback.
	 */
	private static final int FILE_CHOSE_RESULT_CODE = 1111;
	/**
	 * Callback for the older single-Uri file chooser hooks. It is held until onActivityResult
	 * answers it, then cleared.
	 */
	private ValueCallback mUploadMessage;
	/**
	 * Callback for onShowFileChooser on Lollipop and later; answered and cleared in the same way.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	private boolean showConversationFlag;
	private boolean showContactButtonFlag;
	private ElvaDbData elvaDbData;
	private ElvaYYDbData elvaYYDbData;

	/**
	 * When true, the contact button opens the chat with showType 3 instead of 0, and adds a
	 * "directConversation" extra.
	 */
	private boolean directConversation;
	/**
	 * FAQDETAIL shows the web container; the two list types show the list container instead.
	 */
	public enum ViewType {
		SECTIONLIST, FAQLIST, FAQDETAIL
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.o().out1("WebViewActivity onCreate()1");
		
		isAppIndexing = false;
		// The extras are copied into a new Bundle, so later reads work on this copy.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bundle = new Bundle(extras);
			if (null == bundle) {
				Log.o().out1("WebViewActivity onCreate() bundle = null");
				return;
			}
		} else {
			Log.o().out1("WebViewActivity onCreate() extras = null");
			// With no extras, the activity calls super and returns without a layout, so every view
			// field stays null.
			super.onCreate(savedInstanceState);
			return;
		}

		// showType is required. Without it the activity returns after super.onCreate with no
		// content.
		if (bundle.containsKey("showType")) {
			showType = bundle.getInt("showType");
		} else {
			Log.o().out1("WebViewActivity onCreate() showType = null");
			super.onCreate(savedInstanceState);
			return;
		}
		if (bundle.containsKey("faqId")) {
			faqId = bundle.getString("faqId");
		}
		if (bundle.containsKey("args")) {
			args = bundle.getString("args");
		}
		if (bundle.containsKey("reqType")) {
			reqType = bundle.getInt("reqType");
		}
		if (bundle.containsKey("customData")) {
			customDataStr = bundle.getString("customData");
		}
		ResUtils.clearResources();
		// Only types 1 and 2 read url and the contact flags. For other types url stays "", so
		// onCreate ends in showUrl("").
		if (1 == showType || 2 == showType) {
			if (bundle.containsKey("url")) {
				url = bundle.getString("url");
				Log.o().out1("\u8fdb\u5165\u5230WebViewActivity,url:----" + url);
			}
			if (bundle.containsKey("showContactButtonFlag")) {
				showContactButtonFlag = bundle.getBoolean("showContactButtonFlag");
			}
			if(bundle.containsKey("showConversationFlag")){
				showConversationFlag = bundle.getBoolean("showConversationFlag");
			}
			if (bundle.containsKey("directConversation")) {
				directConversation = bundle.getBoolean("directConversation");
			}
		}
		Log.o().out1("WebViewActivity onCreate() getParams ok");
		ChatServiceActivity.setWebViewActivity(this);
		// Must run before setContentView, because a window feature cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResUtils.getId(this, "layout", "ab__faq"));
		super.onCreate(savedInstanceState);

		// Every view is looked up by its resource name through ResUtils.getId, so these strings
		// must match the layout's id names exactly.
		listViewLayout = (RelativeLayout) findViewById(ResUtils.getId(this,
				"id", "ab__faq_list_container"));
		faqListView = (ListView) findViewById(ResUtils.getId(this, "id",
				"ab__faq_list"));
		webviewContainer = (RelativeLayout) findViewById(ResUtils.getId(this,
				"id", "ab__faq_web_container"));
		mWebView = (WebView) findViewById(ResUtils.getId(this, "id",
				"ab__faq_web_main"));
		questionFooter = (LinearLayout) findViewById(ResUtils.getId(this, "id",
				"ab__faq_question_footer"));
		ll_faq_help_left = (LinearLayout) findViewById(ResUtils.getId(this,
				"id", "ll_faq_help_left"));
		ll_faq_help_right = (LinearLayout) findViewById(ResUtils.getId(this,
				"id", "ll_faq_help_right"));
		questionMsg = (TextView) findViewById(ResUtils.getId(this, "id",
				"ab__faq_question_footer_message"));
		questionNO = (TextView) findViewById(ResUtils.getId(this, "id",
				"ab__faq_unhelpful_button"));
		questionYes = (TextView) findViewById(ResUtils.getId(this, "id",
				"ab__faq_helpful_button"));
		tv_faq_helpful_r = (TextView) findViewById(ResUtils.getId(this, "id",
				"tv_faq_helpful_r"));
		tv_faq_unhelpful_r = (TextView) findViewById(ResUtils.getId(this, "id",
				"tv_faq_unhelpful_r"));
		tv_faq_question_message_r = (TextView) findViewById(ResUtils.getId(
				this, "id", "tv_faq_question_message_r"));
		ll_ab_faq_webview_close = (LinearLayout)findViewById(ResUtils.getId(this, "id", "ll_ab_faq_webview_close"));
		tv_faq_title = (TextView)findViewById(ResUtils.getId(this, "id", "tv_faq_title"));
		rl_faq_search = (RelativeLayout)findViewById(ResUtils.getId(this, "id",
				"rl_faq_search"));
		tv_faq_conversation = (TextView) findViewById(ResUtils.getId(this, "id",
				"tv_faq_conversation"));

		// The search bar is always hidden on this screen.
		rl_faq_search.setVisibility(View.GONE);
		if (showContactButtonFlag) {
			tv_faq_conversation.setVisibility(View.VISIBLE);
		}else{
			tv_faq_conversation.setVisibility(View.GONE);
		}

		// The title uses the game name when one is set, and otherwise the host app name.
		if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
			Log.o().out1("gamenamebuweikong shi: " + ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
			tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
		} else {
			tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
		}
		
		// init listener
		WebViewClickListener closeClickListener = new WebViewClickListener();
		// One listener serves all four footer buttons and tells them apart by view id.
		QuestionClickListener questionClickListener = new QuestionClickListener();
		ll_ab_faq_webview_close.setOnClickListener(closeClickListener);
		questionYes.setOnClickListener(questionClickListener);
		questionNO.setOnClickListener(questionClickListener);
		tv_faq_helpful_r.setOnClickListener(questionClickListener);
		tv_faq_unhelpful_r.setOnClickListener(questionClickListener);

		// The footer stays hidden until displayQuestionFooter() shows it for a local FAQ.
		questionFooter.setVisibility(View.GONE);

		webProgress = (ProgressBar) findViewById(ResUtils.getId(this, "id",
				"ab__faq_progressbar"));
		webProgress.setVisibility(View.GONE);
		
		// elvaDbData holds the regular FAQ data, and elvaYYDbData the data read when the origin
		// tag is "FromOP".
		elvaDbData = new ElvaDbData();
		elvaYYDbData = new ElvaYYDbData();

		// Pick the initial page from the passed parameters
		if (!TextUtils.isEmpty(faqId) && !url.isEmpty()) {
			// Any non-empty args is passed through as the origin tag. Only "FromOP" changes the
			// data source, for example faqId "12" with args "FromOP" reads elvaYYDbData.
			if(!CommonUtils.isEmpty(args)) {
				showFaq(faqId, args);
			} else {
				showFaq(faqId, "");
			}
		}  else if (!url.isEmpty() && args != null && args.equals("") == false){
			// A URL with non-empty args goes straight to the web view, posted as the body when
			// reqType is 1.
			displayWebViewDirect(0, 0, 0, 0, url, args, reqType);
		} else {
			// Fallback path; url may be "" here.
			showUrl(url);
		}
	}

	public void onBackArrowClick(View view) {
		exitActivity();
	}

	private void exitActivity() {
		// back() returns false only when it found nothing to step back to, and only then does the
		// activity finish.
		boolean rtn = back();
		if (!rtn) {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.o().out1("ChatMainFragment onActivityResult()1");
		super.onActivityResult(requestCode, resultCode, data);
		// Lollipop and later get a Uri[] parsed from the result intent, while older versions get
		// the single data Uri. Each callback is cleared after one delivery so a later result
		// cannot reach a stale request.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FILE_CHOSE_RESULT_CODE: {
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
            }
            break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
            case FILE_CHOSE_RESULT_CODE: {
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
            }
            break;
            default:
                break;
            }
        }
	}

	/**
	 * Shows the given url directly in the web view.
	 * 
	 * @param url
	 */
	private void showUrl(final String url) {
		// Posts to the UI thread, because the web view may only be touched there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					displayWebViewDirect(0, 90, 620, 853, url, "", 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/*
	 * Shows the section list, or the server FAQ page if there are no local sections.
	 */
	public void showSectionList() {
		// The list container is shown first. If there are no local sections, displayWebViewDirect
		// switches to the web container and loads the server FAQ page.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					showView(ViewType.SECTIONLIST);
					sectionList = elvaDbData.getAllSection();
					if (sectionList == null || sectionList.size() == 0) {
						// elva server
						String faqsUrl = NetMQTT.getFAQsUrl();
						displayWebViewDirect(0, 90, 620, 853, faqsUrl, "", 0);
						getOverflowMenu();
					} else {
						refreshListView(ViewType.SECTIONLIST);
						// goType 1 marks the section list as the current level for back().
						goType = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	public void showFaqList(final String sectionId) {
		// The Section overload treats a null result as unknown and falls back to the server page.
		Section section = elvaDbData.getSection(sectionId);
		showFaqList(section);
	}

	/*
	 * Shows the FAQs of a section, or the server section page if the section is unknown.
	 */
	public void showFaqList(final Section section) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// An unknown section loads the server section page built from
					// sectionPublishId.
					if (section == null) {
						// elva server
						String faqsUrl = NetMQTT
								.getFAQSectionUrl(sectionPublishId);
						displayWebViewDirect(0, 90, 620, 853, faqsUrl, "", 0);
						getOverflowMenu();
					} else {
						showView(ViewType.FAQLIST);
						faqList = elvaDbData.getFaqListBySectionId(section
								.getSectionId());
						// With no FAQs, the list container stays shown with its old adapter, and
						// goType is not updated.
						if (faqList == null || faqList.size() == 0) {
							return;
						}
						refreshListView(ViewType.FAQLIST);
						goType = 2;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/*
	 * Looks up a FAQ by id, from the operations data when opened "FromOP".
	 */
	public void showFaq(String faqId, String isFromOP) {
		Faq question = null;
		// isFromOP must not be null, because equals is called on it directly.
		if (isFromOP.equals("FromOP")) {
			question = elvaYYDbData.getFaq(faqId);
		} else {
			question = elvaDbData.getFaq(faqId);
		}
		// Stored before display so the footer and back() act on this FAQ, or on null when it was
		// not found.
		faqQuestion = question;
		showFaq(question);
	}

	private void showFaq(final Faq question) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showView(ViewType.FAQDETAIL);
					// if not exist
					if (question == null
							|| TextUtils.isEmpty(question.getBody())) {
						if (questionFooter.getVisibility() != View.GONE) {
							questionFooter.setVisibility(View.GONE);
						}
						// elva server
						String faqsUrl = NetMQTT.getSingleFAQUrl(faqId);
						displayWebViewDirect(0, 90, 620, 853, faqsUrl, "", 0);
						getOverflowMenu();
					} else {
						// Set before setWebView so the new chrome client suppresses the progress
						// bar for this local HTML.
						isFaqWeb = true;
						setWebView();

						// Plain text replacement: only the exact text "height:500px" becomes
						// "height:0"; other spellings such as "height: 500px" are left as they
						// are.
						String replacedHTML = question.getBody().replace(
								"height:500px", "height:0");
						// The answer body is passed through CommonUtils.matcherSearchWebText
						// together with the list's current search text, FaqListView.text.
						String colorString = CommonUtils
								.matcherSearchWebText(replacedHTML,
										FaqListView.text);

						// use answer data
						mWebView.loadDataWithBaseURL(null, colorString,
								"text/html", "utf-8", null);
						// Answers opened from the bot get no helpful footer.
						if(args.equals("FromBot")) {
							questionFooter.setVisibility(View.GONE);
						} else {
							displayQuestionFooter();
						}
						getOverflowMenu();

						// A detail opened from the FAQ list moves goType from 2 to 3, so back()
						// returns to that list. Other values are left unchanged.
						if (goType == 2) {
							goType = 3;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/*
	 * Shows the "was this helpful" footer for the current FAQ.
	 */
	private void displayQuestionFooter() {
		// Nothing is shown when the switch is off or no FAQ was found.
		if (!displayQuestionFooter || faqQuestion == null) {
			return;
		}
		if (questionFooter.getVisibility() != View.VISIBLE) {
			questionFooter.setVisibility(View.VISIBLE);
		}
		swShowQuestFooter();
	}

	/**
	 * Fills the footer by the helpful state; Arabic uses the right-to-left variant.
	 */
	private void swShowQuestFooter() {
		// Helpful state: 1 shows the thanks-for-helpful text, -1 the unhelpful text, and any other
		// value shows the yes/no question with both buttons.
		int type = faqQuestion.getIsHelpFull();

		String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
        // The language is cut to its first two letters, so "ar-SA" becomes "ar" and gets the
        // right-to-left footer. A null language has length 0 and falls to the left-to-right
        // footer.
        final int len = language == null ? 0 : language.length();
        if (len > 2) {
            language = language.substring(0, 2);
        }
        if (language != null && language.equalsIgnoreCase("ar")) {
        	ll_faq_help_left.setVisibility(View.GONE);
        	ll_faq_help_right.setVisibility(View.VISIBLE);
        	if (type == 1) {
    			tv_faq_question_message_r.setText(ResUtils.getId(this, "string", "mark_helpful_toast"));
    			tv_faq_helpful_r.setVisibility(View.GONE);
    			tv_faq_unhelpful_r.setVisibility(View.GONE);
    		} else if (type == -1) {
    			tv_faq_question_message_r.setText(ResUtils.getId(this, "string", "mark_unhelpful_toast"));
    			tv_faq_helpful_r.setVisibility(View.GONE);
    			tv_faq_unhelpful_r.setVisibility(View.GONE);
    		} else {
    			tv_faq_question_message_r.setText(ResUtils.getId(this,"string", "mark_yes_no_question"));
    			tv_faq_helpful_r.setVisibility(View.VISIBLE);
    			tv_faq_unhelpful_r.setVisibility(View.VISIBLE);
    		}
        } else {
        	ll_faq_help_right.setVisibility(View.GONE);
        	ll_faq_help_left.setVisibility(View.VISIBLE);
        	if (type == 1) {
    			questionMsg.setText(ResUtils.getId(this,"string", "mark_helpful_toast"));
    			questionYes.setVisibility(View.GONE);
    			questionNO.setVisibility(View.GONE);
    		} else if (type == -1) {
    			questionMsg.setText(ResUtils.getId(this,"string", "mark_unhelpful_toast"));
    			questionYes.setVisibility(View.GONE);
    			questionNO.setVisibility(View.GONE);
    		} else {
    			questionMsg.setText(ResUtils.getId(this,"string", "mark_yes_no_question"));
    			questionNO.setVisibility(View.VISIBLE);
    			questionYes.setVisibility(View.VISIBLE);
    		}	
        }
	}

	/**
	 * Configures the web view before use.
	 */
    private void setWebView() {
        // Runs each time content is shown. It re-applies the settings and installs a new chrome
        // client and a new link handler each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings settings = mWebView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setPluginState(WebSettings.PluginState.ON);
        // "Rong/2.0" is appended directly to the platform agent string, with no separator.
        settings.setUserAgentString(settings.getUserAgentString() + "Rong/2.0");
        settings.setLoadWithOverviewMode(true);
        settings.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {    
            // On Lollipop and later, an https page may not load http resources.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        settings.setAppCacheEnabled(true);
        String appCaceDir = this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(appCaceDir);
        settings.setAllowFileAccess(true);
        
        // The chrome client captures isFaqWeb as it is at this call, so the progress-bar behavior
        // is fixed per page load.
        mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));
        mWebView.setDownloadListener(new MyWebDownLoader(this));
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = this.getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        // A database path is set only below KitKat.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mWebView.getSettings().setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
        }
        mWebView.requestFocus();
        mWebView.setBackgroundColor(Color.WHITE);
        if (webProgress.getVisibility() != View.GONE) {
            webProgress.setVisibility(View.GONE);
        }
        // Link clicks stay inside this web view. The footer is hidden, the close button is shown,
        // and a chrome client with progress enabled is installed so followed links show loading.
        mWebView.setWebViewClient(new WebViewClient() {
            // Links open inside this web view and show the close button
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (questionFooter.getVisibility() != View.GONE) {
                    questionFooter.setVisibility(View.GONE);
                }
                if (ll_ab_faq_webview_close.getVisibility() != View.VISIBLE) {
                	ll_ab_faq_webview_close.setVisibility(View.VISIBLE);
                }
                
                historyUrl.add(url);
                view.loadUrl(url);
                view.setWebChromeClient(new MyWebChromeClient(false));
                // Returning true stops the WebView's own navigation; the explicit loadUrl above
                // performs the load instead.
                return true;
            }
        });
    }

	private void displayWebViewDirect(final int x, final int y, final int width,
			final int height, final String url,final String args,final int reqType) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
					AndroidBug5497Workaround.assistActivity(WebViewActivity.this);
	                showView(ViewType.FAQDETAIL);
	                // Cleared so the progress bar shows for server pages.
	                isFaqWeb = false;
	                setWebView();
	                // args.getBytes() uses the platform default charset. For example, args
	                // "a=1&b=2" is sent as the raw POST body.
	                if (1 == reqType) {
	                	mWebView.postUrl(url, args.getBytes());
					} else {
						mWebView.loadUrl(url);
					}
			}
		});
	}
	
	
    /**
     * The isFaqWeb field here shadows the activity's field and holds the value passed in at
     * construction.
     */
    private class MyWebChromeClient extends WebChromeClient {
    	
    	private boolean isFaqWeb;
    	public MyWebChromeClient(boolean isFaqWeb) {
    		this.isFaqWeb = isFaqWeb;
    	}
    	
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        	
        	if(isFaqWeb) {
        		return;
        	}
        	
            // The bar shows below 80 percent and hides at 80 or above. For example, 45 shows it
            // and 80 hides it.
            if (80 <= newProgress) {
                if (View.GONE != webProgress.getVisibility()) {
                    webProgress.setVisibility(View.GONE);
                }
            } else {
                if (View.VISIBLE != webProgress.getVisibility()) {
                    webProgress.setVisibility(View.VISIBLE);
                }
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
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
            // This overload accepts any file type; the other two limit the pick to images.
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
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // A still-pending earlier request is answered with null first, so it is not left
            // waiting when the new callback replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
            mFilePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
            } catch (ActivityNotFoundException e) {
                // When no activity can handle the intent, the callback is dropped and false tells
                // the WebView that no chooser was shown.
                mFilePathCallback = null;
                return false;
            }
            return true;
        }
    }

	/*
	 * Sets the list adapter for the given view type.
	 */
	private void refreshListView(final ViewType viewType) {
		// A new adapter is built each time from the current list, and the selection resets to the
		// top.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					if (viewType == ViewType.SECTIONLIST) {
						faqListView.setAdapter(new FaqListNewAdapter(WebViewActivity.this,sectionList));
					} else {
						faqListView.setAdapter(new FaqListNewAdapter(WebViewActivity.this,faqList));
					}
					faqListView.setSelection(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	/*
	 * Forces the overflow menu on devices that have a hardware menu key.
	 */
	private void getOverflowMenu() {
		// Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false. Any
		// failure is caught and only printed.
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Shows the containers for the given view type.
	 */
	private void showView(final ViewType viewType) {
		// Visibility is set only when it differs. Both list types also hide the helpful footer.
		if (viewType == ViewType.FAQDETAIL) {
			if (listViewLayout.getVisibility() != View.GONE) {
				listViewLayout.setVisibility(View.GONE);
			}
			if (webviewContainer.getVisibility() != View.VISIBLE) {
				webviewContainer.setVisibility(View.VISIBLE);
			}
		} else {
			if (listViewLayout.getVisibility() != View.VISIBLE) {
				listViewLayout.setVisibility(View.VISIBLE);
			}
			if (webviewContainer.getVisibility() != View.GONE) {
				webviewContainer.setVisibility(View.GONE);
			}
			if (questionFooter.getVisibility() != View.GONE) {
				questionFooter.setVisibility(View.GONE);
			}
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Removing the group first keeps item 999 from being added twice. It is added only while
		// SSIFlag is set.
		menu.removeGroup(Menu.FIRST);
		if (ElvaServiceController.getInstance().SSIFlag) {
			menu.add(Menu.FIRST, 999, 1, getString(ResUtils.getId(this, "string",
							"self_service_interface")));
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it either steps back through back() or finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean rtn = back();
			if (rtn) {
				return true;
			} else {
				finish();
				return  true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Goes back one page; returns false if there is nothing to go back to.
	 */
	public boolean back() {
		// Returns true whenever a web view exists, so the list and app-indexing steps below run
		// only when mWebView is null.
		if (mWebView != null) {
			WebBackForwardList history = mWebView.copyBackForwardList();
			int index = -1;
			String url = null;
			String currentUrl = mWebView.getUrl();
			// Walks back from -1 to the first history entry whose URL differs from the current
			// one. For example, with history [A, B, B] at index 2, -1 finds B and is skipped, then
			// -2 finds A and goes back two steps.
			while (mWebView.canGoBackOrForward(index)) {
				int currentIndex = history.getCurrentIndex();
				String lastUrl = history.getItemAtIndex(currentIndex + index)
						.getUrl();
				if (!currentUrl.equals(lastUrl)) {
					mWebView.goBackOrForward(index);
					url = lastUrl;
					break;
				}
				index--;
			}
			// While a FAQ is set, its body is shown again either way. The close button is hidden
			// only when no earlier history entry exists.
			if (!mWebView.canGoBackOrForward(index) && faqQuestion != null) {
				if (ll_ab_faq_webview_close.getVisibility() == View.VISIBLE) {
					ll_ab_faq_webview_close.setVisibility(View.GONE);
				}
				showFaq(faqQuestion);
			} else if (faqQuestion != null) {
				showFaq(faqQuestion);
			}
			// No distinct earlier page was found, so the default back handling runs.
			if (url == null) {
				onBackPressed();
			}
			return true;
		}
		if (goType > 1) {
			// A detail opened from the list clears the web view and returns to the FAQ list; from
			// the FAQ list it returns to the sections. Each step only runs if that list has items.
			if (goType == 3 && faqList.size() > 0) {
				mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
				showView(ViewType.FAQLIST);
				refreshListView(ViewType.FAQLIST);
				goType = 2;
				return true;
			}
			if (goType == 2 && sectionList.size() > 0) {
				showView(ViewType.SECTIONLIST);
				refreshListView(ViewType.SECTIONLIST);
				goType = 1;
				return true;
			}
		}
		if (isAppIndexing) {
			// For a FAQ launch, back goes from the detail to its section's FAQ list, then from
			// that list to the sections.
			if (showType == 1
					&& !TextUtils.isEmpty(faqId)) {
				if (faqQuestion != null && goType != 1 && goType != 2) {
					showFaqList(faqQuestion.getSectionId());
					return true;
				} else if (goType == 2) {
					showSectionList();
					return true;
				}
			} else if (showType == 2
					&& !TextUtils.isEmpty(sectionPublishId)
					&& goType == 2) {
				showSectionList();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Opens the conversation screen from the FAQ contact button.
	 * @param view
	 */
	public void onConversationShowClick(View view) {
		// directConversation selects chat showType 3; otherwise 0 is used.
		if (directConversation) {
			goElva(3);
		} else {
			goElva(0);
		}
	}
	
    /**
     * The showType parameter shadows the activity's field and is what is sent to ChatMainActivity.
     */
    private void goElva(int showType) {
        Intent intent = new Intent(WebViewActivity.this, ChatMainActivity.class);
        String pic = "default_player_elva";

        // Missing values fall back as follows: user id to the device id, name to "anonymous", and
        // server id to "1".
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(uid)) {
            uid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name)) {
            name = "anonymous";
        }
        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId();
        if (CommonUtils.isEmpty(serverId)) {
            serverId = Integer.toString(1);
        }
        intent.putExtra("userName", name);
        intent.putExtra("userPic", pic);
        intent.putExtra("userId", uid);
        intent.putExtra("serverId", serverId);
        intent.putExtra("parseId", "PARSE_ID_PLACEHOLDER");
        Log.o().out1("FAQActivity \u5230 ChatMainActivity\u4f20\u7684\u662f----" + customDataStr);
        intent.putExtra("customData",customDataStr);
        // Each flag is passed as the string "1" only when set, and is left out otherwise.
        if (showConversationFlag) {
        	intent.putExtra("showConversationFlag", "1");
        }
        if (directConversation) {
        	intent.putExtra("directConversation", "1");
        }
		intent.putExtra("showType", showType);
        startActivity(intent);
	}
    
    /**
     * Clears and destroys the web view.
     */
    @Override
    protected void onDestroy() {
        try {
            // Removes the web view databases by name. A failure here is printed and teardown
            // continues.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // mWebView is still null when onCreate returned early for missing extras or a missing
        // showType.
        if (mWebView == null) {
            super.onDestroy();
            return;
        }
        mWebView.clearSslPreferences();
        mWebView.clearDisappearingChildren();
        mWebView.clearAnimation();
        mWebView.clearView();
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.clearFormData();
        mWebView.removeAllViews();
        mWebView.freeMemory();
        // Blank content is loaded before destroy. Setting the field to null afterward keeps back()
        // away from the destroyed view.
        mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        mWebView.destroy();
        mWebView = null;
        super.onDestroy();
    }

	/**
	 * Click listener for the close button.
	 */
	private class WebViewClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			// The close button finishes the whole activity instead of stepping back through
			// back().
			if (id == ResUtils.getId(WebViewActivity.this, "id", "ll_ab_faq_webview_close")) {
				finish();
			}
		}
	}

	/**
	 * Click listener for the helpful / unhelpful footer buttons.
	 */
	private class QuestionClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			int id = view.getId();

			boolean need = false;
			boolean helpFullTmp = false;
			// The left and right-to-left buttons map to the same result: the helpful buttons set
			// helpFullTmp, and the unhelpful ones leave it false.
			if (id == ResUtils.getId(WebViewActivity.this, "id", "ab__faq_unhelpful_button")) {

				need = true;

			}
			else if (id == ResUtils.getId(WebViewActivity.this, "id","ab__faq_helpful_button")) {
				
				need = true;
				helpFullTmp = true;

			}else if (id == ResUtils.getId(WebViewActivity.this, "id", "tv_faq_unhelpful_r")) {

				need = true;

			} else if (id == ResUtils.getId(WebViewActivity.this, "id","tv_faq_helpful_r")) {

				need = true;
				helpFullTmp = true;

			}
			if (need) {
				final boolean helpFull = helpFullTmp;
				if(faqQuestion == null){
					return;
				}
				// Stored in memory as 1 or -1 first, so the redrawn footer hides the buttons and
				// shows the matching message right away.
				faqQuestion.setIsHelpFull(helpFull ? 1 : -1);
				displayQuestionFooter();
				// Save the helpful state and report it in the background
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// "FromOP" answers are saved to the operations data and reported with
							// sendOpLog; others go to the FAQ data and sendFaqLog. Both use code
							// "5" for helpful and "6" for unhelpful.
							if (args.equals("FromOP")) {
								elvaYYDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
								SendLogUtil.sendOpLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
							} else {
								elvaDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
								SendLogUtil.sendFaqLog(faqQuestion.getFaqId(), helpFull ? "5" : "6");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).start();
			}
		}
	}
}

/*
 * Shows a help list or forum page in a full-screen WebView, with a URL built from the launch
 * extras, the controller's app id and the user's language. onCreate copies the extras and sets up
 * the window. initView then builds the URL and wires the title, back and close views, and
 * displayWebViewDirect configures the WebView on the UI thread and loads the page. Back actions
 * walk the WebView history before finishing. File uploads from the page store a pending callback
 * in the chrome client, and onActivityResult answers it with the picked file or null. onDestroy
 * clears the WebView's state and destroys it.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.AndroidBug5497Workaround;

import java.util.HashMap;
import java.util.Map;

public class QAWebActivity extends  Activity{
	private WebView mWebView;
	private ProgressBar ab__webview_progress;
	/**
	 * Pending single-Uri upload callback from the openFileChooser overloads; mFilePathCallback
	 * holds the Uri-array one from onShowFileChooser. Each is set to null once answered.
	 */
	private ValueCallback mUploadMessage;
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Request code shared by every chooser launch below; onActivityResult only acts on this code.
	 */
	private final static int FILE_CHOSE_RESULT_CODE = 1111;
	private TextView tv_ab_qa_title;
	private LinearLayout ll_ab_qa_back;
	private LinearLayout ll_ab_qa_close;
	/**
	 * Copy of the launch extras, read later by initView for uid, nickname, showtype and keywords.
	 */
	private Bundle bundle;
    /** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getExtras returns null when the intent carries no extras, which selects the early return
		// below.
		Bundle data=getIntent().getExtras();
		if (data != null) {
			bundle = new Bundle(data);
		} else {
			// With no extras there is no uid or appid to build a URL, so no layout is set and
			// initView never runs; mWebView stays null.
			super.onCreate(savedInstanceState);
			return;
		} 
		// The theme is applied before setContentView so the layout inflates with it.
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResUtils.getId(this, "layout", "ab_qa_webview"));
		// super.onCreate runs only after the theme, the no-title feature and the content view are
		// set, because requestWindowFeature must come before content is added.
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		Map<String,String> params = new HashMap<String,String>();
		// Assumes the controller's manufacturer info is already set before this activity starts;
		// otherwise this chain fails here.
		String appid = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
		String uid = bundle.getString("uid");
		String nickname = bundle.getString("nickname");
		String showtype = bundle.getString("showtype");
		String keywords = bundle.getString("keywords");
		String showFlagUrl = "";
		// Only showtype "1" selects the best-list forum page; any other value, null included,
		// selects the help list. A non-empty server URL from NetMQTT replaces the default, with
		// "/?" appended so the query follows.
		if(!CommonUtils.isEmpty(showtype) && showtype.equals("1")){ //社区
			showFlagUrl = "https://support.example/forum/home/index/bestlist/?";
			if(!CommonUtils.isEmpty(NetMQTT.getForumBestUrl())){
				showFlagUrl = NetMQTT.getForumBestUrl() + "/?";
			}
		}else{ //帮助列表
			showFlagUrl = "https://support.example/forum/?";
			if(!CommonUtils.isEmpty(NetMQTT.getForumUrl())){
				showFlagUrl = NetMQTT.getForumUrl() + "/?";
			}
		}
		
		// nickname and keywords are sent only when non-empty, while appid, uid and language are
		// always put, even when null.
		if(!CommonUtils.isEmpty(nickname)){
			params.put("nickname", nickname);
		}
		if(!CommonUtils.isEmpty(keywords)){
			params.put("keywords",keywords);
		}
	    params.put("appid",appid);
		params.put("uid",uid);
		params.put("l", ElvaData.getInstance().getUserLanguage());

	    // The parameters come from a HashMap, whose iteration order is not fixed, so their order
	    // in the URL is not guaranteed.
	    String urlStr = CommonUtils.addString(showFlagUrl, params);
	    mWebView = (WebView)findViewById(ResUtils.getId(this, "id", "ab__webview_main"));
		// The chrome client is set before loading, so the progress bar and file uploads are
		// handled from the first page.
		mWebView.setWebChromeClient(new MyWebChromeClient());
		tv_ab_qa_title = (TextView) findViewById(ResUtils.getId(this, "id", "tv_ab_qa_title"));
		ll_ab_qa_back = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_ab_qa_back"));
		ll_ab_qa_close = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_ab_qa_close"));
		ab__webview_progress = (ProgressBar)findViewById(ResUtils.getId(this, "id", "ab__webview_progress"));
		QACommunityClickListener qaClickListener = new QACommunityClickListener();
		ll_ab_qa_back.setOnClickListener(qaClickListener);
		ll_ab_qa_close.setOnClickListener(qaClickListener);
 
		displayWebViewDirect(0 , 90 , 620 , 853 , urlStr ,"",	0);
	}
	
	private class QACommunityClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // IDs are resolved by name at runtime through ResUtils, so each click compares against
            // a lookup rather than a constant.
            int id = v.getId();
            if (id == ResUtils.getId(QAWebActivity.this, "id", "ll_ab_qa_back")) {
                // Back steps through WebView history; the activity closes only when no earlier
                // page remains.
                if (mWebView != null && mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
					hideIMM();
                    finish();
                }
            } else if (id == ResUtils.getId(QAWebActivity.this, "id", "ll_ab_qa_close")) {
				hideIMM();
                finish();
            }
        }
    }
	
	/**
	 * 处理触摸事件，当触摸到个区域而时候，隐藏键盘
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			// Only ACTION_DOWN is checked, so the keyboard is hidden at most once per gesture.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				View v = getCurrentFocus();
				if (isShouldHideInput(v, ev)) {
					hideIMM();
				}
			}
			// Any exception during dispatch is printed and the touch is reported as not handled.
			return super.dispatchTouchEvent(ev);
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// The hardware back key behaves like the on-screen back view.
		exitActivity();
	}

    private void exitActivity(){
    	if (mWebView != null && mWebView.canGoBack()) {
    		mWebView.goBack();
		} else {
			hideIMM();
		    finish();
		}
	}
    
	private class MyWebChromeClient extends WebChromeClient{
			public void onProgressChanged(WebView view, int progress) {
					// Progress runs from 0 to 100. The bar hides at 65 or more and shows below
					// that, e.g. 40 shows it and 70 hides it. Visibility is checked first so it is
					// only changed when needed.
					if (65 <= progress) {
						if (View.VISIBLE == ab__webview_progress.getVisibility()) {
							ab__webview_progress.setVisibility(View.GONE);
						}
					} else {
						if (View.VISIBLE != ab__webview_progress.getVisibility()) {
							ab__webview_progress.setVisibility(View.VISIBLE);
						}
					}
			}

		    /**
		     * These openFileChooser overloads are not overrides. They record the single-Uri
		     * callback in mUploadMessage, which onActivityResult answers only below API 21.
		     */
		    public void openFileChooser(ValueCallback<Uri> uploadMsg) {        
		    	mUploadMessage = uploadMsg;
		    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);        
		    	i.addCategory(Intent.CATEGORY_OPENABLE);
		    	// Unlike the two-argument overload, which accepts any type, this one limits the
		    	// chooser to images.
		    	i.setType("image/*");        
		    	QAWebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);    
		    }        	

		    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {        
		    	mUploadMessage = uploadMsg;
		    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);        
		    	i.addCategory(Intent.CATEGORY_OPENABLE);
		    	i.setType("*/*");        
		    	QAWebActivity.this.startActivityForResult(
		    	Intent.createChooser(i, "File Browser"),FILE_CHOSE_RESULT_CODE);    
		    }        

		    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {        
		    	mUploadMessage = uploadMsg;
		    	Intent i = new Intent(Intent.ACTION_GET_CONTENT);        
		    	i.addCategory(Intent.CATEGORY_OPENABLE);
		    	i.setType("image/*");        
		    	QAWebActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);    
		    }        

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// An earlier callback that was never answered gets null before being replaced, so
				// the page is not left waiting on it.
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
					mFilePathCallback = null;
				}

				mFilePathCallback = filePathCallback;
				// createIntent builds the picker intent from the accept types the page requested.
				Intent intent = fileChooserParams.createIntent();
				try {
					startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					// When no activity can pick a file, the callback is dropped and false tells
					// WebView the chooser was not shown.
					mFilePathCallback = null;
					return false;
				}
				return true;
			}

		};


	        @Override      
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
				super.onActivityResult(requestCode, resultCode, data);
					// Result codes other than OK and CANCELED leave the pending callback
					// unanswered.
					if(resultCode ==Activity.RESULT_OK){
						switch (requestCode) {
							case FILE_CHOSE_RESULT_CODE:{
								// The callback that gets answered is chosen by SDK version,
								// matching which chooser path filled it. mFilePathCallback is used from API 21
								// and mUploadMessage below that.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
									if (null == mFilePathCallback)
									{
										return;
									}
									// parseResult turns the returned intent into the Uri array the
									// page receives.
									mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
									mFilePathCallback = null;
								}else {
									if (null == mUploadMessage)
										return;
									// data is read without a null check on this path.
									Uri result = data.getData();
									mUploadMessage.onReceiveValue(result);
									mUploadMessage = null;
								}
							}
							break;
						}
					}else if(resultCode == Activity.RESULT_CANCELED) {
						switch (requestCode) {
							case FILE_CHOSE_RESULT_CODE: {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									if (null == mFilePathCallback) {
										return;
									}
									mFilePathCallback.onReceiveValue(null);
									mFilePathCallback = null;
								} else {
									if (null == mUploadMessage)
										return;
									// resultCode is always RESULT_CANCELED in this branch, so the
									// condition always yields null.
									Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
									mUploadMessage.onReceiveValue(result);
									mUploadMessage = null;
								}
							}
							break;
						}
					}
			}
	        
	    /**
	     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
	     */
	    private boolean isShouldHideInput(View v, MotionEvent event) {
	    	// The keyboard is hidden only when focus is on an EditText and the touch lands outside
	    	// it.
	    	if (v != null && v instanceof EditText) {
	    		int[] leftTop = { 0, 0 };
	    		// 获取输入框当前的location位置
	    		v.getLocationInWindow(leftTop);
	    		int left = leftTop[0];
	    		int top = leftTop[1];
	    		int bottom = top + v.getHeight();
	    		int right = left + v.getWidth();
	    		float x = event.getRawX();
	    		float y = event.getRawY();
	    		// Bounds are strict, so a touch on an edge counts as outside. With left 0 and
	    		// width 100, x = 50 keeps the keyboard open while x = 100 hides it.
	    		if (x > left && x < right && y > top && y < bottom) {
	    			// 点击EditText的事件，忽略它。
	    			return false;
	    		} else {
	    			return true;
	    		}
	    	}
	    	// 如果焦点不是EditText则忽略，这个发生在视图刚绘制完，第一个焦点不在EditText上，和用户用轨迹球选择其他的焦点
	    	return false;
	    }
	    
		/**
		 * 显示界面,运行在Ui线程
		 */
	    public void displayWebViewDirect(final int x, final int y, final int width,
	    		final int height, final String url, final String args, final int reqType) {
	    	// WebView must be used from the UI thread, and runOnUiThread runs the task at once
	    	// when already there, as it is when called from initView.
	    	this.runOnUiThread(new Runnable() {

	    		@Override
	    		public void run() {
	    			AndroidBug5497Workaround.assistActivity(QAWebActivity.this);
	    			mWebView.requestFocus();
	    			// Caching is off, so each load fetches from the network.
	    			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    			mWebView.getSettings().setAppCacheEnabled(false);
	    			mWebView.getSettings().setJavaScriptEnabled(true);
	    			mWebView.setBackgroundColor(Color.WHITE);
	    			mWebView.setWebViewClient(new WebViewClient() {
	    				public boolean shouldOverrideUrlLoading(
	    						WebView view, String url) {
	    					// The bar is shown at the start of each in-page navigation.
	    					if(View.VISIBLE != ab__webview_progress.getVisibility()){
	    						ab__webview_progress.setVisibility(View.VISIBLE);
							}
	    					// Every link loads in this same WebView, and returning true keeps it
	    					// from being handed to another app.
	    					view.loadUrl(url);

	    					return true;
	    				}
	    				@Override
						public void onPageFinished(WebView view, String url) {
							// The title view changes only when the page has a non-empty title;
							// otherwise the previous text stays.
							String titleStr = view.getTitle();
							if(!TextUtils.isEmpty(titleStr)){
								tv_ab_qa_title.setText(titleStr);
							}
						}

	    			});
	    			// Downloads started by the page are passed to MyWebDownLoader.
	    			mWebView.setDownloadListener(
				   			   new MyWebDownLoader(QAWebActivity.this));
					mWebView.loadUrl(url);
	    		}
	    	});

	    }
	    
	    /**
		 * 关闭键盘事件
		 */
		public void hideIMM() {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// isActive() with no argument reports whether any view is currently served by the
			// input method.
			boolean isOpen = imm.isActive();
			if (isOpen) {
				View v = getCurrentFocus();
				if (v != null) {
					// HIDE_NOT_ALWAYS hides the keyboard unless it was shown explicitly by the
					// user.
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), imm.HIDE_NOT_ALWAYS);
				}
			}
		}
		
		protected void onDestroy() {
			try {
				// Removes these named databases from the app's storage; failures are only printed.
				deleteDatabase("webview.db");
				deleteDatabase("webviewCache.db");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// mWebView is null when onCreate returned early for missing extras, so only the
			// superclass teardown runs.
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
			// An empty page is loaded to drop the current content before destroy; the reference is
			// then cleared so nothing uses the destroyed view.
			mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			mWebView.destroy();
			mWebView = null;

			super.onDestroy();
		}
}

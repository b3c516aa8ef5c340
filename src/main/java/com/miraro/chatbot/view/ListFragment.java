/*
 * Shows the FAQ entries of one section in a RecyclerView and, for entries with no stored body,
 * opens a WebView layer over the list inside the same fragment. The section id and title come from
 * the fragment arguments in onCreate. onViewCreated looks up the widgets once and caches the root
 * view, and onActivityCreated attaches a RecyclerViewAdapter that calls back into displayFaq when
 * a row is tapped. The isWebViewOpen flag is set by setWebView and read by exitActivity. Together
 * they decide whether a back press steps through web history, closes the web layer, or finishes
 * the host activity.
 */
package com.miraro.chatbot.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;

public class ListFragment extends BackHandledFragment {

    private RecyclerView mRecyclerView;
    private String sectionID;
    private String sectionTitle;
    private ElvaYYDbData elvaYYDbData;
    private WebView mWebView;
    public RelativeLayout webviewContainer;
    private ProgressBar webProgress;
    /***是否显示webview界面**/
    private boolean isWebViewOpen = false;
    /**上传文件监听类*/
    private ValueCallback<Uri[]> mFilePathCallback;
    /**打开文件回调码*/
    private static final int FILE_CHOSE_RESULT_CODE = 1111;

    /**
     * Cached root view. onCreateView hands it back instead of inflating again, and onViewCreated
     * returns early once it is set, so widget references and the data helper are created only once
     * per fragment instance.
     */
    private View view = null;
    @Override
    public void onStart(){
        super.onStart();

        Log.o().out1(" ChatMainFragment ListFragment ["+ sectionTitle +"]  onStart ");
    }
    @Override
    public void onResume() {
        super.onResume();

        Log.o().out1(" ChatMainFragment ListFragment ["+ sectionTitle +"]  onResume ");
    }

    /**
     * Always returns true, so the back press is consumed here; exitActivity chooses between web
     * history, closing the web layer and leaving.
     */
    @Override
    public boolean onBackPressed(){

        Log.o().out1(" ChatMainFragment ListFragment ["+ sectionTitle + "]  onBackPressed ");

        exitActivity();


        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both keys are optional; a missing key leaves the field null, and the logs then print
        // "null" for the title.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("sectionID")) {
                sectionID = bundle.getString("sectionID");
            }
            if (bundle.containsKey("sectionTitle")) {
                sectionTitle = bundle.getString("sectionTitle");
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** 初始化资源文件 */
        ResUtils.clearResources();
        if(view == null) {
            return inflater.inflate(ResUtils.getId(getContext(), "layout", "ab__op_list_fragment"), container, false);
        }else{
            return view;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.o().out1("ListFragment onViewCreated()1");
        super.onViewCreated(view, savedInstanceState);
        // On a reused view the fields from the first pass are kept, so nothing is looked up again.
        if (this.view != null)
        {
            // 免刷新
            return ;
        }
        elvaYYDbData = new ElvaYYDbData();
        this.view = view;
        mWebView = (WebView) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_main"));
        webviewContainer = (RelativeLayout) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__webview_container"));
        webProgress = (ProgressBar) view.findViewById(ResUtils.getId(getActivity(), "id", "ab__msg_web_progress"));
        mRecyclerView = (RecyclerView) view.findViewById(ResUtils.getId(getActivity(), "id", "recycler_view"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onViewCreated, so mRecyclerView is already assigned. Each call builds a new
        // adapter, which reloads the section's FAQ list from the database in its constructor.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mRecyclerView.getContext()));

        Log.o().out1("111 onActivityCreated ."+sectionTitle+ sectionID);
        mRecyclerView.setAdapter(new RecyclerViewAdapter(getActivity(),sectionTitle, sectionID,this));
    }

    /**
     * Hides the loading bar, shows the web container and marks the web layer open before
     * configuring the WebView. The settings are applied again on every call. isFaqWeb only
     * controls whether the first chrome client reacts to progress updates.
     */
    private void setWebView(boolean isFaqWeb){

        if (webProgress.getVisibility() != View.GONE){
            webProgress.setVisibility(View.GONE);
        }

        if (webviewContainer.getVisibility() != View.VISIBLE){
            webviewContainer.setVisibility(View.VISIBLE);
        }
        isWebViewOpen = true;
        Log.o().out1(" ChatMainFragment listFragment [" + sectionTitle + "] setWebView isWebViewOpen："+ isWebViewOpen);

        mWebView.requestFocus();
        WebSettings mWebSettings = mWebView.getSettings();

        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebSettings.setSupportZoom(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setAllowContentAccess(true);
        // 设置支持js
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 背景色
        mWebView.setBackgroundColor(Color.WHITE);

        // Links tapped inside the page load in this same WebView. The chrome client is swapped for
        // one with isFaqWeb false, so the progress bar tracks these follow-up pages.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                view.setWebChromeClient(new MyWebChromeClient(false));
                return true;
            }

        });
        mWebView.setWebChromeClient(new MyWebChromeClient(isFaqWeb));

        // File downloads started by pages are handed to MyWebDownLoader with the host activity.
        mWebView.setDownloadListener(new MyWebDownLoader(getActivity()));
    }

    /**
     * Work is posted to the UI thread because it touches views, so getActivity() must be non-null
     * when this is called.
     */
    public void displayFaq(final String faqId, final String url, final String args) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Faq faq = elvaYYDbData.getFaq(faqId);
                // A locally stored FAQ with a non-empty body is shown through
                // ELvaChatServiceSdk.showURL with the single-FAQ URL from NetMQTT; any other case
                // opens the in-fragment WebView.
                if (faq != null && !TextUtils.isEmpty(faq.getBody())) {
                    ELvaChatServiceSdk.showURL(NetMQTT.getSingleFAQUrl(faqId), null,faqId, "FromOP",0);
                } else {
                    AndroidBug5497Workaround.assistActivity(getActivity());
                    setWebView(false);


                    // A null or empty args string means a plain GET through loadUrl. Otherwise the
                    // args are sent as a POST body, encoded with the platform default charset.
                    if (TextUtils.isEmpty(args)) {
                        mWebView.loadUrl(url);
                    } else {
                        mWebView.postUrl(url, args.getBytes());
                    }
                }
            }
        });

    }

    /**
     * Drives the page loading bar and routes the page's file-upload requests to a system chooser
     * started from this fragment.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private boolean isFaqWeb;

        public MyWebChromeClient(boolean isFaqWeb){
            this.isFaqWeb = isFaqWeb;
        }
        public void onProgressChanged(WebView view, int progress) {
            if (isFaqWeb){
                return;
            }
            // Progress at 80 or above hides the bar, anything lower shows it; for example 45 shows
            // it and 80 hides it. Visibility is only changed when it differs, so repeated
            // callbacks do not re-set it.
            if(80 <= progress){
                if(View.GONE != webProgress.getVisibility()){
                    webProgress.setVisibility(View.GONE);
                }
            }else{
                if(View.VISIBLE != webProgress.getVisibility()){
                    webProgress.setVisibility(View.VISIBLE);
                }
            }
        }
        /**
         * Each openFileChooser overload starts an openable ACTION_GET_CONTENT chooser under
         * FILE_CHOSE_RESULT_CODE. The first and third filter to images, the second allows any
         * type.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOSE_RESULT_CODE);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOSE_RESULT_CODE);
        }

        // For Android >= 5.0
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Only one upload callback can be pending. A previous one is answered with null first,
            // which ends that earlier request in the WebView before the new callback replaces it.
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
            mFilePathCallback = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, FILE_CHOSE_RESULT_CODE);
            } catch (ActivityNotFoundException ex) {
                // No app can handle the chooser intent, so the stored callback is dropped.
                // Returning false tells the WebView that no chooser was shown.
                mFilePathCallback = null;
                return false;
            }
            // Returning true means this fragment now holds the callback and is expected to deliver
            // the chosen files, or null, for the FILE_CHOSE_RESULT_CODE request.
            return true;
        }
    }

    /** 普通退出*/
    private void exitActivity(){
        Log.o().out1(" ChatMainFragment listFragment  [" + sectionTitle + "] 普通退出 isWebViewOpen："+ isWebViewOpen);
        // When the web layer is open, back first walks the page history. At the first page it
        // blanks the content, hides the container and clears the flag, so the next back press
        // leaves.
        if (isWebViewOpen){
            if(mWebView.canGoBack()){
                mWebView.goBack();
            }else {
                // Loading empty HTML clears the last page, so it does not flash up the next time
                // the web layer opens.
                mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webviewContainer.setVisibility(View.GONE);
                isWebViewOpen = false;
            }
        }else{
            // The chat fragment held by ChatServiceActivity, if any, is asked to exit with true
            // before the host activity is finished.
            if (com.miraro.chatbot.view.ChatServiceActivity.getChatFragment() != null) {
                com.miraro.chatbot.view.ChatServiceActivity.getChatFragment().exitActivity(true);
            }
            getActivity().finish();
        }
    }

}

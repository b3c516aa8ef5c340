/*
 * Runs an in-app FAQ browser with two panes: a list pane for sections, sub-sections, FAQs and
 * search results read from ElvaDbData, and a WebView pane for a stored FAQ body or a remote FAQ
 * page. onCreate takes its parameters from either an ACTION_VIEW deep link or the intent extras,
 * fills in the shared user info, builds the views and then calls showMain. Each navigation method
 * switches panes through showView, stores the lists it loaded in sectionList and faqList, and
 * records nextStage. back() reads nextStage, historyUrl and the lists together to decide whether
 * Back is handled inside the activity or closes it. A helpful or unhelpful vote updates the shown
 * Faq at once and is saved on a worker thread.
 */
package com.miraro.chatbot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.MyWebDownLoader;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FaqListNewAdapter;
import com.miraro.chatbot.view.view.FaqListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FAQActivity extends Activity
{   
    /** module Type  */
    public enum ViewType {
        /**
         * FAQDETAIL makes showView show the web pane and every other value shows the list pane;
         * refreshListView only checks for SECTIONLIST and treats every other value as the FAQ
         * list.
         */
        SECTIONLIST, FAQLIST, FAQDETAIL,PARENTSECTIONLIST
    }
    
    /** 导航阶段  */
    private enum FAQStage {
        /**
         * Values that the navigation methods set into nextStage; NONE is never assigned anywhere
         * in this class.
         */
        NONE, PRIMARY, SECONDARY, FAQMENU, FAQDETAIL
    }
    
    /**
     * Visible only while a remote page is below 80% loaded; it stays hidden for a locally rendered
     * FAQ body (see isFaqWeb).
     */
    private ProgressBar webProgress;

    
    /**
     * 1 opens a single FAQ by publish id, 2 opens a section by publish id, and any other value
     * opens the top-level section list (see showMain).
     */
    private int showType = 0;
    /**
     * Publish id of the FAQ opened for showType 1; showFaq(Faq) also builds the remote fallback
     * URL from it when the FAQ has no local body.
     */
    private String faqId ;
    /**
     * Publish id of the section opened for showType 2; showFaq(Faq) list's remote fallback URL is
     * built from it when the section is not stored locally.
     */
    private String sectionPublishId ;
    
    private RelativeLayout listViewLayout;
    public ListView faqListView;
    
    
    private RelativeLayout webviewContainer;
    
    private WebView mWebView;
    private LinearLayout questionFooter;
    
    private LinearLayout ll_faq_help_left;
    private LinearLayout ll_faq_help_right;
    
    private TextView questionMsg;
    private TextView questionYes;
    private TextView questionNO;
    
    private TextView tv_faq_helpful_r;
    private TextView tv_faq_unhelpful_r;
    private TextView tv_faq_question_message_r;
    

    /**
     * The current list contents; refreshListView builds its adapters from these, and back() reads
     * their sizes and first entry to choose where to return.
     */
    private List<Section> sectionList = new ArrayList<Section>();
    private List<Faq> faqList = new ArrayList<Faq>();
    /**
     * The FAQ whose body is rendered in the web pane; votes apply to it, and back() re-renders it
     * after links inside it have been followed.
     */
    private Faq faqQuestion;
    private ElvaDbData elvaDbData ;
    
    /** 当前导航阶段，用于返回键处理 */
    private FAQStage nextStage = FAQStage.PRIMARY;
    
    /** 记录访问的站点，用于导航  */
    private List<String> historyUrl = new ArrayList<String>();
    
    
    private LinearLayout ll_ab_faq_webview_close;   //关闭
    private TextView tv_faq_title;
    private EditText et_faq_search;
    private ImageView iv_faq_search_clear;
    private RelativeLayout rl_faq_search;
    private TextView tv_faq_conversation;
    
    /**
     * Passed on to the chat screen or to WebViewActivity as a flag.
     */
    private boolean showConversationFlag;
    
    /**
     * When true, onPrepareOptionsMenu adds no self-service item; deep links always set it.
     */
    private boolean hideSelferviceInterface;
    private boolean showContactButtonFlag;
    /**
     * Chooses chat type 3 over 0 in onConversationShowClick and is forwarded as a flag.
     */
    private boolean directConversation;
    private Bundle bundle;
    
    /** 设置问题提问底部，开关  */
    private boolean displayQuestionFooter = true;
    private boolean hasAppIndexing = true;
    private boolean isFaqWeb;
    /**
     * True when the activity was started by an ACTION_VIEW intent with data; it enables the
     * deep-link fallbacks at the end of back().
     */
    private boolean isAppIndexing;
    
    /**
     * Second-to-last path segment of a deep link that selects a single FAQ.
     */
    private static final String APP_INDEXING_FAQ = "faqInfo";

    /**
     * Second-to-last path segment of a deep link that selects a section.
     */
    private static final String APP_INDEXING_SECTION = "sectionInfo";

    
    /**
     * Custom data from the extras, passed unchanged to ChatMainActivity in goElva.
     */
    String customDataStr;

    /**
     * Parameters are read before setContentView and super.onCreate; each failed check calls
     * super.onCreate and returns before any view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.o().out1("FAQActivity onCreate()1");
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String data =  intent.getDataString();
        // A deep link is split on "/" and its last two segments are read. For example
        // "x/faqInfo/42" gives ["x","faqInfo","42"], which selects showType 1 with faqId "42". If
        // the name matches neither constant, showType stays 2 with no section id, and showMain
        // falls back to the parent section list.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            isAppIndexing = true;
            Log.o().out1("action view:"+data);
            
            String[] datas = data.split("/");
            Bundle extras = new Bundle();
            int showType = 2;
            
            // At least three segments are needed before the name and id are read; shorter data
            // keeps the defaults.
            if(datas.length > 2){
                String name =  datas[datas.length-2];
                String id =  datas[datas.length-1];
                
                if(CommonUtils.isSame(name, APP_INDEXING_FAQ)){
                    showType = 1;
                    extras.putString("faqId",id);
                }else if(CommonUtils.isSame(name, APP_INDEXING_SECTION)){
                    extras.putString("sectionPublishId",id);
                }
             
            }
            
            extras.putInt("showType", showType);
            // Deep-link launches always hide the self-service menu item.
            extras.putBoolean("hideSelferviceInterface", true);
            extras.putBoolean("hideContactCustomer", true);
            
            bundle = new Bundle(extras);
        }else{
            isAppIndexing = false;
            
            // A normal launch with no extras returns here with no layout set.
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                   Log.o().out1("FAQActivity onCreate() extras = null");
                   super.onCreate(savedInstanceState);
                   return;
            }
            bundle = new Bundle(extras);
        }
       
        
        
        if (null == bundle)
        {
               Log.o().out1("FAQActivity onCreate() bundle = null");
               return;
        }
        
        
        //判断跳转类型，并获得对应参数
        if (bundle.containsKey("showType"))
        {
               showType = bundle.getInt("showType");
               ResUtils.clearResources();
             //引用用户信息类，判断用户信息是否为空。
               UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
               String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
               String userid = "";
               
               // The user id falls back to the device id when it is missing or empty, and the
               // server id and name get the defaults "-1" and "anonymous".
               if(userInfo != null && (userInfo.getUserId() != null && !userInfo.getUserId().equals(""))) {
                   userid = userInfo.getUserId();
               }else {
                   userid = deviceId;
               }
               
               String serverId = "-1";
               if (userInfo!=null && (userInfo.getServerId() != null && !userInfo.getServerId().equals("")))
               {
                       serverId = userInfo.getServerId();
               }
               String userName = "anonymous";
               if(userInfo!=null && (userInfo.getUserName() != null && !userInfo.getUserName().equals("")))
               {
                       userName = userInfo.getUserName();
               }
               // Only types 1 and 2 write the resolved identity back to the shared UserInfo and
               // read the optional flags; for any other type the flags keep their false defaults.
               if ((1 == showType)
            		   		|| (2 == showType))
               {
                       userInfo.setUserName(userName);
                       userInfo.setUserId(userid);
                       userInfo.setServerId(serverId);
                       userInfo.setParseId("0");
                       // Type 1 reads only faqId and type 2 reads only sectionPublishId, so the
                       // other id stays null.
                       if (1 == showType)
                       {
                               if (bundle.containsKey("faqId"))
                               {
                                       faqId = bundle.getString("faqId");
                               }
                       } else
                       {
                               if (bundle.containsKey("sectionPublishId"))
                               {
                                       sectionPublishId = bundle.getString("sectionPublishId");
                               }
                       }
                       // customData，跳转到会话界面时传递
                       if (bundle.containsKey("customData"))
                       {
                    	   customDataStr = bundle.getString("customData");
                    	   Log.o().out1("进入到faq~,从得到的customData:----" + customDataStr);
                       }
                       
                       if (bundle.containsKey("hideSelferviceInterface"))
                       {
                           hideSelferviceInterface = bundle.getBoolean("hideSelferviceInterface");
                       }
                       
                       if (bundle.containsKey("showContactButtonFlag"))
                       {
                           showContactButtonFlag = bundle.getBoolean("showContactButtonFlag");
                       }
                       
                       if (bundle.containsKey("showConversationFlag"))
                       {
                           showConversationFlag = bundle.getBoolean("showConversationFlag");
                       }
                       
                       if (bundle.containsKey("directConversation"))
                       {
                           directConversation = bundle.getBoolean("directConversation");
                       }

               }
       }else
       {
               Log.o().out1("FAQActivity onCreate() showType = null");
               super.onCreate(savedInstanceState);
               return;
       }
       //判断跳转类型，并获得对应参数 ok
       
       Log.o().out1("FAQActivity onCreate() getParams ok");
       
        // Window features have to be requested before content is added, so these calls come before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        makeActionOverflowMenuShown();// 把弹出丢弃按键显示

        // Layout and view ids are looked up through ResUtils by resource type and name, not
        // through generated R constants.
        setContentView(ResUtils.getId(FAQActivity.this, "layout", "ab__faq"));
        super.onCreate(savedInstanceState);
        
        ChatServiceActivity.setFaqActivity(this);
        
        //界面资源初始化

        
        listViewLayout = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__faq_list_container"));   //"界面1的内容
        faqListView = (ListView) findViewById(ResUtils.getId(this, "id", "ab__faq_list")); 
        
        webviewContainer = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__faq_web_container"));  //"界面2的内容
        mWebView = (WebView) findViewById(ResUtils.getId(this, "id", "ab__faq_web_main"));  

        questionFooter = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ab__faq_question_footer"));   //“底部界面
        
        ll_faq_help_left = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_faq_help_left"));
        ll_faq_help_right = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_faq_help_right"));
        
        questionMsg = (TextView) findViewById(ResUtils.getId(this, "id", "ab__faq_question_footer_message"));    //“底部界面 问题文字
        questionNO = (TextView) findViewById(ResUtils.getId(this, "id", "ab__faq_unhelpful_button"));    //“NO按钮
        questionYes = (TextView) findViewById(ResUtils.getId(this, "id", "ab__faq_helpful_button"));     //“Yes按钮
        
        tv_faq_helpful_r = (TextView) findViewById(ResUtils.getId(this, "id", "tv_faq_helpful_r"));    
        tv_faq_unhelpful_r = (TextView) findViewById(ResUtils.getId(this, "id", "tv_faq_unhelpful_r"));     
        tv_faq_question_message_r = (TextView) findViewById(ResUtils.getId(this, "id", "tv_faq_question_message_r")); 
        
        tv_faq_conversation = (TextView) findViewById(ResUtils.getId(this, "id", "tv_faq_conversation"));
        
        ll_ab_faq_webview_close = (LinearLayout) findViewById(ResUtils.getId(this, "id", "ll_ab_faq_webview_close")); 
        
        // The contact button in the title bar is shown only when the launcher asked for it.
        if (showContactButtonFlag){
            tv_faq_conversation.setVisibility(View.VISIBLE);
        }
        else{
            tv_faq_conversation.setVisibility(View.GONE);
        }
        
        tv_faq_title = (TextView) findViewById(ResUtils.getId(this, "id", "tv_faq_title")); 
        
        et_faq_search = (EditText) findViewById(ResUtils.getId(this, "id", "et_faq_search")); 
        iv_faq_search_clear = (ImageView) findViewById(ResUtils.getId(this, "id", "iv_faq_search_clear")); 
        rl_faq_search = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "rl_faq_search")); 
        
        //游戏名
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
        	Log.o().out1("gamenamebuweikong shi: " +  ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
            tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        }else{
            tv_faq_title.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }
        
        // The watcher is attached after et_faq_search has been found, so every edit runs a search.
        initEditSearchListener();
        

        
        // Both footer variants (left and right layout) share one listener, which tells the buttons
        // apart by view id.
        FaqCloseClickListener closeClickListener = new FaqCloseClickListener() ;        
        QuestionClickListener questionClickListener = new QuestionClickListener();       
        ll_ab_faq_webview_close.setOnClickListener(closeClickListener);                 //监听器1
        questionYes.setOnClickListener(questionClickListener);
        questionNO.setOnClickListener(questionClickListener);
        
        tv_faq_helpful_r.setOnClickListener(questionClickListener);//右边监听器
        tv_faq_unhelpful_r.setOnClickListener(questionClickListener);
        
        //界面资源初始化 ok

        webProgress = (ProgressBar) findViewById(ResUtils.getId(this, "id", "ab__faq_progressbar")); 
        webProgress.setVisibility(View.GONE);
        
        // Created before showMain because every show method queries it.
        elvaDbData = new ElvaDbData();
        
        showMain();
     
    }

    /**
     * Picks the first screen. The search bar is visible only on the top-level list, and the close
     * button starts hidden because setWebView's link handler shows it. Type 2 with an empty
     * section id falls through to the parent list.
     */
    private void showMain() {
    	// 根据showType决定最初显示的内容
    	if(showType == 1) {
    		rl_faq_search.setVisibility(View.GONE);
    		showFaqByPublishId(faqId);
    	}else if (showType == 2 && !TextUtils.isEmpty(sectionPublishId)) {
            rl_faq_search.setVisibility(View.GONE);
            ll_ab_faq_webview_close.setVisibility(View.GONE);
            showFaqList(sectionPublishId);
        } else {
    		rl_faq_search.setVisibility(View.VISIBLE);
    		ll_ab_faq_webview_close.setVisibility(View.GONE);
    		showParentSectionList();
    	}
    }
    
    /**
     * 支持搜索关键字功能
     * iv_faq_search 搜索
     * @param view
     */
    public void onSearchClick(View view){
        // Empty input is ignored here, while an emptied text box resets to the parent list through
        // the TextWatcher.
        String msg = et_faq_search.getText().toString();
        if(!CommonUtils.isEmpty(msg)){
            showSearchSectionList(msg);
        }
    }
    
    /**
     * 点击清除搜索关键字功能
     * iv_faq_search_clear   清除
     * @param view
     */
    public void onSearchClearClick(View view){
        // setText("") already fires the TextWatcher, which resets to the parent list; the explicit
        // call below shows it once more.
        et_faq_search.setText("");
        // FaqListView.text is a static field shared with the list view; each search path sets or
        // clears it together with the search box.
        FaqListView.text = "";
        iv_faq_search_clear.setVisibility(View.GONE);
        
        showParentSectionList();
    }
    
    
    
    /**
     * The chosen number becomes the showType extra of ChatMainActivity.
     */
    public void onConversationShowClick(View view){
        if (directConversation){
            goElva(3);
        }
        else{
            goElva(0);
        }
    }
    
    /**
     * A publish id with no local FAQ gives null, which makes showFaq load the remote page instead.
     */
    private void showFaqByPublishId(String faqPublishId) {
        Faq faq = elvaDbData.getFaqByPublishId(faqPublishId);
        
        showFaq(faq);
    }
    
    /**
     * 打开指定专辑内的所有问题列表
     * 
     * @param sectionId
     */
    public void showFaqList(String sectionId) {
        // A missing section gives null, which showFaq(Section) handles by loading the remote
        // section page.
        Section section = elvaDbData.getSection(sectionId);
        
        showFaqList(section);

    }
    
    private void initEditSearchListener() {
        et_faq_search.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a search on every change; emptied text brings back the parent list.
                showSearchSectionList(et_faq_search.getText().toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
    }
    
    /**
     * Runs on the UI thread. Title matches come first, then content matches sorted by time, and
     * the combined list goes through CommonUtils.removeDuplicate because both queries can return
     * the same FAQ. With no matches the list pane shows an empty list and nextStage stays as it
     * was.
     */
    public void showSearchSectionList(final String msg){
        runOnUiThread(new Runnable()
        {
               @Override
               public void run()
               {
                    try
                    {
                        if(CommonUtils.isEmpty(msg)){
                            FaqListView.text = "";
                            iv_faq_search_clear.setVisibility(View.GONE);
                            
                            showParentSectionList();
                        }else{
                            iv_faq_search_clear.setVisibility(View.VISIBLE);
                            FaqListView.text = msg;
                            showView(ViewType.FAQLIST);
                            faqList = elvaDbData.getSearchFaqByMsg(msg);
                            List<Faq> contentList = CommonUtils.byTimeOrderList(elvaDbData.getSearchFaqContentByMsg(msg));
                            faqList.addAll(contentList);

                            if (faqList == null || faqList.size() == 0)
                            {
                                   refreshListView(ViewType.FAQLIST);
                                   return;
                            }
                            faqList = CommonUtils.removeDuplicate(faqList);
                            refreshListView(ViewType.FAQLIST);
                            // FAQMENU makes Back return from the results to the section list.
                            nextStage = FAQStage.FAQMENU;
                        }
                    } catch (Exception e)
                    {
                           e.printStackTrace();
                    }
               }
        });
    }
    
    
    /**
     * Shows the top-level sections. When none are stored, it loads the remote FAQ index in the web
     * pane and leaves nextStage unchanged.
     */
    public void showParentSectionList()
    {
           runOnUiThread(new Runnable()
           {
                  @Override
                  public void run()
                  {
                         try
                         {
                                showView(ViewType.SECTIONLIST); //显示主页
                                
                                sectionList = elvaDbData.getAllSection();     //判断主页专辑目录数量是否为零
                                
                                // 专辑目录数量为零时显示主页的WEB网页
                                if (sectionList == null || sectionList.size() == 0)
                                {
                                   String url = NetMQTT.getFAQsUrl();
                                   
                                		// reqType 0 makes displayWebViewDirect load the URL with
                                		// GET.
                                		displayWebViewDirect(0, 90, 620, 853, url , "" , 0);
                                		getOverflowMenu();
                                		return;
                                }
                                
                                refreshListView(ViewType.SECTIONLIST);
                                // PRIMARY is the last stage; Back from here reaches the final
                                // checks in back() and usually closes the activity.
                                nextStage = FAQStage.PRIMARY;
                         } catch (Exception e)
                         {
                                e.printStackTrace();
                         }
                  }
           });
    }
       
    
 
    
    /**
     * An FAQ that is missing or has an empty body is loaded from the remote single-FAQ URL, which
     * is built from the faqId field and not from the argument, and the footer is hidden. Otherwise
     * the stored body is rendered locally and the vote footer is shown.
     */
    private void showFaq(Faq faq) {
    	final Faq question = faq;
    	
    	runOnUiThread(new Runnable() {

			public void run() {
				try {
					showView(ViewType.FAQDETAIL);
					if (question == null
							|| TextUtils.isEmpty(question.getBody())) {
						if (questionFooter.getVisibility() != View.GONE) {
							questionFooter.setVisibility(View.GONE);
						}
						
						String url = NetMQTT.getSingleFAQUrl(faqId);
						
						displayWebViewDirect(0, 90, 620, 853,
								url,"", 0);
						getOverflowMenu();
						return;
					}

					// Set before displayQuestionFooter, which reads it; it also makes this FAQ the
					// target of votes and of back().
					faqQuestion = question;
					
					// Set before setWebView so its chrome client keeps the progress bar hidden for
					// local content.
					isFaqWeb = true;
					setWebView();
					
					// The body is rendered as HTML with no base URL, after every "height:500px" in
					// it is replaced by "height:0".
					mWebView.loadDataWithBaseURL(null, question.getBody()
							.replace("height:500px", "height:0"), "text/html",
							"utf-8", null);
					
					displayQuestionFooter();
					
					getOverflowMenu();
					
					// Only a move from the FAQ list records FAQDETAIL, so Back can return to that
					// list; an FAQ opened directly keeps its earlier stage.
					if (nextStage == FAQStage.FAQMENU) {
						nextStage = FAQStage.FAQDETAIL;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * 打开指定专辑内的所有问题列表
     * 
     * @param section
     */
    public void showFaqList(final Section section)
    {

           // Loads a section's FAQs. A null section loads the remote page for sectionPublishId,
           // and an empty result returns with the list pane shown but the old adapter and stage
           // unchanged.
           runOnUiThread(new Runnable()
           {
                  @Override
                  public void run()
                  {
                         try
                         {
                                rl_faq_search.setVisibility(View.GONE);
                                if (section == null)
                                {
                                       String url =NetMQTT.getFAQSectionUrl(sectionPublishId);
                                       displayWebViewDirect(0, 90, 620, 853,
                                                     url,
                                                     "", 0);
                                       getOverflowMenu();
                                       return;
                                }

                                showView(ViewType.FAQLIST);
                                faqList = elvaDbData.getFaqListBySectionId(section
                                              .getSectionId());
                                if (faqList == null || faqList.size() == 0)
                                {
                                       return;
                                }
                                refreshListView(ViewType.FAQLIST);
                                nextStage = FAQStage.FAQMENU;
                         } catch (Exception e)
                         {
                                e.printStackTrace();
                         }
                  }
           });
    }
    
    private boolean checkGooglePlayServices() {
        return false;
    }
    
    /*
     * 使溢出选项在actionBar上被显示 强制显示图上标记的菜单项从三点的溢出菜单显示在in-line位置
     */
    private void makeActionOverflowMenuShown()
    {
           //devices with hardware menu button (e.g. Samsung Note ) don't show action overflow menu;
           try
           {
                  // Sets ViewConfiguration's private static sHasPermanentMenuKey to false by
                  // reflection, so devices with a hardware menu key still show the action-bar
                  // overflow menu. Any reflection failure is only printed.
                  ViewConfiguration config = ViewConfiguration.get(this);
                  Field menuKeyField = ViewConfiguration.class
                                .getDeclaredField("sHasPermanentMenuKey");
                  if (menuKeyField != null)
                  {
                         menuKeyField.setAccessible(true);
                         menuKeyField.setBoolean(config, false);
                  }
           } catch (Exception e)
           {
                  e.printStackTrace();
           }
    }
          
    /**
     * Loads the children of one parent section and records SECONDARY; with no children it loads
     * the remote FAQ index in the web pane.
     */
    public void showSubSectionList(final String section_Id)
    {
           runOnUiThread(new Runnable()
           {
                  @Override
                  public void run()
                  {
                         try
                         {
                                showView(ViewType.SECTIONLIST);
                                sectionList = elvaDbData.getAllSubSections(section_Id);
                                if (sectionList == null || sectionList.size() == 0)
                                {
                                       String url = NetMQTT.getFAQsUrl();
                                       displayWebViewDirect(0, 90, 620, 853,
                                                     url,
                                                     "", 0);
                                       getOverflowMenu();
                                       return;
                                }
                                refreshListView(ViewType.SECTIONLIST);
                                nextStage = FAQStage.SECONDARY;
                         } catch (Exception e)
                         {
                                e.printStackTrace();
                         }
                  }
           });
    }
    
    /**
     * Opens an FAQ in another screen, unlike the private showFaq(Faq) overload. With the contact
     * button enabled it starts WebViewActivity with the remote URL and flags; otherwise the SDK
     * opens the URL.
     */
    public void showFaq(String faqId)
    {  
    	if (showContactButtonFlag){      		
    		Intent intent = new Intent(FAQActivity.this,WebViewActivity.class);
	    	intent.putExtra("showContactButtonFlag",true);
	    	intent.putExtra("showType",1);
	    	intent.putExtra("url",NetMQTT.getSingleFAQUrl(faqId));
	    	intent.putExtra("faqId",faqId);
	    	intent.putExtra("reqType",0);
	    	intent.putExtra("customData",customDataStr);
	    	
	    	if (showConversationFlag){
	    		intent.putExtra("showConversationFlag",true);
	    	}
	    	
	    	if (directConversation){
	            intent.putExtra("directConversation",true);
	        }
	    	
	    	startActivity(intent);
    	}
    	else{    		
    		ELvaChatServiceSdk.showURL(NetMQTT.getSingleFAQUrl(faqId), null, faqId, "", 0);
    	}
    }
    
    /** 控制反馈界面显示 **/
    private void displayQuestionFooter() {
    	// Nothing happens without a current FAQ; the footer is made visible before its texts and
    	// buttons are set.
    	if (!displayQuestionFooter || null == faqQuestion) {
    		return;
    	}
    	if (questionFooter.getVisibility() != View.VISIBLE) {
    		questionFooter.setVisibility(View.VISIBLE);
    	}
    	swShowQuestFooter();
    }
    
    
    private void swShowQuestFooter() {
    	// getIsHelpFull gives 1 for helpful and -1 for unhelpful, which shows a thank-you text
    	// with the buttons hidden; any other value asks the yes/no question.
    	int type = faqQuestion.getIsHelpFull();
    	
    	String la = ElvaServiceController.getInstance().getUserInfo().getLanguage();
    	// Only the first two letters of the language are compared, so "ar-SA" becomes "ar" and
    	// picks the right-side layout, while "en" or a null language picks the left one.
    	int len = la != null ? la.length() : 0;
    	if ( len > 2) {
    		la = la.substring(0, 2);
    	}
    	
    	if (la !=null && la.equalsIgnoreCase("ar")){    // NOTE ：此处为阿拉伯语自定义布局修改
    		ll_faq_help_left.setVisibility(View.GONE);
        	ll_faq_help_right.setVisibility(View.VISIBLE);
        	
        	if (type == 1)
            {
        		// setText with an int is given a string resource id, found by name through
        		// ResUtils.
        		tv_faq_question_message_r.setText(ResUtils.getId(this,"string","mark_helpful_toast"));
                tv_faq_helpful_r.setVisibility(View.GONE);
                tv_faq_unhelpful_r.setVisibility(View.GONE);
            }
            else if (type == -1)
            {
                tv_faq_question_message_r.setText(ResUtils.getId(this,"string","mark_unhelpful_toast"));
                tv_faq_helpful_r.setVisibility(View.GONE);
                tv_faq_unhelpful_r.setVisibility(View.GONE);
            }
            else
            {
                tv_faq_question_message_r.setText(ResUtils.getId(this,"string","mark_yes_no_question"));
                tv_faq_helpful_r.setVisibility(View.VISIBLE);
                tv_faq_unhelpful_r.setVisibility(View.VISIBLE);
            }
        	
    	}else {    // NOTE ：此处正常语言下显示
    		ll_faq_help_right.setVisibility(View.GONE);
        	ll_faq_help_left.setVisibility(View.VISIBLE);
        	
    		if (type == 1)
            {
                questionMsg.setText(ResUtils.getId(this,"string","mark_helpful_toast"));
                questionYes.setVisibility(View.GONE);
                questionNO.setVisibility(View.GONE);
            }
            else if (type == -1)
            {
                questionMsg.setText(ResUtils.getId(this,"string","mark_unhelpful_toast"));
                questionYes.setVisibility(View.GONE);
                questionNO.setVisibility(View.GONE);
            }
            else
            {
                questionMsg.setText(ResUtils.getId(this,"string","mark_yes_no_question"));
                questionNO.setVisibility(View.VISIBLE);
                questionYes.setVisibility(View.VISIBLE);
            }
    	}
    }
    

    /**
     * Runs on every switch to the web pane, and re-installs the settings, the link handler and the
     * progress handling each time.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void setWebView()
    {
           mWebView.requestFocus();
           WebSettings settings = mWebView.getSettings();

           settings.setCacheMode(WebSettings.LOAD_DEFAULT);
           settings.setJavaScriptEnabled(true);
           settings.setAppCacheEnabled(true);
           String appCaceDir =  getApplicationContext().getDir("cache",Context.MODE_PRIVATE).getPath();
           settings.setAppCachePath(appCaceDir);
           settings.setAllowFileAccess(true);

           // set background to white;
           mWebView.setBackgroundColor(0xffffffff);

           if (webProgress.getVisibility() != View.GONE)
           {
                  webProgress.setVisibility(View.GONE);
           }
           
           // Every link tapped inside the page is handled here: the vote footer is hidden, the
           // close button is shown, the URL is recorded for back(), and the page loads in the same
           // view. Returning true stops the WebView from handling the URL itself.
           mWebView.setWebViewClient(new WebViewClient()
           {
                  public boolean shouldOverrideUrlLoading(WebView view, String url)
                  {
                         if (questionFooter.getVisibility() != View.GONE)
                         {
                                questionFooter.setVisibility(View.GONE);
                         }
                         
                         if (ll_ab_faq_webview_close.getVisibility() != View.VISIBLE)
                         {
                        	 ll_ab_faq_webview_close.setVisibility(View.VISIBLE);
                         }
                         
                         historyUrl.add(url);
                         view.loadUrl(url);

                         // After a followed link the progress bar works regardless of isFaqWeb,
                         // because this client replaces the one set below.
                         view.setWebChromeClient(new WebChromeClient()
                         {
                                public void onProgressChanged(WebView view, int progress)
                                {
                                       if (80 <= progress)
                                       {
                                              if (android.view.View.GONE != webProgress
                                                            .getVisibility())
                                              {
                                                     webProgress.setVisibility(View.GONE);
                                              }
                                       } else
                                       {
                                              if (android.view.View.VISIBLE != webProgress
                                                            .getVisibility())
                                              {
                                                     webProgress.setVisibility(View.VISIBLE);
                                              }
                                       }
                                }

                         });

                         return true;
                  }

           });

           // For a local FAQ body the progress bar is never shown; for remote pages it is shown
           // below 80% and hidden at 80% or more.
           mWebView.setWebChromeClient(new WebChromeClient() {
                  public void onProgressChanged(WebView view, int progress) {
                      // 本地FAQ内容不显示进度条；进度达到80时隐藏
                      if (isFaqWeb) {
                          return;
                      }

                      if(80 <= progress){
                          if(android.view.View.GONE != webProgress.getVisibility()) {
                              webProgress.setVisibility(View.GONE);
                          }
                      }else{
                          if(android.view.View.VISIBLE != webProgress.getVisibility()) {
                              webProgress.setVisibility(View.VISIBLE);
                          }
                      }
                  }
              });

           // Downloads started in the page are passed to MyWebDownLoader.
           mWebView.setDownloadListener(new MyWebDownLoader(this));
    }
   
	/**
	 * Switches to the web pane and loads a remote page. isFaqWeb is cleared first so the progress
	 * bar can appear. reqType 1 POSTs args as bytes in the platform default charset; any other
	 * value uses GET.
	 */
	private void displayWebViewDirect(final int titleBarId, final int hight,
			final int width, final int height, final String url,
			final String args, final int reqType) {
		runOnUiThread(new Runnable() {
			public void run() {
				showView(ViewType.FAQDETAIL);
				
				isFaqWeb = false;
	    		setWebView();
		    	if (1 == reqType) {
		    		 mWebView.postUrl(url,args.getBytes());
		    		
		        } else {
		        	mWebView.loadUrl(url);
		        }
			}
		});
	}
   
    /**
     * A new adapter is built from the current list on each call, and setSelection(0) scrolls back
     * to the top.
     */
    private void refreshListView(final ViewType viewType) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (viewType == ViewType.SECTIONLIST) {
                        faqListView.setAdapter(new FaqListNewAdapter(
                                FAQActivity.this, sectionList));
                    } else {
                        faqListView.setAdapter(new FaqListNewAdapter(
                                FAQActivity.this, faqList));
                    }
                    faqListView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /** 强制显示溢出菜单 */
    private void getOverflowMenu() {
        // Repeats the reflection in makeActionOverflowMenuShown after a page has loaded.
        try {
          ViewConfiguration config = ViewConfiguration.get(this);
          Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
       if(menuKeyField != null) {
         menuKeyField.setAccessible(true);
         menuKeyField.setBoolean(config, false);
       }
      } catch (Exception e) {
       e.printStackTrace();
     }
    }
   
    /**
     * Switching to a list also hides the vote footer; switching to the web pane leaves the footer
     * alone, because showFaq shows it through displayQuestionFooter.
     */
    private void showView(ViewType viewType) {
        // FAQDETAIL显示网页，其余显示列表
        if (viewType == ViewType.FAQDETAIL) {
            if (listViewLayout.getVisibility() != View.GONE) {
                listViewLayout.setVisibility(View.GONE);
            }
            if (webviewContainer.getVisibility() != View.VISIBLE) {
                webviewContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (listViewLayout.getVisibility() != View.VISIBLE)
                listViewLayout.setVisibility(View.VISIBLE);
            if (webviewContainer.getVisibility() != View.GONE)
                webviewContainer.setVisibility(View.GONE);
            if (questionFooter.getVisibility() != View.GONE)
                questionFooter.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Only a normal launch reaches this branch, and checkGooglePlayServices as shown returns
        // false, so it logs and returns at the next check.
        if (hasAppIndexing && !isAppIndexing){
            if (!checkGooglePlayServices()) {
                android.util.Log.i("elvaAppIndexing", "checkGooglePlayServices:false");
                return;
            }
            
            if (sectionList.size() == 0) {
                android.util.Log.i("elvaAppIndexing", "start sectionList size 0");
                return;
            }
        
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    
                    android.util.Log.i("elvaAppIndexing", "begin");
                    
                } catch (Throwable t) {
                    android.util.Log.e("elvaAppIndexing",
                            "start App Indexing API error:" + t.getMessage(),
                            t);
                    t.printStackTrace();
                   
                }
            }
        }).start();
        }else{
            android.util.Log.i("elvaAppIndexing", "hasAppIndexing:"+hasAppIndexing);
        
    }

        }

    
    
    @Override
    public void onStop() {
        super.onStop();
        
        // Same gate as onStart: a deep-link launch skips it, and otherwise the method returns at
        // the services check.
        if (hasAppIndexing && !isAppIndexing){
            if (!checkGooglePlayServices()) {
                return;
            }
            
            if (sectionList.size() == 0) {
            	Log.o().out1("stop sectionList size 0");
                return;
            }
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (elvaDbData == null) {
                        return;
                    }
                    
                    List<Faq> faqList = elvaDbData.getAllFaq();
                    if (faqList == null || faqList.size() == 0) {
                        return;
                    }
                    
                } catch (Throwable t) {
                    android.util.Log.e("elvaAppIndexing",
                            "stop App Indexing API error:" + t.getMessage(),
                            t);
                    t.printStackTrace();
                   
                }
            }
        }).start();
        }

        }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Group 1 is removed before it is added again, so repeated menu preparation never
        // duplicates item 999.
        menu.removeGroup(1);

        //判断 如果是人工客服，则显示自助服务的menu
        if (ElvaServiceController.getInstance().SSIFlag && !hideSelferviceInterface) {
            menu.add(1, 999,
                    1, getString(ResUtils.getId(this,"string","self_service_interface")));
        }
        return true;
    }
    
    
    public void onBackArrowClick(View v) {
        exitActivity();
    }
    
    /**
     * Closes the activity only when back() did not handle the step.
     */
    private void exitActivity() {
        boolean rtn = back();
        if (!rtn) {
            finish();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rtn = false;
        
        // Back is consumed when back() handled it; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键
            rtn = back();
            if (rtn){
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * @return 返回true 表示已在界面内处理返回
     *         返回false 表示需要关闭界面
     */
    public boolean back(){
    	// Checks run in order: web history first, then the FAQ detail, then the FAQ list, then the
    	// sub-section list, then the deep-link fallbacks. Example: after following links A then B,
    	// historyUrl is [A,B]. Back removes A, leaving [B], and the WebView returns to A. The next
    	// Back finds one entry, clears it and re-renders faqQuestion.
    	if (null != mWebView && mWebView.canGoBack()
    			&& historyUrl.size() > 0) {
    		if (historyUrl.size() > 1) {
    			historyUrl.remove(historyUrl.size() - 2);
    			mWebView.goBack();
    			return true;
    		}
    		
    		// With no local FAQ to return to (a remote page), a single history entry falls through
    		// to the stage checks.
    		if (faqQuestion != null) {
    			if (ll_ab_faq_webview_close.getVisibility() == View.VISIBLE) {
        			ll_ab_faq_webview_close.setVisibility(View.GONE);
        		}
    			historyUrl.clear();
    			showFaq(faqQuestion);
    			
    			return true;
    		}
    	}
    	
    	// Blanks the web page and shows the stored FAQ list again, without querying the database.
    	if (nextStage == FAQStage.FAQDETAIL && faqList.size() > 0) {
    		mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8",
					null);
    		
    		showView(ViewType.FAQLIST);
    		refreshListView(ViewType.FAQLIST);
    		nextStage = FAQStage.FAQMENU;
    		
    		return true;
    	}
    	
    	// The stored sections are shown again, and the stage is taken from the first one: a parent
    	// section means PRIMARY, otherwise SECONDARY.
    	if (nextStage == FAQStage.FAQMENU && sectionList.size() > 0) {
    		FaqListView.text = "";
    		rl_faq_search.setVisibility(View.VISIBLE);
    		Section child = sectionList.get(0);
    		showView(ViewType.SECTIONLIST);
    		refreshListView(ViewType.SECTIONLIST);
    		if (child.getIsParentSection()) {
    			nextStage = FAQStage.PRIMARY;
    			return true;
    		} else {
    			nextStage = FAQStage.SECONDARY;
    			return true;
    		}
    	}
    	
    	// back() runs on the UI thread, so showParentSectionList runs at once and sectionList
    	// already holds the reloaded parent list when child is read. If its first entry is not a
    	// parent section, back() returns false and the caller finishes the activity.
    	if (nextStage == FAQStage.SECONDARY && sectionList.size() > 0) {
    		showParentSectionList();
    		Section child = sectionList.get(0);
    		if (!child.getIsParentSection()) {
    			nextStage = FAQStage.PRIMARY;
    			return false;
    		} else {
    			nextStage = FAQStage.PRIMARY;
    			return true;
    		}
    	}
    	
    	//支持外部app开发indexing
    	if (isAppIndexing){
    	    if (showType == 1 && !TextUtils.isEmpty(faqId)) {
                if (faqQuestion != null && (nextStage != FAQStage.PRIMARY && nextStage != FAQStage.SECONDARY)) {
                    showFaqList(faqQuestion.getSectionId());
                    return true;
                }else if (nextStage == FAQStage.SECONDARY) {
                    showParentSectionList();
                    return true;    
                }
            } else if (showType == 2 && !TextUtils.isEmpty(sectionPublishId)) {
                if (nextStage == FAQStage.SECONDARY) {
                    showParentSectionList();
                    return true;    
                }
            }
    	}
    	
    	// Nothing was handled, so the caller closes the activity.
    	return false;
    }

    /**
     * Closes the whole activity from the web pane instead of stepping back through the history.
     */
    private class FaqCloseClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == ResUtils.getId(FAQActivity.this, "id", "ll_ab_faq_webview_close")) {
                finish();
            }
        }
    }
    
    /**
     * Four button ids, from the left and right footer layouts, map to helpful or unhelpful; any
     * other view is ignored. The local FAQ is updated first so the footer switches to its
     * thank-you text at once; the database write and the log call then run on a worker thread. The
     * log sends "5" for helpful and "6" for unhelpful.
     */
    private class QuestionClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            boolean helpFullTmp = false;
            boolean needChange = false;
            int id = v.getId();
            if (id == ResUtils.getId(FAQActivity.this, "id", "ab__faq_unhelpful_button")) {
                // 采用过后但是不帮助
                helpFullTmp = false;
                needChange = true;
            } else if (id == ResUtils.getId(FAQActivity.this, "id", "ab__faq_helpful_button")) {
                // 采用过同时帮助了
                helpFullTmp = true;
                needChange = true;
            } else if (id ==  ResUtils.getId(FAQActivity.this, "id", "tv_faq_unhelpful_r")) {
            	// 采用过后但是不帮助
            	helpFullTmp = false;
                needChange = true;
            } else if (id == ResUtils.getId(FAQActivity.this, "id", "tv_faq_helpful_r")) {
            	// 采用过同时帮助了
            	helpFullTmp = true;
            	needChange = true;
            }
            if (needChange) {
                final boolean helpFull = helpFullTmp;
                // A vote with no FAQ on screen is dropped.
                if (faqQuestion == null) {
                    return;
                }
                
                faqQuestion.setIsHelpFull(helpFull ? 1 : -1);
                displayQuestionFooter();
                
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        try {
                            elvaDbData.setIsHelpFull(faqQuestion.getFaqId(), helpFull);
                            
                            SendLogUtil.sendFaqLog(faqQuestion.getFaqId(), helpFull?"5":"6");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                
            }
        }
    }
    
    /**
     * Starts ChatMainActivity with the current identity. The user id falls back to the device id,
     * the name to "anonymous" and the server id to "1". The flags are passed as the string "1",
     * not as booleans as in showFaq(String), and type becomes the showType extra.
     */
    private void goElva(int type){
        // 自定义的直接跳转到Elva
        
        Intent intent = new Intent(FAQActivity.this,
                ChatMainActivity.class);
        
        String pic = "default_player_elva";
        String uid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        if (CommonUtils.isEmpty(uid)){
            uid =  ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        
        String name = ElvaServiceController.getInstance().getUserInfo().getUserName();
        if (CommonUtils.isEmpty(name)){
            name = "anonymous";
        }
        
        String serverId = ElvaServiceController.getInstance().getUserInfo().getServerId(); 
        if (CommonUtils.isEmpty(serverId)){
            serverId = Integer.toString(1);
        }
        
        intent.putExtra("userName", name);
        intent.putExtra("userPic", pic);
        intent.putExtra("userId", uid);
        intent.putExtra("serverId",serverId); 
        intent.putExtra("parseId", "YOUR_PARSE_ID");
        
        // customData is forwarded as received from the extras and can be null.
        Log.o().out1("FAQActivity 到 ChatMainActivity传的是----" + customDataStr);
        
        intent.putExtra("customData", customDataStr);
        
        if (showConversationFlag){
            intent.putExtra("showConversationFlag", "1");
        }
        
        if (directConversation){
            intent.putExtra("directConversation", "1");
        }
        
        intent.putExtra("showType", type);
        startActivity(intent);
    }
    
}

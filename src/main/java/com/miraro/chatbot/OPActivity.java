/*
 * Shows a tabbed help screen: launch parameters come either from the path of a VIEW intent's URL
 * or from the intent extras, and are written into the shared user info of ElvaServiceController.
 * onCreate then inflates the layout, wires the header buttons and calls showMain, which reads the
 * help sections from the database on the UI thread and builds the pager. The pager has one list
 * tab per section, then a chat tab, then an optional VIP chat tab that loads a composed web URL.
 * Back presses go first to the fragment registered through setSelectedFragment, and every touch is
 * passed to the registered listeners before normal dispatch.
 */
package com.miraro.chatbot;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.BackHandledFragment;
import com.miraro.chatbot.view.BackHandledInterface;
import com.miraro.chatbot.view.ChatServiceActivity;
import com.miraro.chatbot.view.FragmentAdapter;
import com.miraro.chatbot.view.ListFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OPActivity extends AppCompatActivity  implements BackHandledInterface {
	
	/**
	 * Read from the "showType" extra; values 0, 1 and 2 make onCreate copy bundle values into the
	 * user info, and the value is passed on to the chat tab.
	 */
	private int showType = 0;
	/**
	 * Taken from the "customData" extra and passed unchanged to the chat tab; stays empty when the
	 * extra is absent.
	 */
	private String customDataStr = "";
	/**
	 * Copy of the launch parameters; initViewPager reads "faqId" from it after onCreate has filled
	 * it.
	 */
	private Bundle bundle;
    /**
     * These two markers are compared with the second-to-last path segment of a VIEW intent's URL.
     */
    private static final String APP_INDEXING_FAQ = "faqInfo";
    private static final String APP_INDEXING_SECTION = "sectionInfo";
    /**
     * True only when the extra is "1" or "true", ignoring case; it reaches the chat tab as
     * "showConversationFlag" = "1".
     */
    private boolean showConversationFlag = false;
	private boolean showVipChatFlag = false;
	private String webAppId;
	private String vipTags;

	/**
	 * Replaced by the database result in showSectionList; its order sets the order of the section
	 * tabs.
	 */
	private List<Section> sectionList = new ArrayList<Section>();
	private RelativeLayout backButtonContainer;

	private ImageButton msgShowButton;
	private TextView conversationShowButton;
	private ImageButton manuButton;
	
	private ViewPager mViewPager;

	private TextView mainTitle;
	private ElvaYYDbData elvaYYDbData;

	private TabLayout mTabLayout;
	/**
	 * Requested starting tab; initViewPager lowers it to the last tab index when it is too large,
	 * so 9 with 4 tabs opens tab 3.
	 */
	private int defaultTabIndex = 0;

    private ImageButton faqlistShowButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Lets vector drawables be inflated from resources on older platform versions; it runs
	    // before any view is created.
	    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	    Log.o().out1("OPActivity onCreate()1");
	    
	    //获取type
		Intent intent = getIntent();
		String action = intent.getAction();
		final String data = intent.getDataString();
		if (Intent.ACTION_VIEW.equals(action) && data != null) {
			Log.o().out1("action view:" + data);
			
			String[] datas = data.split("/");
			Bundle extras = new Bundle();
			int showType = 1;
			// The URL needs more than two segments; "a/b" gives two, so no id is stored and only
			// showType and the hide flags are set.
			if(datas.length > 2) {
				String type = datas[datas.length - 2];
				String id = datas[datas.length - 1];
				if(CommonUtils.isSame(type, APP_INDEXING_FAQ)) {
					showType = 1;
					extras.putString("faqId",id);
				} else if(CommonUtils.isSame(type, APP_INDEXING_SECTION)) {
					extras.putString("sectionPublishId",id);
				}
			}
			extras.putInt("showType", showType);
			
			//隐藏功能按钮
			extras.putBoolean("hideSelferviceInterface", true);
			extras.putBoolean("hideContactCustomer", true);
	        
	        bundle = new Bundle(extras);
		} else {
	      //获取参数
	        Bundle extras = getIntent().getExtras();
	        // Without extras the activity returns before setContentView, so nothing below runs and
	        // no layout is shown.
	        if (extras == null) {
	        	Log.o().out1("OPActivity onCreate() extras = null");
	        	super.onCreate(savedInstanceState);
	            return;
	        }
	        bundle = new Bundle(extras);
		}
		
		if(null == bundle) {
        	Log.o().out1("OPActivity onCreate() bundle = null");
        	return;
        }
        
        // Without "showType" the else branch calls super.onCreate and returns before
        // setContentView, so no layout is shown.
        if (bundle.containsKey("showType")) {
        	showType = bundle.getInt("showType");
        	
        	//初始化资源
        	ResUtils.clearResources();
        	
	        UserInfo userInfo = ElvaServiceController.getInstance().getUserInfo();
	        String deviceId = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
	        // Fallbacks used when the bundle lacks a value: the device id stands in for an empty
	        // user id, the server id becomes "-1" and the name becomes "anonymous".
	        String people_Id = "";
	        if (userInfo == null || userInfo.getUserId() == null || userInfo.getUserId().equals("")) {
	            people_Id = deviceId;
	        } else {
	            people_Id = userInfo.getUserId();
	        }
	        String user_server_Id = "-1";
	        if (userInfo != null && userInfo.getServerId() != null && !userInfo.getServerId().equals("")) {
	            user_server_Id = userInfo.getServerId();
	        }
	        String userName = "anonymous";
	        if (userInfo != null && userInfo.getUserName() != null && !userInfo.getUserName().equals("")) {
	            userName = userInfo.getUserName();
	        }
        	// Only types 0, 1 and 2 overwrite the user info and read the flag extras; any other
        	// type leaves the user info as it was and all flags false.
        	if((0 == showType) || (1 == showType) || (2 == showType)) {
        		if (bundle.containsKey("userName")) {
        			userInfo.setUserName(bundle.getString("userName"));
        		} else {
        			userInfo.setUserName(userName);
        		}
        		if (bundle.containsKey("userId")) {
        			userInfo.setUserId(bundle.getString("userId"));
        		} else {
        			userInfo.setUserId(people_Id);
        		}
        		if (bundle.containsKey("serverId")) {
        			userInfo.setServerId(bundle.getString("serverId"));
        		} else {
        			userInfo.setServerId(user_server_Id);
        		}
        		// The parse id is reset to "0" on every such launch, whatever value it had before.
        		userInfo.setParseId("0");
        		if (bundle.containsKey("customData")) {
        			customDataStr = bundle.getString("customData");
        			Log.o().out1("\u8fdb\u5165\u5230faq~,\u4ece\u5f97\u5230\u7684customData:----" + customDataStr);
				}

                if (bundle.containsKey("defaultTabIndex")) {
                    defaultTabIndex = bundle.getInt("defaultTabIndex");
				}

				// 添加showConversationFlag
				if (bundle.containsKey("showConversationFlag")) {
					String showConversationFlagStr = bundle.getString("showConversationFlag");
					if (showConversationFlagStr.equalsIgnoreCase("1") || showConversationFlagStr.equalsIgnoreCase("true")) {
						showConversationFlag = true;
					}
					Log.o().out1("ChatMainFragment \u8fdb\u5165\u5230OPActivity,\u5f97\u5230\u7684showConversationFlag:----" + showConversationFlagStr + ",showConversationFlag:" + showConversationFlag);

				} else {
					Log.o().out1("ChatMainFragment \u8fdb\u5165\u5230OPActivity,\u6ca1\u6709\u5f97\u5230\u7684showConversationFlag:----" + ",showConversationFlag:" + showConversationFlag);
				}

				if (bundle.containsKey("showVIPChatFlag")) {
					String showVipChatFlagStr = bundle.getString("showVIPChatFlag");
					if (showVipChatFlagStr != null && (showVipChatFlagStr.equalsIgnoreCase("1") || showVipChatFlagStr.equalsIgnoreCase("true"))) {
						showVipChatFlag = true;
					}
				}

				if (bundle.containsKey("webAppId")) {
					webAppId = bundle.getString("webAppId");
				}
				if (bundle.containsKey("vipTags")) {
					vipTags = bundle.getString("vipTags");
				}

				// Only type 0 copies the conversation flag onto the user info, as "1" or "0".
				if (0 == showType) {
					if (showConversationFlag) {
						userInfo.setShowConversationFlag("1");
					} else {
						userInfo.setShowConversationFlag("0");
					}
				}
			}
		} else {
        	Log.o().out1("OPActivity onCreate() showType = null");
        	super.onCreate(savedInstanceState);
        	return;
        }
	    
		Log.o().out1("OPActivity onCreate() getParams ok");
		
		//隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResUtils.getId(this, "layout", "ab__op_activity_tab_layout"));
		super.onCreate(savedInstanceState);
		
		//init image loader
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		// The shared image loader gets default settings here, before any tab fragment loads
		// images.
		ImageLoader.getInstance().init(configuration);
		
		// 初始化工具栏
        Toolbar toolbar = (Toolbar) findViewById(ResUtils.getId(this, "id", "elva_toolbar"));
        // The toolbar is installed as the action bar but hidden; the header text goes into
        // mainTitle instead.
        this.setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE); // 隐藏标题栏
        
        // 获取viewpager与tab
        mViewPager = (ViewPager) findViewById(ResUtils.getId(this, "id", "elva_viewpager"));
        mTabLayout = (TabLayout) findViewById(ResUtils.getId(this, "id", "elva_tabs"));
        mTabLayout.setBackgroundColor(Color.WHITE);
        mTabLayout.setTabTextColors(Color.GRAY, Color.DKGRAY);
		mainTitle = (TextView) this.findViewById(ResUtils.getId(this, "id", "ab__main_title_op"));
        // The game name is shown when it is not null, otherwise the host app name.
        if (ElvaServiceController.getInstance().getManufacturerInfo().getGameName() != null) {
            Log.o().out1("gamenamebuweikong shi: " + ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getGameName());
        } else {
            mainTitle.setText(ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName());
        }
		backButtonContainer = (RelativeLayout) findViewById(ResUtils.getId(this, "id", "ab__btn_back_container"));
		backButtonContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the static showContactUs field on FragmentAdapter before the back press
				// is handled.
				FragmentAdapter.showContactUs = 0;
				onBackArrowClick(v);			}
		});
		// The message, conversation and menu buttons all start hidden; their handlers forward to
		// the chat fragment held by ChatServiceActivity.
		msgShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_msg_op"));
		msgShowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMsgShowClick(v);
			}
		});
		msgShowButton.setVisibility(View.GONE);
		conversationShowButton = (TextView) findViewById(ResUtils.getId(this, "id", "ab__btn_conversation_op"));
		conversationShowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onConversationShowClick(v);
			}
		});
        conversationShowButton.setVisibility(View.GONE);
		manuButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_manu_op"));
		manuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onManuClick(v);
			}
		});
		manuButton.setVisibility(View.GONE);

		faqlistShowButton = (ImageButton) findViewById(ResUtils.getId(this, "id", "ab__btn_faqlist"));
        faqlistShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFAQListBtnClick(view);
            }
        });

		if (mTabLayout == null) {
			Log.o().out1("111 mTabLayout is null.");
		} else {
			Log.o().out1("111 mTabLayout is not null.");
		}

		// 初始化数据库数据
		elvaYYDbData = new ElvaYYDbData();

		showMain();
	}

	/**
	 * Does nothing while the FAQ list button is disabled; otherwise it opens the SDK FAQ list with
	 * the contact-customer option hidden.
	 */
	public void onFAQListBtnClick(View view) {
        Log.o().out1(" ChatMainFragment onFAQListBtnClick  faqlistShowButton.isEnabled()：" + faqlistShowButton.isEnabled());
        if(!faqlistShowButton.isEnabled()) {
            return;
        }

        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("hideContactCustomer", true);
        ELvaChatServiceSdk.showFAQList(extras);

    }
    
	/**
	 * 展示主界面
	 */
	private void showMain() {
		showSectionList();
	}
	
	/**
	 * 显示所有帮助分类列表 
	 */
	public void showSectionList() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					sectionList = elvaYYDbData.getAllSection();

					initViewPager();

				}catch (Exception e) {
			        e.printStackTrace();
			    }
			}	
		});	
	}
	
	/**
	* 初始化视图分页主界面、通过适配器来实现这个效果
	*/	
	private void initViewPager() {
		// An empty or null list only logs a message; the help tab and any VIP tab are still built.
		if (sectionList == null || sectionList.size() == 0) {
			Log.o().out1("111 initViewPager sectionList is null.");
		}

		// TabLayout tab们的标题数组
		List<String> mTitleList = new ArrayList<String>();

		// i ends as the number of section tabs, which is also the index of the help tab.
		int i = 0;
		Log.o().out1("ChatMainFragment sectionList is null :" + (sectionList == null) + ".defaultTabIndex:" + defaultTabIndex);

		if (sectionList != null ) {
			Log.o().out1("ChatMainFragment sectionList.size():" + sectionList.size());
		}
		if(sectionList != null && sectionList.size() != 0) {
			Log.o().out1("ChatMainFragment sectionList size:" + sectionList.size());
			for(Section sec:sectionList){
				mTitleList.add(sec.getTitle());
				// Marks the section tab whose index equals defaultTabIndex as selected while
				// adding it.
				if(defaultTabIndex == i) {
					mTabLayout.addTab(mTabLayout.newTab().setText(sec.getTitle()), true);
				} else {
					mTabLayout.addTab(mTabLayout.newTab().setText(sec.getTitle()));
				}
				i++;
			}
		}

		// The title list entry is resolved for the user's chosen language, while the tab below
		// takes the resource id directly.
		mTitleList.add(ResUtils.getResourcesByLocale(this, ElvaData.getInstance().getUserLanguage(),ResUtils.getId(this, "string", "ab_op_help")));
		// The help and VIP tabs are selected at add time only when defaultTabIndex is past the
		// last section index. The final selection is still made at the end from the clamped index.
		if(defaultTabIndex > i) {
			mTabLayout.addTab(mTabLayout.newTab().setText(ResUtils.getId(this, "string", "ab_op_help")), true);
		} else {
			mTabLayout.addTab(mTabLayout.newTab().setText(ResUtils.getId(this, "string", "ab_op_help")));
		}


        if(showVipChatFlag) {
            mTitleList.add("VIP Chat");
            if(defaultTabIndex > i) {
                mTabLayout.addTab(mTabLayout.newTab().setText("VIP Chat"), true);
            } else {
                mTabLayout.addTab(mTabLayout.newTab().setText("VIP Chat"));
            }
        }

        // tab 较多时设为可滚动模式
        if(mTabLayout.getTabCount() >= 5) {
			mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		}

        // View的集合
		List<Fragment> mViewList = new ArrayList<>();


		// j runs only to i, the number of sections shown, so get(j) stays in range and page j
		// lines up with tab j.
		for (int j = 0; j < i; j++) {
			
			Bundle bundle = new Bundle();
			bundle.putString("title", "第" + j + "条");
			bundle.putString("sectionID", sectionList.get(j).getSectionId());
			bundle.putString("sectionTitle", sectionList.get(j).getTitle());
			bundle.putBoolean("elva", false);
			Fragment mFrag = new ListFragment();
			mFrag.setArguments(bundle);
			mViewList.add(mFrag);
		}

		// The chat tab uses its own fallbacks: the device id for an empty user id, "anonymous" for
		// an empty name and "1" for an empty server id.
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
		String pic = "default_player_elva";

		Bundle bundle = new Bundle();
		bundle.putInt("showType", showType);
		// Bundle.getString gives null when the launch bundle had no "faqId", so the chat tab then
		// gets null.
		bundle.putString("faqId", this.bundle.getString("faqId"));
		bundle.putString("npcName", "");
		bundle.putString("userName", name);
		bundle.putString("userPic", pic);
		bundle.putString("userId", uid);
		bundle.putString("serverId", serverId);
        // The key is added only when the flag is true; when the key is missing the flag counts as
        // off.
        if (showConversationFlag) {
            bundle.putString("showConversationFlag", "1");
        }
		bundle.putString("parseId", "YOUR_ELVA_ID");
		bundle.putString("customData", customDataStr);

        Log.o().out1("ChatMainFragment Add Elva Tab. showConversationFlag="+showConversationFlag);

        ChatMainFragment chatFragment = new ChatMainFragment();
		chatFragment.setArguments(bundle);
		mViewList.add(chatFragment);

		// 添加vipchat
        if(showVipChatFlag) {
            // The VIP tab receives a URL carrying the user id, name, language, device token, host
            // app version, web app id and tags as query parameters.
            String uid2 = ElvaServiceController.getInstance().getUserInfo().getUserId();
            String userName = ElvaServiceController.getInstance().getUserInfo().getUserName();
            String language = ElvaData.getInstance().getUserLanguage();
            String fcmToken = ElvaServiceController.getInstance().getUserInfo().getDeviceToken();
            String appVersion = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion();

            // A null token, app id or tags becomes empty so the URL does not contain the text "null".
            if(fcmToken == null) {
                fcmToken = "";
            }

			// The domain from NetMQTT replaces the built-in one when it is not empty, and it is
			// used both in the host and in the domain parameter.
			String domain = "chat-service.example";
			if(!CommonUtils.isEmpty(NetMQTT.getVipChatDomain())) {
				domain = NetMQTT.getVipChatDomain();
			}

            StringBuilder vipSB = new StringBuilder();
            vipSB.append("https" + "://");
            vipSB.append(domain);
            vipSB.append("/elva/IM/elvaM.aspx?k=");
            vipSB.append(webAppId == null ? "" : webAppId);
            vipSB.append("&ssid=");
            vipSB.append(uid2);
            // The t, r and robot parameters are fixed text and are the same on every build.
            vipSB.append("&t=&r=1498544823796&robot=0&username=");
            // The name and tags are URL-encoded, so spaces or '&' in them keep the query intact.
            vipSB.append(Uri.encode(userName));
            vipSB.append("&domain=https://");
            vipSB.append(domain);
            vipSB.append("/elva&isboard=0&boardid=YOUR_BOARD_ID&language=");
            vipSB.append(language);
            vipSB.append("&fcmToken=");
            vipSB.append(fcmToken);
            vipSB.append("&appVersion=");
            vipSB.append(appVersion);
			vipSB.append("&tags=");
			vipSB.append(vipTags == null ? "" : Uri.encode(vipTags));


            Bundle bundle3 = new Bundle();
            // The VIP tab is another ChatMainFragment, given showType 4, the URL under
            // "vipChatUrl" and isVIPChat set to true.
            bundle3.putInt("showType", 4);
            bundle3.putString("vipChatUrl", vipSB.toString());
            bundle3.putBoolean("isVIPChat", true);

            Log.o().out1("ChatMainFragment Add VIPChat Tab. url=" + vipSB.toString());
            ChatMainFragment cf = new ChatMainFragment();
            cf.setArguments(bundle3);
            mViewList.add(cf);
        }


		// Fragments and titles are passed in the same order: sections, chat, then VIP.
		FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), mViewList, mTitleList);

		if (mViewPager == null) {
			Log.o().out1("111 222 mViewPager is null.");
		}else{
			Log.o().out1("111 222 mViewPager is not null.");
		}

		mViewPager.setAdapter(fragmentAdapter);
		// setupWithViewPager removes the tabs added above and recreates them from the adapter's
		// page titles.
		mTabLayout.setupWithViewPager(mViewPager);
		int PageIndex = defaultTabIndex;
        if(PageIndex >= mTabLayout.getTabCount()) {
            PageIndex = mTabLayout.getTabCount() -1;
        }
        // ViewPager raises any limit below 1 to its default of 1, so neighbouring pages are still
        // kept.
        mViewPager.setOffscreenPageLimit(0);

		mViewPager.setCurrentItem(PageIndex);

		// Selecting the tab as well keeps the tab highlight in line with the page set just before.
		mTabLayout.getTabAt(PageIndex).select();

	}

    /**
     * Set by a fragment through setSelectedFragment; it stays null until a fragment registers.
     */
    private BackHandledFragment mBackHandedFragment;
	
	@Override
	public void setSelectedFragment(BackHandledFragment selectedFragment) {
        this.mBackHandedFragment = selectedFragment;
    }

    /**
     * The registered fragment gets the first chance; if it returns false or none is set, the
     * fragment back stack is popped, and the activity's default back handling runs only when that
     * stack is empty.
     */
    @Override
    public void onBackPressed() {
        Log.o().out1(" ChatMainFragment's Activity onBackPressed mBackHandedFragment is null:" + (mBackHandedFragment == null));
        if(mBackHandedFragment == null || !mBackHandedFragment.onBackPressed()){
            Log.o().out1(" ChatMainFragment's Activity onBackPressed mBackHandedFragment returns false");
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                super.onBackPressed();
            }else{
                getSupportFragmentManager().popBackStack();
            }
        }
    }

	/**
	 * 返回键
	 * 
	 * @param v
	 */
	public void onBackArrowClick(View v) {
		// The header back arrow takes the same path as the system back key.
		onBackPressed();
	}
	
	/**
	 * 点击消息发送
	 * 
	 * @param v
	 */
	public void onMsgShowClick(View v) {
		// Acts only when ChatServiceActivity holds a chat fragment; otherwise the click does
		// nothing.
		if(ChatServiceActivity.getChatFragment() != null){
			ChatServiceActivity.getChatFragment().onMsgShowClick(v);
		}
	}
	
	/**
	 * 点击消息历史记录
	 * 
	 * @param v
	 */
	public void onConversationShowClick(View v) {
		if(ChatServiceActivity.getChatFragment() != null){
			ChatServiceActivity.getChatFragment().onConversationShowClick(v);
		}
	}
	
	/**
	 * 点击加号
	 * 
	 * @param v
	 */
	public void onManuClick(View v) {
		// Forwards to the chat fragment held by ChatServiceActivity when there is one; otherwise
		// the click does nothing.
		if(ChatServiceActivity.getChatFragment() != null){
			ChatServiceActivity.getChatFragment().onConversationShowClick(v);
		}
	}
	
	/**
	 * 类似广播机制，把触摸事件同时通知给所有注册的监听
	 */
	private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();
	/**
	 * Implemented by objects that want to see every touch on this activity.
	 */
	public interface MyTouchListener {
		public void onTouchEvent(MotionEvent event);
	}
	/**
	 * Listeners are never removed; adding the same listener twice makes it get every event twice.
	 */
	public void registerMyTouchListener(MyTouchListener listener) {
		myTouchListeners.add(listener);
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		for (MyTouchListener listener : myTouchListeners) {
			listener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}
	
}

/*
 * Fetches the chat service's startup configuration over HTTP and spreads it across the client. run
 * starts the work; sendNetReq requests the init JSON for the current app id and user language,
 * copies the reply into this object's fields, and then calls disponseAllData. disponseAllData
 * pushes those values into NetMQTT and TopicInfo statics and loads the FAQ, the operation FAQ and
 * the AIML data, preferring a CDN file and falling back to a network task for the two FAQ kinds.
 * When the reply is empty or any step throws, the older init request runs instead. When switchLan
 * is set, only the FAQ and AIML data are reloaded, and the fallback is skipped too.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.handler.PingTask;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.handler.SendFaqYYTask;
import com.miraro.chatbot.core.http.SendDauStatNewTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.SendLogUtil;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestNewTask implements Runnable {
    private Context context;

    private String svrip;  //IP
    private String faqDataUrl;  //FAQ数据地址
    private String faqYYDataUrl;
    private String faqDataUrlForm;
    private String svrport;
    private String uploadImgUrl; //上传图片地址
    private String showUrl;
    private String logUrl;
    private String forumUrl;
    private String forumBestUrl;
    private String apiDomain;       //聊天地址域名
    private String vipChatDomain;   //VIP聊天地址域名
    private String faqFileName;     //FAQ离线文件名
    private String faqyyFileName;
    private String storyAimlFileName;   //故事AIML压缩包
    private String faqAimlFileName;     //faqAIML格式文件
    private String topic;
    private boolean isReward;
    private String cdnUrl;  //云存储地址
    private String storyAimlFileNameSave;    //故事AIML文件名
    private String faqAimlFileNameSave; //faqAIML文件名
    private String gameInfo;//游戏相关信息

    /**
     * Set only through the two-argument constructor; it otherwise stays false, which means a full
     * initialization.
     */
    private boolean switchLan;    //切换语言：只重新获取FAQ与AIML，不再通知初始化、表单FAQ与日活

    public SendRequestNewTask(Context ctx) {
        this.context = ctx;
    }

    public SendRequestNewTask(Context ctx, boolean switchLan) {
        this.context = ctx;
        this.switchLan = switchLan;
    }

    @Override
    public void run() {
        try {
            // The flag is cleared before any network work. Anything escaping sendNetReq is only
            // printed, so the thread running this task ends normally.
            AIBotManager.isLocalGetData = false;
            sendNetReq();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void sendNetReq() {
        try {
            String responseStr = setInitReqData();

            // An empty reply means no init data. A full run then falls back to the older request,
            // while a language switch simply stops here with nothing changed.
            if (TextUtils.isEmpty(responseStr)) {
                if (!switchLan)
                    NetController.getInstance().sendHttpOldRequest(ChatServiceActivity.getActivity()); //调用老接口
                return;
            }
            JSONObject resultObj = new JSONObject(responseStr);
            System.out.println("Elva SendRequestNewTask result:" + responseStr);
            // gameInfo was filled by setInitReqData before the request. It reaches SendLogUtil
            // only once a non-empty reply has parsed as JSON.
            SendLogUtil.setGameInfo(gameInfo);
            // The fields must be filled before disponseAllData reads them. An exception from
            // either call lands in the catch below; for example, an empty or non-numeric svrport
            // makes parseInt throw in disposeAssembleData, after some NetMQTT values are already
            // set.
            setNetResponseData(resultObj);

            disponseAllData();

        } catch (Exception e1) {
            //调用老接口
            if (!switchLan)
                NetController.getInstance().sendHttpOldRequest(ChatServiceActivity.getActivity());
            e1.printStackTrace();
        }
    }

    /**
     * The URL uses https on the default host when no accelerate domain is configured, and plain
     * http on the configured domain otherwise. appId and lan are appended as they are, with no URL
     * encoding. A null accelerate domain throws here and so reaches sendNetReq's fallback.
     */
    private String setInitReqData() {
        StringBuilder sb = new StringBuilder();
        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
        String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
        sb.append(accelerateDomain.isEmpty() ? "https://cs30.net/elva/api/initget" : "http://" + accelerateDomain + "/elva/api/initget"); //最初访问域名
        sb.append("?appId=");
        sb.append(manufacturerInfo.getAppId());
        sb.append("&lan=");
        sb.append(ElvaData.getInstance().getUserLanguage());
        return HttpURLData.sendGetHttpRequest(sb.toString());
    }

    /**
     * optString gives "" for a missing key and optBoolean gives false, so absent values show up
     * later as empty strings. Quotes are stripped from the file names, so a value "\"a.json\""
     * becomes a.json.
     */
    private void setNetResponseData(JSONObject resultObj) {
        svrip = resultObj.optString("svrip");
        faqDataUrl = resultObj.optString("faqdata");
        faqYYDataUrl = resultObj.optString("faqYYdata");
        faqDataUrlForm = resultObj.optString("faqdataForm");
        svrport = resultObj.optString("svrport");
        uploadImgUrl = resultObj.optString("upload");
        showUrl = resultObj.optString("show_url");
        logUrl = resultObj.optString("point");
        forumUrl = resultObj.optString("forumUrl");
        forumBestUrl = resultObj.optString("forumBestUrl");
        apiDomain = resultObj.optString("apiDomain");
        vipChatDomain = resultObj.optString("vipChatDomain");
        faqFileName = resultObj.optString("faqFileName").replace("\"", "");
        faqyyFileName = resultObj.optString("OperFileName").replace("\"", "");
        storyAimlFileName = resultObj.optString("storyAimlFileName").replace("\"", "");
        faqAimlFileName = resultObj.optString("faqAimlFileName").replace("\"", "");
        topic = resultObj.optString("topic");
        isReward = resultObj.optBoolean("isReward");
        storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true); //故事AIML文件名
        faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);  //faqAIML文件名
        cdnUrl = resultObj.optString("cdnUrl");
        // A chatLength that is present but not numeric makes parseInt throw, and the whole init
        // then takes sendNetReq's fallback path.
        if(resultObj.has("chatLength")){
            String chatLength = resultObj.optString("chatLength");
            if(!TextUtils.isEmpty(chatLength)){
                ElvaData.setChatLength(Integer.parseInt(chatLength));
            }
        }

        // Network probing runs synchronously inside this call, so the dispose steps wait until it
        // finishes.
        if (!switchLan)
            sendNetSpeed(resultObj);
    }

    /**
     * disposeAssembleData must run first: the FAQ fallbacks read their URLs from NetMQTT, and the
     * CDN checks rely on cdnUrl having its default. The daily-active stat is sent last and only on
     * a full init.
     */
    private void disponseAllData() {
        disposeAssembleData();
        disposeFaqAimlFile();
        disposeFaqFile();
        disposeFaqYYFile();
        disposeStoryAimlFile();
        if (!switchLan)
            sendDauStatNewTask();
    }

    /**
     * Empty values for the CDN, forum, API and VIP domains get built-in defaults. Every later
     * dispose step therefore sees a non-empty cdnUrl.
     */
    private void disposeAssembleData() {
        if (CommonUtils.isEmpty(cdnUrl)) {
            cdnUrl = "https://cdn.aihelp.net/Elva";
        }
        if (CommonUtils.isEmpty(forumUrl)) {
            forumUrl = "https://aihelp.net/forum";
        }
        if (CommonUtils.isEmpty(forumBestUrl)) {
            forumBestUrl = "https://aihelp.net/forum/home/index/bestlist";
        }

        if (!CommonUtils.isEmpty(apiDomain)) {
            NetMQTT.setApiDomain(apiDomain);
        } else {
            NetMQTT.setApiDomain("cs30.net");
        }

        if (!CommonUtils.isEmpty(vipChatDomain)) {
            NetMQTT.setVipChatDomain(vipChatDomain);
        } else {
            NetMQTT.setVipChatDomain("aihelp.net");
        }

        TopicInfo.setTopic(topic);
        NetMQTT.setShowUrl(showUrl);
        NetMQTT.setForumUrl(forumUrl);
        NetMQTT.setForumBestUrl(forumBestUrl);
        NetMQTT.setIP(svrip);
        // This throws NumberFormatException when svrport is empty or not a number, which aborts
        // the remaining steps.
        NetMQTT.setPort(Integer.parseInt(svrport));//设置MQTT端口号
        NetMQTT.setIsReward(isReward);  //打赏功能
        NetMQTT.setUploadUrl(uploadImgUrl);
        NetMQTT.setFaqDataUrl(faqDataUrl);
        NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
        NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
        NetMQTT.setLogUrl(logUrl);

        // urlFormStr is non-empty in both cases, so the check below always passes on a full run.
        // Its value is not handed to SendFaqTaskForm.
        String urlFormStr = "https://cs30.net/elva/api/faqs2";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())) {
            urlFormStr = NetMQTT.getFaqDataUrlForm();
        }
        // A language switch leaves here, so the form FAQ task and onInitalized only run on a full
        // initialization.
        if (switchLan) {
            return;
        }
        if (!CommonUtils.isEmpty(urlFormStr)) {
            new Thread(new SendFaqTaskForm()).start();
        }

        // 初始化成功，通知上层回调
        ElvaServiceController.getInstance().onInitalized();
    }

    /**
     * Both save names are passed on because the success callback hands them to deleteOldAimlFile
     * together.
     */
    private void disposeFaqAimlFile() {
        if (!CommonUtils.isEmpty(cdnUrl)
                && !CommonUtils.isEmpty(faqAimlFileName)) {
            getFaqAimlFileName(storyAimlFileNameSave, faqAimlFileName, faqAimlFileNameSave);
        }
    }

    /**
     * The download is attempted only when a file name came back and it resolves inside the
     * language's json/faq folder. On success the old file is deleted and the new one parsed. A
     * download failure, a missing name or a missing download path all fall back to the network FAQ
     * task.
     */
    private void disposeFaqFile() {
        if (!CommonUtils.isEmpty(cdnUrl)
                && !CommonUtils.isEmpty(faqFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)
                    && isInsideFolder(downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage() + "/", faqFileName)) {
                ABDownloadUtil.isDownloadFaqFile(cdnUrl, faqFileName, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        ABDownloadUtil.deleteOldFaqFile(faqFileName);
                        parseFaqFile(faqFileName);
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        sendFaqTask();
                    }
                });
            } else {
                sendFaqTask();
            }
        } else {
            sendFaqTask();
        }
    }

    /**
     * Same flow as disposeFaqFile, but for the operation FAQ under json/faqop and its own
     * download, delete and parse helpers.
     */
    private void disposeFaqYYFile() {
        if (!CommonUtils.isEmpty(cdnUrl)
                && !CommonUtils.isEmpty(faqyyFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)
                    && isInsideFolder(downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage() + "/", faqyyFileName)) {
                ABDownloadUtil.isDownloadFaqOPFile(cdnUrl, faqyyFileName, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        ABDownloadUtil.deleteOldFaqOPFile(faqyyFileName);
                        parseFaqOPFile(faqyyFileName);
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        sendFaqOPTask();
                    }
                });
            } else {
                sendFaqOPTask();
            }
        } else {
            sendFaqOPTask();
        }
    }

    /**
     * 处理故事AIML文件
     */
    private void disposeStoryAimlFile() {

        // Because cdnUrl already has a default, the else branch runs only when no story file name
        // came back. It then reuses a previously saved file if one exists.
        if (!CommonUtils.isEmpty(cdnUrl)
                && !CommonUtils.isEmpty(storyAimlFileName)) {
            getStoryAimlFileName(storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
        } else {
            String filePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if(!CommonUtils.isEmpty(filePath)){
                // With download path /d/ and language en, this resolves to /d/aiml/en/ followed by
                // the saved story name.
                String filePathend = filePath + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/"
                        + storyAimlFileNameSave;
                if (ABDownloadUtil.fileIsExists(filePathend)) {
                    // A story file already on disk is enough to build the bot without downloading.
                    AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage());
                } else {
                    AIBotManager.isLocalGetData = false;
                    com.miraro.chatbot.utils.Log.e("elvaLog", "AIBOT 返回。。。。。。send。。。。。storyAimlFileName。。。" + storyAimlFileName);
                }
            }else {
                com.miraro.chatbot.utils.Log.e("elvaLog", "AIBOT 返回。。。。。sw。。。。。。storyAimlFileName。。。" + storyAimlFileName);
                AIBotManager.isLocalGetData = false;
            }


        }
    }

    /**
     * FAQ聊天获取接口
     */
    private void sendFaqTask() {
        // urlStr is never empty here, so SendFaqTask always starts. The URL is not passed to the
        // task.
        String urlStr = "https://cs30.net/elva/api/faqs";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
            urlStr = NetMQTT.getFaqDataUrl();
        }
        if (!CommonUtils.isEmpty(urlStr)) {
            new Thread(new SendFaqTask()).start();
        } else {
            com.miraro.chatbot.utils.Log.e("elvaLog", "FaqDataUrl为空，faq初始化失败");
        }

    }

    /**
     * FAQ运营配置接口
     */
    private void sendFaqOPTask() {
        // As in sendFaqTask, the URL is only checked for emptiness and is not passed to
        // SendFaqYYTask.
        String urlYYDataStr = "https://cs30.net/elva/api/faqs1";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqYYDataUrl())) {
            urlYYDataStr = NetMQTT.getFaqYYDataUrl();
        }
        if (!CommonUtils.isEmpty(urlYYDataStr)) {
            new Thread(new SendFaqYYTask()).start();
        } else {
            com.miraro.chatbot.utils.Log.e("elvaLog", "FaqopDataUrl为空，faqop初始化失败");
        }

    }

    /**
     * Reads the downloaded FAQ JSON, stores its faqlist through ElvaDbData, and records faqkey and
     * the language. If the file could not be read, getJsonString returns "", new JSONObject("")
     * throws JSONException, and the catch falls back to the network task. If the folder check
     * fails, nothing happens and there is no fallback.
     */
    private void parseFaqFile(String faqFileName) {
        if (!CommonUtils.isEmpty(faqFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if(!CommonUtils.isEmpty(downloadFilePath)
                    && isInsideFolder(downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage() + "/", faqFileName)){
                String faqFilePath = downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage() + "/"
                        + faqFileName;
                try {
                    JSONObject resultObj = new JSONObject(getJsonString(faqFilePath));
                    String currFaqKey = resultObj.optString("faqkey");
                    Log.o().out1("1 SendFaqTask result:" + ",faqKey," + ",currFaqKey," + currFaqKey);
                    JSONArray jsonArray = resultObj.optJSONArray("faqlist");

                    if (jsonArray != null) {
                        // The flag is raised before saveAllData runs, so it is already true even
                        // if saving then fails.
                        ElvaServiceController.getInstance().hasSaveFaq = true;
                        ElvaDbData elvaDbData = new ElvaDbData();
                        //解析faq文件
                        elvaDbData.saveAllData(jsonArray);

                        ElvaData elvaData = ElvaData.getInstance();
                        elvaData.setFaqDbKey(currFaqKey);
                        // The saved language comes from user info, while the file path above uses
                        // ElvaData's user language.
                        String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                        //保存当前存在faq数据的语言
                        ABSharePreferenceUtil.saveSPString("sqliteFaqLanguage", language);

                        Log.o().out1("2 SendFaqTask result:" + ",faqKey," + ",currFaqKey," + currFaqKey);
                    } else {
                        //faqlist中没有内容，直接请求faq接口
                        sendFaqTask();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    //解析失败
                    Log.e("elvaLog", "解析失败，faqFilePath:" + faqFilePath + "解析出来的内容是：" + getJsonString(faqFilePath));
                    sendFaqTask();
                }
            }

        }
    }

    /**
     * Parses the downloaded operation FAQ like parseFaqFile, but stores no key. getJSONArray
     * throws for a missing or non-array faqlist, so that case reaches the catch and sendFaqOPTask
     * rather than the else branch.
     */
    private void parseFaqOPFile(String faqopFileName) {
        if (!CommonUtils.isEmpty(faqopFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if(!CommonUtils.isEmpty(downloadFilePath)
                    && isInsideFolder(downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage() + "/", faqopFileName)) {
                String faqopFilePath = downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage() + "/"
                        + faqopFileName;

                try {
                    JSONObject resultObj = new JSONObject(getJsonString(faqopFilePath));
                    JSONArray jsonArray = resultObj.getJSONArray("faqlist");
                    if (jsonArray != null) {
                        ElvaServiceController.getInstance().hasSaveFaqYY = true;
                        ElvaYYDbData elvaDbData = new ElvaYYDbData();
                        //解析FaqOP文件
                        elvaDbData.saveAllData(jsonArray);

                        String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                        //保存当前存在faqop数据的语言
                        ABSharePreferenceUtil.saveSPString("sqliteFaqOPLanguage", language);
                    } else {
                        //faqlist中没有内容，直接请求faqop接口
                        sendFaqOPTask();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //解析失败
                    Log.e("elvaLog", "解析失败，faqOPFilePath:" + faqopFilePath + "解析出来的内容是：" + getJsonString(faqopFilePath));
                    sendFaqOPTask();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. With folder /d/en/ and name ../x the file resolves
     * to /d/x, which does not start with /d/en/, so the result is false. The trailing separator
     * keeps /d/enx from matching /d/en. An IOException counts as outside the folder.
     */
    private static boolean isInsideFolder(String folder, String fileName) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(folder, fileName).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The lines are joined without newlines, which is fine for JSON. An IOException yields whatever
     * was read so far, possibly "".
     */
    private String getJsonString(String faqFilePath) {
        FileInputStream fis;
        BufferedReader bf;
        StringBuilder sb = new StringBuilder();
        try {
            String line = "";
            fis = new FileInputStream(faqFilePath);
            // No charset is given, so the platform default is used; on Android that is UTF-8.
            bf = new BufferedReader(new InputStreamReader(fis));
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 获取faqAiml到本地
     *
     * @param storyAimlFileNameSave
     * @param faqAimlFileName
     * @param faqAimlFileNameSave
     */
    private void getFaqAimlFileName(final String storyAimlFileNameSave, String faqAimlFileName, final String faqAimlFileNameSave) {
        // One download helper serves both AIML kinds. Here the story-name argument is empty and
        // the FAQ name is filled; getStoryAimlFileName does the reverse. A failure is ignored,
        // which leaves any existing bot unchanged.
        ABDownloadUtil.isDownloadAimlFile(cdnUrl, "", faqAimlFileName, faqAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
                // a bot built from the story before this file was in is built again with it
                if (AIBotManager.bot != null) {
                    AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage());
                }
            }

            @Override
            public void onFailure(Throwable value) {

            }
        });
    }

    /**
     * 获取storyAiml到本地
     *
     * @param storyAimlFileName
     * @param storyAimlFileNameSave
     * @param faqAimlFileNameSave
     */
    private void getStoryAimlFileName(String storyAimlFileName, final String storyAimlFileNameSave, final String faqAimlFileNameSave) {
        // Both downloads start in sequence and may finish in either order. The bot is built when
        // the story arrives, and the FAQ download rebuilds it only if a bot already exists.
        ABDownloadUtil.isDownloadAimlFile(cdnUrl, storyAimlFileName, "", storyAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);

                AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage());
            }

            @Override
            public void onFailure(Throwable value) {
                com.miraro.chatbot.utils.Log.e("elvaLog", "AIBOT 返回。。。。。send。。。。。。throwable。。。" + value);
                // After a failed story download the bot is not built, and this flag is reset the
                // same way as when no story file is available.
                AIBotManager.isLocalGetData = false;
            }
        });
    }

    /**
     * Starts the daily-active stat task on its own thread. It is called only on a full
     * initialization.
     */
    private void sendDauStatNewTask() {
        SendDauStatNewTask dauStatNewTask = new SendDauStatNewTask();
        Thread t = new Thread(dauStatNewTask,"窗口一");
        t.start();
    }

    /**
     * Nothing happens unless all three nsd keys are present. The upload URL is stored even if
     * probing is turned off. Pinging also needs both is_open and is_hit to be true, and a notify
     * URL in nsd_config is stored as an extra callback. Errors are only printed here, so a
     * malformed nsd block does not trigger the init fallback.
     */
    private void sendNetSpeed(JSONObject resultObj) {
        try {
            if (resultObj.has("nsd_config")
                    && resultObj.has("nsd_host")
                    && resultObj.has("nsd_result_callbackurl")
                    ) {
                Log.o().out1("SendPingTask begin  0.1 " );
                String nsd_result_callbackurl = resultObj.optString("nsd_result_callbackurl");//上传url
                NetMQTT.setUploadpingUrl(nsd_result_callbackurl);

                JSONObject nsd_configJO = resultObj.getJSONObject("nsd_config");

                Log.o().out1("SendPingTask begin  0.2 " );


                //如果nsd_config中is_open true && is_hit true
                if (nsd_configJO.has("is_open")
                        && nsd_configJO.optBoolean("is_open")
                        && nsd_configJO.has("is_hit")
                        && nsd_configJO.optBoolean("is_hit")
                ) {
                    //nsd_config中有app_notify_url时使用app_notify_url作为回调
                    if (nsd_configJO.has("app_notify_url")) {
                        Log.o().out1("SendPingTask begin   0.2.1.  nsd_config has app_notify_url");
                        String nsd_result_callbackurl_game = nsd_configJO.optString("app_notify_url");//上传url
                        Log.o().out1("SendPingTask begin   0.2.2.  nsd_result_callbackurl_game:" + nsd_result_callbackurl_game);
                        NetMQTT.setUploadpingCallbackUrl(nsd_result_callbackurl_game);

                    }
                    Log.o().out1("SendPingTask begin  0.3.1 ");
                    JSONObject nsd_host_json = resultObj.getJSONObject("nsd_host");
                    if (nsd_host_json.has("host")) {
                        Log.o().out1("SendPingTask begin  0.4 " );
                        JSONArray nsd_host = nsd_host_json.getJSONArray("host");

                        // run is called directly rather than on a new thread. Each host is pinged
                        // in turn on this thread; for hosts ["h1","h2"], h1 finishes before h2
                        // starts, and setNetResponseData returns only after both.
                        for(int i=0;i<nsd_host.length();i++) {
                            Log.o().out1("SendPingTask begin  0.5 " );
                            String hostip = nsd_host.optString(i);
                            Log.o().out1("SendPingTask begin  1. hostip:" + hostip);
                           PingTask pingTask = new PingTask();
                           pingTask.setHostIP(hostip);
                           pingTask.run();
                        }

                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }
}

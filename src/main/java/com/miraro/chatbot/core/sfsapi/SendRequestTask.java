/*
 * Runs the SDK start-up handshake: it posts app and device identity to the init endpoint and
 * retries once on another URL. If both replies are empty, it hands off to SendRequestProxyTask on
 * a new thread. A non-empty reply is parsed into this object's fields, and the NetMQTT speed test
 * runs during that parsing. Those fields are then pushed into static settings in NetMQTT and
 * TopicInfo before ElvaServiceController.onInitalized is called. Next, FAQ, operational FAQ and
 * AIML files are fetched from the CDN through ABDownloadUtil callbacks, and each FAQ path falls
 * back to a server fetch thread. Last, a repeating stat task is scheduled on the shared Timer.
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
import com.miraro.chatbot.core.http.SendDauStatTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.ABDownloadUtil;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.SendLogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are filled by setInitReqData and setNetResponseData, then read by the dispose
 * methods, so they only hold meaning after a reply has been parsed.
 */
public class SendRequestTask implements Runnable {
    private String faqDataUrl;
    private String faqDataUrlForm;

    private String uploadImgUrl;//上传图片的地址

    private String svrip;//mqtt服务器ip地址
    private String svrport;//mqtt服务器的端口号
    private String faqFileName;//faq文件的名称
    private String faqyyFileName;
    private String faqAimlFileName;
    private String storyAimlFileName;
    private String faqAimlFileNameSave;
    private String storyAimlFileNameSave;
    private String forumUrl;
    private String forumBestUrl;
    private String apiDomain;
    private String vipChatDomain;
    private String topic;
    private String cdnUrl;//cdn地址
    private String gameInfo;
    private boolean isReward;
    private String faqYYDataUrl;
    private String showUrl;
    private String logUrl;
    /**
     * Created on first use and reused, so the retry POST in sendNetReq sends exactly the same
     * parameters as the first attempt.
     */
    private Map<String,String> dataMap;
    private String urlStr;
    /**
     * Seconds between stat reports; a missing "initPeriod" key gives 0 through optLong, which
     * turns scheduling off in sendDauStatTask.
     */
    private long initPeriod;
    private Context context;
    /**
     * Shared timer that receives the stat task and is handed on to the proxy task; when it is
     * null, nothing is scheduled.
     */
    private Timer m_timer;
    public SendRequestTask(Context context, Timer timer){
        this.context = context;
        this.m_timer = timer;
    }

    public void run() {

        try {
            // Cleared before any network work; this class only ever sets the flag to false, here
            // and on each AIML failure path.
            AIBotManager.isLocalGetData = false;
            sendNetReq();
        } catch (Exception e) {
            // Catch-all so no exception leaves the thread running this task.
            e.printStackTrace();
        }
    }

    private void sendNetReq(){
        try{
            String responseStr = setInitReqData();
            if(TextUtils.isEmpty(responseStr)){
                System.out.println("Elva sendHttpRequest responseStr is null!! Try again");
                HttpURLData httpURLData;
                String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
                if (!accelerateDomain.isEmpty()){
                    String fallbackUrl = String.format("https://%s/elva/api/init",accelerateDomain);
                    System.out.println("Elva sendHttpRequest fallbackUrl is:" + fallbackUrl);
                    httpURLData = new HttpURLData(fallbackUrl);
                }else{
                    httpURLData = new HttpURLData("https://chat-api.example/elva/api/init");
                }
                httpURLData.sendPostHttpRequest(dataMap);
                responseStr = httpURLData.getResponseData();

                if(TextUtils.isEmpty(responseStr)){
                    // Returns without parsing or setup; the proxy task runs the rest of the
                    // start-up on its own thread.
                    sendProxyIranReq();
                    return;
                }
            }

            // A reply that is not valid JSON throws here and lands in the catch below, which skips
            // all setup and does not start the proxy task.
            JSONObject resultObj = new JSONObject(responseStr);
            System.out.println("Elva SendRequestNewTask result:"+responseStr);
            SendLogUtil.setGameInfo(gameInfo);
            // Order matters: setNetResponseData fills the fields that disponseAllData reads.
            setNetResponseData(resultObj);
            disponseAllData();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the POST parameters, sends them and returns the raw body; TextUtils.isEmpty on that
     * body is what sendNetReq treats as failure. It also sets urlStr and gameInfo as side effects.
     */
    private String setInitReqData(){
        if(dataMap==null){
            dataMap = new HashMap<String, String>();
        }
        urlStr = "https://chat-api.example/elva/api/init";
        String accelerateDomain = ElvaServiceController.getInstance().getAccelerateDomain();
        // A configured accelerate domain replaces the default host and uses plain http.
        if (!accelerateDomain.isEmpty()) {
            urlStr = "http://" + accelerateDomain + "/elva/api/init";
        }
        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
        // Kept in a field because sendNetReq later passes the same string to SendLogUtil.
        gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
        dataMap.put("appId", manufacturerInfo.getAppId());
        dataMap.put("appKey", manufacturerInfo.getAppKey());
        dataMap.put("domain", manufacturerInfo.getDomain());
        dataMap.put("deviceid", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
        dataMap.put("sdkVersion", Constants.SDK_VERSION);
        dataMap.put("gameInfo", gameInfo);
        dataMap.put("lan", ElvaData.getInstance().getUserLanguage());
        HttpURLData httpURLData = new HttpURLData(urlStr);
        httpURLData.sendPostHttpRequest(dataMap);
        return httpURLData.getResponseData();
    }

    /**
     * optString turns missing keys into "" instead of throwing; isReward likewise defaults to
     * false and initPeriod to 0.
     */
    private void setNetResponseData(JSONObject resultObj){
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
        vipChatDomain =  resultObj.optString("vipChatDomain");
        // Quotes are stripped, then the name is checked. A rejected name becomes "", which the
        // dispose methods treat as absent and route to the server fetch tasks.
        faqFileName = plainFileName(resultObj.optString("faqFileName").replace("\"", ""));
        faqyyFileName = plainFileName(resultObj.optString("OperFileName").replace("\"", ""));
        storyAimlFileName =  plainFileName(resultObj.optString("storyAimlFileName").replace("\"", ""));
        faqAimlFileName = plainFileName(resultObj.optString("faqAimlFileName").replace("\"", ""));
        topic = resultObj.optString("topic");
        isReward = resultObj.optBoolean("isReward");
        // Save names come from the checked names; the boolean is true for story AIML and false for
        // FAQ AIML.
        storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
        faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);

        cdnUrl = resultObj.optString("cdnUrl");

        initPeriod = resultObj.optLong("initPeriod");
        // chatLength is applied only when the key exists and is non-empty. A non-numeric value
        // makes parseInt throw, which reaches sendNetReq's catch and skips all of disponseAllData.
        if (resultObj.has("chatLength")) {
            String chatLength = resultObj.optString("chatLength");
            if (!TextUtils.isEmpty(chatLength)) {
                ElvaData.setChatLength(Integer.parseInt(chatLength));
            }
        }
        // Runs before any settings are pushed; pings run synchronously, so the rest of the
        // start-up waits for them.
        sendNetSpeed(resultObj);
    }

    /**
     * Accepts only a bare file name, because the result is appended to download directories.
     * "faq_en.json" passes. null, "", ".", "..", "a/b", "a\\b" and anything File.getName would
     * shorten all give "".
     */
    private static String plainFileName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || !name.equals(new File(name).getName())) {
            return "";
        }
        return name;
    }

    /**
     * Order matters: disposeAssembleData stores the URLs that the fallback fetch tasks read, and
     * it calls onInitalized before any file download starts.
     */
    private void disponseAllData() {
        disposeAssembleData();
        disposeFaqAimlFile();
        disposeFaqFile();
        disposeFaqYYFile();
        disposeStoryAimlFile();
        sendDauStatTask();
    }

    private void disposeAssembleData(){
        if(CommonUtils.isEmpty(cdnUrl)){
            cdnUrl = "https://cdn.support-portal.example/Elva";//有可能cdnUrl 为空，启用默认的cdn url
        }
        if(CommonUtils.isEmpty(forumUrl)){
            forumUrl = "https://support-portal.example/forum";// 论坛地址为空时使用默认地址
        }
        if(CommonUtils.isEmpty(forumBestUrl)){
            forumBestUrl = "https://support-portal.example/forum/home/index/bestlist";// 最佳贴地址为空时使用默认地址
        }

        // An empty apiDomain or vipChatDomain from the reply gets a built-in host, so NetMQTT
        // never receives an empty domain from here.
        if (!CommonUtils.isEmpty(apiDomain)){
            NetMQTT.setApiDomain(apiDomain);
        }else{
            NetMQTT.setApiDomain("chat-api.example");
        }
        if (!CommonUtils.isEmpty(vipChatDomain)){
            NetMQTT.setVipChatDomain(vipChatDomain);
        }else{
            NetMQTT.setVipChatDomain("support-portal.example");
        }

        TopicInfo.setTopic(topic);
        NetMQTT.setShowUrl(showUrl);
        NetMQTT.setForumUrl(forumUrl);
        NetMQTT.setForumBestUrl(forumBestUrl);
        NetMQTT.setIP(svrip);
        // svrport must be numeric; a missing key gives "", and parseInt then throws. That skips
        // onInitalized and every later dispose step through sendNetReq's catch.
        NetMQTT.setPort(Integer.parseInt(svrport));
        NetMQTT.setIsReward(isReward);
        NetMQTT.setUploadUrl(uploadImgUrl);
        NetMQTT.setFaqDataUrl(faqDataUrl);
        NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
        NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
        NetMQTT.setLogUrl(logUrl);

        // The default is non-empty, so the form FAQ thread is started on every run that reaches
        // this point.
        String urlFormStr="https://chat-api.example/elva/api/faqs2";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())){
            urlFormStr = NetMQTT.getFaqDataUrlForm();
        }
        if(!CommonUtils.isEmpty(urlFormStr)){
            new Thread(new SendFaqTaskForm()).start();
        }

        // Called after every NetMQTT setting is in place and before the FAQ and AIML downloads
        // begin.
        ElvaServiceController.getInstance().onInitalized();
    }

    /**
     * Only downloads the FAQ AIML file; starting the bot is left to the story AIML path. Both
     * current save names go to the cleanup call on success.
     */
    private void disposeFaqAimlFile(){
        if(!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqAimlFileName)){
            //AIML+FAQ
            getFaqAimlFileName(storyAimlFileNameSave, faqAimlFileName, faqAimlFileNameSave);
        }
    }

    /**
     * Has three outcomes. A successful download deletes older FAQ files and parses the new one. A
     * failed download, a missing download directory or a missing name each start the server fetch.
     * parseFaqFile can also fall back to that fetch.
     */
    private void disposeFaqFile(){
        if(!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqFileName) ){
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)){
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
            }else {
                sendFaqTask();
            }
        }else {//网上拉取到的faqFileName为空
            sendFaqTask();
        }
    }
    /**
     * Follows the same pattern as disposeFaqFile for the operational FAQ, using its own download,
     * cleanup, parse and fallback calls.
     */
    private void disposeFaqYYFile(){
        if(!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqyyFileName) ){
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)){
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
            }else {
                sendFaqOPTask();
            }
        }else {//网上拉取到的faqyyFileName为空
            sendFaqOPTask();
        }
    }

    /**
     * With no story name, it falls back to a copy saved earlier at downloadFilePath + "aiml/" +
     * language + "/" + save name. For example, "/d/", "en" and "s.aiml" give "/d/aiml/en/s.aiml".
     * The save name here is built by getSWFileName from the empty name.
     */
    private void disposeStoryAimlFile(){
        if(!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(storyAimlFileName)){
            //AIML
            getStoryAimlFileName(storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
        }else{//网上拉取到的storyAimlFileName为空
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)){
                if(ABDownloadUtil.fileIsExists(downloadFilePath+"aiml/"+ElvaData.getInstance().getUserLanguage()+"/"+storyAimlFileNameSave)){
                    // The file path uses the ElvaData language, while initBot receives the
                    // language from getUserInfo.
                    AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage());
                }else{
                    AIBotManager.isLocalGetData = false;
                    Log.e("elvaLog", "AIBOT 返回。。。。。。send。。。。。storyAimlFileName。。。" +storyAimlFileName);
                }
            }else {
                Log.e("elvaLog", "AIBOT 返回。。。。。sw。。。。。。storyAimlFileName。。。" +storyAimlFileName);
                AIBotManager.isLocalGetData = false;
            }
        }
    }

    /**
     * Server fallback for the FAQ list; it runs on its own thread so the calling download callback
     * or parse is not held up.
     */
    private void sendFaqTask () {
        String urlStr = "https://chat-api.example/elva/api/faqs";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
            urlStr = NetMQTT.getFaqDataUrl();
        }
        if (!CommonUtils.isEmpty(urlStr)) {
            new Thread(new SendFaqTask()).start();
        }else{
            Log.e("elvaLog", "FaqDataUrl为空，faq初始化失败");
        }
    }
    private void sendFaqOPTask() {
        String urlYYDataStr = "https://chat-api.example/elva/api/faqs1";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqYYDataUrl())) {
            urlYYDataStr = NetMQTT.getFaqYYDataUrl();
        }
        if (!CommonUtils.isEmpty(urlYYDataStr)) {
            new Thread(new SendFaqYYTask()).start();
        } else {
            Log.e("elvaLog", "FaqopDataUrl为空，faqop初始化失败");
        }
    }

    /**
     * Reads downloadFilePath + "json/faq/" + language + "/" + name, for example
     * "/d/json/faq/en/faq.json". If "faqlist" is present, the rows are stored in the database and
     * the faqkey and language are recorded. Otherwise the server fetch starts. An unreadable file
     * gives "" from getJsonString, and parsing "" throws JSONException, so that also ends in the
     * server fetch.
     */
    private void parseFaqFile(String faqFileName) {
        if(CommonUtils.isEmpty(faqFileName)){
            return;
        }
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)){
            final String faqFilePath = downloadFilePath+"json/faq/"+ElvaData.getInstance().getUserLanguage()+"/"+faqFileName;
            JSONObject resultObj = null;
            try {
                resultObj = new JSONObject(getJsonString(faqFilePath));
                String currFaqKey = resultObj.optString("faqkey");
                Log.o().out1("1 SendFaqTask result:,faqKey,,currFaqKey," + currFaqKey);
                JSONArray jsonArray = resultObj.optJSONArray("faqlist");
                if (jsonArray != null) {
                    // The flag is set before the rows are saved.
                    ElvaServiceController.getInstance().hasSaveFaq = true;
                    ElvaDbData elvaDbData = new ElvaDbData();
                    elvaDbData.saveAllData(jsonArray);
                    ElvaData elvaData = ElvaData.getInstance();
                    elvaData.setFaqDbKey(currFaqKey);
                    String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                    // Records which language the stored FAQ rows belong to.
                    ABSharePreferenceUtil.saveSPString("sqliteFaqLanguage",language);
                    Log.o().out1("2 SendFaqTask result:,faqKey,,currFaqKey," + currFaqKey);
                } else {//faqlist字段为空时通过接口重新拉取faq数据
                    sendFaqTask();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reads the file a second time only to include its content in the log.
                Log.e("elvaLog","解析失败，faqFilePath:"+faqFilePath+"解析出来的内容是："+getJsonString(faqFilePath));
                sendFaqTask();
            }
        }
    }

    private void parseFaqOPFile(String faqopFileName) {
        if(CommonUtils.isEmpty(faqopFileName)){
            return;
        }
        String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
        if (!CommonUtils.isEmpty(downloadFilePath)){
            final String faqopFilePath = downloadFilePath+"json/faqop/"+ElvaData.getInstance().getUserLanguage()+"/"+faqopFileName;
            JSONObject resultObj = null;
            try {
                resultObj = new JSONObject(getJsonString(faqopFilePath));
                // getJSONArray throws JSONException when "faqlist" is missing or is not an array,
                // so that case goes through the catch and its server fetch.
                JSONArray jsonArray = resultObj.getJSONArray("faqlist");
                if (jsonArray != null) {
                    ElvaServiceController.getInstance().hasSaveFaqYY = true;
                    ElvaYYDbData elvaDbData = new ElvaYYDbData();
                    elvaDbData.saveAllData(jsonArray);
                    String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                    ABSharePreferenceUtil.saveSPString("sqliteFaqOPLanguage", language);
                } else {//faqlist字段为空时通过接口重新拉取faqop数据
                    sendFaqOPTask();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("elvaLog", "解析失败，faqOPFilePath:" + faqopFilePath + "解析出来的内容是：" + getJsonString(faqopFilePath));
                 sendFaqOPTask();
            }
        }
    }

    /**
     * Joins all lines with no separators, using the platform default charset. On IOException it
     * returns whatever was read so far, which can be "".
     */
    private String getJsonString(String filePath){
        String str = "";
        StringBuilder stringBuilder = new StringBuilder();
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(filePath);
            BufferedReader bf= new BufferedReader(new InputStreamReader(fileInputStream));
            while((str= bf.readLine())!= null) {
                stringBuilder.append(str);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * The empty second argument marks this as a FAQ-only AIML download. A failure is ignored and
     * nothing is retried.
     */
    private  void getFaqAimlFileName(final String storyAimlFileNameSave, String faqAimlFileName, final String faqAimlFileNameSave){
        ABDownloadUtil.isDownloadAimlFile(cdnUrl, "", faqAimlFileName, faqAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave,faqAimlFileNameSave);
            }
            @Override
            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     * On success, old AIML files are removed before the bot starts from the new file. On failure,
     * the bot is marked as not loaded from local data.
     */
    private   void getStoryAimlFileName(String storyAimlFileName, final String storyAimlFileNameSave, final String faqAimlFileNameSave){
        ABDownloadUtil.isDownloadAimlFile(cdnUrl, storyAimlFileName, "", storyAimlFileNameSave, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave,faqAimlFileNameSave);
                        AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(), ElvaServiceController.getInstance().getUserInfo().getLanguage());
                    }
                    @Override
                    public void onFailure(Throwable throwable) {
                        Log.e("elvaLog", "AIBOT 返回。。。。。send。。。。。。throwable。。。" +throwable);
                        AIBotManager.isLocalGetData = false;
                    }
                });
    }
    /**
     * initPeriod is in seconds. For example, 300 gives a first run after 300000 ms and then one
     * every 300000 ms. With 0 or no timer, nothing is scheduled.
     */
    private void sendDauStatTask() {
        if (initPeriod != 0 && m_timer != null) {
            NetController.setInitPeriod(initPeriod);
            SendDauStatTask taskSendDauStat = new SendDauStatTask(context);
            /* 创建定时任务 */
            m_timer.schedule(taskSendDauStat, initPeriod * 1000, initPeriod * 1000);
        }
    }

    /**
     * Pings only when nsd_config, nsd_host and nsd_result_callbackurl all exist and both is_open
     * and is_hit are true. Each entry of nsd_host.host is pinged in order through run() on this
     * thread. Any exception is caught, so a bad speed-test block never stops the init parsing.
     */
    private void sendNetSpeed(JSONObject resultObj){
        try{
            if(resultObj.has("nsd_config") && resultObj.has("nsd_host") && resultObj.has("nsd_result_callbackurl")){
                Log.o().out1("SendPingTask begin  0.1 ");
                String nsd_result_callbackurl = resultObj.optString("nsd_result_callbackurl");
                NetMQTT.setUploadpingUrl(nsd_result_callbackurl);
                JSONObject nsd_config=resultObj.getJSONObject("nsd_config");
                Log.o().out1("SendPingTask begin  0.2 ");
                if(nsd_config.has("is_open") && nsd_config.optBoolean("is_open")) {
                    if(nsd_config.has("is_hit") && nsd_config.optBoolean("is_hit")){
                        if(nsd_config.has("app_notify_url")){
                            Log.o().out1("SendPingTask begin   0.2.1.  nsd_config has app_notify_url");
                            String nsd_result_callbackurl_game = nsd_config.optString("app_notify_url");
                            Log.o().out1("SendPingTask begin   0.2.2.  nsd_result_callbackurl_game:"+nsd_result_callbackurl_game);
                            NetMQTT.setUploadpingCallbackUrl(nsd_result_callbackurl_game);
                        }
                        Log.o().out1("SendPingTask begin  0.3.1 ");
                        JSONObject nsd_host_json=resultObj.getJSONObject("nsd_host");
                        if(nsd_host_json.has("host")){
                            Log.o().out1("SendPingTask begin  0.4 ");
                            JSONArray  nsd_host = nsd_host_json.getJSONArray("host");
                            for (int i = 0; i < nsd_host.length(); i++) {
                                Log.o().out1("SendPingTask begin  0.5 ");
                                String  hostip = nsd_host.optString(i);
                                Log.o().out1("SendPingTask begin  1. hostip:"+hostip);
                                PingTask pingTask = new PingTask();
                                pingTask.setHostIP(hostip);
                                pingTask.run();
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hands the whole start-up to the proxy task on a new thread, with the same context and timer.
     */
    private void sendProxyIranReq() {
        SendRequestProxyTask proxyTask = new SendRequestProxyTask(context,m_timer);
        Thread t = new Thread(proxyTask, "窗口一");
        t.start();
    }

}

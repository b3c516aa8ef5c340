/*
 * Runs the SDK's startup handshake. It posts app, device and language data to an init endpoint and
 * copies the JSON reply into fields. It then pushes those values into the static settings of
 * NetMQTT and TopicInfo, loads FAQ, operational FAQ and AIML bot data, and can schedule a
 * recurring daily-active report. Control flows run → sendNetReq → setInitReqData →
 * setNetResponseData → disponseAllData, in that order, because each step reads fields or NetMQTT
 * values written by the one before. Each FAQ source is first tried as a CDN file parsed into the
 * local database. A missing name or path, a failed download or unusable JSON falls back to a
 * background request thread.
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

public class SendRequestProxyTask implements Runnable {
    /**
     * Timer supplied by the caller; it is used only by sendDauStatTask to schedule the recurring
     * report, and a null timer means no report is scheduled.
     */
    private Timer m_timer;
    private Context context;
    /**
     * Created on the first setInitReqData call and kept afterwards, so a later run overwrites the
     * same seven keys in place.
     */
    private Map<String, String> dataMap;
    private String urlStr;
    private String svrip;
    private String faqDataUrl;
    private String faqYYDataUrl;
    private String faqDataUrlForm;
    private String svrport;
    private String uploadImgUrl;
    private String showUrl;
    private String logUrl;
    private String forumUrl;
    private String forumBestUrl;
    private String apiDomain;
    private String vipChatDomain;
    private String faqFileName;
    private String faqyyFileName;
    private String topic;
    private boolean isReward;
    /**
     * Raw file names from the reply with quote characters removed; the matching *Save fields are
     * derived from them by ABDownloadUtil.getSWFileName, with true for the story file and false
     * for the faq file.
     */
    private String storyAimlFileName;
    private String faqAimlFileName;
    private String gameInfo;
    private String cdnUrl;
    private String storyAimlFileNameSave;
    private String faqAimlFileNameSave;
    /**
     * Seconds between daily-active reports; optLong yields 0 when the key is absent, and 0
     * disables scheduling.
     */
    private long initPeriod;

    public SendRequestProxyTask(Context context, Timer timer) {
        super();
        this.context = context;
        m_timer = timer;
    }

    @Override
    public void run() {
        // The flag is reset before every attempt, and all exceptions are caught here so a failure
        // ends this pass without propagating out of run.
        try {
            AIBotManager.isLocalGetData = false;
            sendNetReq();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //初始化请求
    private void sendNetReq() {
        try {
            // A null or empty reply skips all setup, leaving NetMQTT and the data sources
            // untouched.
            String responseStr = setInitReqData();
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject resultObj = new JSONObject(responseStr);
                System.out.println("Elva SendRequestProxyTask result:" + responseStr);
                // gameInfo was filled by setInitReqData just above, so that call must come first.
                SendLogUtil.setGameInfo(gameInfo);
                setNetResponseData(resultObj);
                disponseAllData();
            } else {
                System.out.println("Elva sendHttpProxyRequest responseStr is still null!! ");

            }
        } catch (Exception e) {
            System.out.println("Elva sendHttpProxyRequest responseStr is still null!! ");
            e.printStackTrace();
        }
    }

    /**
     * Builds the POST body from the manufacturer, device, phone and language info and returns the
     * raw response text. gameInfo is kept in a field so sendNetReq can hand it to SendLogUtil
     * afterwards.
     */
    private String setInitReqData() {
        if (dataMap == null) {
            dataMap = new HashMap<String, String>();
        }
        urlStr = "https://proxy.helpdesk-service.example/elva/api/init";
        ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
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

    private void setNetResponseData(JSONObject resultObj) {
        // 赋值
        svrip = "203.0.113.10";
        faqDataUrl = "https://proxy.helpdesk-service.example/elva/api/faqs";
        faqYYDataUrl = "https://proxy.helpdesk-service.example/elva/api/faqs1";
        faqDataUrlForm = "https://proxy.helpdesk-service.example/elva/api/faqs2";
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
        storyAimlFileNameSave = ABDownloadUtil.getSWFileName(storyAimlFileName, true);
        faqAimlFileNameSave = ABDownloadUtil.getSWFileName(faqAimlFileName, false);
        cdnUrl = resultObj.optString("cdnUrl");
        initPeriod = resultObj.optLong("initPeriod");

        // chatLength is applied only when present and non-empty. A non-numeric value throws
        // NumberFormatException before sendNetSpeed runs, and sendNetReq's catch then skips
        // disponseAllData.
        if (resultObj.has("chatLength")) {
            String chatLength = resultObj.optString("chatLength");
            if (!TextUtils.isEmpty(chatLength)) {
                ElvaData.setChatLength(Integer.parseInt(chatLength));
            }
        }

        // Runs last in parsing; any ping probes it starts execute on this thread before
        // disponseAllData begins.
        sendNetSpeed(resultObj);
    }

    /**
     * disposeAssembleData must run first: it fills the default cdnUrl and writes the NetMQTT FAQ
     * URLs that the fallback tasks read. After it, whether each file step tries a download is
     * decided by its file name.
     */
    private void disponseAllData() {
        disposeAssembleData();
        disposeFaqAimlFile();
        disposeFaqFile();
        disposeFaqYYFile();
        disposeStoryAimlFile();
        sendDauStatTask();
    }

    /**
     * 数据拼装
     */
    private void disposeAssembleData() {
        // Defaults for values the reply may omit; apiDomain and vipChatDomain get the same
        // treatment below when setting NetMQTT.
        if (CommonUtils.isEmpty(cdnUrl)) {
            cdnUrl = "https://cdn.helpdesk-service.example/Elva";
        }
        if (CommonUtils.isEmpty(forumUrl)) {
            forumUrl = "https://helpdesk-service.example/forum";
        }
        if (CommonUtils.isEmpty(forumBestUrl)) {
            forumBestUrl = "https://helpdesk-service.example/forum/home/index/bestlist";
        }
        if (!CommonUtils.isEmpty(apiDomain)) {
            NetMQTT.setApiDomain(apiDomain);
        } else {
            NetMQTT.setApiDomain("helpdesk-api.example");
        }
        if (!CommonUtils.isEmpty(vipChatDomain)) {
            NetMQTT.setVipChatDomain(vipChatDomain);
        } else {
            NetMQTT.setVipChatDomain("helpdesk-service.example");
        }
        // topic, showUrl, uploadImgUrl and logUrl are passed through as received, even when empty.
        TopicInfo.setTopic(topic);
        NetMQTT.setShowUrl(showUrl);
        NetMQTT.setForumUrl(forumUrl);
        NetMQTT.setForumBestUrl(forumBestUrl);
        NetMQTT.setIP(svrip);
        // A missing or non-numeric svrport throws NumberFormatException here. sendNetReq catches
        // it, so onInitalized, the downloads and the report scheduling are all skipped.
        NetMQTT.setPort(Integer.parseInt(svrport));
        NetMQTT.setIsReward(isReward);
        NetMQTT.setUploadUrl(uploadImgUrl);
        NetMQTT.setFaqDataUrl(faqDataUrl);
        NetMQTT.setFaqYYDataUrl(faqYYDataUrl);
        NetMQTT.setFaqDataUrlForm(faqDataUrlForm);
        NetMQTT.setLogUrl(logUrl);
        // urlFormStr starts from a non-empty literal and is replaced by the NetMQTT value when one
        // is set. It only gates the thread start and is not given to SendFaqTaskForm.
        String urlFormStr;
        urlFormStr = "https://helpdesk-api.example/elva/api/faqs2";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())) {
            urlFormStr = NetMQTT.getFaqDataUrlForm();
        }
        if (!CommonUtils.isEmpty(urlFormStr)) {
            new Thread(new SendFaqTaskForm()).start();
        }

        // Signals initialisation after all NetMQTT settings are in place but before any FAQ or
        // AIML download starts.
        ElvaServiceController.getInstance().onInitalized();

    }

    /**
     * Only downloads when both names are set; there is no fallback here. The story save name is
     * passed along so the success callback can clear old files for both kinds.
     */
    private void disposeFaqAimlFile() {
        if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqAimlFileName)) {
            this.getFaqAimlFileName(storyAimlFileNameSave, faqAimlFileName, faqAimlFileNameSave);
        }
    }

    /**
     * Three fallbacks reach sendFaqTask: no file name, no download path, or a failed download. A
     * successful download is parsed locally instead.
     */
    private void disposeFaqFile() {
        if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)) {
                ABDownloadUtil.isDownloadFaqFile(cdnUrl, faqFileName, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        // The old file is removed before the new one is parsed. Parse failures
                        // inside parseFaqFile fall back to sendFaqTask themselves.
                        ABDownloadUtil.deleteOldFaqFile(faqFileName);
                        parseFaqFile(faqFileName);
                    }

                    @Override
                    public void onFailure(Throwable error) {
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
     * Same pattern as disposeFaqFile for the operational FAQ, using the faqop download and parse
     * helpers and SendFaqYYTask as the fallback.
     */
    private void disposeFaqYYFile() {
        if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(faqyyFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)) {
                ABDownloadUtil.isDownloadFaqOPFile(cdnUrl, faqyyFileName, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        ABDownloadUtil.deleteOldFaqOPFile(faqyyFileName);
                        parseFaqOPFile(faqyyFileName);
                    }

                    @Override
                    public void onFailure(Throwable error) {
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
     * With a story name, the download callback initialises the bot. Without one, a previously
     * saved file is used if it exists, e.g. downloadFilePath "/d/", language "en" and save name
     * "s.aiml" give "/d/aiml/en/s.aiml". Otherwise isLocalGetData stays false.
     */
    private void disposeStoryAimlFile() {
        if (!CommonUtils.isEmpty(cdnUrl) && !CommonUtils.isEmpty(storyAimlFileName)) {
            this.getStoryAimlFileName(storyAimlFileName, storyAimlFileNameSave, faqAimlFileNameSave);
        } else {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)) {
                String path = downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage() + "/" + storyAimlFileNameSave;
                if (ABDownloadUtil.fileIsExists(path)) {
                    AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
                            ElvaServiceController.getInstance().getUserInfo()
                                    .getLanguage());
                } else {
                    AIBotManager.isLocalGetData = false;
                    Log.e("elvaLog", "AIBOT 返回。。。。。。send。。。。。storyAimlFileName。。。" + storyAimlFileName);
                }
            } else {
                Log.e("elvaLog", "AIBOT 返回。。。。。sw。。。。。。storyAimlFileName。。。" + storyAimlFileName);
                AIBotManager.isLocalGetData = false;
            }
        }
    }

    /**
     * 请求faq数据
     */
    private void sendFaqTask() {
        // This local urlStr shadows the field; like urlFormStr, it only decides whether the thread
        // starts and is not handed to SendFaqTask.
        String urlStr = "https://helpdesk-api.example/elva/api/faqs";
        if (!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
            urlStr = NetMQTT.getFaqDataUrl();
        }
        if (!CommonUtils.isEmpty(urlStr)) {
            new Thread(new SendFaqTask()).start();
        } else {
            Log.e("elvaLog", "FaqDataUrl为空，faq初始化失败");
        }
    }

    /**
     * 请求faqyy数据
     */
    private void sendFaqOPTask() {
        // Same gating as sendFaqTask, using the operational FAQ URL and SendFaqYYTask.
        String urlYYDataStr = "https://helpdesk-api.example/elva/api/faqs1";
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
     * 从本地解析faq文件
     */
    private void parseFaqFile(String faqFileName) {
        // Reads downloadFilePath/json/faq/<language>/<name>, which must be an object with faqkey
        // and a faqlist array. When downloadFilePath is empty, nothing happens and no fallback
        // runs.
        if (!CommonUtils.isEmpty(faqFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)) {
                String faqFilePath = downloadFilePath + "json/faq/" + ElvaData.getInstance().getUserLanguage() + "/"
                        + faqFileName;
                try {
                    JSONObject resultObj = new JSONObject(getJsonString(faqFilePath));
                    String currFaqKey = resultObj.optString("faqkey");
                    Log.o().out1("1 SendFaqTask result:" + ",faqKey,," + "currFaqKey," + currFaqKey);
                    JSONArray jsonArray = resultObj.optJSONArray("faqlist");
                    if (jsonArray != null) {
                        // After saving the list, the faq key is recorded on ElvaData and the user
                        // language under sqliteFaqLanguage in shared preferences.
                        ElvaServiceController.getInstance().hasSaveFaq = true;
                        ElvaDbData elvaDbData = new ElvaDbData();
                        elvaDbData.saveAllData(jsonArray);
                        ElvaData elvaData = ElvaData.getInstance();
                        elvaData.setFaqDbKey(currFaqKey);

                        String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                        ABSharePreferenceUtil.saveSPString("sqliteFaqLanguage", language);

                        Log.o().out1("2 SendFaqTask result:" + ",faqKey,," + "currFaqKey," + currFaqKey);
                    } else {
                        sendFaqTask();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("elvaLog", "解析失败，faqFilePath:" + faqFilePath + "解析出来的内容是：" + getJsonString(faqFilePath));
                    sendFaqTask();
                }
            }
        }
    }

    /**
     * 从本地解析faqyy文件
     */
    private void parseFaqOPFile(String faqOPFileName) {
        // Mirrors parseFaqFile for json/faqop/<language>/<name>, saving through ElvaYYDbData and
        // recording the language under sqliteFaqOPLanguage.
        if (!CommonUtils.isEmpty(faqOPFileName)) {
            String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
            if (!CommonUtils.isEmpty(downloadFilePath)) {
                String faqopFilePath = downloadFilePath + "json/faqop/" + ElvaData.getInstance().getUserLanguage()
                        + "/" + faqOPFileName;
                try {
                    JSONObject resultObj = new JSONObject(getJsonString(faqopFilePath));
                    // getJSONArray throws JSONException when faqlist is missing or not an array,
                    // so that case reaches the catch branch's fallback rather than the else
                    // branch.
                    JSONArray jsonArray = resultObj.getJSONArray("faqlist");
                    if (jsonArray != null) {
                        ElvaServiceController.getInstance().hasSaveFaqYY = true;
                        ElvaYYDbData elvaDbData = new ElvaYYDbData();
                        elvaDbData.saveAllData(jsonArray);

                        String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
                        ABSharePreferenceUtil.saveSPString("sqliteFaqOPLanguage", language);
                    } else {
                        sendFaqOPTask();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("elvaLog", "解析失败，faqOPFilePath:" + faqopFilePath + "解析出来的内容是：" + getJsonString(faqopFilePath));
                    sendFaqOPTask();
                }
            }
        }
    }

    /**
     * 从本地文件转成json字符串输出
     */
    private String getJsonString(String faqFilePath) {
        // Joins lines with no separator, so line breaks are dropped, which JSON parsing tolerates.
        // The reader uses the platform default charset, and an IOException returns whatever was
        // read so far, possibly "".
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileInputStream fileInputStream = new FileInputStream(faqFilePath);
            BufferedReader bf = new BufferedReader(new InputStreamReader(fileInputStream));
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder.toString();
    }

    /**
     * 获取faq aiml文件
     */
    private void getFaqAimlFileName(final String storyAimlFileNameSave, String faqAimlFileName,
                                    final String faqAimlFileNameSave) {
        // Passes "" as the story name so only the faq AIML file is fetched. Failure is ignored;
        // success deletes old files identified by both save names.
        ABDownloadUtil.isDownloadAimlFile(cdnUrl, "", faqAimlFileName, faqAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });


    }

    /**
     * 获取故事库aiml文件
     */
    private void getStoryAimlFileName(String storyAimlFileName, final String storyAimlFileNameSave,
                                      final String faqAimlFileNameSave) {
        // Passes "" as the faq name so only the story file is fetched. Success initialises the bot
        // with the app id and user language; failure logs and clears isLocalGetData.
        ABDownloadUtil.isDownloadAimlFile(cdnUrl, storyAimlFileName, "", storyAimlFileNameSave, new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                ABDownloadUtil.deleteOldAimlFile(storyAimlFileNameSave, faqAimlFileNameSave);
                AIBotManager.initBot(ElvaServiceController.getInstance().getManufacturerInfo().getAppId(),
                        ElvaServiceController.getInstance().getUserInfo()
                                .getLanguage());
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e("elvaLog", "AIBOT 返回。。。。。send。。。。。。throwable。。。" + error);
                AIBotManager.isLocalGetData = false;
            }
        });
    }

    /**
     * 按initPeriod（秒）定时上报日活统计
     */
    private void sendDauStatTask() {
        // initPeriod is in seconds and is converted to milliseconds, e.g. 300 gives a first report
        // after 300000 ms and then every 300000 ms. Each call schedules one more task on the
        // shared timer.
        if (initPeriod != 0 && m_timer != null) {
            NetController.setInitPeriod(initPeriod);
            SendDauStatTask dauStatTask = new SendDauStatTask(
                    this.context);
            m_timer.schedule(dauStatTask, initPeriod * 1000, initPeriod * 1000);
        }

    }


    /**
     * Probes run only when the reply has nsd_config, nsd_host and nsd_result_callbackurl, and
     * nsd_config has is_open and is_hit both true. app_notify_url is optional. All exceptions are
     * swallowed so a bad probe section never stops startup.
     */
    private void sendNetSpeed(JSONObject resultObj) {
        try {
            if (resultObj.has("nsd_config") && resultObj.has("nsd_host") && resultObj.has("nsd_result_callbackurl")) {
                Log.o().out1("SendPingTask begin  0.1 ");
                String nsd_result_callbackurl = resultObj.optString("nsd_result_callbackurl");
                // Stored as soon as the three keys exist, before is_open and is_hit are checked.
                NetMQTT.setUploadpingUrl(nsd_result_callbackurl);

                JSONObject nsd_config = resultObj.getJSONObject("nsd_config");

                Log.o().out1("SendPingTask begin  0.2 ");
                if (nsd_config.has("is_open") && nsd_config.optBoolean("is_open")) {
                    if (nsd_config.has("is_hit")) {
                        if (nsd_config.optBoolean("is_hit")) {
                            if (nsd_config.has("app_notify_url")) {

                                Log.o().out1("SendPingTask begin   0.2.1.  nsd_config has app_notify_url");
                                String nsd_result_callbackurl_game = nsd_config.optString("app_notify_url");
                                Log.o().out1("SendPingTask begin   0.2.2.  nsd_result_callbackurl_game:" + nsd_result_callbackurl_game);

                                NetMQTT.setUploadpingCallbackUrl(nsd_result_callbackurl_game);
                            }
                            Log.o().out1("SendPingTask begin  0.3.1 ");
                            JSONObject nsd_host_json = resultObj.getJSONObject("nsd_host");
                            if (nsd_host_json.has("host")) {
                                Log.o().out1("SendPingTask begin  0.4 ");

                                // getJSONArray throws when host is not an array, which the outer
                                // catch absorbs, skipping every probe.
                                JSONArray nsd_host = nsd_host_json.getJSONArray("host");

                                for (int i = 0; i < nsd_host.length(); i++) {
                                    Log.o().out1("SendPingTask begin  0.5 ");

                                    String hostip = nsd_host.optString(i);
                                    Log.o().out1("SendPingTask begin  1. hostip:" + hostip);

                                    {
                                        PingTask pingTask = new PingTask();
                                        pingTask.setHostIP(hostip);
                                        // run is called directly, not on a new thread, so hosts
                                        // are probed one after another and startup waits for all
                                        // of them.
                                        pingTask.run();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

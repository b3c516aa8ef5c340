/*
 * A lazily created singleton keeps the SDK's persisted settings: a private SharedPreferences store
 * for strings and ints, plus a serialized HashMap backup file on public external storage that
 * holds the device id. init() must run while ChatServiceActivity has an activity; until then every
 * write is skipped and every read returns the caller's default. The device id is looked up in
 * preferences, then a system setting, then the backup file, and only when all are empty is a new
 * one generated and written back to each. Language changes reset the three FAQ database keys to
 * "0" and start background tasks, while ping values are stored under a prefix and their keys
 * gathered in one string set.
 */
package com.miraro.chatbot.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.miraro.chatbot.bot.SendSwitchLanRequestTask;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.handler.SendFaqTaskForm;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.net.command.CBReadCommand;
import com.miraro.chatbot.utils.ABSharePreferenceUtil;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class ElvaData {
    /**
     * Prepended to each ping key, so a key "host" is stored as "ping_host".
     */
    public static final String PING_PERFIX="ping_";
    /**
     * Key of the string set that records every key passed to setPingValue.
     */
    public static final String PING_HOSTS="ping_hosts";
    /**
     * Stays null until init() finds an activity; each accessor below checks it before use.
     */
    private SharedPreferences dataStorage;
    /**
     * Relative directory under public external storage for the backup file, built as ".backups/" +
     * package name + "/elva/data/".
     */
    private String sdkPath;
    private static ElvaData instance = null;
    /**
     * Static, so one value is shared by every caller; 800 until setChatLength replaces it.
     */
    private static int chatLength = 800;
    private ElvaData(){
    }

    public static ElvaData getInstance() {
        if (instance == null) {
            instance = new ElvaData();
        }
        return instance;
    }

    /**
     * With no activity nothing is set up and storage stays null; a later call, once an activity
     * exists, completes the setup.
     */
    public void init(){
        Activity activity = ChatServiceActivity.getActivity();
        if(activity!=null){
            ABSharePreferenceUtil.init(activity);
            dataStorage =
                    activity.getSharedPreferences("ElvaStorage",Activity.MODE_PRIVATE);
            sdkPath = ".backups/" +
                    activity.getApplicationContext().getPackageName()+"/elva/data/";
        }
    }

    /**
     * @param len  设置最大字符长度
     */
    public static void setChatLength(int len){
        chatLength = len;
    }

    /**
     * 获取最大字符长度
     * @return
     */
    public static int getChatLength(){
        return chatLength;
    }

    /**
     * Get System UUID, generating and storing a new one if none is found
     * @return system uuid
     *
     */
    public String getSysUUID(){
        // Preferences are checked first; the system setting and backup file are only consulted
        // when the stored value is empty.
        String uuid = getStorageValue("suuid","");
        if(checkUUID(uuid)){
            return uuid;
        }

        Activity activity = ChatServiceActivity.getActivity();
        try {
            // If the activity is null or the setting cannot be read, the Throwable is swallowed
            // and the lookup falls through to the backup file.
            uuid = Settings.System.getString(activity.getContentResolver(), "elvaUuid");
            if (checkUUID(uuid)) {
                return uuid;
            }
        }catch (Throwable e){
        }

        //read from the backup file on external storage
        if(hashMap == null){
            // The map is kept once read, so later calls reuse it; a failed read returns null,
            // leaving the field null so the next call reads the file again.
            hashMap = readData();
        }
        if(hashMap!=null){
            uuid = (String)hashMap.get(DEVICE_ID);
            if(checkUUID(uuid)){
                return uuid;
            }
        }
        // Reached only when preferences, system setting and backup file all gave an empty id.
        uuid = generateUUID();
        // The activity may be null here; the settings write then fails inside saveUUID's catch
        // while the other two stores still run.
        saveUUID(uuid, activity);
        return uuid;
    }

    /*
	 * Check if a uuid is valid
	 */
    private boolean checkUUID(String uuid){
        // Only emptiness is tested, so any non-empty string counts as a valid id.
        return !TextUtils.isEmpty(uuid);
    }

    /*
	 * Generates a new distinct UUID.
	 */
    private String generateUUID(){
        UUID uuid = UUID.randomUUID();
        // The 36-character UUID text loses its four hyphens, giving 32 hex characters.
        String str = uuid.toString().replaceAll("-", "");
        return str;
    }

    /*
	* 存储uuid
	*/
    private void saveUUID(String uuid, Context context)
    {
        try {
            Settings.System.putString(context.getContentResolver(), "elvaUuid", uuid);
        } catch (Throwable t) {
        }
        // Like every preference write, this is a no-op before init().
        setStorageValue("suuid", uuid);

        //update hashMap
        if(hashMap == null){
            hashMap = new HashMap();
        }
        // Entries already loaded from the file stay in the map, because saveData rewrites the
        // whole map.
        hashMap.put(DEVICE_ID, uuid);
        saveData();
    }



    private static final String backupFileName = "elva_data";
    private static final String DEVICE_ID="ELVA_UUID";
    private HashMap<String, Serializable> hashMap;
    /*
	* save data to the backup file on external storage
	*/
    private void saveData(){
        File sd = Environment.getExternalStoragePublicDirectory(sdkPath);
        if(!sd.exists()){
            sd.mkdirs();
        }
        // When the directory is not writable the id lives only in preferences and the system
        // setting.
        if(!sd.canWrite()){
            return;
        }
        File backupDB = new File(sd, backupFileName);
        ObjectOutputStream out = null;
        try {
            // Replaces the file's contents with the serialized map.
            out = new ObjectOutputStream(new FileOutputStream(backupDB));
            out.writeObject(hashMap);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (out != null){
                try {
                    out.close();
                } catch (IOException ioex) {
                }
            }
        }

    }

    /*
	* read data from the backup file on external storage
	*/
    private HashMap readData(){
        ObjectInputStream in = null;
        try {
            File sd = Environment.getExternalStoragePublicDirectory(sdkPath);
            if(!sd.canRead()){
                return null;
            }
            File srcDBPath = new File(sd, backupFileName);
            if(!srcDBPath.exists()){
                return null;
            }
            in = new ObjectInputStream(new FileInputStream(srcDBPath)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!HashMap.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name);
                    }
                    return super.resolveClass(desc);
                }
            };
            // Any failure, such as an unreadable directory, a missing file, a corrupt stream or a
            // rejected class, yields null.
            return (HashMap)in.readObject();
        }catch(Throwable e){
            return null;
        }finally{
            if (in != null){
                try {
                    in.close();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
    }

    /**
     * 时间戳变化时保存并发送已读请求
     * @param timeStamp
     */
    public void setGMChatTimeStamp(String timeStamp) {
        String storageTimeStamp = getStorageValue("gm_chat_time_stamp", "");
        // A read request is sent only when the stamp differs from the stored one, so passing the
        // same stamp twice sends once.
        if (TextUtils.isEmpty(storageTimeStamp) || !storageTimeStamp.equals(timeStamp)) {
            setStorageValue("gm_chat_time_stamp", timeStamp);
            CBReadCommand cmd = new CBReadCommand(timeStamp);
            NetController.getInstance().sendClientRequest(cmd);
        }
    }

    public long getGMChatTimestamp() {
        String timeStampStr = getStorageValue("gm_chat_time_stamp","");
        if(!TextUtils.isEmpty(timeStampStr)){
            // A stored value that is not a number makes parseLong throw; an empty value yields 0.
            return Long.parseLong(timeStampStr);
        }
        return 0;
    }

    /**
     * set install app id
     * @param appId
     */
    public void saveAppId(String appId) {
        setStorageValue("appId", appId);
    }
    public String getAppId(){
        return getStorageValue("appId", "");
    }

    /**
     * set faq db key
     * @param value
     */
    public void setFaqDbKey(String value) {
        setStorageValue("faqDbKey",value);
    }
    public String getFaqDbKey(){
        // "0" is the default meaning no key, and the clear methods below write the same "0".
        return getStorageValue("faqDbKey","0");
    }

    public void setFaqDbKeyForm(String value) {
        setStorageValue("faqDbKeyForm",value);
    }
    public String getFaqDbKeyForm(){
        return getStorageValue("faqDbKeyForm","0");
    }

    public void setFaqYYDbKey(String value) {
        setStorageValue("faqYYDbKey",value);
    }
    public String getFaqYYDbKey(){
        return getStorageValue("faqYYDbKey","0");
    }
    public void clearFaqDbKey(){
        setStorageValue("faqDbKey","0");
    }
    public void clearFaqYYDbKey(){
        setStorageValue("faqYYDbKey","0");
    }
    public void clearFaqDbKeyForm(){
        setStorageValue("faqDbKeyForm","0");
    }


    private static final String LANGUAGE_KEY = "userLanguage";
    private static final String LOCAL_LANGUAGE_KEY = "localLanguage";
    /**
     * set user language
     * @param language
     */
    public void setLanguage(String language){
        setStorageValue(LANGUAGE_KEY, language);
    }
    public String getLanguage(){
        return getStorageValue(LANGUAGE_KEY, "");
    }
    private void setLocalLanguage(String language){
        setStorageValue(LOCAL_LANGUAGE_KEY, language);
    }
    private String getLocalLanguage(){
        return getStorageValue(LOCAL_LANGUAGE_KEY,"");
    }
    public void setUserLanguage(String language) {
        if(TextUtils.isEmpty(language)){
            return;
        }
        // 更改用户当前的语言
        ElvaServiceController.getInstance().getUserInfo().setLanguage(language);

        // The in-memory language is updated even when unchanged; only a real change reaches the
        // reset below.
        String languageSaved = getLanguage(); /*get user saved language*/
        if(CommonUtils.isSame(language, languageSaved)){ //语言相同
            return;
        }

        //重置数据
        setLanguage(language);
        // After a change, both NetMQTT message strings are blanked, local welcome text is turned
        // off and all three FAQ keys return to "0".
        NetMQTT.setMsgvip("");
        NetMQTT.setMsgbot("");
        NetMQTT.setUseLocalWelcomeText(false);
        clearFaqDbKey();
        clearFaqYYDbKey();

        clearFaqDbKeyForm();

        new Thread(new SendSwitchLanRequestTask(ChatServiceActivity.getActivity())).start();

        // urlForm starts non-empty and can only be replaced by a non-empty value, so the check
        // below passes and the form FAQ task starts on every language change.
        String urlForm = "https://api.example/elva/api/faqs2";
        if(!CommonUtils.isEmpty(NetMQTT.getFaqDataUrlForm())){
            urlForm = NetMQTT.getFaqDataUrlForm();
        }
        if(!CommonUtils.isEmpty(urlForm)){
            new Thread(new SendFaqTaskForm()).start();
        }
    }

    public String getUserLanguage() {
        // Fallback order: in-memory user info, stored user language, device locale, then "en".
        String lan = ElvaServiceController.getInstance().getUserInfo().getLanguage();
        if(TextUtils.isEmpty(lan)){
            lan = getLanguage();
            if(TextUtils.isEmpty(lan)){
                lan = Locale.getDefault().toString();
                if(TextUtils.isEmpty(lan)){
                    lan = "en";
                }
                // Example: a device locale of "in_ID" is stored and returned as "id_ID".
                if(lan.equals("in_ID")){
                    lan = "id_ID";
                }
                ElvaServiceController.getInstance().getUserInfo().setLanguage(lan);

                String localLanguage = getLocalLanguage(); /*get local language*/
                // When the locale differs from the last one recorded, it is saved and the FAQ keys
                // are reset; a matching locale returns without clearing.
                if(CommonUtils.isSame(lan, localLanguage)) {
                    return lan;
                }
                setLocalLanguage(lan);
                clearFaqDbKey();
                clearFaqYYDbKey();
                clearFaqDbKeyForm();
            }else{
                //设置成当前用户的语言
                ElvaServiceController.getInstance().getUserInfo().setLanguage(lan);
            }
        }
        return lan;
    }


////////////////  data process //////////////////////
    public void setStorageValue(String key,String value){
        if(dataStorage != null){
            SharedPreferences.Editor editor = dataStorage.edit();
            editor.putString(key,value);
            // commit() writes synchronously and its boolean result is ignored.
            editor.commit();
        }
    }

    public String getStorageValue(String key,String def){
        String value = def;
        if(dataStorage != null){
            value = dataStorage.getString(key,def);
        }
        return value;
    }

    public void setPingValue(String key,String value){
        setStorageValue(PING_PERFIX + key,value);
        Log.o().out1("SendPingTask begin  7.1. setPingValue." + PING_PERFIX + key);
        if(dataStorage != null){
             // The set from getStringSet is copied before adding, since the stored instance must
             // not be modified in place.
             Set<String> hosts= new HashSet(dataStorage.getStringSet(PING_HOSTS,new HashSet<String>()));
            Log.o().out1("SendPingTask begin  7.2. getStringSet.hosts size:" + hosts.size());
            // Being a set, a key passed more than once is recorded only once.
            hosts.add(key);
            SharedPreferences.Editor editor = dataStorage.edit();
            editor.putStringSet(PING_HOSTS,hosts);
            editor.commit();
        }
    }

    public Set<String> getPingHosts(){
        Set<String> hosts=new HashSet<String>();
        if(dataStorage != null){
            // A copy is returned, so callers changing it do not touch the stored set; before init
            // the result is empty.
            hosts=new HashSet(dataStorage.getStringSet(PING_HOSTS,new HashSet<String>()));
        }
        return hosts;
    }

    public String getPingValue(String key, String def){
        return getStorageValue(PING_PERFIX + key,def);
    }

    /**
     * Stored as an int under "unreadCount"; skipped when init() has not run.
     */
    public void setUnreadCountValue(int value){
        if(dataStorage != null){
            SharedPreferences.Editor editor = dataStorage.edit();
            editor.putInt("unreadCount",value);
            editor.commit();
        }
    }

    public int getUnreadCountValue(){
        int value = 0;
        if(dataStorage != null){
            value = dataStorage.getInt("unreadCount",0);
        }
        return value;
    }
}

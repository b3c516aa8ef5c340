/*
 * Keeps the per-language FAQ, FAQ-operation and AIML files under the manufacturer's download
 * directory current, fetching them over HTTP when missing. The isDownload* methods check the
 * directory and file for the user's language and either call back, do nothing, or call the
 * matching download* method. Each download* method builds a URL from prefix, section, app id and
 * file name, then runs downloadFile on a new thread, so callbacks arrive off the caller's thread.
 * The deleteOld* methods prune the same directories, and getSWFileName derives the story and faq
 * AIML names. Every method silently does nothing when the download path is empty.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.bot.AIBotManager;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.fusesource.mqtt.client.Callback;

/**
 * 对下载文件的公用方法，进行提炼
 */
public class ABDownloadUtil {

	/**
	 * 检测所下载FAQ文件是否存在,不存在则下载
	 * @param url
	 * @param faqFileName 下载faq文件名称
	 * @param onComplete
	 */
	public static void isDownloadFaqFile(String url,final String faqFileName,final Callback<Void> onComplete){
		// The directory and the downloaded file are both keyed by ElvaData's language, but the
		// freshness check below compares the user-info language with the value stored in
		// preferences.
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			File directoryJsonFileFaq=new File(downloadFilePath+"json/faq/"+ElvaData.getInstance().getUserLanguage());
			// A missing directory means nothing is cached, so the download starts right after it
			// is created.
			if(!directoryJsonFileFaq.exists()){
				directoryJsonFileFaq.mkdirs();
				downloadFaqFile(url,faqFileName,onComplete);
			}else{
				boolean isFileExists=fileIsExists(directoryJsonFileFaq+"/"+faqFileName);
				if(isFileExists){
					//存在分两种情况再处理：一、语言发生变化 二、不变化
					String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
					String language_sqlite=ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SQLITE_FAQ_LANGUAGE);
					// With matching languages, the callback is never invoked, so callers must not
					// wait on it in this case.
					if(CommonUtils.isSame(language,language_sqlite)){//语言未发生变化、直接从本地取，对初始化本地sqlite数据
					
					}else{//语言发生变化、直接从服务器取
						// Reports success without downloading. The caller is expected to fetch
						// from the server instead.
						onComplete.onSuccess(null);
					}
					
				}else{
					downloadFaqFile(url,faqFileName,onComplete);
				}
			}	
		}
	}
	
	/**
	 * 检测所下载faqop文件是否存在,不存在则下载
	 * @param url
	 * @param fileName
	 * @param onComplete
	 */
	public static void isDownloadFaqOPFile(String url,final String fileName,final Callback<Void> onComplete){
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			File directoryJsonFileFaqOP=new File(downloadFilePath+"json/faqop/"+ElvaData.getInstance().getUserLanguage());
			if(!directoryJsonFileFaqOP.exists()){
				directoryJsonFileFaqOP.mkdirs();
				downloadFaqOPFile(url,fileName,onComplete);
			}else{
				boolean isFileExists=fileIsExists(directoryJsonFileFaqOP+"/"+fileName);
				if(isFileExists){
					String language = ElvaServiceController.getInstance().getUserInfo().getLanguage();
					String language_sqlite=ABSharePreferenceUtil.getSPString(ABSharePreferenceUtil.AB_SQLITE_FAQOP_LANGUAGE);
					if(CommonUtils.isSame(language,language_sqlite)){//语言未发生变化、直接从本地取，对初始化本地sqlite数据
					
					}else{//语言发生变化、直接从服务器取
						onComplete.onSuccess(null);
					}
					
				}else{
					downloadFaqOPFile(url,fileName,onComplete);
				}
			}
		}
	}

	/**
	 * 检测所下载aiml文件是否存在,不存在则下载
	 * @param url
	 * @param storyAimlFileName 下载story文件名称
	 * @param faqAimlFileName 下载faq文件名称
	 * @param fileName 下载aiml文件名称
	 * @param onComplete
	 */
	public static void isDownloadAimlFile(String url,final String storyAimlFileName,final String faqAimlFileName,final String fileName, final Callback<Void> onComplete){
		// The story name wins over the faq name when both are given. The existence check always
		// uses fileName, the local save name, not the remote name.
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			File directoryAimlFile=new File(downloadFilePath+"aiml/"+ElvaData.getInstance().getUserLanguage());
			if(!directoryAimlFile.exists()) {
				boolean isSuccess = directoryAimlFile.mkdirs();
				Log.e("elvaLog", "创建文件夹路径aiml是否成功=" + isSuccess);
				// If both remote names are empty, nothing is downloaded and the callback never
				// fires.
				if (!CommonUtils.isEmpty(storyAimlFileName)) {
					downloadAimlFile(url,storyAimlFileName,fileName,onComplete);
				} else if (!CommonUtils.isEmpty(faqAimlFileName)) {
					downloadAimlFile(url,faqAimlFileName,fileName,onComplete);
				}
			}else{
				if (!CommonUtils.isEmpty(storyAimlFileName)){
					boolean isFileExists = fileIsExists(directoryAimlFile + "/" + fileName);
					if (isFileExists) {
						onComplete.onSuccess(null);
					} else {
						downloadAimlFile(url, storyAimlFileName, fileName, onComplete);
					}
				} else if (!CommonUtils.isEmpty(faqAimlFileName)) {
					boolean isFileExists = fileIsExists(directoryAimlFile + "/" + fileName);
					if (isFileExists) {
						onComplete.onSuccess(null);
					} else {
						downloadAimlFile(url, faqAimlFileName, fileName, onComplete);
					}
				}
			}
		}else{
			//取不到路径直接从服务器取数据
			AIBotManager.isLocalGetData=false;
		}
	}
	
	/**
	 * 下载FAQ文件
	 * @param urlDownloadPre
	 * @param fileName 下载faq文件名称
	 * @param onComplete
	 */
	public static void downloadFaqFile(String urlDownloadPre,final String fileName,final Callback<Void> onComplete){
		final String urlDownloadStr=urlDownloadPre+"/FAQ/"+ElvaServiceController.getInstance().getManufacturerInfo().getAppId()+"/"+fileName;//下载faq文件名称路径
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			final File directory = new File(downloadFilePath+"json/faq/"+ElvaData.getInstance().getUserLanguage());
			// A new thread per call, so onComplete runs on that worker thread.
			new Thread(){
				public void run() {
					downloadFile(urlDownloadStr,directory,fileName,onComplete);
				};
			}.start();
		}
	}
	
	/**
	 * 下载faqop文件
	 * @param urlDownloadPre
	 * @param fileName 下载faqop文件名称
	 * @param onComplete
	 */
	public static void downloadFaqOPFile(String urlDownloadPre,final String fileName,final Callback<Void> onComplete){
		final String urlDownloadStr=urlDownloadPre+"/OPerMode/"+ElvaServiceController.getInstance().getManufacturerInfo().getAppId()+"/"+fileName;//下载faqop文件名称路径
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			final File directory = new File(downloadFilePath+"json/faqop/"+ElvaData.getInstance().getUserLanguage());
			new Thread(){
				public void run() {
					downloadFile(urlDownloadStr,directory,fileName,onComplete);
				};
			}.start();
		}
	}
	
	/**
	 * 下载aiml文件
	 * @param urlDownloadPre
	 * @param aimlFileName 下载aiml文件名称
	 * @param saveFileName 本地保存的aiml文件名称
	 * @param onComplete
	 */
	public static void downloadAimlFile(String urlDownloadPre,final String aimlFileName,final String saveFileName,final Callback<Void> onComplete){
		// The remote file is named aimlFileName, but it is stored locally as saveFileName.
		final String urlDownloadStr=urlDownloadPre+"/AIML/"+ElvaServiceController.getInstance().getManufacturerInfo().getAppId()+"/"+aimlFileName;
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			final File directory = new File(downloadFilePath+"aiml/"+ElvaData.getInstance().getUserLanguage());
			new Thread(){
				public void run() {
					downloadFile(urlDownloadStr,directory,saveFileName,onComplete);
				};
			}.start();


		}
	}

	/**
	 * 下载文件
	 * @param urlDownloadStr 全路径,包含文件名
	 * @param directory	文件存储路径
	 * @param fileName 文件名
	 * @param onComplete
	 */
	public synchronized static void downloadFile(String urlDownloadStr, File directory,String fileName,Callback<Void> onComplete) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            File outputFile = new File(directory, fileName);
            // Comparing canonical paths rejects names that resolve outside the directory, such as
            // "../x". The IOException is then caught and reported through onFailure.
            if (!outputFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            URL url = new URL(urlDownloadStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            // a non-200 response is only logged
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
               Log.e("elvaLog","Server returned HTTP " + connection.getResponseCode()+ " " + connection.getResponseMessage());
            }
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    Log.e("elvaLog",(int) (total * 100 / fileLength)+"");
				output.write(data, 0, count);
			}
			// Success is only reported after the whole stream has been copied.
			if(onComplete != null){
				Log.e("elvaLog","下载完成");
				onComplete.onSuccess(null);
			}
        } catch (Exception e) {
	        Log.e("elvaLog",e.toString());
			if(onComplete != null){
				onComplete.onFailure(null);
			}
        } finally {
            // The output is closed first, so its bytes are flushed before the connection is
            // dropped.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
                if (connection != null)
                    connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
    }

	/**
	 * 判断文件是否存在
	 * @param strFile
	 * @return
	 */
	public static boolean fileIsExists(String strFile) {
		// Returns f.exists() directly, and any exception (for example, a null path) yields false.
		try {
			File f = new File(strFile);
			if (f.exists()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e)	{
			return false;
		}
	}

	/**
	 * aihelp_en.json
	 * @param fileName
	 * @param isStory 是否需要story文件名称。true:story   false:faq
	 */
	public static String getSWFileName(String fileName, boolean isStory){
		// Splits at the first dot. Example: "aihelp_en.json" gives "aihelp_en_story.json" or
		// "aihelp_en_faq.json", while "a.b.json" gives "a_story.b.json". A non-empty name without
		// a dot makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException. An empty name returns "".
		String needFileName="";
		if(!CommonUtils.isEmpty(fileName)){
			String fileNameLeft=fileName.substring(0,fileName.indexOf("."));
			String fileNameRigth=fileName.substring(fileName.indexOf("."),fileName.length());
			if(isStory){
				needFileName=fileNameLeft+"_story"+fileNameRigth;
			}else{
				needFileName=fileNameLeft+"_faq"+fileNameRigth;
			}
		}
		return needFileName;
	}
	
	/**
	 * 删除存储在aihelpSDK中的旧faq文件
	 * @param faqFileName	当前存储的新faq文件
	 */
	public static void deleteOldFaqFile(String faqFileName){
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			File directoryJsonFileFaq=new File(downloadFilePath+"json/faq/"+ElvaData.getInstance().getUserLanguage());
			// listFiles returns null for a missing directory, which the guard below turns into a
			// no-op.
			File[] faqArray = directoryJsonFileFaq.listFiles();
			if(faqArray != null && faqArray.length > 0){
				for(int i=0;i<faqArray.length;i++){
				    	String existsFileName=faqArray[i].getName();
						// Every regular file except the one named is deleted, and subdirectories
						// are left alone.
						if(!faqFileName.equals(existsFileName)){
							if(faqArray[i].isFile()){
								boolean isSuccess = faqArray[i].delete();
								if(isSuccess)
									Log.e("elvaLog","deleteOldFaqFile");
							}
						}
				}
			}
		}
	}

	/**
	 * 删除存储在aihelpSDK中的旧faqop文件
	 * @param faqopFileName		当前存储的新faqop文件
	 */
	public static void deleteOldFaqOPFile(String faqopFileName){
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			File directoryJsonFileFaqOP=new File(downloadFilePath+"json/faqop/"+ElvaData.getInstance().getUserLanguage());
			File[] faqopArray = directoryJsonFileFaqOP.listFiles();
			if(faqopArray != null && faqopArray.length > 0){
				for(int i=0;i<faqopArray.length;i++){
				    	String existsFileName=faqopArray[i].getName();
						if(!faqopFileName.equals(existsFileName)){
							if(faqopArray[i].isFile()){
								boolean isSuccess = faqopArray[i].delete();
								if(isSuccess)
									Log.e("elvaLog","deleteOldFaqOPFile");
							}
						}
				}
			}
			
		}
	}
	
	/**
	 * 删除存储在aihelpSDK中的旧aiml文件
	 * @param storyAimlFileName 当前下载的story文件名称
	 * @param faqAimlFileName 当前下载的faq文件名称
	 */
	public static void deleteOldAimlFile(String storyAimlFileName , String faqAimlFileName){
		String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
		if(!CommonUtils.isEmpty(downloadFilePath)){
			File directoryAimlFile=new File(downloadFilePath+"aiml/"+ElvaData.getInstance().getUserLanguage());
			File[] aimlArray = directoryAimlFile.listFiles();
			if(aimlArray != null && aimlArray.length > 0){
				for(int i=0;i<aimlArray.length;i++){
				    	String existsFileName=aimlArray[i].getName();
				    	Log.e("elvaLog_exists",existsFileName);
						// Files matching either current name are kept. Others are deleted only by
						// suffix: "_story" files when a story name is given, otherwise "_faq"
						// files when a faq name is given. Example: story "x_story.aiml", faq
						// empty; "y_story.aiml" is deleted, and "y_faq.aiml" is kept.
						if(!storyAimlFileName.equals(existsFileName) && !faqAimlFileName.equals(existsFileName)){
				    		
							if(aimlArray[i].isFile()){
								existsFileName=aimlArray[i].getName();
								boolean isStoryHave=existsFileName.contains("_story");
								boolean isFaqHave=existsFileName.contains("_faq");
								if(!CommonUtils.isEmpty(storyAimlFileName) && isStoryHave){//有需要下载的story文件
									boolean isSuccess = aimlArray[i].delete();
									if(isSuccess)
										Log.e("elvaLog","删除story旧文件成功!");
								}else if(!CommonUtils.isEmpty(faqAimlFileName) && isFaqHave){//有需要下载的faq文件
									boolean isSuccess = aimlArray[i].delete();
									if(isSuccess)
										Log.e("elvaLog","删除faq旧文件成功!");
								}
							}
						}
				}
			}
		}
	}
	
	
	
}

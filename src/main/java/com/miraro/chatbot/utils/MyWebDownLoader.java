/*
 * Handles downloads a WebView requests by handing the URL to whichever app resolves an ACTION_VIEW
 * intent for it, instead of downloading in-process. Only the URL is used; user agent, content
 * disposition, MIME type and length are ignored.
 */
package com.miraro.chatbot.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * 网页中的下载交给系统（浏览器等）处理
 */
public class MyWebDownLoader implements DownloadListener {

	private Context context;

	public MyWebDownLoader(Context context) {
		this.context = context;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Log.o().out1("MyWebDownLoader onDownloadStart:" + url);
		if (context == null || CommonUtils.isEmpty(url)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e("elva", "MyWebDownLoader no activity for " + url);
		}
	}
}

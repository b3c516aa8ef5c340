/*
 * Wraps a single upload of the given file in a Runnable, so CommonUtils.uploadFile can run on a
 * background thread.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;

import com.miraro.chatbot.utils.CommonUtils;

import java.io.File;

public class UploadTask implements Runnable {

    private File uploadFile;
    private Context context;

    public UploadTask(Context context, File uploadFile) {
        this.uploadFile = uploadFile;
        this.context = context;
    }

    @Override
    public void run() {
        CommonUtils.uploadFile(uploadFile);
    }
}

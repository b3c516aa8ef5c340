package com.miraro.chatbot.core.mqtt;

import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ProcessImageView;

/**
 * Steps the upload overlay of a sent image from 0 to 100 on a worker thread, then hides it (101).
 * The upload itself runs in UploadTask.
 */
public class ProcessTask implements Runnable {

	private static final int STEP_MS = 20;

	private final ProcessImageView view;
	private final String path;

	public ProcessTask(ProcessImageView view, String path) {
		this.view = view;
		this.path = path;
	}

	@Override
	public void run() {
		if (view == null) {
			return;
		}
		try {
			for (int progress = 0; progress <= 100; progress++) {
				view.setProgress(progress);
				Thread.sleep(STEP_MS);
			}
		} catch (InterruptedException e) {
			Log.o().out1("ProcessTask interrupted: " + path);
		}
		view.setProgress(101);
	}
}

/*
 * A Universal Image Loader processor that rescales each decoded bitmap to a fixed width and keeps
 * its aspect ratio.
 */
package com.miraro.chatbot.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * 把图片缩放到指定宽度，保持宽高比
 */
public class BitmapScale implements BitmapProcessor {

	private int targetWidth;

	public BitmapScale(int targetWidth) {
		this.targetWidth = targetWidth;
	}

	@Override
	public Bitmap process(Bitmap bitmap) {
		if (bitmap == null || targetWidth <= 0 || bitmap.getWidth() <= 0 || bitmap.getWidth() == targetWidth) {
			return bitmap;
		}
		// Example: 400x300 at width 200 gives height round(300*200/400) = 150. The minimum of 1
		// keeps a very flat image at a valid height.
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * targetWidth / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, targetWidth, height, true);
	}
}

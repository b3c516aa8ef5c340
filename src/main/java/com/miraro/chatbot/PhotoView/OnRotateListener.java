package com.miraro.chatbot.PhotoView;

/**
 * Callback when a rotation happens.
 */
public interface OnRotateListener {

	/** 
	 * @param  angle 表示最新的角度
	 */
	public void onRotate(float angle, float centerX, float centerY);

}

/*
 * Base class for chat message rows. The constructor inflates a named layout resource into a new
 * LinearLayout and calls init(); getView() then calls process() to fill that layout from the
 * message.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.utils.ResUtils;

public abstract class AbstractMsgView {

	protected Context context;
	protected ChatMsg msg;
	protected LinearLayout layout;

	protected abstract void init();

	protected abstract void process();

	public AbstractMsgView(Context context, ChatMsg msg, String layoutName) {
		this.context = context;
		this.msg = msg;
		int itemLayout = ResUtils.getId(context, "layout", layoutName);
		layout = new LinearLayout(context);
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(itemLayout, layout, true);

		// Called from the superclass constructor, so init() runs before any subclass field
		// initializer or constructor body.
		init();
	}

	public LinearLayout getView() {
		process();
		return layout;
	}

}

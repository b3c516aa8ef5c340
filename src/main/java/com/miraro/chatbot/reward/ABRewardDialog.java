/*
 * Shows the user's points balance and four reward amounts, lets one affordable amount be picked,
 * and sends it as a reward. A balance response fills in the balance text and the amounts: each
 * amount the balance covers is enabled in black, and the rest are disabled in grey. Picking an
 * amount turns it red, re-evaluates the other three and updates the confirm button. Confirm builds
 * a CBSendRewardCommand with the picked label, and its response comes back through ABPopManager to
 * show a success, insufficient-points or failure toast. All state lives in instance fields, so
 * each dialog ABPopManager creates starts with no balance, levels or selection.
 */
package com.miraro.chatbot.reward;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import syvarel.chatterbean.json.JSONArray;
import syvarel.chatterbean.json.JSONObject;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.controller.NetController;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;

public class ABRewardDialog extends Dialog implements View.OnClickListener {
	
	private Context mContext;
	private TextView tv_reward_balance;
	private TextView tv_reward_qa;
	private TextView tv_reward_action;
	private ImageButton ib_reward_ok;
	private ImageView iv_reward_close;
	private TextView tv_reward_one;
	private TextView tv_reward_two;
	private TextView tv_reward_three;
	private TextView tv_reward_four;
	/**
	 * Option amounts for ids 1 to 4. Each stays 0 until an option with that id arrives, so a
	 * missing level counts as affordable for any balance of 0 or more.
	 */
	private int oneLevel;
	private int twoLevel;
	private int threeLevel;
	private int fourLevel;
	/**
	 * Last parsed balance. It is compared with each level to decide whether that option is
	 * enabled.
	 */
	private double balanceDouble;
	/**
	 * Label text of the picked option, sent as reward_points on confirm. It is null until an
	 * option is picked.
	 */
	private String currentBalancePayStr;
	
	@SuppressWarnings("deprecation")
	public ABRewardDialog(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	/**
	 * Inflates the layout by resource name through ResUtils, wires every clickable view to this
	 * dialog's onClick, then removes the title and makes the window background transparent.
	 * requestWindowFeature has to come before setContentView, or the framework throws.
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View dialogView;
		
		dialogView = inflater.inflate(ResUtils.getLayoutId(mContext, "ab_reward_view"), null);

		tv_reward_balance = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_balance"));
		tv_reward_qa = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_qa"));
		tv_reward_action = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_action"));
		tv_reward_one = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_one"));
		tv_reward_two = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_two"));
		tv_reward_three = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_three"));
		tv_reward_four = (TextView) dialogView.findViewById(ResUtils.getId(mContext, "id", "tv_reward_four"));
		ib_reward_ok = (ImageButton) dialogView.findViewById(ResUtils.getId(mContext, "id", "ib_reward_ok"));
		iv_reward_close = (ImageView) dialogView.findViewById(ResUtils.getId(mContext, "id", "iv_reward_close"));

		tv_reward_qa.setOnClickListener(this);
		tv_reward_one.setOnClickListener(this);
		tv_reward_two.setOnClickListener(this);
		tv_reward_three.setOnClickListener(this);
		tv_reward_four.setOnClickListener(this);
		ib_reward_ok.setOnClickListener(this);
		iv_reward_close.setOnClickListener(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(dialogView);

	}

	public void showRewardDialog() {
		show();
	}

	/**
	 * Applies a balance response: parses and shows the balance, then sets each option's amount and
	 * enabled state from the reward_options JSON array of id/option objects. The balance is parsed
	 * before its emptiness check, so a missing or non-numeric balance throws, and the catch skips
	 * the whole update, leaving the previous values on screen. balanceDouble is set before the
	 * options loop because every enable decision compares against it.
	 */
	public void refreshRewardDialog(ResponseData params) {
		try {
			String balance = params.getUtfString("balance");
			balanceDouble = Double.valueOf(balance);
			if (!CommonUtils.isEmpty(balance)) {
				tv_reward_balance.setText(balance);
			}
			String reward_options = params.getUtfString("reward_options");
			if (!CommonUtils.isEmpty(reward_options)) {
				JSONArray jsonarray = new JSONArray(reward_options);
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject obj = jsonarray.getJSONObject(i);
					String id = obj.optString("id");
					String option = obj.optString("option");
					// Example: a balance of 30 with options {id:1, option:10} and {id:2,
					// option:50} enables option one in black and greys option two.
					setInitShowTextStatus(id, option);
				}
				// Reached only when the options string was non-empty, so the action hint is left
				// unchanged otherwise.
				setInitShowCustomTextStatus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches the id against 1 to 4 and updates only that option; any other id, or an empty
	 * option, changes nothing, and a repeated id overwrites the earlier amount. An option is
	 * enabled when the balance is at least its amount, so a balance of exactly 10 enables an
	 * option of 10. A non-integer amount such as 5.5 makes Integer.valueOf throw, which ends the
	 * caller's loop and leaves later options untouched. A disabled view gets no click events, so
	 * grey options cannot be picked.
	 */
	private void setInitShowTextStatus(String id, String option) {
		if (id != null && id.equals("1") && !CommonUtils.isEmpty(option)) {
			oneLevel = Integer.valueOf(option);
			tv_reward_one.setText(option);
			if (balanceDouble >= oneLevel) {
				tv_reward_one.setEnabled(true);
				tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_one.setTextColor(Color.BLACK);
			} else {
				tv_reward_one.setEnabled(false);
				tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_one.setTextColor(Color.GRAY);
			}
		} else if (id != null && id.equals("2") && !CommonUtils.isEmpty(option)) {
			twoLevel = Integer.valueOf(option);
			tv_reward_two.setText(option);
			if (balanceDouble >= twoLevel) {
				tv_reward_two.setEnabled(true);
				tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_two.setTextColor(Color.BLACK);
			} else {
				tv_reward_two.setEnabled(false);
				tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_two.setTextColor(Color.GRAY);
			}
		} else if (id != null && id.equals("3") && !CommonUtils.isEmpty(option)) {
			threeLevel = Integer.valueOf(option);
			tv_reward_three.setText(option);
			if (balanceDouble >= threeLevel) {
				tv_reward_three.setEnabled(true);
				tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_three.setTextColor(Color.BLACK);
			} else {
				tv_reward_three.setEnabled(false);
				tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_three.setTextColor(Color.GRAY);
			}
		} else if (id != null && id.equals("4") && !CommonUtils.isEmpty(option)) {
			fourLevel = Integer.valueOf(option);
			tv_reward_four.setText(option);
			if (balanceDouble >= fourLevel) {
				tv_reward_four.setEnabled(true);
				tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
				tv_reward_four.setTextColor(Color.BLACK);
			} else {
				tv_reward_four.setEnabled(false);
				tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
				tv_reward_four.setTextColor(Color.GRAY);
			}
		}
	}

	/**
	 * Clears the action hint when the balance is positive; a balance of 0 or less shows the
	 * earn-points string instead. The int passed to setText here is treated as a string resource
	 * id.
	 */
	private void setInitShowCustomTextStatus() {
		if (balanceDouble > 0) {
			tv_reward_action.setText("");
		} else {
			tv_reward_action.setText(ResUtils.getId(mContext, "string", "ab_reward_earn_points"));
		}
	}

	/**
	 * Marks the clicked option red and re-evaluates the other three against the balance, which
	 * also clears the red from any option picked before. The clicked option keeps whatever enabled
	 * state it already had.
	 */
	private void setCheckRewardPointStatus(int id) {
		if (id == ResUtils.getId(mContext, "id", "tv_reward_one")) {
			tv_reward_one.setTextColor(Color.RED);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			setNotOneShowStatus();
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_two")) {
			tv_reward_two.setTextColor(Color.RED);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			setNotTwoShowStatus();
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_three")) {
			tv_reward_three.setTextColor(Color.RED);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			setNotThreeShowStatus();
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_four")) {
			tv_reward_four.setTextColor(Color.RED);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_red_shape"));
			setNotCustomShowStatus();
		}
	}

	/**
	 * Resets options two to four to black or grey using the same balance rule as the initial
	 * display. The next two methods do the same for the three options other than their own.
	 */
	private void setNotOneShowStatus() {
		if (balanceDouble >= twoLevel) {
			tv_reward_two.setEnabled(true);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_two.setTextColor(Color.BLACK);
		} else {
			tv_reward_two.setEnabled(false);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_two.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= threeLevel) {
			tv_reward_three.setEnabled(true);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_three.setTextColor(Color.BLACK);
		} else {
			tv_reward_three.setEnabled(false);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_three.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= fourLevel) {
			tv_reward_four.setEnabled(true);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_four.setTextColor(Color.BLACK);
		} else {
			tv_reward_four.setEnabled(false);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_four.setTextColor(Color.GRAY);
		}
	}
	private void setNotTwoShowStatus() {
		if (balanceDouble >= oneLevel) {
			tv_reward_one.setEnabled(true);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_one.setTextColor(Color.BLACK);
		} else {
			tv_reward_one.setEnabled(false);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_one.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= threeLevel) {
			tv_reward_three.setEnabled(true);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_three.setTextColor(Color.BLACK);
		} else {
			tv_reward_three.setEnabled(false);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_three.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= fourLevel) {
			tv_reward_four.setEnabled(true);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_four.setTextColor(Color.BLACK);
		} else {
			tv_reward_four.setEnabled(false);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_four.setTextColor(Color.GRAY);
		}
	}
	private void setNotThreeShowStatus() {
		if (balanceDouble >= oneLevel) {
			tv_reward_one.setEnabled(true);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_one.setTextColor(Color.BLACK);
		} else {
			tv_reward_one.setEnabled(false);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_one.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= twoLevel) {
			tv_reward_two.setEnabled(true);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_two.setTextColor(Color.BLACK);
		} else {
			tv_reward_two.setEnabled(false);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_two.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= fourLevel) {
			tv_reward_four.setEnabled(true);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_four.setTextColor(Color.BLACK);
		} else {
			tv_reward_four.setEnabled(false);
			tv_reward_four.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_four.setTextColor(Color.GRAY);
		}
	}
	/**
	 * Used when option four is picked; it re-evaluates options one to three.
	 */
	private void setNotCustomShowStatus() {
		if (balanceDouble >= oneLevel) {
			tv_reward_one.setEnabled(true);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_one.setTextColor(Color.BLACK);
		} else {
			tv_reward_one.setEnabled(false);
			tv_reward_one.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_one.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= twoLevel) {
			tv_reward_two.setEnabled(true);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_two.setTextColor(Color.BLACK);
		} else {
			tv_reward_two.setEnabled(false);
			tv_reward_two.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_two.setTextColor(Color.GRAY);
		}
		if (balanceDouble >= threeLevel) {
			tv_reward_three.setEnabled(true);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_black_shape"));
			tv_reward_three.setTextColor(Color.BLACK);
		} else {
			tv_reward_three.setEnabled(false);
			tv_reward_three.setBackgroundResource(ResUtils.getId(mContext, "drawable", "ab_btn_gray_shape"));
			tv_reward_three.setTextColor(Color.GRAY);
		}
	}

	/**
	 * Reports a send result by its status_code. 200 dismisses the dialog through the manager and
	 * shows the success toast. 400 shows the insufficient-points toast and keeps the dialog open.
	 * Any other code, including a missing one, shows the failure toast.
	 */
	public void refreshShowPayRewardDialog(ResponseData params) {
		String status_code = params.getUtfString("status_code");
		if (status_code != null && status_code.equals("200")) {
			ABPopManager.dismissRewardDialog();
			Toast toast = Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_reward_success")), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (status_code != null && status_code.equals("400")) {
			Toast toast = Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_reward_your_points_is_insufficient")), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			Toast toast = Toast.makeText(mContext, mContext.getString(ResUtils.getId(mContext, "string", "ab_reward_failed")), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	
	/**
	 * Enables the confirm button with its normal image only when a non-empty amount is picked. An
	 * option whose label is empty text passes the "0" check in onClick but leaves the button
	 * disabled and grey.
	 */
	private void resetPayBtnStatus() {
		if (!CommonUtils.isEmpty(currentBalancePayStr)) {
			ib_reward_ok.setEnabled(true);
			ib_reward_ok.setBackgroundResource(ResUtils.getId(mContext, "drawable", "evaluate_submit"));
		} else {
			ib_reward_ok.setEnabled(false);
			ib_reward_ok.setBackgroundResource(ResUtils.getId(mContext, "drawable", "evaluate_submit_gray"));
		}
	}

	/**
	 * Dispatches on view ids resolved from resource names. The QA link opens the community view
	 * for the current user id, close dismisses through the manager, an option click records its
	 * label as the amount and updates the highlights and confirm button, and confirm sends that
	 * amount.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ResUtils.getId(mContext, "id", "tv_reward_qa")) {
			ELvaChatServiceSdk.showQACommunity(ElvaServiceController.getInstance().getUserInfo().getUserId(), "");
		} else if (id == ResUtils.getId(mContext, "id", "iv_reward_close")) {
			ABPopManager.dismissRewardDialog();
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_one")) {
			// A label of "0" is not selectable: the previous selection and its amount stay.
			if (!tv_reward_one.getText().toString().equals("0")) {
				currentBalancePayStr = tv_reward_one.getText().toString();
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			} 
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_two")) {
			if (!tv_reward_two.getText().toString().equals("0")) {
				currentBalancePayStr = tv_reward_two.getText().toString();
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			} 
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_three")) {
			if (!tv_reward_three.getText().toString().equals("0")) {
				currentBalancePayStr = tv_reward_three.getText().toString();
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			} 
		} else if (id == ResUtils.getId(mContext, "id", "tv_reward_four")) {
			if (!tv_reward_four.getText().toString().equals("0")) {
				currentBalancePayStr = tv_reward_four.getText().toString();
				setCheckRewardPointStatus(id);
				resetPayBtnStatus();
			} 
		} else if (id == ResUtils.getId(mContext, "id", "ib_reward_ok")) {
			// Sends the label text as it is. The dialog stays open until the command's response
			// reaches refreshShowPayRewardDialog through the manager, and if the dialog has closed
			// by then, the result is dropped.
			if (!CommonUtils.isEmpty(currentBalancePayStr)) {
				 
				CBSendRewardCommand cmd = new CBSendRewardCommand(currentBalancePayStr);
				NetController.getInstance().sendClientRequest(cmd);
			}
		}
	}
}

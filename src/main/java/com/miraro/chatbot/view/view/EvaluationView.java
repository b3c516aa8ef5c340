/*
 * Builds the rating row for a chat evaluation, driven by the EvaluationInfo held by
 * ElvaServiceController. If the message already has a star index, the row shows the stored stars
 * and reason as read-only. Otherwise an EvaluationListener watches the stars, the reason group and
 * the submit button. It shows reasons only at or below the detail-star threshold and enables
 * submit once a reason is picked. On submit it records the star and reason id on the message and
 * sends them to whichever chat activity or fragment is open. A feedback text and an optional
 * store-review prompt are shown from the message's comment status and feedback flag.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.ChatMainFragment;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ChatMsg;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.ArrayList;
import java.util.List;

public class EvaluationView extends AbstractMsgView {

	private TextView intro;
	private RatingBar ratingBar;
	private TextView hatedTv;
	private TextView lovedTv;
	private RadioGroup evaluationRg;
	private ImageButton submitBtn;
	/**
	 * Filled in process() in the same order as evaluationInfo.getDetails(), so button i stands for
	 * detail i.
	 */
	private List<RadioButton> radioButtonList;
	private EvaluationInfo evaluationInfo;
	private ImageButton rateBtn;

	public EvaluationView(Context context, ChatMsg msg) {
		super(context, msg, "ab__evaluation");
	}

	@Override
	protected void init() {
		// With no evaluation info no child views are looked up; process() checks the same null and
		// leaves the inflated layout untouched.
		evaluationInfo = ElvaServiceController.getInstance().getEvaluationInfo();
		if (evaluationInfo == null) {
			return;
		}

		intro = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation"));
		ratingBar = (RatingBar) layout.findViewById(ResUtils.getId(context, "id", "ratingBar1"));
		hatedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_hated"));
		lovedTv = (TextView) layout.findViewById(ResUtils.getId(context, "id", "tv_evaluation_loved"));
		evaluationRg = (RadioGroup) layout.findViewById(ResUtils.getId(context, "id", "rg_evaluation"));
		submitBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "rl_btn_evaluation"));
		rateBtn = (ImageButton) layout.findViewById(ResUtils.getId(context, "id", "rl_btn_store_review"));
		radioButtonList = new ArrayList<RadioButton>();

	}

	@Override
	protected void process() {
		if (evaluationInfo == null) {
			return;
		}

		intro.setText(evaluationInfo.getTip());
		hatedTv.setText(evaluationInfo.getDisLike());
		lovedTv.setText(evaluationInfo.getLike());

		// One radio button per detail, appended in detail order; selection is later read back by
		// position, not by view id.
		List<EvaluationInfo.EvaluationDetail> details = evaluationInfo.getDetails();
		for (EvaluationInfo.EvaluationDetail detail : details) {
			RadioButton t = new RadioButton(context);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			t.setLayoutParams(p);
			t.setText(detail.getMsg());
			evaluationRg.addView(t);
			radioButtonList.add(t);
		}
		// A positive star index means this message was already rated, so the stored result is
		// shown with every control locked.
		if (msg.getStarIndex() > 0) {

			ratingBar.setIsIndicator(true);
			submitBtn.setVisibility(View.GONE);
			rateBtn.setVisibility(View.GONE);
			ratingBar.setRating(msg.getStarIndex());

			// A choose id of 0 means no reason was recorded (onClick leaves it 0 above the
			// threshold), so the reason list is hidden.
			if (msg.getChooseId() == 0) {
				evaluationRg.setVisibility(View.GONE);
			}
			else {

				for (RadioButton r : radioButtonList) {
					r.setClickable(false);
				}

				// Re-checks the stored reason by comparing the choose id with each detail id at
				// the same position. Example: choose id 7 with detail ids [3, 7, 9] checks the
				// second button.
				for (int i = 0; i < radioButtonList.size(); i++) {
					RadioButton r = radioButtonList.get(i);
					if (msg.getChooseId() == details.get(i).getId()) {
						r.setChecked(true);
					}
					r.setClickable(false);
				}

			}
		}
		else {
			// Not yet rated: start from the controller's evaluateStar. The listener constructor's
			// setStar() call below then decides whether the reasons and submit button appear.
			int star = ElvaServiceController.getInstance().evaluateStar;
			ratingBar.setRating(star);
			evaluationRg.setVisibility(View.GONE);

			EvaluationListener listener = new EvaluationListener();
			submitBtn.setOnClickListener(listener);
			ratingBar.setOnRatingBarChangeListener(listener);
			evaluationRg.setOnCheckedChangeListener(listener);

			// Hides the input area of each open chat screen while the rating is pending; onClick
			// turns it back on after submit.
			ChatMainActivity mainActivity = ChatServiceActivity.getChatActivity(); 
			if (mainActivity != null) {
				mainActivity.setBottomArena(false);
			}
			ChatMainFragment mainFragment = ChatServiceActivity.getChatFragment(); 
			if (mainFragment != null) {
				mainFragment.setBottomArena(false);
			}
		}

		// Status 2 with flag 1 shows the feedback text. A rating above 4 stars also offers the
		// store-review button when the controller reports it is needed.
		if (msg.getCommentStatus() == 2 && 1 == msg.getFeedbackFlag()) {

			RelativeLayout resultBg = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_critic_result2"));
			TextView resultText = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__critic_result2"));
			resultBg.setVisibility(View.VISIBLE);
			resultText.setTextColor(Color.BLACK);
			resultText.setTextSize(10);
			resultText.setText(msg.getFeedbackStr());
			if (msg.getStarIndex() > 4 && ElvaServiceController.getInstance().isStoreReviewNeed()) {
				RelativeLayout result = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__msg_store_review"));
				TextView text = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__store_review"));
				result.setVisibility(View.VISIBLE);
				text.setTextColor(Color.BLACK);
				text.setTextSize(15);
				text.setText(msg.getStoreRateStr());
				rateBtn.setVisibility(View.VISIBLE);

				StoreReviewListener listener = new StoreReviewListener();
				rateBtn.setOnClickListener(listener);
			}
		}

	}

	/**
	 * One listener for the stars, the reason group and the submit button. It keeps the current
	 * star count and checked id between callbacks.
	 */
	class EvaluationListener implements RatingBar.OnRatingBarChangeListener, View.OnClickListener,
			RadioGroup.OnCheckedChangeListener {

		/**
		 * The 5 is replaced in the constructor by the controller's evaluateStar; checkid -1 means
		 * no reason chosen.
		 */
		private int star = 5;
		private int id;
		private int checkid = -1;

		public EvaluationListener() {
			star = ElvaServiceController.getInstance().evaluateStar;
			setStar();
		}

		@Override
		public void onClick(View v) {
			// The reason id stays 0 when the star is above the threshold or nothing is checked.
			// Otherwise it is the id of the first checked child, which assumes the group's
			// children line up with the details list. Example: threshold 3, star 2, third child
			// checked gives details.get(2).getId().
			id = 0;
			if (star <= evaluationInfo.getDetailStar()) {
				View view;
				for (int i = 0; i < evaluationRg.getChildCount(); i++) {
					view = evaluationRg.getChildAt(i);
					if (((RadioButton) view).isChecked()) {
						id = evaluationInfo.getDetails().get(i).getId();
						break;
					}
				}
			}

			// Locks the row the same way process() does for an already-rated message.
			for (RadioButton r : radioButtonList) {
				r.setClickable(false);
			}

			ratingBar.setIsIndicator(true);
			submitBtn.setVisibility(View.GONE);

			// Storing star and id on the message makes any later process() take the read-only
			// branch.
			msg.setStarIndex(star);
			msg.setChooseId(id);
			if (ChatServiceActivity.getChatActivity() != null) {
				ChatServiceActivity.getChatActivity().sendEvaluation(star, id);
				ChatServiceActivity.getChatActivity().setBottomArena(true);
			}
			if (ChatServiceActivity.getChatFragment() != null) {
				ChatServiceActivity.getChatFragment().sendEvaluation(star, id);
				ChatServiceActivity.getChatFragment().setBottomArena(true);
			}

		}

		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// Fractional ratings are truncated, e.g. 3.5 becomes 3.
			star = (int) rating;
			setStar();
		}

		public void setStar() {
			// Zero stars hides both the reasons and the submit button, with no scrolling.
			if (star == 0) {
				evaluationRg.setVisibility(View.GONE);
				submitBtn.setVisibility(View.GONE);
				return;
			}
			// At or below the threshold a reason is required. The selection is cleared and submit
			// is dimmed and disabled until onCheckedChanged sees a choice. Above the threshold the
			// reasons are hidden and submit is enabled at full opacity.
			if (star <= evaluationInfo.getDetailStar()) {
				if (evaluationRg.getVisibility() != View.VISIBLE) {
					evaluationRg.setVisibility(View.VISIBLE);
				}
				checkid = -1;
				evaluationRg.clearCheck();
				submitBtn.getBackground().setAlpha(80);
				submitBtn.setEnabled(false);
			}
			else {
				if (evaluationRg.getVisibility() != View.GONE) {
					evaluationRg.setVisibility(View.GONE);
				}
				submitBtn.setEnabled(true);
				submitBtn.getBackground().setAlpha(255);
			}

			if (submitBtn.getVisibility() != View.VISIBLE) {
				submitBtn.setVisibility(View.VISIBLE);
			}

			if (ChatServiceActivity.getChatActivity() != null) {
				ListView listView = ChatServiceActivity.getChatActivity().msgListView;
				listView.setSelection(listView.getBottom());
			}
			if (ChatServiceActivity.getChatFragment() != null) {
				ListView listView = ChatServiceActivity.getChatFragment().msgListView;
				listView.setSelection(listView.getBottom());
			}

		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// RadioGroup reports -1 when cleared, as setStar() does, so only a real choice enables
			// submit.
			checkid = checkedId;
			Log.o().out1("checkid=" + checkedId);
			if (checkid > -1) {
				submitBtn.getBackground().setAlpha(255);
				submitBtn.setEnabled(true);
			}
		}

	}

	/**
	 * Hides the store button after a tap and asks each open chat screen to start the store review.
	 */
	class StoreReviewListener implements View.OnClickListener {

		public StoreReviewListener() {

		}

		@Override
		public void onClick(View v) {
			rateBtn.setVisibility(View.GONE);
			if (ChatServiceActivity.getChatActivity() != null) {
				ChatServiceActivity.getChatActivity().triggerStoreReview();
			}
			if (ChatServiceActivity.getChatFragment() != null) {
				ChatServiceActivity.getChatFragment().triggerStoreReview();
			}
		}
	}
}

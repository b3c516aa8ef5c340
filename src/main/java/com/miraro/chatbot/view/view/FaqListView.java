/*
 * Builds one clickable row for a FAQ search or browse list, showing an AbstractFaq's title. When
 * the shared search text is set, the title is shown with matches highlighted. A tap is routed to
 * the open FAQActivity, which opens a sub-section list, a section's FAQ list or a single FAQ,
 * depending on the item's type.
 */
package com.miraro.chatbot.view.view;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miraro.chatbot.FAQActivity;
import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

public class FaqListView {
	
	private Context context;
	private AbstractFaq faq;
	/**
	 * Search term shared by every FaqListView instance; rows built while it is non-empty get
	 * highlighted titles.
	 */
	public static String text = "";
	

    public FaqListView(Context context, AbstractFaq faq){
        this.context = context;
        this.faq = faq;
    }
    
    
    /**
     * Inflates a new row on each call, so repeated calls return separate views.
     */
    public LinearLayout getView(){
    	int itemLayout = ResUtils.getId(context, "layout", "ab__faq_list");
        LinearLayout layout = new LinearLayout(context);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(itemLayout, layout, true);
        
        RelativeLayout rl = (RelativeLayout) layout.findViewById(ResUtils.getId(context, "id", "ab__faq_list_rl"));
        TextView textView = (TextView) layout.findViewById(ResUtils.getId(context, "id", "ab__faq_list_tv"));
        
        if(!CommonUtils.isEmpty(text)){
        	SpannableString colorString = CommonUtils.matcherSearchText(faq.getTitle(), text);
            textView.setText(colorString);
        }else{
        	textView.setText(faq.getTitle());
        }
        
        
        rl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without an open FAQ screen the tap is ignored.
				FAQActivity activity = ChatServiceActivity.getFaqActivity();
				if (activity == null) {
					return;
				}
				// Parent sections open their sub-section list, other sections their FAQ list, and
				// a Faq opens that single entry; any other AbstractFaq type does nothing.
				if (faq instanceof Section) {
					Section section = (Section) faq;
					if (section.getIsParentSection()) {
						Log.e("elva", "ParentSection: " + section.getTitle());
						activity.showSubSectionList(section.getSectionId());
					}
					else {
						activity.showFaqList(section.getSectionId());
					}

				}
				else if (faq instanceof Faq) {
					Faq currFaq = (Faq) faq;
					Log.e("elva", "faqId: " + currFaq.getFaqId());
					activity.showFaq(currFaq.getFaqId());
				}

			}
		});
        
    	return layout;
    }


}

package com.miraro.chatbot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ suggestions under the chat input: one title per row, with the typed text highlighted.
 * Rows keep the caller's order; the caller's OnItemClickListener handles clicks.
 */
public class ABFaqAdapter extends BaseAdapter {

    /**
     * The text typed in the input, set by the caller before each refresh.
     */
    public static String faqInputText = "";

    private Context context;
    private List<Faq> faqList = new ArrayList<Faq>();

    public ABFaqAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the list, since the caller clears its own list after a click.
     */
    public void refresh(List<Faq> list) {
        faqList = list == null ? new ArrayList<Faq>() : new ArrayList<Faq>(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return faqList.size();
    }

    @Override
    public Object getItem(int position) {
        return faqList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(ResUtils.getId(context, "layout", "ab__faq_alert_item"), parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(ResUtils.getId(context, "id", "ab__faq_alert_item_tv"));
        textView.setText(CommonUtils.matcherSearchText(faqList.get(position).getTitle(), faqInputText));
        return convertView;
    }
}

/*
 * Feeds a list view with sections or FAQs; every row request builds a new FaqListView from the
 * item at that position.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miraro.chatbot.db.model.AbstractFaq;
import com.miraro.chatbot.view.view.FaqListView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of sections or FAQs; each row is a FaqListView, which handles its own clicks.
 */
public class FaqListNewAdapter extends BaseAdapter {

    private Context context;
    private List<? extends AbstractFaq> items;

    public FaqListNewAdapter(Context context, List<? extends AbstractFaq> items) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.items = items == null ? new ArrayList<AbstractFaq>() : items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than item identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed over, so each call creates a fresh row view.
        return new FaqListView(context, items.get(position)).getView();
    }
}

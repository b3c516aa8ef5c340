/*
 * Supplies the rows of the FAQ list for one section. The constructor loads that section's FAQs
 * once through ElvaYYDbData. Each bound row shows the title, a formatted last-update date and an
 * optional image. A tap forwards the row's FAQ id to ListFragment.displayFaq with an empty URL and
 * no POST arguments. A null list yields zero items, and binding then does nothing.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.utils.ResUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Replaced in the constructor by the database result, which may be null; getItemCount and
     * onBindViewHolder both guard against that.
     */
    private List<Faq> faqList = new ArrayList<Faq>();
    private Context mContext;
    private String sectionID;
    private String title;
    private ElvaYYDbData elvaYYDbData;
    private ListFragment listFragment;

    public RecyclerViewAdapter(Context context, String title, String sectionID,ListFragment listFragment) {
        this.mContext = context;
        this.title = title;
        this.sectionID = sectionID;
        this.listFragment = listFragment;
        elvaYYDbData = new ElvaYYDbData();
        // Loaded only here, so later database changes show up only through a new adapter.
        faqList = elvaYYDbData.getFaqListBySectionId(sectionID);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResUtils.getId(mContext, "layout", "ab__op_list_item_card_main"), parent, false);

        if(view == null){
            Log.o().out1("111 222 RecyclerViewAdapter.onCreateViewHolder .view is null.");
        }
        return new ViewHolder(view);
    }

    /**
     * Treats time as milliseconds since the epoch and formats it with the default time zone and
     * locale. For example, 86400000 gives "1970-01-02" on a device set to UTC.
     */
    public static String getDateToString(long time) {

        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {
        if (faqList == null) {
            return;
        }
        View view = holder.mView;


        holder.tvTitle.setText(faqList.get(position).getTitle());

        // The last-update time is stored as a string of milliseconds. An empty string leaves the
        // date view as it is, and a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        if (!faqList.get(position).getLastUpdateTime().isEmpty()) {
            holder.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
        }

        String imgUrl = faqList.get(position).getImgUrl();
        if (!faqList.get(position).getImgUrl().isEmpty()){
            if (!TextUtils.isEmpty(imgUrl)) {
                // Loading goes through the shared Universal Image Loader instance with memory and
                // disk caching. An exception thrown while starting the load is logged, so a bad
                // image cannot break the row.
                try {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();

                    ImageLoader.getInstance().displayImage(imgUrl, holder.img, options, null);

                } catch (Exception e) {
                    Log.o().out1(" ChatMainFragment RecyclerViewAdapter DisplayImageOptions .err:" + e.getMessage());
                }
            }

            if (!faqList.get(position).getLastUpdateTime().isEmpty()) {
                holder.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
            }
        }

        // The id is stored on the holder so the click listener reads whatever FAQ the holder shows
        // now, rather than a position captured when the listener was created.
        holder.SetFAQId(faqList.get(position).getFaqId());

        // A new listener replaces the old one on every bind, keeping taps tied to the current row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.o().out1(" ChatMainFragment RecyclerViewAdapter onBindViewHolder setOnClickListener.FAQId:" + holder.FAQId + ",listFragment is null:" + (listFragment == null));
                if (listFragment != null) {
                    listFragment.displayFaq(holder.FAQId, "", null);
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        if (faqList == null) {
            return 0;
        }
        return faqList.size();
    }

    /**
     * Looks up the title, date and image views by resource name through ResUtils once per holder,
     * so binding only sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView tvTitle;
        public final TextView  tvDate;
        public final ImageView img;
        public String FAQId;

        public void SetFAQId(String id){
            FAQId = id;
        }

        public ViewHolder(View view) {
            super(view);
            mView = view;

            tvTitle = (TextView) view.findViewById(ResUtils.getId(view.getContext(), "id", "elva_card_title"));
            tvDate = (TextView) view.findViewById(ResUtils.getId(view.getContext(), "id", "elva_card_date"));
            img = (ImageView) view.findViewById(ResUtils.getId(view.getContext(), "id", "elva_card_img"));
        }
    }
}

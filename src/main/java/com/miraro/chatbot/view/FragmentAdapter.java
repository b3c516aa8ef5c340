package com.miraro.chatbot.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.miraro.chatbot.ChatMainFragment;

import java.util.List;

/**
 * Pages of the help centre: the pre-built fragments, kept alive by the pager, titled from the
 * matching entry of the title list.
 */
public class FragmentAdapter extends FragmentPagerAdapter {

    /** True while the current page is a chat page (ChatMainFragment). */
    public static boolean isBotView;
    /** Contact-button state set by the chat page: 1 means the button is hidden, 0 shown. */
    public static int showContactUs;

    private List<Fragment> fragments;
    private List<String> titles;

    public FragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        isBotView = object instanceof ChatMainFragment;
    }
}

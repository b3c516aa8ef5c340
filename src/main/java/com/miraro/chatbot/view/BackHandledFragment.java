package com.miraro.chatbot.view;

import android.support.v4.app.Fragment;

/**
 * A page that handles Back itself. The page the user sees registers with its activity: pages in a
 * ViewPager all start and resume together, so only the visible one may take Back.
 */
public abstract class BackHandledFragment extends Fragment {

    /**
     * @return true when the press was handled here
     */
    public abstract boolean onBackPressed();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isAdded()) {
            registerWithActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            registerWithActivity();
        }
    }

    private void registerWithActivity() {
        if (getActivity() instanceof BackHandledInterface) {
            ((BackHandledInterface) getActivity()).setSelectedFragment(this);
        }
    }
}

package com.lorlazo.app;

import android.content.Context;

import com.zenrirex.app.BaseContentFragment;

/**
 * The app's screens, shown in MainActivity.
 */
public class BaseFragment extends BaseContentFragment {
    protected MainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    /** A screen that needs the internet is not opened while offline. */
    public boolean requiresInternet() {
        return true;
    }
}

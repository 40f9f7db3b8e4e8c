package com.zenrirex.modules;

import android.view.MenuItem;

import com.zenrirex.app.RBActivity;

/**
 * A piece of an activity's behaviour. It hooks itself into its activity when it is made, so the
 * activity need not keep it.
 */
public abstract class ActivityModule {
    protected final RBActivity activity;

    protected ActivityModule(RBActivity activity) {
        this.activity = activity;
        activity.addModule(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}

/*
 * Maps RBFragment's two hooks onto createView and bindData, turning FragmentState into the
 * ViewState that subclasses see.
 */
package com.zenrirex.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrirex.app.state.FragmentState;

/**
 * The newer fragment form: createView makes the view, bindData fills it (alreadyCreated when it
 * was bound before).
 */
public class BaseContentFragment extends RBFragment {

    public static class ViewState {
        public boolean alreadyCreated;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void bindData(Bundle savedInstanceState, ViewState result) {
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onInitialize(Bundle args, FragmentState result) {
        super.onInitialize(args, result);
        ViewState state = new ViewState();
        state.alreadyCreated = result.restored;
        bindData(args, state);
    }

    /**
     * Null while the fragment has no view.
     */
    public View findView(int id) {
        return findViewById(id);
    }

    @NonNull
    public String getFragmentName() {
        // Also the screen name, unless a subclass overrides one of the two.
        return getClass().getSimpleName();
    }

    @NonNull
    @Override
    public String getScreenName() {
        return getFragmentName();
    }
}

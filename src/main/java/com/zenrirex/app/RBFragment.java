package com.zenrirex.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrirex.app.state.FragmentState;

/**
 * Fragment that builds its view once in createContentView and fills it in onInitialize. The view
 * is kept when the fragment comes back from the back stack (onInitialize is then told restored).
 * Its title is shown in the activity's action bar; back goes to onBackPressed.
 */
public class RBFragment extends Fragment {
    private View contentView;
    private boolean restored;

    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    protected void onInitialize(Bundle args, FragmentState result) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restored = contentView != null;
        if (!restored) {
            contentView = createContentView(inflater, container, savedInstanceState);
        } else if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentState state = new FragmentState();
        state.restored = restored;
        onInitialize(getArguments() != null ? getArguments() : new Bundle(), state);
    }

    public View findViewById(int id) {
        return getView() != null ? getView().findViewById(id) : null;
    }

    public String getTitle(Context context) {
        return null;
    }

    @NonNull
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public void onBackPressed() {
        ((RBActivity) getActivity()).goBack();
    }

    public boolean allowsBackNavigation() {
        return false;
    }
}

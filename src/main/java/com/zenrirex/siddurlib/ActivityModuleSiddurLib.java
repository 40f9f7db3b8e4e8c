package com.zenrirex.siddurlib;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenrirex.modules.ActivityModuleFacebook;
import com.zenrirex.siddurlib.db.SiddurDb;

/**
 * siddurlib's part of its host activity, which must be a SiddurLibHost.
 */
public class ActivityModuleSiddurLib {
    private final AppCompatActivity activity;

    public ActivityModuleSiddurLib(AppCompatActivity activity, Bundle savedInstanceState, String facebookAppId,
                                   boolean zmanimEnabled, boolean siddurEnabled, boolean compassEnabled,
                                   int defaultLocationId, String siddurOption, String adUnitId) {
        this.activity = activity;
    }

    /**
     * Makes the saved location with this id the one the zmanim are shown for.
     */
    public void selectLocation(int id) {
        SiddurLibHost host = (SiddurLibHost) activity;
        host.onLoadingStateChanged(true);
        try {
            SiddurDb.selectLocation(activity, id);
        } finally {
            host.onLoadingStateUpdated(false);
        }
    }

    /**
     * Facebook sign-in is absent here, so there is no Facebook module.
     */
    public ActivityModuleFacebook getFacebookModule() {
        return null;
    }
}

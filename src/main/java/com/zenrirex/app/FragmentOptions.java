package com.zenrirex.app;

import android.os.Bundle;

/**
 * Options for RBActivity.replaceFragment. A parent is the fragment class that back returns to
 * from the new fragment.
 */
public class FragmentOptions {
    String parentClassName;
    Bundle parentArgs;

    public FragmentOptions withParent(String className, Bundle args) {
        parentClassName = className;
        parentArgs = args;
        return this;
    }
}

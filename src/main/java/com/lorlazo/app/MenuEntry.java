package com.lorlazo.app;

import android.content.Context;

/**
 * One entry of the app config's menu: the home grid and the side menu show it.
 */
public class MenuEntry {
    public String title;
    public String link;
    public String icon;

    /** The icon's drawable id, or null when the entry names no icon. */
    public Integer getIconRes(Context context) {
        return ColorResolver.getDrawableId(context, icon);
    }
}

/*
 * Connects a DrawerLayout to the activity's action bar home button through an
 * ActionBarDrawerToggle, which the constructor builds, registers as the drawer listener and syncs.
 * When the drawer opens the toggle puts the drawer title in the action bar, and when it closes it
 * asks the activity to restore its own title. onOptionsItemSelected passes home presses to the
 * toggle only when isDrawerEnabled allows it for the current back stack depth. Subclasses can
 * override that check, and openDrawer and closeDrawer let callers move the drawer directly.
 */
package com.zenrirex.modules;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import com.zenrirex.app.RBActivity;

/**
 * Side drawer opened from the action bar's home button. While the drawer is open the action bar
 * shows the given title.
 */
public class ActivityModuleActionBarDrawer extends ActivityModule {
    private final DrawerLayout drawerLayout;
    private final ActionBarDrawerToggle toggle;

    public ActivityModuleActionBarDrawer(final RBActivity activity, DrawerLayout drawerLayout, int shadowRes, final String drawerTitle) {
        super(activity);
        this.drawerLayout = drawerLayout;
        drawerLayout.setDrawerShadow(shadowRes, GravityCompat.START);
        // The two zeros are the toggle's open and close content description resources, so no
        // description strings are supplied.
        toggle = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The support action bar can be absent, so every use of it is guarded against
                // null.
                if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setTitle(drawerTitle);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                activity.updateTitle();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState runs after the listener is added and the home button is shown, so the
        // indicator matches whether the drawer starts open or closed.
        toggle.syncState();
    }

    /**
     * Whether the home button may open the drawer; position is the number of screens on the
     * back stack.
     */
    protected boolean isDrawerEnabled(int position) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; other items return false so other handlers can still
        // take them.
        if (item.getItemId() != android.R.id.home) return false;
        if (isDrawerEnabled(activity.getSupportFragmentManager().getBackStackEntryCount())) toggle.onOptionsItemSelected(item);
        // Home counts as handled even when the drawer is disabled, so the press goes no further.
        return true;
    }

    public void openDrawer(int gravity) {
        drawerLayout.openDrawer(gravity);
    }

    public void closeDrawer(int gravity) {
        drawerLayout.closeDrawer(gravity);
    }
}

/*
 * Keeps one fragment in the container set by setContainerCentralId and routes navigation through
 * show, which replaces the fragment, runs the transaction at once and refreshes the action bar
 * title. Parent links travel inside the fragment's own arguments, so goBack can rebuild the parent
 * from them; otherwise the FragmentManager back stack is used. Modules register through addModule
 * and get first chance at options items.
 */
package com.zenrirex.app;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrirex.modules.ActivityModule;
import com.zenrirex.net.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that shows one fragment at a time in its central container. Screens opened over another
 * go on the back stack; a fragment opened with a parent (FragmentOptions) goes back to a new
 * instance of that parent. The action bar shows the central fragment's title.
 */
public abstract class RBActivity extends AppCompatActivity {
    /**
     * Keys placed in a child fragment's arguments: one holds the parent's class name, the other
     * that parent's arguments.
     */
    private static final String KEY_PARENT = "rb_parent_class";
    private static final String KEY_PARENT_ARGS = "rb_parent_args";

    private int containerCentralId;
    private final List<ActivityModule> modules = new ArrayList<>();

    public abstract void showError(Request.ErrorDetails errorDetails);

    @NonNull
    public abstract String getScreenName();

    public void addModule(ActivityModule module) {
        modules.add(module);
    }

    public void setContainerCentralId(@IdRes int containerCentralId) {
        this.containerCentralId = containerCentralId;
    }

    public Fragment findFragmentByContainer(@IdRes int containerId) {
        return getSupportFragmentManager().findFragmentById(containerId);
    }

    public Fragment getMainFragment() {
        return findFragmentByContainer(containerCentralId);
    }

    public void replaceFragment(@IdRes int targetId, @Nullable Fragment fragment, @Nullable FragmentOptions options) {
        if (fragment == null) return;
        // Only replacements in the central container go on the back stack; other containers are
        // swapped without history.
        boolean addToBackStack = targetId == containerCentralId;
        if (options != null && options.parentClassName != null) {
            Bundle args = fragment.getArguments() != null ? fragment.getArguments() : new Bundle();
            args.putString(KEY_PARENT, options.parentClassName);
            args.putBundle(KEY_PARENT_ARGS, options.parentArgs);
            fragment.setArguments(args);
            // Clears the entire back stack first, so back from this fragment goes only to its
            // parent, never to older screens.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            addToBackStack = false;
        }
        show(targetId, fragment, addToBackStack);
    }

    public void replaceFragmentOfClass(@IdRes int targetId, Class<? extends Fragment> fragmentClass, @Nullable Bundle args) {
        show(targetId, Fragment.instantiate(this, fragmentClass.getName(), args), targetId == containerCentralId);
    }

    private void show(int targetId, Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction().replace(targetId, fragment);
        // The first fragment in an empty container is not pushed, so back from it reaches finish
        // in goBack instead of an empty container.
        if (addToBackStack && manager.findFragmentById(targetId) != null) transaction.addToBackStack(null);
        transaction.commit();
        // Runs the commit now so that getMainFragment, used by updateTitle, already returns the
        // new fragment.
        manager.executePendingTransactions();
        updateTitle();
    }

    /**
     * Leaves the central fragment: to its parent if it was opened with one, else to the previous
     * screen on the back stack, else the activity closes.
     */
    public void goBack() {
        Fragment fragment = getMainFragment();
        Bundle args = fragment != null ? fragment.getArguments() : null;
        String parent = args != null ? args.getString(KEY_PARENT) : null;
        if (parent != null) {
            // The parent is a new instance given its saved arguments, or null if none were given,
            // and it is not pushed. If those arguments name a parent of their own, back walks up
            // that chain.
            show(containerCentralId, Fragment.instantiate(this, parent, args.getBundle(KEY_PARENT_ARGS)), false);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            updateTitle();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getMainFragment();
        // An RBFragment can override onBackPressed; its default calls goBack.
        if (fragment instanceof RBFragment) {
            ((RBFragment) fragment).onBackPressed();
        } else {
            goBack();
        }
    }

    public void updateTitle() {
        Fragment fragment = getMainFragment();
        String title = fragment instanceof RBFragment ? ((RBFragment) fragment).getTitle(this) : null;
        if (getSupportActionBar() != null) {
            // Falls back to the app's label when there is no title or the fragment is not an
            // RBFragment.
            getSupportActionBar().setTitle(title != null ? title : getApplicationInfo().loadLabel(getPackageManager()));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateTitle();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Modules are asked in the order they were added; the first that returns true ends the
        // search.
        for (ActivityModule module : modules) {
            if (module.onOptionsItemSelected(item)) return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

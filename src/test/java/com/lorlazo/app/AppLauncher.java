/*
 * Robolectric test that starts MainActivity with the launcher intent. It waits until the left
 * drawer fragment is attached or an alert dialog appears, then prints what the screen shows. A
 * dialog is printed as an error and ends the run. Otherwise the title, date, Hebrew date, parsha
 * and sponsor texts are printed, then each navigation grid label, then the side menu rows.
 */
package com.lorlazo.app;

import static com.lorlazo.app.AppTestSupport.text;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorlazo.app1389.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android's launcher does (MAIN/LAUNCHER intent, through MyApplication), against
 * the API server that the README starts, waits for its data and prints what the screen shows.
 * Run by the README's start command; left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, AppTestSupport.launcherIntent()).setup().get();
        // waitFor keeps running the main looper and throws an AssertionError after 10 seconds if
        // neither condition holds.
        AppTestSupport.waitFor(() -> activity.findFragmentByContainer(R.id.container_leftDrawer) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        // Any dialog present at this point is treated as the load's error message.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        if (error != null) {
            System.out.println("Error dialog: " + org.robolectric.Shadows.shadowOf(error).getMessage());
            return;
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Date: " + text(screen, R.id.tvEnglishDate));
        System.out.println("Hebrew date: " + text(screen, R.id.tvHebrewDateEng) + " / " + text(screen, R.id.tvHebrewDateHeb));
        System.out.println("Parsha: " + text(screen, R.id.tvParsha) + " / " + text(screen, R.id.tvParshaHeb));
        System.out.println("Sponsor line: " + text(screen, R.id.tvSponsor));

        RecyclerView grid = activity.findViewById(R.id.navGrid);
        RecyclerView.Adapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item is bound into a newly created holder instead of being read from laid-out
            // children, so every grid item prints whether or not it would be on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("Grid: " + text(holder.itemView, R.id.tvItem));
        }

        ListView menu = activity.findViewById(R.id.listView1);
        ListAdapter rows = menu.getAdapter();
        // Prints every menu row except the last.
        for (int i = 0; i < rows.getCount() - 1; i++) {
            View row = rows.getView(i, null, menu);
            // A row whose left padding is larger than its right counts as indented and is printed
            // with four leading spaces.
            boolean indented = row.getPaddingLeft() > row.getPaddingRight();
            // Disabled rows are tagged [header].
            System.out.println("Side menu: " + (indented ? "    " : "") + text(row, R.id.tvTitle) + (rows.isEnabled(i) ? "" : "  [header]"));
        }
    }
}

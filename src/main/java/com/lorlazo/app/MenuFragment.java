/*
 * Builds the navigation drawer list. loadMenu fills a MenuAdapter with rows from the app config's
 * menu entries, then adds a "MORE PAGES" header and rows parsed from the cached more-pages JSON,
 * attaches a footer on the first call only and sets the adapter on the list. The adapter draws
 * either MenuItem rows or String header rows; child pages are indented and plain, and top-level
 * rows are bold. Tapping a row passes that item's url to the activity's link handler and closes
 * the drawer. Setup runs in onInitialize only on a fresh start, so restored state does not rebuild
 * the views, the adapter or the click listener.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrirex.app.state.FragmentState;
import com.zenrirex.util.Utils;
import com.zenrirex.widget.SectionedAdapter;
import com.lorlazo.app.MenuEntry;
import com.lorlazo.app1389.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuFragment extends BaseFragment
{
    private ListView listView;

    private MenuAdapter adapter;

    private View footerView;

    /**
     * Title returned by getTitle. loadMenu overwrites it with each key of the more-pages JSON in
     * turn, so it ends as the last key iterated. It stays null if parsing throws before the first
     * key.
     */
    private String currentSection;

    private void initViews()
    {
        listView = (ListView) findViewById(R.id.listView1);
    }

    @Override
    public String getTitle(Context context)
    {
        return currentSection;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    protected void onInitialize(Bundle args, FragmentState result)
    {
        super.onInitialize(args, result);

        // Restored state skips all setup. initViews must run before loadMenu, because loadMenu
        // uses listView for the footer and the adapter.
        if (!result.restored)
        {
            initViews();
            loadMenu();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @SuppressLint("RtlHardcoded")
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Resolves the tapped row through the adapter that is current at click time,
                    // which each loadMenu call replaces.
                    MenuItem item = (MenuItem) adapter.getItem(position);

                    activity.handleLink(item.url);
                    activity.actionBarDrawerModule.closeDrawer(Gravity.LEFT);
                }
            });
        }
    }

    public void loadMenu()
    {
        // Each call starts a new adapter, so calling loadMenu again rebuilds the list instead of
        // appending to the previous rows.
        adapter = new MenuAdapter();

        // Config entries whose link is "website" get no row. Every other entry becomes an
        // unindented row, with its icon taken from MenuEntry.getIconRes.
        for (MenuEntry menuEntry : MyApplication.getAppConfig(activity).menuEntries)
            if (!Utils.safeEquals(menuEntry.link, "website"))
                adapter.addItem(new MenuItem(menuEntry));

        // Append the extra pages from the cached data
        try
        {
            // A JSONException from parsing or from a malformed element is caught below and stops
            // adding more pages. Rows added before it stay, and the footer and adapter are still
            // set.
            JSONObject data = new JSONObject(activity.cacheData.morePagesJson);
            Iterator<String> iter = data.keys();

            // The header is added as soon as parsing succeeds, even if no key later yields a row.
            adapter.addHeader("MORE PAGES");

            while (iter.hasNext())
            {
                String key = iter.next();

                // For each key, the title changes and the activity is asked to redraw its options
                // menu.
                currentSection = key;
                activity.supportInvalidateOptionsMenu();

                Object value = data.get(key);

                // Only array values are read; keys holding any other value type add no rows.
                if (value instanceof JSONArray)
                {
                    JSONArray array = (JSONArray) value;

                    for (int i = 0; i < array.length(); i++)
                    {
                        JSONObject object = array.getJSONObject(i);

                        // Entries without both title and url are skipped. Each kept entry becomes
                        // an unindented row with no icon, directly followed by its kept children
                        // as indented rows. For example, [{title A, url a, children [{title B, url
                        // b}]}] yields row A, then an indented row B.
                        if (!object.has("title") || !object.has("url"))
                            continue;

                        MenuItem menuItem = new MenuItem(object.getString("title"), object.getString("url"), false);

                        adapter.addItem(menuItem);

                        // Does it have children?
                        JSONArray children = object.optJSONArray("children");

                        if (children != null)
                            for (int j = 0; j < children.length(); j++)
                            {
                                JSONObject childObject = children.getJSONObject(j);

                                if (!childObject.has("title") || !childObject.has("url"))
                                    continue;

                                MenuItem childMenuItem = new MenuItem(childObject.getString("title"), childObject.getString("url"), true);

                                adapter.addItem(childMenuItem);
                            }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The footer is inflated and added only on the first call, so repeated loadMenu calls
        // don't stack footers. It is added before setAdapter, which older ListView versions
        // require.
        if (footerView == null)
        {
            footerView = LayoutInflater.from(activity).inflate(R.layout.footer_menu, listView, false);

            // The footer's logo forwards its clicks to the activity's footerClickListener.
            footerView.findViewById(R.id.ivPoweredByLorlaZo).setOnClickListener(activity.footerClickListener);

            listView.addFooterView(footerView);
        }

        listView.setAdapter(adapter);
    }

    /**
     * Dispatches by row kind: item rows arrive as MenuItem objects and header rows as String
     * titles, and each is cast and passed to the matching create method.
     */
    private class MenuAdapter extends SectionedAdapter
    {
        @Override
        public View getItemView(int index, View view, ViewGroup parent, int rowIndex, Object object)
        {
            MenuItem item = (MenuItem) object;

            return createItemView(index, view, parent, rowIndex, item);
        }

        @Override
        public View getHeaderView(int index, View view, ViewGroup parent, int rowIndex, Object object)
        {
            String title = (String) object;

            return createHeaderView(index, view, parent, rowIndex, title);
        }

        public View createItemView(int index, View view, ViewGroup parent, int rowIndex, MenuItem item)
        {
            // A non-null view is a recycled row. It is rebound fully below because it may still
            // carry another item's icon, overlay, padding and typeface.
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(activity);

                view = inflater.inflate(R.layout.item_menu, parent, false);
            }

            final ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
            final TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
            final TextView tvIconOverlay = (TextView) view.findViewById(R.id.tvIconOverlay);

            tvTitle.setText(item.title);

            // Rows without an icon, which includes every more-pages row, hide both the icon and
            // the overlay.
            if (item.iconRes == null)
            {
                ivIcon.setVisibility(View.GONE);
                tvIconOverlay.setVisibility(View.GONE);
            }
            else
            {
                ivIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageResource(item.iconRes);

                // The donate icon also shows an overlay label taken from the cached settings.
                if (item.iconRes == R.drawable.donate)
                {
                    tvIconOverlay.setVisibility(View.VISIBLE);
                    tvIconOverlay.setText(activity.cacheData.settings.donateLabel);
                }
            }

            tvTitle.setText(item.title);

            // For any icon other than donate, the overlay is hidden again. This keeps a recycled
            // row that last showed the donate item from keeping its label.
            if (item.iconRes != null && item.iconRes != R.drawable.donate)
            {
                tvIconOverlay.setVisibility(View.GONE);
                ivIcon.setVisibility(View.VISIBLE);
                ivIcon.setImageResource(item.iconRes);
            }

            // Padding is 16dp on every side, except that indented child rows get 64dp on the left.
            int paddingMedium = Utils.dpToPx(16, activity);
            int paddingLarge = Utils.dpToPx(64, activity);

			if (item.indented)
			{
                tvTitle.setTypeface(null, Typeface.NORMAL);
                view.setPadding(paddingLarge, paddingMedium, paddingMedium, paddingMedium);
			}
            else
			{
                tvTitle.setTypeface(null, Typeface.BOLD);
                view.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
			}

			// The background alternates by the rowIndex passed from SectionedAdapter: even rows
			// use gray1_dark and odd rows use gray2_light.
			view.setBackgroundColor(ContextCompat.getColor(activity, rowIndex % 2 == 0 ? R.color.gray1_dark : R.color.gray2_light));

            return view;
        }

        public View createHeaderView(int index, View view, ViewGroup parent, int rowIndex, String title)
        {
            if (view == null)
            {
                LayoutInflater inflater = LayoutInflater.from(activity);

                view = inflater.inflate(R.layout.header_menu, parent, false);
            }

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

            tvTitle.setText(title);

            return view;
        }
    }

    /**
     * Immutable row model. A null iconRes means no icon, and only rows built from config entries
     * can have one.
     */
    private class MenuItem
    {
        final String title;
        final String url;
        final Integer iconRes;
        final boolean indented;

        MenuItem(MenuEntry menuEntry)
        {
            title = menuEntry.title;
            url = menuEntry.link;
            // A null result here makes createItemView hide the icon and the overlay for this row.
            iconRes = menuEntry.getIconRes(activity);
            indented = false;
        }

        MenuItem(String title, String url, boolean indented)
        {
            this.title = title;
            this.url = url;
            this.iconRes = null;
            this.indented = indented;
        }
    }

    @Override
    @NonNull
    public String getScreenName()
    {
        return "FragmentMenu";
    }
}

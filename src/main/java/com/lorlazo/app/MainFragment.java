/*
 * Builds the home screen: a header with today's civil and Hebrew dates, the weekly parsha and a
 * sponsor line, a grid of menu entries from the app configuration, and a footer. On a fresh view,
 * bindData picks the header layout and theme from the configured header style, wires footer taps
 * to the activity's shared listener and builds the grid. On every call it then refreshes the dates
 * and waits for the activity's data provider before filling the sponsor text and redrawing the
 * grid. The theme set while building the header decides which item layouts the grid adapter
 * inflates, so setupHeader must run before setupGrid.
 */
package com.lorlazo.app;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrirex.app.BaseContentFragment;
import com.zenrirex.jewishutil.JewishDate;
import com.zenrirex.jewishutil.ParshaInfo;
import com.zenrirex.util.DateUtil;
import com.zenrirex.widget.AutoFitTextView;
import com.zenrirex.widget.BaseViewHolder;
import com.lorlazo.app.MenuEntry;
import com.lorlazo.app1389.R;

public class MainFragment extends BaseFragment {
    private NavAdapter adapter;

    private RelativeLayout rootLayout;
    private FrameLayout headerFrame;
    private RecyclerView navRecycler;
    private TextView shareAltView;
    private TextView otherAppsView;
    private RelativeLayout footerLayout;

    private HeaderStyle headerStyle;
    private ThemeStyle themeStyle;

    private ImageView logoImage;
    private LinearLayout datesLayout;
    private AutoFitTextView englishDateView;
    private AutoFitTextView hebrewDateEngView;
    private AutoFitTextView hebrewDateHebView;
    private AutoFitTextView parshaView;
    private AutoFitTextView parshaHebView;
    private TextView sponsorView;
    private ImageView headerImage;

    private ImageView poweredByImage;

    /**
     * Binds the fixed views of fragment_main; the header views belong to the separately inflated
     * header layout and are bound in bindDateViews.
     */
    private void bindViews() {
        rootLayout = (RelativeLayout) findView(R.id.layRoot);
        headerFrame = (FrameLayout) findView(R.id.frameHeader);
        navRecycler = (RecyclerView) findView(R.id.navGrid);
        footerLayout = (RelativeLayout) findView(R.id.layFooter);
        shareAltView = (TextView) findView(R.id.tvShareAlt);
        poweredByImage = (ImageView) findView(R.id.ivPoweredByLorlaZo);
        otherAppsView = (TextView) findView(R.id.tvOtherJewishApps);
    }

    /**
     * These ids come from the header layout, so this must run only after one is inflated into
     * headerFrame. sponsorView is null-checked before each use.
     */
    private void bindDateViews() {
        logoImage = (ImageView) findView(R.id.ivLogo);
        datesLayout = (LinearLayout) findView(R.id.layoutDatesBg);
        englishDateView = (AutoFitTextView) findView(R.id.tvEnglishDate);
        hebrewDateEngView = (AutoFitTextView) findView(R.id.tvHebrewDateEng);
        hebrewDateHebView = (AutoFitTextView) findView(R.id.tvHebrewDateHeb);
        parshaView = (AutoFitTextView) findView(R.id.tvParsha);
        parshaHebView = (AutoFitTextView) findView(R.id.tvParshaHeb);
        sponsorView = (TextView) findView(R.id.tvSponsor);
        headerImage = (ImageView) findView(R.id.ivHeader);
    }

    @Override
    public String getTitle(Context context) {
        return "Maple Hill Congregation";
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    protected void bindData(Bundle savedInstanceState, BaseContentFragment.ViewState result) {
        super.bindData(savedInstanceState, result);

        // Header, listeners and grid are built once per created view. updateDates runs on every
        // bind, so dates and sponsor are recomputed whenever the fragment is bound again.
        if (!result.alreadyCreated) {
            bindViews();

            setupHeader();

            MainActivity.FooterClickListener listener = activity.footerClickListener;

            poweredByImage.setOnClickListener(listener);
            otherAppsView.setOnClickListener(listener);
            shareAltView.setOnClickListener(listener);

            // The sponsor text starts empty until loadSponsor fills it once data is ready.
            if (sponsorView != null) {
                sponsorView.setOnClickListener(listener);
                sponsorView.setText("");
            }

            // setupGrid reads themeStyle, which setupHeader has just set.
            setupGrid();
        }

        updateDates();
    }

    private void setupHeader() {
        // Any style other than "light_imageHeader", including "default" or an unknown value, gets
        // the default header and the normal theme.
        switch (MyApplication.getAppConfig(activity).theme.headerStyle) {
            case "light_imageHeader":
                applyHeaderStyle(HeaderStyle.LIGHT_IMAGE_HEADER);
                applyLightTheme();
                break;
            case "default":
            default:
                applyHeaderStyle(HeaderStyle.DEFAULT);
                applyNormalTheme();
                break;
        }
    }

    /**
     * headerStyle is stored first because applyLightTheme checks it later. Only the light image
     * header looks up header and logo drawables, by configured file name through ColorResolver; a
     * null id leaves the layout's own image.
     */
    private void applyHeaderStyle(HeaderStyle style) {
        headerStyle = style;

        Integer headerDrawableId = null;
        Integer logoDrawableId = null;
        int layoutId;

        switch (headerStyle) {
            case LIGHT_IMAGE_HEADER:
                layoutId = R.layout.fragment_main_light_image_header;
                headerDrawableId = ColorResolver.getDrawableId(activity, MyApplication.getAppConfig(activity).theme.headerImage);
                logoDrawableId = ColorResolver.getDrawableId(activity, MyApplication.getAppConfig(activity).theme.logoImage);
                break;
            case DEFAULT:
            default:
                layoutId = R.layout.fragment_main_header_default;
                break;
        }

        // Attaches the chosen header to headerFrame. bindDateViews must come after this, since the
        // date views exist only once it is inflated.
        LayoutInflater.from(activity).inflate(layoutId, headerFrame, true);

        bindDateViews();

        if (headerDrawableId != null) {
            headerImage.setImageResource(headerDrawableId);
        }

        if (logoDrawableId != null) {
            logoImage.setImageResource(logoDrawableId);
        }
    }

    /**
     * Uses a fixed light background and tighter grid padding. A configured footer color, when
     * present, colors the footer and, with the image header, the English date strip.
     */
    private void applyLightTheme() {
        rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_bg));

        int padding = activity.getResources().getDimensionPixelSize(R.dimen.gridPaddingTight);

        navRecycler.setPadding(padding, padding, padding, padding);

        themeStyle = ThemeStyle.LIGHT;

        Integer bgColor = MyApplication.getAppConfig(activity).theme.getFooterColor();
        if (bgColor != null) {
            footerLayout.setBackgroundColor(bgColor);

            if (headerStyle == HeaderStyle.LIGHT_IMAGE_HEADER) {
                englishDateView.setBackgroundColor(bgColor);
            }
        }

        // Tints the powered-by image white; only the light theme does this.
        DrawableCompat.setTint(poweredByImage.getDrawable(), Color.WHITE);
    }

    /**
     * The normal theme only recolors the dates strip, and only when a dates color is configured.
     */
    private void applyNormalTheme() {
        themeStyle = ThemeStyle.NORMAL;

        Integer bgColor = MyApplication.getAppConfig(activity).theme.getDatesColor();
        if (bgColor != null) {
            datesLayout.setBackgroundColor(bgColor);
        }
    }

    private void setupGrid() {
        adapter = new NavAdapter(MyApplication.getAppConfig(activity).menuEntries, themeStyle);

        // Three columns; the span lookup stretches a trailing lone item across all three. Nested
        // scrolling is disabled and auto-measure enabled, so the grid sizes itself to its items.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 3);
        layoutManager.setSpanSizeLookup(new NavSpanSizeLookup());
        navRecycler.setLayoutManager(layoutManager);
        navRecycler.setNestedScrollingEnabled(false);
        navRecycler.setHasFixedSize(true);
        layoutManager.setAutoMeasureEnabled(true);
        navRecycler.setAdapter(adapter);
    }

    private void updateDates() {
        JewishDate jewishDate = new JewishDate();
        // The civil date is formatted from the same JewishDate's calendar, so both dates describe
        // one day.
        englishDateView.setText(DateUtil.englishDateFormat.format(jewishDate.calendar.getTime()));
        hebrewDateEngView.setText(jewishDate.getHebrewDateEnglish());
        hebrewDateHebView.setText(jewishDate.getHebrewDateHebrew());

        ParshaInfo parshaInfo = new ParshaInfo();
        // The Israel flag is set after the date texts are written and before ParshaInfo takes the
        // date, so here it can only affect the parsha values.
        jewishDate.setInIsrael(MyApplication.getAppConfig(activity).settings.inIsrael);
        parshaInfo.setDate(jewishDate);

        parshaView.setText(parshaInfo.getParsha());
        parshaHebView.setText(parshaInfo.getParshaHebrew());

        loadSponsor();
    }

    private void loadSponsor() {
        // The loading indicator is shown only when nothing is cached yet; the callback hides it in
        // either case.
        if (activity.cacheData == null) {
            activity.showLoading();
        }

        // Once the provider is ready, the grid is refreshed because the donate overlay needs
        // cacheData to show the currency symbol.
        activity.runWhenProviderReady(new Runnable() {
            @Override
            public void run() {
                activity.hideLoading();

                adapter.notifyDataSetChanged();

                if (sponsorView != null) {
                    final String messageOfDay = activity.cacheData.shulInfo.messageOfDay;

                    if (!TextUtils.isEmpty(messageOfDay)) {
                        // A message of the day takes priority over the sponsor. Each literal
                        // backslash followed by n in it becomes a real line break, so "A",
                        // backslash, "n", "B" shows as two lines.
                        String finalText = messageOfDay.replace("\\n", System.getProperty("line.separator"));
                        sponsorView.setText(finalText);
                    } else {
                        // Without a message, the sponsor name fills the sponsored_by_ format
                        // string; an empty sponsor clears the text.
                        String sponsor = activity.cacheData.shulInfo.sponsor;

                        if (TextUtils.isEmpty(sponsor)) {
                            sponsorView.setText("");
                        } else {
                            sponsorView.setText(String.format(activity.getString(R.string.sponsored_by_), sponsor));
                        }
                    }
                }
            }
        });
    }

    @NonNull
    @Override
    public String getFragmentName() {
        return "FragmentMain";
    }

    public enum HeaderStyle {
        DEFAULT,
        LIGHT_IMAGE_HEADER
    }

    public enum ThemeStyle {
        NORMAL,
        LIGHT
    }

    /**
     * Maps each view type to a span in the three-column grid: one column for a normal item, all
     * three for the full-span item.
     */
    public class NavSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            switch (adapter.getItemViewType(position)) {
                case NavAdapter.NORMAL_VIEW_TYPE:
                    return 1;
                case NavAdapter.FULL_SPAN_VIEW_TYPE:
                    return 3;
            }

            return -1;
        }
    }

    public class NavAdapter extends RecyclerView.Adapter<NavViewHolder> {
        public static final int NORMAL_VIEW_TYPE = 0;
        public static final int FULL_SPAN_VIEW_TYPE = 1;

        private final int normalLayoutRes;
        private final int footerLayoutRes;

        private final MenuEntry[] items;

        /**
         * The theme picks both item layouts; the light theme uses the light grid item and the
         * light full-span footer.
         */
        NavAdapter(MenuEntry[] items, ThemeStyle themeStyle) {
            this.items = items;

            switch (themeStyle) {
                case LIGHT:
                    normalLayoutRes = R.layout.item_grid_light;
                    footerLayoutRes = R.layout.item_grid_full_span_light_footer;
                    break;
                case NORMAL:
                default:
                    normalLayoutRes = R.layout.item_grid;
                    footerLayoutRes = R.layout.item_grid_full_span;
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A last item that would sit alone in its row spans the whole row
            if ((items.length % 3) == 1 && position == (items.length - 1)) {
                // For example, with 7 entries 7 % 3 == 1, so position 6 spans the row; with 8 or 9
                // entries every item is normal.
                return FULL_SPAN_VIEW_TYPE;
            }

            return NORMAL_VIEW_TYPE;
        }

        @Override
        public NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == FULL_SPAN_VIEW_TYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(footerLayoutRes, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(normalLayoutRes, parent, false);
            }

            return new NavViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NavViewHolder holder, int position) {
            holder.bind(items[position]);
        }

        @Override
        public int getItemCount() {
            return items.length;
        }
    }

    /**
     * One grid cell. The whole item layout is the click target and passes the bound entry's link
     * to the activity.
     */
    public class NavViewHolder extends BaseViewHolder implements View.OnClickListener {
        private LinearLayout itemLayout;
        private ImageView itemImage;
        private TextView itemText;
        private TextView overlayView;

        private String link;

        private void bindViews() {
            itemLayout = (LinearLayout) findView(R.id.layoutItem);
            itemImage = (ImageView) findView(R.id.ivItem);
            overlayView = (TextView) findView(R.id.tvItemOverlay);
            itemText = (TextView) findView(R.id.tvItem);
        }

        /**
         * Views are found once per holder and the holder itself is the click listener, so bind
         * only swaps data.
         */
        NavViewHolder(View view) {
            super(view);

            bindViews();

            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // link is whatever bind set last, so a recycled holder opens the entry it currently
            // shows.
            activity.handleLink(link);
        }

        void bind(MenuEntry item) {
            // The icon resource id is resolved from the entry against the image view's context.
            int resourceId = item.getIconRes(itemImage.getContext());
            itemImage.setImageResource(resourceId);

            itemText.setText(item.title);

            link = item.link;

            if (overlayView != null) {
                // The overlay exists only in some item layouts, hence the null check. It shows the
                // currency symbol only on the donate icon and only once cacheData is loaded, which
                // is why loadSponsor calls notifyDataSetChanged.
                if (resourceId == R.drawable.donate && activity.cacheData != null) {
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.setText(activity.cacheData.shulInfo.currencySymbol);
                } else {
                    overlayView.setVisibility(View.GONE);
                }
            }
        }
    }
}

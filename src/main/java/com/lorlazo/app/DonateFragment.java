/*
 * Presents six fixed donation amounts, an other-amount option and an optional HTML message, all
 * drawn from the activity's cached data. Each amount row shows the currency symbol with its number
 * and carries the bare number as its view tag. A tap puts that tag, or the number typed into a
 * dialog, in place of the AMTTOPAY token in cacheData.donateUri, then passes the result to
 * IntentUtil.openUrl when a connection is available. Binding runs on every bindData call, not only
 * for a fresh view.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrirex.app.BaseContentFragment;
import com.zenrirex.util.IntentUtil;
import com.lorlazo.app1389.R;

public class DonateFragment extends BaseFragment {
    private LinearLayout amount18Layout;
    private LinearLayout amount36Layout;
    private LinearLayout amount50Layout;
    private LinearLayout amount100Layout;
    private LinearLayout amount180Layout;
    private LinearLayout amount360Layout;
    private LinearLayout otherAmountLayout;
    private TextView sponsorView;

    private void bindViews() {
        sponsorView = (TextView) findView(R.id.tvSponsor);

        amount18Layout = (LinearLayout) findView(R.id.layout18);
        amount36Layout = (LinearLayout) findView(R.id.layout36);
        amount50Layout = (LinearLayout) findView(R.id.layout50);
        amount100Layout = (LinearLayout) findView(R.id.layout100);
        amount180Layout = (LinearLayout) findView(R.id.layout180);
        amount360Layout = (LinearLayout) findView(R.id.layout360);
        otherAmountLayout = (LinearLayout) findView(R.id.layoutOtherAmount);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.donate);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donate, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void bindData(Bundle savedInstanceState, BaseContentFragment.ViewState result) {
        super.bindData(savedInstanceState, result);

        // No alreadyCreated check here, so views and listeners are bound again on each call and
        // the previous listener objects are replaced.
        bindViews();

        DonateClickListener clickListener = new DonateClickListener();

        amount18Layout.setOnClickListener(clickListener);
        amount36Layout.setOnClickListener(clickListener);
        amount50Layout.setOnClickListener(clickListener);
        amount100Layout.setOnClickListener(clickListener);
        amount180Layout.setOnClickListener(clickListener);
        amount360Layout.setOnClickListener(clickListener);
        otherAmountLayout.setOnClickListener(clickListener);

        // Each amount layout's first child must be a TextView. It shows symbol plus amount: with
        // symbol "$", "18" shows "$18", while the tag keeps "18" alone for the URI.
        String[] amounts = {"18", "36", "50", "100", "180", "360"};
        ((TextView) amount18Layout.getChildAt(0)).setText(activity.cacheData.shulInfo.currencySymbol + amounts[0]);
        amount18Layout.setTag(amounts[0]);

        ((TextView) amount36Layout.getChildAt(0)).setText(activity.cacheData.shulInfo.currencySymbol + amounts[1]);
        amount36Layout.setTag(amounts[1]);

        ((TextView) amount50Layout.getChildAt(0)).setText(activity.cacheData.shulInfo.currencySymbol + amounts[2]);
        amount50Layout.setTag(amounts[2]);

        ((TextView) amount100Layout.getChildAt(0)).setText(activity.cacheData.shulInfo.currencySymbol + amounts[3]);
        amount100Layout.setTag(amounts[3]);

        ((TextView) amount180Layout.getChildAt(0)).setText(activity.cacheData.shulInfo.currencySymbol + amounts[4]);
        amount180Layout.setTag(amounts[4]);

        ((TextView) amount360Layout.getChildAt(0)).setText(activity.cacheData.shulInfo.currencySymbol + amounts[5]);
        amount360Layout.setTag(amounts[5]);

        if (!TextUtils.isEmpty(activity.cacheData.shulInfo.donateText)) {
            // The configured text is placed inside the div without escaping, so any markup in it
            // is parsed as HTML.
            String html = String.format("<div style=\"font-family:Helvetica;color:white\">%s</div>",
                    activity.cacheData.shulInfo.donateText);

            // Linkify drops the HTML's own links, so they are put back after it.
            Spanned anchors = Html.fromHtml(html);
            SpannableString text = new SpannableString(anchors);
            Linkify.addLinks(text, Linkify.ALL);
            for (URLSpan anchor : anchors.getSpans(0, anchors.length(), URLSpan.class)) {
                // Each original URLSpan is set again over its original range, with no span flags.
                text.setSpan(anchor, anchors.getSpanStart(anchor), anchors.getSpanEnd(anchor), 0);
            }
            sponsorView.setText(text);
            // LinkMovementMethod is what makes the link spans respond to taps.
            sponsorView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @NonNull
    @Override
    public String getFragmentName() {
        return "FragmentDonate";
    }

    private class DonateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The other-amount row has no fixed amount tag, so it asks for one in a dialog
            // instead.
            if (v.getId() == R.id.layoutOtherAmount) {
                showOtherAmountDialog();
            } else {
                /* Replace the amount from the Donate URI */
                String donateUri = activity.cacheData.donateUri.replace("AMTTOPAY", (String) v.getTag());

                /* Call the Activity that can open the URI */
                if (activity.checkInternetConnection()) {
                    IntentUtil.openUrl(activity, donateUri);
                }
            }
        }

        /**
         * OK substitutes whatever was typed, even an empty string, into the URI; Cancel only
         * dismisses the dialog.
         */
        private void showOtherAmountDialog() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

            alertDialogBuilder.setTitle(R.string.other_amount);

            View promptsView = LayoutInflater.from(activity).inflate(R.layout.dialog_other_amount, null, false);

            alertDialogBuilder.setView(promptsView);

            final EditText amountEdit = (EditText) promptsView.findViewById(R.id.etAmt);

            alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String userEnteredTxt = amountEdit.getText().toString();
                    /* Replace the amount from the Donate URI */
                    String donateUri = activity.cacheData.donateUri.replace("AMTTOPAY", userEnteredTxt);

                    /* Call the Activity that can open the URI */
                    if (activity.checkInternetConnection()) {
                        IntentUtil.openUrl(activity, donateUri);
                    }
                }
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);

            alertDialogBuilder.create().show();

            // Posting waits until the dialog's views are attached, because showSoftInput needs the
            // edit field to be in a visible window.
            amountEdit.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // getSystemService can return null; in that case neither the keyboard nor
                    // focus is requested.
                    if (imm != null) {
                        imm.showSoftInput(amountEdit, InputMethodManager.SHOW_IMPLICIT);
                        amountEdit.requestFocus();
                    }
                }
            });
        }
    }
}

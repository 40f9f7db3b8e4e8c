/*
 * Builds Intents that hand work to other apps and sends each one through startSafely. When no
 * installed app can take the Intent, startSafely catches the ActivityNotFoundException and shows a
 * long toast with a message for that action instead of crashing.
 */
package com.zenrirex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts other apps: a browser, the dialler, mail, maps and the share sheet.
 */
public class IntentUtil {
    public static void startSafely(Context context, Intent intent, String errorMessage) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    public static void openUrl(Context context, String url) {
        // Uri.parse accepts any text, so a malformed URL fails only when no app handles it, which
        // ends in the toast.
        startSafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No application found to open " + url);
    }

    public static void share(Context context, String subject, String text) {
        // The chooser gets a null title, so the platform's default title is used.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The subject extra is added only when a subject is given.
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startSafely(context, Intent.createChooser(intent, null), "No application found to share with");
    }

    /**
     * Opens a map app at the place; packageName, when given, picks the app.
     */
    public static void openDirections(Context context, String latitude, String longitude, String label, String packageName) {
        String place = latitude + "," + longitude;
        // For example, "40.7", "-74.0" and "Home" give geo:40.7,-74.0?q=40.7,-74.0(Home). Encoding
        // the label keeps spaces and parentheses from breaking the query.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place + "(" + Uri.encode(label) + ")"));
        // With a package set, only that app may handle the Intent; if it isn't installed, the
        // toast appears.
        if (packageName != null) intent.setPackage(packageName);
        startSafely(context, intent, "No map application found");
    }

    public static void sendEmail(Context context, String[] to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; recipients go
        // in as an extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, to).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
        startSafely(context, intent, "No email application found");
    }

    public static void dialPhone(Context context, String phone) {
        // ACTION_DIAL only fills in the dialler and never places the call.
        startSafely(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)), "No phone application found");
    }
}

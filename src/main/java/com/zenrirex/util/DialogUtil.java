/*
 * Shows a titled alert whose single button, having no listener, only dismisses it.
 */
package com.zenrirex.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
    public static void showAlert(Context context, String title, String message, String buttonText) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).show();
    }
}

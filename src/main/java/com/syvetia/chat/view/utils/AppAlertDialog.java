package com.syvetia.chat.view.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.syvetia.chat.R;

/**
 * Shows a message in an alert with an OK button as soon as it is built.
 */
public class AppAlertDialog {
    AlertDialog dialog;

    /**
     * The context must be able to host a window, such as an Activity, because the dialog shows
     * before the constructor returns.
     */
    public AppAlertDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        // A null listener still dismisses the dialog when OK is pressed.
        builder.setPositiveButton("OK", null);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Tells a member whose membership has ended why sending is refused, with a way to the pricing
     * page.
     */
    public static void promptForRenewel(final Context context, Activity activity, Class<?> caller, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Membership renewal");
        builder.setMessage(message);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Renew", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the pricing address from the string resources in whatever app handles it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.pricing))));
            }
        });
        builder.create().show();
    }
}

package com.custom.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.emu.gba1x.R;

/**
 * Store links, rate / share / promote dialogs.
 */
public final class Utils {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=";

    private Utils() {
    }

    public static void rateDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.custom_rate_title)
                .setMessage(R.string.custom_rate_msg)
                .setPositiveButton(R.string.menu_rate, (dialog, which) -> redirectTo(activity, activity.getPackageName()))
                .setNegativeButton(R.string.custom_later, null)
                .show();
    }

    public static void share(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.custom_share_text, STORE_LINK + activity.getPackageName()));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.menu_share)));
    }

    /**
     * Opens the store app on the package's page, or the store web page when no store app is there.
     */
    public static void redirectTo(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK + packageName)));
        }
    }

    /**
     * Returns the shown dialog, so the caller can reach its buttons.
     */
    public static AlertDialog promote(Activity activity, String packageName) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.custom_promote_title)
                .setMessage(R.string.custom_promote_msg)
                .setPositiveButton(R.string.custom_promote_install, (dialog, which) -> redirectTo(activity, packageName))
                .setNegativeButton(R.string.custom_close, null)
                .show();
    }

    /**
     * Shows the rate-and-share dialog and returns true: it takes over Back. At start its exit
     * choice only closes the dialog; on Back it finishes the activity.
     */
    public static boolean onExit(Activity activity, boolean atStart) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.custom_rate_title)
                .setMessage(R.string.custom_rate_msg)
                .setPositiveButton(R.string.menu_rate, (dialog, which) -> redirectTo(activity, activity.getPackageName()))
                .setNeutralButton(R.string.menu_share, (dialog, which) -> share(activity))
                .setNegativeButton(atStart ? R.string.custom_close : R.string.menu_main_exit, (dialog, which) -> {
                    if (!atStart) {
                        activity.finish();
                    }
                })
                .show();
        return true;
    }
}

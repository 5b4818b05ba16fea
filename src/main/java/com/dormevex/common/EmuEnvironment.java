package com.dormevex.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;

/**
 * Device and platform checks.
 */
public class EmuEnvironment {

    public static boolean isExistTouchScreen(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * The system navigation bar's width in pixels, 0 when the platform does not define one.
     */
    public static int getNavigationBarWidth(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_width", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /**
     * True when the navigation bar takes width from the display, i.e. sits at its side.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasRightNavigationBar(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point real = new Point();
        Point usable = new Point();
        display.getRealSize(real);
        display.getSize(usable);
        return real.x > usable.x;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitkatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Null when the folder cannot be read.
     */
    public static File[] listFiles(File dir, FileFilter filter) {
        return dir.listFiles(filter);
    }

    @SuppressWarnings("deprecation")
    public static String getDefaultRomDir() {
        return Environment.getExternalStorageDirectory().getPath();
    }
}

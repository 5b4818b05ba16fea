/*
 * Keeps a small text overlay showing the time and, once known, the battery percentage. One
 * receiver listens for the per-minute time tick and battery changes and redraws the text on each.
 * onCreate and onDestroy must be called as a pair because the receiver is registered and
 * unregistered there.
 */
package com.dormevex.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * A small clock and battery level shown at the top right over the game.
 */
public class InfoViews {
    private final TextView mTextView;
    /**
     * -1 means no battery broadcast has arrived yet, and then the percentage is left out of the
     * text.
     */
    private int mBatteryLevel = -1;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(context, intent);
        }
    };

    public InfoViews(Context context, float density, FrameLayout frame) {
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mTextView.setShadowLayer(2 * density, 0, 0, Color.BLACK);
        int padding = (int) (4 * density);
        mTextView.setPadding(padding, padding, padding, padding);
        frame.addView(mTextView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    public void onCreate(Activity activity) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The battery broadcast is sticky, so registering returns the current level.
        update(activity, activity.registerReceiver(mReceiver, filter));
    }

    public void onDestroy(Activity activity) {
        activity.unregisterReceiver(mReceiver);
    }

    public void setVisibility(int visibility) {
        mTextView.setVisibility(visibility);
    }

    private void update(Context context, Intent intent) {
        if ((intent != null) && Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // The level is scaled to a percentage with integer division, e.g. level 45 on scale 50
            // gives 90; scale defaults to 100, so a missing extra reads the level as a percentage
            // already.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                    / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
        // The time follows the user's 12- or 24-hour setting and is rebuilt on any broadcast,
        // including battery ones.
        String text = DateFormat.getTimeFormat(context).format(new Date());
        if (mBatteryLevel >= 0) {
            text += "  " + mBatteryLevel + "%";
        }
        mTextView.setText(text);
    }
}

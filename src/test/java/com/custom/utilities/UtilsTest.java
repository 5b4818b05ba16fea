/*
 * Robolectric tests of RomsActivity launched with preferences set beforehand. One test uses
 * "removed", which gives an alternative layout whose store badge opens the store page. The others
 * use a newer "version_online", which shows a promote dialog and, unless that dialog is closed,
 * opens the store page after a delay.
 */
package com.custom.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dormevex.common.RomsActivity;
import com.emu.gba1x.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Safe and promote modes of RomsActivity, set by the remote config. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The store page the tests expect for the package set in setUp.
     */
    private static final String STORE = "market://details?id=com.example.other";
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Every test starts with this promoted package, which the expected store URI is built
        // from.
        mPrefs.edit().putString("app_to_promote", "com.example.other").apply();
    }

    /** The promote dialog; the empty-list dialog opens after it. */
    private static AlertDialog promoteDialog(RomsActivity activity) {
        // Each shown dialog is checked against the promote title; null comes back when none
        // matches, and callers then fail on the null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (activity.getString(R.string.custom_promote_title).equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static RomsActivity start() {
        return Robolectric.buildActivity(RomsActivity.class).setup().get();
    }

    @Test
    public void removedShowsAlternativeLayoutAndStoreBadge() {
        mPrefs.edit().putBoolean("removed", true).apply();
        RomsActivity activity = start();
        assertNotNull(activity.findViewById(R.id.remove_txt));
        activity.findViewById(R.id.googleBadge).performClick();
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newerOnlineVersionPromotesOnceThenRedirects() {
        // The online version 3 is above the local 1; after launch the local value must be 3, so
        // the prompt is recorded as seen for that version.
        mPrefs.edit().putInt("version_online", 3).putInt("version_local", 1).apply();
        RomsActivity activity = start();
        assertTrue(promoteDialog(activity).isShowing());
        assertEquals(3, mPrefs.getInt("version_local", 0));
        // Moves the main looper clock on 3 seconds so the delayed redirect can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingPromoteDialogCancelsRedirect() {
        // Only version_online is set here; the dialog is looked up and its negative button clicked
        // before any delay passes.
        mPrefs.edit().putInt("version_online", 2).apply();
        RomsActivity activity = start();
        promoteDialog(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With the dialog closed, 3 seconds later no activity has been started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

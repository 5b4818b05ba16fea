/*
 * Robolectric tests for the save-state slot list, the cheat list and the preferences screen, all
 * using a 16-byte dummy ROM in the app's files folder. State-list tests create slot or undo files
 * at SaveFileName paths, open the list in load or save mode, and check the rows and the result
 * extras returned when a row is picked. Cheat tests add a code through the dialog, close and
 * reopen the activity to check that it was stored, then use EmuCheat to see which codes reach
 * GbaEngine. Preference tests write defaults first, open EmuPrefActivity, and check summaries and
 * their effect on EmuAudio and on RomsActivity's orientation.
 */
package com.dormevex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.dormevex.engine.GbaEngine;
import com.dormevex.gba.GbaCheatsActivity;
import com.emu.gba1x.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StateCheatPrefsTest {
    private Application mApp;
    private String mRom;

    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        // Initialised before any state or undo path is built from the ROM path.
        SaveFileName.init(mApp);
        mRom = new File(mApp.getFilesDir(), "game.gba").getPath();
        touch(mRom);
    }

    /**
     * Creates the file, or truncates an existing one, and writes 16 zero bytes. For state and undo
     * files only the file being present matters to these tests.
     */
    private static void touch(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(new byte[16]);
        }
    }

    private StateListActivity openStateList(boolean save) {
        // "save" picks save or load mode; "path" is the ROM whose slot files are listed.
        Intent intent = new Intent(mApp, StateListActivity.class).putExtra("save", save).putExtra("path", mRom);
        return Robolectric.buildActivity(StateListActivity.class, intent).setup().get();
    }

    private static ListView stateList(Activity activity) {
        // The list is taken as the first child of the content view rather than by id.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row through getView with no recycled view and reads one text field from
        // it.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void pick(ListView list, int position) {
        // The position is passed as both position and id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void loadListShowsSavedSlotAndRefusesEmptyOne() throws IOException {
        // Slot index 2 is labelled "Slot 3", since labels count from 1.
        touch(SaveFileName.getSaveStatePath(mRom, 2));
        StateListActivity activity = openStateList(false);
        ListView list = stateList(activity);

        // Ten rows, indexes 0 to 9, when no undo file exists.
        assertEquals(10, list.getCount());
        assertEquals("Slot 3", rowText(list, 2, R.id.textView_state_name));
        assertFalse("empty".equals(rowText(list, 2, R.id.textView_state_date)));
        assertEquals("empty", rowText(list, 0, R.id.textView_state_date));

        // In load mode an empty slot is not accepted and the activity stays open.
        pick(list, 0);
        assertFalse(activity.isFinishing());

        pick(list, 2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The default of -100 makes a missing extra fail instead of matching by chance.
        assertEquals(2, result.getIntExtra("state_id", -100));
        assertEquals("Slot 3", result.getStringExtra("state_name"));
    }

    @Test
    public void undoShowsOnlyWhenItsStateExistsAndOnlyForLoading() throws IOException {
        // Without an undo file the first row is Slot 1.
        assertEquals("Slot 1", rowText(stateList(openStateList(false)), 0, R.id.textView_state_name));

        touch(SaveFileName.getUndoSaveStatePath(mApp, mRom));
        StateListActivity load = openStateList(false);
        ListView list = stateList(load);
        // An undo file adds one row at the top, for 11 in all, and picking it returns state id -2.
        assertEquals(11, list.getCount());
        assertEquals("Undo", rowText(list, 0, R.id.textView_state_name));
        pick(list, 0);
        assertEquals(-2, shadowOf(load).getResultIntent().getIntExtra("state_id", -100));

        // Saving lists the slots only, and an empty slot is a fine target.
        StateListActivity save = openStateList(true);
        list = stateList(save);
        assertEquals(10, list.getCount());
        pick(list, 4);
        assertEquals(4, shadowOf(save).getResultIntent().getIntExtra("state_id", -100));
    }

    private ActivityController<GbaCheatsActivity> openCheats() {
        Intent intent = new Intent(mApp, GbaCheatsActivity.class).putExtra("path", mRom);
        return Robolectric.buildActivity(GbaCheatsActivity.class, intent).setup();
    }

    private static AlertDialog addCode(Activity activity, String code) {
        shadowOf(activity).clickMenuItem(R.id.menu_cheats_add);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextCheatCode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void invalidCodeKeepsDialogOpen() {
        // The second value is split by a space into two 4-digit groups, which is rejected: a toast
        // is shown and the dialog stays open.
        AlertDialog dialog = addCode(openCheats().get(), "0123abcd 89ab cdef");
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.msg_error_invalid_cheat_code2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addedCodeIsNormalizedSavedAndReachesEngine() {
        ActivityController<GbaCheatsActivity> controller = openCheats();
        // Two lines with lower-case hex are stored upper-cased, line breaks kept, under the
        // default name "New cheat".
        AlertDialog dialog = addCode(controller.get(), "0123abcd 89abcdef\n11112222 33334444");
        assertFalse(dialog.isShowing());
        EmuCheat.CheatCode code = controller.get().mAdapter.getItem(0);
        assertEquals("0123ABCD 89ABCDEF\n11112222 33334444", code.code);
        assertEquals("New cheat", code.name);
        // Tearing down the controller lets the activity store the list before it is reopened.
        controller.pause().stop().destroy();

        // Reopened, the cheat is still there and checked.
        controller = openCheats();
        ListView list = controller.get().findViewById(R.id.listView_cheat);
        assertEquals(1, list.getCount());
        assertTrue(list.isItemChecked(0));

        EmuCheat cheat = new EmuCheat();
        // With the flag set to true, init passes each enabled line to the engine as its own
        // string, and uninit(true) clears them again.
        cheat.init(mRom, true);
        assertArrayEquals(new String[] {"0123ABCD 89ABCDEF", "11112222 33334444"}, GbaEngine.getCheats());
        cheat.uninit(true);
        assertEquals(0, GbaEngine.getCheats().length);

        // A click disables it; leaving saves that, and a disabled cheat does not reach the engine.
        list.performItemClick(null, 0, 0);
        controller.pause();
        cheat.init(mRom, true);
        assertEquals(0, GbaEngine.getCheats().length);
    }

    private PreferenceFragmentCompat openPrefs() {
        // Defaults are written first, so the summaries below show default values and not blanks.
        EmuActivity.setDefaultPreferences(mApp);
        EmuPrefActivity activity = Robolectric.buildActivity(EmuPrefActivity.class).setup().get();
        // Idling lets the preference fragment attach before it is looked up in the content
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Preferences", activity.getTitle().toString());
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void prefsShowDefaultsAndSoundOffDisablesAudio() {
        PreferenceFragmentCompat prefs = openPrefs();
        ListPreference orientation = prefs.findPreference(mApp.getString(R.string.pref_key_other_orientation));
        assertEquals("Default", orientation.getSummary().toString());
        ListPreference speed = prefs.findPreference(mApp.getString(R.string.pref_key_other_ff_speed2));
        assertEquals("x2", speed.getSummary().toString());
        ListPreference skip = prefs.findPreference(mApp.getString(R.string.pref_key_other_frame_skip));
        // Frame skip is checked by its stored value, the others by their summaries.
        assertEquals("2", skip.getValue());
        SwitchPreferenceCompat sound = prefs.findPreference(mApp.getString(R.string.pref_key_sound_enabled));
        assertTrue(sound.isChecked());

        // Turning sound off is enough for a new EmuAudio, once initialised, to report audio as
        // unavailable.
        sound.performClick();
        EmuAudio audio = new EmuAudio();
        audio.init(mApp);
        assertFalse(audio.isAvailable());
    }

    @Test
    public void landscapeChoiceAppliesToRomList() {
        PreferenceFragmentCompat prefs = openPrefs();
        ListPreference orientation = prefs.findPreference(mApp.getString(R.string.pref_key_other_orientation));
        orientation.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice dialog is found by the preference library's dialog tag in the fragment's
        // parent manager.
        DialogFragment choice = (DialogFragment) prefs.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ((androidx.appcompat.app.AlertDialog) choice.getDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // List item 1 is stored as the integer 0, read with a default of -1 so a missing value
        // fails.
        assertEquals(0, EmuPreferences.getInt(mApp, R.string.pref_key_other_orientation, -1));

        RomsActivity roms = Robolectric.buildActivity(RomsActivity.class).setup().get();
        // A ROM list opened afterwards requests landscape orientation, so the stored choice
        // applies outside the emulator screen as well.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, roms.getRequestedOrientation());
    }
}

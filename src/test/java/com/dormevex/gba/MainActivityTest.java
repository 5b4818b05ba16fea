/*
 * Robolectric tests that run MainActivity on GbaEngine with a 256-byte zero-filled ROM. launch
 * passes the ROM path with AutoLoad, runs setup, idles and gives the window focus. Tests then wait
 * on the engine's frame counter, click menus, feed back activity results, and reach EmuActivity's
 * private mHandler and mKeyPad through reflection. tearDown destroys any launched activity and
 * asserts that the engine is closed, so each test also checks that the ROM is released.
 */
package com.dormevex.gba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.dormevex.common.EmuActivity;
import com.dormevex.common.EmuKeyPad;
import com.dormevex.common.SaveFileName;
import com.dormevex.engine.GbaEngine;
import com.emu.gba1x.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context mContext;
    private String mRom;
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        File dir = new File(mContext.getFilesDir(), "roms");
        dir.mkdirs();
        File rom = new File(dir, "game.gba");
        try (FileOutputStream out = new FileOutputStream(rom)) {
            out.write(new byte[256]);
        }
        mRom = rom.getPath();
        // SaveFileName and default preferences are set before any launch, since the activity and
        // the path helpers read them.
        SaveFileName.init(mContext);
        EmuActivity.setDefaultPreferences(mContext);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        assertFalse(GbaEngine.isOpened());
    }

    private MainActivity launch(String path) {
        // Extras "Path" and "AutoLoad" are the inputs the activity is started with here.
        Intent intent = new Intent(mContext, MainActivity.class).putExtra("Path", path).putExtra("AutoLoad", true);
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // Focus is given after setup. Tests drop it again before saving, loading or sending keys,
        // and loadStateRestoresSavedSlot expects the frame count not to move while focus is off.
        mController.windowFocusChanged(true);
        return mController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the engine frame counter for up to 10 seconds, idling the looper every 10 ms, and the
     * failure message shows the count reached.
     */
    private static void waitFrames(int min) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (GbaEngine.getFrameCount() < min && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("frames: " + GbaEngine.getFrameCount(), GbaEngine.getFrameCount() >= min);
    }

    /**
     * Looks the field up on EmuActivity, where it is declared, so it works on a MainActivity
     * instance; setAccessible lets a private field be read.
     */
    private static Object field(Activity activity, String name) throws Exception {
        Field f = EmuActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    private static AlertDialog clickMenu(Activity activity, int id) {
        // Idles so the dialog opened by the menu item exists before it is fetched.
        shadowOf(activity).clickMenuItem(id);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void opensRomAndRunsFrames() throws Exception {
        MainActivity activity = launch(mRom);
        assertEquals(mRom, GbaEngine.getROMFullPath());
        waitFrames(10);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingFileFinishesWithToast() {
        MainActivity activity = launch(mRom + ".missing");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast(mContext.getString(R.string.msg_main_error_open_file)));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The state list returns its choice; request code 3 saves, 2 loads. */
    private void stateListReturns(MainActivity activity, int menuId, int requestCode) {
        // The result is faked through receiveResult with slot id 1 named "Slot 2", so the same
        // slot is used for save and load.
        shadowOf(activity).clickMenuItem(menuId);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Intent data = new Intent().putExtra("state_id", 1).putExtra("state_name", "Slot 2");
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
    }

    @Test
    public void loadStateRestoresSavedSlot() throws Exception {
        MainActivity activity = launch(mRom);
        waitFrames(5);
        mController.windowFocusChanged(false);
        // Read after focus is dropped, so it is the frame count captured by the save.
        int saved = GbaEngine.getFrameCount();
        stateListReturns(activity, R.id.menu_main_save_state, 3);
        mController.windowFocusChanged(true);
        waitFrames(saved + 10);
        mController.windowFocusChanged(false);
        stateListReturns(activity, R.id.menu_main_load_state, 2);
        // Loading brings the count back from at least saved + 10 to saved, so the frame count is
        // part of the state.
        assertEquals(saved, GbaEngine.getFrameCount());
    }

    @Test
    public void exitWithoutSaveRestoresStartingAutoState() throws Exception {
        // Auto-state location in the app folder for game.gba.
        File auto = new File(mContext.getFilesDir(), "emulators/GBA/autostate/game.jga");
        // Builds a known auto state directly on the engine, three frames in, then closes the ROM
        // so the activity can open it.
        GbaEngine.openROM(mRom, null);
        for (int i = 0; i < 3; i++) {
            GbaEngine.doFrameDirect(0, null, null, 0);
        }
        GbaEngine.saveState(auto.getPath());
        GbaEngine.closeROM();
        byte[] start = Files.readAllBytes(auto.toPath());

        MainActivity activity = launch(mRom);
        waitFrames(13);
        mController.windowFocusChanged(false);
        // Running on to frame 13 and losing focus has rewritten the auto state.
        assertFalse(java.util.Arrays.equals(start, Files.readAllBytes(auto.toPath())));
        // The neutral button of the exit dialog leaves without keeping the session: the activity
        // finishes, the engine closes, and the auto state is byte-for-byte the one from before
        // launch.
        clickMenu(activity, R.id.menu_main_exit).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(GbaEngine.isOpened());
        assertArrayEquals(start, Files.readAllBytes(auto.toPath()));
    }

    @Test
    public void speedDialogStoresFastForwardSpeedAndKeyTogglesIt() throws Exception {
        MainActivity activity = launch(mRom);
        // Item 4 of the speed dialog stores "4.0" as a string under the fast-forward speed key.
        shadowOf(clickMenu(activity, R.id.menu_main_fastforward)).clickOnItem(4);
        idle();
        String[] titles = activity.getResources().getStringArray(R.array.title_array_speed);
        String key = mContext.getString(R.string.pref_key_other_ff_speed2);
        assertEquals("4.0", PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, null));
        Handler handler = (Handler) field(activity, "mHandler");
        // The first message 103 toasts the title at index 2, and a second one toasts index 4
        // again, so the message switches between the two.
        handler.sendEmptyMessage(103);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(titles[2]));
        handler.sendEmptyMessage(103);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(titles[4]));
    }

    @Test
    public void controllerDialogTurboReachesKeyPad() throws Exception {
        MainActivity activity = launch(mRom);
        // Item 1 of the controller dialog switches on the setting that makes held buttons pulse.
        shadowOf(clickMenu(activity, R.id.menu_main_controller)).clickOnItem(1);
        idle();
        mController.windowFocusChanged(false);
        EmuKeyPad keyPad = (EmuKeyPad) field(activity, "mKeyPad");
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        int pressed = 0;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of the key state is read four times while A is held; it is set on two of the
            // reads, so the button alternates between pressed and released.
            pressed += keyPad.getKeyState() & 1;
        }
        assertEquals(2, pressed);
    }

    @Test
    public void screenshotWrittenToFilesDir() throws Exception {
        MainActivity activity = launch(mRom);
        waitFrames(5);
        Handler handler = (Handler) field(activity, "mHandler");
        // Message 100 writes a PNG named after the ROM with a 1 suffix under screenshot in the
        // files folder; only a non-zero size is checked.
        handler.sendEmptyMessage(100);
        idle();
        assertTrue(new File(mContext.getFilesDir(), "screenshot/game-1.png").length() > 0);
    }
}

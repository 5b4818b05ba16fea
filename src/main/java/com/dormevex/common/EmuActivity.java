/*
 * Runs a game in the emulator. The activity opens the ROM through EmulatorService and builds the
 * view, audio, key pad, cheat and frame-skip helpers. It also drives an EmuThread whose
 * emulateFrame callback passes key state to GbaEngine and hands video and sound back to the view
 * and audio. The UI thread and the emulation thread share mPaused and mRequestPause under
 * mSyncThreadLock: the UI thread posts a request and waits, and the emulation thread applies it at
 * the start of its next frame. Activity lifecycle calls map onto start, stop, pause and resume,
 * which are also the points where save RAM is flushed and the auto state is written.
 */
package com.dormevex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.custom.ads.AdsUtils;
import com.emu.gba1x.R;
import com.dormevex.engine.EmuEngine;
import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Acts as the EmuThread callback, so onEmuThreadStart and emulateFrame run on the emulation thread
 * while every other method runs on the UI thread.
 */
public class EmuActivity extends AppCompatActivity implements EmuThread.Callback {
    protected static final String SCREENSHOTDIR = "/screenshot";

    protected static final String INTENT_PATH = "Path";
    protected static final String INTENT_AUTOLOAD = "AutoLoad";
    /**
     * Set in onResume and cleared in onPause, then passed to AdsUtils.showInterstitialAd so the ad
     * helper knows whether the activity is in the foreground.
     */
    private boolean isRunning;
    /**
     * Index order matches R.array.title_array_speed: showSpeedSelectDlg and setSpeed use the same
     * index into both, so an entry added here needs a matching title at the same position.
     */
    protected final float SPEED_TABLE[] = {0.25f, 0.5f, 1.0f, 2.0f, 4.0f, 8.0f, 16.0f};
    protected EmuAudio mAudio = null;
    protected boolean mAutoHideVPad = true;
    protected EmuCheat mCheat = null;
    protected DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    protected boolean mEnableCheat = true;
    protected boolean mExitByUser = false;
    /**
     * The non-normal speed that the fast-forward key switches to; it is updated whenever a speed
     * other than 1.0 is picked in the speed dialog.
     */
    protected float mFFSpeed = 2.0f;
    protected FrameLayout mFrame = null;
    protected FrameSkipHelper mFrameSkipHelper = null;
    protected boolean mFullscreen = true;
    /**
     * Created during activity construction, so it handles messages on the UI thread's looper; the
     * emulation thread, EmuView and EmuKeyPad post to it to get work done on the UI thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            EmuActivity.this.onHandleMessage(msg);
        }
    };
    protected boolean mHideNavBar = true;
    protected boolean mHideVPad = false;
    protected InfoViews mInfoViews = null;
    protected EmuKeyPad mKeyPad = null;
    /**
     * A zero-size view pinned to the top-right of the frame, used as the popup menu anchor in
     * landscape layouts.
     */
    protected View mLandMenuAnchor = null;
    protected EmuLayout mLayout = null;
    protected int mOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    protected boolean mPad2Enabled = false;
    /**
     * The pause state the emulation thread actually honours; only syncThreadState changes it while
     * the thread is alive, and it starts true so no frame runs before the first resume.
     */
    protected boolean mPaused = true;
    protected PopupMenu mPopupMenu = null;
    /**
     * The pause state the UI thread is asking for; emulateFrame copies it into mPaused at the
     * start of each frame.
     */
    protected boolean mRequestPause = true;
    /**
     * Set by every emulated frame and cleared by saveAutoState, so an auto state is written only
     * if at least one frame ran since the last write.
     */
    protected boolean mSaveAutoState = false;
    protected boolean mShowClockBattery = true;
    protected Toast mSpeedToast = null;
    /**
     * Guards mPaused and mRequestPause and is the monitor for the pause and resume handshake
     * between the two threads.
     */
    protected final Object mSyncThreadLock = new Object();
    protected EmuThread mThread = null;
    protected boolean mToggleLR = false;
    /**
     * Counts emulated frames since the ROM was opened; getPlayTime turns it into the time shown in
     * the exit dialog.
     */
    protected long mTotalFrames = 0;
    protected int mTurboKeyState = 0;
    protected EmuView mView = null;

    /**
     * Runs on the UI thread. The quick save, quick load, fast-forward and screenshot branches
     * pause first, so the engine is between frames while it is used, and then resume.
     */
    protected void onHandleMessage(Message msg) {
        if (msg.what == 102) {
            // Quick load from slot 1.
            pauseEmulation();
            onKeyQuickLoad();
            resumeEmulation();
        } else if (msg.what == 101) {
            // Quick save to slot 1.
            pauseEmulation();
            onKeyQuickSave();
            resumeEmulation();
        } else if (msg.what == 104) {
            // The menu is only shown when the game is running, so a second request while it is
            // already open and paused does nothing.
            if (!mPaused) {
                showPopupMenu();
            }
        } else if (msg.what == 103) {
            pauseEmulation();
            onKeyFastForward();
            resumeEmulation();
        } else if (msg.what == 100) {
            pauseEmulation();
            saveScreenshot();
            resumeEmulation();
        } else if (msg.what == -2) {
            // The engine reported an emulation error.
            Toast.makeText(this, R.string.msg_main_error_emulation, Toast.LENGTH_SHORT).show();
            finish(false);
        } else if (msg.what == 2) {
            // Message 2 updates the layout only if the frame's size or shape changed, while
            // message 3 forces an update and then starts the thread. The thread therefore begins
            // with a layout sized to the frame.
            if (mThread != null) {
                updateLayout(false);
            }
        } else if (msg.what == 3) {
            if (mThread != null) {
                updateLayout(true);
                mThread.start();
            }
        } else if (msg.what == 4) {
            // Re-renders the current picture without emulating; updateLayout posts this while
            // paused so a resized view does not stay blank.
            if (mView != null) {
                mView.requestRender();
            }
        } else if (msg.what == 200) {
            // Only hides the virtual pad when the auto-hide preference is on; setVPadEnabled then
            // forces a layout update so the freed space is used.
            if (mAutoHideVPad) {
                mHideVPad = true;
                setVPadEnabled(false);
            }
        }
    }

    /**
     * Must run after setContentView, because it looks up the main FrameLayout, and before
     * initEmulation, which uses mView. The metrics are read first because InfoViews takes the
     * screen density.
     */
    protected void createControls() {
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mFrame = findViewById(R.id.FrameLayout_main);
        mLayout = new EmuLayout(this, 4);
        mView = new EmuView(this, mFrame, mHandler, mLayout, false);
        mAudio = new EmuAudio();
        mKeyPad = new EmuKeyPad(this, mHandler);
        mCheat = new EmuCheat();
        mThread = new EmuThread(this);
        mFrameSkipHelper = new FrameSkipHelper(this, mFrame);
        mInfoViews = new InfoViews(this, mDisplayMetrics.density, mFrame);
        mLandMenuAnchor = new View(this);
        updateMenuAnchor();
        // When the system bars reappear while the game is running, they are hidden again; while
        // paused they are left visible.
        mFrame.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility == View.SYSTEM_UI_FLAG_VISIBLE) && (mThread != null) && !mPaused) {
                    hideNavBar(true);
                }
            }
        });
    }

    /**
     * Drops the helpers so they can be collected; mInfoViews and mFrame are kept because onDestroy
     * still uses mInfoViews afterwards.
     */
    protected void destroyControls() {
        mView = null;
        mAudio = null;
        mKeyPad = null;
        mCheat = null;
        mThread = null;
        mFrameSkipHelper = null;
    }

    /**
     * Does nothing if a ROM is already open, which also covers recreation after a configuration
     * change. A successful open clears the old undo state and restarts the play time count from
     * zero.
     */
    protected void openROM(String path) {
        if (GbaEngine.isOpened()) {
            return;
        }
        // A failed open only shows a message; initEmulation later sees that no ROM is open and
        // finishes the activity.
        if (EmulatorService.openROM(getApplicationContext(), path, SaveFileName.getCurrentSaveDir())) {
            deleteUndoState();
            mTotalFrames = 0;
        } else {
            Toast.makeText(this, R.string.msg_main_error_open_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The undo state is deleted while the ROM is still open, because its path is derived from the
     * current ROM path.
     */
    protected void closeROM() {
        if (GbaEngine.isOpened()) {
            deleteUndoState();
            EmulatorService.closeROM(this);
        }
    }

    /**
     * Hands the ROM path it was started with back to the caller, with RESULT_OK or
     * RESULT_CANCELED.
     */
    protected void setResult(boolean success) {
        String path = getIntent().getStringExtra(INTENT_PATH);
        Intent intent = new Intent();
        intent.putExtra(INTENT_PATH, path);
        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
    }

    protected void finish(boolean success) {
        setResult(success);
        finish();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        // Resumes only when this window has focus, since a window without focus stays paused
        // through onWindowFocusChanged.
        if (hasWindowFocus()) {
            resumeEmulation();
        }
    }

    /**
     * On a fresh start, the previous session's auto state is backed up before the ROM opens, so
     * the exit-without-save choice can restore it. After recreation the backup is skipped and the
     * auto state is always reloaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Raises the UI thread to the highest priority; the emulation thread sets its own priority
        // in onEmuThreadStart.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        String path = getIntent().getStringExtra(INTENT_PATH);
        boolean autoLoad = getIntent().getBooleanExtra(INTENT_AUTOLOAD, true);
        if (savedInstanceState == null) {
            backupPrevSaveState(path);
            openROM(path);
        } else {
            autoLoad = true;
            openROM(path);
        }
        // Order matters: the controls must exist before initEmulation, and loadAutoState needs the
        // engine initialised by openROM.
        createControls();
        initEmulation();
        if (autoLoad) {
            loadAutoState();
        }
        mInfoViews.onCreate(this);
        AdsUtils.initInterstitial(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the thread and writes the auto state before the layout and controls are torn down, and
     * closes the ROM last, because the stop path still uses the engine and the helpers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopEmulation();
        uninitLayout();
        mKeyPad.onDestroy();
        destroyControls();
        mInfoViews.onDestroy(this);
        closeROM();
    }

    /**
     * Stopping here writes save RAM and the auto state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        isRunning = false;
        stopEmulation();
        mView.onPause();
        mKeyPad.onPause();
    }

    /**
     * The view and key pad are resumed before startEmulation, which posts the message that starts
     * the thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        isRunning = true;
        mView.onResume();
        mKeyPad.onResume();
        startEmulation();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on every call because showPopupMenu passes a popup's menu here as well, so the
        // options menu and the popup show the same items.
        menu.clear();
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_main_cheat).setVisible(mEnableCheat);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_fastforward:
                showSpeedSelectDlg();
                return true;
            case R.id.menu_main_controller:
                showControllerDlg();
                return true;
            case R.id.menu_main_load_state:
                // The state list, cheat list and preferences screens open from the ad helper's
                // callback, so showing an interstitial can come before the launch. Request 2 opens
                // the list for loading and 3 for saving.
                AdsUtils.showInterstitialAd(isRunning, this, () -> showStateListActivity(2));
                return true;
            case R.id.menu_main_save_state:
                AdsUtils.showInterstitialAd(isRunning, this, () -> showStateListActivity(3));
                return true;
            case R.id.menu_main_cheat:
                AdsUtils.showInterstitialAd(isRunning, this, this::showCheatListActivity);
                return true;
            case R.id.menu_main_reset:
                showResetDlg();
                return true;
            case R.id.menu_main_screenshot:
                saveScreenshot();
                return true;
            case R.id.menu_main_preferences:
                AdsUtils.showInterstitialAd(isRunning, this, this::showPreferencesActivity);
                return true;
            case R.id.menu_main_exit:
                showExitDlg();
                return true;
        }
        return false;
    }

    /**
     * The key pad sees each key first, so mapped game keys, including Back if mapped, never reach
     * the default handling. Back opens the exit dialog on touch devices and the popup menu
     * otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mKeyPad.onKeyDown(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (EmuEnvironment.isExistTouchScreen(this)) {
                showExitDlg();
            } else {
                showPopupMenu();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mKeyPad.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Losing focus to a dialog, menu or another window pauses emulation, and regaining it clears
     * stale touch and key state before resuming.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mView.reset();
            mKeyPad.reset();
            resumeEmulation();
        } else {
            pauseEmulation();
        }
    }

    protected void showPreferencesActivity() {
        startActivityForResult(new Intent(this, EmuPrefActivity.class), 1);
    }

    /**
     * The mode is also the request code, so onActivityResult can tell a load result (2) from a
     * save result (3). Nothing opens when no ROM is loaded.
     */
    protected void showStateListActivity(int mode) {
        if (GbaEngine.isOpened()) {
            boolean save = mode == 3;
            Intent intent = new Intent(this, StateListActivity.class);
            intent.putExtra("save", save);
            intent.putExtra("path", EmuEngine.getROMFullPath());
            startActivityForResult(intent, mode);
        }
    }

    protected void showCheatListActivity() {
        if (GbaEngine.isOpened()) {
            if (mEnableCheat) {
                Intent intent = new Intent(this, CheatsListActivity.class);
                intent.putExtra("path", EmuEngine.getROMFullPath());
                // Request code 4 sends the result to onCheatListActivityResult.
                startActivityForResult(intent, 4);
            }
        }
    }

    /**
     * The message ends with the play time. Exit with save keeps the current auto state and deletes
     * the backup of the previous one. Exit without save rolls the auto state files back to that
     * backup. Cancel just closes the dialog.
     */
    protected AlertDialog.Builder createExitDlgBuilder() {
        String playTime = getPlayTime();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(getString(R.string.msg_main_exit) + " " + playTime);
        builder.setPositiveButton(R.string.button_main_exit_with_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mExitByUser = true;
                deletePrevSaveState();
                finish(true);
            }
        });
        builder.setNeutralButton(R.string.button_main_exit_without_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mExitByUser = true;
                rollbackPrevSaveState();
                finish(false);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        return builder;
    }

    /**
     * With no ROM open there is nothing to save, so the activity finishes at once with a cancelled
     * result.
     */
    protected void showExitDlg() {
        if (GbaEngine.isOpened()) {
            createExitDlgBuilder().show();
        } else {
            finish(false);
        }
    }

    protected void showResetDlg() {
        if (GbaEngine.isOpened()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_main_reset);
            builder.setMessage(R.string.msg_main_reset);
            // resetEmulation saves an undo state first, so a confirmed reset can still be undone
            // from the state list.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetEmulation();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.show();
        }
    }

    /**
     * Preselects the entry that equals the current speed, or the first entry if none matches
     * exactly.
     */
    protected void showSpeedSelectDlg() {
        if (GbaEngine.isOpened()) {
            float speed = mFrameSkipHelper.getSpeed();
            int select = 0;
            for (int i = 0; i < SPEED_TABLE.length; i++) {
                if (speed == SPEED_TABLE[i]) {
                    select = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_main_speed);
            builder.setNegativeButton(R.string.button_cancel, null);
            builder.setSingleChoiceItems(R.array.title_array_speed, select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setSpeed(SPEED_TABLE[which]);
                    // Picking 1.0 leaves the stored fast-forward speed alone. Picking, say, 4.0
                    // makes mFFSpeed 4.0, saves it to preferences, and the fast-forward key then
                    // switches between 1.0 and 4.0.
                    if (SPEED_TABLE[which] != 1.0f) {
                        mFFSpeed = SPEED_TABLE[which];
                        EmuPreferences.setFloat(EmuActivity.this, R.string.pref_key_other_ff_speed2, mFFSpeed);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Saves the view's current picture, as JPEG at quality 80 when jpg is set or as PNG otherwise.
     * It returns false if the view has no bitmap or opening or writing the file throws. The stream
     * is closed and the bitmap recycled before returning.
     */
    protected boolean saveScreenShotFile(String path, boolean jpg) {
        boolean success = false;
        Bitmap bitmap = mView.createScreenBitmap();
        if (bitmap == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(path);
            if (jpg) {
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } catch (Exception e) {
                }
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            fos.flush();
            success = true;
        } catch (Exception e) {
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
        bitmap.recycle();
        return success;
    }

    /**
     * Tells the media scanner about a new file so it shows up in media apps; the type is always
     * PNG because saveScreenshot writes PNG.
     */
    protected void registerScreenShotFile(String path) {
        String[] path_array = {path};
        String[] type_array = {"image/png"};
        MediaScannerConnection.scanFile(getApplicationContext(), path_array, type_array, null);
    }

    protected void saveScreenshot() {
        if (GbaEngine.isOpened()) {
            // mkdir creates only the last directory level, so this relies on the app files
            // directory already existing.
            String dir = getFilesDir() + SCREENSHOTDIR;
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                if (!dirFile.mkdir()) {
                    Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Use the first free file name "<rom>-<n>.png".
            int index = 1;
            // Ends at the first free index. For example, with "<rom>-1.png" and "<rom>-2.png"
            // already present the picture is written as "<rom>-3.png". The loop breaks after one
            // attempt whether or not the write succeeds.
            while (true) {
                String fileName = GbaEngine.getROMName() + "-" + index + ".png";
                File file = new File(dir + "/" + fileName);
                if (!file.exists()) {
                    if (saveScreenShotFile(dir + "/" + fileName, false)) {
                        registerScreenShotFile(dir + "/" + fileName);
                        String messageTemplate = getString(R.string.msg_main_format_save_screenshot);
                        Toast.makeText(this, String.format(messageTemplate, fileName), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.msg_main_error_screenshot), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                index++;
            }
        }
    }

    /**
     * Requests an interstitial with an empty callback on every return from a child screen, then
     * sends the result to the handler for its request code: 1 preferences, 2 and 3 state list, 4
     * cheats.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AdsUtils.showInterstitialAd(true, this, () -> {});
        if (requestCode == 1) {
            onPreferencesActivityResult();
            return;
        } else if ((requestCode == 2) || (requestCode == 3)) {
            onStateListActivityResult(requestCode, resultCode, data);
            return;
        } else if (requestCode == 4) {
            onCheatListActivityResult();
            return;
        }
    }

    /**
     * A missing "state_id" extra reads as -100, the value both state handlers treat as "nothing
     * chosen". Nothing happens if the screen was cancelled or the ROM has been closed.
     */
    protected void onStateListActivityResult(int requestCode, int resultCode, Intent data) {
        if ((resultCode == Activity.RESULT_OK) && GbaEngine.isOpened()) {
            String stateName = data.getStringExtra("state_name");
            int stateId = data.getIntExtra("state_id", -100);
            if (stateId != -100) {
                if (requestCode == 2) {
                    onLoadState(stateName, stateId);
                } else if (requestCode == 3) {
                    onSaveState(stateName, stateId);
                }
            }
        }
    }

    protected void onCheatListActivityResult() {
    }

    protected void onSaveState(String stateName, int stateId) {
        // Id -1 is the previous auto state, which onLoadState treats as load-only, so it is never
        // saved over.
        if ((stateId == -100) || (stateId == -1)) {
            return;
        }
        Toast toast;
        String saveStatePath, saveStateBitmapPath;
        saveStatePath = SaveFileName.getSaveStatePath(EmuEngine.getROMFullPath(), stateId);
        saveStateBitmapPath = SaveFileName.getSaveStateBitmapPath(EmuEngine.getROMFullPath(), stateId);
        // The state is written first, and its thumbnail only if that succeeds, as a JPEG beside
        // it, so the list can show a preview.
        if (saveState(saveStatePath)) {
            saveScreenShotFile(saveStateBitmapPath, true);
            toast = Toast.makeText(this, getString(R.string.msg_format_state_save), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        } else {
            String messageTemplate = getString(R.string.msg_format_state_save_error);
            toast = Toast.makeText(this, String.format(messageTemplate, stateName), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    /**
     * Loading the undo state (-2) does not save a new undo state first, because that would
     * overwrite the state being loaded. Any other load saves the current game as the undo state,
     * so the load can be reverted.
     */
    protected void onLoadState(String stateName, int stateId) {
        if (stateId == -100) {
            return;
        }
        String loadStatePath;
        if (stateId == -2) {
            // Undo save state.
            loadStatePath = SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath());
        } else if (stateId == -1) {
            // Prev auto save state.
            loadStatePath = SaveFileName.getPrevAutoSaveStatePath(EmuEngine.getROMFullPath());
            saveUndoState();
        } else {
            // Save state selected by user.
            loadStatePath = SaveFileName.getSaveStatePath(EmuEngine.getROMFullPath(), stateId);
            saveUndoState();
        }
        if (!loadState(loadStatePath)) {
            String messageTemplate = getString(R.string.msg_format_state_load_error);
            Toast toast = Toast.makeText(this, String.format(messageTemplate, stateName), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 0);
            toast.show();
        }
    }

    /**
     * Reads the display metrics again, because rotation or a window resize changes them, and tears
     * down the view's state before the layout is rebuilt around the new density.
     */
    protected void initLayout() {
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mView.uninit();
        mLayout.init(mDisplayMetrics.density);
        mView.init(this);
    }

    protected void uninitLayout() {
        mView.uninit();
        mLayout.uninit();
    }

    /**
     * A forced update always rebuilds the layout. Otherwise it returns early when the frame is
     * unchanged, and an exception from the change check counts as changed.
     */
    protected void updateLayout(boolean forceUpdate) {
        if (!forceUpdate) {
            try {
                if (!mLayout.isLayoutChanged(mFrame)) {
                    return;
                }
            } catch (Exception e) {
            }
        }
        mLayout.updateLayout(this, mFrame.getWidth(), mFrame.getHeight());
        mView.updateLayout();
        mFrameSkipHelper.updateLayout();
        updateMenuAnchor();
        // While paused no frames are drawn, so a redraw message is posted to fill the resized
        // view.
        if (mPaused) {
            mHandler.sendEmptyMessage(4);
        }
        // Open menus are closed because their anchor may have moved with the new layout.
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
        closeOptionsMenu();
    }

    /**
     * Moves the anchor away from the right edge by the navigation bar's width when that bar sits
     * on the right and is hidden over the content, so a popup menu opened there is not covered by
     * it.
     */
    protected void updateMenuAnchor() {
        int navBarWidth = EmuEnvironment.getNavigationBarWidth(this);
        boolean rightNavBar = EmuEnvironment.hasRightNavigationBar(this);
        FrameLayout.LayoutParams params;
        // Removed and added again so repeated calls leave a single anchor in the frame with fresh
        // margins.
        mFrame.removeView(mLandMenuAnchor);
        params = new FrameLayout.LayoutParams(0, 0);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.rightMargin = (EmuEnvironment.isKitkatOrLater() && rightNavBar && mHideNavBar) ? navBarWidth : 0;
        mFrame.addView(mLandMenuAnchor, params);
    }

    /**
     * Finishes with a cancelled result when the ROM failed to open. Otherwise it loads preferences
     * and starts with turbo, LR toggle and second pad all off.
     */
    protected void initEmulation() {
        if (GbaEngine.isOpened()) {
            loadPreferences();
            mTurboKeyState = 0;
            setTurbo(0);
            mToggleLR = false;
            mView.setEnableToggleLR(mToggleLR);
            mPad2Enabled = false;
            mView.setPad2Enabled(mPad2Enabled);
        } else {
            finish(false);
        }
    }

    /**
     * Does nothing if the thread is already running, so repeated resumes are harmless. Preferences
     * are loaded first because the orientation, fullscreen and nav bar steps read the fields they
     * set.
     */
    protected void startEmulation() {
        if (GbaEngine.isOpened() && !mThread.isStarted()) {
            loadPreferences();
            setRequestedOrientation(mOrientation);
            initLayout();
            mAudio.init(this);
            mKeyPad.init(this);
            mFrameSkipHelper.init(this, mAudio);
            resetCheat();
            setFullscreen(true);
            hideNavBar(true);
            mView.reset();
            mView.setKeepScreenOn(true);
            // The thread is not started here: message 3 lays out the view and then starts it on
            // the UI thread, after the frame has its size.
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * The thread is stopped before save RAM and the auto state are written, so the engine is not
     * running a frame during the writes; the helpers are released afterwards.
     */
    protected void stopEmulation() {
        if (GbaEngine.isOpened() && mThread.isStarted()) {
            mThread.stop();
            flushSaveRAM();
            saveAutoState();
            uninitLayout();
            mCheat.uninit(true);
            mAudio.uninit();
            mKeyPad.uninit();
            mFrameSkipHelper.uninit();
            setFullscreen(false);
            hideNavBar(false);
            mView.setKeepScreenOn(false);
        }
    }

    /**
     * requestSyncThreadState returns only after the emulation thread takes the pause, or at once
     * if it is not alive. The engine is therefore idle when save RAM is flushed and the auto state
     * is written.
     */
    protected void pauseEmulation() {
        if (mThread != null && !mPaused) {
            requestSyncThreadState(true);
            mAudio.pause();
            flushSaveRAM();
            saveAutoState();
            hideNavBar(false);
            mView.setKeepScreenOn(false);
        }
    }

    /**
     * The screen, nav bar, audio and frame-skip pacing are all restored before the thread is
     * released, so the first new frame runs with them ready.
     */
    protected void resumeEmulation() {
        if (mThread != null && mPaused) {
            mView.setKeepScreenOn(true);
            hideNavBar(true);
            mAudio.resume();
            mFrameSkipHelper.reset();
            requestSyncThreadState(false);
        }
    }

    /**
     * Waiting releases the lock, so the emulation thread can enter syncThreadState, copy the
     * request into mPaused and notify. The wait has no timeout and depends on emulateFrame being
     * called again. A thread that is not alive cannot answer, so the state is set directly.
     */
    protected void requestSyncThreadState(boolean pause) {
        synchronized (mSyncThreadLock) {
            if (mThread.isAlive()) {
                // Wait until the emulation thread picks up the new state.
                try {
                    mRequestPause = pause;
                    mSyncThreadLock.wait();
                } catch (Exception e) {
                }
            } else {
                mRequestPause = pause;
                mPaused = mRequestPause;
            }
        }
    }

    /**
     * Called at the start of every frame on the emulation thread; it notifies only when the state
     * really changes, which is what a waiting requestSyncThreadState needs.
     */
    protected void syncThreadState() {
        synchronized (mSyncThreadLock) {
            if (mPaused != mRequestPause) {
                mPaused = mRequestPause;
                mSyncThreadLock.notify();
            }
        }
    }

    /**
     * The undo state is saved before anything is reset, so it holds the game as it was just before
     * the reset.
     */
    protected void resetEmulation() {
        saveUndoState();
        mView.reset();
        mAudio.reset();
        mKeyPad.reset();
        mFrameSkipHelper.reset();
        GbaEngine.reset();
    }

    /**
     * Cheats are reapplied only after a successful load, so a failed load leaves both game and
     * cheats unchanged.
     */
    protected boolean loadState(String path) {
        if (!GbaEngine.loadState(path)) {
            return false;
        }
        resetCheat();
        return true;
    }

    /**
     * Tries the engine save up to three times and returns true on the first success.
     */
    protected boolean saveState(String path) {
        for (int i = 0; i < 3; i++) {
            if (GbaEngine.saveState(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipped when no frame has run since the last write. The flag is cleared even if the save
     * fails, and EmulatorService.ACTION_SYNC is broadcast after each write.
     */
    protected void saveAutoState() {
        if (GbaEngine.isOpened() && mSaveAutoState) {
            saveState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
            saveScreenShotFile(SaveFileName.getAutoSaveBitmapPath(EmuEngine.getROMFullPath()), true);
            mSaveAutoState = false;
            Intent intent = new Intent();
            intent.setAction(EmulatorService.ACTION_SYNC);
            sendBroadcast(intent);
        }
    }

    /**
     * The result is ignored, so a missing or unreadable auto state just leaves the freshly opened
     * game as it is.
     */
    protected void loadAutoState() {
        loadState(SaveFileName.getAutoSaveStatePath(EmuEngine.getROMFullPath()));
    }

    /**
     * The undo state and its JPEG preview are written to the paths SaveFileName derives for this
     * context and ROM; deleteUndoState removes the same two files.
     */
    protected void saveUndoState() {
        saveState(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath()));
        saveScreenShotFile(SaveFileName.getUndoSaveStateBitmapPath(this, EmuEngine.getROMFullPath()), true);
    }

    protected void deleteUndoState() {
        new File(SaveFileName.getUndoSaveStatePath(this, EmuEngine.getROMFullPath())).delete();
        new File(SaveFileName.getUndoSaveStateBitmapPath(this, EmuEngine.getROMFullPath())).delete();
    }

    /**
     * Runs on the emulation thread, so the engine is bound to that thread, and its priority is set
     * to 6, just above Thread.NORM_PRIORITY.
     */
    @Override
    public void onEmuThreadStart() {
        GbaEngine.setEmulationThread();
        Thread.currentThread().setPriority(6);
    }

    /**
     * While paused the thread sleeps 10 ms and returns true without emulating, so it stays alive
     * for a later resume. A negative engine result returns false.
     */
    @Override
    public boolean emulateFrame() {
        syncThreadState();
        if (mPaused) {
            mFrameSkipHelper.sleep(10L);
            return true;
        }
        int ret = 0;
        mFrameSkipHelper.notifyStartFrame();
        // The virtual pad and the physical key pad are combined with OR, so a button is pressed if
        // either source holds it.
        ret = doFrame(mView.getKeyState() | mKeyPad.getKeyState());
        mFrameSkipHelper.notifyEndFrame(ret);
        if (ret < 0) {
            return false;
        }
        return true;
    }

    protected int doFrame(int keyState) {
        int ret = 0;
        ByteBuffer texBuf = null, virBuf = null;
        byte[] snd = null;
        int sndSize = 0;
        // A null texture or sound buffer tells the engine to skip that output, so skipped frames
        // cost no drawing or audio copy.
        if (mFrameSkipHelper.shouldDrawFrame()) {
            texBuf = mView.getTexBuf();
        }
        if (mAudio.isAvailable() && mFrameSkipHelper.shouldWriteAudio()) {
            snd = mAudio.getBuffer();
            virBuf = mAudio.getNativeBuffer();
            sndSize = mAudio.getBufferLen();
        }
        // The low-latency path hands the engine the audio's native ByteBuffer, while the other
        // path uses a byte array; both pass the same length.
        if (mAudio.isAudioLowLatency()) {
            ret = GbaEngine.doFrameDirect2(keyState, texBuf, virBuf, sndSize);
        } else {
            ret = GbaEngine.doFrameDirect(keyState, texBuf, snd, sndSize);
        }
        if (ret < 0) {
            // An engine result of -1 posts message -2, which shows the emulation error and
            // finishes the activity.
            if (ret == -100) {
                mHandler.sendEmptyMessage(-1);
                return ret;
            } else if (ret == -1) {
                mHandler.sendEmptyMessage(-2);
                return ret;
            }
        }
        // Bit 1: audio written, bit 0: video frame drawn.
        if (mFrameSkipHelper.shouldWriteAudio() && ((ret & 2) == 2)) {
            mAudio.write();
        }
        if ((ret & 1) == 1) {
            mView.requestDrawFrame();
        }
        ++mTotalFrames;
        // Marks the session as changed, so the next pause or stop writes a new auto state.
        mSaveAutoState = true;
        return ret;
    }

    /**
     * The clock and battery views show only when fullscreen is both requested and enabled in
     * preferences, and the clock preference is on; in every other case they are hidden.
     */
    protected void setFullscreen(boolean requested) {
        if (!requested) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mInfoViews.setVisibility(View.INVISIBLE);
        } else {
            if (mFullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mInfoViews.setVisibility(mShowClockBattery ? View.VISIBLE : View.INVISIBLE);
            } else {
                mInfoViews.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * On KitKat and later, a hide request uses sticky immersive mode only when both the
     * hide-navbar and fullscreen preferences are on. A show request restores the bar only when the
     * hide preference is off. Older versions use low-profile mode instead.
     */
    protected void hideNavBar(boolean requested) {
        if (EmuEnvironment.isKitkatOrLater()) {
            if (requested) {
                if (mHideNavBar && mFullscreen) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            } else if (!mHideNavBar) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } else {
            if (!requested) {
                mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                if (mFullscreen) {
                    mFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        }
    }

    /**
     * Sends the same turbo value to the key pad and the virtual pad in the view, so both input
     * paths agree.
     */
    public void setTurbo(int turbo) {
        mKeyPad.setTurbo(turbo);
        mView.setTurbo(turbo);
    }

    /**
     * A speed found in SPEED_TABLE also shows a toast with its title, replacing any toast still on
     * screen. A speed not in the table is still applied by the two calls after the loop, but with
     * no toast.
     */
    public void setSpeed(float speed) {
        for (int i = 0; i < SPEED_TABLE.length; i++) {
            if (speed == SPEED_TABLE[i]) {
                String[] title_array = getResources().getStringArray(R.array.title_array_speed);
                if (mSpeedToast != null) {
                    mSpeedToast.cancel();
                    mSpeedToast = null;
                }
                mSpeedToast = Toast.makeText(this, getString(R.string.menu_main_speed) + ": " + title_array[i], Toast.LENGTH_SHORT);
                mSpeedToast.setGravity(Gravity.TOP, 0, 0);
                mSpeedToast.show();
                mFrameSkipHelper.setSpeed(speed);
                mView.setSpeed(speed);
            }
        }
        mFrameSkipHelper.setSpeed(speed);
        mView.setSpeed(speed);
    }

    /**
     * Forces a layout update because showing or hiding the virtual pad changes how the screen area
     * is divided.
     */
    public void setVPadEnabled(boolean enabled) {
        mView.setVPadEnabled(enabled);
        updateLayout(true);
    }

    public void flushSaveRAM() {
        if (GbaEngine.isOpened()) {
            GbaEngine.flushSaveRAM();
        }
    }

    /**
     * Cheats are cleared first and then read again for the current ROM. A failure is only logged,
     * so a bad cheat file never stops the game.
     */
    protected void resetCheat() {
        mCheat.uninit(true);
        try {
            mCheat.init(EmuEngine.getROMFullPath(), mEnableCheat);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected static boolean getAutoLoadState(Context context) {
        return EmuPreferences.getBoolean(context, R.string.pref_key_other_auto_load_state, true);
    }

    /**
     * The fallbacks here match the defaults written by setDefaultPreferences, so both give the
     * same values when nothing is stored.
     */
    protected void loadPreferences() {
        mFullscreen = EmuPreferences.getBoolean(this, R.string.pref_key_other_fullscreen, true);
        mOrientation = EmuPreferences.getInt(this, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        mEnableCheat = EmuPreferences.getBoolean(this, R.string.pref_key_other_enable_cheat, true);
        mFFSpeed = EmuPreferences.getFloat(this, R.string.pref_key_other_ff_speed2, 2.0f);
        mAutoHideVPad = EmuPreferences.getBoolean(this, R.string.pref_key_input_auto_hide_vpad, true);
        mHideNavBar = EmuPreferences.getBoolean(this, R.string.pref_key_other_hide_navbar, true);
        mShowClockBattery = EmuPreferences.getBoolean(this, R.string.pref_key_other_clock_battery, true);
    }

    /**
     * Writes default values for this activity's own keys and then for each helper that keeps
     * preferences.
     */
    public static void setDefaultPreferences(Context context) {
        EmuPreferences.setDefBoolean(context, R.string.pref_key_other_fullscreen, true);
        EmuPreferences.setDefInt(context, R.string.pref_key_other_orientation, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        EmuPreferences.setDefBoolean(context, R.string.pref_key_other_auto_load_state, true);
        EmuPreferences.setDefBoolean(context, R.string.pref_key_other_enable_cheat, true);
        EmuPreferences.setDefFloat(context, R.string.pref_key_other_ff_speed2, 2.0f);
        EmuPreferences.setDefBoolean(context, R.string.pref_key_input_auto_hide_vpad, true);
        EmuPreferences.setDefBoolean(context, R.string.pref_key_other_hide_navbar, true);
        EmuPreferences.setDefBoolean(context, R.string.pref_key_other_clock_battery, true);
        EmuLayout.setDefaultPreferences(context);
        EmuView.setDefaultPreferences(context);
        EmuVirtualPad.setDefaultPreferences(context);
        EmuAudio.setDefaultPreferences(context);
        FrameSkipHelper.setDefaultPreferences(context);
    }

    /**
     * Quick save and quick load both use state id 0, labelled as slot 1.
     */
    protected void onKeyQuickSave() {
        onSaveState(getString(R.string.title_state_slot1), 0);
    }

    protected void onKeyQuickLoad() {
        onLoadState(getString(R.string.title_state_slot1), 0);
    }

    /**
     * Switches between normal speed and the stored fast-forward speed: from 1.0 it goes to
     * mFFSpeed, and from any other speed it goes back to 1.0.
     */
    protected void onKeyFastForward() {
        setSpeed(mFrameSkipHelper.getSpeed() == 1.0f ? mFFSpeed : 1.0f);
    }

    protected void showControllerDlg() {
    }

    /**
     * Pauses before showing anything; the popup's own item handling resumes nothing, so the game
     * stays paused until focus returns. When the view has no menu button, MenuKeyEventSender is
     * run instead of a popup.
     */
    protected void showPopupMenu() {
        View anchor = mView.getMenuButton();
        pauseEmulation();
        if (anchor == null) {
            new MenuKeyEventSender().execute();
        } else {
            if (mLayout.isLandscape()) {
                anchor = mLandMenuAnchor;
            }
            PopupMenu popupMenu = new PopupMenu(this, anchor);
            if (EmuEnvironment.isMarshmallowOrLater()) {
                popupMenu.setGravity(Gravity.RIGHT);
            }
            onPrepareOptionsMenu(popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    return onOptionsItemSelected(menuItem);
                }
            });
            // Kept only while shown, because the dismiss listener clears it, so updateLayout only
            // dismisses a popup that is actually open.
            mPopupMenu = popupMenu;
            mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    mPopupMenu = null;
                }
            });
            popupMenu.show();
        }
    }

    protected void onPreferencesActivityResult() {
    }

    /**
     * Runs only before the ROM opens. Each auto state file is paired by index with its "previous"
     * path: any old backup is deleted, the current file is moved there with up to three rename
     * tries, and both files are then passed to DataImporter.copyFile.
     */
    private void backupPrevSaveState(String path) {
        if (!GbaEngine.isOpened()) {
            ArrayList<String> srcList = SaveFileName.getAutoSaveStateFileList(path);
            ArrayList<String> destList = SaveFileName.getPrevAutoSaveStateFileList(path);
            for (int i = 0; i < srcList.size(); i++) {
                try {
                    File srcFile = new File(srcList.get(i));
                    if (srcFile.exists()) {
                        File destFile = new File(destList.get(i));
                        if (destFile.exists()) {
                            destFile.delete();
                        }
                        for (int j = 0; j < 3; j++) {
                            if (srcFile.renameTo(destFile)) {
                                break;
                            }
                        }
                        // An error on one file is swallowed so the other files are still
                        // processed; destList must have at least as many entries as srcList.
                        DataImporter.copyFile(destFile, srcFile);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Called on exit with save: the current auto state is kept, so the backup made at startup is
     * no longer needed.
     */
    protected void deletePrevSaveState() {
        if (GbaEngine.isOpened()) {
            ArrayList<String> pathList = SaveFileName.getPrevAutoSaveStateFileList(EmuEngine.getROMFullPath());
            for (int i = 0; i < pathList.size(); i++) {
                try {
                    File deleteFile = new File(pathList.get(i));
                    deleteFile.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The ROM path is read while the ROM is open, and emulation is stopped and the ROM closed
     * first, so the auto state is not written again after the rollback.
     */
    protected void rollbackPrevSaveState() {
        if (GbaEngine.isOpened()) {
            String path = EmuEngine.getROMFullPath();
            stopEmulation();
            closeROM();
            ArrayList<String> srcList = SaveFileName.getPrevAutoSaveStateFileList(path);
            ArrayList<String> destList = SaveFileName.getAutoSaveStateFileList(path);
            for (int i = 0; i < srcList.size(); i++) {
                try {
                    File srcFile = new File(srcList.get(i));
                    File destFile = new File(destList.get(i));
                    if (destFile.exists()) {
                        // Each current auto state file is deleted, with up to three tries, so the
                        // rename that moves its backup into place has a free target path.
                        for (int j = 0; j < 3; j++) {
                            if (destFile.delete()) {
                                break;
                            }
                        }
                    }
                    if (srcFile.exists()) {
                        for (int j = 0; j < 3; j++) {
                            if (srcFile.renameTo(destFile)) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Despite their names, h holds whole minutes and m whole seconds. For example, 250000 frames
     * gives 1 hour, 34000 frames left, 9 minutes and 1600 frames, 26 seconds, so "1:09:26". With
     * 34000 frames the result is "9:26".
     */
    protected String getPlayTime() {
        // 216000 frames per hour at 60 frames per second.
        long t, h, m, s;
        t = mTotalFrames;
        h = ((t % 216000L) / 3600);
        m = (((t % 216000L) % 3600) / 60);
        if ((t / 216000L) > 0) {
            return String.format("%1$d:%2$02d:%3$02d", t / 216000L, h, m);
        } else {
            return String.format("%1$d:%2$02d", h, m);
        }
    }
}

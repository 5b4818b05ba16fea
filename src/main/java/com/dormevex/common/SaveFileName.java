/*
 * Works out where each ROM's save data lives: battery saves, clock files, cheats, ten numbered
 * save states with thumbnails, an auto-save state, backup copies and undo files. Each path starts
 * from GbaEngine.getROMSaveBasePath(romPath). When redirection is on, only the file name is kept
 * and placed in one of four folders under the app's files directory, chosen by a type number;
 * otherwise the base path is used as given. init must run first, because it loads the redirect
 * flag from default shared preferences and sets the folder paths. Before init the flag is true
 * while the folders are null, so redirected paths come back null.
 */
package com.dormevex.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dormevex.engine.GbaEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SaveFileName {
    // 3=.jga .jsa, 1=.jg0 .js0, 2=.cht, 0=.sav .rtc
    private static boolean mRedirectDir = true;

    private static String mSaveDir;

    private static String mStateDir;

    private static String mCheatDir;

    private static String mAutoStateDir;

    /**
     * The app's files directory, set by init; makeDirs puts the emulators folder and its .nomedia
     * marker directly under it.
     */
    private static String mFolderPath;

    private static final String PREF_REDIRECTDIR = "SaveFileName_RedirectDir";

    /**
     * Maps the type numbers used by the path builders to a folder; any other number, or a folder
     * not yet set by init, yields null.
     */
    private static String getDir(int type) {
        switch (type) {
        case 0:
            return mSaveDir;
        case 1:
            return mStateDir;
        case 2:
            return mCheatDir;
        case 3:
            return mAutoStateDir;
        }
        return null;
    }

    /**
     * Creates the emulators folder and a .nomedia file inside it, so Android media scanners skip
     * its contents, then creates each folder that init has set.
     */
    static void makeDirs() {
        String basePath = mFolderPath + "/emulators/";

        File baseDir = new File(basePath);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        try {
            File noMediaFile = new File(basePath + ".nomedia");
            // createNewFile just returns false when the marker already exists, so repeated calls
            // leave it alone.
            noMediaFile.createNewFile();
        } catch (IOException e) {
            // nop
        }

        if (mSaveDir != null) {
            File f = new File(mSaveDir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (mStateDir != null) {
            File f = new File(mStateDir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (mCheatDir != null) {
            File f = new File(mCheatDir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
        if (mAutoStateDir != null) {
            File f = new File(mAutoStateDir);
            if (!f.exists()) {
                f.mkdirs();
            }
        }
    }

    static boolean isRedirectDir() {
        return mRedirectDir;
    }

    public static void init(Context context) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        mRedirectDir = pref.getBoolean(PREF_REDIRECTDIR, true);

        mFolderPath = context.getFilesDir().toString();
        // Every folder ends in a slash so that redirectDir can append a bare file name.
        mSaveDir = mFolderPath + "/emulators/GBA/save/";
        mStateDir = mFolderPath + "/emulators/GBA/state/";
        mCheatDir = mFolderPath + "/emulators/GBA/cheat/";
        mAutoStateDir = mFolderPath + "/emulators/GBA/autostate/";

        // Folders are only created when redirection is on; turning it on later through
        // setRedirectDir does not create them.
        if (mRedirectDir) {
            makeDirs();
        }
    }

    /**
     * Stores the choice and changes the in-memory flag, so paths built afterwards follow the new
     * setting at once.
     */
    static void setRedirectDir(Context context, boolean redirect) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(PREF_REDIRECTDIR, redirect).apply();

        mRedirectDir = redirect;
    }

    static void setDefRedirectDir(Context context, boolean kitkatDefault) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Runs only while no choice has been stored. After the first call the key exists, so the
        // default is never reapplied and the notice dialog is shown at most once.
        if (pref.contains(PREF_REDIRECTDIR)) {
            return;
        }

        pref.edit().putBoolean(PREF_REDIRECTDIR, kitkatDefault).apply();
        mRedirectDir = kitkatDefault;

        // show dialog
        SaveDataActivity.showKitkatUpdateNoticeDlg(context);

    }

    /**
     * With redirection on, copies a battery save and clock file lying beside the ROM into the
     * save folder, unless the save folder already has its own.
     */
    static void importSaveFile(String path) {
        if (!mRedirectDir) {
            return;
        }
        // Index 0 pairs the .sav files and index 1 the .rtc files; sources are built with
        // redirection off, so they are the files beside the ROM.
        String[] srcPaths = {getSaveFilePathInternal(path, false), getRtcFilePathInternal(path, false)};
        String[] destPaths = {getSaveFilePath(path), getRtcFilePath(path)};
        for (int i = 0; i < srcPaths.length; i++) {
            File src = new File(srcPaths[i]);
            File dest = new File(destPaths[i]);
            // An existing file in the save folder is never overwritten, and a failed copy is
            // skipped without any message.
            if (src.exists() && !dest.exists()) {
                try {
                    DataImporter.copyFile(src, dest);
                } catch (IOException e) {
                    // nop
                }
            }
        }
    }

    static String getAutoSaveStatePath(String romPath) {
        return getAutoSaveStatePathInternal(romPath, mRedirectDir);

    }

    static String getAutoSaveBitmapPath(String romPath) {
        return getAutoSaveBitmapPathInternal(romPath, mRedirectDir);
    }

    static String getSaveStatePath(String romPath, int slot) {
        return getSaveStatePathInternal(romPath, slot, mRedirectDir);
    }

    static String getSaveStateBitmapPath(String romPath, int slot) {
        return getSaveStateBitmapPathInternal(romPath, slot, mRedirectDir);
    }

    static String getSaveFilePath(String romPath) {
        return getSaveFilePathInternal(romPath, mRedirectDir);
    }

    static String getRtcFilePath(String romPath) {
        return getRtcFilePathInternal(romPath, mRedirectDir);
    }

    static String getCheatFilePath(String romPath) {
        return getCheatFilePathInternal(romPath, mRedirectDir);
    }

    /**
     * Null when redirection is off, since saves are then placed beside each ROM rather than in one
     * folder.
     */
    static String getCurrentSaveDir() {
        if (mRedirectDir) {
            return mSaveDir;
        }
        return null;
    }

    private static String getROMSaveBasePath(String romPath, int type, boolean redirectDir) {
        String romSaveBasePath = GbaEngine.getROMSaveBasePath(romPath);
        if (redirectDir) {
            romSaveBasePath = redirectDir(romSaveBasePath, type);
        }
        return romSaveBasePath;
    }

    /**
     * Keeps the text after the last slash and prefixes the type's folder. For example, base
     * /sdcard/roms/Game with type 0 becomes the save folder plus Game, and the caller then appends
     * .sav.
     */
    private static String redirectDir(String baseRomSavePath, int type) {
        if (baseRomSavePath == null) {
            return null;
        }
        String dir = getDir(type);
        if (dir == null) {
            return null;
        }
        return dir + getName(baseRomSavePath);

    }

    static ArrayList<String> createSaveFileList(String romPath) {
        return createSaveFileList(romPath, mRedirectDir);
    }

    /**
     * Builds 25 paths in this order: auto-save state, its thumbnail, cheat, battery save, clock
     * file, then a state and a thumbnail for each of slots 0 to 9. Entries can be null when a base
     * path cannot be formed.
     */
    static ArrayList<String> createSaveFileList(String romPath, boolean redirect) {
        if (romPath == null) {
            return null;
        }

        ArrayList<String> fileList = new ArrayList<String>();

        fileList.add(getAutoSaveStatePathInternal(romPath, redirect));
        fileList.add(getAutoSaveBitmapPathInternal(romPath, redirect));

        fileList.add(getCheatFilePathInternal(romPath, redirect));

        fileList.add(getSaveFilePathInternal(romPath, redirect));
        fileList.add(getRtcFilePathInternal(romPath, redirect));

        for (int i = 0; i < 10; i++) {
            fileList.add(getSaveStatePathInternal(romPath, i, redirect));
            fileList.add(getSaveStateBitmapPathInternal(romPath, i, redirect));
        }
        if (fileList.size() == 0) {
            fileList = null;
        }
        return fileList;
    }

    private static String getAutoSaveStatePathInternal(String romPath, boolean redirectDir) {
        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath, 3, redirectDir);
        if (base == null) {
            return null;
        }
        return base + ".jga";
    }

    private static String getAutoSaveBitmapPathInternal(String romPath, boolean redirectDir) {
        if (romPath == null) {
            return null;
        }

        String base = getROMSaveBasePath(romPath, 3, redirectDir);
        if (base == null) {
            return null;
        }
        return base + ".jsa";
    }

    private static String getSaveStatePathInternal(String romPath, int slot,
            boolean redirectDir) {

        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath, 1, redirectDir);
        if (base == null) {
            return null;
        }
        // The slot is appended in decimal, so slot 3 gives .jg3.
        return base + ".jg" + slot;
    }

    private static String getSaveStateBitmapPathInternal(String romPath, int slot,
            boolean redirectDir) {
        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath, 1, redirectDir);
        if (base == null) {
            return null;
        }
        return base + ".js" + slot;
    }

    private static String getSaveFilePathInternal(String romPath, boolean redirectDir) {
        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath, 0, redirectDir);
        if (base == null) {
            return null;
        }
        return base + ".sav";
    }

    private static String getRtcFilePathInternal(String romPath, boolean redirectDir) {
        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath, 0, redirectDir);
        if (base == null) {
            return null;
        }
        return base + ".rtc";
    }

    private static String getCheatFilePathInternal(String romPath, boolean redirectDir) {
        if (romPath == null) {
            return null;
        }
        String base = getROMSaveBasePath(romPath, 2, redirectDir);
        if (base == null) {
            return null;
        }
        return base + ".cht";
    }

    static ArrayList<String> getAutoSaveStateFileList(String romPath) {
        ArrayList<String> fileList = new ArrayList<String>();

        fileList.add(getAutoSaveStatePath(romPath));
        fileList.add(getAutoSaveBitmapPath(romPath));
        fileList.add(getSaveFilePath(romPath));
        fileList.add(getRtcFilePath(romPath));
        return fileList;

    }

    /**
     * Appends the digit 0 to each current auto-save path, so Game.jga becomes Game.jga0. These
     * files sit in the same folders as the live ones, and the order matches
     * getAutoSaveStateFileList.
     */
    static ArrayList<String> getPrevAutoSaveStateFileList(String romPath) {
        ArrayList<String> fileList = new ArrayList<String>();

        fileList.add(getAutoSaveStatePath(romPath) + 0);
        fileList.add(getAutoSaveBitmapPath(romPath) + 0);
        fileList.add(getSaveFilePath(romPath) + 0);
        fileList.add(getRtcFilePath(romPath) + 0);
        return fileList;
    }

    static String getPrevAutoSaveStatePath(String romPath) {
        // Index 0 is the state file; the bitmap getter below uses index 1.
        return getPrevAutoSaveStateFileList(romPath).get(0);
    }

    static String getPrevAutoSaveBitmapPath(String romPath) {
        return getPrevAutoSaveStateFileList(romPath).get(1);
    }

    /**
     * Undo files go to the app cache directory under the ROM's base name only, whatever the
     * redirect setting.
     */
    static String getUndoSaveStatePath(Context context, String romPath) {
        String base = GbaEngine.getROMSaveBasePath(romPath);
        String name = getName(base);
        return context.getCacheDir() + "/" + name + ".undo.jga";
    }

    static String getUndoSaveStateBitmapPath(Context context, String romPath) {
        String base = GbaEngine.getROMSaveBasePath(romPath);
        String name = getName(base);
        return context.getCacheDir() + "/" + name + ".undo.jsa";
    }

    /**
     * Returns the text after the last '/', or the whole string when there is none; a path ending
     * in '/' gives an empty name.
     */
    private static String getName(String path) {
        int i = path.lastIndexOf('/');
        if (i == -1) {
            return path;
        }
        return path.substring(i + 1, path.length());
    }

}

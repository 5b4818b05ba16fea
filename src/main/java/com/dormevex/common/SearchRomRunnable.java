/*
 * Walks the folder tree depth first from a root, adding the path of each file whose name ends in a
 * ROM extension to a list owned by the caller, and posts progress through the handler. The walk
 * runs on whatever thread calls run(). Other threads stop it through mCancel and read the folder
 * being scanned through mSearchPath; both are volatile for that reason. The list is filled with no
 * locking.
 */
package com.dormevex.common;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Walks the folder tree from a root and collects every ROM file. Sends message 2 for each folder
 * it reads and 1 when done, cancelled or not.
 */
public class SearchRomRunnable implements Runnable {
    private static final String[] ROM_EXTS = {".gba", ".agb", ".bin", ".zip"};

    /**
     * Checked before each folder and each entry, so a cancel takes effect at the next check, and
     * run() still sends the done message afterwards.
     */
    public volatile boolean mCancel = false;
    public volatile String mSearchPath = "";

    private final String mRootDir;
    private final Handler mHandler;
    private final ArrayList<String> mPathList;

    public SearchRomRunnable(String rootDir, Handler handler, ArrayList<String> pathList) {
        mRootDir = rootDir;
        mHandler = handler;
        mPathList = pathList;
    }

    @Override
    public void run() {
        searchDir(new File(mRootDir));
        mHandler.sendEmptyMessage(1);
    }

    private void searchDir(File dir) {
        if (mCancel) {
            return;
        }
        // Set before message 2 so the handler can read this folder's path, though by the time it
        // runs a later folder may already have replaced it.
        mSearchPath = dir.getPath();
        mHandler.sendEmptyMessage(2);
        File[] files = EmuEnvironment.listFiles(dir, null);
        // A null listing ends this branch quietly, so that folder adds nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (mCancel) {
                return;
            }
            if (file.isDirectory()) {
                searchDir(file);
            } else if (isRomFile(file.getName())) {
                mPathList.add(file.getPath());
            }
        }
    }

    private static boolean isRomFile(String name) {
        // Lowered with Locale.US so case never matters and the device locale cannot change the
        // letters; "Game.GBA" becomes "game.gba" and matches ".gba".
        String lower = name.toLowerCase(Locale.US);
        for (String ext : ROM_EXTS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}

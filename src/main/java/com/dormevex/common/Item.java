package com.dormevex.common;

import com.tonyodev.fetch2.Download;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One game in the list: a local ROM file, or a remote one (read by Gson from the "remoteGames"
 * list) whose path is the download address. Only name and path are stored in that list.
 */
public class Item {
    private static final String REMOTE_SUFFIX = "\n (Need Downloading)";
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private String name;
    private String path;

    /**
     * Also the download identifier, so it is fixed when the item is made.
     */
    private transient int mId = sNextId.getAndIncrement();
    private transient boolean mRemote = false;
    private transient long mSize = -1;
    private transient long mLastPlayed = -1;
    private transient Download mDownload;

    /**
     * Used by Gson, so the id is assigned for remote items too.
     */
    private Item() {
    }

    Item(String romPath) {
        update(romPath);
    }

    public int getId() {
        return mId;
    }

    /**
     * A remote item's name carries the "Need Downloading" suffix, which the list replaces with
     * the download status.
     */
    public String getName() {
        return mRemote ? name + REMOTE_SUFFIX : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameExt() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getDir() {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        update();
    }

    public long getSize() {
        return mSize;
    }

    /**
     * The time the auto state was last written, -1 when never played.
     */
    public long getLastPlayed() {
        return mLastPlayed;
    }

    /**
     * Whole calendar days from the last play to today; -1 when never played.
     */
    public int getLastPlayedDay() {
        if (mLastPlayed == -1) {
            return -1;
        }
        Calendar played = Calendar.getInstance();
        played.setTimeInMillis(mLastPlayed);
        Calendar today = Calendar.getInstance();
        for (Calendar c : new Calendar[]{played, today}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        // Rounding absorbs the hour a daylight saving change adds or removes.
        return (int) Math.round((today.getTimeInMillis() - played.getTimeInMillis()) / 86400000.0);
    }

    public boolean isRemote() {
        return mRemote;
    }

    public void setRemote(boolean remote) {
        mRemote = remote;
    }

    public Download getDownload() {
        return mDownload;
    }

    public void setDownload(Download download) {
        mDownload = download;
    }

    /**
     * Re-reads the file size and the auto state time.
     */
    public void update() {
        File file = new File(path);
        mSize = file.exists() ? file.length() : -1;
        File state = new File(SaveFileName.getAutoSaveStatePath(path));
        mLastPlayed = state.exists() ? state.lastModified() : -1;
    }

    /**
     * Points the item at a renamed file; the name follows the new file name.
     */
    public void update(String newPath) {
        String nameExt = newPath.substring(newPath.lastIndexOf('/') + 1);
        int dot = nameExt.lastIndexOf('.');
        name = dot == -1 ? nameExt : nameExt.substring(0, dot);
        setPath(newPath);
    }
}

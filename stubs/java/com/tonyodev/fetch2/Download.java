// Replacement for the download library: a snapshot of one download's state.
package com.tonyodev.fetch2;

public class Download {
    private final int mId;
    private final long mIdentifier;
    private final Status mStatus;
    private final int mProgress;

    public Download(int id, long identifier, Status status, int progress) {
        mId = id;
        mIdentifier = identifier;
        mStatus = status;
        mProgress = progress;
    }

    public int getId() {
        return mId;
    }

    public long getIdentifier() {
        return mIdentifier;
    }

    public Status getStatus() {
        return mStatus;
    }

    /** Percent done, -1 while the size is unknown. */
    public int getProgress() {
        return mProgress;
    }
}

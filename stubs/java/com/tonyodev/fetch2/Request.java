// Replacement for the download library: a URL to fetch into a file.
package com.tonyodev.fetch2;

public class Request {
    private final String mUrl;
    private final String mFile;
    private long mIdentifier;

    public Request(String url, String file) {
        mUrl = url;
        mFile = file;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getFile() {
        return mFile;
    }

    /** Downloads run first come, first served: the priority is not used. */
    public void setPriority(Priority priority) {
    }

    /** Any connected network is used. */
    public void setNetworkType(NetworkType networkType) {
    }

    public long getIdentifier() {
        return mIdentifier;
    }

    public void setIdentifier(long identifier) {
        mIdentifier = identifier;
    }
}

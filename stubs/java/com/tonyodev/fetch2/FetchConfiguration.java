// Replacement for the download library: how many downloads a Fetch runs at once.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

public class FetchConfiguration {
    final int mConcurrentLimit;

    private FetchConfiguration(int concurrentLimit) {
        mConcurrentLimit = concurrentLimit;
    }

    public static class Builder {
        private int mConcurrentLimit = 1;

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            mConcurrentLimit = limit;
            return this;
        }

        /** Transfers always use HttpURLConnection. */
        public Builder setHttpDownloader(Downloader downloader) {
            return this;
        }

        /** Downloads are kept in memory only, so there is nothing to keep apart by namespace. */
        public Builder setNamespace(String namespace) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(mConcurrentLimit);
        }
    }
}

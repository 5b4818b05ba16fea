// Replacement for the download library: the downloader kind a configuration is given.
package com.tonyodev.fetch2core;

public interface Downloader {
    enum FileDownloaderType {
        SEQUENTIAL, PARALLEL
    }
}

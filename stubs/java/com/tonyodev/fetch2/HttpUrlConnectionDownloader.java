// Replacement for the download library: marks HttpURLConnection transfers, the only kind Fetch makes.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

public class HttpUrlConnectionDownloader implements Downloader {
    public HttpUrlConnectionDownloader(Downloader.FileDownloaderType fileDownloaderType) {
    }
}

package com.custom.service;

import com.custom.model.Config;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Downloads the remote config off the main thread and reports it on the main thread.
 */
public class FetchConfig {

    public interface FetchConfigAction {
        void onSuccess(Config config);

        void onFailed();
    }

    private final String mUrl;
    private Disposable mDisposable;

    /**
     * The action is the one requestData is then given; only requestData's is called.
     */
    public FetchConfig(String url, FetchConfigAction action) {
        mUrl = url;
    }

    /**
     * Any error (no connection, HTTP error status, bad or empty JSON) ends in onFailed.
     */
    public void requestData(FetchConfigAction action) {
        mDisposable = Single.fromCallable(() -> new Gson().fromJson(download(), Config.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(action::onSuccess, throwable -> action.onFailed());
    }

    public void safelyDispose() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    private String download() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

// Replacement for the download library: runs HTTP downloads on a thread pool and reports them on the main looper.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Fetch {

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    /** One download; status and progress change under the Fetch lock, a transfer runs under the task's own lock. */
    private static class Task {
        final Request mRequest;
        final int mId;
        volatile Status mStatus = Status.QUEUED;
        volatile int mProgress = 0;
        Future<?> mFuture;

        Task(Request request, int id) {
            mRequest = request;
            mId = id;
        }
    }

    private final ExecutorService mPool;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task> mTasks = new HashMap<>();
    private final List<Task> mHeld = new ArrayList<>();
    private final CopyOnWriteArraySet<FetchListener> mListeners = new CopyOnWriteArraySet<>();
    private boolean mFrozen = false;
    private volatile boolean mClosed = false;

    private Fetch(FetchConfiguration configuration) {
        mPool = Executors.newFixedThreadPool(configuration.mConcurrentLimit, runnable -> {
            Thread thread = new Thread(runnable, "fetch");
            thread.setDaemon(true);
            return thread;
        });
    }

    private interface Event {
        void send(FetchListener listener, Download download);
    }

    private void post(Task task, Event event) {
        final Download download = new Download(task.mId, task.mRequest.getIdentifier(), task.mStatus, task.mProgress);
        mMainHandler.post(() -> {
            if (mClosed) {
                return;
            }
            for (FetchListener listener : mListeners) {
                event.send(listener, download);
            }
        });
    }

    /** Starts the task on the pool, or holds it while frozen. Call with the Fetch lock held. */
    private void schedule(Task task) {
        if (mFrozen) {
            mHeld.add(task);
        } else {
            task.mFuture = mPool.submit(() -> run(task));
        }
    }

    public synchronized void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        final int id = (request.getUrl() + "|" + request.getFile()).hashCode();
        if (mTasks.containsKey(id)) {
            mMainHandler.post(() -> func2.call(Error.REQUEST_ALREADY_EXIST));
            return;
        }
        Task task = new Task(request, id);
        mTasks.put(id, task);
        mMainHandler.post(() -> func.call(request));
        post(task, (l, d) -> l.onQueued(d, false));
        schedule(task);
    }

    public synchronized void pause(int id) {
        Task task = mTasks.get(id);
        if (task != null && (task.mStatus == Status.QUEUED || task.mStatus == Status.DOWNLOADING)) {
            task.mStatus = Status.PAUSED;
            mHeld.remove(task);
            if (task.mFuture != null) task.mFuture.cancel(false);
            post(task, FetchListener::onPaused);
        }
    }

    public synchronized void resume(int id) {
        Task task = mTasks.get(id);
        if (task != null && task.mStatus == Status.PAUSED) {
            task.mStatus = Status.QUEUED;
            post(task, FetchListener::onResumed);
            schedule(task);
        }
    }

    public synchronized void retry(int id) {
        Task task = mTasks.get(id);
        if (task != null && task.mStatus == Status.FAILED) {
            task.mStatus = Status.QUEUED;
            task.mProgress = 0;
            post(task, (l, d) -> l.onQueued(d, false));
            schedule(task);
        }
    }

    public synchronized void remove(int id) {
        Task task = mTasks.remove(id);
        if (task != null) {
            task.mStatus = Status.REMOVED;
            mHeld.remove(task);
            if (task.mFuture != null) task.mFuture.cancel(false);
            post(task, FetchListener::onRemoved);
        }
    }

    /**
     * Unlike Fetch, which stops active downloads when it is frozen, this only holds tasks that
     * have not started yet; transfers already running keep going.
     */
    public synchronized void freeze() {
        mFrozen = true;
    }

    public synchronized void unfreeze() {
        mFrozen = false;
        for (Task task : mHeld) {
            schedule(task);
        }
        mHeld.clear();
    }

    public void addListener(FetchListener listener) {
        mListeners.add(listener);
    }

    public void close() {
        mClosed = true;
        mPool.shutdownNow();
    }

    /** Whether the transfer may go on: a pause, remove or close changes this. */
    private boolean isActive(Task task) {
        return task.mStatus == Status.DOWNLOADING && !mClosed;
    }

    private void run(Task task) {
        // A task paused and resumed quickly may have an old transfer still stopping; they take turns.
        synchronized (task) {
            synchronized (this) {
                if (task.mStatus != Status.QUEUED || mClosed) {
                    return;
                }
                if (mFrozen) {
                    mHeld.add(task);
                    return;
                }
                task.mStatus = Status.DOWNLOADING;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(task.mRequest.getUrl()).openConnection();
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    fail(task, code == HttpURLConnection.HTTP_NOT_FOUND ? Error.HTTP_NOT_FOUND : Error.REQUEST_NOT_SUCCESSFUL,
                            new IOException("HTTP " + code));
                    return;
                }
                long total = connection.getContentLengthLong();
                File file = new File(task.mRequest.getFile());
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                long start = System.currentTimeMillis();
                long done = 0;
                int lastProgress = Integer.MIN_VALUE;
                byte[] buf = new byte[16384];
                // Each run requests the whole URL and truncates the file, so a resumed download
                // starts again from zero bytes, unlike Fetch, which continues a paused download
                // from the bytes already written where the server allows it.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while (isActive(task) && (n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        task.mProgress = total > 0 ? (int) (done * 100 / total) : -1;
                        if (task.mProgress != lastProgress) {
                            lastProgress = task.mProgress;
                            long bytesPerSec = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
                            long eta = total > 0 && bytesPerSec > 0 ? (total - done) * 1000 / bytesPerSec : -1;
                            post(task, (l, d) -> l.onProgress(d, eta, bytesPerSec));
                        }
                    }
                }
                synchronized (this) {
                    if (isActive(task)) {
                        task.mStatus = Status.COMPLETED;
                        task.mProgress = 100;
                        post(task, FetchListener::onCompleted);
                    }
                }
            } catch (IOException e) {
                fail(task, Error.UNKNOWN, e);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
    }

    private synchronized void fail(Task task, Error error, Throwable throwable) {
        if (isActive(task)) {
            task.mStatus = Status.FAILED;
            post(task, (l, d) -> l.onError(d, error, throwable));
        }
    }
}

/*
 * Stand-in for okserver's DownloadTask (see OkDownload): streams a URL to a file in the download
 * folder on external storage, off the main thread; after a pause it goes on with a Range request.
 */
package com.lzy.okserver.download;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.OkDownload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask implements Runnable {
    /**
     * An unbounded cached pool, so every started task runs at once; okserver's own pool runs three
     * downloads at a time by default.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public Progress progress;
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final Object runLock = new Object();
    private Call call;

    public DownloadTask(String tag, GetRequest<File> request) {
        progress = new Progress();
        progress.tag = tag;
        progress.url = request.getUrl();
        // Names the file by the URL's last path segment only; okserver takes the name from the
        // answer's Content-Disposition header first.
        String name = Uri.parse(progress.url).getLastPathSegment();
        File folder = new File(Environment.getExternalStorageDirectory(), "download");
        progress.filePath = new File(folder, TextUtils.isEmpty(name) ? "download" : name).getAbsolutePath();
    }

    public DownloadTask(Progress progress) {
        this.progress = progress;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().replace(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        return this;
    }

    public synchronized void start() {
        // Starts without save() having been called, whereas okserver's start throws
        // IllegalStateException unless save() came first.
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            return;
        }
        progress.status = Progress.WAITING;
        post(l -> l.onStart(progress));
        executor.execute(this);
    }

    public synchronized void pause() {
        if (progress.status == Progress.WAITING || progress.status == Progress.LOADING) {
            progress.status = Progress.PAUSE;
            if (call != null) {
                call.cancel();
            }
            post(l -> l.onProgress(progress));
        }
    }

    public void remove() {
        remove(false);
    }

    public DownloadTask remove(boolean deleteFile) {
        pause();
        if (deleteFile) {
            new File(progress.filePath).delete();
        }
        OkDownload.getInstance().removeTask(progress.tag);
        DownloadManager.getInstance().delete(progress.tag);
        post(l -> l.onRemove(progress));
        return this;
    }

    /** Moves from WAITING to the given state, false where a pause came first. */
    private synchronized boolean advance(Call current, int status) {
        if (current.isCanceled() || progress.status != Progress.WAITING) {
            return false;
        }
        call = current;
        progress.status = status;
        return true;
    }

    /** One run at a time: a run that a pause cancelled ends before the next one begins. */
    @Override
    public void run() {
        synchronized (runLock) {
            File file = new File(progress.filePath);
            long start = progress.currentSize > 0 && file.exists() ? file.length() : 0;
            Request.Builder builder = new Request.Builder();
            if (start > 0) {
                builder.header("Range", "bytes=" + start + "-");
            }
            Call current = new GetRequest<File>(progress.url).newCall(builder);
            if (!advance(current, Progress.WAITING)) {
                return;
            }
            try (Response response = current.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                if (response.code() != 206) {
                    start = 0;
                }
                file.getParentFile().mkdirs();
                long length = response.body().contentLength();
                progress.totalSize = length < 0 ? -1 : start + length;
                progress.currentSize = start;
                if (!advance(current, Progress.LOADING)) {
                    return;
                }
                long began = System.currentTimeMillis();
                long lastPost = 0;
                try (InputStream in = response.body().byteStream();
                     FileOutputStream out = new FileOutputStream(file, start > 0)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        progress.currentSize += n;
                        long now = System.currentTimeMillis();
                        progress.speed = (progress.currentSize - start) * 1000 / Math.max(1, now - began);
                        progress.fraction = progress.totalSize > 0 ? (float) progress.currentSize / progress.totalSize : 0;
                        if (now - lastPost >= 200) {
                            lastPost = now;
                            post(l -> l.onProgress(progress));
                        }
                    }
                }
                synchronized (this) {
                    if (current.isCanceled()) {
                        return;
                    }
                    progress.totalSize = progress.currentSize;
                    progress.fraction = 1f;
                    progress.status = Progress.FINISH;
                }
                post(l -> l.onProgress(progress));
                post(l -> l.onFinish(file, progress));
            } catch (IOException e) {
                synchronized (this) {
                    if (current.isCanceled()) {
                        return;
                    }
                    progress.status = Progress.ERROR;
                }
                post(l -> l.onError(progress));
            }
        }
    }

    private void post(Consumer<DownloadListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DownloadListener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}

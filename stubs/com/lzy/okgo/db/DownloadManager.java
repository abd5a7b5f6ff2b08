/* Stand-in for OkGo's DownloadManager (see OkGo): the saved download tasks' Progress, kept in memory. */
package com.lzy.okgo.db;

import com.lzy.okgo.model.Progress;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();
    /**
     * Kept in memory only and lost with the process; okgo's DownloadManager keeps them in SQLite.
     */
    private final List<Progress> all = new ArrayList<>();

    public static DownloadManager getInstance() {
        return instance;
    }

    public synchronized void replace(Progress progress) {
        delete(progress.tag);
        all.add(progress);
    }

    public synchronized void delete(String tag) {
        all.removeIf(p -> p.tag.equals(tag));
    }

    public synchronized List<Progress> getAll() {
        return new ArrayList<>(all);
    }

    public synchronized List<Progress> getDownloading() {
        List<Progress> result = new ArrayList<>();
        for (Progress progress : all) {
            if (progress.status != Progress.FINISH) {
                result.add(progress);
            }
        }
        return result;
    }
}

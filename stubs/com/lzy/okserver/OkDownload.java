/*
 * Stand-in for OkDownload (com.lzy.net:okserver), which no registry serves: written from this
 * project's calls only. It keeps the download tasks by tag, in memory.
 */
package com.lzy.okserver;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OkDownload {
    private static final OkDownload instance = new OkDownload();
    private final Map<String, DownloadTask> taskMap = new ConcurrentHashMap<>();

    public static OkDownload getInstance() {
        return instance;
    }

    /** The task under this tag, made for the request where there is none. */
    public static DownloadTask request(String tag, GetRequest<File> request) {
        return instance.taskMap.computeIfAbsent(tag, t -> new DownloadTask(t, request));
    }

    /** Makes a task again for each saved Progress that has none. */
    public static void restore(List<Progress> progressList) {
        // Returns nothing here; okserver's restore returns the restored tasks as a list.
        for (Progress progress : progressList) {
            instance.taskMap.computeIfAbsent(progress.tag, t -> new DownloadTask(progress));
        }
    }

    public DownloadTask getTask(String tag) {
        return taskMap.get(tag);
    }

    public DownloadTask removeTask(String tag) {
        return taskMap.remove(tag);
    }
}

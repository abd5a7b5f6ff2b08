/*
 * Keeps a process-wide queue of UploadTask entries and sends them to an FTP server through
 * FTPUtils on CommonUtils' thread pool. addTask queues a task unless one with the same filePath is
 * already there. scanTask is meant to be called again and again; each call does at most one step:
 * start one waiting task, drop one finished or exhausted task, or reset failed ones for retry. It
 * does nothing while three uploads are running. UploadFile runs in the background and writes state
 * and errorCount back into the shared task, which the next scanTask reads.
 */
package obrivex.cn.basemodel.utils;

import android.text.TextUtils;

import obrivex.cn.basemodel.bean.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class FTPManager {
    public static FTPManager sFTPManager;
    /**
     * Shared by every caller; it stays null until the first accepted addTask creates it.
     */
    public static List<UploadTask> uploadTasks;
    //0 初始 1 上传中 2 上传成功 3 上传失败 4 上传超时
    private static final int STATE_INIT = 0;

    private static final int STATE_UPLOADING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_TIMEOUT = 4;

    private FTPManager() {
    }

    /**
     * Creates the instance on first use; it has no instance fields, so all real state lives in the
     * static list.
     */
    public static FTPManager getInstance() {
        if (sFTPManager == null) {
            sFTPManager = new FTPManager();
        }
        return sFTPManager;
    }

    /**
     * 添加上传任务
     *
     * @param task 任务参数
     */
    public void addTask(UploadTask task) {
        //判空
        if (TextUtils.isEmpty(task.filePath)) {
            return;
        }
        if (uploadTasks == null) {
            uploadTasks = new ArrayList<>();
        }
        //先判断是否已经存在该task
        for (int i = 0; i < uploadTasks.size(); i++) {
            // Duplicates are judged by the whole filePath string, so the same files listed in
            // another ";" order count as a new task.
            if ((uploadTasks.get(i).filePath).equals(task.filePath)) {
                return;
            }
        }
        //添加到上传任务列表中
        uploadTasks.add(task);
    }

    /**
     * 扫描任务列表
     */
    public void scanTask() {
        if (uploadTasks == null || uploadTasks.size() == 0) {
            return;
        }
        //先判断当前正在上传的文件个数，达到3个就直接返回，先完成这些任务
        int count = 0;
        for (int i = 0; i < uploadTasks.size(); i++) {
            if (uploadTasks.get(i).state == STATE_UPLOADING) {
                count++;
            }
        }
        // Caps concurrent uploads at three; further tasks wait for a later scan.
        if (count >= 3) {
            return;
        }

        // i only moves past tasks that stay queued, and every branch that starts an upload or
        // removes a task returns. For example, with states [3, 0] and errorCount 1 on the first,
        // the first is reset to 0 and skipped, then the second is started.
        for (int i = 0; i < uploadTasks.size(); ) {
            switch (uploadTasks.get(i).state) {
                case STATE_INIT:
                    //状态为初始时，更新并上报
                    uploadTasks.get(i).state = STATE_UPLOADING;
                    UploadFile(uploadTasks.get(i));
                    return;
                case STATE_SUCCESS:
                    //成功时，删除
                    uploadTasks.remove(i);
                    return;
                case STATE_FAILED:
                case STATE_TIMEOUT:
                    //失败次数达到3次就删除，否则恢复为初始状态
                    if (uploadTasks.get(i).errorCount >= 3) {
                        uploadTasks.remove(i);
                        return;
                    }
                    uploadTasks.get(i).state = STATE_INIT;
                    i++;
                    break;
                // Tasks still uploading are left alone.
                default:
                    i++;
                    break;
            }
        }
    }


    /**
     * 上传文件
     *
     * @param task 任务参数
     */
    public void UploadFile(UploadTask task) {
        final String url = task.url;
        final int port = task.port;
        final String username = task.username;
        final String password = task.password;
        final String path = task.path;
        final String filePath = task.filePath;
        final int times = task.timeout;
        // filePath may hold several local paths joined by ";", uploaded one after another in the
        // same background job.
        final String[] fileList = filePath.split(";");
        CommonUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < fileList.length; i++) {
                        File file = new File(fileList[i]);
                        //文件不存在，走上传失败
                        if (!file.exists()) {
                            // A missing file jumps straight to the retry limit and reports
                            // onFailed(null) at once, unlike upload failures, which report only on
                            // the third failure.
                            task.errorCount += 3;
                            task.state = STATE_FAILED;
                            if (task.mCommonCallback != null) {
                                task.mCommonCallback.onFailed(null);
                            }
                            return;
                        }
                        FileInputStream uploadInput = new FileInputStream(fileList[i]);
                        int uploadstate = FTPUtils.uploadFileAddMaxTime(url, port, username, password, path, file.getName(), uploadInput, times);
                        //上传失败
                        if (uploadstate == FTPUtils.CONST_UPLOAD_FAILED) {
                            task.errorCount += 1;
                            task.state = STATE_FAILED;
                            // Earlier failures stay silent and wait for scanTask to reset and
                            // retry; with counts 1, 2, 3 only the third calls onFailed("3").
                            if (task.errorCount >= 3 && task.mCommonCallback != null) {
                                task.mCommonCallback.onFailed(STATE_FAILED + "");
                            }
                            return;
                        }
                        //单个文件上传超时
                        if (uploadstate == FTPUtils.CONST_UPLOAD_TIMEOUT) {
                            task.errorCount += 1;
                            task.state = STATE_TIMEOUT;
                            if (task.errorCount >= 3 && task.mCommonCallback != null) {
                                // Reports "4" on the third failed attempt when the last one timed
                                // out.
                                task.mCommonCallback.onFailed(STATE_TIMEOUT + "");
                            }
                            return;
                        }

                        if (uploadstate == FTPUtils.CONST_UPLOAD_SUCCESS) {
                            // The task succeeds only after the last file. If a later file fails,
                            // the retry uploads the whole list again from the first file, because
                            // per-file progress is not kept.
                            if (i == fileList.length - 1) {
                                task.state = STATE_SUCCESS;
                                if (task.mCommonCallback != null) {
                                    task.mCommonCallback.onSuccess();
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Treated like a missing file: the task goes straight to the retry limit and
                    // the failure is reported at once.
                    task.errorCount += 3;
                    task.state = STATE_FAILED;
                    if (task.mCommonCallback != null) {
                        task.mCommonCallback.onFailed(null);
                    }
                }
            }
        });
    }

}

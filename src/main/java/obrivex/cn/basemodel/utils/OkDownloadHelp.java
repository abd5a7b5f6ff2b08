/*
 * Wraps the OkGo/OkServer download queue for APK files. The URL is used as the task tag, so every
 * method finds its task through OkDownload.getInstance().getTask(url). Callers start a download
 * with downloadApk, then pause, resume or cancel it with the other url-keyed methods, poll
 * getPercent and getState to drive the UI, and finally call installApk or openApk. getState
 * combines three things into the DOWNLOAD_* codes declared here: the library's Progress status,
 * whether the file is still on disk, and whether the package is already installed. Each control
 * method first checks isValidUrl, and if that fails it logs the problem and returns.
 */
package obrivex.cn.basemodel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class OkDownloadHelp
{
    private static String TAG = "OkDownloadHelp";

    /**
     * These codes are returned by getState. They are this class's own values, not the library's
     * Progress constants.
     */
    public static final int DOWNLOAD_INIT = 0; //下载初始化完成，未进行任何下载操作
    public static final int DOWNLOAD_SUCCESS = 1; //下载成功
    public static final int DOWNLOAD_STOP = 2; //下载停止
    public static final int DOWNLOAD_WAITTING = 3; //等待下载中
    public static final int DOWNLOAD_ING = 4; // 连接中或者下载中
    public static final int DOWNLOAD_INDSTALLED = 5; //已安装
    public static final int DOWNLOAD_FAIL = 11; //下载失败
    /**
     * urlHasAcceptableScheme matches these prefixes with startsWith, so the match is
     * case-sensitive and includes the colon.
     */
    private static final String[] acceptableSchemes = { "http:", "https:", "file:" };

    public static void downloadApk(Activity activity, String url)
    {
        if(!isValidUrl(url))
        {
            CommonUtils.printLog("下载链接无效");
            return;
        }

        try
        {
            DownloadTask task = OkDownload.getInstance().getTask(url);
            // A task left in ERROR is removed first, so the request below starts a new task under
            // the same url tag.
            if(task!=null&&task.progress.status==Progress.ERROR)
            {
                task.remove();
            }
            // save() stores the task in OkGo's download database before start() queues it. Any
            // exception is only printed, so the caller gets no failure signal.
            OkDownload.request(url, OkGo.<File>get(url))
                    .save().start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public static void downResumeApk(String url)
    {
        if(!isValidUrl(url))
        {
            CommonUtils.printLog("下载链接无效");
            return;
        }
        DownloadTask task = OkDownload.getInstance().getTask(url);
        // Resume never creates a task: if no task exists for this url, it does nothing.
        if(task==null)
        {
            return;
        }
        File file = new File(task.progress.filePath);
        // If the file was deleted from disk, the stored task is removed and rebuilt, so the
        // download restarts from zero instead of resuming.
        if(!file.exists())
        {
            task.remove();
            task = OkDownload.request(url, OkGo.<File>get(url)).save();
        }
        task.start();
    }

    public static void downStopApk(String url)
    {
        if(!isValidUrl(url))
        {
            CommonUtils.printLog("下载链接无效");
            return;
        }
        DownloadTask task = OkDownload.getInstance().getTask(url);
        if(task==null)
        {
            return;
        }
        task.pause();
    }

    public static void downCancelApk(String url)
    {
        if(!isValidUrl(url))
        {
            CommonUtils.printLog("下载链接无效");
            return;
        }
        DownloadTask task = OkDownload.getInstance().getTask(url);
        if(task==null)
        {
            return;
        }
        // The true argument also deletes the downloaded file along with the task record.
        task.remove(true);
    }

    public static String getPercent(String url)
    {
        if(!isValidUrl(url))
        {
            CommonUtils.printLog("下载链接无效");
            return 0+"";
        }
        DownloadTask task = OkDownload.getInstance().getTask(url);
        if(task==null)
        {
            return 0+"";
        }
        // fraction runs from 0 to 1 and the cast truncates, so 0.456 becomes 45.6 and then "45".
        return (int) (task.progress.fraction * 100) + "";
    }

    public static int getState(Context mContext,String url,String packageName)
    {
        // An installed package takes priority over any download state, so a finished download of
        // an installed app reports DOWNLOAD_INDSTALLED.
        boolean isExist = CheckUpdateUtils.checkApkExist(mContext,packageName);     //是否安装
        if(isExist)
        {
            return DOWNLOAD_INDSTALLED;
        }
        DownloadTask task = OkDownload.getInstance().getTask(url);
        if(task==null)
        {
            return DOWNLOAD_INIT;
        }
        CommonUtils.printLog("OkDownloadHelp getState "+url+"  status: "+task.progress.status);
        if(task.progress.status==Progress.NONE)
        {
            // NONE with progress above zero is a partial download that is not running, so it shows
            // as stopped. With zero progress it counts as fresh.
            if(task.progress.fraction>0f)
            {
                return DOWNLOAD_STOP;
            }
            return DOWNLOAD_INIT;
        }
        if(task.progress.status==Progress.WAITING)
        {
            return DOWNLOAD_WAITTING;
        }
        if(task.progress.status==Progress.LOADING)
        {
            return DOWNLOAD_ING;
        }
        if(task.progress.status==Progress.PAUSE)
        {
            return DOWNLOAD_STOP;
        }
        if(task.progress.status==Progress.FINISH)
        {
            String filePath = task.progress.filePath;
            File file = new File(filePath);
            // A FINISH record whose file no longer exists is removed so the next download starts
            // clean, and the state falls back to DOWNLOAD_INIT.
            if(!file.exists())
            {
                OkDownload.getInstance().removeTask(url);
                return DOWNLOAD_INIT;
            }
            return DOWNLOAD_SUCCESS;
        }
        if(task.progress.status==Progress.ERROR)
        {
            // An error before any bytes arrived is reported as fresh. An error after partial
            // progress is reported as stopped so it can be resumed.
            if(task.progress.fraction==0)
            {
                return DOWNLOAD_INIT;
            }
            return DOWNLOAD_STOP;
        }
        // Any other status is returned as the raw Progress code.
        return task.progress.status;
    }

    public static void openApk(Context mContext,String packageName)
    {
        PackageManager packageManager = mContext.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        // The launch intent is null when the package is not installed or has no launcher activity,
        // and in that case nothing happens.
        if (intent == null) return;
        // NEW_TASK is required when mContext is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    public static void installApk(Context mContext,String url)
    {
        CommonUtils.printLog("installApk===>url==>"+url);
        DownloadTask task = OkDownload.getInstance().getTask(url);
        if(task==null)
        {
            return;
        }
        String filePath = task.progress.filePath;
        File apkFile = new File(filePath);
        CheckUpdateUtils.installApk(mContext,apkFile);
    }

    public static void deleteApk(Context mContext,String path)
    {
        // path is resolved relative to the external storage root. File.delete removes only a file
        // or an empty directory, and its result is ignored.
        File dir = new File(Environment
                .getExternalStorageDirectory(),
                path);

        if(dir.exists())
        {
            dir.delete();
        }
    }

    private static boolean urlHasAcceptableScheme(String url) {

        if (url == null) {
            return false;
        }
        for (int i = 0; i < acceptableSchemes.length; i++) {
            if (url.startsWith(acceptableSchemes[i])) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidUrl(String url) {
        try
        {
            // new URL throws for a null string, a missing protocol or an unsupported one, and any
            // exception makes the method return false.
            URL javaURL = new URL(url);

            URI javaUri = new URI(
                    javaURL.getProtocol(),
                    javaURL.getHost(),
                    javaURL.getPath(),
                    javaURL.getQuery(),
                    null);
            String scheme = javaUri.getScheme();
            if (!urlHasAcceptableScheme(url) && scheme != null) {
                throw new URISyntaxException("", "");
            }
            return true;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 恢复下载数据
     */
    private void OkDownLoadRestoreData(){
        // Rebuilds OkDownload tasks from every stored Progress record. It then gives each partly
        // downloaded entry in the downloading list the status value DOWNLOAD_WAITTING.
        List<Progress> all = DownloadManager.getInstance().getAll();
        OkDownload.restore(all);
        List<Progress> downloading = DownloadManager.getInstance().getDownloading();
        for (int i = 0; i < downloading.size(); i++) {
            Progress progress = downloading.get(i);
            if(progress.fraction>0.0f)
            {
                progress.status = DOWNLOAD_WAITTING;
            }
        }
    }
}

/*
 * Runs an in-app update flow: it reads the installed version name, fetches a remote JSON payload
 * through OkGo, compares dotted major.minor strings into one of three update codes, downloads the
 * APK through OkDownloadHelp and OkDownload, and opens the system installer on the file. Callers
 * get results through the two callback interfaces: the raw JSON, download progress as a whole
 * percentage, failure, or the finished file. downAPK wires these together with a horizontal
 * ProgressDialog, so a finished download goes straight into installApk. The download is started
 * before its listener is registered, and both steps find the task by the same URL string.
 */
package obrivex.cn.basemodel.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadListener;

import java.io.File;

public class CheckUpdateUtils {
    private static boolean isOpenLog = true;
    private static String TAG = "CheckUpdateUtils";
    //获取更新的版本号字段
    private static final String FIELD_UPDATE_VERSION = "version";
    //获取更新的URL字段
    private static final String FIELD_UPDATE_URL = "url";
    //不需要更新
    public static final int NO_NEED_UPDATE = 0;
    //需要更新
    public static final int NEED_UPDATE = 1;
    //需要强制更新
    public static final int NEED_UPDATE_FORCE = 2;

    /**
     * 获取本地包的版本号
     *
     * @return 返回版本号
     */
    public static String getVersionName(Context context) {
        // Returned unchanged when looking up the app's own package throws NameNotFoundException.
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 获取远程服务器上的JSON数据，主要用语检查版本更新
     *
     * @param url      请求的URL
     * @param callBack 回调用来处理返回的数据
     */
    public static void getRemoteVersonJson(String url, final CallBackGetVersionJson callBack) {
        // Only onSuccess is overridden, so the callback runs just for a successful response, and
        // it receives the body string unparsed.
        OkGo.<String>get(url).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String json = response.body();
                if (callBack != null) {
                    callBack.onSuccess(json);
                }
            }

        });
    }

    /**
     * 获取远程的Apk包
     *
     * @param downLoadUrl
     * @param callBack
     */
    public static void downLoadApk(Activity context,String downLoadUrl, final CallBackDownLoadApk callBack) {
          // The download is started first, then a listener is registered on the OkDownload task
          // looked up under the same URL string, so the two URLs must match exactly.
          OkDownloadHelp.downloadApk(context,downLoadUrl);
         OkDownload.getInstance().getTask(downLoadUrl).register(new DownloadListener(downLoadUrl) {

            @Override
            public void onStart(Progress progress) {
            }

            @Override
            public void onProgress(Progress progress) {
                // fraction runs from 0 to 1; for example 0.456 gives (int) 45.6 = 45, a whole
                // percent that downAPK feeds straight into the dialog.
                int i = (int) (progress.fraction * 100);
                if (callBack != null) {
                    callBack.onProgress(progress.currentSize,progress.totalSize,i,progress.speed);
                }
            }

            @Override
            public void onError(Progress progress) {
                if (callBack != null) {
                    callBack.onFail();
                }
            }

            @Override
            public void onFinish(File file, Progress progress) {
                if (callBack != null) {
                    callBack.onSuccess(file);
                }
            }

            @Override
            public void onRemove(Progress progress) {
            }

        });
    }


    /**
     * 安装APK
     *
     * @param file 需要安装的APK文件
     */
    public static void installApk(Context context, File file) {
        // Does nothing for a null or missing file, so an empty download result never opens the
        // installer.
        if (null == file || !file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //FileProvider是一种特殊的内容提供器，使用了和内容提供器类似的机制来对数据进行保护，可以选择性的将封装过的Uri共享给外部，
            //从而提高了应用的安全性;

            //参数二：清单文件中provider节点里面的authorities ； 参数三：共享的文件,即apk包的路径;
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            // NEW_TASK is set on both paths because the context passed in need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);

    }

    /**
     * 检查应用程序是否存在
     *
     * @param context
     * @param packageName
     * @return
     */
    public static boolean checkApkExist(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // that case is mapped to false below.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            //如果没有获取到应用的包信息，说明没有安装该应用
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取新版本和旧版本的版本号，然后进行返回
     *
     * @param newVersion 新版本号
     * @param oldVersion 旧版本号
     * @return 返回是否更新
     */
    public static int compareVersion(String newVersion, String oldVersion) {
        CommonUtils.printLog("newVersion->"+newVersion+"-->oldVersion-->"+oldVersion );
        // An empty or null string on either side means no update, so a failed getVersionName ("")
        // never prompts.
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(oldVersion)) {
            return NO_NEED_UPDATE;
        }

        String[] newVersionArray = newVersion.split("\\.");
        String[] oldVersionArray = oldVersion.split("\\.");
        // Exactly two dot-separated parts are required; "1.2.3" or "12" yields NO_NEED_UPDATE, so
        // three-part version names never trigger an update.
        if (newVersionArray.length != 2 || oldVersionArray.length != 2) {
            return NO_NEED_UPDATE;
        }
        // A part that is not a number falls back to 0 through stringToInt; for example "a.5"
        // compares as 0.5.
        int majorNew = CommonUtils.stringToInt(newVersionArray[0], 0);
        int majorOld = CommonUtils.stringToInt(oldVersionArray[0], 0);

        int minorNew = CommonUtils.stringToInt(newVersionArray[1], 0);
        int minorOld = CommonUtils.stringToInt(oldVersionArray[1], 0);
        // A higher major always forces an update whatever the minor is: "2.0" against "1.9" gives
        // NEED_UPDATE_FORCE. The same major with a higher minor, such as "1.4" against "1.3",
        // gives NEED_UPDATE, and equal or older versions give NO_NEED_UPDATE.
        if (majorNew < majorOld) {
            return NO_NEED_UPDATE;
        } else if (majorNew > majorOld) {
            return NEED_UPDATE_FORCE;
        } else {
            if (minorNew > minorOld) {
                return NEED_UPDATE;
            } else {
                return NO_NEED_UPDATE;
            }
        }
    }

    public interface CallBackGetVersionJson {
        /**
         * 当获取到数据的时候具体怎么进行
         */
        void onSuccess(String json);
    }

    public interface CallBackDownLoadApk {
        /**
         * 当下载APK成功的时候
         */
        void onSuccess(File file);

        /**
         * 下载失败的时候
         */
        void onFail();

        /**
         * progress is the whole percentage from 0 to 100 that downLoadApk computes, passed as a
         * float.
         */
        void onProgress(long currentSize, long totalSize, float progress , long downloadSpeed);

    }

    /**
     * Creates and shows a dialog, so it must run on the UI thread with a live Activity; the dialog
     * stays open until the download finishes or fails.
     */
    public static void downAPK(final Activity activity,String url) {
        final ProgressDialog pd;    //进度条对话框


            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setMessage("正在下载更新");
            pd.show();

        downLoadApk(activity, url, new CheckUpdateUtils.CallBackDownLoadApk() {
            @Override
            public void onSuccess(File file) {
                // The installer is opened before the dialog closes, and a failure only closes the
                // dialog without any message.
                installApk(activity,file);
                pd.dismiss();
            }

            @Override
            public void onFail() {
                pd.dismiss();
            }

            @Override
            public void onProgress(long currentSize, long totalSize, float progress, long downloadSpeed) {
                // progress 已是百分比 (0-100)
                pd.setProgress((int) progress);
            }
        });
    }
}

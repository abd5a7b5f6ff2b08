/*
 * Collects stateless Activity helpers: runtime permission requests, keep-screen-on and keyboard
 * handling, clipboard access, and version checks for app updates. The keyboard methods all measure
 * the decor view against the window's visible display frame. compareVersion turns two dotted
 * version strings into NO_NEED_UPDATE, NEED_UPDATE or NEED_UPDATE_FORCE.
 */
package obrivex.cn.basemodel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class SystemUtils
{
    /**
     * This request code is passed to requestPermissions so the Activity's permission result
     * callback can tell this request apart.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    public static final int NO_NEED_UPDATE = 0;
    public static final int NEED_UPDATE = 1;
    public static final int NEED_UPDATE_FORCE = 2;

    public static boolean hasCameraPermission(Activity activity)
    {
        return ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    public static void applyCameraPermission(Activity activity)
    {
        // The request is made only when no rationale is due, which covers the first ask. When a
        // rationale should be shown, nothing happens. The result arrives with request code 0.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.CAMERA))
        {
            ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.CAMERA }, 0);
        }
    }

    public static void applyStoragePermissions(Activity activity)
    {
        // Check if we have write permission
        try
        {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Only write permission is checked, but read and write are requested together.
            if (permission != PackageManager.PERMISSION_GRANTED)
            {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static void KeepScreenLight(final Activity activity,final String isKeep){
        // Window flags are changed inside runOnUiThread, so this can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the exact string "true" turns the flag on. Anything else, including null,
                // clears it.
                if ("true".equals(isKeep)) {
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });

    }
    public static void hideSoftKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs the focused view's window token, so nothing happens when no
        // view has focus.
        if (inputMethodManager != null && activity.getCurrentFocus() != null)
        {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void copyDataToClipBoard(Context activity,String data)
    {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        ClipData mClipData = ClipData.newPlainText("text", data);
        if (cm != null)
        {
            cm.setPrimaryClip(mClipData);
        }
    }
    public static String getClipBoardContent(Activity activity)
    {
        String result;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = null;
        if (clipboard != null)
        {
            clipData = clipboard.getPrimaryClip();
        }
        // Only the first clip item is read, converted to text. An empty or unavailable clipboard
        // yields "".
        if (clipData != null && clipData.getItemCount() > 0)
        {
            result = clipData.getItemAt(0).coerceToText(activity).toString();
        } else
        {
            result = "";
        }
        return result;
    }
    public static int GetSoftInputActHeight(Activity activity)
    {
        int height = 0;
        View decorView = null;
        int top = 0;
        try
        {
            decorView = activity.getWindow().getDecorView();
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            // Height is the decor height minus the visible frame's bottom, e.g. 2000 - 1300 = 700.
            // Any exception leaves 0.
            top = r.bottom;
            height = decorView.getHeight() - top;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return height;
    }
    public static boolean isSoftShowing(Activity activity)
    {
        try
        {
            View decorView = activity.getWindow().getDecorView();
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);
            int screenHeight = decorView.getHeight();
            // The keyboard counts as showing when the visible bottom is above three quarters of
            // the decor height. For example, bottom 1300 < 2000 * 0.75 = 1500 gives true.
            return rect.bottom < screenHeight * 0.75;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    public static String getVersionName(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try
        {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, versionName stays "".
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionName;
    }
    public static int compareVersion(String newVersion, String oldVersion)
    {
        CommonUtils.printLog("newVersion->" + newVersion + "-->oldVersion-->" + oldVersion);
        // newVersion未获取到值或格式非法
        if (TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(oldVersion))
        {
            return NO_NEED_UPDATE;
        }
        String[] newVersionArray = newVersion.split("\\.");
        String[] oldVersionArray = oldVersion.split("\\.");
        // Only two-part versions such as "1.2" are compared. "1.2.3" or "1" yields NO_NEED_UPDATE,
        // as does an empty string.
        if (newVersionArray.length != 2 || oldVersionArray.length != 2)
        {
            return NO_NEED_UPDATE;
        }
        int new_major = 0;
        int new_minor = 0;
        int old_major = 0;
        int old_minor = 0;
        new_major = CommonUtils.stringToInt(newVersionArray[0], 0);
        old_major = CommonUtils.stringToInt(oldVersionArray[0], 0);
        new_minor = CommonUtils.stringToInt(newVersionArray[1], 0);
        old_minor = CommonUtils.stringToInt(oldVersionArray[1], 0);
        if (new_major < old_major)
        {
            return NO_NEED_UPDATE;
        }
        // A higher major version forces the update: "2.0" against "1.9" returns NEED_UPDATE_FORCE.
        if (new_major > old_major)
        {
            return NEED_UPDATE_FORCE;
        }
        // With the same major version, a higher minor makes the update optional: "1.3" against
        // "1.2" returns NEED_UPDATE. An equal or lower minor needs no update.
        if (new_minor > old_minor)
        {
            return NEED_UPDATE;
        }
        return NO_NEED_UPDATE;
    }

    public static void installApk(Activity context,File file)
    {
        CheckUpdateUtils.installApk(context,file);
    }

    public static String getSoftInputHeight(Activity activity)
    {
        Rect r = new Rect();
        //获取当前界面可视部分
        View decorView = activity.getWindow().getDecorView();
        decorView.getWindowVisibleDisplayFrame(r);
        //获取屏幕的高度
        int screenHeight = decorView.getHeight();
        //计算软键盘高度,屏幕高度减去当前可视部分的高度
        int heightDifference = screenHeight - (r.bottom - r.top);
        //打印高度
        CommonUtils.printLog("-----keyboardHeight-------" + heightDifference);
        // The height is returned as a decimal string, not an int.
        return heightDifference + "";
    }
}

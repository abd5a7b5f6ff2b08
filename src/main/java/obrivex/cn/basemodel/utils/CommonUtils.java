/*
 * Shared static helpers: lazily created Gson and Handler instances, a cached thread pool and
 * main-looper posting for moving work between threads, org.json field readers, string validators,
 * file creation and copying, bitmap scaling and saving, video thumbnail and duration lookup,
 * WebView cookie syncing, an app-op permission probe and a voice-bar width formula. Several
 * helpers build on one another: copyFile and saveBitmapFile call createFile to make parent folders
 * first, getVideoThumbnail scales through zoomImage, and getUserType relies on isPhoneNumber. The
 * static fields are shared across the whole process, and each createCustomDialog call replaces the
 * previous dialog and listener.
 */
package obrivex.cn.basemodel.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Binder;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommonUtils {


    /**
     * Target thumbnail size in pixels, used for scaling in getVideoThumbnail and reported as is by
     * getVideoThumbnailInfo.
     */
    public static final int VIDEO_PIC_WIDTH= 144;
    public static final int VIDEO_PIC_HIGTH = 256;

    private static Gson mGson;
    private static Handler mHandler;

    public static Dialog mDialog;
    public static  CommonUtils.OnDialogCancel mOnDialogCancel;

    /**
     * Built on the first call and reused afterwards, so all callers share one Gson configured with
     * defaults.
     */
    public static Gson gson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that makes the first call, so
     * every later task runs on that thread; that first caller must have a Looper.
     */
    public static  void postDelay(Runnable task, long delayMillis) {
        if (mHandler == null)
            mHandler = new Handler();

        mHandler.postDelayed(task, delayMillis);
    }

    public static void RunOnUIThread(Context context, Runnable runnable) {
        // A new Handler on the main Looper is made per call, so the runnable always runs later on
        // the UI thread, even when posted from it.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(runnable);
    }

    /**
     * A cached pool starts threads as needed and reuses idle ones, with no upper bound on how many
     * run at once.
     */
    private static ThreadPoolExecutor sPoolExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    /**
     * 在线程池内执行任务
     */
    public static void runInThread(Runnable runnable) {
        sPoolExecutor.execute(runnable);
    }



    /**
     * 在主线程执行任务
     *
     *
     * @param runnable
     */
    public static void runOnUIThread(Context context,Runnable runnable) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(runnable);
    }

    public static boolean isPhoneNumber(String telphone){
        if (TextUtils.isEmpty(telphone)){
            return false;
        }
        // Matches the whole string: a 1 followed by exactly ten digits; "10000000000" matches,
        // while a leading "+" or a twelfth digit fails.
        String regex ="[1]\\d{10}"; //=11
        return telphone.matches(regex);
    }

    public static String getTs() {
        // Unix time in whole seconds, as text.
        return System.currentTimeMillis() / 1000 + "";
    }

    public static String getTms() {
        return System.currentTimeMillis() + "";
    }

    public static void createFile(String path){
        // Rebuilds the parent path from every segment except the last; "/a/b/c.txt" splits to ["",
        // "a", "b", "c.txt"] and produces "//a/b", which java.io.File normalises to "/a/b".
        String stringList[] = path.split("/");
        String callPath ="";
        for(int i = 0; i < (stringList.length - 1); i++) {
            callPath += ("/" + stringList[i]);
        }
        File file = new File(path);
        File folder = new File (callPath);
        if(!file.exists()) {
            if(!folder.exists()) {
                folder.mkdirs();
            }
            try {
                // An IOException is swallowed, so a failure only shows up when the caller later
                // opens the file.
                file.createNewFile();
            } catch (IOException e) {
            }
        }
    }


    public interface OnDialogCancel
    {
        void callBackOnCancel(View v);
    }


    public static Dialog createCustomDialog(Context context, ViewGroup parent, OnDialogCancel OnDialogCancel)
    {

        // Both values are kept in shared statics, replacing any dialog and listener from an
        // earlier call.
        mOnDialogCancel = OnDialogCancel;
        mDialog = new Dialog(context);
        // A transparent window background lets the supplied layout draw its own shape and corners.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setContentView(parent);
        // Together with the key listener below, which consumes BACK, the dialog can be closed only
        // from code.
        mDialog.setCancelable(false);
        DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) { return true; } else { return false; }
            }
        };
        mDialog.setOnKeyListener(keyListener);

        return mDialog;
    }

    public static String getJsonFieldString(String strJson, String fieldName) {
        try
        {
            // strJson must hold a JSON object at the top level; a missing field or bad syntax
            // raises JSONException and the empty string is returned.
            JSONTokener jsonTokener = new JSONTokener(strJson);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // getString also turns a numeric or boolean value into its text form.
            return jsonObject.getString(fieldName);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }

        return "";
    }

    public static int getJsonFieldInt(String strJson, String fieldName, int defaultValue) {
        try
        {
            JSONTokener jsonTokener = new JSONTokener(strJson);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // getInt accepts a numeric string such as "5" as well as a number; a missing or
            // non-numeric field returns defaultValue.
            return jsonObject.getInt(fieldName);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }

        return defaultValue;
    }


    public static long getJsonFieldLong(String strJson, String fieldName, long defaultValue) {
        try
        {
            JSONTokener jsonTokener = new JSONTokener(strJson);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            return jsonObject.getLong(fieldName);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }

        return defaultValue;
    }


    public static JSONArray getJsonArray(String strJson, String fieldName) {
        // Starts as an empty array, so a failed lookup returns an empty JSONArray rather than
        // null.
        JSONArray jsonArray = new JSONArray();
        try
        {
            JSONTokener jsonTokener = new JSONTokener(strJson);
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            jsonArray = jsonObject.getJSONArray(fieldName);
            return jsonArray;
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * 密码是字母和数字组合
     *
     * @return
     */
    public static boolean isRightREG(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return false;
        }
        boolean isDigit=false;//定义一个boolean值，用来表示是否包含数字
        boolean isLetter=false;//定义一个boolean值，用来表示是否包含字母
        for (int i=0;i<pwd.length();i++) { //循环遍历字符串
            // Character.isDigit and isLetter also accept non-ASCII characters, but the regex below
            // rejects those anyway.
            if (Character.isDigit(pwd.charAt(i))) {     //用char包装类中的判断数字的方法判断每一个字符
                isDigit=true;
            }
            if (Character.isLetter(pwd.charAt(i))) {   //用char包装类中的判断字母的方法判断每一个字符
                isLetter=true;

            }
        }
        // All three checks must pass: "abc123" is accepted, "abcdef" fails for lack of a digit,
        // and "ab1" fails for being under six characters.
        String regex = "[0-9a-zA-Z_]{6,12}";//只能6-12位字母、数字、下划线
        boolean isRight=pwd.matches(regex);
        if (isDigit&&isLetter&&isRight) {   //判断如果包含数字和字母,并且符合规则，才算符合密码的组成规则
            return true;
        }
        else{
            return false;
        }
    }

    public static void goToActivity(Context context, Class clazz){
        Intent intent = new Intent(context,clazz);
        context.startActivity(intent);

    }


    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters; any failure, including a
     * null input, becomes a RuntimeException with no message.
     */
    public static String getMD5Str(String str)  {
        StringBuffer sb=new StringBuffer();
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException();
        }
        byte[] byteArray = messageDigest.digest();

        for (int i = 0; i < byteArray.length; i++) {
            // toHexString drops leading zeros, so a byte 0x0A gives "a" and is padded to "0a" to
            // keep two characters per byte.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1){
                sb.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            }else{
                sb.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        //将所有字符转为小写
        return sb.toString().toLowerCase();
    }

    public static void printLog(String msg){
        // Logs at error level under one fixed tag, whatever the caller is.
        Log.e("--test---",msg);
    }

    public static String getAssetsString(Context context, String fileName) {
        String result = "";
        try (InputStream is = context.getAssets().open(fileName)) {
            // Sizes the buffer from available() and decodes it as UTF-8; an IOException leaves the
            // result as the empty string.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
          result= new String(buffer, "utf8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
    /**
     * 获取视频的缩略图
     * 先通过ThumbnailUtils来创建一个视频的缩略图，然后再缩放成指定大小的缩略图。
     * @param filePath 视频的路径
     * @return 指定大小的视频缩略图
     */
    public static Bitmap getVideoThumbnail(String filePath) {
        // 视频缩略图，这样的缩略图，会拉伸和旋转
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath,
                MediaStore.Video.Thumbnails.MINI_KIND);

        // createVideoThumbnail returns null when no frame can be read, and zoomImage reads the
        // bitmap's size, so the path must point to a readable video.
        bitmap = zoomImage(bitmap,VIDEO_PIC_WIDTH,VIDEO_PIC_HIGTH);

        return bitmap;
    }

    /**
     * 返回 "宽*高;时长"，如 "144*256;120000"
     * @param context
     * @param videoPath
     * @return
     */
    public static String getVideoThumbnailInfo(Context context, String videoPath) {

        ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Video.Thumbnails.MINI_KIND);

        // Width and height come from the constants, and the duration is the metadata string in
        // milliseconds, for example "144*256;120000" for a two-minute video.
        return VIDEO_PIC_WIDTH+"*"+VIDEO_PIC_HIGTH
                +";"+getPlayTime(videoPath);
    }

    private static String getPlayTime(String url) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(url);

        String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
        return duration;
    }
    public static boolean copyFile(File src, File tar) {
        try {
            // Makes the parent folders and an empty target file first, so a copy into a new
            // directory works.
            if (!tar.exists()){
                createFile(tar.getAbsolutePath());
            }

            FileInputStream fis = new FileInputStream(src);
            BufferedInputStream bis = new BufferedInputStream(fis);

            FileOutputStream fos = new FileOutputStream(tar);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            // Copies in 5 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[5*1024];
            int len;
            while((len = bis.read(buf)) != -1){
                bos.write(buf,0,len);
            }
            bos.flush();
            bis.close();
            bos.close();
            fos.close();
            fis.close();

            // Any exception during the copy, including a missing source, returns false instead of
            // throwing.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    public static String getFormatNumber2(double x) {
        // Formatter without arguments uses the default locale, so 3.14159 gives "3.14" or "3,14"
        // depending on the device language.
        return new Formatter().format("%.2f", x).toString();
    }



    /**
     * 更新cookie
     *
     * @param url
     * @param cookieValue //key=value;domain=
     */
    public static void synCookies(Context context, String url, String cookieValue) {
        // CookieSyncManager.getInstance below fails unless createInstance has run first, so this
        // order must be kept.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // All session cookies are removed before the new one is set, so cookies without an expiry
        // from earlier calls are lost.
        cookieManager.removeSessionCookie();
        cookieManager.setCookie(url, cookieValue);
        CookieSyncManager.getInstance().sync();
    }

    public static boolean checkAlertWindowsPermission(Context context) {
        try {
            // Calls AppOpsManager.checkOp through reflection with a fixed op code, the calling uid
            // and this package; only MODE_ALLOWED counts as granted, and any lookup or invocation
            // failure returns false.
            Object obj  = context.getSystemService(Context.APP_OPS_SERVICE);
            if (obj == null) {
                return false;
            }
            Class aClass = obj.getClass();
            Method method = aClass.getMethod("checkOp", int.class, int.class, String.class);
            if (method == null) {
                return false;
            }
            Object result = method.invoke(obj, 24, Binder.getCallingUid(), context.getPackageName());
            if ((Integer) result == android.app.AppOpsManager.MODE_ALLOWED) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static final int TYPE_WEIXIN=2;
    public static final int TYPE_PHONE=1;
    public static final int TYPE_GUEST=0;
    public static int getUserType(String loginName){
        // Checked in order: an 11-digit phone number gives TYPE_PHONE, then an empty name or one
        // not starting with "MGUEST" gives TYPE_WEIXIN, so "" maps to TYPE_WEIXIN and "MGUEST01"
        // to TYPE_GUEST.
        if (CommonUtils.isPhoneNumber(loginName)){
            return TYPE_PHONE;
        } else if(TextUtils.isEmpty(loginName)|| !loginName.startsWith("MGUEST") ) {
            return TYPE_WEIXIN;


        }else{
            return TYPE_GUEST;
        }

    }


     /**
      * Scales each axis on its own, so the aspect ratio is not kept; a 96x128 bitmap scaled to
      * 144x256 uses factors 1.5 and 2.0, with filtering for smoother results.
      */
     public static Bitmap zoomImage(Bitmap bitmap, double newWidth,
                                   double newHeight) {
    // 获取这个图片的宽和高
    float width = bitmap.getWidth();
    float height = bitmap.getHeight();
    // 创建操作图片用的matrix对象
    Matrix matrix = new Matrix();
    // 计算宽高缩放率
    float scaleWidth = ((float) newWidth) / width;
    float scaleHeight = ((float) newHeight) / height;
    // 缩放图片动作
    matrix.postScale(scaleWidth, scaleHeight);
    return Bitmap.createBitmap(bitmap, 0, 0, (int) width,
        (int) height, matrix, true);
}
    /**
     * Draws the drawable at its intrinsic size; drawables that report no intrinsic size (-1), such
     * as a plain ColorDrawable, make createBitmap throw.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Only a fully opaque drawable gets RGB_565, which uses half the memory; anything
        // translucent keeps alpha with ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    public static int stringToInt(String intStr,int defaultValue){
            // A null or non-numeric string logs the exception and returns the given default.
            try { defaultValue = Integer.parseInt(intStr); } catch (Exception e) { e.printStackTrace(); }
            return defaultValue;
        }

/**
 * 获取语音条的长度
 * 2-10秒为第一阶段，占可变宽度的一半；10-60秒为第二阶段，占剩下的一半；超过60秒为最大长度。
 * @param start	   语音长度条宽度的起点。如最小为 50px；
 * @param end      语音长度条宽度的终点。如最大为 200px；
 * @param time    语音的时长 单位为秒
 * @return 最终显示的语音条长度。
 */
public static int getVoiceLength(int start, int end, int time){
    // Worked with start 50 and end 200, so mid is 75: 2 s or less gives 50, 6 s gives 50 + 75*4/8
    // = 87, 10 s gives 125, 35 s gives 125 + 75*25/50 = 162, and 60 s or more gives 200.
    int vLen = start;
    int mid = (end-start)/2;		//取得长度的中间值
    if(time>2) { // 2秒前无效,长度还是 start

        if (time <= 10) {
            //第一阶段; 2 - 10 之间
            vLen = vLen+((mid*(time-2))/8);
        } else if(time > 60) {
            //最后阶段长度不变
            vLen = end;
        } else {
            //第二阶段
            vLen = vLen+mid;
            vLen = vLen+((mid*(time-10))/(60-10));
        }
    }
    return vLen;
}
    public static long getClientTs(){
        // Same value as getTs, but as a long in seconds.
        return System.currentTimeMillis() / 1000;
    }
    public static long getClientMTs(){
        return System.currentTimeMillis();
    }

    /**
     * Writes the bitmap as JPEG at quality 100, which drops any transparency; it returns
     * compress's result, or false after an IOException.
     */
    public static boolean saveBitmapFile(Bitmap bitmap, String bitmapParentPath, String filename){
        File folder = new File(bitmapParentPath);
        File file = new File(folder,filename);
        boolean result = false;
        try {
            if(!file.exists()) {
                // Makes the parent folders and an empty file before the stream opens over it.
                createFile(file.getAbsolutePath());
            }
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            // JPG格式，质量100
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

}

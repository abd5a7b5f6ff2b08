/*
 * Tests the basemodel static helpers one family at a time. The families are JSON field readers,
 * input rules, file and image tools, thread posting, dialogs and activities, permissions and
 * window flags, SharedPreferences, network state and the device id. Robolectric shadows supply
 * what the device would. They give video frames and metadata, a main looper whose clock the test
 * advances, recorded permission requests and started intents, the clipboard and connectivity.
 */
package obrivex.cn.basemodel;

import static obrivex.cn.basemodel.utils.CommonUtils.*;
import static obrivex.cn.basemodel.utils.SPUtils.*;
import static obrivex.cn.basemodel.utils.SystemUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.*;
import android.widget.FrameLayout;
import com.selvora.qidiapp.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import obrivex.cn.basemodel.utils.*;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The basemodel utils, a test a family. */
public class UtilsTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fieldsOrTheirDefaults() {
        // A missing key gives "" for strings, the passed default for numbers and an empty array
        // for arrays. 12345678901 exceeds int range, so only the long reader returns it intact.
        String json = "{\"s\":\"a\",\"i\":7,\"l\":12345678901,\"arr\":[1,2]}";
        assertEquals("a", getJsonFieldString(json, "s"));
        assertEquals("", getJsonFieldString(json, "x"));
        assertEquals(7, getJsonFieldInt(json, "i", -1));
        assertEquals(-1, getJsonFieldInt(json, "x", -1));
        assertEquals(12345678901L, getJsonFieldLong(json, "l", -1));
        assertEquals(-1, getJsonFieldLong(json, "x", -1));
        assertEquals(2, getJsonArray(json, "arr").length());
        assertEquals(0, getJsonArray(json, "x").length());
        assertEquals("[1,2]", gson().toJson(new int[] {1, 2}));
    }

    @Test
    public void rulesOfPhonesPasswordsUsersAndNumbers() {
        // The same 11 digits pass with a leading 1 and fail with a leading 2.
        assertTrue(isPhoneNumber("13800138000"));
        assertFalse(isPhoneNumber("23800138000"));
        // isRightREG needs both letters and digits: letters only and digits only fail. The
        // 3-character "ab1" fails although it mixes both.
        assertTrue(isRightREG("abc123"));
        assertFalse(isRightREG("abcdef"));
        assertFalse(isRightREG("123456"));
        assertFalse(isRightREG("ab1"));
        // getUserType tells users apart by the id's form: a phone number, an "MGUEST" prefix, or
        // another id such as "wx_openid".
        assertEquals(TYPE_PHONE, getUserType("13800138000"));
        assertEquals(TYPE_GUEST, getUserType("MGUEST42"));
        assertEquals(TYPE_WEIXIN, getUserType("wx_openid"));
        // The MD5 digest comes back as 32 lowercase hex characters.
        assertEquals("e10adc3949ba59abbe56e057f20f883e", getMD5Str("123456"));
        assertEquals(12, stringToInt("12", 0));
        assertEquals(5, stringToInt("x", 5));
        // Rounds to two decimal places, so 3.14159 becomes "3.14".
        assertEquals("3.14", getFormatNumber2(3.14159));
    }

    @Test
    public void voiceLengthGrowsInStages() {
        // Arguments are the minimum length, the maximum length and the voice duration, and the
        // length grows in steps. For 50 and 250: 2 s gives the minimum 50, 6 s gives 100, 35 s
        // gives 200 and 61 s reaches the maximum 250.
        assertEquals(50, getVoiceLength(50, 250, 2));
        assertEquals(100, getVoiceLength(50, 250, 6));
        assertEquals(200, getVoiceLength(50, 250, 35));
        assertEquals(250, getVoiceLength(50, 250, 61));
    }

    @Test
    public void createCopySaveAndReadAssets() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        File made = new File(dir, "a/b/c.txt");
        // createFile also creates the missing parent directories a/b.
        createFile(made.getPath());
        assertTrue(made.isFile());
        Files.writeString(made.toPath(), "data");
        File copy = new File(dir, "d/copy.txt");
        // copyFile creates the missing target directory d, and returns false when the source is
        // absent.
        assertTrue(copyFile(made, copy));
        assertEquals("data", Files.readString(copy.toPath()));
        assertFalse(copyFile(new File(dir, "missing"), copy));
        // saveBitmapFile creates directory e and writes a JPEG that decodes back to width 8.
        assertTrue(saveBitmapFile(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), dir + "/e", "p.jpg"));
        assertEquals(8, BitmapFactory.decodeFile(dir + "/e/p.jpg").getWidth());
        assertEquals("{\"name\":\"惠游\"}", getAssetsString(context, "conf.json"));
        // A missing asset yields "" instead of an exception.
        assertEquals("", getAssetsString(context, "missing.json"));
    }

    @Test
    public void imagesZoomDrawAndVideoThumbnails() {
        // zoomImage scales to the exact target size and does not keep the aspect ratio: 100x50
        // becomes 30x20.
        Bitmap zoomed = zoomImage(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 30, 20);
        assertEquals(30, zoomed.getWidth());
        assertEquals(20, zoomed.getHeight());
        // A plain ColorDrawable reports no intrinsic size. The overrides give drawableToBitmap a
        // 4x3 size to draw into.
        ColorDrawable drawable = new ColorDrawable(Color.RED) {
            public int getIntrinsicWidth() { return 4; }
            public int getIntrinsicHeight() { return 3; }
        };
        assertEquals(Color.RED, drawableToBitmap(drawable).getPixel(1, 1));
        String video = "/sdcard/v.mp4";
        // The shadow returns only frames registered at a given time; 60,000,000 µs is 60 s, half
        // of the 120000 ms duration set below.
        ShadowMediaMetadataRetriever.addFrame(video, 60_000_000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        Bitmap thumb = getVideoThumbnail(video);
        // The thumbnail is scaled to the fixed VIDEO_PIC_ size whatever the 320x240 source.
        assertEquals(VIDEO_PIC_WIDTH, thumb.getWidth());
        assertEquals(VIDEO_PIC_HIGTH, thumb.getHeight());
        // The info string is two sizes joined by '*', then ';' and the duration in ms. It works
        // with a null first argument.
        assertEquals("144*256;120000", getVideoThumbnailInfo(null, video));
    }

    @Test
    public void runsOffOrOnTheMainThread() throws Exception {
        List<Thread> ran = new CopyOnWriteArrayList<>();
        // runInThread uses a thread other than main, so the test waits before checking which
        // thread ran.
        runInThread(() -> ran.add(Thread.currentThread()));
        waitFor(() -> ran.size() == 1);
        assertNotSame(Looper.getMainLooper().getThread(), ran.get(0));
        runOnUIThread(context, () -> ran.add(Thread.currentThread()));
        RunOnUIThread(context, () -> ran.add(Thread.currentThread()));
        postDelay(() -> ran.add(Thread.currentThread()), 1000);
        // Both UI helpers post without delay and run once the looper idles. The 1000 ms post still
        // waits, so three entries means the worker plus two posts.
        idleFor(0);
        assertEquals(3, ran.size());
        idleFor(1000);
        // Entries 1 to 3 must all have run on the main thread.
        assertEquals(Collections.nCopies(3, Looper.getMainLooper().getThread()), ran.subList(1, 4));
    }

    @Test
    public void dialogsActivitiesAndOverlays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog from createCustomDialog consumes the back key and stays showing.
        Dialog dialog = createCustomDialog(activity, new FrameLayout(activity), null);
        dialog.show();
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(dialog.isShowing());
        goToActivity(activity, MainActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(checkAlertWindowsPermission(activity));
    }

    @Test
    public void permissionsWindowKeyboardClipboardAndInstall() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        applyStoragePermissions(activity);
        // The storage request asks for two permissions in one call.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        applyCameraPermission(activity);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing granted the camera, so the check is false even after the request.
        assertFalse(hasCameraPermission(activity));
        // KeepScreenLight takes the text "true" or "false" and sets or clears FLAG_KEEP_SCREEN_ON.
        KeepScreenLight(activity, "true");
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        KeepScreenLight(activity, "false");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSoftKeyboard(activity);
        assertFalse(isSoftShowing(activity));
        // With no keyboard shown, the reported input height is 0.
        assertEquals(0, GetSoftInputActHeight(activity));
        copyDataToClipBoard(activity, "复制");
        assertEquals("复制", getClipBoardContent(activity));
        File apk = File.createTempFile("app", ".apk", Environment.getExternalStorageDirectory());
        // An existing file leads to an ACTION_VIEW intent, unlike the missing-file case in
        // DownloadsTest.
        installApk(activity, apk);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void storesStringsIntsAndBooleans() {
        // Absent keys read as "", 0 and false.
        assertEquals("", getString(context, "s"));
        assertEquals(0, getInt(context, "i"));
        assertFalse(getBoolean(context, "b"));
        put(context, "s", "v");
        put(context, "i", 3);
        put(context, "b", true);
        assertEquals("v", getString(context, "s"));
        assertEquals(3, getInt(context, "i"));
        assertTrue(getBoolean(context, "b"));
    }

    @Test
    public void networkStateAndDeviceId() {
        assertFalse(NetworkUtils.isNetWorkOff(context));
        // With no active network, isNetWorkOff returns true and also shows a toast.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(NetworkUtils.isNetWorkOff(context));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        String id = DeviceIdFactory.getInstance(context).getDeviceUuid();
        // The id is 36 characters long, the length of a UUID string. It is saved under "device_id"
        // and returned unchanged by a later instance.
        assertEquals(36, id.length());
        assertEquals(id, SPUtils.getString(context, "device_id"));
        assertEquals(id, DeviceIdFactory.getInstance(context).getDeviceUuid());
    }
}

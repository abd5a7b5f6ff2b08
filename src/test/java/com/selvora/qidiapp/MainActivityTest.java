/*
 * Tests the main web shell through Robolectric's WebView shadow: the start-up settings and
 * cookies, how links are routed, the header and back navigation, JavaScript confirm and the file
 * chooser. It also covers the jsObj bridge for device info, downloads, package install and launch,
 * and photos. The helpers read the last loaded URL and call the WebViewClient directly instead of
 * loading real pages.
 */
package com.selvora.qidiapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.net.*;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import com.google.gson.*;
import com.lzy.okgo.OkGo;
import com.lzy.okserver.OkDownload;
import java.io.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import okhttp3.*;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

public class MainActivityTest extends AppTest {
    /**
     * Only this prefix is compared, since a ts value follows it.
     */
    private static final String HOME = "https://home.example/tuan_home/home?ts=";
    private MainActivity activity;
    private WebView webView;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.wv);
    }

    private String loaded() {
        // This includes javascript: URLs, which is how the photo result reaches the page.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private boolean link(String url) {
        // Returns true when the app handled the URL itself instead of letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void webShellLoadsHomeAndFollowsThePage() {
        HttpUrl cookieUrl = HttpUrl.get("https://home.example/");
        // The cookie is stored in the HTTP library's jar before start and must then show up in the
        // WebView's CookieManager for the home URL.
        OkGo.getInstance().getCookieJar().saveFromResponse(cookieUrl, List.of(Cookie.parse(cookieUrl, "sid=abc")));
        start();
        assertTrue(loaded().startsWith(HOME));
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
        assertTrue(CookieManager.getInstance().getCookie(loaded()).contains("sid=abc"));
        assertEquals(activity.getColor(R.color.state_bar_grey), activity.getWindow().getStatusBarColor());
        // The state overlay covers the page until onPageFinished, and the header stays hidden on
        // the home page.
        assertEquals(View.VISIBLE, visibility(R.id.nsv_state_view));
        assertEquals(View.GONE, visibility(R.id.head));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded());
        assertEquals(View.GONE, visibility(R.id.nsv_state_view));

        // A shop link shows the header with its title, and the right icon goes back home and shows
        // the loading state again.
        link("https://shop.example/goods");
        assertEquals(View.VISIBLE, visibility(R.id.head));
        assertEquals("惠游商城", ((TextView) activity.findViewById(R.id.tv_left_title)).getText().toString());
        activity.findViewById(R.id.iv_icon_right).performClick();
        assertTrue(loaded().startsWith(HOME));
        assertEquals(View.VISIBLE, visibility(R.id.nsv_state_view));
        link("https://other.example/page");
        // Keys other than back are left to the system, and back from a foreign page loads home
        // again.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(loaded().startsWith(HOME));
    }

    @Test
    public void linksOpenAppsOrLoadInThePage() {
        start();
        // A tel link is handed to the system as an ACTION_VIEW intent and counts as handled.
        assertTrue(link("tel:10086"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
        // A payment link loads inside the page with a Referer header set to the shop's origin.
        link("https://wx.tenpay.com/pay?id=1");
        assertEquals("https://wx.tenpay.com/pay?id=1", loaded());
        assertEquals("https://shop.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertTrue(link("https://other.example/page"));
        assertEquals("https://other.example/page", loaded());
        // The bridge object is absent once a foreign page loads, while the header is shown.
        assertNull(shadowOf(webView).getJavascriptInterface("jsObj"));
        assertEquals(View.VISIBLE, visibility(R.id.head));
        // When offline the link still counts as handled, but nothing new loads, so the last URL
        // stays the earlier page.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(link("https://other.example/next"));
        assertEquals("https://other.example/page", loaded());
    }

    @Test
    public void jsConfirmAnswersByTheButton() {
        start();
        // Results are read back from the JsResult and its shadow, so the receiver does nothing.
        JsResult yes = new JsResult(r -> { });
        // Returning true tells the WebView that the app shows its own dialog.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsConfirm(webView, loaded(), "删除吗", yes));
        assertNotNull(findText(latestDialog(), "提示"));
        assertNotNull(findText(latestDialog(), "删除吗"));
        // The confirm button must confirm the result; the cancel button must cancel it and close
        // the dialog.
        clickInDialog("确认");
        assertTrue(yes.getResult());
        JsResult no = new JsResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, loaded(), "删除吗", no);
        clickInDialog("取消");
        assertTrue(shadowOf(no).wasCancelled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Robolectric has no WebView provider, which parses the chooser's result on a device. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A successful result with data gives a one-element array holding its URI; any other
            // result gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    private static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsTheResultToThePage() {
        start();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser opened while the first is pending must answer the first callback with
        // null exactly once, so that the page is not left waiting.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, first::add, new Params());
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, second::add, new Params());
        assertArrayEquals(new Uri[][] {null}, first.toArray());
        // Discards the first chooser's request; only the second one's result is delivered.
        shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_SELECT_FILE, request.requestCode);
        Uri picked = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, second.get(0)[0]);
    }

    @Test
    public void bridgeGivesDeviceAndPageInfo() throws Exception {
        start();
        String id = (String) js(webView, "getDeviceId");
        // The id must be non-empty and the same on repeated calls.
        assertFalse(id.isEmpty());
        assertEquals(id, js(webView, "getDeviceId"));
        assertEquals("1.0", js(webView, "getVersionCode"));
        // The value is only checked to be a decimal integer string.
        Integer.parseInt((String) js(webView, "getSoftInputHeight"));
        js(webView, "showTips", "你好");
        // The tip and hideLoading take effect on the main looper, hence the idle before each
        // check.
        idleFor(0);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        js(webView, "hideLoading");
        idleFor(0);
        assertEquals(View.GONE, visibility(R.id.nsv_state_view));
        js(webView, "backSpace");
        assertTrue(activity.isFinishing());
    }

    private JsonObject percent(String url) throws Exception {
        // The argument holds two ';'-separated entries, and one JSON object comes back for each;
        // only the first one, for the URL, is checked. The package after '|' is what the status
        // reflects once that package is installed.
        JsonArray list = JsonParser.parseString((String) js(webView, "downloadGetPercent", url + "|com.game;x")).getAsJsonArray();
        assertEquals(2, list.size());
        return list.get(0).getAsJsonObject();
    }

    private int status(String url) throws Exception {
        return percent(url).get("down_status").getAsInt();
    }

    @Test
    public void bridgeDownloadsPausesResumesInstallsAndCancels() throws Exception {
        // The first body arrives 4096 bytes every 50 ms, so the download is still running when it
        // is stopped; the second response serves the resumed download.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[65536])).throttleBody(4096, 50, TimeUnit.MILLISECONDS));
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[65536])));
        routeToServer();
        start();
        String url = "https://dl.example/files/game.apk";
        // Text that isn't a URL must not create a task.
        js(webView, "downloadStart", "not a url");
        assertNull(OkDownload.getInstance().getTask("not a url"));
        js(webView, "downloadStart", url);
        waitFor(() -> OkDownload.getInstance().getTask(url).progress.currentSize > 0);
        assertEquals(url, percent(url).get("fid").getAsString());
        // The status sequence the page sees is 4 while bytes arrive, 2 after downloadStop, 1 once
        // complete with percent "100", and 5 once the package has a launcher activity.
        assertEquals(4, status(url));
        js(webView, "downloadStop", url);
        assertEquals(2, status(url));
        js(webView, "downloadResume", url);
        waitFor(() -> OkDownload.getInstance().getTask(url).progress.fraction == 1f);
        assertEquals(1, status(url));
        assertEquals("100", percent(url).get("percent").getAsString());
        File file = new File(OkDownload.getInstance().getTask(url).progress.filePath);
        // The whole body lands in the file despite the pause.
        assertEquals(65536, file.length());
        js(webView, "installApk", url);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        ComponentName game = new ComponentName("com.game", "com.game.Main");
        // A launcher activity for the package makes it appear installed, and openApk then starts
        // that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        assertEquals(5, status(url));
        js(webView, "openApk", "com.game");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
        js(webView, "downloadCancel", url);
        // Cancel removes the task and deletes the downloaded file.
        assertNull(OkDownload.getInstance().getTask(url));
        assertFalse(file.exists());
    }

    private File photo(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 1600-pixel square JPEG, large enough that the scaling shows in the result.
            Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void assertPhotoSent() {
        // Strips the javascript:getPhotoImg( ' call around the argument, leaving the Base64 JPEG.
        byte[] jpeg = Base64.decode(loaded().replaceAll("^javascript:getPhotoImg\\( ' | '\\)$", ""), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The picture must arrive scaled from 1600 to 400 on each side.
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
    }

    @Test
    public void bridgePhotosAskPermissionThenSendTheScaledPicture() throws Exception {
        start();
        js(webView, "takePhoto");
        // Without the permissions the request is denied, and the page only gets a toast.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("请检查并开启相关权限后再试", ShadowToast.getTextOfLatestToast());

        // With storage and camera both granted, takePhoto goes straight to the camera intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        js(webView, "takePhoto");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera result has no data, so the test writes the picture where the output URI
        // points, mapping its path under external storage by dropping the "/external/" segment.
        photo(new File(Environment.getExternalStorageDirectory(), output.getPath().replace("/external/", "")));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertPhotoSent();

        js(webView, "selectPicture");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", gallery.intent.getType());
        Uri picked = Uri.fromFile(photo(new File(Environment.getExternalStorageDirectory(), "picked.jpg")));
        // The gallery path must deliver the same 400 by 400 picture.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertPhotoSent();
    }
}

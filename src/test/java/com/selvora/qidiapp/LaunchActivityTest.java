/*
 * Tests the launch screen: a permission denial, the version check against the local server, the
 * splash countdown, the update download with its install intent, and the splash id handed to the
 * main screen.
 */
package com.selvora.qidiapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import com.selvora.qidiapp.data.DataManager;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;
import org.robolectric.*;
import org.robolectric.shadows.*;

public class LaunchActivityTest extends AppTest {
    private LaunchActivity launch(boolean granted) {
        if (granted) {
            // The permission is granted before the activity is built, so the activity sees it at
            // its first check; without it the activity asks, and the test must answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    private void assertMainStarted(LaunchActivity activity) {
        // Success means the main screen was started and the launch screen finishes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStoragePermissionOpensMainAtOnce() {
        LaunchActivity activity = launch(false);
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        // No response is queued, so the denial alone must start the main screen without any
        // waiting.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        assertMainStarted(activity);
    }

    @Test
    public void sameVersionCountsDownThenOpensMain() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"version\":\"1.0\",\"url\":\"https://x/a.apk\",\"size\":\"5M\"}"));
        routeToServer();
        LaunchActivity activity = launch(true);
        TextView skip = activity.findViewById(R.id.tv_skip);
        waitFor(() -> skip.getText().toString().startsWith("跳过("));
        // The ts value changes on every call, so only the path and the start of the query are
        // compared.
        assertTrue(server.takeRequest().getPath().startsWith("/gamePlatform/uploads/version/QiDiApp.json?ts="));
        // One digit of seconds remains and nothing has started yet; 4 s of looper time later the
        // main screen opens.
        assertTrue(skip.getText().toString().matches("跳过\\(\\ds\\)"));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        idleFor(4000);
        assertMainStarted(activity);
    }

    @Test
    public void failedCheckToastsThenShowsSplash() throws Exception {
        // A server error must show the network toast and still fall back to the splash countdown.
        server.enqueue(new MockResponse().setResponseCode(500));
        routeToServer();
        LaunchActivity activity = launch(true);
        waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        idleFor(4000);
        assertMainStarted(activity);
    }

    @Test
    public void otherVersionAsksThenDownloadsAndInstalls() throws Exception {
        // A different version brings up the update dialog; the second response is the package body
        // served for the download.
        server.enqueue(new MockResponse().setBody("{\"version\":\"2.0\",\"url\":\"https://x/new/qidi.apk\",\"size\":\"5M\"}"));
        server.enqueue(new MockResponse().setBody("APK-BYTES"));
        routeToServer();
        LaunchActivity activity = launch(true);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && findText(latestDialog(), "版本更新") != null);
        assertNotNull(findText(latestDialog(), "检测到最新版本2.0，总大小5M"));
        clickInDialog("确定");
        // Confirming replaces the question with a progress dialog, which must reach 100 before the
        // install intent starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.selvora.qidiapp.provider", install.getData().getAuthority());
        // The first request is the version check, and the interceptor keeps the package URL's
        // path.
        server.takeRequest();
        assertEquals("/new/qidi.apk", server.takeRequest().getPath());
    }

    @Test
    public void splashTapsSetTheSplashId() throws Exception {
        LaunchActivity activity = launch(false);
        // A tap on the splash sets the id. The main page's bridge then returns "1" once and an
        // empty string afterwards, so reading the value consumes it.
        activity.findViewById(R.id.rl).performClick();
        assertMainStarted(activity);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1", js(main.findViewById(R.id.wv), "getSplashID"));
        assertEquals("", js(main.findViewById(R.id.wv), "getSplashID"));
        activity = launch(false);
        DataManager.splash_id = "x";
        // Skipping clears any id left from before.
        activity.findViewById(R.id.tv_skip).performClick();
        assertEquals("", DataManager.splash_id);
        assertMainStarted(activity);
    }
}

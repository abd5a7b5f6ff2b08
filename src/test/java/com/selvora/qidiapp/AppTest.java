/*
 * Base class for the Robolectric tests. It owns a local HTTP server, can route the HTTP library's
 * traffic to that server, and resets shared state after each test. The static helpers drive the
 * paused main looper, wait for background work, answer permission requests, call the page's bridge
 * and find views by their text.
 */
package com.selvora.qidiapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.lzy.okgo.OkGo;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the tests: the looper, the local server, permissions and views found by their text. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MockWebServer server = new MockWebServer();

    /** Points the OkGo replacement's client at the local server; the code's URLs stay as written. */
    protected void routeToServer() {
        // Rewrites only the scheme, host and port of each request and keeps the path and the
        // query, so the code's https URLs reach the plain http server and tests can still check
        // the paths. Call it before the code sends any request.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                chain.request().newBuilder().url(chain.request().url().newBuilder().scheme("http")
                        .host(server.getHostName()).port(server.getPort()).build()).build())).build());
    }

    @After
    public void reset() throws Exception {
        server.shutdown();
        // Gives later tests a client without the redirect.
        OkGo.getInstance().setOkHttpClient(new OkHttpClient());
        // FileProvider keeps the storage roots of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds in all, and runs the due
        // main-looper tasks each round so that results posted from background threads get
        // delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idleFor(0);
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            fail("timed out");
        }
    }

    public static void idleFor(long millis) {
        // With 0 it runs only the tasks already due; larger values advance the clock and fire
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Answers the permission request that the activity made, as the system dialog would. */
    public static void answerPermissions(Activity activity, int result) {
        // The next activity started for a result must be the permission request. Every requested
        // permission receives the same result code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        int[] results = new int[request.getStringArrayExtra(names).length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idleFor(0);
    }

    /** Calls a method of the page's bridge object jsObj, as the page's JavaScript would. */
    public static Object js(WebView webView, String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("jsObj");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // The bridge's class may not be public, so reflective access is opened before the
                // call. The first public method with the name is used, so overloads are not told
                // apart.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static TextView findText(View view, String text) {
        // Searches depth-first and matches by substring, so buttons match too and the first hit
        // wins; returns null when nothing matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static View latestDialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static void clickInDialog(String text) {
        findText(latestDialog(), text).performClick();
        idleFor(0);
    }
}

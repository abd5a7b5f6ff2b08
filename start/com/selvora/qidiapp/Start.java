/*
 * Advances LaunchActivity on the simulated main looper in steps of 100 ms, for at most 600 steps
 * (60 s of simulated time). It stops once the activity has started another one. Each step also
 * sleeps 20 ms of real time so background threads can progress. Toast and skip-label changes are
 * printed as they occur. MainActivity is then built from the captured intent.
 */
package com.selvora.qidiapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on Robolectric, its host here (README: mvn -q test -Dtest=Start): the user allows
 * storage, LaunchActivity runs its course, then MainActivity opens. It prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Granting before setup means LaunchActivity finds storage already allowed instead of
        // requesting it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TextView version = launch.findViewById(R.id.tv_version);
        TextView skip = launch.findViewById(R.id.tv_skip);
        System.out.println("LaunchActivity: splash " + version.getText());
        String shown = "";
        Intent next = null;
        for (int i = 0; i < 600 && next == null; i++) {
            // idleFor moves Robolectric's clock, so delayed posts such as a splash countdown fire
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            String now = "toast " + ShadowToast.getTextOfLatestToast() + ", " + skip.getText();
            // Prints only when the toast or the skip label has changed since the last step.
            if (!now.equals(shown)) {
                System.out.println("LaunchActivity: " + now);
                shown = now;
            }
            next = shadowOf(launch).getNextStartedActivity();
        }
        // Passing the captured intent gives MainActivity the extras that LaunchActivity put in it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.wv);
        System.out.println("MainActivity: loads " + shadowOf(webView).getLastLoadedUrl());
    }
}

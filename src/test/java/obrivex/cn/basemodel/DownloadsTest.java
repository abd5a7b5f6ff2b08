/*
 * Checks the update helpers: version comparison, the installed version name and fetching the
 * remote version JSON through a mock HTTP server. It also checks that a missing APK is never
 * installed, and how OkDownloadHelp maps an OkDownload task's status and fraction to its DOWNLOAD_
 * constants. The state helper edits the task that OkDownload keeps under URL, and getState then
 * reads that same task.
 */
package obrivex.cn.basemodel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;
import com.selvora.qidiapp.AppTest;
import java.io.File;
import java.util.*;
import obrivex.cn.basemodel.utils.*;
import okhttp3.mockwebserver.MockResponse;
import org.junit.Test;
import org.robolectric.*;

/** Versions, the update download and the download helper. */
public class DownloadsTest extends AppTest {
    @Test
    public void compareVersionReadsMajorAndMinorOnly() throws Exception {
        // Each row is old, new, expected. The result is 2 when the major part is higher and 1 when
        // only the minor part is higher, so "1.10" vs "1.9" compares 10 with 9 as numbers and
        // gives 1. Everything else gives 0: equal, older, a third part ("1.2.3"), empty or
        // non-numeric input.
        String[][] cases = {{"10.0", "9.0", "2"}, {"1.10", "1.9", "1"}, {"1.2", "1.2", "0"},
                {"0.9", "1.0", "0"}, {"1.2.3", "1.2", "0"}, {"", "1.0", "0"}, {"1.x", "1.0", "0"}};
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), SystemUtils.compareVersion(c[0], c[1]));
            // SystemUtils and CheckUpdateUtils carry separate copies of compareVersion, and both
            // must agree on every row.
            assertEquals(c[0] + " " + c[1], Integer.parseInt(c[2]), CheckUpdateUtils.compareVersion(c[0], c[1]));
        }
    }

    @Test
    public void versionNameAndRemoteJson() throws Exception {
        assertEquals("1.0", SystemUtils.getVersionName(context));
        assertEquals("1.0", CheckUpdateUtils.getVersionName(context));
        server.enqueue(new MockResponse().setBody("{\"version\":\"1.1\"}"));
        // The remote fetch reports through a callback asynchronously, so the test waits until the
        // list has an entry.
        routeToServer();
        List<String> json = new ArrayList<>();
        CheckUpdateUtils.getRemoteVersonJson("https://update.example/v.json", json::add);
        waitFor(() -> !json.isEmpty());
        assertEquals("{\"version\":\"1.1\"}", json.get(0));
    }

    @Test
    public void installSkipsMissingFilesAndChecksPackages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A nonexistent file must not start an install activity.
        CheckUpdateUtils.installApk(activity, new File("/missing.apk"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(CheckUpdateUtils.checkApkExist(activity, activity.getPackageName()));
        assertFalse(CheckUpdateUtils.checkApkExist(activity, "com.absent"));
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private static final String URL = "https://dl.example/c/three.apk";

    /**
     * Uses a package name that is not installed, so the installed check cannot mask the status and
     * fraction set here.
     */
    private int state(int status, float fraction) {
        DownloadTask task = OkDownload.request(URL, OkGo.get(URL));
        task.progress.status = status;
        task.progress.fraction = fraction;
        return OkDownloadHelp.getState(context, URL, "com.absent");
    }

    @Test
    public void urlsAndStates() throws Exception {
        assertTrue(OkDownloadHelp.isValidUrl("https://a.example/x.apk?y=1"));
        assertFalse(OkDownloadHelp.isValidUrl("ftp://a.example/x.apk"));
        assertFalse(OkDownloadHelp.isValidUrl("x.apk"));

        // An installed package wins over any task state and gives DOWNLOAD_INDSTALLED.
        assertEquals(OkDownloadHelp.DOWNLOAD_INDSTALLED, OkDownloadHelp.getState(context, URL, context.getPackageName()));
        assertEquals(OkDownloadHelp.DOWNLOAD_INIT, OkDownloadHelp.getState(context, URL, "com.absent"));
        // With no task yet the percent is "0". Later, fraction 0.5 gives "50", the fraction times
        // 100.
        assertEquals("0", OkDownloadHelp.getPercent(URL));
        assertEquals(OkDownloadHelp.DOWNLOAD_INIT, state(Progress.NONE, 0));
        // NONE and ERROR both depend on progress: fraction 0 reads as INIT, while a partial
        // fraction such as 0.5 reads as STOP, like PAUSE.
        assertEquals(OkDownloadHelp.DOWNLOAD_STOP, state(Progress.NONE, 0.5f));
        assertEquals(OkDownloadHelp.DOWNLOAD_WAITTING, state(Progress.WAITING, 0));
        assertEquals(OkDownloadHelp.DOWNLOAD_ING, state(Progress.LOADING, 0.5f));
        assertEquals("50", OkDownloadHelp.getPercent(URL));
        assertEquals(OkDownloadHelp.DOWNLOAD_STOP, state(Progress.PAUSE, 0.5f));
        assertEquals(OkDownloadHelp.DOWNLOAD_INIT, state(Progress.ERROR, 0));
        assertEquals(OkDownloadHelp.DOWNLOAD_STOP, state(Progress.ERROR, 0.5f));
        File file = new File(OkDownload.getInstance().getTask(URL).progress.filePath);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // FINISH counts as success only while the file at progress.filePath exists. Once it is
        // deleted, getState reports INIT and the task is gone from OkDownload.
        assertEquals(OkDownloadHelp.DOWNLOAD_SUCCESS, state(Progress.FINISH, 1));
        file.delete();
        assertEquals(OkDownloadHelp.DOWNLOAD_INIT, state(Progress.FINISH, 1));
        assertNull(OkDownload.getInstance().getTask(URL));

        File apk = new File(Environment.getExternalStorageDirectory(), "old.apk");
        assertTrue(apk.createNewFile());
        // deleteApk resolves the bare name against the external storage root.
        OkDownloadHelp.deleteApk(context, "old.apk");
        assertFalse(apk.exists());
    }
}

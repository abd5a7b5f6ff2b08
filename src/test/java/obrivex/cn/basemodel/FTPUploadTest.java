/*
 * Starts an embedded Apache FtpServer on a free loopback port, with one user who may write. It
 * then drives FTPManager's static queue through addTask and scanTask. Each scan advances queued
 * tasks, and their callbacks append to results, which the test polls. Both tests reset the static
 * uploadTasks to null first, so tasks from earlier runs don't count.
 */
package obrivex.cn.basemodel;

import static org.junit.Assert.assertEquals;

import com.selvora.qidiapp.AppTest;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import obrivex.cn.basemodel.bean.UploadTask;
import obrivex.cn.basemodel.utils.FTPManager;
import org.apache.ftpserver.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.*;
import org.junit.Test;

public class FTPUploadTest extends AppTest {
    /**
     * Callbacks fill this list asynchronously while the test thread polls it through waitFor,
     * hence a concurrent list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final FTPManager manager = FTPManager.getInstance();
    private int port;

    private UploadTask task(String password, String filePath) {
        UploadTask task = new UploadTask();
        task.url = "127.0.0.1";
        task.port = port;
        task.username = "qidi";
        task.password = password;
        task.path = "up/logs";
        task.filePath = filePath;
        task.timeout = 5000;
        task.mCommonCallback = new UploadTask.CommonCallback() {
            public void onSuccess() { results.add("ok"); }
            public void onFailed(String msg) { results.add("failed " + msg); }
        };
        return task;
    }

    private String file(File dir, String name) throws Exception {
        return Files.writeString(new File(dir, name).toPath(), name).toString();
    }

    @Test
    public void uploadsQueuedFilesAndRetriesFailures() throws Exception {
        File home = Files.createTempDirectory("ftp").toFile();
        // Binding port 0 and closing the socket yields a free port for the FTP listener to reuse.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("qidi");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer ftp = factory.createServer();
        ftp.start();
        FTPManager.uploadTasks = null;

        // One filePath can name several files separated by ';'. The files are written beside the
        // FTP home, so they reach it only by upload.
        String both = file(home.getParentFile(), "a.log") + ";" + file(home.getParentFile(), "b.log");
        // An empty filePath is not queued, and the second identical task is dropped as a
        // duplicate, so one task remains.
        manager.addTask(task("secret", ""));
        manager.addTask(task("secret", both));
        manager.addTask(task("secret", both));
        assertEquals(1, FTPManager.uploadTasks.size());
        manager.scanTask();
        waitFor(() -> results.size() == 1);
        assertEquals("b.log", Files.readString(new File(home, "up/logs/b.log").toPath()));
        // The next scan removes the finished task from the queue.
        manager.scanTask();
        assertEquals(0, FTPManager.uploadTasks.size());
        // A file that does not exist fails with a null message, recorded as "failed null".
        manager.addTask(task("secret", "/missing.log"));
        manager.scanTask();
        waitFor(() -> results.size() == 2);
        manager.scanTask();
        assertEquals(0, FTPManager.uploadTasks.size());

        FTPManager.uploadTasks = null;
        UploadTask wrong = task("wrong", file(home.getParentFile(), "c.log"));
        manager.addTask(wrong);
        // A wrong password fails again on each scan. The loop allows up to 40 scans 100 ms apart,
        // until the task leaves the queue.
        for (int i = 0; i < 40 && FTPManager.uploadTasks.size() > 0; i++) {
            manager.scanTask();
            Thread.sleep(100);
        }
        ftp.stop();
        // The task is dropped after three errors, and onFailed then receives the count, giving
        // "failed 3".
        assertEquals(3, wrong.errorCount);
        assertEquals(List.of("ok", "failed null", "failed 3"), results);
    }

    @Test
    public void scansAtMostThreeUploadsAtOnce() throws Exception {
        FTPManager.uploadTasks = null;
        for (int i = 0; i < 4; i++) {
            manager.addTask(task("secret", "/f" + i));
            // State 1 marks the first three tasks as running, which fills the limit of three, so
            // the scan must leave task 3 at state 0.
            FTPManager.uploadTasks.get(i).state = i < 3 ? 1 : 0;
        }
        manager.scanTask();
        assertEquals(0, FTPManager.uploadTasks.get(3).state);
        // State 2 lets the next scans remove task 0 (size falls to 3) and start task 3. Its
        // missing file yields the only callback; tasks 1 and 2 were never really started.
        FTPManager.uploadTasks.get(0).state = 2;
        manager.scanTask();
        manager.scanTask();
        assertEquals(3, FTPManager.uploadTasks.size());
        waitFor(() -> results.equals(List.of("failed null")));
    }
}

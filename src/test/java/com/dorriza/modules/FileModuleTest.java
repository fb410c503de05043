/*
 * Robolectric tests of FileModule, called the way JavaScript would call it through JsSide. A
 * loopback HTTP server stores the X-Token header and the request body in posted, and answers
 * "stored" to POST and "payload" to anything else, so one server serves both the download and the
 * upload tests. The tests cover checking, moving and deleting files under the app's files folder,
 * MD5 and SHA-1 digests, opening a file in a viewer, downloads with progress events, and multipart
 * uploads with and without progress.
 */
package com.dorriza.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zhyz.JsSide;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JsSide js = new JsSide();
    private final FileModule file = js.module("File");
    private HttpServer http;
    private String posted;

    @Before
    public void startHttp() throws Exception {
        // The loopback address with port 0 gives a free local port, and a backlog of 0 takes the
        // system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                // The body is read to the end before the answer is sent, so posted is already set
                // when the module's call resolves.
                for (int b; (b = in.read()) != -1; ) {
                    body.write(b);
                }
            }
            // posted holds the header, a newline, then the body, so a test can check the header
            // with startsWith and the parts with contains.
            posted = exchange.getRequestHeaders().getFirst("X-Token") + "\n" + body.toString("UTF-8");
            byte[] answer = "POST".equals(exchange.getRequestMethod()) ? "stored".getBytes() : "payload".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
    }

    @After
    public void stopHttp() {
        http.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private File write(String name, String content) throws Exception {
        File written = new File(app.getFilesDir(), name);
        Files.write(written.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return written;
    }

    /**
     * Runs one module method with a fresh Call and blocks until it resolves, returning the
     * resolved value.
     */
    private Object call(Consumer<JsSide.Call> method) throws Exception {
        JsSide.Call call = new JsSide.Call();
        method.accept(call);
        return call.get();
    }

    @Test
    public void filesAreFoundMovedAndDeletedUnderTheFilesFolder() throws Exception {
        write("a.txt", "a");
        // Paths given to these methods are relative to getFilesDir, as the checks through new
        // File(getFilesDir, ...) show.
        assertEquals(true, call(c -> file.isExist("/a.txt", c)));
        assertEquals(false, call(c -> file.isExist("/none.txt", c)));
        assertEquals(true, call(c -> file.moveFile("/a.txt", "/b.txt", c)));
        assertFalse(new File(app.getFilesDir(), "a.txt").exists());
        // Moving a file that is gone, or moving into a folder that doesn't exist, resolves false
        // instead of rejecting.
        assertEquals(false, call(c -> file.moveFile("/a.txt", "/c.txt", c)));
        assertEquals(false, call(c -> file.moveFile("/b.txt", "/none/c.txt", c)));
        assertEquals(true, call(c -> file.deleteFile("/b.txt", c)));
        assertFalse(new File(app.getFilesDir(), "b.txt").exists());
        // The second delete finds nothing and resolves false.
        assertEquals(false, call(c -> file.deleteFile("/b.txt", c)));
    }

    @Test
    public void md5AndSha1OfAFile() throws Exception {
        // The MD5 of "a" starts with a zero.
        write("a.txt", "a");
        // md5 is lowercase hex with its leading zero kept, while sha1 is uppercase; a missing file
        // makes sha1 resolve null.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", call(c -> file.md5("/a.txt", c)));
        assertEquals("86F7E437FAA5A7FCE15D1DDCB9EAEAEA377667B8", call(c -> file.sha1("/a.txt", c)));
        assertNull(call(c -> file.sha1("/none.txt", c)));
    }

    @Test
    public void openFileStartsAViewerOrRejects() throws Exception {
        String path = write("notes.txt", "notes").getPath();
        // With no activity that can view the file, openFile rejects with an OpenFileError message.
        JsSide.Call none = new JsSide.Call();
        file.openFile(path, none);
        assertTrue(none.error().startsWith("OpenFileError"));

        // A fake viewer is registered for ACTION_VIEW of text/plain in the default category, so
        // the second openFile has somewhere to go.
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        call(c -> file.openFile(path, c));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("text/plain", started.getType());
        assertEquals(path, started.getData().getPath());
    }

    @Test
    public void downloadFileReportsProgressThenCompleteOrError() throws Exception {
        String savePath = new File(app.getCacheDir(), "down/file.bin").getPath();
        // downloadFile resolves an id at once; progress and the outcome arrive later as events
        // named by that id.
        String id = (String) call(c -> file.downloadFile(url("/file.bin"), savePath, c));
        ReadableMap downloading = (ReadableMap) js.next(id);
        assertEquals("downloading", downloading.getString("message"));
        // The total is 7, the length of "payload" as the server sends it.
        assertEquals(7, downloading.getDouble("total"), 0);
        ReadableMap complete = (ReadableMap) js.next(id);
        assertEquals("complete", complete.getString("message"));
        // sha1 of "payload"
        assertEquals("F07E5A815613C5ABEDDC4B682247A4C42D8A95DF", complete.getString("sha1"));

        Thread.sleep(2);
        // A string that is not a URL makes the download fail, which is reported as an "error"
        // event while the call itself still resolves an id.
        String failing = (String) call(c -> file.downloadFile("no url", savePath, c));
        assertEquals("error", ((ReadableMap) js.next(failing)).getString("message"));
    }

    private WritableMap map(String key, String value) {
        WritableMap map = Arguments.createMap();
        map.putString(key, value);
        return map;
    }

    @Test
    public void uploadPostsTheForm() throws Exception {
        String path = write("up", "uploaded text").getPath();
        // upload takes files, params, url and headers in that order, whereas uploadProgress takes
        // the URL first.
        assertEquals("stored", call(c -> file.upload(map("doc", path), map("path", "/space"), url("/up"),
                map("X-Token", "t1"), c)));
        assertTrue(posted.startsWith("t1\n"));
        // The file part is named by its map key and carries the file's own name as its filename.
        assertTrue(posted.contains("name=\"doc\"; filename=\"up\""));
        assertTrue(posted.contains("uploaded text"));
        assertTrue(posted.contains("name=\"path\""));
        assertTrue(posted.contains("/space"));
    }

    @Test
    public void uploadProgressPostsTheFormWithProgressEvents() throws Exception {
        String path = write("up.txt", "uploaded text").getPath();
        assertEquals("stored", call(c -> file.uploadProgress(url("/up"), map("doc", path), map("path", "/space"),
                map("X-Token", "t2"), c)));
        assertTrue(posted.startsWith("t2\n"));
        assertTrue(posted.contains("name=\"doc\"; filename=\"up.txt\""));
        assertTrue(posted.contains("uploaded text"));
        ReadableMap progress = (ReadableMap) js.next("uploadProgress");
        assertEquals("uploading", progress.getString("message"));
        // posted is "t2\n" followed by the body, so the body length is posted.length() minus 3;
        // the form is ASCII, so characters equal bytes.
        assertEquals(posted.length() - 3, progress.getDouble("total"), 0);
        // The first progress event already has complete equal to total, so this small form goes
        // out in one chunk.
        assertEquals(progress.getDouble("total"), progress.getDouble("complete"), 0);
    }
}

/*
 * Robolectric tests of three helpers: DownloadUtils.download, which either queues a
 * DownloadManager request or opens a file that is already on disk; IMStorage.addChatHistory, which
 * writes one row; and the packetShell and dePacket round trip of DataTransformUtil. Each test
 * builds its own inputs and needs no server.
 */
package com.dorriza.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.dorriza.beacon.filter.xml.DataTransformUtil;
import com.dorriza.beacon.storage.IMStorage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void downloadOpensTheFileWhenDoneOrAtOnceWhenThere() throws Exception {
        // This is where the download is expected to land, in the public Download folder.
        File saved = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/r.pdf");
        DownloadUtils.download(app, "http://127.0.0.1/r.pdf", "application/pdf", "r.pdf");
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        assertEquals("application/pdf", shadowOf(request).getMimeType());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/r.pdf"));
        // Nothing is opened while the download is only queued.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The completion broadcast is delivered on the main looper, so idle() runs the receiver
        // before the check; the receiver then opens the saved file with ACTION_VIEW.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(saved.getPath(), opened.getData().getPath());

        // Now that the file exists, download opens it at once with the given MIME type instead of
        // queueing another request.
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        DownloadUtils.download(app, "http://127.0.0.1/r.pdf", "application/pdf", "r.pdf");
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        assertEquals(saved.getPath(), opened.getData().getPath());
    }

    @Test
    public void addChatHistoryStoresARow() {
        Map<String, Object> chat = new HashMap<>();
        // Integer columns get 4 and text columns get "<key>-value", so each stored value shows
        // which key it came from.
        for (String key : new String[]{"command", "hasimage", "haswz", "msgState", "receipt", "type"}) {
            chat.put(key, 4);
        }
        for (String key : new String[]{"data", "date", "nc", "roomId", "sendId", "sign", "userId"}) {
            chat.put(key, key + "-value");
        }
        IMStorage storage = new IMStorage(app, "im.db", null, 1);
        storage.addChatHistory(chat);
        Cursor row = storage.getReadableDatabase().rawQuery("SELECT roomId, msgid, command FROM chatHistory", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("roomId-value", row.getString(0));
        // msgid is not in the map, so the row leaves it null.
        assertNull(row.getString(1));
        assertEquals(4, row.getInt(2));
        row.close();
    }

    @Test
    public void packetShellThenDePacketGivesTheMapBack() throws Exception {
        Map<String, Object> message = new HashMap<>();
        // The content holds <, > and & so the round trip is checked on characters that markup
        // treats specially.
        message.put("command", "4");
        message.put("msgContent", "<b>hi</b> & bye");
        assertEquals(message, DataTransformUtil.dePacket(DataTransformUtil.packetShell(message)));
    }
}

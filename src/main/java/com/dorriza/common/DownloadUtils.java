/*
 * Downloads files in two ways and opens them in another app. The three-argument download streams a
 * URL to a path on a new thread and reports each chunk, the completion or a failure through a
 * Progress callback. The Context form hands the job to the system DownloadManager. It opens the
 * file when a completion broadcast arrives, or opens it at once if the file is already in
 * Downloads. openFile and getMimeType are public, so other classes can launch a viewer and pick a
 * MIME type from a file's extension.
 */
package com.dorriza.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class DownloadUtils {

    public static BroadcastReceiver receiver;

    /**
     * Blocks the calling thread until the stream ends. progress fires after every read, then
     * handleComplete when the stream ends, or handleError if anything throws. total comes from
     * Content-Length and is -1 when the server omits it, so the first full read then reports (-1,
     * 262144).
     */
    private static void downloadFile(String path, String fileSavePath, Progress progress) {
        FileOutputStream fos = null;
        try {
            URL url = null;
            try {
                url = new URL(path);
            } catch (Exception e) {
                // A malformed URL ends the method here. The finally block still runs, but fos is
                // still null.
                progress.handleError("下载失败");
                e.printStackTrace();
                return;
            }
            URLConnection conn = url.openConnection();
            if (conn.getReadTimeout() == 5) {
                progress.handleError("当前网络有问题，无法下载");
            }
            InputStream inStream = conn.getInputStream();
            File file = new File(fileSavePath);
            // Missing parent folders are created first so the stream can open, and an existing
            // file is truncated and overwritten from the start.
            file.getParentFile().mkdirs();
            file.createNewFile();
            fos = new FileOutputStream(file);
            // Reads use a 256 KB buffer, but read may return fewer bytes, so complete adds up only
            // what was actually written.
            byte[] buffer = new byte[1024 * 256];
            int len = -1;
            int complete = 0;
            int total = conn.getContentLength();
            while ((len = inStream.read(buffer)) != -1) {
                Log.i("nndx", "downloadFile: " + len);
                fos.write(buffer, 0, len);
                complete += len;
                progress.progress(total, complete);
            }
            progress.handleComplete();
        } catch (Exception e) {
            progress.handleError("下载失败");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at once, and every Progress callback then runs on the new background thread, not the
     * UI thread.
     */
    public static void download(final String url, final String savePath, final Progress progress) {
        new Thread() {
            @Override
            public void run() {
                downloadFile(url, savePath, progress);
            }
        }.start();
    }

    public static void download(Context context, String url, String mimeType, String fileName) {
        // If a file with this name already exists, it is opened instead of downloaded again, even
        // if its content differs from the URL's.
        File destFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
        if (destFile.exists()) {
            openFile(context, destFile);
        } else {
            // This receiver reacts to the first DownloadManager completion broadcast of any
            // download, shows the toast, opens the file and then unregisters itself.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context cont, Intent intent) {
                    Toast.makeText(context, "文件已保存至" + destFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    openFile(context, destFile);
                    cont.unregisterReceiver(this);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimeType);
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloads.exists()) {
                downloads.mkdirs();
            }
            Log.d("tag", "onDownloadStart: " + downloads.exists());
            // DownloadManager saves the file under the public Downloads folder with the given
            // name. enqueue returns immediately, and the broadcast registered above reports
            // completion.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            dm.enqueue(req);
            Toast.makeText(context, fileName + " 文件正在下载", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity Context. If no app can handle the
     * type, the failure is caught and shown as a toast.
     */
    public static void openFile(Context context, File destFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(destFile), getMimeType(destFile));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "没有找到可打开 " + destFile.getAbsolutePath() + " 程序", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the lower-cased text after the last dot, for example report.PDF gives pdf and
     * archive.tar.gz gives gz. It returns null when the file is missing, is a directory, has no
     * dot or ends with a dot.
     */
    private static String getSuffix(File f) {
        String suffix = null;
        if (f != null && f.exists() && !f.isDirectory()) {
            String s = f.getName();
            if (!s.equals("") && !s.endsWith(".")) {
                int i = s.lastIndexOf(".");
                if (i != -1) {
                    suffix = s.substring(i + 1).toLowerCase(Locale.US);
                }
            }
        }
        return suffix;
    }

    public static String getMimeType(File f) {
        String type = "file/*";
        String end = getSuffix(f);
        if (end == null)
            return type;
        //在MIME和文件类型的匹配表中找到对应的MIME类型。
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        if (type == null || type.isEmpty()) {
            type = "file/*";
        }
        return type;
    }

}

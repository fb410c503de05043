/*
 * Exposes file operations to React Native JavaScript under the module name File, answering each
 * call through a Promise. The existence, delete, move and hash methods treat their path as
 * relative to the app's internal files directory and join the two by plain string concatenation.
 * openFile, downloadFile and upload use their paths as given. downloadFile resolves at once with a
 * generated event name, then runs DownloadUtils on a background thread and emits progress,
 * completion with the file's SHA-1, or an error as device events under that name. upload posts a
 * multipart form with one shared OkHttpClient, and uploadProgress passes the same kind of input to
 * UploadTask.
 */
package com.dorriza.common;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileModule extends ReactContextBaseJavaModule {

    /**
     * One client serves every upload, so OkHttp can reuse its connection pool and threads across
     * calls.
     */
    OkHttpClient client = new OkHttpClient();

    public FileModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.File.
        return "File";
    }


    @ReactMethod
    public void isExist(String path, Promise promise) {
        // No separator is added, so the path needs its own leading slash: "/a.txt" gives
        // <filesDir>/a.txt, while "a.txt" gives a sibling named <filesDir>a.txt.
        path = getReactApplicationContext().getFilesDir().getAbsolutePath() + path;
        File file = new File(path);
        if (file.exists()) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void deleteFile(String path, Promise promise) {
        path = getReactApplicationContext().getFilesDir().getAbsolutePath() + path;
        File file = new File(path);
        if (file.exists()) {
            // Resolves true whenever the file existed, even if delete() itself returned false.
            file.delete();
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void moveFile(String srcPath, String destPath, Promise promise) {
        String basePath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        File srcFile = new File(basePath + srcPath);
        if (!srcFile.exists()) {
            promise.resolve(false);
            return;
        }
        File destFile = new File(basePath + destPath);
        // The boolean from renameTo becomes the result. renameTo does not create missing parent
        // folders of destPath, and it does not move a file across filesystems.
        promise.resolve(srcFile.renameTo(destFile));
    }

    /**
     * The hash comes from getFileMD5, which reads in 1 KB chunks, so read errors also resolve null
     * instead of rejecting.
     */
    @ReactMethod
    public void md5(String path, Promise promise) {
        path = getReactApplicationContext().getFilesDir().getAbsolutePath() + path;
        File file = new File(path);
        // resolves null when the file does not exist
        promise.resolve(getFileMD5(file));
    }

    @ReactMethod
    public void sha1(String path, Promise promise) {
        path = getReactApplicationContext().getFilesDir().getAbsolutePath() + path;
        File file = new File(path);
        // A missing file resolves null, but a read error rejects the promise, unlike md5.
        if (!file.exists()) {
            promise.resolve(null);
            return;
        }
        try {
            promise.resolve(sha1(file));
        } catch (IOException e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void openFile(String path, Promise promise) {
        int i = path.lastIndexOf('.');
        String ext = "";
        if (i != -1) {
            ext = path.substring(i + 1);
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mimeType == null) mimeType = "*/*";
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
        try {
            // If no Activity is attached, getCurrentActivity() returns null. The resulting
            // exception is caught and rejected with code 0, the same as a missing viewer.
            getCurrentActivity().startActivity(intent);
            promise.resolve("1");
        } catch (Exception e) {
            promise.reject("0", "未找到打开程序", e);
        }
    }

    @ReactMethod
    public void downloadFile(String url, String savePath, Promise promise) {
        // savePath is not joined with the files directory, so it must already be a full path, and
        // the SHA-1 below hashes that same path.
        final String absoluteSavePath = savePath;
        final ReactContext reactContext = getReactApplicationContext();
        // The millisecond timestamp gives each call its own event name, so concurrent downloads
        // don't mix their events.
        final String downloadEventId = "filedownload_" + System.currentTimeMillis();
        // Resolving before any work starts hands JavaScript the event name to subscribe to.
        promise.resolve(downloadEventId);
        final Progress progress = new Progress() {
            @Override
            public void progress(int total, int complete) {
                WritableMap param = Arguments.createMap();
                param.putString("message", "downloading");
                param.putInt("total", total);
                param.putInt("complete", complete);
                sendEvent(reactContext, downloadEventId, param);
            }

            @Override
            public void handleError(String message) {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "error");
                // The message argument is not forwarded, so JavaScript sees only message "error"
                // for every failure.
                sendEvent(getReactApplicationContext(), downloadEventId, ret);
            }

            @Override
            public void handleComplete() {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "complete");
                try {
                    // The completion event carries the SHA-1 of the saved file. If reading it
                    // fails, an error event is sent instead of the completion event.
                    ret.putString("sha1", sha1(new File(absoluteSavePath)));
                    sendEvent(getReactApplicationContext(), downloadEventId, ret);
                } catch (IOException e) {
                    e.printStackTrace();
                    handleError(e.getMessage());

                }
            }
        };
        DownloadUtils.download(url, absoluteSavePath, progress);
    }

    /**
     * Emits through JavaScript's DeviceEventEmitter, and params may be null.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }


    /**
     * Returns null for a directory, a missing path or any read error. The digest is printed as
     * lowercase hex padded to 32 digits, because BigInteger drops leading zeros: a digest starting
     * 0x0a prints as "0a...", not "a...".
     */
    public static String getFileMD5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            try {
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * Maps each file path to its MD5 and descends into subfolders only when listChild is true.
     * Otherwise subfolders reach getFileMD5, which returns null for them, so they are left out, as
     * are files whose hash fails.
     */
    public static Map<String, String> getDirMD5(File dir, boolean listChild) {
        if (!dir.isDirectory()) {
            return null;
        }
        Map<String, String> md5s = new HashMap<>();
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File item = files[i];
            if (item.isDirectory() && listChild) {
                md5s.putAll(getDirMD5(item, listChild));
            } else {
                String md5 = getFileMD5(item);
                if (md5 != null) {
                    md5s.put(item.getPath(), md5);
                }
            }
        }
        return md5s;
    }

    /**
     * Reads in 1 MB chunks and returns 40 uppercase hex characters, splitting each byte into a
     * high and a low nibble, so 0x3F becomes "3F". Throws IOException when the file cannot be
     * opened or read.
     */
    public static String sha1(File file) throws IOException {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[1024 * 1024];
        int len;
        try {
            while ((len = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
        StringBuffer sb = new StringBuffer();
        String stmp = "0123456789ABCDEF";
        byte b[] = digest.digest();
        for (byte aB : b) {
            int bt = (aB & 0xf0) >> 4;
            sb.append(stmp.charAt(bt));
            bt = (aB & 0x0f);
            sb.append(stmp.charAt(bt));
        }
        return sb.toString();
    }


    @ReactMethod
    public void upload(ReadableMap files, ReadableMap others, String url, final ReadableMap headers, final Promise promise) {
        // File parts are added first and text fields after them. Paths that don't exist are
        // skipped without error, so the form may contain no file at all.
        ReadableMapKeySetIterator keySetIterator = files.keySetIterator();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            String path = files.getString(key);
            File file = new File(path);
            if (file.exists()) {
                MediaType fileType = MediaType.parse(DownloadUtils.getMimeType(file));
                builder.addFormDataPart(key, file.getName(), RequestBody.create(fileType, file));
            }
        }
        keySetIterator = others.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            // Both others and headers are read with getString, so their values are expected to
            // arrive as strings.
            String value = others.getString(key);
            builder.addFormDataPart(key, value);
        }
        RequestBody requestBody = builder.build();
        Request.Builder b = new Request.Builder();
        keySetIterator = headers.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            b.addHeader(key, headers.getString(key));
        }
        Request request = b.url(url).post(requestBody).build();
        // The call runs on OkHttp's own threads. The promise resolves with the body text for any
        // HTTP status, error codes included, and rejects only when the request fails with an
        // IOException.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                promise.resolve(response.body().string());
            }
        });

    }

    @ReactMethod
    public void uploadProgress(String url, ReadableMap files, ReadableMap params, ReadableMap headers, Promise promise) {
        // Passes the JavaScript event emitter and the promise to UploadTask, so how and when this
        // call reports back is left to that class.
        UploadTask task = new UploadTask(url, files, params, headers, getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class), promise);
        task.execute();
    }

    /**
     * Returns null when the extension is unknown, because there is no fallback here as there is in
     * DownloadUtils.getMimeType.
     */
    public String getMimeType(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
    }

}

/*
 * Exposes a React Native module named "File" for file work: existence checks, delete, move, MD5
 * and SHA-1 hashes, downloads with progress events, multipart uploads, and opening a file in
 * another app. isExist, deleteFile, moveFile, md5 and sha1 join the app's internal files directory
 * and the given path by plain string concatenation, while downloadFile, upload and openFile use
 * paths exactly as given. Results go back through Promises. Download progress instead goes out as
 * device events whose name the download promise returns first.
 */
package com.dorriza.modules;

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
import com.dorriza.common.DownloadUtils;
import com.dorriza.common.Progress;
import com.dorriza.common.UploadTask;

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
     * One client per module instance is shared by every upload call, so OkHttp can reuse its
     * connection pool.
     */
    OkHttpClient client = new OkHttpClient();

    public FileModule(ReactApplicationContext context){
        super(context);
    }

    @Override
    public String getName() {
        return "File";
    }

    @ReactMethod
    public void isExist(String filePath, Promise promise) {
        String appPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        // getAbsolutePath has no trailing slash, so "/x.txt" gives <files>/x.txt, but "x.txt"
        // would give <files>x.txt.
        String path = appPath + filePath;
        File file = new File(path);
        if(file.exists()){
            promise.resolve(true);
        }else{
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void deleteFile(String filePath, Promise promise) {
        String appPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        String path = appPath + filePath;
        File file = new File(path);
        if(file.exists()){
            // The result of delete() is ignored, so true means only that the file existed
            // beforehand.
            file.delete();
            promise.resolve(true);
        }else{
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void moveFile(String srcPath, String destPath, Promise promise) {
        String appPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        File srcFile = new File(appPath + srcPath);

        if(!srcFile.exists()){
            promise.resolve(false);
        }else{
            File destFile = new File(appPath + destPath);
            // Resolves renameTo's own boolean; it does not create the destination's parent
            // directories, so a missing parent gives false.
            promise.resolve(srcFile.renameTo(destFile));
        }
    }

    @ReactMethod
    public void md5(String filePath, Promise promise) {
        String appPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        String path = appPath + filePath;
        File file = new File(path);
        if(file.exists()){
            // getFileMD5 also returns null for a directory or a read failure, so null here covers
            // those cases as well as a missing file.
            promise.resolve(getFileMD5(file));
        }else{
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void sha1(String filePath, Promise promise) {
        String appPath = getReactApplicationContext().getFilesDir().getAbsolutePath();
        String path = appPath + filePath;
        File file = new File(path);
        if(!file.exists()) {
            promise.resolve(null);
        }else{
            try {
                promise.resolve(sha1(file));
            } catch (IOException e) {
                promise.reject(e);
            }
        }
    }

    @ReactMethod
    public void downloadFile(String url, String savePath, final Promise promise) {
        final String absoluteSavePath = savePath;
        final ReactContext reactContext = getReactApplicationContext();
        final String downloadEventId = "filedownload_" + System.currentTimeMillis();
        // Resolving before the download starts gives JavaScript the event name to listen on; the
        // outcome arrives later only as events, never through this promise.
        promise.resolve(downloadEventId);

        // DownloadUtils.download drives these callbacks, which become events with message
        // "downloading" plus total and complete, "error", or "complete" plus the saved file's
        // SHA-1 in upper-case hex.
        Progress progress = new Progress() {
            @Override
            public void progress(int total, int complete) {
                final WritableMap params = Arguments.createMap();
                params.putString("message", "downloading");
                params.putInt("total", total);
                params.putInt("complete", complete);
                sendEvent(reactContext, downloadEventId, params);
            }

            @Override
            public void handleError(String message) {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "error");
                sendEvent(getReactApplicationContext(), downloadEventId, ret);
            }

            @Override
            public void handleComplete() {
                WritableMap ret = Arguments.createMap();
                ret.putString("message", "complete");
                 try {
                     // The saved file is hashed after completion; if reading it fails, the same
                     // event id gets an error event instead of complete.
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

    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * 获取单个文件的MD5值！
     */
    public static String getFileMD5(File file) {
        // Anything that is not a regular file, including directories and missing paths, gives
        // null.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            // Any failure, including a read error partway through, is logged and returns null; the
            // inner finally closes the stream once it has been opened.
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
        // Signum 1 keeps the digest positive, and %032x left-pads with zeros, so a digest whose
        // first byte is 0x0f still prints all 32 lower-case digits starting "0f".
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }

    /**
     * 获取文件夹中文件的MD5值
     *
     * @param listChild ;true递归子目录中的文件
     */
    public static Map<String, String> getDirMD5(File file, boolean listChild) {
        // Returns null for a non-directory; otherwise each key is a file path as returned by
        // getPath and each value is that file's MD5.
        if (!file.isDirectory()) {
            return null;
        }
        // <filepath,md5>
        Map<String, String> map = new HashMap<String, String>();
        String md5;
        File files[] = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            // With listChild false, subdirectories go to getFileMD5, which returns null for them,
            // so they are left out; with true, their files are merged in under their own paths.
            if (f.isDirectory() && listChild) {
                map.putAll(getDirMD5(f, listChild));
            } else {
                md5 = getFileMD5(f);
                if (md5 != null) {
                    map.put(f.getPath(), md5);
                }
            }
        }
        return map;
    }

    public static String sha1(File file) throws IOException {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("sha-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        FileInputStream inputStream = new FileInputStream(file);
        // Reads in 1 MiB chunks; unlike getFileMD5, an I/O error propagates to the caller instead
        // of becoming null.
        byte[] buffer = new byte[1048576];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                md.update(buffer,0,len);
            }
        } finally {
            inputStream.close();
        }
        StringBuffer sb = new StringBuffer();
        // Each byte becomes two upper-case hex digits, high nibble first, e.g. 0x3c gives (0x3c &
        // 0xf0) >> 4 = 3 and 0x3c & 0xf = 12, so "3C"; the MD5 helper prints lower case instead.
        String h = "0123456789ABCDEF";
        byte a[] = md.digest();
        for (byte b : a) {
            int t = (b & 0xf0) >> 4;
            sb.append(h.charAt(t));
            t = b & 0xf;
            sb.append(h.charAt(t));
        }
        return sb.toString();
    }

    /**
     * 文件上传
     * files {'records':'file://xxxxx'}
     * others {'path':'/spaceId','time':'yyyy-MM-dd HH:mm:ss'}
     */
    @ReactMethod
    public void upload(ReadableMap files, ReadableMap others, String url, ReadableMap headers, final Promise promise) {
        // Each value in files is a path used as given; a path that does not exist is left out of
        // the form rather than failing the call.
        ReadableMapKeySetIterator keySetIterator = files.keySetIterator();

        MultipartBody.Builder rqbBuilder = new MultipartBody.Builder();
        rqbBuilder.setType(MultipartBody.FORM);

        while (keySetIterator.hasNextKey()){
            String key = keySetIterator.nextKey();
            String filePath = files.getString(key);
            File file = new File(filePath);
            if(file.exists()){
                // The content type comes from DownloadUtils.getMimeType, not from this class's
                // getMimeType.
                MediaType mediaType = MediaType.parse(DownloadUtils.getMimeType(file));
                rqbBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
            }
        }

        // Text fields from others are added after all file parts, in the order the map's iterator
        // gives them.
        keySetIterator = others.keySetIterator();
        while (keySetIterator.hasNextKey()){
            String key = keySetIterator.nextKey();
            String value = others.getString(key);
            rqbBuilder.addFormDataPart(key, value);
        }

        RequestBody requestBody = rqbBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        ReadableMapKeySetIterator iterator = headers.keySetIterator();
        while (iterator.hasNextKey()){
            String key = iterator.nextKey();
            requestBuilder.addHeader(key, headers.getString(key));
        }

        final Request request = requestBuilder.url(url).post(requestBody).build();
        // The call runs asynchronously; the promise is rejected only on a network failure and is
        // resolved with the body text for any HTTP status, error codes included.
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
    public void uploadProgress(String url, ReadableMap files,ReadableMap params,ReadableMap headers, Promise promise) {
        // Progress reporting, the emitter and the promise all go to UploadTask, which settles the
        // promise itself.
        UploadTask uploadTask= new UploadTask(url, files,params,headers,  getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class),promise);
        uploadTask.execute();
    }

    public String getMimeType(File file){
        // Returns null when the name has no extension or the extension is not known to
        // MimeTypeMap.
        String suffix = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        return type;
    }

    @ReactMethod
    public void openFile(String filePath, Promise promise) {
        String ext = "";
        int i = filePath.lastIndexOf('.');
        if (i != -1) {
            ext = filePath.substring(i + 1);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type =  "*/*";
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(new File(filePath));
        intent.setDataAndType(data, type);
        // Resolving first avoids starting an intent that no app handles; NEW_TASK is required
        // because the start comes from the application context rather than an activity.
        if(intent.resolveActivity(getReactApplicationContext().getPackageManager()) != null) {
           getReactApplicationContext().startActivity(intent);
           promise.resolve("Open File Success!");
        }else{
            promise.reject("OpenFileError", "No App Can Open the File!");
        }

    }
}

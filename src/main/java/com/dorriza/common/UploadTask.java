/*
 * Builds a multipart form from three React Native maps and posts it with OkHttp on the AsyncTask's
 * background thread. Files become parts named by their map key, params become text parts, and
 * headers go on the request. The body is wrapped in ProgressBody, so each write to the network
 * emits an "uploadProgress" event with the total and the bytes written so far. The response body
 * text resolves the promise, and an IOException rejects it.
 */
package com.dorriza.common;

import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Posts the multipart form of FileModule.upload and emits "uploadProgress" while its body is written.
 */
public class UploadTask extends AsyncTask<Void, Void, Void> {
    private OkHttpClient client = new OkHttpClient();
    private String url;
    private ReadableMap files;
    private ReadableMap params;
    private ReadableMap headers;
    private DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
    private Promise promise;

    public UploadTask(String url, ReadableMap files, ReadableMap params, ReadableMap headers,
                      DeviceEventManagerModule.RCTDeviceEventEmitter emitter, Promise promise) {
        this.url = url;
        this.files = files;
        this.params = params;
        this.headers = headers;
        this.emitter = emitter;
        this.promise = promise;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        ReadableMapKeySetIterator keySetIterator = files.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            File file = new File(files.getString(key));
            // A path that does not exist is skipped without error, so the form can end up with no
            // file parts.
            if (file.exists()) {
                // The part's content type comes from DownloadUtils.getMimeType, and its filename
                // is the last path segment; for example, ".../files/up" is sent as filename "up".
                MediaType fileType = MediaType.parse(DownloadUtils.getMimeType(file));
                builder.addFormDataPart(key, file.getName(), RequestBody.create(fileType, file));
            }
        }
        keySetIterator = params.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            builder.addFormDataPart(key, params.getString(key));
        }
        Request.Builder requestBuilder = new Request.Builder();
        keySetIterator = headers.keySetIterator();
        while (keySetIterator.hasNextKey()) {
            String key = keySetIterator.nextKey();
            requestBuilder.addHeader(key, headers.getString(key));
        }
        // Because the form built here is wrapped whole, ProgressBody's total counts the boundaries
        // and part headers as well as the file bytes.
        Request request = requestBuilder.url(url).post(new ProgressBody(builder.build())).build();
        try {
            Response response = client.newCall(request).execute();
            // Only an IOException rejects; any HTTP status, error codes included, resolves with
            // the body text.
            promise.resolve(response.body().string());
        } catch (IOException e) {
            promise.reject(e);
        }
        return null;
    }

    /**
     * Writes the form through a sink that counts the bytes.
     */
    private class ProgressBody extends RequestBody {
        private final RequestBody body;

        ProgressBody(RequestBody body) {
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return body.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // The total is taken once before writing, and each event reports the running complete
            // count against it.
            final long total = contentLength();
            BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
                private long complete;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    // The bytes are passed on before they are counted, so an event fires only
                    // after that chunk was accepted; there is one event per buffered chunk, not
                    // per byte.
                    super.write(source, byteCount);
                    complete += byteCount;
                    WritableMap event = Arguments.createMap();
                    event.putString("message", "uploading");
                    event.putDouble("total", total);
                    event.putDouble("complete", complete);
                    emitter.emit("uploadProgress", event);
                }
            });
            body.writeTo(countingSink);
            // The flush moves the bytes still held by Okio.buffer into the real sink, and that
            // last write also emits the final progress event; without it, the tail of the body
            // could stay unwritten.
            countingSink.flush();
        }
    }
}

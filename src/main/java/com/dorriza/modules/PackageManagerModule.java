/*
 * Exposes a React Native module named "PackageManager" whose install method downloads an APK
 * through DownloadManager into the public Downloads folder as app.apk. When that download
 * completes, it opens the system package installer on the file. The completion receiver is
 * registered once per module instance, on the first install call, and it compares each event's id
 * with the latest enqueued id held in downloadId.
 */
package com.dorriza.modules;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class PackageManagerModule extends ReactContextBaseJavaModule {

   public BroadcastReceiver receiver = null;
   private long downloadId = -1;

   public PackageManagerModule(ReactApplicationContext reactContext) {
      super(reactContext);
   }

   @Override
   public String getName() {
      return "PackageManager";
   }


   @ReactMethod
   public void install(final String url) {

      // The path matches the directory and name given to setDestinationInExternalPublicDir below,
      // so the receiver opens the file that the download writes.
      final File destFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/app.apk");
      System.out.println(destFile.toString());

      if(receiver == null) {
         receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               // Only the download that install queued last opens the installer.
               if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
                  return;
               }
               Intent mintent = new Intent(Intent.ACTION_VIEW);
               // The installer is started from the application context, which requires NEW_TASK.
               mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               mintent.setDataAndType(Uri.fromFile(destFile), "application/vnd.android.package-archive");
               getReactApplicationContext().startActivity(mintent);
            }
         };
         getReactApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
      }
      // An app.apk left by an earlier install would make this download take another name.
      destFile.delete();
      DownloadManager dm =
         (DownloadManager) getReactApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
      request.setMimeType("application/vnd.android.package-archive");
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "app.apk");
      // The returned id replaces the previous one, which is what the receiver's check compares
      // against.
      downloadId = dm.enqueue(request);
   }
}

/*
 * Helpers for posting a status-bar notification and for pulling text out of an XML message body.
 * extractMessage strips every "av:" prefix, parses the result with dom4j and returns the text of
 * the first Run under the root Paragraph. sendNotification builds a low-priority notification
 * whose tap opens MainActivity carrying the raw payload, raises the badge count through BadgeUtils
 * and then posts it. setMIUIMsgCount uses reflection to write a count, also kept in BadgeUtils,
 * into a launcher-specific field of a given notification. The NAME and TYPE constants are string
 * values that the methods here do not read.
 */
package com.dorriza.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.zhyz.MainActivity;
import org.zhyz.R;

public class NotificationUtils {
    public static final String NAME = "NOTIFICATION_TYPE";
    public static final String TYPE_IM_TALK = "IM_TALK";
    public static final String TYPE_SQ = "SQ";
    public static final String TYPE_DB = "DB";


    public static String extractMessage(String message) {
        // Removing every "av:" lets the unprefixed XPath below match, e.g.
        // <av:Paragraph><av:Run>hi</av:Run></av:Paragraph> becomes
        // <Paragraph><Run>hi</Run></Paragraph> and yields "hi"; a null message throws here,
        // outside the try.
        String _message = message.replaceAll("av:", "");
        String result = null;
        try {
            SAXReader reader = new SAXReader();
            // External entities resolve to empty content
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(new StringReader(_message));
            // The path is absolute, so the root element must be Paragraph, and selectSingleNode
            // takes only the first Run child.
            XPath xPath = document.createXPath("/Paragraph/Run");
            Node node = xPath.selectSingleNode(document);
            if (node != null) {
                result = node.getText();
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void sendNotification(Context context, int id, String title, String message, String ticker, Date timestamp, String rawData) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        nb.setContentText(message);
        nb.setContentTitle(title);
        // A null timestamp falls back to the current time.
        nb.setWhen(timestamp != null ? timestamp.getTime() : System.currentTimeMillis());
        nb.setTicker(ticker);
        nb.setPriority(Notification.PRIORITY_LOW);

        nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_icon));
        nb.setSmallIcon(android.R.drawable.stat_notify_chat);
        nb.setDefaults(Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_SOUND
                | Notification.DEFAULT_LIGHTS);
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        nb.setSound(defaultSoundUri);
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("notificationData", rawData);
        // The notification id doubles as the request code, so each id gets its own PendingIntent,
        // and FLAG_UPDATE_CURRENT makes a re-post under the same id carry the new rawData instead
        // of the old extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                id, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        nb.setContentIntent(pendingIntent);
        Notification notification = nb.build();
        // Auto-cancel removes the notification from the shade once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The badge goes up by one on each call before posting, including a re-post that replaces
        // an existing id.
        BadgeUtils.addBadgeCount(context,1);
        notificationManager.notify(id, notification);
    }

    /**
     * 适配小米桌面消息提醒（华米OV）
     */
    public synchronized static void setMIUIMsgCount(Context context, Notification notification) {
        try {
            // The class is looked up by name, so this compiles and runs where it does not exist;
            // any reflection failure ends in the catch below and the notification is left without
            // the extra field.
            Class miuiNotificationClass = Class.forName("android.app.MiuiNotification");
            Object miuiNotification = miuiNotificationClass.newInstance();
            Field field = miuiNotification.getClass().getDeclaredField("messageCount");
            field.setAccessible(true);
            // The read, increment and store of the shared count sit inside this class-level
            // synchronized method, so concurrent calls here cannot both write the same value; a
            // failure later, at the notification field, still leaves the stored count raised.
            int count = BadgeUtils.getBadgeCount(context);
            count++;
            BadgeUtils.setBadgeCount(context, count);
            field.set(miuiNotification, count);
            field = notification.getClass().getField("extraNotification");
            field.setAccessible(true);
            field.set(notification, miuiNotification);
        } catch(Exception e) {

        }
    }

    public Map<String, Object> getAccountInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ACCOUNT_INFO", Context.MODE_PRIVATE);
        sharedPreferences.getLong("yhid", -1);
        return null;
    }
}

/*
 * Creates and fills the chatHistory SQLite table through Android's SQLiteOpenHelper. onCreate
 * builds the table the first time the database file is opened. addChatHistory maps one message,
 * given as a string-keyed map, onto a row and inserts it. onUpgrade is empty, so raising the
 * version passed to the constructor leaves the existing table unchanged.
 */
package com.dorriza.beacon.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

public class IMStorage extends SQLiteOpenHelper {

    /**
     * The name and version go straight to SQLiteOpenHelper, which decides whether onCreate or
     * onUpgrade runs when the database is first opened.
     */
    public IMStorage(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns chat_id itself, so inserts leave it out. date is a fixed 19-character
        // text column.
        db.execSQL("CREATE TABLE [chatHistory] (\n" +
                "  [chat_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \n" +
                "  [command] INTEGER, \n" +
                "  [data] NVARCHAR, \n" +
                "  [date] CHAR(19), \n" +
                "  [hasimage] INTEGER, \n" +
                "  [haswz] INTEGER, \n" +
                "  [msgState] INTEGER, \n" +
                "  [msgid] VARCHAR, \n" +
                "  [nc] VARCHAR, \n" +
                "  [receipt] INTEGER, \n" +
                "  [roomId] VARCHAR, \n" +
                "  [sendId] VARCHAR, \n" +
                "  [sign] VARCHAR, \n" +
                "  [type] INTEGER, \n" +
                "  [userId] VARCHAR);\n");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Every key except msgid must be present, or toString() throws NullPointerException. The
     * integer columns also need text that parses: "1" gives 1, but "true" throws
     * NumberFormatException. Only a missing msgid is allowed, and it is stored as SQL NULL.
     */
    public void addChatHistory(Map<String, Object> chatHistory) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("command", Integer.parseInt(chatHistory.get("command").toString()));
        contentValues.put("data", chatHistory.get("data").toString());
        contentValues.put("date", chatHistory.get("date").toString());
        contentValues.put("hasimage", Integer.parseInt(chatHistory.get("hasimage").toString()));
        contentValues.put("haswz", Integer.parseInt(chatHistory.get("haswz").toString()));
        contentValues.put("msgState", Integer.parseInt(chatHistory.get("msgState").toString()));
        contentValues.put("msgid", chatHistory.get("msgid") != null ? chatHistory.get("msgid").toString() : null);
        contentValues.put("nc", chatHistory.get("nc").toString());
        contentValues.put("receipt", Integer.parseInt(chatHistory.get("receipt").toString()));
        contentValues.put("roomId", chatHistory.get("roomId").toString());
        contentValues.put("sendId", chatHistory.get("sendId").toString());
        contentValues.put("sign", chatHistory.get("sign").toString());
        contentValues.put("type", Integer.parseInt(chatHistory.get("type").toString()));
        contentValues.put("userId", chatHistory.get("userId").toString());

        // insert returns -1 on failure rather than throwing, and that result is ignored.
        // getWritableDatabase opens the database on first use and reuses it afterwards.
        SQLiteDatabase database = getWritableDatabase();
        database.insert("chatHistory", null, contentValues);
    }

}

/*
 * Keeps one set of account values plus an auto-login flag, and moves them to and from the private
 * SharedPreferences file ACCOUNT_INFO. loadFromLocal reads every key with a default and builds an
 * instance bound to the given Context. save writes the same five keys back through that Context,
 * so a loaded instance can be changed with the setters and then saved. encrypt is a separate
 * static helper that turns a string into the Base64 text of its MD5 digest.
 */
package com.dorriza.beacon.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.mina.util.Base64;

public class Account {

    private long yhid;
    private String yhm;
    private String mm;
    private String xm;

    private Context context;

    private boolean enableAutoLogin;

    /**
     * When nothing has been saved yet, the defaults apply: yhid is -1, the three strings are empty
     * and auto-login is off, so a yhid of -1 marks that no value was stored.
     */
    public static Account loadFromLocal(Context ctx) {

        SharedPreferences preferences = ctx.getSharedPreferences("ACCOUNT_INFO", Context.MODE_PRIVATE);
        long yhid = preferences.getLong("yhid", -1l);
        String xm = preferences.getString("xm", "");
        String yhm = preferences.getString("yhm", "");
        String mm = preferences.getString("mm", "");
        boolean enableAutoLogin = preferences.getBoolean("enableAutoLogin", false);

        return new Account(yhid, yhm, mm, xm, enableAutoLogin, ctx);
    }


    /**
     * All five keys go through one editor, so commit() writes them together and synchronously; its
     * boolean result is not checked. This uses the Context captured at construction.
     */
    public void save() {
        SharedPreferences preferences = context.getSharedPreferences("ACCOUNT_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("yhid", yhid);
        editor.putString("xm", xm);
        editor.putString("yhm", yhm);
        editor.putString("mm", mm);
        editor.putBoolean("enableAutoLogin", enableAutoLogin);

        editor.commit();
    }

    /**
     * MD5 always yields 16 bytes, which Base64 turns into 24 characters ending in "==". If either
     * exception is caught, bytes stays null and the method returns null instead of throwing.
     */
    public static String encrypt(String sSrc) {
        byte[] bytes = null;
        try {
            byte[] input = sSrc.getBytes("utf-8");

            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(input);
            bytes = md5.digest();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return bytes != null ? new String(Base64.encodeBase64(bytes)) : null;
    }

    /**
     * The Context is kept so that save() can later reach the same preferences file.
     */
    public Account(long yhid, String yhm, String mm, String xm, boolean enableAutoLogin, Context context) {
        this.yhid = yhid;
        this.yhm = yhm;
        this.mm = mm;
        this.xm = xm;
        this.enableAutoLogin = enableAutoLogin;
        this.context = context;
    }

    public long getYhid() {
        return yhid;
    }

    public void setYhid(long yhid) {
        this.yhid = yhid;
    }

    public String getYhm() {
        return yhm;
    }

    public void setYhm(String yhm) {
        this.yhm = yhm;
    }

    public String getMm() {
        return mm;
    }

    public void setMm(String mm) {
        this.mm = mm;
    }

    public String getXm() {
        return xm;
    }

    public void setXm(String xm) {
        this.xm = xm;
    }

    public boolean isEnableAutoLogin() {
        return enableAutoLogin;
    }

    public void setEnableAutoLogin(boolean enableAutoLogin) {
        this.enableAutoLogin = enableAutoLogin;
    }

}

/*
 * Static helpers over a single SharedPreferences file. The file is opened on the first call and
 * cached in a static field, and every later call reuses it. Each put commits synchronously before
 * returning.
 */
package com.bradarix.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreUtils {

    /**
     * The cache ignores the context passed after the first call, so the first caller's package
     * decides the file for the whole process.
     */
    private static SharedPreferences _sp = null;

    public static SharedPreferences getSharedPreferences(Context context) {
        if (_sp == null){
            // For a package "a.b" the file name is "a.bhhgu_preferences", because the prefix is
            // joined with no separator.
            _sp = context.getSharedPreferences(context.getPackageName() + "hhgu_" + "preferences",
                    Context.MODE_PRIVATE);
        }
        return _sp;
    }

    public static int getInt(Context context, String name,int defVal) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getInt(name,defVal);
    }

    public static void putInt(Context context, String name, int value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(name, value);
        // commit blocks until the value is written, and its boolean result is dropped.
        editor.commit();
    }

    /**
     * Like every typed getter here, this throws ClassCastException if the key holds a value of
     * another type.
     */
    public static boolean getBoolean(Context context, String name,boolean defVal) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getBoolean(name,defVal);
    }

    public static void putBoolean(Context context, String name, boolean value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * A missing key returns an empty string, never null.
     */
    public static String getString(Context context, String name) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getString(name, "");
    }

    public static void putString(Context context, String name,String value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * The primitive result is autoboxed into a Long.
     */
    public static Long getLong(Context context, String name,long defVal) {
        SharedPreferences settings = getSharedPreferences(context);
        return settings.getLong(name,defVal);
    }

    public static void putlong(Context context, String name,long value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public static Float getFloat(Context context, String name,Float defVal) {
        SharedPreferences settings = getSharedPreferences(context);
        // A null default is replaced by 0.
        return settings.getFloat(name,defVal != null ? defVal : 0);
    }

    /**
     * Passing a null Float throws NullPointerException when it is unboxed for putFloat.
     */
    public static void putFloat(Context context, String name,Float value) {
        SharedPreferences settings = getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(name, value);
        editor.commit();
    }
}

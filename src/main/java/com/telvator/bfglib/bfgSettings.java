/*
 * Holds bfglib's settings as a key-value table. initialize loads a shipped JSON asset, then a JSON
 * file saved by earlier runs on top of it, so saved values win. set puts a value into both the
 * live and the saved table and rewrites the whole saved file. Typed getters return their default
 * when a key is missing or holds another type. JSON objects, nested ones included, are turned into
 * Hashtables.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * bfglib's settings: those shipped in assets ({@link #SETTINGS_ASSET}), overlaid by those set at
 * run time, which are kept in the app's files across runs. JSON objects are read as
 * {@code Hashtable<String, Object>}.
 */
public class bfgSettings
{
    private static final String TAG = bfgSettings.class.getSimpleName();

    private static final String SETTINGS_ASSET = "bfg_settings.json";
    private static final String SAVED_SETTINGS_FILE = "bfg_saved_settings.json";

    /**
     * Live settings: the shipped ones overlaid by the saved ones.
     */
    private static final Hashtable<String, Object> sSettings = new Hashtable<>();
    /**
     * Only the values set at run time, which are the content of the saved file.
     */
    private static final Hashtable<String, Object> sSavedSettings = new Hashtable<>();
    private static File sSavedSettingsFile;
    /**
     * Volatile, so a thread other than the one that ran initialize sees the flag.
     */
    private static volatile boolean sIsInitialized = false;

    /**
     * Loads the shipped settings, then the ones saved by earlier runs.
     */
    public static synchronized void initialize(@NonNull Context context)
    {
        // Both tables are cleared, so calling initialize again reloads from the asset and the
        // file.
        sSettings.clear();
        sSavedSettings.clear();
        sSavedSettingsFile = new File(context.getFilesDir(), SAVED_SETTINGS_FILE);
        try
        {
            // The asset and the file share one try. If the asset fails, the saved file is not read
            // and the settings stay empty, yet initialization is still marked done.
            sSettings.putAll(toHashtable(new JSONObject(read(context.getAssets().open(SETTINGS_ASSET)))));
            if (sSavedSettingsFile.exists())
            {
                sSavedSettings.putAll(toHashtable(new JSONObject(read(new FileInputStream(sSavedSettingsFile)))));
            }
        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Unable to read the settings", ex);
        }
        // Saved values go on top, replacing shipped ones that have the same key.
        sSettings.putAll(sSavedSettings);
        sIsInitialized = true;
    }

    public static boolean isInitialized()
    {
        return sIsInitialized;
    }

    /**
     * Sets a value and keeps it for later runs.
     */
    public static synchronized void set(@NonNull String key, @NonNull Object value)
    {
        // A null key or value would make Hashtable throw.
        sSettings.put(key, value);
        sSavedSettings.put(key, value);
        // The whole saved table is written over the file each time, so keys saved earlier are
        // kept. This needs initialize to have set the file first.
        try (FileOutputStream out = new FileOutputStream(sSavedSettingsFile))
        {
            out.write(new JSONObject(sSavedSettings).toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Unable to save the setting " + key, ex);
        }
    }

    @Nullable
    public static Object get(@NonNull String key)
    {
        return sSettings.get(key);
    }

    public static String getString(@NonNull String key, String defaultValue)
    {
        Object value = get(key);
        return (value instanceof String) ? (String) value : defaultValue;
    }

    public static long getLong(@NonNull String key, long defaultValue)
    {
        Object value = get(key);
        // Any Number is accepted. For example, a JSON 5 read as an Integer comes back as 5L, while
        // a string "5" gives the default.
        return (value instanceof Number) ? ((Number) value).longValue() : defaultValue;
    }

    public static int getInteger(@NonNull String key, int defaultValue)
    {
        Object value = get(key);
        // intValue keeps only the low 32 bits of a stored long.
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }

    public static boolean getBoolean(@NonNull String key, boolean defaultValue)
    {
        Object value = get(key);
        return (value instanceof Boolean) ? (Boolean) value : defaultValue;
    }

    private static String read(InputStream in) throws Exception
    {
        // Closes the stream it was given, once it is fully read or on error.
        try (InputStream stream = in)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count = stream.read(buffer); count > 0; count = stream.read(buffer))
            {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        }
    }

    private static Hashtable<String, Object> toHashtable(JSONObject json) throws Exception
    {
        Hashtable<String, Object> table = new Hashtable<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = json.get(key);
            // Nested objects become Hashtables recursively; arrays and other values stay as
            // org.json returns them.
            table.put(key, (value instanceof JSONObject) ? toHashtable((JSONObject) value) : value);
        }
        return table;
    }
}

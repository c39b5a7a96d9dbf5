package com.telvator.bfglib.bfgutils;

import android.os.Looper;
import android.provider.Settings;

import com.telvator.bfglib.bfgManager;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class bfgUtils
{
    private static final String TAG = bfgUtils.class.getSimpleName();

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String NO_UDID = "0000000000000000000000000000000000000000";

    private static final bfgUtils sInstance = new bfgUtils();

    public static bfgUtils sharedInstance()
    {
        return sInstance;
    }

    /**
     * The format of the settings' dates, such as "2026-12-31 23:59:59", in the device's time zone.
     */
    public DateFormat getDateFormatterCurrentZone()
    {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    /**
     * @return true when now lies between the two dates, both included
     */
    public static boolean isDateEnabled(String startDate, String endDate) throws ParseException
    {
        DateFormat formatter = sInstance.getDateFormatterCurrentZone();
        Date now = new Date();
        return !now.before(formatter.parse(startDate)) && !now.after(formatter.parse(endDate));
    }

    public static boolean onUiThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the runnable now on the UI thread, or posts it there from any other.
     */
    public static void runOnUiThread(Runnable runnable)
    {
        if (onUiThread())
        {
            runnable.run();
        }
        else
        {
            bfgManager.postRunnable(runnable);
        }
    }

    /**
     * The device's id for bfglib: 40 hex digits made from its ANDROID_ID, or forty zeros while it
     * has none.
     */
    public static String bfgUDID()
    {
        String androidId = (bfgManager.getBaseContext() == null) ? null
                : Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null || androidId.isEmpty())
        {
            return NO_UDID;
        }
        try
        {
            StringBuilder udid = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8")))
            {
                udid.append(String.format(Locale.US, "%02x", b));
            }
            return udid.toString();
        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Unable to make the bfgUDID", ex);
            return NO_UDID;
        }
    }

    public static int getCurrentYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}

package com.telvator.bfglib.bfgutils;

/**
 * Checks that report a broken expectation in the log and let the caller decide; none throws.
 */
public class bfgAssert
{
    private static final String TAG = bfgAssert.class.getSimpleName();

    /**
     * @return true, and logged, when the parameter is null
     */
    public static boolean nullParameter(Object value, String parameterName)
    {
        if (value == null)
        {
            bfgLog.e(TAG, "Parameter " + parameterName + " cannot be null");
            return true;
        }
        return false;
    }

    /**
     * @return false, and the message logged, when the value is null
     */
    public static boolean isNotNull(Object value, String message)
    {
        if (value == null)
        {
            bfgLog.e(TAG, message);
            return false;
        }
        return true;
    }
}

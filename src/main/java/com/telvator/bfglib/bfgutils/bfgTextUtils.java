package com.telvator.bfglib.bfgutils;

import java.util.regex.Pattern;

public class bfgTextUtils
{
    /**
     * Splits on the separator taken literally, keeping empty pieces.
     */
    public static String[] split(String text, String separator)
    {
        return text.split(Pattern.quote(separator), -1);
    }
}

package com.bradebex.vcemobileandroid.util;

public class ColorUtil
{
    public static String colorToHtmlColor(int color)
    {
        String strColor = Integer.toHexString(color);

        // Drops the first two hex digits, which are alpha. For 0xFF336699 this gives "ff336699"
        // and returns "#336699".
        return "#" + strColor.substring(2);
    }
}

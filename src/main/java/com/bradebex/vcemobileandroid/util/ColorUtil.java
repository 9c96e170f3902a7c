package com.bradebex.vcemobileandroid.util;

public class ColorUtil
{
    public static String colorToHtmlColor(int color)
    {
        // The alpha byte is set to ff first, so the string always has eight digits whatever the
        // colour's own alpha.
        String strColor = Integer.toHexString(color | 0xFF000000);

        // Drops the first two hex digits, which are alpha. For 0x00336699 this gives "ff336699"
        // and returns "#336699".
        return "#" + strColor.substring(2);
    }
}

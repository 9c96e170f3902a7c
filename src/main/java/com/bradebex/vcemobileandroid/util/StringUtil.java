/*
 * Joins array or collection items into one string. Every overload leads to join(T[], String,
 * GetTextValueCallback): collections become arrays, an empty separator is the default, and the
 * default callback uses toString.
 */
package com.bradebex.vcemobileandroid.util;

import java.util.Collection;

public class StringUtil
{
    public static <T> String join(Collection<T> objects)
    {
        return StringUtil.join(objects, "");
    }

    public static <T> String join(Collection<T> objects, String separator)
    {
        return StringUtil.join(objects.toArray(), separator);
    }

    public static <T> String join(T[] objects)
    {
        return join(objects, "");
    }

    public static <T> String join(T[] objects, String separator)
    {
        return StringUtil.join(objects, separator, new GetTextValueCallback<T>()
        {
            @Override
            public String getValue(T object)
            {
                // A null element makes this throw NullPointerException.
                return object.toString();
            }
        });
    }

    public static <T> String join(Collection<T> objects, GetTextValueCallback<T> callback)
    {
        return StringUtil.join(objects, "", callback);
    }

    public static <T> String join(Collection<T> objects, String separator, GetTextValueCallback<T> callback)
    {
        return StringUtil.join((T[]) objects.toArray(), separator, callback);
    }

    public static <T> String join(T[] objects, GetTextValueCallback<T> callback)
    {
        return join(objects, "", callback);
    }

    public static <T> String join(T[] objects, String separator, GetTextValueCallback<T> callback)
    {
        StringBuilder sb = new StringBuilder();

        // What goes before each item is whatever sep's toString returns at that append, so
        // separator placement is up to StringsSeparator.
        StringsSeparator sep = new StringsSeparator(separator);

        for (T obj : objects)
        {
            sb.append(sep).append(callback.getValue(obj));
        }

        // An empty input returns an empty string.
        return sb.toString();
    }

    /**
     * Supplies the text for one element, so callers can join on something other than toString.
     */
    public interface GetTextValueCallback<T>
    {
        String getValue(T object);
    }
}

package com.bradebex.vcemobileandroid.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil
{
    /**
     * Returns the input unchanged if it does not match the pattern.
     */
    public static String getLocalDateTime(String strUTCDateTime)
    {
        String strLocalDateTime = strUTCDateTime;

        String format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        try
        {
            // The received string is a UTC date and time with a literal 'Z' suffix

            // Getting the date, this date is interpreted in the default time zone
            Date date = sdf.parse(strUTCDateTime);

            TimeZone tz = TimeZone.getDefault();

            // Getting the offset of the default time zone at this date
            long timeOffset = tz.getOffset(date.getTime());

            long timestamp = date.getTime();
            // Shifts by the local offset because the parse treated the UTC time as local. Example:
            // with a +3h zone, 10:00Z becomes 13:00.
            timestamp += timeOffset;

            date.setTime(timestamp);

            // Formats date in device's time zone
            strLocalDateTime = DateFormat.getInstance().format(date);
        }
        catch (ParseException e)
        {
            // do nothing
        }

        return strLocalDateTime;
    }
}

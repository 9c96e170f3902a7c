/*
 * Helpers for external storage state and free space, readable file sizes, and two file
 * fingerprints: a full MD5 hex string and a CRC over the length and the first and last kilobyte.
 */
package com.bradebex.vcemobileandroid.util;

import android.os.Environment;
import android.os.StatFs;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class FileSystemUtil
{
    public static boolean hasSdCard()
    {
        String externalStorageState = Environment.getExternalStorageState();

        // A read-only mount still counts as present; isSdCardWriteable accepts only a writable
        // mount.
        return (Environment.MEDIA_MOUNTED.equals(externalStorageState)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
    }

    public static boolean isSdCardWriteable()
    {
        String externalStorageState = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(externalStorageState));
    }

    public static long getSdCardAvailableSpace()
    {
        File path = Environment.getExternalStorageDirectory();
        StatFs s = new StatFs(path.getAbsolutePath());

        // The cast to long comes before multiplying, so 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000 rather than overflowing int.
        return (long)s.getAvailableBlocks() * s.getBlockSize();
    }

    public static String getHumanReadableFilesize(int size)
    {
        String units[] = {"", "K", "M", "G", "T", "P", "E"};
        String result = "";

        // Tries units from largest down and takes the first power of 1024 the size strictly
        // exceeds: 1536 gives "1.5 Kb", while exactly 1024 gives "1024b". An int reaches at most
        // the G unit.
        for (int degree = units.length - 1; degree > 0; degree--)
        {
            double pow = Math.pow(1024, degree);

            if (size > pow)
            {
                result = String.format("%3.1f %sb", size / pow, units[degree]);
                break;
            }
        }

        // No unit matched, which covers sizes up to 1024, zero and negatives, so the bare number
        // is used.
        if (result.equals(""))
        {
            result = Integer.toString(size).concat("b"); 
        }

        return result;
    }

    public static String getMD5Hash(File file)
    {
        String result = null; 

        try
        {
            byte[] bytes = Files.asByteSource(file).hash(Hashing.md5()).asBytes();

            StringBuilder strHash = new StringBuilder();

            for (byte b : bytes)
            {
                // Each of the 16 digest bytes becomes two lowercase hex digits, negatives
                // included, giving 32 characters; any failure returns null.
                strHash.append(String.format("%02x", b));
            }

            result = strHash.toString();
        }
        catch (Exception e) 
        {
            // do nothing
        }

        return result;
    }

    public static String getFileCustomCrc(File file)
    {
        CRC32 crc = new CRC32();
        String result = "unknown-crc";

        try (RandomAccessFile reader = new RandomAccessFile(file, "r"))
        {
            byte[] bytes = new byte[1024];
            int bytesRead;

            // CRC32.update(int) takes only the low byte, so a 3000-byte file adds 184 here, then
            // bytes 0-1023 and, in the branch below, bytes 1976-2999; any IOException yields
            // "unknown-crc".
            crc.update((int)reader.length());
            bytesRead = reader.read(bytes);
            // An empty file reads -1 bytes, and only its length is hashed.
            crc.update(bytes, 0, Math.max(bytesRead, 0));

            if (reader.length() > 1024)
            {
                reader.seek(reader.length() - 1024);
                bytesRead = reader.read(bytes);
                crc.update(bytes, 0, bytesRead);
            }

            result = String.valueOf(crc.getValue());
        }
        catch (IOException e)
        {
            // do nothing
        }

        return result;
    }
}

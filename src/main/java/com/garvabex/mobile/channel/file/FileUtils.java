/*
 * Supports resumable uploads. A file's identity is the MD5 of its path, length and last-modified
 * time. getRangFile copies the file's tail from a byte offset into a cache file named by that
 * identity. A private SharedPreferences store keeps upload sizes keyed by identity. Because the
 * identity is recomputed from the file's current state, any change to the file's length or
 * modification time gives it a new identity. A size saved before that change is then no longer
 * found.
 */
package com.garvabex.mobile.channel.file;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils
{
    /**
     * The preferences file name; its keys are file identities and its values are sizes.
     */
    private static final String FILE_SIZE_PREFERENCES = "ChannelUploadFileSize";

    /**
     * 获取文件标识，同一未修改的文件标识相同
     * 
     * @param context
     * @param file
     * @return 文件路径、大小和修改时间的MD5
     */
    public static String getFileIdentity(Context context, File file)
    {
        // A missing file still gets an identity, because length() and lastModified() both return 0
        // for it.
        String source = file.getAbsolutePath() + "|" + file.length() + "|" + file.lastModified();
        try
        {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            // Signum 1 makes the 16 digest bytes a non-negative number. %032x left-pads with
            // zeros, so a digest starting with byte 0x0a still prints 32 hex digits beginning
            // "0a".
            return String.format("%032x", new BigInteger(1, md5));
        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 must be present on every Java platform, so this path is not expected; rethrowing
            // unchecked spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 获取从start开始到结尾的文件内容
     * 
     * @param context
     * @param file
     * @param start
     *            开始字节
     * @return start为0时返回原文件，否则返回缓存目录中的分片文件
     * @throws IOException
     */
    public static File getRangFile(Context context, File file, long start) throws IOException
    {
        // Offset 0 means the whole file is wanted, so the original is returned and no copy is
        // made.
        if (start == 0)
        {
            return file;
        }
        // Calls for the same unchanged file write the same cache file. FileOutputStream truncates
        // it before the copy.
        File rangeFile = new File(context.getCacheDir(), getFileIdentity(context, file));
        try (FileChannel in = new FileInputStream(file).getChannel();
                FileChannel out = new FileOutputStream(rangeFile).getChannel())
        {
            // transferTo may move fewer bytes than asked, so the loop advances until the source
            // ends. For a 16-byte file and start 5, the first call asks for 11 bytes from position
            // 5. If start is at or past the end, nothing is copied and the cache file is empty.
            for (long position = start; position < in.size();)
            {
                position += in.transferTo(position, in.size() - position, out);
            }
        }
        return rangeFile;
    }

    /**
     * 保存上传文件大小
     * 
     * @param context
     * @param fileIdentity
     * @param fileSize
     */
    public static void setFileSize(Context context, String fileIdentity, long fileSize)
    {
        // apply() writes to disk in the background, but later reads through the same preferences
        // see the new value at once.
        getPreferences(context).edit().putLong(fileIdentity, fileSize).apply();
    }

    /**
     * 读取保存的上传文件大小
     * 
     * @param context
     * @param file
     * @return 未保存时为0
     */
    public static long getFileSize(Context context, File file)
    {
        // The identity is computed from the file's current state, so a file changed since
        // setFileSize yields the default 0.
        return getPreferences(context).getLong(getFileIdentity(context, file), 0);
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(FILE_SIZE_PREFERENCES, Context.MODE_PRIVATE);
    }
}

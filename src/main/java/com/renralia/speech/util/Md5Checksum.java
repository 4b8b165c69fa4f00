/*
 * Computes MD5 digests of streams and files and renders them as lowercase hex.
 */
package com.renralia.speech.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Checksum
{
	private static String TAG = "MD5Checksum";

	/**
	 * 计算InputStream的MD5值
	 */
	private static byte[] computeDigest(InputStream is)
	{
		MessageDigest messageDigest;
		byte[] digest = null;
		if (is != null)
		{
			try
			{
				// Reads 1024-byte chunks until read returns -1, feeding only the bytes actually
				// read into the digest.
				byte[] buffer = new byte[1024];
				messageDigest = MessageDigest.getInstance("MD5");
				int numRead = 0;
				while (true)
				{
					numRead = is.read(buffer);
					if (numRead > 0)
					{
						messageDigest.update(buffer, 0, numRead);
					}

					if (numRead == -1)
					{
						break;
					}
				}
				// The stream is closed here on success, so callers of getStreamMd5 must not reuse
				// it.
				is.close();
				digest = messageDigest.digest();
			}
			catch (Exception e)
			{
				// Any failure is logged and yields a null digest, which toHexString passes on as a
				// null string.
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return digest;
	}

	/**
	 * 计算文件的MD5
	 * @param file 文件
	 * @return 文件MD5
	 */
	public static String getFileMd5(File file)
	{
		String md5 = null;
		// A missing file, or any failure while opening it, returns null.
		if (file.exists())
		{
			FileInputStream is = null;
			try
			{
				is = new FileInputStream(file);
				md5 = getStreamMd5(is);
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return md5;
	}

	/**
	 * 用于获取一个InputStream的md5值
	 */
	public static String getStreamMd5(InputStream is)
	{
		return toHexString(computeDigest(is));
	}

	/**
	 * byte数组转成16进制字符串
	 */
	public static String toHexString(byte[] b)
	{
		if (b == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
		{
			// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, giving a
			// zero-padded pair. Byte 0x0A becomes 266, "10a", then "0a", and byte -1 becomes 511,
			// "1ff", then "ff". An MD5 digest therefore gives 32 characters.
			sb.append(Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
}

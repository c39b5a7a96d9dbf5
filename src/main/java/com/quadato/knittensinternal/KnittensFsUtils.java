/*
 * Reports free and total space, in bytes, for the internal data directory and the primary external
 * storage, plus free space in whole megabytes. Each size comes from a StatFs on the directory as
 * block count times block size. The private helpers use the long getters on JELLY_BEAN_MR2 and
 * later, and the deprecated int getters below that. getAvalableMemory reads external storage
 * whenever it is mounted and falls back to internal storage otherwise.
 */
package com.quadato.knittensinternal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class KnittensFsUtils
{

	/**
	 * Int-based getter for devices below JELLY_BEAN_MR2; the int result is widened to long, so
	 * later multiplication cannot overflow int.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static long getBlockSizeDeprecated(StatFs stats)
	{
		return stats.getBlockSize();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getBlockSize(StatFs stats)
	{
		// The long getters exist from JELLY_BEAN_MR2. Older devices fall back to the int-based
		// ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return stats.getBlockSizeLong();
		return getBlockSizeDeprecated(stats);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static long getAvalaibleBlocksDeprecated(StatFs stats)
	{
		return stats.getAvailableBlocks();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getAvailableBlocks(StatFs stats)
	{
		// Same version split as getBlockSize, using the free-block count available to the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return stats.getAvailableBlocksLong();
		return getAvalaibleBlocksDeprecated(stats);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static long getTotalBlocksDeprecated(StatFs stats)
	{
		return stats.getBlockCount();
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static long getTotalBlocks(StatFs stats)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return stats.getBlockCountLong();
		return getTotalBlocksDeprecated(stats);
	}

	/**
	 * True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
	 */
	public static boolean externalMemoryAvailable()
	{
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	public static long getAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stats = new StatFs(path.getPath());
		long blockSize = getBlockSize(stats);
		long availableBlocks = getAvailableBlocks(stats);
		// The product is computed in long, for example 250000 free blocks of 4096 bytes give
		// 1,024,000,000 bytes.
		return availableBlocks * blockSize;
	}

	public static long getTotalInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stats = new StatFs(path.getPath());
		long blockSize = getBlockSize(stats);
		long totalBlocks = getTotalBlocks(stats);
		return totalBlocks * blockSize;
	}

	public static long getAvailableExternalMemorySize()
	{
		File path = Environment.getExternalStorageDirectory();
		StatFs stats = new StatFs(path.getPath());
		long blockSize = getBlockSize(stats);
		long availableBlocks = getAvailableBlocks(stats);
		return availableBlocks * blockSize;
	}

	public static long getTotalExternalMemorySize()
	{
		File path = Environment.getExternalStorageDirectory();
		StatFs stats = new StatFs(path.getPath());
		long blockSize = getBlockSize(stats);
		long totalBlocks = getTotalBlocks(stats);
		return totalBlocks * blockSize;
	}

	/**
	 * Whole megabytes free, taken from external storage when it is mounted and from internal
	 * storage otherwise.
	 */
	public static long getAvalableMemory()
	{
		if (externalMemoryAvailable())
		{
			return bytesToMb(getAvailableExternalMemorySize());
		}
		else
		{
			return bytesToMb(getAvailableInternalMemorySize());
		}
	}

	private static long bytesToMb(long bytes)
	{
		// Integer division truncates, for example 1,024,000,000 bytes / 1024 = 1,000,000 and /
		// 1024 = 976 MB, not 976.56.
		return bytes / 1024 / 1024;
	}
}

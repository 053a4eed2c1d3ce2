/*
 * Measures and clears the app's cache storage by walking directories recursively. External
 * directories are counted or cleared only while external storage is mounted. Cleaning removes a
 * directory's contents but keeps the directory itself.
 */
package com.teltevik.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小统计与清除
 */
public class DataCleanManager {

	/**
	 * 应用缓存的总大小(内部缓存，以及存储卡上的缓存和文件目录)，如"1.25MB"
	 */
	public static String getTotalCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			size += getFolderSize(context.getExternalCacheDir());
			// The total includes the external files directory, which cleanApplicationData clears
			// only if its path is passed in filePaths.
			size += getFolderSize(context.getExternalFilesDir(null));
		}
		return getFormatSize(size);
	}

	/**
	 * 清除内部缓存、存储卡缓存以及给出的目录里的内容
	 */
	public static void cleanApplicationData(Context context, String... filePaths) {
		deleteContents(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteContents(context.getExternalCacheDir());
		}
		for (String filePath : filePaths) {
			deleteContents(new File(filePath));
		}
	}

	private static long getFolderSize(File file) {
		// A null or missing path counts as 0 bytes, as does a directory whose listFiles returns
		// null.
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += getFolderSize(f);
			}
		}
		return size;
	}

	/** 删除目录下的所有内容，目录本身保留 */
	private static void deleteContents(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Children are emptied first because File.delete fails on a non-empty directory;
				// failed deletions are ignored.
				deleteContents(f);
				f.delete();
			}
		}
	}

	private static String getFormatSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		// Each unit is 1024 of the one before: 1,310,720 bytes is 1280.0 KB, shown as 1.25MB.
		// Locale.US keeps the dot as the decimal separator.
		double kb = size / 1024.0;
		if (kb < 1024) {
			return String.format(Locale.US, "%.2fKB", kb);
		}
		double mb = kb / 1024;
		if (mb < 1024) {
			return String.format(Locale.US, "%.2fMB", mb);
		}
		return String.format(Locale.US, "%.2fGB", mb / 1024);
	}
}

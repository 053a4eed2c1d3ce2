/*
 * isFolderExist is false when the path is a regular file. makeDirs also creates missing parents
 * and returns false if the directory already exists.
 */
package com.teltevik.common;

import java.io.File;

/**
 * 文件工具类
 */
public class FileUtils {

	public static boolean isFolderExist(String path) {
		File dir = new File(path);
		return dir.exists() && dir.isDirectory();
	}

	public static boolean makeDirs(String path) {
		return new File(path).mkdirs();
	}
}

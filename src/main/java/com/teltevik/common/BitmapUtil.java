/*
 * Decodes a local image file at full size with the platform decoder.
 */
package com.teltevik.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片读取
 */
public class BitmapUtil {

	/**
	 * 从本地文件读取图片，读取失败返回null
	 */
	public static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}
}

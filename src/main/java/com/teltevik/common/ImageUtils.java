/*
 * Writes a bitmap as JPEG at quality 100, replacing any file already at the path.
 */
package com.teltevik.common;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片保存
 */
public class ImageUtils {

	/**
	 * 把图片以JPEG格式保存到指定路径
	 */
	public static void saveImageToSD(String filePath, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(filePath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			// Closed in finally, so the file handle is released even if compress or flush throws.
			out.close();
		}
	}
}

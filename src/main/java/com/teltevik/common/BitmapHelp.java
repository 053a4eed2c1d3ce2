/*
 * Hands out one lazily created BitmapUtils shared by all callers, and reapplies the RGB_565
 * decoding and auto-rotation defaults on every call.
 */
package com.teltevik.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.lidroid.xutils.BitmapUtils;

public class BitmapHelp {
    private static BitmapUtils bitmapUtils;

    private BitmapHelp() {
    }

    public static BitmapUtils getBitmapUtils(Context appContext) {
        // Only the first caller's context is kept; contexts passed later are ignored.
        if(bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(appContext);
        }
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.RGB_565);
        bitmapUtils.configDefaultAutoRotation(true);
        return bitmapUtils;
    }
}

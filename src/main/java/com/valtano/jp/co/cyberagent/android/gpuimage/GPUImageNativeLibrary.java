/*
 * Declares native routines that convert YUV byte frames into int pixel arrays of the given width
 * and height.
 */
package com.valtano.jp.co.cyberagent.android.gpuimage;

public class GPUImageNativeLibrary
{
    public native static void YUVtoRBGA(byte yuv[], int width, int height, int[] out);
    public native static void YUVtoARBG(byte yuv[], int width, int height, int[] out);
    
    static {
        // Loads the native library when the class loads, so the native calls can link.
        System.loadLibrary("gpuimage-library");
    }
}

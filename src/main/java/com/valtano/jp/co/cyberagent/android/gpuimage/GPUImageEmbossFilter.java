/*
 * Emboss effect as a 3x3 convolution. The centre weight is fixed at 1, and the off-centre weights
 * scale with intensity along one diagonal, so intensity 0 leaves the image unchanged and intensity
 * 1 gives rows -2,-1,0 / -1,1,1 / 0,1,2.
 */
package com.valtano.jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter;

public class GPUImageEmbossFilter extends GPUImage3x3ConvolutionFilter {
    
    private float mIntensity;

    public GPUImageEmbossFilter() {
        this(1.0f);
    }
    
    /**
     * The constructor only stores the value; the kernel is built later, in onInit.
     */
    public GPUImageEmbossFilter(final float intensity) {
        mIntensity = intensity;
    }

    @Override
    public void onInit() {
    	super.onInit();
        // Re-applies the stored intensity after the parent initializes, so a constructor value
        // reaches the kernel.
        setIntensity(mIntensity);
    }
    
    public void setIntensity(final float intensity) {
    	mIntensity = intensity;
        setConvolutionKernel(new float[] {
                -2.0f * intensity, -intensity, 0.0f,
                -intensity,  1.0f, intensity,
                0.0f, intensity,  2.0f * intensity
        });
    }
    
    public float getIntensity() {
    	return mIntensity;
    }
}

/*
 * Darkens everything except a clear square the width of the view, used as a crop viewport. The
 * square's top is (height - width - toolbar height) / 2. onDraw and getViewportTop both compute it
 * this way, so callers can map the clear area to image coordinates.
 */
package com.teltevik.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.util.AttributeSet;
import android.view.View;

import com.teltevik.R;

/**
 * Draws a mask over the whole view except a transparent square viewport
 * used for clipping an image.
 */
public class MaskView extends View {

    public MaskView(Context context) {
        super(context);
        initView();
    }

    public MaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        int padding = (int) getResources().getDimension(R.dimen.home_toolbar_height);
        // e.g. width 1080, height 1920 and a toolbar height of 168 give top = (1920 - 1080 - 168)
        // / 2 = 336, so rows 336 to 1416 stay clear. If height < width + toolbar height, top is
        // negative and the square starts above the view.
        int top = (height - width-padding) / 2;

        Region region = new Region();
        region.set(0, 0, width, height);

        // view port clipping
        region.op(0, top, width, top + width, Region.Op.DIFFERENCE);

        // mask painter
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(getResources().getColor(R.color.photo_mask_transparent));
        paint.setStyle(Paint.Style.FILL);

        // Each rectangle of the remaining region is filled with the mask colour; the square itself
        // is never painted.
        RegionIterator iter = new RegionIterator(region);
        Rect rect = new Rect();
        while (iter.next(rect)) {
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Uses the same formula as onDraw, so the two must be changed together.
     */
    public int getViewportTop() {
        int width = getWidth();
        int height = getHeight();
        int padding = (int) getResources().getDimension(R.dimen.home_toolbar_height);
        int top = (height - width-padding) / 2;
        return top;
    }
}

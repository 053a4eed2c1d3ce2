/*
 * Clickable white tile that stacks an image at the top and a centred black title at the bottom,
 * 5dp above the bottom edge. The image and the title can come from the image and title XML
 * attributes. setSelectedItem and resetSelectedItem invert or restore the two colours to mark
 * selection.
 */
package com.teltevik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltevik.R;
import com.teltevik.common.DensityUtil;

public class ImageTextButton extends FrameLayout {

    private ImageView imageView;
    private TextView textView;

    public ImageTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public ImageTextButton(Context context) {
        super(context);
        init(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Restores the unselected look set up in init: white background, black text.
     */
    public void resetSelectedItem() {
        setBackgroundColor(getResources().getColor(R.color.white));
        textView.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Selected look: black background, white text.
     */
    public void setSelectedItem() {
        setBackgroundColor(getResources().getColor(R.color.black));
        textView.setTextColor(getResources().getColor(R.color.white));
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        setFocusable(true);
        setBackgroundColor(getResources().getColor(R.color.white));
        // 1dp padding on all sides around the children.
        final int padding = DensityUtil.dip2px(getContext(), 1);
        setPadding(padding, padding, padding, padding);
        Drawable image = null;
        String title = null;

        // Both attributes are optional; with no AttributeSet, as from the Context-only
        // constructor, the tile starts empty.
        if (attrs != null) {
            TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
            image = tArray.getDrawable(R.styleable.ImageTextButton_image);
            title = tArray.getString(R.styleable.ImageTextButton_title);
            // The TypedArray must be recycled once the values have been read.
            tArray.recycle();
        }
        imageView = new ImageView(getContext());
        imageView.setPadding(0, 0, 0, 0);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image fills the width, keeps its aspect ratio and sits at the top.
        addView(imageView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (image != null) {
            imageView.setImageDrawable(image);
        }

        textView = new TextView(getContext());
        textView.setTextColor(getResources().getColor(R.color.black));
        textView.setGravity(Gravity.CENTER);
        if (title != null) {
            textView.setText(title);
        }
        // The title is pinned to the bottom and overlaps the image if the tile is short.
        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        lp.bottomMargin = DensityUtil.dip2px(getContext(), 5);
        addView(textView, lp);
    }
}

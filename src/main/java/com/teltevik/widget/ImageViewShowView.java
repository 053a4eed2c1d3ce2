/*
 * Full-screen image overlay that adds itself to the activity's root FrameLayout instead of opening
 * a window. showDlg builds it, loads the image URL and shows it. A tap anywhere on it removes it
 * and then notifies the dismiss listener. It takes a fixed view id, so onBackPressed can find and
 * close an open overlay through the activity.
 */
package com.teltevik.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.common.ResizeImageUtils;
import com.teltevik.domain.HotImage;

@SuppressLint("ViewConstructor")
public class ImageViewShowView extends FrameLayout {

    private Activity rootActivity;
    private FrameLayout rootView;
    private SimpleDraweeView imageView;
    private OnImageViewDismissListener listener;

    public ImageViewShowView(Activity context) {
        super(context);
        this.rootActivity = context;
        init();
    }

    /**
     * The activity's layout must already contain a FrameLayout with id rootView, since show() and
     * dismiss() add to and remove from it.
     */
    private void init() {
        LayoutInflater.from(rootActivity).inflate(R.layout.imageview_shoview_layout, this, true);
        rootView = (FrameLayout) rootActivity.findViewById(R.id.rootView);
        imageView = (SimpleDraweeView) findViewById(R.id.imageView);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onDismiss(ImageViewShowView.this, imageView);
                }
            }
        });
        // The fixed id lets onBackPressed locate the overlay by id in the activity.
        setId(R.id.view_imageshow_dlg);
    }

    public void setOnImageViewDismiss(OnImageViewDismissListener onImageViewDismiss) {
        this.listener = onImageViewDismiss;
    }

    public static ImageViewShowView showDlg(Activity activity, OnImageViewDismissListener listener,
            HotImage hotImage) {
        ImageViewShowView dlg = new ImageViewShowView(activity);
        dlg.setOnImageViewDismiss(listener);
        ResizeImageUtils.wapperSetImageURI(dlg.imageView, Uri.parse(hotImage.getImageUrl()));
        dlg.show();
        return dlg;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Adding only when there is no parent keeps repeated calls from adding the view twice.
     */
    public void show() {
        if (getParent() == null) {
            rootView.addView(this);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing if the view has not been added; otherwise it hides the view and detaches it
     * from rootView.
     */
    public void dismiss() {
        if (getParent() != null) {
            setVisibility(View.GONE);
            rootView.removeView(this);
        }
    }

    /**
     * Closes the overlay that is attached to the given activity, whatever instance this is called
     * on. It returns true only when one was found visible and closed, so the caller can then skip
     * its default back handling.
     */
    public boolean onBackPressed(Activity activity) {
        boolean flag = false;
        ImageViewShowView dlg = (ImageViewShowView) activity.findViewById(R.id.view_imageshow_dlg);
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            flag = true;
        }
        return flag;
    }

    public static interface OnImageViewDismissListener {
        public void onDismiss(ImageViewShowView dialog, ImageView imageView);
    }
}

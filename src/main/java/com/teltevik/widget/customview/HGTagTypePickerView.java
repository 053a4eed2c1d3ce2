/*
 * Shows an overlay inside the host activity's rootView that offers two tag types, static and
 * dynamic, and reports the choice through HGTagTypePickerViewListener. Tapping a type button
 * reports that type with canceled false, and tapping any other part of the overlay reports
 * Undefined with canceled true. Every path dismisses the overlay before calling the listener.
 * showDlg builds the view, sets the listener through the private setter and adds it to rootView.
 */
package com.teltevik.widget.customview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltevik.R;
import com.teltevik.widget.tagview.TagInfo;

/**
 * 标签类型选择対話框
 */

public class HGTagTypePickerView extends FrameLayout {

    /**
     * Set only through showDlg; of the three click handlers, only the static one checks it for
     * null.
     */
    private HGTagTypePickerViewListener listener;

    /**
     * 整个根容器
     */
    private FrameLayout rootView;

    /**
     * Each button's own listener takes its clicks, so these taps never reach the overlay's cancel
     * handler.
     */
    private LinearLayout btnStatic, btnDynamic;

    private Activity rootActivity;

    public HGTagTypePickerView(Activity context) {
        super(context);

        this.rootActivity = context;
        this.init();
    }

    /**
     * 功能描述：页面初始化
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(this.rootActivity);
        inflater.inflate(R.layout.tagtype_picker_view, this, true);
        // Looked up from the activity, so the host layout must contain a FrameLayout with id
        // rootView.
        this.rootView = (FrameLayout) this.rootActivity.findViewById(R.id.rootView);
        this.btnStatic = (LinearLayout) this.findViewById(R.id.btnStatic);
        this.btnDynamic = (LinearLayout) this.findViewById(R.id.btnDynamic);
        this.btnStatic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onTagTypePickerViewClicked(HGTagTypePickerView.this, TagInfo.TagType.TagStatic, false);
                }
            }
        });

        this.btnDynamic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onTagTypePickerViewClicked(HGTagTypePickerView.this, TagInfo.TagType.TagDynamic, false);
            }
        });

        // Clicks that no child button takes land on the overlay itself and count as a cancel with
        // type Undefined.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                listener.onTagTypePickerViewClicked(HGTagTypePickerView.this, TagInfo.TagType.Undefined, true);
            }
        });

        // Lets onBackPressed find this overlay through the activity.
        this.setId(R.id.view_tagtype_picker_dlg);
    }

    private void setHGTagTypePickerViewListener(HGTagTypePickerViewListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is set before show, so no click can arrive before it exists.
     */
    public static HGTagTypePickerView showDlg(Activity activity, HGTagTypePickerViewListener listener) {
        HGTagTypePickerView dlg = new HGTagTypePickerView(activity);
        dlg.setHGTagTypePickerViewListener(listener);
        dlg.show();
        return dlg;
    }

    public boolean isShowing() {
        return this.getVisibility() == View.VISIBLE;
    }

    public void show() {
        // If the view is already attached, nothing happens, so it is never added twice.
        if (this.getParent() == null) {
            this.rootView.addView(this);
            this.setVisibility(View.VISIBLE);
        }
    }

    public void dismiss() {
        if (this.getParent() != null) {
            this.setVisibility(View.GONE);
            this.rootView.removeView(this);
        }
    }

    /**
     * 监听返回键
     */
    public boolean onBackPressed(Activity activity) {
        // Searches the activity rather than using this instance; returns true only when a showing
        // overlay was closed.
        HGTagTypePickerView dlg = (HGTagTypePickerView) activity.findViewById(R.id.view_tagtype_picker_dlg);
        if (dlg != null && dlg.isShowing()) {
            dlg.dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 标签类型选择回调
     */
    public interface HGTagTypePickerViewListener {
        /**
         * canceled is true only for an overlay tap, and then tagType is Undefined.
         */
        public void onTagTypePickerViewClicked(HGTagTypePickerView dlg, TagInfo.TagType tagType, boolean canceled);
    }
}

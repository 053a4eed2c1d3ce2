/*
 * Drop-down menu with three fixed entries: sort by time, sort by popularity and show details. It
 * is positioned under the title bar near the right screen edge. Tapping an entry dismisses the
 * popup, then reports the ActionItem at the matching index (0, 1 or 2) to the registered listener,
 * with the view passed to show() as the host.
 */
package com.teltevik.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltevik.R;
import com.teltevik.common.DensityUtil;

import java.util.ArrayList;

public class ImageMenuPopup extends PopupWindow {

    protected final int LIST_PADDING = 10;

    private Context mContext;
    private TextView txtSortByTime, txtSortByPopular, txtShowDetail;

    private int popupGravity = Gravity.NO_GRAVITY;

    /**
     * Must hold at least three actions, added in menu order, before any entry is tapped, because
     * the click handler indexes 0 to 2 directly.
     */
    private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();

    private OnItemOnClickListener mItemOnClickListener;

    private View hostView;

    public View getHostView() {
        return hostView;
    }

    public ImageMenuPopup(Context context) {
        this(context, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Focusable and outside-touchable so a tap outside closes it. A background drawable is set
     * because older platform versions only dismiss a PopupWindow on an outside touch when it has
     * one.
     */
    public ImageMenuPopup(Context context, int width, int height) {
        mContext = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(width);
        setHeight(height);
        setBackgroundDrawable(new BitmapDrawable());
        View view = LayoutInflater.from(mContext).inflate(R.layout.image_menu_popu, null);
        setContentView(view);

        txtSortByTime = (TextView) view.findViewById(R.id.txtSortByTime);
        txtSortByPopular = (TextView) view.findViewById(R.id.txtSortByPopular);
        txtShowDetail = (TextView) view.findViewById(R.id.txtShowDetail);

        txtSortByTime.setOnClickListener(onclick);
        txtSortByPopular.setOnClickListener(onclick);
        txtShowDetail.setOnClickListener(onclick);
    }

    /**
     * Dismisses first, then dispatches by view id. A listener must be set before any tap.
     */
    View.OnClickListener onclick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
            switch (v.getId()) {
            case R.id.txtSortByTime:
                mItemOnClickListener.onItemClick(mActionItems.get(0), 0, getHostView());
                break;
            case R.id.txtSortByPopular:
                mItemOnClickListener.onItemClick(mActionItems.get(1), 1, getHostView());
                break;
            case R.id.txtShowDetail:
                mItemOnClickListener.onItemClick(mActionItems.get(2), 2, getHostView());
                break;
            default:
                break;
            }
        }
    };

    /**
     * x = screen width - 90dp - 40px; on a 1080 px wide screen at density 3 that is 1080 - 270 -
     * 40 = 770. y is the title bar height plus the status bar height passed in, so the popup sits
     * just below the title.
     */
    public void show(View c, int statusHeight) {
        hostView = c;
        int fullWidth = DensityUtil.getScreenW(mContext);
        int supstrkeWidth = DensityUtil.dip2px(mContext, 90);
        int leftPos = fullWidth - supstrkeWidth - 40;
        int topPos = (int) mContext.getResources().getDimension(R.dimen.home_title_height) + statusHeight;
        showAtLocation(c, Gravity.TOP, leftPos, topPos);
    }

    public void addAction(ActionItem action) {
        if (action != null) {
            mActionItems.add(action);
        }
    }

    /**
     * 清除Action
     */
    public void cleanAction() {
        if (!mActionItems.isEmpty()) {
            mActionItems.clear();
        }
    }

    /**
     * 根据位置得到对应的Action
     */
    public ActionItem getAction(int position) {
        // Returns null for any index outside the list instead of throwing.
        if (position < 0 || position >= mActionItems.size()) {
            return null;
        }
        return mActionItems.get(position);
    }

    /**
     * 设置监听
     */
    public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
        mItemOnClickListener = onItemOnClickListener;
    }

    public interface OnItemOnClickListener {
        public void onItemClick(ActionItem item, int position, View hostView);
    }
}

package com.teltevik.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.teltevik.R;

import java.util.ArrayList;

/**
 * @ClassName: TitlePopup.java
 * @方法说明 标题上的弹出组件
 */

public class TitlePopup extends PopupWindow {

	/**
	 * 跟随显示的组件
	 */
	private View hostView;
	/**
	 * 点击事件监听器
	 */
	private OnItemOnClickListener mItemOnClickListener;

	/**
	 * 列表内边距
	 */
	protected final int LIST_PADDING = 10;

	/**
	 * 屏幕参数
	 */
	private Rect mRect = new Rect();
	/**
	 * Reused on every show to receive the anchor's screen x and y.
	 */
	private final int[] mLocation = new int[2];
	private int mScreenWidth, mScreenHeight;
	private int popupGravity = 0;

	/**
	 * 显示action的ArrayList
	 */
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private Context mContext;
    private ImageView person,priase,comment,warnning;

	/**
	 * 
	 * 方法说明 构造，设置基本属性
	 * @方法名称 TitlePopup
	 * @param context
	 */
	public TitlePopup(Context context) {
		this(context, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 
	 * @方法说明 构造，设置基本属性
	 * @方法名称 TitlePopup
	 * @param context
	 * @param width
	 * @param height
	 */
	public TitlePopup(Context context, int width, int height) {
		this.mContext = context;
		// 设置可以获得焦点
		this.setFocusable(true);
		// 设置弹窗内可点击
		this.setTouchable(true);
		// 设置弹窗外可点击
		this.setOutsideTouchable(true);

		// 设置弹窗的宽度和高度
		this.setWidth(width);
		this.setHeight(height);

		// Without a background drawable, outside touches and the back key do not dismiss a
		// PopupWindow on older Android versions.
		this.setBackgroundDrawable(new BitmapDrawable());

		// 设置弹窗的布局界面
		this.setContentView(LayoutInflater.from(mContext).inflate(R.layout.comment_popu, null));
		
		 person= (ImageView) getContentView().findViewById(R.id.popu_person);
		 priase= (ImageView) getContentView().findViewById(R.id.popu_praise);
		 comment= (ImageView) getContentView().findViewById(R.id.popu_comment);
		 warnning= (ImageView) getContentView().findViewById(R.id.popu_warn);
		 person.setOnClickListener(onclick);
		 priase.setOnClickListener(onclick);
		 comment.setOnClickListener(onclick);
		 warnning.setOnClickListener(onclick);

	}
    /**
     * Each icon is tied to a fixed index from 0 to 3 in mActionItems. At least four actions and a
     * listener must be set before a click. The popup closes before the listener runs.
     */
    View.OnClickListener onclick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
			switch (v.getId()) {
			case R.id.popu_person:
				mItemOnClickListener.onItemClick(mActionItems.get(0),0, getHostView());
				break;
			case R.id.popu_praise:
				mItemOnClickListener.onItemClick(mActionItems.get(1),1, getHostView());
				break;	
			case R.id.popu_comment:
				mItemOnClickListener.onItemClick(mActionItems.get(2),2, getHostView());
				break;
			case R.id.popu_warn:
				mItemOnClickListener.onItemClick(mActionItems.get(3),3, getHostView());
				break;				
			default:
				break;
			}
			
		}
	};

	public View getHostView() {
		return hostView;
	}

	/**
	 * 
	 * @方法说明 在跟随的View上居中显示PopupWindow
	 * @方法名称 show
	 * @param anchor
	 * @返回值 void
	 */
	public void show(View anchor) {
		// Kept until the next show and handed to the listener as the anchor of the click.
		hostView = anchor;
		anchor.getLocationOnScreen(mLocation);
		mRect.set(mLocation[0], mLocation[1], mLocation[0] + anchor.getWidth(), mLocation[1] + anchor.getHeight());
		// Centres the popup on the anchor. For an anchor at x 100, width 200, and a popup width of
		// 300: 100 + (200 - 300) / 2 = 50. A WRAP_CONTENT size is measured from the content.
		getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = getWidth() == LayoutParams.WRAP_CONTENT ? getContentView().getMeasuredWidth() : getWidth();
		int height = getHeight() == LayoutParams.WRAP_CONTENT ? getContentView().getMeasuredHeight() : getHeight();
		showAtLocation(anchor, Gravity.NO_GRAVITY, mLocation[0] + (anchor.getWidth() - width) / 2, mLocation[1] - (height - anchor.getHeight()) / 2);

	}

	/**
	 * 
	 * @方法说明 增加一个action
	 * @方法名称 addAction
	 * @param action
	 * @返回值 void
	 */
	public void addAction(ActionItem action) {
		// A null action is skipped and takes no index, so the actions after it move down one slot.
		if (action != null) {
			mActionItems.add(action);
		}
	}

	/**
	 * 
	 * @方法说明 清除所有的action
	 * @方法名称 cleanAction
	 * @返回值 void
	 */
	public void cleanAction() {
		if (!mActionItems.isEmpty()) {
			mActionItems.clear();
		}
	}

	/**
	 * 
	 * @方法说明 通过Position获得一个action
	 * @方法名称 getAction
	 * @param position
	 * @return ActionItem
	 */
	public ActionItem getAction(int position) {
		// An out-of-range position returns null instead of throwing.
		if (position < 0 || position >= mActionItems.size())
			return null;
		return mActionItems.get(position);
	}

	/**
	 * 
	 * @方法说明 设置按钮的监听器
	 * @方法名称 setItemOnClickListener
	 * @param onItemOnClickListener
	 * @返回值 void
	 */
	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	/**
	 * 
	 * 方法说明 监听器接口
	 */
	public interface OnItemOnClickListener {
		public void onItemClick(ActionItem item, int position, View anchor);
	}

}

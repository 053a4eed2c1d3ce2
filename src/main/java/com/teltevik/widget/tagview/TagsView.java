/*
 * Stacks a SimpleDraweeView picture under a FrameLayout of tags. setTagInfoModels rebuilds one
 * left-pointing TagView per model, keeping its x/y as fractions, and placeTags turns those
 * fractions into pixel margins from this view's current size. onSizeChanged places them again, so
 * tags follow any resize. Each TagInfo is shared with its tag view, so its margins always hold the
 * last placement.
 */
package com.teltevik.widget.tagview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.teltevik.R;
import com.teltevik.domain.TagInfoModel;

import java.util.List;

/**
 * 显示带标签的图片：标签按TagInfoModel的x/y(占图片宽高的比例)放在图片上
 */
public class TagsView extends FrameLayout {

	public SimpleDraweeView backImage;

	private FrameLayout tagsContainer;

	public TagsView(Context context) {
		super(context);
		init();
	}

	public TagsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_tags, this, true);
		backImage = (SimpleDraweeView) findViewById(R.id.backImage);
		tagsContainer = (FrameLayout) findViewById(R.id.tagsContainer);
	}

	public void setImageBitmap(Bitmap bitmap) {
		backImage.setImageBitmap(bitmap);
	}

	/**
	 * 显示或隐藏标签
	 */
	public void showTags(boolean show) {
		tagsContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTagInfoModels(List<TagInfoModel> tagInfoModels) {
		tagsContainer.removeAllViews();
		for (TagInfoModel model : tagInfoModels) {
			TagInfo info = new TagInfo();
			info.bname = model.tag_name;
			// Only a type equal to TEXT, in any letter case, gives a text tag; every other value,
			// null included, gives a dynamic tag.
			info.tagType = "TEXT".equalsIgnoreCase(model.type) ? TagInfo.TagType.TagStatic
					: TagInfo.TagType.TagDynamic;
			info.pic_x = model.x;
			info.pic_y = model.y;
			TagView tagView = new TagViewLeft(getContext(), null);
			tagView.setData(info);
			tagsContainer.addView(tagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		placeTags();
	}

	/**
	 * 按当前大小把比例换算成像素位置
	 */
	private void placeTags() {
		for (int i = 0; i < tagsContainer.getChildCount(); i++) {
			TagView tagView = (TagView) tagsContainer.getChildAt(i);
			TagInfo info = tagView.getData();
			// Before the first layout, width and height are 0 and every tag lands at 0,0 until
			// onSizeChanged places it again; pic_x 0.3 on a 1000-pixel width gives leftMargin 300,
			// truncated toward zero.
			info.leftMargin = (int) (info.pic_x * getWidth());
			info.topMargin = (int) (info.pic_y * getHeight());
			LayoutParams lp = (LayoutParams) tagView.getLayoutParams();
			lp.leftMargin = info.leftMargin;
			lp.topMargin = info.topMargin;
			tagView.setLayoutParams(lp);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 布局过程中不改布局参数，放到下一轮
		post(new Runnable() {
			@Override
			public void run() {
				placeTags();
			}
		});
	}
}

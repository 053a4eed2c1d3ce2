/*
 * Plain data holder for one tag on a picture: TagsView fills bname, tagType and the pic_x/pic_y
 * ratios, and TagView keeps leftMargin/topMargin in pixels.
 */
package com.teltevik.widget.tagview;

/**
 * 图片上一个标签的信息
 */
public class TagInfo {

	/** 标签类型：静态(文字)标签、动态(图片)标签 */
	public enum TagType {
		TagStatic, TagDynamic, Undefined
	}

	/** 标签朝向 */
	public enum Direction {
		Left
	}

	/** 标签点的类型 */
	public enum Type {
		CustomPoint
	}

	public long bid;
	/** 标签内容：文字标签是文字，动态标签是图片地址 */
	public String bname;
	public Direction direct;
	public double pic_x;
	public double pic_y;
	public Type type;
	/** 标签在图片上的位置(像素) */
	public int leftMargin;
	public int topMargin;
	public TagType tagType;
}

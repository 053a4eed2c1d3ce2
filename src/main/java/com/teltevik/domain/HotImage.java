/*
 * Data holder for a published image. It carries the image id, URL and description, the publisher's
 * name, code and avatar, the publish date and owning gathering, the like count, and Y/N flags for
 * favourited and liked.
 */
package com.teltevik.domain;

/**
 * 热门图片(发布的图片)
 */
public class HotImage extends Base {
	private static final long serialVersionUID = 1L;

	private String imageId;
	private String imageUrl;
	private String imageDesc;
	// 发布人
	private String username;
	private String usercode;
	// 发布人头像
	private String userimage;
	private String publishDate;
	// 所属聚合
	private String gathername;
	private String gathercode;
	// 点赞数
	private int praiseAcount;
	private String isRecommend;
	// 是否已收藏 Y/N
	private String hasColleFlag;
	// 是否已点赞 Y/N
	private String hasPraisedFlag;
	/**
	 * Pixel size of the image as set by the caller; both values start at 0.
	 */
	private int width;
	private int height;
	// 是否已屏蔽
	private boolean imageMasked;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageDesc() {
		return imageDesc;
	}

	public void setImageDesc(String imageDesc) {
		this.imageDesc = imageDesc;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getUserimage() {
		return userimage;
	}

	public void setUserimage(String userimage) {
		this.userimage = userimage;
	}

	public String getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	public String getGathername() {
		return gathername;
	}

	public void setGathername(String gathername) {
		this.gathername = gathername;
	}

	public String getGathercode() {
		return gathercode;
	}

	public void setGathercode(String gathercode) {
		this.gathercode = gathercode;
	}

	public int getPraiseAcount() {
		return praiseAcount;
	}

	public void setPraiseAcount(int praiseAcount) {
		this.praiseAcount = praiseAcount;
	}

	public void setIsRecommend(String isRecommend) {
		this.isRecommend = isRecommend;
	}

	/**
	 * The Y/N flags are plain strings, so null means the flag was never set, which is different
	 * from N.
	 */
	public String getHasColleFlag() {
		return hasColleFlag;
	}

	public void setHasColleFlag(String hasColleFlag) {
		this.hasColleFlag = hasColleFlag;
	}

	public String getHasPraisedFlag() {
		return hasPraisedFlag;
	}

	public void setHasPraisedFlag(String hasPraisedFlag) {
		this.hasPraisedFlag = hasPraisedFlag;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean isImageMasked() {
		return imageMasked;
	}
}

/*
 * Serializable holder for one danmaku comment: its id, text and author, plus the id and author of
 * another danmaku it refers to. Every field is a String that may be null, with a plain getter and
 * setter and no validation; equals and hashCode are not overridden.
 */
package com.teltevik.domain;

import java.io.Serializable;

/**
 * 描述弹幕
 * */
public class DanmakuItem implements Serializable{

	/**
	 * Kept fixed so that compatible field changes do not by themselves make earlier serialized
	 * items unreadable.
	 */
	private static final long serialVersionUID = 1L;
	// 弹幕id
	private String danmakItemId;
	// 弹幕内容
	private String danmakItContent;
	// 弹幕用户
	private String username;
	// 弹幕用户id
	private String userId;
	// 引用弹幕id
	private String refDanmakItemId;
	// 引用弹幕用户id
	private String refUserId;
	// 引用弹幕用户
	private String refUsername;
	
	public String getDanmakItemId() {
		return danmakItemId;
	}

	public void setDanmakItemId(String danmakItemId) {
		this.danmakItemId = danmakItemId;
	}

	public String getDanmakItContent() {
		return danmakItContent;
	}

	public void setDanmakItContent(String danmakItContent) {
		this.danmakItContent = danmakItContent;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getRefDanmakItemId() {
		return refDanmakItemId;
	}

	public void setRefDanmakItemId(String refDanmakItemId) {
		this.refDanmakItemId = refDanmakItemId;
	}

	public String getRefUserId() {
		return refUserId;
	}

	public void setRefUserId(String refUserId) {
		this.refUserId = refUserId;
	}

	public String getRefUsername() {
		return refUsername;
	}

	public void setRefUsername(String refUsername) {
		this.refUsername = refUsername;
	}

	
	
}

/*
 * Data holder for one private chat message: sender name, time text, message body and avatar URL.
 */
package com.teltevik.domain;

/**
 * 聊天消息
 */
public class ChatMsgEntity extends Base {
	private static final long serialVersionUID = 1L;

	// 发送人
	private String name;
	private String date;
	private String message;
	// 发送人头像
	private String picUrl;
	// true为收到的消息，false为自己发的消息
	private boolean msgType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	/**
	 * ChatMsgViewAdapter uses this flag to pick the layout: true gives the left-hand layout, false
	 * the right-hand one.
	 */
	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}

/*
 * Holds only the id of an uploaded image.
 */
package com.teltevik.domain;

/**
 * 上传后的图片(字段名即服务器返回的Json键名)
 */
public class ImageFile extends Base {
	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

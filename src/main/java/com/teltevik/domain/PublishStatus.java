/*
 * Serializable snapshot of an image's publishing stage, its image string and any attached tags.
 * Stage and image have protected setters, which each PrepareTo subclass calls in its constructor
 * to fix one Status value, while the tag list has a public setter.
 */
package com.teltevik.domain;

import java.io.Serializable;
import java.util.List;

public class PublishStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	private Status status;
	private String image;
	/**
	 * The list passed in is stored by reference, so later changes to it show up here.
	 */
	private List<TagInfoModel> lables;

	public Status getStatus() {
		return status;
	}

	protected void setStatus(Status status) {
		this.status = status;
	}

	public String getImage() {
		return image;
	}

	protected void setImage(String image) {
		this.image = image;
	}

	public void setLables(List<TagInfoModel> lables) {
		this.lables = lables;
	}

	public List<TagInfoModel> getLables() {
		return lables;
	}

	public enum Status {
		PrepareToFilter, PrepareToLabel, PrepareToUpload
	}
}

/*
 * Publish status fixed at the PrepareToFilter stage for the given image string; labels stay unset.
 */
package com.teltevik.domain;

public class PrepareToFilterStatus extends PublishStatus {
	private static final long serialVersionUID = 1L;

	public PrepareToFilterStatus(String image) {
		setStatus(Status.PrepareToFilter);
		setImage(image);
	}
}

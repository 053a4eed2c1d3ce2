/*
 * Publish status fixed at the PrepareToLabel stage for the given image string; labels stay unset.
 */
package com.teltevik.domain;

public class PrepareToLabelStatus extends PublishStatus {
	private static final long serialVersionUID = 1L;

	public PrepareToLabelStatus(String image) {
		setStatus(Status.PrepareToLabel);
		setImage(image);
	}
	
}

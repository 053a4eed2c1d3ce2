/*
 * Publish status fixed at the PrepareToUpload stage for the given image string; labels stay unset.
 */
package com.teltevik.domain;

public class PrepareToUploadStatus extends PublishStatus {
	private static final long serialVersionUID = 1L;

	public PrepareToUploadStatus(String image) {
		setStatus(Status.PrepareToUpload);
		setImage(image);
	}
}

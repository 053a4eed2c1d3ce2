/*
 * Serializable tag record: a name, a type string, and a position given as x and y fractions of the
 * image size.
 */
package com.teltevik.domain;

import java.io.Serializable;

public class TagInfoModel implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String tag_name;
	public String type;
	public float x;
	public float y;
}

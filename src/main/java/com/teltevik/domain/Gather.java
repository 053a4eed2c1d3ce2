/*
 * Data holder for a gathering entry: id, code, name, description, image, type, member count and
 * category name.
 */
package com.teltevik.domain;

/**
 * 聚合
 */
public class Gather extends Base {
	private static final long serialVersionUID = 1L;

	private String id;
	private String code;
	private String name;
	private String desc;
	private String imageUrl;
	// Official为官方聚合
	private String type;
	/**
	 * Holds the member count as an int, which is 0 until set.
	 */
	private int personCount;
	// 分类名
	private String classificationName;
	// 列表中的状态(详情展开/已加入)
	private boolean state;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPersonCount() {
		return personCount;
	}

	public void setPersonCount(int personCount) {
		this.personCount = personCount;
	}

	public String getClassificationName() {
		return classificationName;
	}

	public void setClassificationName(String classificationName) {
		this.classificationName = classificationName;
	}

	/**
	 * The boolean getter uses the isX form, so bean-style mappers see the property as state.
	 */
	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}

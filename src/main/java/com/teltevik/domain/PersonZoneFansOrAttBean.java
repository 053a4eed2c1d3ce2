/*
 * Serializable record for one person in a fans or following list: a numeric id plus avatar link,
 * nickname, gender, fan count, follow status and signature. Only the id is an Integer; every other
 * field, the fan count included, is a String, so any numeric use of the count needs parsing first.
 */
package com.teltevik.domain;

import java.io.Serializable;

/**
 * 个人空间
 * @ 粉丝和关注
 */

public class PersonZoneFansOrAttBean implements Serializable {

	/**
	 * Changing this value makes beans that were serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -6465237897027410019L;

	/**
	 * id
	 */
	private Integer person_id;

	/**
	 * 头像链接
	 */
	private String person_imageUrl;

	/**
	 * 昵称
	 */
	private String person_nickname;

	/**
	 * 性别
	 */
	private String person_genders;

	/**
	 * 粉丝数量
	 */
	private String person_fans_count;

	/**
	 * 关注状态
	 */
	private String person_att;

	/**
	 * 个人签名
	 */
	private String person_sign;

	/**
	 * Returns null when no id was set, so unboxing the result straight to int would throw.
	 */
	public Integer getPerson_id() {
		return person_id;
	}

	public void setPerson_id(Integer person_id) {
		this.person_id = person_id;
	}

	public String getPerson_imageUrl() {
		return person_imageUrl;
	}

	public void setPerson_imageUrl(String person_imageUrl) {
		this.person_imageUrl = person_imageUrl;
	}

	public String getPerson_nickname() {
		return person_nickname;
	}

	public void setPerson_nickname(String person_nickname) {
		this.person_nickname = person_nickname;
	}

	public String getPerson_genders() {
		return person_genders;
	}

	public void setPerson_genders(String person_genders) {
		this.person_genders = person_genders;
	}

	public String getPerson_fans_count() {
		return person_fans_count;
	}

	public void setPerson_fans_count(String person_fans_count) {
		this.person_fans_count = person_fans_count;
	}

	public String getPerson_att() {
		return person_att;
	}

	public void setPerson_att(String person_att) {
		this.person_att = person_att;
	}

	public String getPerson_sign() {
		return person_sign;
	}

	public void setPerson_sign(String person_sign) {
		this.person_sign = person_sign;
	}
}

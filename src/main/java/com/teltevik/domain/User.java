/*
 * Profile and session data for one user, including the customer code and login token that identify
 * a logged-in session. AppContext serializes the whole object to a private file, so every field
 * here, including rememberMe, is stored with it.
 */
package com.teltevik.domain;

/**
 * 用户信息(字段名即服务器返回的Json键名)
 */
public class User extends Base {
	/**
	 * Kept fixed so a stored login file stays readable as fields change. A changed value makes
	 * readObject return null, and the user then appears logged out.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * AppContext.isLogin() treats a non-blank value here as the logged-in test.
	 */
	private String customerCode;
	/**
	 * Sent together with customerCode on the authenticated requests in PersonZoneHobbyFragment.
	 */
	private String loginToken;
	private String customerName;
	private String picUrl;
	private String signature;
	private String sex;
	private String birthday;
	private String city;
	private String email;
	private String cellPhone;
	/**
	 * Counts are held as strings and shown as received, with no parsing.
	 */
	private String fansCount;
	private String attentionCount;
	/**
	 * Unlike the Y/N string flags elsewhere, this is a boolean that is false until set.
	 */
	private boolean attentionFlag;
	private String hasInvited;
	private String isAga;
	private boolean rememberMe;

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getLoginToken() {
		return loginToken;
	}

	public void setLoginToken(String loginToken) {
		this.loginToken = loginToken;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public String getFansCount() {
		return fansCount;
	}

	public void setFansCount(String fansCount) {
		this.fansCount = fansCount;
	}

	public String getAttentionCount() {
		return attentionCount;
	}

	public void setAttentionCount(String attentionCount) {
		this.attentionCount = attentionCount;
	}

	public boolean getAttentionFlag() {
		return attentionFlag;
	}

	public void setAttentionFlag(boolean attentionFlag) {
		this.attentionFlag = attentionFlag;
	}

	public String getHasInvited() {
		return hasInvited;
	}

	public void setHasInvited(String hasInvited) {
		this.hasInvited = hasInvited;
	}

	public String getIsAga() {
		return isAga;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}
}

package com.ca.endevor.service.beans;

/**
 * One package of a list-packages answer. Property names are the JSON names.
 */
public class PackageJsonBean {

	private String pkgId;
	private String description;
	private String status;
	private String type;
	private String enterprise;
	private String promotion;
	private String createUsrid;
	private String createDate;
	private String updateUsrid;
	private String updateDate;

	/** @return package id */
	public String getPkgId() {
		return pkgId;
	}

	public void setPkgId(String pkgId) {
		this.pkgId = pkgId;
	}

	/** @return description */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** @return status, e.g. INEDIT */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** @return "S" standard or "E" emergency */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** @return enterprise flag */
	public String getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(String enterprise) {
		this.enterprise = enterprise;
	}

	/** @return "Y" for a promotion package */
	public String getPromotion() {
		return promotion;
	}

	public void setPromotion(String promotion) {
		this.promotion = promotion;
	}

	/** @return creating user */
	public String getCreateUsrid() {
		return createUsrid;
	}

	public void setCreateUsrid(String createUsrid) {
		this.createUsrid = createUsrid;
	}

	/** @return creation date */
	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	/** @return last updating user */
	public String getUpdateUsrid() {
		return updateUsrid;
	}

	public void setUpdateUsrid(String updateUsrid) {
		this.updateUsrid = updateUsrid;
	}

	/** @return last update date */
	public String getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(String updateDate) {
		this.updateDate = updateDate;
	}
}

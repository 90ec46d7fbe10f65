package com.ca.endevor.service.beans;

/**
 * One change level of an element or of its components (list-elements answer with data ELE or COMP). Property names are the JSON names.
 */
public class ElementChangeLvlJsonBean {

	private String envName;
	private String stgSeqNum;
	private String sysName;
	private String sbsName;
	private String typeName;
	private String elmName;
	private String vvll;
	private String userId;
	private String date;
	private String time;
	private String ccid;
	private String comment;
	private String stmts;
	private String inserted;
	private String deleted;

	/** @return environment name */
	public String getEnvName() {
		return envName;
	}

	public void setEnvName(String envName) {
		this.envName = envName;
	}

	/** @return stage sequence number */
	public String getStgSeqNum() {
		return stgSeqNum;
	}

	public void setStgSeqNum(String stgSeqNum) {
		this.stgSeqNum = stgSeqNum;
	}

	/** @return system name */
	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	/** @return subsystem name */
	public String getSbsName() {
		return sbsName;
	}

	public void setSbsName(String sbsName) {
		this.sbsName = sbsName;
	}

	/** @return type name */
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** @return element name */
	public String getElmName() {
		return elmName;
	}

	public void setElmName(String elmName) {
		this.elmName = elmName;
	}

	/** @return version and level */
	public String getVvll() {
		return vvll;
	}

	public void setVvll(String vvll) {
		this.vvll = vvll;
	}

	/** @return user of the level */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** @return date, yyyy-MM-dd */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/** @return time, HH:mm */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/** @return CCID */
	public String getCcid() {
		return ccid;
	}

	public void setCcid(String ccid) {
		this.ccid = ccid;
	}

	/** @return comment */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** @return number of statements */
	public String getStmts() {
		return stmts;
	}

	public void setStmts(String stmts) {
		this.stmts = stmts;
	}

	/** @return inserted statements */
	public String getInserted() {
		return inserted;
	}

	public void setInserted(String inserted) {
		this.inserted = inserted;
	}

	/** @return deleted statements */
	public String getDeleted() {
		return deleted;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}
}

package com.ca.endevor.service.beans;

/**
 * One element of a list-elements answer. Property names are the JSON names.
 */
public class ElementJsonBean {

	private String envName;
	private String stgName;
	private String stgId;
	private String stgSeqNum;
	private String sysName;
	private String sbsName;
	private String typeName;
	private String elmName;
	private String fileExt;
	private String elmVVLL;
	private String elmLastLLDate;
	private String signoutId;
	private String nosource;
	private String generateUsrid;
	private String procGrpName;
	private String lastActCcid;
	private String lastActComment;
	private String components;

	/** @return environment name */
	public String getEnvName() {
		return envName;
	}

	public void setEnvName(String envName) {
		this.envName = envName;
	}

	/** @return stage name */
	public String getStgName() {
		return stgName;
	}

	public void setStgName(String stgName) {
		this.stgName = stgName;
	}

	/** @return stage id */
	public String getStgId() {
		return stgId;
	}

	public void setStgId(String stgId) {
		this.stgId = stgId;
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

	/** @return file extension of the type */
	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	/** @return version and level, e.g. "0102" */
	public String getElmVVLL() {
		return elmVVLL;
	}

	public void setElmVVLL(String elmVVLL) {
		this.elmVVLL = elmVVLL;
	}

	/** @return date of the last level, yyyy-MM-dd HH:mm */
	public String getElmLastLLDate() {
		return elmLastLLDate;
	}

	public void setElmLastLLDate(String elmLastLLDate) {
		this.elmLastLLDate = elmLastLLDate;
	}

	/** @return user the element is signed out to, "" for nobody */
	public String getSignoutId() {
		return signoutId;
	}

	public void setSignoutId(String signoutId) {
		this.signoutId = signoutId;
	}

	/** @return "Y" marks a no-source element */
	public String getNosource() {
		return nosource;
	}

	public void setNosource(String nosource) {
		this.nosource = nosource;
	}

	/** @return user of the last generate */
	public String getGenerateUsrid() {
		return generateUsrid;
	}

	public void setGenerateUsrid(String generateUsrid) {
		this.generateUsrid = generateUsrid;
	}

	/** @return processor group */
	public String getProcGrpName() {
		return procGrpName;
	}

	public void setProcGrpName(String procGrpName) {
		this.procGrpName = procGrpName;
	}

	/** @return CCID of the last action */
	public String getLastActCcid() {
		return lastActCcid;
	}

	public void setLastActCcid(String lastActCcid) {
		this.lastActCcid = lastActCcid;
	}

	/** @return comment of the last action */
	public String getLastActComment() {
		return lastActComment;
	}

	public void setLastActComment(String lastActComment) {
		this.lastActComment = lastActComment;
	}

	/** @return "Y" when component data exists */
	public String getComponents() {
		return components;
	}

	public void setComponents(String components) {
		this.components = components;
	}
}

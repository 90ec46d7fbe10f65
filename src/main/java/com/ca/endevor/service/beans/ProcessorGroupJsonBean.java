package com.ca.endevor.service.beans;

/**
 * One processor group of a type, from the processor group inventory. Property names are the JSON names.
 */
public class ProcessorGroupJsonBean {

	private String envName;
	private String stgSeqNum;
	private String sysName;
	private String typeName;
	private String procGrpName;
	private String description;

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

	/** @return type name */
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** @return processor group name */
	public String getProcGrpName() {
		return procGrpName;
	}

	public void setProcGrpName(String procGrpName) {
		this.procGrpName = procGrpName;
	}

	/** @return description */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

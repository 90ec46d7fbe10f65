package com.ca.endevor.service.beans;

/**
 * One type of a system at one stage, from the type inventory. Property names are the JSON names.
 */
public class TypeJsonBean {

	private String envName;
	private String stgSeqNum;
	private String sysName;
	private String typeName;
	private String description;
	private String fileExt;
	private String srcLgt;
	private String dfltProcGrp;
	private String dataFm;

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

	/** @return description */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** @return file extension, may be null or empty */
	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	/** @return source length, numeric */
	public String getSrcLgt() {
		return srcLgt;
	}

	public void setSrcLgt(String srcLgt) {
		this.srcLgt = srcLgt;
	}

	/** @return default processor group */
	public String getDfltProcGrp() {
		return dfltProcGrp;
	}

	public void setDfltProcGrp(String dfltProcGrp) {
		this.dfltProcGrp = dfltProcGrp;
	}

	/** @return data format, "B" binary or "T" text */
	public String getDataFm() {
		return dataFm;
	}

	public void setDataFm(String dataFm) {
		this.dataFm = dataFm;
	}
}

package com.ca.endevor.service.beans;

/**
 * One stage of an environment, from the stage inventory. Property names are the JSON names.
 */
public class StageJsonBean {

	private String envName;
	private String stgName;
	private String stgId;
	private String stgSeqNum;
	private String stgTitle;
	private String entryStg;
	private String nextEnv;
	private String nextStgSeqNum;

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

	/** @return stage sequence number, "1" or "2" */
	public String getStgSeqNum() {
		return stgSeqNum;
	}

	public void setStgSeqNum(String stgSeqNum) {
		this.stgSeqNum = stgSeqNum;
	}

	/** @return stage title */
	public String getStgTitle() {
		return stgTitle;
	}

	public void setStgTitle(String stgTitle) {
		this.stgTitle = stgTitle;
	}

	/** @return "Y" for the entry stage of the environment */
	public String getEntryStg() {
		return entryStg;
	}

	public void setEntryStg(String entryStg) {
		this.entryStg = entryStg;
	}

	/** @return environment of the next map location, null at the end of the map */
	public String getNextEnv() {
		return nextEnv;
	}

	public void setNextEnv(String nextEnv) {
		this.nextEnv = nextEnv;
	}

	/** @return stage sequence number of the next map location */
	public String getNextStgSeqNum() {
		return nextStgSeqNum;
	}

	public void setNextStgSeqNum(String nextStgSeqNum) {
		this.nextStgSeqNum = nextStgSeqNum;
	}
}

package com.ca.endevor.element.actionopts;

/**
 * Options of a retrieve. With no target data set or USS path the content comes back as a stream;
 * otherwise the server writes it to the target.
 */
public class RetrieveActionOptions extends ActionOption {

	private boolean noSignout = false;
	private String dsn = null;
	private String ussPath = null;
	private boolean replaceMember = false;

	public boolean isNoSignout() {
		return noSignout;
	}

	public void setNoSignout(boolean noSignout) {
		this.noSignout = noSignout;
	}

	/**
	 * @return the no-signout flag as the REST query value
	 */
	public String getNoSignoutAsQuery() {
		return asQuery(noSignout);
	}

	/**
	 * @return the target data set, null for none
	 */
	public String getDsn() {
		return dsn;
	}

	public void setDsn(String dsn) {
		this.dsn = dsn;
	}

	/**
	 * @return the target USS path, null for none
	 */
	public String getUssPath() {
		return ussPath;
	}

	public void setUssPath(String ussPath) {
		this.ussPath = ussPath;
	}

	public boolean isReplaceMember() {
		return replaceMember;
	}

	public void setReplaceMember(boolean replaceMember) {
		this.replaceMember = replaceMember;
	}

	/**
	 * @return the replace-member flag as the REST query value
	 */
	public String getReplaceMemberAsQuery() {
		return asQuery(replaceMember);
	}
}

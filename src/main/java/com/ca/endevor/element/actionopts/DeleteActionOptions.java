package com.ca.endevor.element.actionopts;

/**
 * Options of a delete. Override signout defaults from the preferences; a delete into a package
 * appends to it by default.
 */
public class DeleteActionOptions extends ActionOption {

	private boolean append = true;

	public DeleteActionOptions() {
		setOverrideSignout(getPrefBoolean("pref_ao_del_override_signout")); //$NON-NLS-1$
	}

	/**
	 * @return true when the SCL is appended to the context package, false to overwrite it
	 */
	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}
}

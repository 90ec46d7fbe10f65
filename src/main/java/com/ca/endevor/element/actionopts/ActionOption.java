package com.ca.endevor.element.actionopts;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Options shared by all element actions: CCID, comment and the override-signout choice, for this
 * element and for all remaining elements of a run.
 */
public abstract class ActionOption {

	/**
	 * Answer recorded for all remaining elements: YES or NO, or NONE while nothing is recorded.
	 */
	public enum OveSignType {
		YES, NO, NONE
	}

	private static final String YES = "yes"; //$NON-NLS-1$
	private static final String NO = "no"; //$NON-NLS-1$

	private String ccid = ""; //$NON-NLS-1$
	private String comment = ""; //$NON-NLS-1$
	private boolean overrideSignout = false;
	private OveSignType overrideSignoutForAll = OveSignType.NONE;

	public String getCcid() {
		return ccid;
	}

	public void setCcid(String ccid) {
		this.ccid = ccid;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public boolean isOverrideSignout() {
		return overrideSignout;
	}

	public void setOverrideSignout(boolean overrideSignout) {
		this.overrideSignout = overrideSignout;
	}

	public OveSignType getOverrideSignoutForAll() {
		return overrideSignoutForAll;
	}

	public void setOverrideSignoutForAll(OveSignType overrideSignoutForAll) {
		this.overrideSignoutForAll = overrideSignoutForAll;
	}

	/**
	 * @return the override-signout flag as the REST query value
	 */
	public String getOverrideSignoutAsQuery() {
		return asQuery(overrideSignout);
	}

	/**
	 * @return "yes" for true and "no" for false, the values the service expects
	 */
	protected static String asQuery(boolean value) {
		return value ? YES : NO;
	}

	/**
	 * Reads a boolean default from the plug-in preferences; false when the plug-in is not running.
	 */
	protected static boolean getPrefBoolean(String key) {
		IPreferenceStore store = getStore();
		return store != null && store.getBoolean(key);
	}

	/**
	 * Reads an int default from the plug-in preferences; 0 when the plug-in is not running.
	 */
	protected static int getPrefInt(String key) {
		IPreferenceStore store = getStore();
		return store != null ? store.getInt(key) : 0;
	}

	/**
	 * Reads a String default from the plug-in preferences; "" when the plug-in is not running.
	 */
	protected static String getPrefString(String key) {
		IPreferenceStore store = getStore();
		return store != null ? store.getString(key) : ""; //$NON-NLS-1$
	}

	private static IPreferenceStore getStore() {
		UIPlugin plugin = UIPlugin.getDefault();
		return plugin != null ? plugin.getPreferenceStore() : null;
	}
}

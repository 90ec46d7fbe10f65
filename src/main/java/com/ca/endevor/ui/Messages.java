/*
 * Gives the activator its localized texts: NLS fills each public static String field from the
 * bundle key of the same name.
 */
package com.ca.endevor.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the plug-in activator.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ca.endevor.ui.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key exactly; renaming one means renaming its key.
	 */
	public static String UIPlugin_ActionElementHasFailed;
	public static String UIPlugin_ActionHasFailed;
	public static String UIPlugin_ConfigFileLoadedFrom;
	public static String UIPlugin_ConfigNotFound;
	public static String UIPlugin_ContinueQuestion;
	public static String UIPlugin_ElementNotSignedOutToAnyone;
	public static String UIPlugin_ElementSignedOutTo;
	public static String UIPlugin_ErrorWhenCreatingProject;
	public static String UIPlugin_InternalProjectForPackages;
	public static String UIPlugin_OverrideSignOutMessage;
	public static String UIPlugin_OverrideSignoutWarning;

	static {
		// Runs once when the class loads, so the fields are set before first use.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

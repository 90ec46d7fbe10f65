/*
 * Holds the localized texts of the connection and element command handlers. The static initializer
 * has Eclipse NLS fill each public static String field from the bundle
 * com.ca.endevor.commands.messages, matching each field name to a key.
 */
package com.ca.endevor.commands;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the command handlers.
 */
public class Messages extends NLS {
	/**
	 * NLS resolves this base name to messages.properties and its locale variants in this package,
	 * so renaming either one leaves every field below without its text.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.commands.messages"; //$NON-NLS-1$
	public static String ElementActionHandler_DeleteMessage;
	public static String ElementActionHandler_DeleteTitle;
	public static String NewConnectionHandler_Title;
	public static String NewConnectionHandler_Message;
	public static String NewConnectionHandler_Name;
	public static String NewConnectionHandler_Host;
	public static String NewConnectionHandler_Port;
	public static String NewConnectionHandler_Protocol;
	public static String NewConnectionHandler_Configuration;
	public static String NewConnectionHandler_User;
	public static String NewConnectionHandler_Password;
	public static String NewConnectionHandler_NameMissing;
	public static String NewConnectionHandler_NameExists;
	public static String NewConnectionHandler_HostMissing;
	public static String NewConnectionHandler_PortInvalid;
	public static String NewConnectionHandler_ConfigurationMissing;
	public static String RemoveConnectionHandler_Title;
	public static String RemoveConnectionHandler_Message;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder of static fields.
	 */
	private Messages() {
	}
}

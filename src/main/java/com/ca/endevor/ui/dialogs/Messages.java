/*
 * Holds the dialogs' localized strings. When the class loads, the static initializer has NLS fill
 * each public static String field from the properties bundle named by BUNDLE_NAME, matching each
 * field to the key of the same name. Callers read the fields directly and pass the ones with
 * placeholders to NLS.bind.
 */
package com.ca.endevor.ui.dialogs;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the dialogs.
 */
public class Messages extends NLS {
	/**
	 * Every field name must equal a key in this bundle, so renaming a field means renaming its key
	 * too, or NLS fills the field with a missing-message text instead.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.ui.dialogs.messages"; //$NON-NLS-1$

	public static String ActionOptionsDialog_CancelAll;
	public static String ActionOptionsDialog_CCID;
	public static String ActionOptionsDialog_Comment;
	public static String ActionOptionsDialog_Element;
	public static String ActionOptionsDialog_MultipleElements;
	public static String ActionOptionsDialog_OverrideSignout;
	public static String ActionOptionsDialog_OverwritePackage;
	public static String ActionOptionsDialog_Package;
	public static String CredentialsDialog_Message;
	public static String CredentialsDialog_Password;
	public static String CredentialsDialog_Title;
	public static String CredentialsDialog_User;
	public static String DeleteActionOptionsDialog_Title;
	public static String GenerateActionOptionsDialog_InPlace;
	public static String GenerateActionOptionsDialog_NoSource;
	public static String GenerateActionOptionsDialog_ProcGroup;
	public static String GenerateActionOptionsDialog_Title;
	public static String RetrieveActionOptionsDialog_Dsn;
	public static String RetrieveActionOptionsDialog_NoSignout;
	public static String RetrieveActionOptionsDialog_ReplaceMember;
	public static String RetrieveActionOptionsDialog_TargetMissing;
	public static String RetrieveActionOptionsDialog_Title;
	public static String RetrieveActionOptionsDialog_UssPath;
	public static String SearchDialog_MapSearch;
	public static String SearchDialog_SearchRepo;
	public static String SearchDialog_Warning;
	public static String SigninActionOptionsDialog_SignoutTo;
	public static String SigninActionOptionsDialog_Title;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * The constructor is private because the class is only read through its static fields.
	 */
	private Messages() {
	}
}

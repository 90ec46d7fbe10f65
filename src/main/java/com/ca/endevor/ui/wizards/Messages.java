/*
 * Holds the localized strings of the wizard pages and of the wizard dialog as public static
 * fields. They are filled once, when the class is first loaded, from the properties bundle named
 * by BUNDLE_NAME.
 */
package com.ca.endevor.ui.wizards;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the wizards.
 */
public class Messages extends NLS {
	/**
	 * Eclipse NLS resolves this base name to messages.properties in the wizards package, plus
	 * locale variants of it, on the bundle's class path.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.ui.wizards.messages"; //$NON-NLS-1$

	/**
	 * NLS assigns each public static String field by matching its name to a key in the bundle.
	 * Renaming a field means renaming its key in the properties file too.
	 */
	public static String AddElementInfoPage_AddToEndevor_check;
	public static String AddElementInfoPage_AlwaysOpen_check;
	public static String AddElementInfoPage_Always_radio;
	public static String AddElementInfoPage_CCIDComment_grp;
	public static String AddElementInfoPage_CCID_text;
	public static String AddElementInfoPage_Comment_text;
	public static String AddElementInfoPage_Description_lbl;
	public static String AddElementInfoPage_ElementExists_error;
	public static String AddElementInfoPage_ElementNameInvalid_error;
	public static String AddElementInfoPage_ElementNameMissing_error;
	public static String AddElementInfoPage_ElementName_text;
	public static String AddElementInfoPage_Element_grp;
	public static String AddElementInfoPage_Environment_lbl;
	public static String AddElementInfoPage_GeneralOptions_grp;
	public static String AddElementInfoPage_GenerateAfterAdd_check;
	public static String AddElementInfoPage_Never_radio;
	public static String AddElementInfoPage_OnlySpaces_radio;
	public static String AddElementInfoPage_OverrideCCIDComm_check;
	public static String AddElementInfoPage_OverrideSignout_check;
	public static String AddElementInfoPage_ProcGroup_combo;
	public static String AddElementInfoPage_RememberOptions_check;
	public static String AddElementInfoPage_Stage_lbl;
	public static String AddElementInfoPage_Subsystem_lbl;
	public static String AddElementInfoPage_System_lbl;
	public static String AddElementInfoPage_TruncateLines_grp;
	public static String AddElementInfoPage_TypeExtNotMatch_error;
	public static String AddElementInfoPage_TypeNotSelected_error;
	public static String AddElementInfoPage_Type_combo;
	public static String AddElementInfoPage_UpperCaseName_check;
	public static String AddElementInfoPage_description;
	public static String AddElementInfoPage_title;
	/**
	 * Label of the extra button that ElementWizardDialog creates when several elements are added
	 * in one run.
	 */
	public static String ElementWizardDialog_CancelAll;

	static {
		// Runs at class initialization, so every field is set before any code can read it.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * No instances; the messages are only read through the static fields.
	 */
	private Messages() {
	}
}

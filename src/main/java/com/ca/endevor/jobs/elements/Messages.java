/*
 * Holds the texts of the element jobs; NLS.initializeMessages in the static block fills each
 * public static String field from the bundle named by BUNDLE_NAME, matching field name to key, so
 * a renamed field needs its key renamed too. The status labels are joined with the Failed,
 * Canceled and Ended suffixes.
 */
package com.ca.endevor.jobs.elements;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ca.endevor.jobs.elements.messages"; //$NON-NLS-1$
	public static String AddElementJob_AddElement;
	public static String Canceled;
	public static String DeleteElementJob_DeleteElement;
	public static String Ended;
	public static String Failed;
	public static String GenerateElementJob_GenerateElement;
	public static String HasBeenCancelled;
	public static String ListElementsJob_GettingELements;
	public static String ListElementsJob_listElementJob;
	public static String ListElementsJob_listElements;
	public static String ListElementsJob_listingElement;
	public static String ListElementsJob_listingElementsForProject;
	public static String PrintElementJob_PrintElement;
	public static String RetrieveElementJob_ElementRetrieve;
	public static String RetrieveElementJob_RetrieveElement;
	public static String SigninElementJob_SigninElement;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

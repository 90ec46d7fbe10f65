/*
 * Holds the job texts: the static block has NLS fill each public String field from the bundle
 * entry of the same name, and jobs pass several to NLS.bind with a project name.
 */
package com.ca.endevor.jobs;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; each field name below must match a key in it.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.jobs.messages"; //$NON-NLS-1$
	public static String ElementRetrieveJob_CancelMessage;
	public static String ElementRetrieveJob_ErrorLogMessage;
	public static String ElementTableRetrieveJob_RetrievingElements;
	public static String EndevorPluginJobManager_ControlJob;
	public static String ProjectRetrieveJob_PrefetchingProcGroups;
	public static String ProjectRetrieveJob_RetrieveFailed;
	public static String ProjectRetrieveJob_RetrievingProject;
	public static String ResourcesCheckJob_CheckingResource;
	public static String SubmitSCLJob_Canceled;
	public static String SubmitSCLJob_Ended;
	public static String SubmitSCLJob_Failed;
	public static String SubmitSCLJob_SubmitSCL;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}

/*
 * Holds the model package's translatable texts as static strings, which NLS fills from a resource
 * bundle when the class is first loaded.
 */
package com.ca.endevor.model;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the model package.
 */
public class Messages extends NLS
{
	/**
	 * NLS resolves this base name to properties files in the model package and picks the one for
	 * the current locale.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.model.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle, and the fields must stay public, static and
	 * not final, because NLS assigns them by reflection.
	 */
	public static String Connection_NoTypes;
	public static String Connection_UnknownType;
	public static String Connection_WaitingForResource;
	public static String PackageList_NoPackage;
	public static String PackageList_WriteFailed;
	public static String PackageViewController_ListPackages;
	public static String PackageViewController_RefreshPackages;
	public static String Project_UnknownType;
	public static String ProjectSearchInfo_Project;
	public static String ProjectSearchInfo_ProjectViewSearch;
	public static String ProjectSearchInfo_RepositorySearch;
	public static String RepositoryController_ListProcGroups;
	public static String RepositoryController_ListStages;
	public static String RepositoryController_ListSubsystems;
	public static String RepositoryController_ListTypes;
	public static String RepositoryController_LoadInventory;
	public static String RepositoryController_LoadInventoryAction;
	public static String RepositoryController_NoClient;
	public static String RepositoryController_SignIn;

	/**
	 * Runs once, when the class loads, so every field is filled before any caller reads it.
	 */
	static
	{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages()
	{
	}
}

/*
 * Holds the localized texts of the element actions. The static initializer has Eclipse NLS fill
 * each public static String field from the bundle com.ca.endevor.element.messages. The field name
 * is the key, usually in the form Action_Purpose, so renaming a field without its key leaves it
 * without its text.
 */
package com.ca.endevor.element;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the element actions.
 */
public class Messages extends NLS {
	/**
	 * Base name of messages.properties and its locale variants in this package.
	 */
	private static final String BUNDLE_NAME = "com.ca.endevor.element.messages"; //$NON-NLS-1$

	/**
	 * Texts of the add action: titles, progress texts, and messages for missing elements, local
	 * resources or mapper entries, sync conflicts and source length.
	 */
	public static String AddElements_Add;
	public static String AddElements_AddingElements;
	public static String AddElements_ElementNotExists;
	public static String AddElements_ExceededSourceLengthMessage;
	public static String AddElements_ExceededSourceLengthTitle;
	public static String AddElements_List;
	public static String AddElements_LocalResourceNotExists;
	public static String AddElements_MapperEntryNotExists;
	public static String AddElements_PreFetchProGroup;
	public static String AddElements_ProblemsWithLocalResource;
	public static String AddElements_SyncConflictMessage;
	public static String AddElements_SyncConflictTitle;
	public static String AddElements_WaitingForJob;
	/**
	 * Texts for adding elements to a project, including the retrieve-and-add prompt and its
	 * remember-decision toggle.
	 */
	public static String AddProjectElements_Add;
	public static String AddProjectElements_AddRetrievedElementMessage;
	public static String AddProjectElements_AddRetrievedElementTitle;
	public static String AddProjectElements_AddingToProject;
	public static String AddProjectElements_ElementCouldNotBeAdded;
	public static String AddProjectElements_LocalFileExistsInProject;
	public static String AddProjectElements_RememberDecision;
	public static String AddProjectElements_RetrievingElement;
	/**
	 * Titles for the browse views of elements and components: summary, changes, history, master
	 * and members.
	 */
	public static String BrowseElement_ComponentChanges;
	public static String BrowseElement_ComponentHistory;
	public static String BrowseElement_ComponentSummary;
	public static String BrowseElement_Components;
	public static String BrowseElement_ElementChanges;
	public static String BrowseElement_ElementHistory;
	public static String BrowseElement_ElementMaster;
	public static String BrowseElement_ElementSummary;
	public static String BrowseElement_Elements;
	public static String BrowseElement_OpeningMember;
	/**
	 * These three keys have no action prefix, so the properties keys are exactly these names.
	 */
	public static String CompareElements;
	public static String CompareElementsProgress;
	public static String CompareElementsTitle;
	/**
	 * Texts of element creation, including the prompt shown when the local resource already
	 * exists.
	 */
	public static String CreateElement_Add;
	public static String CreateElement_CreatingElement;
	public static String CreateElement_OpeningElement;
	public static String CreateElement_PreFetchProGroup;
	public static String CreateElement_ResourceExistsMessage;
	public static String CreateElement_ResourceExistsTitle;
	public static String DeleteElements_ConfirmDialogMessage;
	public static String DeleteElements_ConfirmDialogTitle;
	public static String DeleteElements_DeletingElement;
	/**
	 * DeleteProjects uses DeletingProjects as the task title and binds the project name into
	 * DeletingProject, so that text needs a {0} placeholder.
	 */
	public static String DeleteProjects_DeletingProject;
	public static String DeleteProjects_DeletingProjects;
	/**
	 * Key without a prefix, like CompareElements.
	 */
	public static String ElementRetrieve;
	/**
	 * Texts of generate, including the local-changes prompt and its toggle.
	 */
	public static String GenerateElements_Add;
	public static String GenerateElements_Generate;
	public static String GenerateElements_GeneratingElement;
	public static String GenerateElements_LocalChangesMessage;
	public static String GenerateElements_LocalChangesTitle;
	public static String GenerateElements_LocalChangesToggle;
	public static String GenerateElements_WaitingForJob;
	public static String GetDependencies_DialogMessage;
	public static String GetDependencies_DialogTitle;
	public static String GetDependencies_ProgressMessage;
	/**
	 * GetSummary uses the first as the task title. It binds the element's full name into
	 * GettingSummaryOf, which needs a {0} placeholder. The third is the title of its error
	 * dialogs.
	 */
	public static String GetSummary_GettingSummary;
	public static String GetSummary_GettingSummaryOf;
	public static String GetSummary_Summary;
	public static String ListComponents_ProcessingComponentList;
	/**
	 * Texts of move, with a confirmation and a local-changes prompt.
	 */
	public static String MoveElements_Add;
	public static String MoveElements_ConfirmMessage;
	public static String MoveElements_ConfirmTitle;
	public static String MoveElements_LocalChangesMessage;
	public static String MoveElements_LocalChangesTitle;
	public static String MoveElements_LocalChangesToggle;
	public static String MoveElements_Move;
	public static String MoveElements_MovingElement;
	public static String MoveElements_MovingElementName;
	public static String MoveElements_WaitingForJob;
	/**
	 * Texts of retrieve-and-open, retrieve, revert and view, including their unknown-type
	 * messages.
	 */
	public static String RetrieveAndOpenElements_ContactAdmin;
	public static String RetrieveAndOpenElements_ElementExistsDialogMessage;
	public static String RetrieveAndOpenElements_ElementExistsDialogTitle;
	public static String RetrieveAndOpenElements_ElementNotGenerated;
	public static String RetrieveAndOpenElements_NoCompListMessage;
	public static String RetrieveAndOpenElements_TaskName;
	public static String RetrieveElementsToMF_TaskName;
	public static String RetrieveElements_ProblemWithLocalResources;
	public static String RetrieveElements_ResourcesExist;
	public static String RetrieveElements_Retrieve;
	public static String RetrieveElements_RetrieveCanceled;
	public static String RetrieveElements_RetrievingElement;
	public static String RetrieveElements_UnknownType;
	public static String RevertElements_Retrieve;
	public static String RevertElements_RevertingElements;
	public static String RevertElements_UnknownType;
	public static String SigninElements_SigningInElements;
	public static String TempFileManager_ElementNotFound;
	public static String TempFileManager_UpdateElement;
	public static String UpdateElementsStatuses_RetrievingElements;
	public static String UpdateElementsStatuses_UpdatingStatus;
	public static String ViewElements_Retrieve;
	public static String ViewElements_UnknownType;
	public static String ViewListings_OpeningListings;

	static {
		// Fills the fields above once, when the class is first used; keys without a field are
		// ignored.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder of static fields.
	 */
	private Messages() {
	}
}

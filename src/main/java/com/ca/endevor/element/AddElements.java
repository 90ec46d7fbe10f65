/*
 * Adds a list of elements to Endevor from their local copies in the Eclipse project, and runs as a
 * progress operation. run first waits for the project's prefetch job, then for any job running on
 * each element, and hands each element to addElement. addElement builds the add options from
 * preferences and an optional wizard, then checks that the local file exists, its problem markers
 * and its listing mapper entry. For sourced elements it also refreshes the element and settles any
 * sync conflict through a dialog before calling addToEndevor. The status and oveSignToAll fields
 * carry over from one element to the next and are written by dialog runnables on the UI thread, so
 * elements are processed one at a time.
 */
package com.ca.endevor.element;

import com.ca.endevor.commands.EndevorCommands;
import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.ProjectRetrieveJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.BasicMessageDialog;
import com.ca.endevor.ui.wizards.AddElementWizard;
import com.ca.endevor.ui.wizards.ElementWizardDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Invokes the Eclipse Add wizard for a selected list of elements.
 * 
 */
public class AddElements implements IRunnableWithProgress {

	/**
	 * Result of the last dialog shown by addElement. It is written inside syncExec runnables on
	 * the UI thread and read afterwards on the worker thread. It is reset to 0 for each element,
	 * and 0 equals Window.OK, so an element goes ahead when no wizard is shown.
	 */
	private int status = 0;
	private int addStyle = 0;
	/**
	 * May be null when another caller drives a single add; the element is then treated as a single
	 * add and the monitor is passed on to addToEndevor.
	 */
	private List<EndevorModelEntity> elementList;
	private Project endevorProject = null;
	/**
	 * Passed to each wizard; it is reset to false before the loop and is only changed through
	 * setYestoAll.
	 */
	private boolean yestoAll = false;
	/**
	 * Carries the signout-override choice from one element's wizard to the next, so a choice made
	 * for all elements applies to each later one; it is updated only when the wizard closes with
	 * OK.
	 */
	private ActionOption.OveSignType oveSignToAll;
	
	/**
	 * Button indices of the sync-conflict dialog: 0 Merge, 1 Continue, 2 Cancel. Merge returns
	 * early, so at the final add check a status of 0 means the wizard was confirmed or not shown,
	 * and 1 means Continue.
	 */
	private static final int MERGE = 0;
	private static final int CANCEL = 2;
	
	public AddElements(List<EndevorModelEntity> list) {
		// The project is taken from the current project when the object is built, not when run
		// executes.
		endevorProject = (Project) CurrentProject.getInstance().getCurrent();
		this.elementList = list;
		oveSignToAll = ActionOption.OveSignType.NONE;
	}
	
	public AddElements(List<EndevorModelEntity> list, int addStyle) {
		this(list);
		this.addStyle = addStyle;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// Blocks until the prefetch job family named after this project finishes; a cancel during
		// that wait ends the run before any element is added.
		monitor.beginTask(Messages.AddElements_PreFetchProGroup, IProgressMonitor.UNKNOWN);
		EndevorPluginJobManager.getInstance().waitForJob(
				ProjectRetrieveJob.PREFETCH_JOB_FAMILY + endevorProject.getName(), monitor);

		if (monitor.isCanceled()) {
			return;
		}
		Iterator<?> iterator = elementList.iterator();

		monitor.beginTask(Messages.AddElements_AddingElements, elementList.size());
		setYestoAll(false);

		while (iterator.hasNext() && !monitor.isCanceled()) {
			Object o = iterator.next();

			// Only BaseElement entries are added; any other entity in the list is skipped and
			// reports no work.
			if (o instanceof BaseElement) {
				BaseElement ele = (BaseElement) o;
				
				// wait for the job of the current element
				Job job = EndevorPluginJobManager.getInstance().findElementJob(ele);
				// Waits for a job already running on this element so the add starts only after it
				// ends; an interruption is printed and the add goes ahead anyway.
				if (null != job) {
					monitor.setTaskName(Messages.bind(Messages.AddElements_WaitingForJob, job.getName()));
					
					try {
						job.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				monitor.setTaskName(Messages.AddElements_AddingElements);
				// addElement may cancel the shared monitor (Cancel All in the wizard), which stops
				// this loop at its next check.
				addElement(ele, monitor);
				monitor.worked(1);
			}
		}
		// The project file map is written out once after the loop, and also after a cancel.
		TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, endevorProject);
	}
	
	/**
	 * Returns null when the add is cancelled, skipped or blocked, and otherwise the status of the
	 * last update or add call. IOException and CoreException are logged, and the status gathered
	 * up to that point is returned.
	 */
	public EndevorStatus addElement(BaseElement ele, final IProgressMonitor monitor) {
		
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// For example, a list of 3 elements gives true; a null list or a single element gives
		// false, and the value is passed to the wizard and its dialog.
		final boolean multipleElements = (elementList != null && elementList.size() > 1);
		final AddActionOptions addOptions = getAddActionOptions(ele);
		addOptions.setGenerateAfterAdd(store.getBoolean("pref_ao_add_generate_afterwards"));
		addOptions.setOverrideSignout(store.getBoolean("pref_ao_add_override_signout"));
		addOptions.setOverrideSignoutForAll(oveSignToAll);
		addOptions.setProcessGroupId("");
		
		// Reset so that a previous element's dialog result does not carry over to this one.
		status = 0;

		if (store.getBoolean("pref_ao_add_always_open_ao_dialog")) {

			// syncExec blocks until the wizard closes, so status is set before the checks below
			// read it; the wizard edits addOptions in place.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {

					AddElementWizard addElemWizard = 
						new AddElementWizard((Project) CurrentProject.getInstance().getCurrent(), 
								addOptions, ele, false, yestoAll, multipleElements);
					ElementWizardDialog dialog = new ElementWizardDialog(Display.getDefault().getActiveShell(), 
							addElemWizard, multipleElements);

					status = dialog.open();
					if (status == Window.OK) {
						oveSignToAll = addOptions.getOverrideSignoutForAll();
					}
				}
			});
		}
		// cancel for all remaining elements
		if (status == ElementWizardDialog.CANCEL_ALL) {
			// Cancel All cancels the shared monitor, so run stops after this element.
			monitor.setCanceled(true);
			return null;
		}
		
		EndevorStatus tempStatus = null;
		// only continue if the dialog was confirmed or not shown
		if (status == Window.OK) {
		// Any other result from the wizard, such as Cancel, skips the whole add and returns null.
		try {
			// The type is looked up with the type and stage as they stand after the wizard.
			Type type = endevorProject.getType(addOptions.getType(),
							addOptions.getStage(), UIPlugin.SEVERITY_ERROR);
			
			// Could not read type information. Exceptions will already have been logged.
			if (type == null) {
				return null;
			}
			
			String extension = endevorProject.getTypeExtension(type);
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			IProject eclipseProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
			String name = addOptions.getElementName() + "." + extension;
							
			// The local file is expected at workspace location + project path + element name + "."
			// + type extension; for example, /ws with project /P, element ABC and extension cbl
			// gives /ws/P/ABC.cbl.
			File path = new File(root.getLocation().toPortableString() + eclipseProject.getFullPath());
			File file = new File(path.getAbsolutePath() + File.separator + name );
			addOptions.setFilePath(file.getAbsolutePath());
			
			if (!file.exists()) {
				final String message = Messages.bind(Messages.AddElements_ProblemsWithLocalResource, endevorProject.getName());
				UIPlugin.logError(Messages.bind(Messages.AddElements_LocalResourceNotExists, ele.getName()));
				UIPlugin.displayErrorMessage(Messages.AddElements_Add, ele.getName(), message);
				return null;
			}
			
			IFile fileResource = FileUtils.getFileResource(file, eclipseProject, false);
			int sourceLength = Integer.parseInt(type.getBean().getSrcLgt());
			// checkFile is given the type's source length and the truncate option; if it returns a
			// null hash, the hash is read from the file further down.
			Integer hashCode = FileUtils.checkFile(fileResource, sourceLength, addOptions.getTruncateLines());

			int severity = fileResource.findMaxProblemSeverity(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
			// && binds tighter than ||, so there are two cases. With truncate option 2, a warning
			// or an error blocks the add. With truncate option 1, nothing blocks it. Any other
			// value blocks only on an error.
			if ((severity == IMarker.SEVERITY_ERROR) && (addOptions.getTruncateLines() != 1)
				|| (addOptions.getTruncateLines() == 2) && (severity == IMarker.SEVERITY_WARNING)) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						String dialogTitle = Messages.AddElements_ExceededSourceLengthTitle;
						String dialogMessage = Messages.bind(Messages.AddElements_ExceededSourceLengthMessage, type.getName());

						MessageDialog.openError(Display.getDefault().getActiveShell(), dialogTitle, dialogMessage);
					}
				});
				return null;
			}

			// Without a listing mapper entry for the file, the add stops with an error.
			final ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(fileResource);

			if (entry == null) {
				final String message = Messages.bind(Messages.AddElements_ProblemsWithLocalResource, endevorProject.getName());
				UIPlugin.logError(Messages.bind(Messages.AddElements_MapperEntryNotExists, ele.getName()));
				UIPlugin.displayErrorMessage(Messages.AddElements_Add, ele.getName(), message);
				return null;
			}
			
			// fall back to read from the file system if hashCode is null
			hashCode = (hashCode != null) ? hashCode : FileUtils.getFileHashCode(file);
			
			// only sourced elements can be updated
			if (!entry.isUnsourced()) {
				// Sourced elements are sent as updates and refreshed from Endevor first; if the
				// refresh fails, the user may continue with the add or stop.
				addOptions.setUpdate(true);
				tempStatus = TempFileManager.getInstance().updateElement(fileResource, endevorProject);
				
				final String errorMessage = Messages.bind(Messages.AddElements_ElementNotExists, ele.getName());
				// if status is null (plugin-error) or status is an exception (endevor-exception)
				if (tempStatus == null || tempStatus.getSeverity() == IStatus.ERROR) {
					int errDialogStatus = UIPlugin.displayErrorMessageWithContinue(Messages.AddElements_List,
																				   ele.getName(),
																				   errorMessage);
					if (errDialogStatus == Window.CANCEL) {
						return null;
					}
				}
			
				// Check file and listing file for synchronization. Make sure the listing id is up to date.
				entry.updateIfSynchronized();
				
				// Element(s) out of synch, differences button will appear
				if (entry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED)) {
					
					// The remote and local levels and update times are read before the dialog so
					// they can fill the conflict message.
					final String remoteVVLL = entry.getElement().getVvll();
					final String localVVLL = entry.getElementVer();
					final String remoteUpdTime = entry.getElement().getElmLastLLDate();
					final String localUpdDate = entry.getLastLevelTime();
					
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							String dialogTitle = Messages.AddElements_SyncConflictTitle;
							String dialogMessage = Messages.bind(Messages.AddElements_SyncConflictMessage, 
										new Object[] {remoteVVLL, remoteUpdTime, localVVLL, localUpdDate});
							
							BasicMessageDialog dialog = 
								new BasicMessageDialog(dialogTitle, null, dialogMessage,
										MessageDialog.WARNING,
										new String[] {
												UIPlugin.getResourceString("AddElements.MergeButton"),
												UIPlugin.getResourceString("AddElements.ContinueButton"),
												UIPlugin.getResourceString("AddElements.CancelButton")},
										MERGE);
							
							// status now holds the pressed button index: 0, 1 or 2.
							status = dialog.open();
						}
					});
					
					// merge selected
					if (status == MERGE) {
						// Merge opens a compare of the element in the active part instead of
						// adding, and the add ends here.
						Display.getDefault().syncExec(new Runnable() {
							public void run() {						
								
								IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
								IWorkbenchPart wbp  = win.getPartService().getActivePart();
								
								ArrayList<EndevorModelEntity> elemList = new ArrayList<EndevorModelEntity>();
								BaseElement e = entry.getElement();
								elemList.add(e);
								
								EndevorCommands.compareElement(elemList, wbp);
							}
						});
						return null;
						
					// cancel / escape selected
					} 
					// Cancel refreshes the elements in the project view and ends without adding.
					if (status == CANCEL) {
						endevorProject.refreshElementsInProjectView();
						return null;
					}
				}				
			}
			
			// add when in sync, or when Continue was chosen in the conflict dialog
			if ((! entry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED) && status == Window.OK) ||
				(status != Window.OK)) {
				// This point is reached when the element is in sync and status is still 0, or when
				// status is 1 after Continue. With a list, addToEndevor gets no monitor; a single
				// add passes the monitor to it.
				if (elementList != null) {
					tempStatus = TempFileManager.getInstance().addToEndevor(endevorProject, fileResource, hashCode, addOptions, null);
				} else {
					tempStatus = TempFileManager.getInstance().addToEndevor(endevorProject, fileResource, hashCode, addOptions, monitor);
				}
				// Touching the file tells the workspace that the resource changed after the add.
				fileResource.touch(null);
			}						
		} catch (IOException ex) {
			UIPlugin.logError(ex);
		} catch (CoreException ex) {
			UIPlugin.logError(ex);
		}				
		}
		return tempStatus;
	}

    /**
     * Returns the same plugin preference store that addElement reads.
     */
    protected final IPreferenceStore doGetPreferenceStore() {
		return UIPlugin.getDefault().getPreferenceStore();
	}
	
	private void setYestoAll(boolean yestoAll) {
		this.yestoAll = yestoAll;
	}
	
	/**
	 * Builds the default options from the project (CCID, description as comment, entry stage) and
	 * from the element (name, system, subsystem, environment, type), plus the add style given at
	 * construction; addElement then sets further values from the preferences.
	 */
	private AddActionOptions getAddActionOptions(BaseElement ele) {
		AddActionOptions addOptions = new AddActionOptions();
		
		addOptions.setCcid(endevorProject.getCCID());
		addOptions.setComment(endevorProject.getDescription());
		addOptions.setElementName(ele.getName());
		addOptions.setSystem(ele.getSystem().getName());
		addOptions.setSubsystem(ele.getSubsystem().getName());
		addOptions.setEnvironment(ele.getEnvironment().getName());
		addOptions.setStage(endevorProject.getEntryStage());
		addOptions.setType(ele.getTypeName());
		addOptions.setAddStyle(addStyle);
		
		return addOptions;
	}
}

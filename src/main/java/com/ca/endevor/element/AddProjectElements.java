/*
 * Retrieves each selected element into its project and then, depending on a preference or the
 * user's answer, adds it to Endevor. run walks the list, records each element's project and calls
 * addElement. addElement skips elements whose file already exists in the project files and
 * retrieves the rest through RetrieveAndOpenElements. It then hands the add to a new AddElements
 * built with a null list. A remembered answer is written to the preference store, so later
 * elements in the same run follow it. After the loop, the project view is refreshed and the
 * project file map is saved.
 */
package com.ca.endevor.element;

import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Retrieves a selected list of elements into the project and optionally adds them.
 * 
 *
 */
public class AddProjectElements implements IRunnableWithProgress {
		
	private List<EndevorModelEntity> elementList;
	private Project project = null;
	/**
	 * Captured at construction and used to build the retrieve helper for each element.
	 */
	private IWorkbenchPage activePage;
	/**
	 * Set inside the UI-thread runnable and read afterwards on the worker thread; it stays set
	 * from one element to the next.
	 */
	private MessageDialogWithToggle messageDialog = null;

	public AddProjectElements(List<EndevorModelEntity> list) {
		this.elementList = list;
		IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
		activePage = workbench.getActiveWorkbenchWindow().getActivePage();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		Iterator<EndevorModelEntity> iterator = elementList.iterator();

		monitor.beginTask(Messages.AddProjectElements_AddingToProject, elementList.size());
		
		while (iterator.hasNext() && !monitor.isCanceled()) {
			Object o = iterator.next();

			// Only Element instances are processed; project ends up as the project of the last
			// Element handled.
			if (o instanceof Element) {
				BaseElement ele = (BaseElement) o;
				project = ele.getProject();
				
				addElement(ele, monitor);
				monitor.worked(1);
			}
		}
		// The project view is refreshed once after the loop, not once per element.
		if (project != null) {
			ProjectTreeViewContentProvider.refresh(project, false);
		}
		TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, project);		
	}
	
	private void addElement(BaseElement ele, IProgressMonitor monitor) {
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		monitor.setTaskName(Messages.bind(Messages.AddProjectElements_RetrievingElement, ele.getName())); 
		// For example, element PAY whose type has the extension cbl at its stage gives PAY.cbl.
		String fileName = ele.getName() + "." + project.getTypeExtension(ele.getTypeName(), ele.getStage().getSequenceNumberAsString());
		
		IFile fileResource = TempFileManager.getInstance().getFile(TempFileManager.PROJECT_FILES, fileName, project);
		
		// A non-null file means a copy already exists in the project files, so this element is not
		// retrieved.
		if (fileResource != null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(Display.getDefault().getActiveShell(), 
														Messages.AddProjectElements_LocalFileExistsInProject, 
														Messages.bind(Messages.AddProjectElements_ElementCouldNotBeAdded, project.getName()));
				}
			});	
			return;
		}
		RetrieveAndOpenElements openElement = new RetrieveAndOpenElements(activePage, null, RetrieveAndOpenElements.RETRIEVE_FLAG);
		fileResource = openElement.retrieveElement(ele, null, monitor, true);
		
		// A cancel during the retrieve, or a failed retrieve, ends here before the add question is
		// asked.
		if (monitor.isCanceled() || fileResource == null) {
			return;
		}
		
		// 0: ask, 1: always add, 2: never add
		int preferenceSelection = store.getInt("pref_ao_addtoproj_add_afterwards");
		// The question is asked only when the preference is 0; if the toggle is checked, Yes
		// stores 1 and No stores 2, so later elements skip the question.
		if (preferenceSelection == 0) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					messageDialog = 
						MessageDialogWithToggle.openYesNoQuestion(Display.getDefault().getActiveShell(), 
								Messages.AddProjectElements_AddRetrievedElementTitle, 
								Messages.AddProjectElements_AddRetrievedElementMessage, 
								Messages.AddProjectElements_RememberDecision, false, null, null);
				}
			});	
			
			if (messageDialog.getToggleState()) {
				if (messageDialog.getReturnCode() == IDialogConstants.YES_ID) {
					store.setValue("pref_ao_addtoproj_add_afterwards", 1);
				}
				if (messageDialog.getReturnCode() == IDialogConstants.NO_ID) {
					store.setValue("pref_ao_addtoproj_add_afterwards", 2);
				}
			}
		}
		
		if ((messageDialog != null && messageDialog.getReturnCode() == IDialogConstants.YES_ID)
				|| preferenceSelection == 1) {
			// A null list makes AddElements treat this as a single add and pass the monitor on to
			// addToEndevor.
			AddElements addElements = new AddElements(null);
			EndevorStatus tempStatus = addElements.addElement(ele, monitor);
			// A null status is not reported here; only an error severity is shown.
			if (tempStatus != null && tempStatus.getSeverity() == IStatus.ERROR) {
				// With several elements, choosing No in the error dialog cancels the remaining
				// retrieves.
				if (elementList.size() > 1) {
					// Cancel in the continue dialog cancels the shared monitor, so run stops
					// before the next element.
					int status = UIPlugin.displayErrorMessageWithContinue(
							Messages.AddProjectElements_Add, ele.getName(), null);
					if (status == Window.CANCEL) {
						monitor.setCanceled(true);
					}
				} else {
					UIPlugin.displayErrorMessage(Messages.AddProjectElements_Add, ele.getName(), null);
				}
			}
		}
	}
	
	
}

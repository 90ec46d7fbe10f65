package com.ca.endevor.element;

import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.RetrieveActionOptionsDialog;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class RetrieveElementsToMF implements IRunnableWithProgress {
	private int dialogStatus = Dialog.OK;
	private EndevorStatus endevorStatus = null;
	private boolean refresh;
	private List<EndevorModelEntity> elementList;
	private Project project;
	/**
	 * The options dialog opens for the first element only; later elements reuse its result and
	 * the options it filled in.
	 */
	private RetrieveActionOptionsDialog aod = null;
	private RetrieveActionOptions options = null;
	private ActionOption.OveSignType oveSignToAll;

	/**
	 * Default constructor.
	 * 
	 * @param project
	 *            Project where element is retrieved.
	 */
	public RetrieveElementsToMF(Project project) {
		if (project == null) {
			this.project = (Project) CurrentProject.getInstance().getCurrent();
		} else {
			this.project = project;
		}
		oveSignToAll = ActionOption.OveSignType.NONE;
	}

	/**
	 * Constructs instance of this class for delimited elements.
	 * 
	 * @param elementList
	 *            List containing all elements to be retrieved.
	 * @param project
	 *            Project where elements are retrieved.
	 */
	public RetrieveElementsToMF(List<EndevorModelEntity> elementList, Project project) {
		this(project);
		this.elementList = elementList;
	}

	/**
	 * Retrieves the listed elements.
	 * 
	 * @param monitor
	 *            ProgressMonitor
	 * @exception InvocationTargetException
	 *                Target exception.
	 * @exception InterruptedException
	 *                Interrupted exception.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		refresh = false;
		Iterator<?> iterator = elementList.iterator();
		monitor.beginTask(Messages.RetrieveElementsToMF_TaskName, this.elementList.size());
        while (iterator.hasNext()) {
            if (monitor.isCanceled())
            	break;
			Object o = iterator.next();
	        if (o instanceof Element) {
	        	Element e = (Element)o;
	        	monitor.setTaskName(Messages.bind(Messages.RetrieveElements_RetrievingElement, e.getName()));
	        	endevorStatus = retrieveElement(e, monitor);
	        	if (endevorStatus == null) {
	        		// A null status stops the remaining elements; the tree refresh and the file map
	        		// write still cover the ones retrieved before.
	        		break;
	        	}
				monitor.worked(1);
	        }
		}
		if (refresh) {
			ProjectTreeViewContentProvider.refresh(this.project, false);
		}
		// Reached also after a failed element or a cancel.
		TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, this.project);
	}

	/**
	 * Retrieve only one single element into MF.
	 * 
	 * @param e
	 *            Element to be retrieved.
	 * @param monitor
	 *            progress monitor to use for incremental status update
	 * @return EndevorStatus
	 */
	public EndevorStatus retrieveElement(Element e, IProgressMonitor monitor) {
		if (e.getProject() != null) {
			this.project = e.getProject();
		}
      	boolean multipleElements = this.elementList != null && this.elementList.size() > 1;
        EndevorStatus tempStatus = null;
      	if (aod == null) {
			options = new RetrieveActionOptions();
			options.setCcid(this.project.getCCID());
			options.setComment(this.project.getDescription());
			options.setOverrideSignoutForAll(oveSignToAll);
            dialogStatus = Dialog.OK;
            Display.getDefault().syncExec(new Runnable(){
                   @Override
                   public void run() {
					aod = new RetrieveActionOptionsDialog(Display.getDefault().getActiveShell(), e, options, multipleElements);
					aod.setElement(e);
					dialogStatus = aod.open();
                    if (dialogStatus == Dialog.OK) {
                       	oveSignToAll = options.getOverrideSignoutForAll();
                    }
                  }
            });
      	}
        // After a cancelled dialog, dialogStatus stays cancelled, so every remaining element gets
        // a CANCEL status and no job runs.
        if (dialogStatus == Dialog.OK) {
            RetrieveElementJob retrieveJob = new RetrieveElementJob(project.getConnectionObject(), e, options);
			EndevorPluginJobManager.getInstance().scheduleBlocking(retrieveJob);
            tempStatus = (EndevorStatus)retrieveJob.getResult();
            // A cancelled job returns null, which ends run().
            if (tempStatus.getSeverity() == IStatus.CANCEL) {
            	return null;
            }
            // store override signout information for the element
            if (UIPlugin.needOverrideSignout(e, true) && options.isOverrideSignout()) {
            	TempFileManager.getInstance().updateElement(e, this.project);
            }      	
            // Only a non-error status is returned; an ERROR result gives null and ends run().
            if ((tempStatus != null && tempStatus.getSeverity() != IStatus.ERROR)) {
            	refresh = true;
            	return tempStatus;
            }
       	    if (dialogStatus == Dialog.CANCEL) {
                 monitor.setCanceled(true);
          	}
            return null;
        } else {
        	return new EndevorStatus(IStatus.CANCEL, Messages.ElementRetrieve, Messages.RetrieveElements_RetrieveCanceled);
        }
	}

	/**
	 * Holds the status of the last element run() handled.
	 */
	public final EndevorStatus getStatus() {
		return this.endevorStatus;
	}

}

/*
 * Runs RetrieveElementsToMF as a background job over a list of entities for one project and turns
 * its outcome into a job status.
 */
package com.ca.endevor.jobs;

import com.ca.endevor.element.RetrieveElementsToMF;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.service.EndevorStatus;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ElementRetrieveJob extends EndevorProjectJob implements IElementJob {
	private Project		project	= null;
	private List<EndevorModelEntity> elementList;

	public ElementRetrieveJob(List<EndevorModelEntity> list, IProject prj) {
		super("Endevor element retrieve element(s)");//$NON-NLS-1$
		this.setPriority(Job.SHORT);
		project = (Project) prj;
		elementList = list;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		RetrieveElementsToMF retrieveElements = new RetrieveElementsToMF(elementList, project);
		// Any exception from the retrieve prints its stack trace and becomes an error status.
		try {
			retrieveElements.run(monitor);
		} catch (Exception e) {
			e.printStackTrace();
			return new Status(IStatus.ERROR, "ElementRetrieve", Messages.ElementRetrieveJob_ErrorLogMessage);
		}
		EndevorStatus est = retrieveElements.getStatus();
		// A missing status counts as an error and a cancel severity is passed on as cancel; every
		// other severity, such as a warning, yields OK.
		if (est == null || est.getSeverity() == IStatus.ERROR) {
			return new Status(IStatus.ERROR, "ElementRetrieve", Messages.ElementRetrieveJob_ErrorLogMessage);
		} else if (est.getSeverity() == IStatus.CANCEL) {
			return new Status(IStatus.CANCEL, "ElementRetrieve", Messages.ElementRetrieveJob_CancelMessage);
		} else {
			return Status.OK_STATUS;
		}
	}

	@Override
	public final boolean belongsTo(Object family) {
		return family.equals("Endevor element"); //$NON-NLS-1$
	}

	@Override
	public final Element getElement() {
		// The first entity stands for the job; an empty list gives null.
		if (elementList.size() > 0)
			return (Element) elementList.get(0);
		else
			return null;
	}

}

package com.ca.endevor.jobs;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.CADecorator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Checks a saved local element file against the server: the element is read again from the
 * project's entry stage and the file is marked not synchronized when the server holds another
 * level than the one the file was taken from. Files without an entry or without an Endevor element
 * (unsourced) are not checked.
 */
public class ResourcesCheckJob extends Job {

	private final IFile file;

	public ResourcesCheckJob(IFile file) {
		super(NLS.bind(Messages.ResourcesCheckJob_CheckingResource, file.getName()));
		this.file = file;
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (!TempFileManager.isInitialized()) {
			return Status.OK_STATUS;
		}
		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
		if (entry == null || entry.isUnsourced() || entry.getElement() == null) {
			return Status.OK_STATUS;
		}
		IProject prj = ProjectController.getInstance().getProject(entry.getProjectName());
		if (!(prj instanceof Project)) {
			return Status.OK_STATUS;
		}
		EndevorStatus status = TempFileManager.getInstance().updateElement(file, (Project) prj);
		// Only a successful read decides; a missing element or a failed list leaves the flags.
		if (status == null || status.getSeverity() == IStatus.ERROR || status.getSeverity() == IStatus.CANCEL
				|| status.getSeverity() == IStatus.WARNING) {
			return Status.OK_STATUS;
		}
		entry.updateIfSynchronized();
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				CADecorator.refresh();
			}
		});
		return Status.OK_STATUS;
	}
}

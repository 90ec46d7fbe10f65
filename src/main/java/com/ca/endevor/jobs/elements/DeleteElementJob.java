package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.jobs.IElementJob;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.ui.UIPlugin;


import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Deletes one element through the element resource of its location, with the CCID, comment and
 * override-signout of the options. A deleted element is taken out of the project's map and the
 * project view is refreshed. A server error returns ERROR, a cancel CANCEL.
 */
public class DeleteElementJob extends Job implements IElementJob {

	private final Project project;
	private final Element element;
	private final DeleteActionOptions options;
	private final EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client;

	public DeleteElementJob(String name, Project project, Element element, DeleteActionOptions options,
			EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client) {
		super(name);
		this.project = project;
		this.element = element;
		this.options = options;
		this.client = client;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return ElementActionCall.run(project.getConnection(), Messages.DeleteElementJob_DeleteElement,
				Messages.DeleteElementJob_DeleteElement + " " + element.getFullName(), monitor, () -> client, //$NON-NLS-1$
				resource -> resource.element(element.getName()).deleteAsJson(options.getCcid(), options.getComment(),
						options.getOverrideSignoutAsQuery(), String.class, monitor),
				() -> {
					// Only a loaded map holds the element.
					if (project.fetchMapElementsList() != null) {
						project.removeElementFromList(element, true);
					}
				});
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	protected void canceling() {
		super.canceling();
		UIPlugin.logInfo("[" + project.getConnection() + "] - " + Messages.DeleteElementJob_DeleteElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.jobs.IElementJob;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.UIPlugin;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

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
		String connName = project.getConnection();
		String action = Messages.DeleteElementJob_DeleteElement + " " + element.getFullName(); //$NON-NLS-1$
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + connName + "] - " + action); //$NON-NLS-1$ //$NON-NLS-2$
			String resultJSON;
			try {
				resultJSON = client.element(element.getName()).deleteAsJson(options.getCcid(), options.getComment(),
						options.getOverrideSignoutAsQuery(), String.class, monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String errorJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				response = new ProcessedActionResponse(errorJSON);
				EndevorRestManager.logResult(response, connName, action, e);
				return new EndevorStatus(IStatus.ERROR, Messages.DeleteElementJob_DeleteElement,
						Messages.DeleteElementJob_DeleteElement + Messages.Failed, response);
			}
			if (resultJSON == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, Messages.DeleteElementJob_DeleteElement,
							Messages.DeleteElementJob_DeleteElement + Messages.Canceled);
				}
				EndevorRestManager.logResult(null, connName, action, null);
				return new EndevorStatus(IStatus.ERROR, Messages.DeleteElementJob_DeleteElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(resultJSON);
			// Only a loaded map holds the element.
			if (project.fetchMapElementsList() != null) {
				project.removeElementFromList(element, true);
			}
		} catch (Exception e) {
			EndevorRestManager.logResult(connName, action, e);
			return new EndevorStatus(IStatus.ERROR, Messages.DeleteElementJob_DeleteElement,
					Messages.DeleteElementJob_DeleteElement + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, connName, action, null);
		return new EndevorStatus(IStatus.OK, Messages.DeleteElementJob_DeleteElement,
				Messages.DeleteElementJob_DeleteElement + Messages.Ended, response);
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

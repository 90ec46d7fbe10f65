package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.beans.ElementJsonBean;
import com.ca.endevor.ui.UIPlugin;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Adds or updates one element: the multipart form (content and add choices) is sent to the
 * element named in the options, at the location and entry stage of the options. The version and
 * level the element has after the add are kept for getVvllForElement(). A server error returns
 * ERROR, a cancel CANCEL.
 */
public class AddElementJob extends Job {

	private final FormDataMultiPart form;
	private final AddActionOptions options;
	private final Connection conn;

	private String vvllForElement;

	public AddElementJob(String name, FormDataMultiPart form, AddActionOptions options, Connection conn) {
		super(name);
		this.form = form;
		this.options = options;
		this.conn = conn;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String action = Messages.AddElementJob_AddElement + " " + options.getElementName(); //$NON-NLS-1$
		vvllForElement = null;
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + action); //$NON-NLS-1$ //$NON-NLS-2$
			EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client =
					EndevorRestManager.getInstance().eleAPIResource(conn, options.getEnvironment(), options.getStage(),
							options.getSystem(), options.getSubsystem(), options.getType());
			if (client == null) {
				return new EndevorStatus(IStatus.ERROR, Messages.AddElementJob_AddElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			String resultJSON;
			try {
				resultJSON = client.element(options.getElementName()).putMultipartAsJson(form, String.class, monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String errorJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				response = new ProcessedActionResponse(errorJSON);
				EndevorRestManager.logResult(response, conn.getConnectionName(), action, e);
				return new EndevorStatus(IStatus.ERROR, Messages.AddElementJob_AddElement,
						Messages.AddElementJob_AddElement + Messages.Failed, response);
			}
			if (resultJSON == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, Messages.AddElementJob_AddElement,
							Messages.AddElementJob_AddElement + Messages.Canceled);
				}
				EndevorRestManager.logResult(null, conn.getConnectionName(), action, null);
				return new EndevorStatus(IStatus.ERROR, Messages.AddElementJob_AddElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(resultJSON);
			// The answer holds the element as it is after the add.
			List<ElementJsonBean> added = response.getProcessedData(ElementJsonBean.class);
			if (added != null && !added.isEmpty()) {
				vvllForElement = added.get(0).getElmVVLL();
			}
		} catch (Exception e) {
			EndevorRestManager.logResult(conn.getConnectionName(), action, e);
			return new EndevorStatus(IStatus.ERROR, Messages.AddElementJob_AddElement,
					Messages.AddElementJob_AddElement + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, conn.getConnectionName(), action, null);
		return new EndevorStatus(IStatus.OK, Messages.AddElementJob_AddElement,
				Messages.AddElementJob_AddElement + Messages.Ended, response);
	}

	/**
	 * @return the version and level of the element after the add, e.g. "0101"; null until an add
	 *         succeeded
	 */
	public String getVvllForElement() {
		return vvllForElement;
	}

	@Override
	protected void canceling() {
		super.canceling();
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.AddElementJob_AddElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

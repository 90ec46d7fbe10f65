package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.SignIOActionOptions;
import com.ca.endevor.jobs.IElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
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
 * Signs one element in at its location with the CCID, comment and override-signout of the options;
 * when the options name a user, the element is signed out to that user. A server error returns
 * ERROR, a cancel CANCEL.
 */
public class SigninElementJob extends Job implements IElementJob {

	private final Connection conn;
	private final Element element;
	private final SignIOActionOptions options;

	public SigninElementJob(Connection conn, Element element, SignIOActionOptions options) {
		super(Messages.SigninElementJob_SigninElement + " " + element.getFullName()); //$NON-NLS-1$
		this.conn = conn;
		this.element = element;
		this.options = options;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String action = Messages.SigninElementJob_SigninElement + " " + element.getFullName(); //$NON-NLS-1$
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + action); //$NON-NLS-1$ //$NON-NLS-2$
			EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client =
					EndevorRestManager.getInstance().eleAPIResource(conn, element.getEnvironment().getName(),
							element.getStage().getSequenceNumberAsString(), element.getSystem().getName(),
							element.getSubsystem().getName(), element.getTypeName());
			if (client == null) {
				return new EndevorStatus(IStatus.ERROR, Messages.SigninElementJob_SigninElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			String signoutTo = options.getSignoutTo();
			String resultJSON;
			try {
				resultJSON = client.element(element.getName()).signinAsJson(options.getCcid(), options.getComment(),
						options.getOverrideSignoutAsQuery(), signoutTo == null || signoutTo.isEmpty() ? null : signoutTo, String.class,
						monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String errorJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				response = new ProcessedActionResponse(errorJSON);
				EndevorRestManager.logResult(response, conn.getConnectionName(), action, e);
				return new EndevorStatus(IStatus.ERROR, Messages.SigninElementJob_SigninElement,
						Messages.SigninElementJob_SigninElement + Messages.Failed, response);
			}
			if (resultJSON == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, Messages.SigninElementJob_SigninElement,
							Messages.SigninElementJob_SigninElement + Messages.Canceled);
				}
				EndevorRestManager.logResult(null, conn.getConnectionName(), action, null);
				return new EndevorStatus(IStatus.ERROR, Messages.SigninElementJob_SigninElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(resultJSON);
		} catch (Exception e) {
			EndevorRestManager.logResult(conn.getConnectionName(), action, e);
			return new EndevorStatus(IStatus.ERROR, Messages.SigninElementJob_SigninElement,
					Messages.SigninElementJob_SigninElement + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, conn.getConnectionName(), action, null);
		return new EndevorStatus(IStatus.OK, Messages.SigninElementJob_SigninElement,
				Messages.SigninElementJob_SigninElement + Messages.Ended, response);
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	protected void canceling() {
		super.canceling();
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.SigninElementJob_SigninElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

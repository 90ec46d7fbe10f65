package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.GenerateActionOptions;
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
 * Generates one element at its location with the CCID, comment, override-signout, in-place,
 * no-source and processor-group choices of the options. A server error returns ERROR, a cancel
 * CANCEL.
 */
public class GenerateElementJob extends Job implements IElementJob {

	private final Connection conn;
	private final Element element;
	private final GenerateActionOptions options;

	public GenerateElementJob(Connection conn, Element element, GenerateActionOptions options) {
		super(Messages.GenerateElementJob_GenerateElement + " " + element.getFullName()); //$NON-NLS-1$
		this.conn = conn;
		this.element = element;
		this.options = options;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String action = Messages.GenerateElementJob_GenerateElement + " " + element.getFullName(); //$NON-NLS-1$
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + action); //$NON-NLS-1$ //$NON-NLS-2$
			EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client =
					EndevorRestManager.getInstance().eleAPIResource(conn, element.getEnvironment().getName(),
							element.getStage().getSequenceNumberAsString(), element.getSystem().getName(),
							element.getSubsystem().getName(), element.getTypeName());
			if (client == null) {
				return new EndevorStatus(IStatus.ERROR, Messages.GenerateElementJob_GenerateElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			String procGroup = options.getProcGroup();
			String resultJSON;
			try {
				resultJSON = client.element(element.getName()).generateAsJson(options.getCcid(), options.getComment(),
						options.getOverrideSignoutAsQuery(), yesNo(options.isGenerateInPlace()), yesNo(options.isGenerateNoSource()),
						procGroup == null || procGroup.isEmpty() ? null : procGroup, String.class, monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String errorJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				response = new ProcessedActionResponse(errorJSON);
				EndevorRestManager.logResult(response, conn.getConnectionName(), action, e);
				return new EndevorStatus(IStatus.ERROR, Messages.GenerateElementJob_GenerateElement,
						Messages.GenerateElementJob_GenerateElement + Messages.Failed, response);
			}
			if (resultJSON == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, Messages.GenerateElementJob_GenerateElement,
							Messages.GenerateElementJob_GenerateElement + Messages.Canceled);
				}
				EndevorRestManager.logResult(null, conn.getConnectionName(), action, null);
				return new EndevorStatus(IStatus.ERROR, Messages.GenerateElementJob_GenerateElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(resultJSON);
		} catch (Exception e) {
			EndevorRestManager.logResult(conn.getConnectionName(), action, e);
			return new EndevorStatus(IStatus.ERROR, Messages.GenerateElementJob_GenerateElement,
					Messages.GenerateElementJob_GenerateElement + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, conn.getConnectionName(), action, null);
		return new EndevorStatus(IStatus.OK, Messages.GenerateElementJob_GenerateElement,
				Messages.GenerateElementJob_GenerateElement + Messages.Ended, response);
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	protected void canceling() {
		super.canceling();
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.GenerateElementJob_GenerateElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String yesNo(boolean value) {
		return value ? "yes" : "no"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

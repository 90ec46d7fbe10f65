package com.ca.endevor.jobs.elements;

import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.UIPlugin;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * The JSON call of one element action (delete, generate, sign in) turned into the status its callers
 * test: OK with the response, ERROR with the parsed error body or the exception, ERROR "no server"
 * without a client or an answer, CANCEL when the monitor was cancelled.
 */
final class ElementActionCall {

	/** The request on the element resource of the location; answers the JSON text or null. */
	interface Call {
		String run(EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client)
				throws Exception;
	}

	/** The element resource of the location; null when it could not be built. */
	interface Client {
		EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle get() throws Exception;
	}

	private ElementActionCall() {
	}

	/**
	 * @param label the action's name in the status, e.g. Messages.GenerateElementJob_GenerateElement
	 * @param action the logged text: the label and the element
	 * @param onSuccess run after a successful answer, before the status is built
	 */
	static EndevorStatus run(String connName, String label, String action, IProgressMonitor monitor, Client client,
			Call call, Runnable onSuccess) {
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + connName + "] - " + action); //$NON-NLS-1$ //$NON-NLS-2$
			EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle resource = client.get();
			if (resource == null) {
				return new EndevorStatus(IStatus.ERROR, label, UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			String resultJSON;
			try {
				resultJSON = call.run(resource);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String errorJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				response = new ProcessedActionResponse(errorJSON);
				EndevorRestManager.logResult(response, connName, action, e);
				return new EndevorStatus(IStatus.ERROR, label, label + Messages.Failed, response);
			}
			if (resultJSON == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, label, label + Messages.Canceled);
				}
				EndevorRestManager.logResult(null, connName, action, null);
				return new EndevorStatus(IStatus.ERROR, label, UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(resultJSON);
			onSuccess.run();
		} catch (Exception e) {
			EndevorRestManager.logResult(connName, action, e);
			return new EndevorStatus(IStatus.ERROR, label, label + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, connName, action, null);
		return new EndevorStatus(IStatus.OK, label, label + Messages.Ended, response);
	}
}

package com.ca.endevor.jobs;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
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
 * Submits one SCL statement of a category (e.g. "element") and keeps its output as an instance of
 * the output type (InputStream or String), e.g. PRINT MEMBER 'M' FROM DSNAME 'D' TO LOCALFILE .
 * A failure returns ERROR and leaves the output null.
 */
public class SubmitSCLJob<T> extends Job {

	private final Connection conn;
	private final String scl;
	private final String category;
	private final Class<T> outputType;

	private T output;

	/**
	 * @param jobName
	 *            name of the job, null for the default name
	 */
	public SubmitSCLJob(Connection conn, String scl, String category, String jobName, Class<T> outputType) {
		super(jobName != null ? jobName : Messages.SubmitSCLJob_SubmitSCL);
		this.conn = conn;
		this.scl = scl;
		this.category = category;
		this.outputType = outputType;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		output = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.SubmitSCLJob_SubmitSCL + " " + scl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			EndevorServiceRest.DatasourceScl client = EndevorRestManager.getInstance().sclAPIResource(conn);
			if (client == null) {
				return new EndevorStatus(IStatus.ERROR, Messages.SubmitSCLJob_SubmitSCL, UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			try {
				output = client.postTextPlain(scl, category, outputType, monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String resultJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				ProcessedActionResponse response = new ProcessedActionResponse(resultJSON);
				EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.SubmitSCLJob_SubmitSCL, e);
				return new EndevorStatus(IStatus.ERROR, Messages.SubmitSCLJob_SubmitSCL, Messages.SubmitSCLJob_Failed,
						response);
			}
			if (output == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, Messages.SubmitSCLJob_SubmitSCL,
							Messages.SubmitSCLJob_Canceled);
				}
				EndevorRestManager.logResult(null, conn.getConnectionName(), Messages.SubmitSCLJob_SubmitSCL, null);
				return new EndevorStatus(IStatus.ERROR, Messages.SubmitSCLJob_SubmitSCL, UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
		} catch (Exception e) {
			EndevorRestManager.logResult(conn.getConnectionName(), Messages.SubmitSCLJob_SubmitSCL, e);
			return new EndevorStatus(IStatus.ERROR, Messages.SubmitSCLJob_SubmitSCL, Messages.SubmitSCLJob_Failed, e);
		}
		return new EndevorStatus(IStatus.OK, Messages.SubmitSCLJob_SubmitSCL, Messages.SubmitSCLJob_Ended);
	}

	/**
	 * @return the output of the SCL, null until run() succeeded
	 */
	public T getOutput() {
		return output;
	}
}

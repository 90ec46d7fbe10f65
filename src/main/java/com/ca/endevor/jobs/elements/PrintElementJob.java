/*
 * Prints one element from the element resource of its location and keeps two results for callers
 * that read them after the job ends: the printed text as a buffered stream and a return code.
 * run() first resets both, builds the client, then sends printAsText and maps the outcome: an
 * error answer gives ERROR with the server's code, a null stream gives CANCEL or ERROR "no
 * server", any other exception gives ERROR, and a stream gives OK with code 0.
 */
package com.ca.endevor.jobs.elements;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.UIPlugin;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Prints one element as text: 1 browse, 2 listing, 3 master, 4 history, 5 changes, 6 summary, 7
 * components, 8 component history, 9 component changes, 10 component summary. With needVVLL the
 * version and level of the element itself are printed, otherwise its current level.
 */
public class PrintElementJob extends Job {

	private final Connection conn;
	private final BaseElement element;
	private final int printType;
	/**
	 * When true, the element's own version and level go with the request; when false, both are
	 * sent as null.
	 */
	private final boolean needVVLL;

	private BufferedInputStream bufferedResultStream;
	/**
	 * Stays -1 until the server answered.
	 */
	private int returnCode = -1;

	public PrintElementJob(Connection conn, BaseElement element, int printType, boolean needVVLL) {
		super(Messages.PrintElementJob_PrintElement + " " + element.getName()); //$NON-NLS-1$
		this.conn = conn;
		this.element = element;
		this.printType = printType;
		this.needVVLL = needVVLL;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		String action = Messages.PrintElementJob_PrintElement + " " + element.getName(); //$NON-NLS-1$
		// Both results are reset so a second run never shows the stream or code of an earlier run.
		bufferedResultStream = null;
		returnCode = -1;
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + action); //$NON-NLS-1$ //$NON-NLS-2$
			EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client =
					EndevorRestManager.getInstance().eleAPIResource(conn, element.getEnvironment().getName(),
							element.getStage().getSequenceNumberAsString(), element.getSystem().getName(),
							element.getSubsystem().getName(), element.getTypeName());
			if (client == null) {
				return new EndevorStatus(IStatus.ERROR, Messages.PrintElementJob_PrintElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			InputStream resultStream;
			try {
				// printType goes to the server unchanged; the values 1 to 10 are not checked here.
				resultStream = client.element(element.getName()).printAsText(printType, needVVLL ? element.getVersion() : null,
						needVVLL ? element.getLevel() : null, InputStream.class, monitor);
			} catch (WebApplicationException e) {
				Response errorResponse = e.getResponse();
				String errorJSON = errorResponse.hasEntity() ? errorResponse.readEntity(String.class) : null;
				response = new ProcessedActionResponse(errorJSON);
				// An error answer without a return code still counts as a failure.
				returnCode = response.getIntReturnCode() != 0 ? response.getIntReturnCode() : -1;
				EndevorRestManager.logResult(response, conn.getConnectionName(), action, e);
				return new EndevorStatus(IStatus.ERROR, Messages.PrintElementJob_PrintElement,
						Messages.PrintElementJob_PrintElement + Messages.Failed, response);
			}
			// A null stream with a cancelled monitor is a cancel; otherwise there was no answer,
			// and returnCode stays -1.
			if (resultStream == null) {
				if (monitor.isCanceled()) {
					return new EndevorStatus(IStatus.CANCEL, Messages.PrintElementJob_PrintElement,
							Messages.PrintElementJob_PrintElement + Messages.Canceled);
				}
				EndevorRestManager.logResult(null, conn.getConnectionName(), action, null);
				return new EndevorStatus(IStatus.ERROR, Messages.PrintElementJob_PrintElement,
						UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			// The stream is only wrapped here, not read or closed; the caller of getStream()
			// consumes it.
			bufferedResultStream = new BufferedInputStream(resultStream);
			// The print answer carries no JSON, so an empty response stands for the log entry and
			// the OK status.
			response = new ProcessedActionResponse();
			returnCode = 0;
		} catch (Exception e) {
			// A failure to build the client or any other exception keeps returnCode at -1 and the
			// stream null.
			EndevorRestManager.logResult(conn.getConnectionName(), action, e);
			return new EndevorStatus(IStatus.ERROR, Messages.PrintElementJob_PrintElement,
					Messages.PrintElementJob_PrintElement + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, conn.getConnectionName(), action, null);
		return new EndevorStatus(IStatus.OK, Messages.PrintElementJob_PrintElement,
				Messages.PrintElementJob_PrintElement + Messages.Ended, response);
	}

	/**
	 * @return the printed text, null until run() succeeded
	 */
	public BufferedInputStream getStream() {
		return bufferedResultStream;
	}

	/**
	 * @return the return code of the print: 0 for printed text, the server's code for an error
	 *         answer, -1 when there was no answer
	 */
	public int getReturnCode() {
		return returnCode;
	}

	@Override
	protected void canceling() {
		super.canceling();
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.PrintElementJob_PrintElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

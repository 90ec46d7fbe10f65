/*
 * Retrieves one element's content over REST as a job. The content comes back either as a byte
 * stream kept for getStream or, when the options give a data set or USS path, as a JSON reply. The
 * entity constructor fixes the client, name, version and level from a BaseElement or Component.
 * run uses these with the options and stores the parsed reply in response for getReturnCode.
 * canceling sets the shared status field, which run checks after the request returns.
 */
package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.EndevorModelEntity;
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

public class RetrieveElementJob extends Job {

	private Connection conn;
	private EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client;
	private String name;
	private String version;
	private String level;
	private RetrieveActionOptions options;

	/**
	 * Set only by a run with no data set or USS target; getStream returns the buffered wrapper.
	 */
	private InputStream resultStream;
	private BufferedInputStream bufferedResultStream;
	private ProcessedActionResponse response;

	/**
	 * Severity of the no-reply status; canceling changes it to CANCEL.
	 */
	private int status = IStatus.INFO;

	public RetrieveElementJob(Connection conn, EndevorModelEntity entity, RetrieveActionOptions options) {
		this(conn, options);

		client = null;
		BaseElement e;
		Component c;
		// Both checks run. If the entity matches neither, client stays null, which the assert
		// catches only when assertions are enabled; run then ends in its general catch with ERROR.
		if (entity instanceof BaseElement) {
			e = (BaseElement) entity;
			name = e.getName();
			client = EndevorRestManager.getInstance().eleAPIResource(conn, e.getEnvironment().getName(),
					e.getStage().getSequenceNumberAsString(), e.getSystem().getName(), e.getSubsystem().getName(), e.getTypeName());
			version = e.getVersion();
			level = e.getLevel();
		}
		if (entity instanceof Component) {
			c = (Component) entity;
			name = c.getElement();
			client = EndevorRestManager.getInstance().eleAPIResource(conn, c.getEnv(), c.getStg(), c.getSystem(), c.getSubsystem(),
					c.getType());
			version = c.getVersion();
			level = c.getLevel();
		}
		assert client != null;
		setName(Messages.RetrieveElementJob_RetrieveElement + " " + name); //$NON-NLS-1$
	}

	/**
	 * Sets only connection, options and priority; client and name come from the entity
	 * constructor.
	 */
	public RetrieveElementJob(Connection conn, RetrieveActionOptions options) {
		super(""); //$NON-NLS-1$
		this.conn = conn;
		this.options = options;
		setPriority(Job.INTERACTIVE);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		response = null;
		String resultJSON = ""; //$NON-NLS-1$
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.RetrieveElementJob_RetrieveElement + " " + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

			try {
				String dsn = options.getDsn();
				String uss = options.getUssPath();
				String member = null;
				String ussFile = null;

				// A data set wins over a USS path, so with both set the name goes only into
				// member; with neither, the content is streamed back.
				if (dsn != null && !dsn.isEmpty()) {
					member = name;
				} else if (uss != null && !uss.isEmpty()) {
					ussFile = name;
				}

				if (member == null && ussFile == null) {
					resultStream = client.element(name)
							.getAsOctetStream(null, null, null, null, options.getOverrideSignoutAsQuery(),
							options.getNoSignoutAsQuery(), options.getCcid(), options.getComment(), version, level, null,
							null, null, null, null, null, null, InputStream.class, monitor);
					// The stream is wrapped here, not read, so whoever calls getStream consumes
					// it.
					bufferedResultStream = new BufferedInputStream(resultStream);
				} else {
					resultJSON = client.element(name)
							.getAsOctetStream(dsn, member, uss, ussFile, options.getOverrideSignoutAsQuery(),
									options.getNoSignoutAsQuery(), options.getCcid(), options.getComment(), version, level,
									null, options.getReplaceMemberAsQuery(), null, null, null, null, null, String.class,
									monitor);
				}
				// check cancel
				if (status == IStatus.CANCEL) {
					// A cancel requested during the request wins over whatever came back; a
					// streamed result stays set.
					return new EndevorStatus(status, Messages.RetrieveElementJob_ElementRetrieve,
							Messages.RetrieveElementJob_ElementRetrieve + Messages.Canceled);
				}
				// resultJSON is null only when a target was given and no string came back; the
				// streaming path leaves it as "", which yields an empty ProcessedActionResponse.
				if (resultJSON == null) {
					EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.RetrieveElementJob_ElementRetrieve + " " + name,
							null);//$NON-NLS-1$
					return new EndevorStatus(status, Messages.RetrieveElementJob_ElementRetrieve,
							UIPlugin.bind("PackageViewController.NoServer")); ///$NON-NLS-1$
				} else {
					if (resultJSON != null && !resultJSON.isEmpty()) {
						response = new ProcessedActionResponse(resultJSON);
					} else {
						response = new ProcessedActionResponse();
					}
				}
			} catch (WebApplicationException e) {
				// An error status fails the retrieve; without a body there is no response.
				Response errorResponse = e.getResponse();
				if (errorResponse.hasEntity()) {
					resultJSON = errorResponse.readEntity(String.class);
					response = new ProcessedActionResponse(resultJSON);
				}
				EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.RetrieveElementJob_RetrieveElement + " " + name,
						e);//$NON-NLS-1$
				// HTTP errors always report ERROR, with or without a parsed body.
				return new EndevorStatus(IStatus.ERROR, Messages.RetrieveElementJob_ElementRetrieve,
						Messages.RetrieveElementJob_ElementRetrieve + Messages.Ended, response);
			}

		} catch (Exception e) {
			// Any other exception, including one from a null client, is logged and ends the job
			// with ERROR.
			EndevorRestManager.logResult(conn.getConnectionName(), Messages.RetrieveElementJob_RetrieveElement + " ", e);//$NON-NLS-1$
			return new EndevorStatus(IStatus.ERROR, Messages.RetrieveElementJob_ElementRetrieve,
					Messages.RetrieveElementJob_ElementRetrieve + Messages.Failed, e);
		}
		EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.RetrieveElementJob_RetrieveElement + " " + name, null);//$NON-NLS-1$
		return new EndevorStatus(IStatus.OK, Messages.RetrieveElementJob_ElementRetrieve,
				Messages.RetrieveElementJob_ElementRetrieve + Messages.Ended, response);
	}

	/**
	 * Null unless a run without a data set or USS target has received a stream.
	 */
	public InputStream getStream() {
		return bufferedResultStream;
	}

	public final int getReturnCode() {
		// Needs a response: before run, or after an HTTP error without a body, response is null
		// and this throws.
		return response.getIntReturnCode();
	}

	@Override
	protected void canceling() {
		super.canceling();
		// Only flags the cancel, for run to see after the request returns; the request in progress
		// is not interrupted here.
		status = IStatus.CANCEL;
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.RetrieveElementJob_RetrieveElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

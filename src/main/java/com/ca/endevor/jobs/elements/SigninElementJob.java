package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.SignIOActionOptions;
import com.ca.endevor.jobs.IElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;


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
		String signoutTo = options.getSignoutTo();
		return ElementActionCall.run(conn.getConnectionName(), Messages.SigninElementJob_SigninElement,
				Messages.SigninElementJob_SigninElement + " " + element.getFullName(), monitor, //$NON-NLS-1$
				() -> EndevorRestManager.getInstance().eleAPIResource(conn, element.getEnvironment().getName(),
						element.getStage().getSequenceNumberAsString(), element.getSystem().getName(),
						element.getSubsystem().getName(), element.getTypeName()),
				client -> client.element(element.getName()).signinAsJson(options.getCcid(), options.getComment(),
						options.getOverrideSignoutAsQuery(), signoutTo == null || signoutTo.isEmpty() ? null : signoutTo, String.class,
						monitor),
				() -> { });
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

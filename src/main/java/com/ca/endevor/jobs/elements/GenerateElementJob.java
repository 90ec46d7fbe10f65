/*
 * Generates one element by handing three lambdas to ElementActionCall.run: one builds the element
 * resource from the element's environment, stage number, system, subsystem and type, one sends the
 * generate request with the option values, and one does nothing on success. The status that helper
 * builds is returned as is, so the OK, ERROR and CANCEL cases are the shared ones, and
 * getElement() lets IElementJob users tell which element the job works on.
 */
package com.ca.endevor.jobs.elements;

import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.jobs.IElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;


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
		// The processor group is read once, and an empty group is passed as null, the same as no
		// group.
		String procGroup = options.getProcGroup();
		return ElementActionCall.run(conn.getConnectionName(), Messages.GenerateElementJob_GenerateElement,
				Messages.GenerateElementJob_GenerateElement + " " + element.getFullName(), monitor, //$NON-NLS-1$
				() -> EndevorRestManager.getInstance().eleAPIResource(conn, element.getEnvironment().getName(),
						element.getStage().getSequenceNumberAsString(), element.getSystem().getName(),
						element.getSubsystem().getName(), element.getTypeName()),
				client -> client.element(element.getName()).generateAsJson(options.getCcid(), options.getComment(),
						options.getOverrideSignoutAsQuery(), yesNo(options.isGenerateInPlace()), yesNo(options.isGenerateNoSource()),
						procGroup == null || procGroup.isEmpty() ? null : procGroup, String.class, monitor),
				() -> { });
	}

	@Override
	public Element getElement() {
		return element;
	}

	@Override
	protected void canceling() {
		super.canceling();
		// Only logs the cancel; the helper turns a null answer on a cancelled monitor into a
		// CANCEL status.
		UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.GenerateElementJob_GenerateElement + Messages.HasBeenCancelled); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Turns the boolean options into the text flags the generate call takes, e.g.
	 * isGenerateInPlace() true gives "yes", false gives "no".
	 */
	private static String yesNo(boolean value) {
		return value ? "yes" : "no"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

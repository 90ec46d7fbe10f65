package com.ca.endevor.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * A message dialog over the active shell. open() returns the index of the pressed button;
 * closing the window (e.g. with Escape) counts as the last button, i.e. No or Cancel.
 */
public class BasicMessageDialog extends MessageDialog {

	private final boolean resizable;

	/**
	 * A Yes/No question: Yes returns 0 (OK), No returns 1 (CANCEL).
	 * 
	 * @param kind MessageDialog image type, e.g. MessageDialog.QUESTION or MessageDialog.ERROR
	 *            (SWT.ICON_ERROR has the same value)
	 * @param title the title
	 * @param message the message
	 * @param resizable whether the dialog can be resized
	 */
	public BasicMessageDialog(int kind, String title, String message, boolean resizable) {
		super(Display.getDefault().getActiveShell(), title, null, message, kind,
				new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0);
		this.resizable = resizable;
	}

	/**
	 * A dialog with its own buttons, as MessageDialog without the shell.
	 */
	public BasicMessageDialog(String title, Image titleImage, String message, int imageType,
			String[] buttonLabels, int defaultIndex) {
		super(Display.getDefault().getActiveShell(), title, titleImage, message, imageType, buttonLabels,
				defaultIndex);
		this.resizable = false;
	}

	@Override
	protected boolean isResizable() {
		return resizable;
	}

	@Override
	protected void handleShellCloseEvent() {
		super.handleShellCloseEvent();
		setReturnCode(getButtonLabels().length - 1);
	}
}

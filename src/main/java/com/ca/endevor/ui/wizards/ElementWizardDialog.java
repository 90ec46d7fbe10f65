package com.ca.endevor.ui.wizards;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;

/**
 * Wizard dialog of the add wizard. With several elements it has a "Cancel All" button that
 * returns CANCEL_ALL (21), so the remaining elements are skipped too; Cancel skips only the
 * current one.
 */
public class ElementWizardDialog extends WizardDialog {

	/** Return code of "Cancel All". */
	public static final int CANCEL_ALL = 21;

	private final boolean multipleElements;

	public ElementWizardDialog(Shell parentShell, IWizard wizard, boolean multipleElements) {
		super(parentShell, wizard);
		this.multipleElements = multipleElements;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		if (multipleElements) {
			createButton(parent, CANCEL_ALL, Messages.ElementWizardDialog_CancelAll, false);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == CANCEL_ALL) {
			setReturnCode(CANCEL_ALL);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}
}

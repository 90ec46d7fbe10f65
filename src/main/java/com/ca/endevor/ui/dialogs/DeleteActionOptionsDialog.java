package com.ca.endevor.ui.dialogs;

import com.ca.endevor.element.actionopts.DeleteActionOptions;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Options of a delete, shown once for all selected elements. Returns OK, CANCEL or 10 when
 * "Overwrite Package" replaces the context package instead of appending to it.
 */
public class DeleteActionOptionsDialog extends ActionOptionsDialog {

	private final DeleteActionOptions options;

	/**
	 * @param contextPackage the package the delete SCL goes to, "" for a direct delete
	 */
	public DeleteActionOptionsDialog(Shell parentShell, DeleteActionOptions options, boolean multipleElements,
			String contextPackage) {
		super(parentShell, options, multipleElements, contextPackage, false, true);
		this.options = options;
	}

	@Override
	protected String getDialogTitle() {
		return Messages.DeleteActionOptionsDialog_Title;
	}

	@Override
	protected void createOptionControls(Composite composite) {
		// CCID, comment and override signout are all a delete has.
	}

	@Override
	protected void storeOptions(boolean overwritePackage) {
		// OK appends to the package, "Overwrite Package" replaces it.
		options.setAppend(!overwritePackage);
	}
}

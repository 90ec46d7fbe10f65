package com.ca.endevor.ui.dialogs;

import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.model.entities.Element;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Options of a retrieve to the mainframe: the target data set (the element name is the member)
 * or USS path, and the retrieve choices. Returns OK or CANCEL.
 */
public class RetrieveActionOptionsDialog extends ActionOptionsDialog {

	private final RetrieveActionOptions options;
	private Text textDsn;
	private Text textUssPath;
	private Button btnReplaceMember;
	private Button btnNoSignout;

	public RetrieveActionOptionsDialog(Shell parentShell, Element element, RetrieveActionOptions options,
			boolean multipleElements) {
		super(parentShell, options, multipleElements, "", false, true); //$NON-NLS-1$
		this.options = options;
		this.element = element;
	}

	/**
	 * Sets the element to retrieve, shown in the dialog.
	 */
	public void setElement(Element element) {
		this.element = element;
	}

	@Override
	protected String getDialogTitle() {
		return Messages.RetrieveActionOptionsDialog_Title;
	}

	@Override
	protected void createOptionControls(Composite composite) {
		textDsn = createText(composite, Messages.RetrieveActionOptionsDialog_Dsn, options.getDsn());
		textDsn.setTextLimit(44);
		textDsn.addListener(SWT.Verify, upperCase);
		textUssPath = createText(composite, Messages.RetrieveActionOptionsDialog_UssPath, options.getUssPath());
		btnReplaceMember = createCheck(composite, Messages.RetrieveActionOptionsDialog_ReplaceMember,
				options.isReplaceMember());
		btnNoSignout = createCheck(composite, Messages.RetrieveActionOptionsDialog_NoSignout, options.isNoSignout());
	}

	@Override
	protected String validateOptions() {
		if (textDsn.getText().trim().isEmpty() && textUssPath.getText().trim().isEmpty()) {
			return Messages.RetrieveActionOptionsDialog_TargetMissing;
		}
		return ""; //$NON-NLS-1$
	}

	@Override
	protected void storeOptions(boolean overwritePackage) {
		// An empty field means no target of that kind.
		String dsn = textDsn.getText().trim();
		String ussPath = textUssPath.getText().trim();
		options.setDsn(dsn.isEmpty() ? null : dsn);
		options.setUssPath(ussPath.isEmpty() ? null : ussPath);
		options.setReplaceMember(btnReplaceMember.getSelection());
		options.setNoSignout(btnNoSignout.getSelection());
	}
}

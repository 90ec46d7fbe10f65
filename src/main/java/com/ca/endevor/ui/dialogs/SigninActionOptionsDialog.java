package com.ca.endevor.ui.dialogs;

import com.ca.endevor.element.actionopts.SignIOActionOptions;
import com.ca.endevor.model.entities.Element;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Options of a sign-in, shown for each element. With several elements "Cancel All" (6) stops the
 * rest, while Cancel skips only this element.
 */
public class SigninActionOptionsDialog extends ActionOptionsDialog {

	private final SignIOActionOptions options;
	private Text textSignoutTo;

	public SigninActionOptionsDialog(Shell parentShell, SignIOActionOptions options, boolean multipleElements) {
		super(parentShell, options, multipleElements, "", true, false); //$NON-NLS-1$
		this.options = options;
	}

	/**
	 * Sets the element to sign in, shown in the dialog.
	 */
	public void setElement(Element element) {
		this.element = element;
	}

	@Override
	protected String getDialogTitle() {
		return Messages.SigninActionOptionsDialog_Title;
	}

	@Override
	protected void createOptionControls(Composite composite) {
		textSignoutTo = createText(composite, Messages.SigninActionOptionsDialog_SignoutTo, options.getSignoutTo());
		textSignoutTo.setTextLimit(8);
		textSignoutTo.addListener(SWT.Verify, upperCase);
	}

	@Override
	protected void storeOptions(boolean overwritePackage) {
		options.setSignoutTo(textSignoutTo.getText().trim());
	}
}

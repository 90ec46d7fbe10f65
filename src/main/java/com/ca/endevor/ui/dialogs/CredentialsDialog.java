/*
 * Collects a user ID and password for one connection in a two-column title-area dialog.
 * createDialogArea fills the user field from the connection and leaves the password field empty,
 * and okPressed writes both fields back into the connection before the dialog closes with OK.
 * Cancel writes nothing. The connection's name appears in the window title, the title area and the
 * message.
 */
package com.ca.endevor.ui.dialogs;

import com.ca.endevor.model.Connection;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the user ID and password of a connection. OK stores both in the connection; Cancel
 * leaves it unchanged.
 */
public class CredentialsDialog extends TitleAreaDialog {

	private final Connection connection;
	private Text textUser;
	private Text textPassword;

	public CredentialsDialog(Shell parentShell, Connection connection) {
		super(parentShell);
		this.connection = connection;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(NLS.bind(Messages.CredentialsDialog_Title, connection.getConnectionName()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(NLS.bind(Messages.CredentialsDialog_Title, connection.getConnectionName()));
		setMessage(NLS.bind(Messages.CredentialsDialog_Message, connection.getConnectionName()));

		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(composite, SWT.NONE).setText(Messages.CredentialsDialog_User);
		textUser = new Text(composite, SWT.BORDER);
		textUser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// valueOf turns a null user name into an empty field, so the focus check below treats it
		// as unknown.
		textUser.setText(valueOf(connection.getUserName()));

		new Label(composite, SWT.NONE).setText(Messages.CredentialsDialog_Password);
		textPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		textPassword.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// With a user already known only the password is missing, so the cursor starts there.
		if (textUser.getText().isEmpty()) {
			textUser.setFocus();
		} else {
			textPassword.setFocus();
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// The user ID is trimmed, but the password is stored exactly as typed.
		connection.setUserName(textUser.getText().trim());
		connection.setUserPassword(textPassword.getText());
		// Both fields are read before super.okPressed, because that call sets OK and closes the
		// dialog, which disposes the Text widgets.
		super.okPressed();
	}

	private static String valueOf(String text) {
		return (text == null) ? "" : text; //$NON-NLS-1$
	}
}

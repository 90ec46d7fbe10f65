/*
 * Collects the details of a new repository connection in a dialog, validates them on each edit,
 * hands the built Connection to RepositoryController and refreshes the repository view for it.
 * execute opens the nested ConnectionDialog. The dialog creates the Connection in okPressed just
 * before closing, so getConnection is null unless OK was pressed. Validation runs from the modify
 * listener of each text field, plus once after the buttons exist.
 */
package com.ca.endevor.commands;

import com.ca.endevor.model.Configuration;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of the command "com.ca.endevor.ui.newConnectionCommand": asks for the connection
 * details, adds the connection to the repository and loads its inventory.
 */
public class NewConnectionHandler extends AbstractHandler {

	/**
	 * Enabled and disabled by UIPlugin.enableNewConnectionHandler / disableNewConnectionHandler.
	 * 
	 * @param state
	 *            the new enablement
	 */
	public void setEnableState(final boolean state) {
		// Goes through setBaseEnabled so that the enablement change is reported to the command
		// framework.
		setBaseEnabled(state);
	}

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		// The event may carry no active shell; the display's active shell is used instead, and
		// that may still be null.
		Shell shell = HandlerUtil.getActiveShell(event);
		if (shell == null) {
			shell = Display.getDefault().getActiveShell();
		}
		ConnectionDialog dialog = new ConnectionDialog(shell);
		// Cancel, or closing the dialog, adds nothing.
		if (dialog.open() != Window.OK) {
			return null;
		}
		// A return code of OK is only reached through okPressed, which sets the connection first,
		// so conn is not null here.
		Connection conn = dialog.getConnection();
		// true: the inventory (stages and subsystems) is loaded now by a job, which shows a failure
		// to the user. The view shows the new connection at once, before its inventory arrives.
		RepositoryController.getInstance().addConnection(conn, true);
		// Refreshes the view by the connection name so that the new node appears at once.
		RepositoryViewContentProvider.refresh(conn.getConnectionName());
		return null;
	}

	/**
	 * Dialog for name, host, port, protocol, configuration, user and password of a connection.
	 * OK stays disabled until the entries are valid.
	 */
	private static final class ConnectionDialog extends TitleAreaDialog {

		/**
		 * The widgets exist only after createDialogArea; validate relies on the OK button check to
		 * know they are there.
		 */
		private Text nameText;
		private Text hostText;
		private Text portText;
		private Combo protocolCombo;
		private Text configText;
		private Text userText;
		private Text passwordText;
		/**
		 * Set only by okPressed; it stays null when the dialog is cancelled.
		 */
		private Connection connection;

		ConnectionDialog(final Shell parentShell) {
			super(parentShell);
		}

		Connection getConnection() {
			return this.connection;
		}

		@Override
		protected void configureShell(final Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(Messages.NewConnectionHandler_Title);
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			setTitle(Messages.NewConnectionHandler_Title);
			setMessage(Messages.NewConnectionHandler_Message);
			Composite area = (Composite) super.createDialogArea(parent);
			Composite container = new Composite(area, SWT.NONE);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container.setLayout(new GridLayout(2, false));

			this.nameText = createText(container, Messages.NewConnectionHandler_Name, SWT.BORDER);
			this.hostText = createText(container, Messages.NewConnectionHandler_Host, SWT.BORDER);
			// setText fires the modify listener, but validate returns early because the OK button,
			// and the later fields, do not exist yet.
			this.hostText.setText("localhost"); //$NON-NLS-1$
			this.portText = createText(container, Messages.NewConnectionHandler_Port, SWT.BORDER);
			new Label(container, SWT.NONE).setText(Messages.NewConnectionHandler_Protocol);
			this.protocolCombo = new Combo(container, SWT.READ_ONLY);
			this.protocolCombo.setItems("http", "https"); //$NON-NLS-1$ //$NON-NLS-2$
			// Selecting the first item means getText in okPressed returns "http" unless the user
			// picks "https".
			this.protocolCombo.select(0);
			this.configText = createText(container, Messages.NewConnectionHandler_Configuration, SWT.BORDER);
			this.userText = createText(container, Messages.NewConnectionHandler_User, SWT.BORDER);
			this.passwordText = createText(container, Messages.NewConnectionHandler_Password,
					SWT.BORDER | SWT.PASSWORD);
			return area;
		}

		private Text createText(final Composite parent, final String label, final int style) {
			new Label(parent, SWT.NONE).setText(label);
			Text text = new Text(parent, style);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// A width of 40 average characters keeps each field readable whatever the dialog font.
			data.widthHint = convertWidthInCharsToPixels(40);
			text.setLayoutData(data);
			// Every edit revalidates all the fields, so the error message and the OK state follow
			// the current input.
			text.addModifyListener(e -> validate());
			return text;
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			super.createButtonsForButtonBar(parent);
			// Dialog creates the buttons after the dialog area, so this is the first validation
			// that runs. The name starts empty, so OK starts disabled with the missing-name
			// message shown.
			validate();
		}

		/**
		 * Shows the first problem as error message and enables OK only when there is none.
		 */
		private void validate() {
			// The guard covers the calls from the modify listeners made while the dialog is still
			// being built.
			if (getButton(IDialogConstants.OK_ID) == null) {
				return;
			}
			String error = null;
			// The checks stop at the first failure, in this order: name, duplicate name, host,
			// port, configuration. User and password are never checked.
			String name = this.nameText.getText().trim();
			if (name.isEmpty()) {
				error = Messages.NewConnectionHandler_NameMissing;
			} else if (RepositoryController.getInstance().getConnection(name) != null) {
				error = Messages.bind(Messages.NewConnectionHandler_NameExists, name);
			} else if (this.hostText.getText().trim().isEmpty()) {
				error = Messages.NewConnectionHandler_HostMissing;
			} else if (!isPort(this.portText.getText().trim())) {
				error = Messages.NewConnectionHandler_PortInvalid;
			} else if (this.configText.getText().trim().isEmpty()) {
				error = Messages.NewConnectionHandler_ConfigurationMissing;
			}
			setErrorMessage(error);
			getButton(IDialogConstants.OK_ID).setEnabled(error == null);
		}

		private static boolean isPort(final String value) {
			try {
				// For example, "8080" passes, while "0", "70000", "" and "80a" fail. "+80" also
				// parses, to 80.
				int port = Integer.parseInt(value);
				return port > 0 && port <= 65535;
			} catch (NumberFormatException e) {
				return false;
			}
		}

		@Override
		protected void okPressed() {
			// The values must be read here, before super.okPressed closes the dialog and its
			// widgets are disposed.
			Connection conn = new Connection();
			conn.setConnectionName(this.nameText.getText().trim());
			conn.setServerName(this.hostText.getText().trim());
			// The port is stored as the trimmed text that isPort has already accepted.
			conn.setPort(this.portText.getText().trim());
			conn.setProtocol(this.protocolCombo.getText());
			Configuration configuration = new Configuration();
			configuration.setName(this.configText.getText().trim());
			conn.setConfiguration(configuration);
			conn.setUserName(this.userText.getText().trim());
			// The password is taken as typed, without trimming, so leading or trailing spaces are
			// kept.
			conn.setUserPassword(this.passwordText.getText());
			this.connection = conn;
			super.okPressed();
		}
	}
}

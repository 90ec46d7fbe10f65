package com.ca.endevor.ui.dialogs;

import com.ca.endevor.core.utils.TextUtils;
import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Common part of the action options dialogs: CCID, comment and override signout, written into
 * the options on OK. Return codes: OK, CANCEL, OVERWRITE_PACKAGE (button "Overwrite Package",
 * shown for a context package) and CANCEL_ALL (button "Cancel All", shown when the subclass
 * offers it for several elements).
 */
abstract class ActionOptionsDialog extends TitleAreaDialog {

	/** Return code: the context package is overwritten instead of appended to. */
	public static final int OVERWRITE_PACKAGE = 10;

	/** Return code: the remaining elements are skipped. */
	public static final int CANCEL_ALL = 6;

	protected final boolean multipleElements;
	private final ActionOption options;
	private final String contextPackage;
	private final boolean offerCancelAll;
	private final boolean appliesToAll;
	protected Element element;

	private Text textCCID;
	private Text textComment;
	private Button btnOverrideSignout;

	/** Upper-cases typed and pasted text. */
	protected final Listener upperCase = new Listener() {
		@Override
		public void handleEvent(Event event) {
			event.text = event.text.toUpperCase();
		}
	};

	/** Validates again after every edit. */
	protected final ModifyListener revalidate = new ModifyListener() {
		@Override
		public void modifyText(ModifyEvent e) {
			validate();
		}
	};

	/**
	 * @param contextPackage the package the SCL is written to, "" or null when there is none
	 * @param offerCancelAll whether several elements get a "Cancel All" button
	 * @param appliesToAll whether the options, with several elements, serve them all
	 */
	ActionOptionsDialog(Shell parentShell, ActionOption options, boolean multipleElements, String contextPackage,
			boolean offerCancelAll, boolean appliesToAll) {
		super(parentShell);
		this.options = options;
		this.multipleElements = multipleElements;
		this.contextPackage = (contextPackage == null) ? "" : contextPackage; //$NON-NLS-1$
		this.offerCancelAll = offerCancelAll;
		this.appliesToAll = appliesToAll;
	}

	/**
	 * @return the title of the window and of the title area
	 */
	protected abstract String getDialogTitle();

	/**
	 * Adds the controls of the action to the two-column composite.
	 */
	protected abstract void createOptionControls(Composite composite);

	/**
	 * Writes the values of the action's controls into the options.
	 * 
	 * @param overwritePackage true for "Overwrite Package", false for OK
	 */
	protected abstract void storeOptions(boolean overwritePackage);

	/**
	 * @return "" when the action's controls hold valid values, else the message to show
	 */
	protected String validateOptions() {
		return ""; //$NON-NLS-1$
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(getDialogTitle());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(getDialogTitle());

		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		textCCID = createText(composite, Messages.ActionOptionsDialog_CCID, options.getCcid());
		textCCID.setTextLimit(12);
		textCCID.addListener(SWT.Verify, upperCase);
		textComment = createText(composite, Messages.ActionOptionsDialog_Comment, options.getComment());
		textComment.setTextLimit(40);

		createOptionControls(composite);

		btnOverrideSignout = createCheck(composite, Messages.ActionOptionsDialog_OverrideSignout,
				options.isOverrideSignout());
		return area;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		setMessage(describe());
		// The buttons exist only now.
		validate();
		return contents;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (!contextPackage.isEmpty()) {
			createButton(parent, OVERWRITE_PACKAGE, Messages.ActionOptionsDialog_OverwritePackage, false);
		}
		if (offerCancelAll && multipleElements) {
			createButton(parent, CANCEL_ALL, Messages.ActionOptionsDialog_CancelAll, false);
		}
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == OVERWRITE_PACKAGE) {
			if (store(true)) {
				setReturnCode(OVERWRITE_PACKAGE);
				close();
			}
		} else if (buttonId == CANCEL_ALL) {
			setReturnCode(CANCEL_ALL);
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	@Override
	protected void okPressed() {
		if (store(false)) {
			super.okPressed();
		}
	}

	/**
	 * Writes the controls into the options. For an element signed out to someone else the user is
	 * asked whether to override the signout (unless the options already say so); cancelling that
	 * question keeps this dialog open.
	 * 
	 * @return false when the dialog has to stay open
	 */
	private boolean store(boolean overwritePackage) {
		options.setCcid(textCCID.getText());
		options.setComment(textComment.getText());
		options.setOverrideSignout(btnOverrideSignout.getSelection());
		storeOptions(overwritePackage);
		if (element != null && element.getProject() != null
				&& UIPlugin.getDefault().determineOverride(element, multipleElements, options, true) != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Checks CCID and comment (required as the preferences say) and the action's values. Invalid
	 * input shows an error and disables the buttons that accept the options.
	 */
	protected final void validate() {
		if (textCCID == null || getButton(IDialogConstants.OK_ID) == null) {
			return;
		}
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		String error = TextUtils.validateCCID(textCCID.getText(), store.getBoolean("pref_require_ccid"), false); //$NON-NLS-1$
		if (error.isEmpty()) {
			error = TextUtils.validateComment(textComment.getText(),
					store.getBoolean("pref_always_show_ci_desc_label"), false); //$NON-NLS-1$
		}
		if (error.isEmpty()) {
			error = validateOptions();
		}
		setErrorMessage(error.isEmpty() ? null : error);
		getButton(IDialogConstants.OK_ID).setEnabled(error.isEmpty());
		Button overwrite = getButton(OVERWRITE_PACKAGE);
		if (overwrite != null) {
			overwrite.setEnabled(error.isEmpty());
		}
	}

	/**
	 * The message under the title: the element, the package and whether the options serve all
	 * selected elements.
	 */
	private String describe() {
		StringBuilder text = new StringBuilder();
		if (element != null) {
			text.append(NLS.bind(Messages.ActionOptionsDialog_Element, element.getName(), element.getTypeName()));
		}
		if (!contextPackage.isEmpty()) {
			appendLine(text, NLS.bind(Messages.ActionOptionsDialog_Package, contextPackage));
		}
		if (appliesToAll && multipleElements) {
			appendLine(text, Messages.ActionOptionsDialog_MultipleElements);
		}
		return text.toString();
	}

	private static void appendLine(StringBuilder text, String line) {
		if (text.length() > 0) {
			text.append('\n');
		}
		text.append(line);
	}

	/**
	 * A label and a text field spanning the second column, with validation on every edit.
	 */
	protected final Text createText(Composite composite, String label, String value) {
		new Label(composite, SWT.NONE).setText(label);
		Text text = new Text(composite, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = convertWidthInCharsToPixels(44);
		text.setLayoutData(data);
		text.setText((value == null) ? "" : value); //$NON-NLS-1$
		text.addModifyListener(revalidate);
		return text;
	}

	/**
	 * A check box over both columns.
	 */
	protected final Button createCheck(Composite composite, String label, boolean selected) {
		Button button = new Button(composite, SWT.CHECK);
		button.setText(label);
		button.setSelection(selected);
		button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return button;
	}
}

package com.ca.endevor.ui.dialogs;

import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.entities.Element;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Options of a generate. Without a context package it is shown for each element and, with
 * several elements, "Cancel All" (6) stops the rest; with a package it is shown once and
 * "Overwrite Package" (10) replaces the package instead of appending to it.
 */
public class GenerateActionOptionsDialog extends ActionOptionsDialog {

	private final GenerateActionOptions options;
	private IProject project;
	private Button btnInPlace;
	private Button btnNoSource;
	private Text textProcGroup;

	/**
	 * @param contextPackage the package the generate SCL goes to, "" to generate at once
	 */
	public GenerateActionOptionsDialog(Shell parentShell, GenerateActionOptions options, boolean multipleElements,
			String contextPackage) {
		super(parentShell, options, multipleElements, contextPackage,
				contextPackage == null || contextPackage.isEmpty(), contextPackage != null && !contextPackage.isEmpty());
		this.options = options;
	}

	/**
	 * Sets the element to generate and its project, shown in the dialog.
	 */
	public void setElement(Element element, IProject project) {
		this.element = element;
		this.project = project;
	}

	@Override
	protected String getDialogTitle() {
		return (project == null) ? Messages.GenerateActionOptionsDialog_Title
				: Messages.GenerateActionOptionsDialog_Title + " - " + project.getName(); //$NON-NLS-1$
	}

	@Override
	protected void createOptionControls(Composite composite) {
		textProcGroup = createText(composite, Messages.GenerateActionOptionsDialog_ProcGroup, options.getProcGroup());
		textProcGroup.setTextLimit(8);
		textProcGroup.addListener(SWT.Verify, upperCase);
		btnInPlace = createCheck(composite, Messages.GenerateActionOptionsDialog_InPlace, options.isGenerateInPlace());
		btnNoSource = createCheck(composite, Messages.GenerateActionOptionsDialog_NoSource,
				options.isGenerateNoSource());
	}

	@Override
	protected void storeOptions(boolean overwritePackage) {
		options.setProcGroup(textProcGroup.getText().trim());
		options.setGenerateInPlace(btnInPlace.getSelection());
		options.setGenerateNoSource(btnNoSource.getSelection());
		options.setAppend(!overwritePackage);
	}
}

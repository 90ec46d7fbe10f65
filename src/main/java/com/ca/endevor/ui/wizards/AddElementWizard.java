package com.ca.endevor.ui.wizards;

import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.BaseElement;

import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard that adds an element: an existing one (AddElements) or a new one (CreateElement). It has
 * one page, AddElementInfoPage, which reads and fills the add options.
 */
public class AddElementWizard extends Wizard {

	/** Add style of a new element: no type comparison, a warning for an existing name. */
	private static final int ADD_STYLE_NEW = 1;

	private final Project project;
	private final AddActionOptions addOptions;
	private final BaseElement element;
	private final boolean yestoAll;
	private final boolean multipleElements;
	private AddElementInfoPage infoPage;

	/**
	 * Adds an existing element.
	 * 
	 * @param project the current project
	 * @param addOptions options prepared for the element, filled in on finish
	 * @param element the element being added
	 * @param isFromRSE true when started from outside the plug-in's views; the wizard is the same
	 *            either way
	 * @param yestoAll true when the signout override was already confirmed for all elements
	 * @param multipleElements true when several elements are added in one run
	 */
	public AddElementWizard(Project project, AddActionOptions addOptions, BaseElement element, boolean isFromRSE,
			boolean yestoAll, boolean multipleElements) {
		this.project = project;
		this.element = element;
		this.yestoAll = yestoAll;
		this.multipleElements = multipleElements;
		this.addOptions = (addOptions != null) ? addOptions : newElementOptions();
		setWindowTitle(Messages.AddElementInfoPage_title);
	}

	/**
	 * Creates a new element. With null options the wizard makes its own, read back with
	 * getAddOptions().
	 */
	public AddElementWizard(Project project, AddActionOptions addOptions, boolean isFromRSE) {
		this(project, addOptions, null, isFromRSE, false, false);
	}

	/**
	 * Options of a new element (add style 1); the page fills in the rest on finish.
	 */
	private static AddActionOptions newElementOptions() {
		AddActionOptions options = new AddActionOptions();
		options.setAddStyle(ADD_STYLE_NEW);
		return options;
	}

	@Override
	public void addPages() {
		infoPage = new AddElementInfoPage(project);
		addPage(infoPage);
	}

	/**
	 * Pushes the page's values into the options and stores the remembered choices. Cancelling the
	 * signout override question keeps the wizard open.
	 */
	@Override
	public boolean performFinish() {
		if (infoPage.updateAddElementParameters() != 0) {
			return false;
		}
		infoPage.updatePreferenceStore();
		return true;
	}

	/**
	 * @return the add options, never null
	 */
	public AddActionOptions getAddOptions() {
		return addOptions;
	}

	/**
	 * @return the project the element is added to
	 */
	public Project getProject() {
		return project;
	}

	/**
	 * @return the element being added, null for a new element
	 */
	public BaseElement getElement() {
		return element;
	}

	public boolean isYestoAll() {
		return yestoAll;
	}

	public boolean isMultipleElements() {
		return multipleElements;
	}
}

/*
 * Property page that shows a project tree node's model project as labelled fields and writes edits
 * back to it. createContents builds the controls from the node located by initialize. Each edit to
 * an editable field re-runs validateFields, which sets the page's validity using the
 * preference-driven rules. performApply renames the project through ProjectController and copies
 * the remaining fields into it, and performOk applies and then refreshes the project tree by node
 * name. performDefaults, performApply and validateFields use the controls directly, so they depend
 * on createContents having built them.
 */
package com.ca.endevor.model;

import com.ca.endevor.core.utils.TextUtils;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * This is the property page that is displayed when you select properties on a
 * Project node.
 */
public class ProjectNodePropertyPage extends AbstractPropertyPage {

	private Composite m_top = null;

	private ProjectTreeNode projectNode;

	private Project project = null;

	private Text descriptionField = null;
	private Text ccidText = null;
	private Text systemText = null;
	private Text subSystemText = null;
	private Text elementText = null;
	private Text typeText = null;
	private Button btnProjctLocElem;

	private Text projectField = null;

	/**
	 * @see AbstractPropertyPage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		m_top = createComposite(parent, 2);
		initialize();

		// Used for the type field.
		Listener upperCaseListener = new Listener() {
			// Runs on SWT.Verify: the text about to be inserted is upper-cased first, so typing
			// "cobol" shows "COBOL".
			public void handleEvent(Event event) {
				event.text = event.text.toUpperCase();
			}
		};

		// Fields come from the selected node's project, whether or not it is the current one.
		project = projectNode.getProject();
		// Without a project, only the empty composite is built.
		if (project != null) {

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.repository"), 1);
			// Connection, environment and stage are shown read-only and disabled, and performApply
			// never copies them back.
			Text plText = createTextField(m_top, false, project
					.getConnection());
			plText.setEnabled(false);

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.name"), 1);
			projectField = createTextField(m_top, true, project
					.getName());
			projectField.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					validateFields();
				}
			});

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.description"), 1);
			descriptionField = createTextField(m_top, true, project
					.getDescription());
			descriptionField.setTextLimit(40);
			descriptionField.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					validateFields();
				}
			});

			createLabel(m_top, "CCID", 1);
			ccidText = createTextField(m_top, true, project
					.getCCID());
			ccidText.setTextLimit(12);
			ccidText.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					validateFields();
				}
			});

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.syspattern"), 1);
			systemText = createTextField(m_top, true, project
					.getSystemName());
			systemText.setTextLimit(8);
			// System and subsystem are also disabled. performDefaults resets them, but
			// performApply does not copy them back.
			systemText.setEditable(false);
			systemText.setEnabled(false);

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.subpattern"), 1);
			subSystemText = createTextField(m_top, true, project
					.getSubsystemName());
			subSystemText.setTextLimit(8);
			subSystemText.setEditable(false);
			subSystemText.setEnabled(false);

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.elepattern"), 1);
			elementText = createTextField(m_top, true, project
					.getElement());
			elementText
					.setTextLimit(255);
			elementText.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					validateFields();
				}
			});

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.typpattern"), 1);
			typeText = createTextField(m_top, true, project
					.getType());
			typeText.addListener(SWT.Verify, upperCaseListener);
			typeText
					.setTextLimit(8);
			typeText.addModifyListener(new ModifyListener() {

				public void modifyText(ModifyEvent e) {
					validateFields();
				}
			});

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.envpattern"), 1);
			Text envText = createTextField(m_top, false, project
					.getEnvironmentName());
			envText.setEnabled(false);

			createLabel(m_top, UIPlugin
					.bind("ProjectPage.stgpattern"), 1);
			Text stgText = createTextField(m_top, false, project
					.getStageNum());
			stgText.setEnabled(false);


			// Checked only when the stored filter string is "true" in any case; Boolean(String)
			// gives false for anything else, including null.
			btnProjctLocElem = new Button(m_top, SWT.CHECK);
			btnProjctLocElem
					.setSelection(new Boolean(project
							.getProjctLocnFilter()));
			btnProjctLocElem
					.setText(UIPlugin
							.bind("ProjectPage.filterByProjectLocation"));
		}
		return m_top;
	}

	/**
	 * Get handle to the project node selected.
	 */
	private void initialize() {
		// The element is used directly when it is a ProjectTreeNode, otherwise through its
		// adapter. If neither yields one, projectNode stays null, and createContents depends on it
		// being found.
		IAdaptable element = getElement();
		if (element instanceof ProjectTreeNode) {
			this.projectNode = (ProjectTreeNode) element;
		} else {
			Object adapter = element.getAdapter(ProjectTreeNode.class);
			if (adapter instanceof ProjectTreeNode) {
				this.projectNode = (ProjectTreeNode) adapter;
			}
		}
	}

	/**
	 * Restore project data.
	 * 
	 * @see AbstractPropertyPage#performDefaults()
	 */
	protected void performDefaults() {
		// Resets the controls from the model project and writes nothing to the project.
		projectField.setText(project.getName());
		descriptionField.setText(project.getDescription());
		ccidText.setText(project.getCCID());
		systemText.setText(project.getSystemName());
		subSystemText.setText(project.getSubsystemName());
		elementText.setText(project.getElement());
		typeText.setText(project.getType());
		btnProjctLocElem.setSelection(new Boolean(project
				.getProjctLocnFilter()));
		super.performDefaults();
	}

	/**
	 * Update the project with changes.
	 * 
	 * @see AbstractPropertyPage#performApply()
	 */
	protected void performApply() {
		// Validation runs first; when the page is invalid, nothing is changed.
		validateFields();
		if (!isValid())
			return;

		BusyIndicator.showWhile(m_top.getDisplay(), new Runnable() {
			public void run() {
				// The rename comes first. If the workspace move fails it is only logged inside
				// updateProjectName, the old name stays, and the fields below are still applied.
				ProjectController.getInstance().updateProjectName(ProjectNodePropertyPage.this.project, ProjectNodePropertyPage.this.projectField.getText().trim()); 
				
				ProjectNodePropertyPage.this.project
						.setDescription(ProjectNodePropertyPage.this.descriptionField
								.getText());
				ProjectNodePropertyPage.this.project
						.setCCID(ProjectNodePropertyPage.this.ccidText
								.getText());
				ProjectNodePropertyPage.this.project
						.setProjctLocnFilter(new Boolean(ProjectNodePropertyPage.this.btnProjctLocElem
								.getSelection()).toString());

				// An empty pattern field stores its hint text, which validateFields has just set
				// to "*", so clearing the element field saves "*".
				if (ProjectNodePropertyPage.this.elementText.getText()
						.isEmpty()) {
					ProjectNodePropertyPage.this.project
							.setElement(ProjectNodePropertyPage.this.elementText
									.getMessage());
				} else {
					ProjectNodePropertyPage.this.project
							.setElement(ProjectNodePropertyPage.this.elementText
									.getText());
				}

				if (ProjectNodePropertyPage.this.typeText.getText()
						.isEmpty()) {
					ProjectNodePropertyPage.this.project
							.setType(ProjectNodePropertyPage.this.typeText
									.getMessage());
				} else {
					ProjectNodePropertyPage.this.project
							.setType(ProjectNodePropertyPage.this.typeText
									.getText().toUpperCase());
				}
				
				updatePropertySheet();
			}
		});
	}

	private void validateFields() {
		// Each TextUtils check returns an empty string when the value passes, so any non-empty
		// result marks the page invalid; the error text itself is not shown here.
		boolean valid = true;

		// Empty pattern fields get "*" as hint text, which performApply stores in place of the
		// empty value.
		if (typeText.getText().isEmpty()) {
			typeText.setMessage("*");
		}

		if (elementText.getText().isEmpty()) {
			elementText.setMessage("*");
		}

		// Values for CCID and Description validation:
		IPreferenceStore store = UIPlugin.getDefault()
				.getPreferenceStore();
		// Whether CCID and description may be empty comes from these two preferences.
		boolean isCCIDRequired = store
				.getBoolean("pref_require_ccid");
		boolean isDescRequired = store
				.getBoolean("pref_always_show_ci_desc_label");
		// Validate project name:
		if (!TextUtils.validateProjectName(projectField.getText(), project
				.getName(), true).isEmpty()) {
			valid = false;
		}
		// Validate CCID:
		if (!TextUtils.validateCCID(ccidText.getText(), isCCIDRequired, true)
				.isEmpty()) {
			valid = false;
		}
		// Validate Description:
		if (!TextUtils.validateComment(descriptionField.getText(),
				isDescRequired, true).isEmpty()) {
			valid = false;
		}

		setValid(valid);
	}

	/**
	 * Return true if the performace of the apply button was successful.
	 * 
	 * @see AbstractPropertyPage#performOk()
	 */
	public boolean performOk() {
		// performApply leaves the page invalid when validation fails; returning false then keeps
		// the property dialog open.
		performApply();
		if (!isValid())
			return false;

		BusyIndicator.showWhile(m_top.getDisplay(), new Runnable() {
			public void run() {
				// The name is read from the node only when the runnable runs, after the apply has
				// finished.
				final String name = ProjectNodePropertyPage.this.projectNode
						.getNodeName();
				ProjectTreeViewContentProvider.refresh(name, true);

			}
		});
		return true;
	}
}

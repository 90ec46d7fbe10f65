/*
 * Builds a JFace dialog that collects Endevor search filters (system, subsystem, environment,
 * stage, type, element) and, on OK, turns them into a search-results Project that is added to
 * SearchHistory, made the active search project and refreshed into the project tree. The
 * repository comes either from a tree selection, whose ancestor nodes also preselect the matching
 * combos, or, in project view, from the current project's connection; in that case the location
 * combos are disabled and set from the project. The four location combos form a cascade: a
 * selection or edit in one filters its entries with a wildcard pattern and refills the next combo
 * with the children of the matching nodes. determineRepository runs in the constructor, so
 * repositoryNode and the preselected nodes exist before createDialogArea builds and fills the
 * widgets that okPressed later reads.
 */
package com.ca.endevor.ui.dialogs;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.SearchHistory;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.RepositoryTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;
import com.ca.endevor.model.ui.SystemTreeNode;
import com.ca.endevor.ui.RepositorySearchCombo;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Endevor Search Dialog. Searches a repository, or the current project's
 * location when opened from the project view.
 */
public class SearchDialog extends Dialog implements
		SelectionListener, ModifyListener {

	/**
	 * Passed to processEventData to tell a combo selection from a text edit; only a selection may
	 * reset a combo with no matches back to "*".
	 */
	private static final int EVENT_SELECTION = 0;
	private static final int EVENT_MODIFY = 1;
	/**
	 * GRID_HEIGHT is the pixel height of every label and input row, GRID_WIDTH is the element
	 * field's width in characters, and the two indents are the pixel horizontalIndent of the
	 * element label and field.
	 */
	private static final int GRID_HEIGHT = 17;
	private static final int GRID_WIDTH = 57;
	private static final int INDENT_WIDTH_LABEL = 5;
	private static final int INDENT_WIDTH_TEXT = 10;

	/**
	 * Wildcard and regex pieces used by wildcardRegex; "*" is also the match-all default for every
	 * filter.
	 */
	private static final String ASTERISK = "*"; //$NON-NLS-1$
	private static final String DOLLAR = "$"; //$NON-NLS-1$
	private static final String Q_MARK = "?"; //$NON-NLS-1$
	private static final String CARET = "^"; //$NON-NLS-1$
	private static final String DOT = "."; //$NON-NLS-1$
	private static final String QUOTE_START = "\\Q"; //$NON-NLS-1$
	private static final String QUOTE_END = "\\E"; //$NON-NLS-1$

	/**
	 * Cascading location filters: a change in one refills the next, in the order system,
	 * subsystem, environment, stage.
	 */
	private RepositorySearchCombo searchSys;
	private RepositorySearchCombo searchSubSys;
	private RepositorySearchCombo searchEnv;
	private RepositorySearchCombo searchStage;
	/**
	 * Free-text filters; okPressed upper-cases the type but keeps the element text's case.
	 */
	private Text searchType;
	private Text searchElement;
	/**
	 * Root of the searched repository; set by determineRepository and read for the system entries,
	 * the title and the connection lookup.
	 */
	private RepositoryTreeNode repositoryNode;

	/**
	 * Candidate types offered when a stage node is matched; the constructor makes it non-null.
	 */
	private List<Type> repositoryTypes;

	/**
	 * Ancestors of the selected tree node, one field per level, collected by determineRepository
	 * and selected into the combos after they are filled; null when that level is not on the path.
	 */
	private SystemTreeNode preselectedSystem;
	private SubSystemTreeNode preselectedSubSystem;
	private EnvironmentTreeNode preselectedEnv;
	private StageTreeNode preselectedStage;

	/**
	 * Shows the wildcard warning when the system or subsystem filter is "*"; the two flags below
	 * hold that state as processEventData sees each combo change.
	 */
	private Label warningText;
	private boolean isSystemWildcarded;
	private boolean isSubSystemWildcarded;

	/**
	 * True when searching the current project's location instead of a repository selection; it
	 * disables the location combos and puts okPressed into element-list mode.
	 */
	private boolean isProjectView;
	/**
	 * The project current when the dialog area was built in project view; okPressed stores its
	 * name on the result project.
	 */
	private Project originalProject;
	private ISelection selection;

	public SearchDialog(Shell parentShell, ISelection selection, boolean isProjectView) {
		super(parentShell);
		this.isProjectView = isProjectView;
		this.selection = selection;
		// Must run before the lookup below: it sets repositoryNode, which outside project view
		// requires a non-empty structured selection whose first element is an Endevor tree node.
		determineRepository();

		Project prj = new Project();
		prj.setDescription(""); //$NON-NLS-1$
		prj.setName("EndevorSearchResults");  //$NON-NLS-1$

		Connection currentConnection = RepositoryController.getInstance()
				.getConnection(repositoryNode.getNodeName());
		prj.setConnection(currentConnection.getConnectionName());
		prj.setSearchLocation(ASTERISK, ASTERISK, ASTERISK, null);
		prj.setType(ASTERISK);

		// Lets applicableTypesFrom iterate the list without a null check.
		if (repositoryTypes == null) {
			repositoryTypes = new ArrayList<Type>();
		}
	}

	/**
	 * Outside project view it climbs from the first selected node through getParent until a
	 * RepositoryTreeNode, keeping each system, subsystem, environment or stage node it passes; for
	 * example a selected stage under environment DEV sets preselectedStage and preselectedEnv. In
	 * project view it looks the node up by the current project's connection name and leaves the
	 * preselections null. An empty or non-structured selection outside project view leaves every
	 * field unset.
	 */
	private void determineRepository() {
		if (!isProjectView) {
			if (selection != null && !selection.isEmpty()
					&& selection instanceof IStructuredSelection) {
				Object obj = ((IStructuredSelection) selection)
						.getFirstElement();
				// A node that is not an Endevor tree node cannot be walked up to a repository, so
				// construction fails here.
				if (!(obj instanceof IEndevorTreeNode)) {
					throw new RuntimeException(
							"invalid selection for search dialog"); //$NON-NLS-1$
				}
	
				// Cleared first so a level missing from the path stays null.
				preselectedSystem = null;
				preselectedSubSystem = null;
				preselectedEnv = null;
				preselectedStage = null;
	
				while (!(obj instanceof RepositoryTreeNode)) {
					if (obj instanceof SystemTreeNode) {
						preselectedSystem = (SystemTreeNode) obj;
					} else if (obj instanceof SubSystemTreeNode) {
						preselectedSubSystem = (SubSystemTreeNode) obj;
					} else if (obj instanceof EnvironmentTreeNode) {
						preselectedEnv = (EnvironmentTreeNode) obj;
					} else if (obj instanceof StageTreeNode) {
						preselectedStage = (StageTreeNode) obj;
					}
					obj = ((IEndevorTreeNode) obj).getParent();
				}
	
				repositoryNode = (RepositoryTreeNode) obj;
				return;
			}
		} else {
			Project currentProject = (Project)CurrentProject.getInstance().getCurrent();
			repositoryNode = RepositoryController.getInstance().fetchRepositoryNode(currentProject.getConnectionObject().getConnectionName());
		}
	}

	@Override
	protected final Control createDialogArea(Composite parent) {
		// Verify listener that upper-cases inserted text before it reaches a location combo; the
		// type and element fields do not get it.
		final Listener upperCaseListener = new Listener() {
			public void handleEvent(Event event) {
				event.text = event.text.toUpperCase();
			}
		};

		// The title names the project in project view and the repository otherwise;
		// originalProject is captured here for okPressed.
		if (isProjectView) {
			originalProject = (Project)CurrentProject.getInstance().getCurrent();
			parent.getShell().setText(
					Messages.bind(Messages.SearchDialog_MapSearch,originalProject.getName()));
		} else {
			parent.getShell().setText(
					Messages.bind(Messages.SearchDialog_SearchRepo,repositoryNode.getNodeName()));
		}

	    Composite container = (Composite) super.createDialogArea(parent);
	    GridLayout mainLayout = new GridLayout();
	    mainLayout.numColumns = 1;
	    container.setLayout(mainLayout);
	    GridData gridData = new GridData();
	    gridData.horizontalAlignment = GridData.FILL;
	    gridData.verticalAlignment = GridData.FILL;
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    container.setLayoutData(gridData);

	    // Two-column grid: system and subsystem share the first row, environment and stage the
	    // second, type the third.
	    Composite tableContainer = new Composite(container, SWT.NONE);
	    GridLayout outerLayout = new GridLayout();
	    outerLayout.numColumns = 2;
	    tableContainer.setLayout(outerLayout);
	    gridData = new GridData();
	    gridData.horizontalAlignment = GridData.FILL;
	    gridData.verticalAlignment = GridData.FILL;
	    gridData.grabExcessHorizontalSpace = true;
	    gridData.grabExcessVerticalSpace = true;
	    tableContainer.setLayoutData(gridData);

		// innerLayout is shared by every row composite, each using two columns for label and
		// input; widthData is shared by each location and type label and input.
		GridLayout innerLayout = new GridLayout();
		innerLayout.numColumns = 2;
		innerLayout.verticalSpacing = 2;
		innerLayout.marginWidth = 2;
		innerLayout.marginHeight = 2;

		GridData widthData = new GridData(convertWidthInCharsToPixels(15), // width of 15 chars
				GRID_HEIGHT);

		//System
		Composite compSystem = new Composite(tableContainer, SWT.NONE);
		Label sysLabel = new Label(compSystem, SWT.NONE | SWT.FILL);
		sysLabel.setText("System"); //$NON-NLS-1$
		sysLabel.setLayoutData(widthData);	
		searchSys = new RepositorySearchCombo(compSystem, SWT.BORDER | SWT.V_SCROLL | SWT.DROP_DOWN, "SYSTEM COMBO"); //$NON-NLS-1$
		// Each location field and the type field accept at most eight characters.
		searchSys.setTextLimit(8);
		searchSys.addSelectionListener(this);
		searchSys.addModifyListener(this);
		searchSys.addListener(SWT.Verify, upperCaseListener);
		searchSys.setLayoutData(widthData);	
		compSystem.setLayout(innerLayout);		
		// In project view the location comes from the project, so its combos are disabled and only
		// type and element stay editable.
		if (isProjectView) {
			setEnabledCombobox(compSystem, false);
		}
		
		//Subsystem
		Composite compSubsystem = new Composite(tableContainer, SWT.NONE);
		Label subsysLabel = new Label(compSubsystem, SWT.NONE | SWT.FILL);
		subsysLabel.setText("Subsystem"); //$NON-NLS-1$
		subsysLabel.setLayoutData(widthData);	
		searchSubSys = new RepositorySearchCombo(compSubsystem, SWT.BORDER | SWT.V_SCROLL | SWT.DROP_DOWN, "SUBSYSTEM COMBO"); //$NON-NLS-1$
		searchSubSys.setTextLimit(8);
		searchSubSys.addSelectionListener(this);
		searchSubSys.addModifyListener(this);
		searchSubSys.addListener(SWT.Verify, upperCaseListener);
		searchSubSys.setLayoutData(widthData);	
		compSubsystem.setLayout(innerLayout);
		if (isProjectView) {
			setEnabledCombobox(compSubsystem, false);
		}

		//Env
		Composite compEnv = new Composite(tableContainer, SWT.NONE);
		Label envLabel = new Label(compEnv, SWT.NONE | SWT.FILL);
		envLabel.setText("Environment"); //$NON-NLS-1$
		envLabel.setLayoutData(widthData);	
		searchEnv = new RepositorySearchCombo(compEnv, SWT.BORDER | SWT.V_SCROLL | SWT.DROP_DOWN, "ENV COMBO"); //$NON-NLS-1$
		searchEnv.setTextLimit(8);
		searchEnv.addSelectionListener(this);
		searchEnv.addModifyListener(this);
		searchEnv.addListener(SWT.Verify, upperCaseListener);
		searchEnv.setLayoutData(widthData);	
		compEnv.setLayout(innerLayout);
		if (isProjectView) {
			setEnabledCombobox(compEnv, false);
		}
		
		//Stage
		Composite compStage = new Composite(tableContainer, SWT.NONE);
		Label stageLabel = new Label(compStage, SWT.NONE | SWT.FILL);
		stageLabel.setText("Stage"); //$NON-NLS-1$
		stageLabel.setLayoutData(widthData);
		searchStage = new RepositorySearchCombo(compStage, SWT.BORDER | SWT.V_SCROLL | SWT.DROP_DOWN, "STAGE COMBO"); //$NON-NLS-1$
		searchStage.setTextLimit(8);
		searchStage.addSelectionListener(this);
		searchStage.addModifyListener(this);
		searchStage.addListener(SWT.Verify, upperCaseListener);
		searchStage.setLayoutData(widthData);
		compStage.setLayout(innerLayout);
		if (isProjectView) {
			setEnabledCombobox(compStage, false);
		}
		
		//Type
		Composite compType = new Composite(tableContainer, SWT.NONE);
		Label typeLabel = new Label(compType, SWT.NONE | SWT.FILL);
		typeLabel.setText("Type"); //$NON-NLS-1$
		typeLabel.setLayoutData(widthData);	
		// Plain text, not a combo: the type is not part of the cascade and defaults to "*".
		searchType = new Text(compType, SWT.BORDER | SWT.LEFT);
		searchType.setTextLimit(8);
		searchType.setText(ASTERISK);
		searchType.setLayoutData(widthData);	
		compType.setLayout(innerLayout);

		// The element row sits in the one-column container below the table so its wider field
		// spans the dialog.
		Composite compElement = new Composite(container, SWT.NONE);
		//Element
		Label elementLabel = new Label(compElement, SWT.NONE | SWT.FILL);
		elementLabel.setText("Element"); //$NON-NLS-1$
		// In project view the field takes a list of element names, which okPressed splits with
		// processElementList.
		if (isProjectView) {
			elementLabel.setText("Element(s)"); //$NON-NLS-1$
		}

		GridData labelGridData = new GridData(convertWidthInCharsToPixels(15), GRID_HEIGHT);
		labelGridData.horizontalIndent = INDENT_WIDTH_LABEL;
		elementLabel.setLayoutData(labelGridData);

		searchElement = new Text(compElement, SWT.BORDER | SWT.LEFT);
		searchElement.setText(ASTERISK);
		GridData textGridData = new GridData(convertWidthInCharsToPixels(GRID_WIDTH), GRID_HEIGHT);
		textGridData.horizontalIndent = INDENT_WIDTH_TEXT;
		searchElement.setLayoutData(textGridData);
		compElement.setLayout(innerLayout);

		warningText = new Label(container, SWT.NONE | SWT.FILL);
		warningText.setText(Messages.SearchDialog_Warning);
		warningText.setLayoutData(new GridData());

		// Fills the system combo first; the project and tree preselections below are then applied
		// from system down to stage.
		populateCombos();

		// Project view selects the project's own system, subsystem, environment and stage number.
		if (isProjectView) {
			Project prj = (Project) CurrentProject.getInstance().getCurrent();
			searchSys.select(prj.getSystemName());
			searchSubSys.select(prj.getSubsystemName());
			searchEnv.select(prj.getEnvironmentName());
			searchStage.select(prj.getStageNum());
		}

		// Applies the tree-selection ancestors; stage nodes are selected by stage number, the
		// others by node name.
		if (preselectedSystem != null) {
			searchSys.select(preselectedSystem.getNodeName());
		}
		if (preselectedSubSystem != null) {
			searchSubSys.select(preselectedSubSystem.getNodeName());
		}
		if (preselectedEnv != null) {
			searchEnv.select(preselectedEnv.getNodeName());
		}
		if (preselectedStage != null) {
			searchStage.select(preselectedStage.getStageNumber());
		}

		return tableContainer;
	}

	/**
	 * Disables each direct child of comp that is an SWT Combo; other children such as the label
	 * are left unchanged.
	 */
	public final void setEnabledCombobox(Composite comp, boolean enabled) {
		for (Control c : comp.getChildren())
			if (c instanceof Combo)
				c.setEnabled(false);
	}

	/**
	 * Adds every child node of the repository as a system entry, then selects "*" so the combo
	 * starts unfiltered.
	 */
	private void populateCombos() {
		LinkedList<IEndevorTreeNode> systems = repositoryNode.getChildren();
		for (IEndevorTreeNode system : systems) {
			searchSys.add(system);
		}
		searchSys.select(ASTERISK);
	}

	protected final void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Builds the search-results project from the filters and publishes it, but only when the
	 * dialog was opened with a non-empty structured selection; otherwise it just closes. The
	 * repository is found again by climbing the selection's parents, or taken from repositoryNode
	 * in project view.
	 */
	@Override
	protected final void okPressed() {
		if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {

			Project prj = new Project();
			prj.setDescription(""); //$NON-NLS-1$
			prj.setName("EndevorSearchResults");  //$NON-NLS-1$

			// Project view searches a list of elements within the project; otherwise the whole
			// repository location is searched, so the two flags are always opposite.
			prj.getSearchInfo().updateSearchProjectElement(isProjectView);
			prj.getSearchInfo().updateSearchProject(!isProjectView);
			if (isProjectView) {
				prj.setOriginalSearchProjectName(originalProject.getName());
			}

			String currentRepository = null;
			if (!isProjectView) {
				Object selected = ((IStructuredSelection) selection)
						.getFirstElement();
				if (selected instanceof RepositoryTreeNode) {
					currentRepository = ((RepositoryTreeNode) selected)
							.getNodeName();
				} else if (selected instanceof IEndevorTreeNode) {
					IEndevorTreeNode node = ((IEndevorTreeNode) selected);
					while (node != null) {
						if (node instanceof RepositoryTreeNode) {
							break;
						}
						node = node.getParent();
					}
					if (node != null) {
						currentRepository = ((RepositoryTreeNode) node)
								.getNodeName();
					}
				}
			} else {
				currentRepository = repositoryNode.getNodeName();
			}

			// Reached when no ancestor of the selected node is a repository node.
			if (currentRepository == null) {
				throw new RuntimeException(
						"Unable to determine current connection even though selection is not empty"); //$NON-NLS-1$
			}

			RepositoryController controller = RepositoryController
					.getInstance();
			Connection currentConnection = controller
					.getConnection(currentRepository);
			prj.setConnection(currentConnection.getConnectionName());

			// Filters are trimmed and upper-cased; setSearchLocation takes environment, system,
			// subsystem, stage in that order.
			String envFilter = searchEnv.getSelection().trim().toUpperCase();
			String systemFilter = searchSys.getSelection().trim().toUpperCase();
			String subsystemFilter = searchSubSys.getSelection().trim()
					.toUpperCase();
			String stageFilter = searchStage.getSelection().trim().toUpperCase();
			prj.setSearchLocation(envFilter, systemFilter, subsystemFilter,
					stageFilter);

			// Blank element text means all elements. In element-list mode the raw text is stored
			// as well as its split list, so "PGM1, PGM2;PGM3" gives PGM1, PGM2 and PGM3.
			if (!searchElement.getText().trim().isEmpty()) {
				prj.setElement(searchElement.getText().trim());
				if (prj.getSearchInfo().isSearchProjectElement()) {
					prj.getSearchInfo().updateElementListAsString(searchElement.getText().trim());
					List<String> elemList = processElementList(searchElement.getText().trim());
					prj.getSearchInfo().findProjectViewElementsList(elemList);
				}
			} else {
				prj.setElement(ASTERISK);
			}

			// Blank type means every type; otherwise it is upper-cased because the type field has
			// no upper-case listener.
			if (!searchType.getText().trim().isEmpty()) {
				prj.setType(searchType.getText().trim().toUpperCase());
			} else {
				prj.setType(ASTERISK);
			}

			// Records, activates, then refreshes the tree with the new project; super.okPressed
			// below closes the dialog in either branch.
			SearchHistory.addProject(prj);
			CurrentProject.getInstance().setSearchProjectActive(prj);
			ProjectTreeViewContentProvider.refresh(prj, false);
		}
		super.okPressed();
	}

	/**
	 * Splits on any run of commas, semicolons or spaces and returns a fixed-size list; a leading
	 * delimiter, as in ",A", yields an empty first entry.
	 */
	private List<String> processElementList(String elemList) {
		String delims = "[,; ]+"; //$NON-NLS-1$
		return Arrays.asList(elemList.split(delims));
	}

	@Override
	public final void widgetSelected(SelectionEvent e) {
		// The combo is taken from e.data, so events without a RepositorySearchCombo there are
		// ignored.
		if (e.data != null && e.data instanceof RepositorySearchCombo) {
			processEventData(e.data, EVENT_SELECTION);
		}
	}

	/**
	 * Refreshes the combo after the source in the cascade: records whether system or subsystem is
	 * "*", updates the warning, keeps the next combo's text (or "*" if blank), clears its dynamic
	 * entries and refills them with the children of each source entry matching the source text.
	 * Example: system "FIN*" over FINANCE, FINRPT and HR adds the subsystems of FINANCE and
	 * FINRPT. The stage combo has no successor, so it returns before any of this.
	 */
	private void processEventData(Object data, int eventType) {
		RepositorySearchCombo source = (RepositorySearchCombo) data;
		RepositorySearchCombo nextCombo = null;
		String nextComboCurrentSelection = ASTERISK;

		if (source == searchSys) {
			nextCombo = searchSubSys;
			nextComboCurrentSelection = searchSubSys.getSelection().equals("") ? ASTERISK: searchSubSys.getSelection();  //$NON-NLS-1$
			isSystemWildcarded = (searchSys.getSelection().equals(ASTERISK));
		} else if (source == searchSubSys) {
			nextCombo = searchEnv;
			nextComboCurrentSelection = searchEnv.getSelection().equals("") ? ASTERISK: searchEnv.getSelection(); //$NON-NLS-1$
			isSubSystemWildcarded = (searchSubSys.getSelection().equals(ASTERISK));
		} else if (source == searchEnv) {
			nextCombo = searchStage;
			nextComboCurrentSelection = searchStage.getSelection().equals("") ? ASTERISK: searchStage.getSelection(); //$NON-NLS-1$
		} else if (source == searchStage) {
			return;
		} else {
			throw new RuntimeException(
					"unknown source for widgetSelected method (" + source + ")"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if ((isSystemWildcarded) || (isSubSystemWildcarded)) {
			warningText.setText(Messages.SearchDialog_Warning);
		} else {
			warningText.setText(""); //$NON-NLS-1$
		}
		Vector<Object> currentMatches = populateMatches(source.getSelection(),source.getDynamicData());
		nextCombo.removeDynamicElements();
		// A selected value that is neither "*" nor blank and matches nothing is reset to "*" and
		// the next combo is not refilled; during typing (EVENT_MODIFY) the partial text is kept.
		if ((source.getSelection() != null) && !source.getSelection().equals(ASTERISK) 
				&& !source.getSelection().equals("")
				&& (eventType != EVENT_MODIFY) && (currentMatches.isEmpty())) {
			source.select(ASTERISK);
			return;
		} else {
			for (Object obj : currentMatches) {
				// Matched stage nodes contribute the types from repositoryTypes that fit the
				// current system and environment filters, not child nodes.
				if (obj instanceof StageTreeNode) {
					List<Type> types = applicableTypesFrom(repositoryTypes);
					for(Type t : types) {
						nextCombo.add(t);
					}
				} else if (obj instanceof IEndevorTreeNode) {
					IEndevorTreeNode node = (IEndevorTreeNode) obj;
					for (IEndevorTreeNode nextElement : node.getChildren()) {
						nextCombo.add(nextElement);
					}
					
				} else if (obj instanceof Type) {
					//If this combo displays types there should be no 'next combo' to process
					break;
				} else {
					throw new RuntimeException("Unsupported combo value object");
				}
			}
		}
		// Restores the next combo's earlier text after the refill.
		nextCombo.select(nextComboCurrentSelection, false);
	}

	/**
	 * Keeps each type whose system name matches the system filter and whose environment name
	 * matches the environment filter, skipping later types with an already kept name. Example:
	 * COBOL in SYS1/DEV, COBOL in SYS2/DEV and JCL in SYS1/PRD with filters "SYS*" and "DEV" give
	 * only the first COBOL. The duplicate check scans the result, so the cost grows with its
	 * square.
	 */
	private List<Type> applicableTypesFrom(List<Type> inputTypes) {
		List<Type> result = new LinkedList<Type>();
		for(Type type : inputTypes) {
			boolean isCandidate = true;
			// Fully qualified to avoid java.lang.System.
			com.ca.endevor.model.entities.System system = type.getSystem();
			Environment env = system.getEnvironment();
			if(!isMatch(system.getName(), searchSys.getSelection()) 
					|| !isMatch(env.getName(), searchEnv.getSelection())) {
				isCandidate = false;
			}
			boolean found = false;
			for(Type t : result) {
				if(t.getName().equals(type.getName())) {
					found = true;
					break;
				}
			}
			if(!found && isCandidate) {
				result.add(type);
			}				
		}
		return result;
	}
	
	/**
	 * Turns the wildcard text into an anchored regex. Other characters stand for themselves
	 * (quoted); "*" becomes ".*" and "?" becomes ".", so "AB*" matches "ABC" but not "XAB". "*" is
	 * replaced first; the ".*" it inserts holds no "?", so the second replace cannot touch it.
	 */
	private static String wildcardRegex(String expression) {
		return CARET + Pattern.quote(expression).replace(ASTERISK, QUOTE_END + DOT + ASTERISK + QUOTE_START)
				.replace(Q_MARK, QUOTE_END + DOT + QUOTE_START) + DOLLAR;
	}

	/**
	 * Whole-name, case-sensitive wildcard match, so "SYS1" matches "SYS?"; String.matches compiles
	 * the pattern on each call.
	 */
	private boolean isMatch(String candidate, String expression) {
		return candidate.matches(wildcardRegex(expression));
	}

	/**
	 * Returns, in source order, the tree nodes matching the wildcard expression; stage nodes are
	 * tested by stage number, other nodes by node name, and entries that are not tree nodes are
	 * dropped. The pattern is compiled once and one Matcher is reset per candidate.
	 */
	private Vector<Object> populateMatches(String expression, Vector<Object> source) {
		Vector<Object> result = new Vector<Object>();
		String regex = wildcardRegex(expression);
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(""); //$NON-NLS-1$
		for (Object candidate : source) {
			if (candidate instanceof IEndevorTreeNode) {
				if(candidate instanceof StageTreeNode) {
					matcher.reset(((StageTreeNode)candidate).getStageNumber());
				} else {
					matcher.reset(((IEndevorTreeNode) candidate).getNodeName());
				}
				if (matcher.matches()) {
					result.add(candidate);
				}
			}
		}
		return result;
	}

	/**
	 * Default selection, such as Enter in a combo, starts no cascade.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		//Do nothing;
	}

	/**
	 * Text edits run the same cascade as selections, but as EVENT_MODIFY so partial text with no
	 * match is not reset to "*".
	 */
	@Override
	public final void modifyText(ModifyEvent e) {
		if (e.data != null && e.data instanceof RepositorySearchCombo) {
			processEventData(e.data, EVENT_MODIFY);
		}
	}
}

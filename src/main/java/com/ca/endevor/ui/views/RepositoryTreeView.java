package com.ca.endevor.ui.views;

import com.ca.endevor.core.utils.TextUtils;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.SearchHistory;
import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.model.ui.RepositoryTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;
import com.ca.endevor.model.ui.SystemTreeNode;
import com.ca.endevor.ui.RepositorySearchCombo;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.SearchDialog;
import com.ca.endevor.ui.views.providers.EndevorDecoratingLabelProvider;
import com.ca.endevor.ui.views.providers.EndevorMapLabelProvider;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;
import com.ca.endevor.ui.views.sorting.ElementTreeSorter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.part.ViewPart;

/**
 * The repository view (view id "com.ca.endevor.repositoryView"): the connections with their
 * systems, subsystems, environments and stages. Two filter combos narrow the systems and
 * subsystems shown. The popup menu offers new and remove connection, search, the search history
 * and new project.
 */
public class RepositoryTreeView extends ViewPart implements PropertyChangeListener {

	private static final String NEW_COMMAND_ID = "com.ca.endevor.ui.newConnectionCommand"; //$NON-NLS-1$
	private static final String REMOVE_COMMAND_ID = "com.ca.endevor.ui.removeConnectionCommand"; //$NON-NLS-1$
	private static final String ASTERISK = "*"; //$NON-NLS-1$

	private TreeViewer treeViewer = null;
	private RepositorySearchCombo systemFilter = null;
	private RepositorySearchCombo subsystemFilter = null;
	private IAction searchAction;
	private IAction newProjectAction;
	private boolean removeEnabled = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final IViewSite site) throws PartInitException {
		super.init(site);
		// UIPlugin finds this view under the key "ElementRep"; dispose removes it again.
		UIPlugin.getDefault().addView("ElementRep", this); //$NON-NLS-1$
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		UIPlugin.getDefault().removeView("ElementRep"); //$NON-NLS-1$
		if (removeEnabled) {
			UIPlugin.getDefault().disableRemoveConnectionHandler();
		}
		for (Connection conn : RepositoryController.getInstance().getConnections()) {
			conn.removePropertyChangeListener(this);
		}
		super.dispose();
	}

	@Override
	public void createPartControl(final Composite parent) {
		ViewWidgets.layOut(parent);
		createFilterArea(parent);

		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.setContentProvider(new RepositoryViewContentProvider());
		treeViewer.setLabelProvider(new EndevorDecoratingLabelProvider(new EndevorMapLabelProvider()));
		ColumnViewerToolTipSupport.enableFor(treeViewer);
		treeViewer.setUseHashlookup(true);
		treeViewer.setComparator(new ElementTreeSorter());
		treeViewer.addFilter(new LocationFilter());
		treeViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createActions();
		createContextMenu();
		createToolBar();
		treeViewer.addSelectionChangedListener(event -> updateActions());
		treeViewer.addDoubleClickListener(event -> {
			Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (first != null && treeViewer.isExpandable(first)) {
				boolean expand = !treeViewer.getExpandedState(first);
				treeViewer.setExpandedState(first, expand);
				if (expand) {
					loadInventoryOf(first);
				}
			}
		});
		treeViewer.addTreeListener(new ITreeViewerListener() {
			@Override
			public void treeExpanded(final TreeExpansionEvent event) {
				loadInventoryOf(event.getElement());
			}

			@Override
			public void treeCollapsed(final TreeExpansionEvent event) {
			}
		});

		treeViewer.setInput(RepositoryController.getInstance());
		fillSystemFilter();
		updateActions();
	}

	/**
	 * A restored connection has no inventory until it is needed: opening its node loads it (in a
	 * job that refreshes this view when done).
	 */
	private void loadInventoryOf(final Object element) {
		if (element instanceof RepositoryTreeNode) {
			Connection conn = ((RepositoryTreeNode) element).getConnection();
			if (conn.isEmpty()) {
				RepositoryController.getInstance().loadInventory(conn);
			}
		}
	}

	/**
	 * System and subsystem filter combos above the tree. Their items are the names in the tree,
	 * refilled whenever a combo gets the focus; "*" or an empty text shows everything.
	 */
	private void createFilterArea(final Composite parent) {
		Composite filterArea = new Composite(parent, SWT.NONE);
		filterArea.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		filterArea.setLayout(new GridLayout(4, false));
		Listener upperCase = event -> event.text = event.text.toUpperCase();
		ModifyListener modify = event -> filterChanged(event.data);
		SelectionAdapter selection = new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				filterChanged(e.data);
			}
		};

		new Label(filterArea, SWT.NONE).setText("System"); //$NON-NLS-1$
		systemFilter = new RepositorySearchCombo(filterArea, SWT.BORDER | SWT.V_SCROLL | SWT.DROP_DOWN,
				"SYSTEM FILTER"); //$NON-NLS-1$
		new Label(filterArea, SWT.NONE).setText("Subsystem"); //$NON-NLS-1$
		subsystemFilter = new RepositorySearchCombo(filterArea, SWT.BORDER | SWT.V_SCROLL | SWT.DROP_DOWN,
				"SUBSYSTEM FILTER"); //$NON-NLS-1$
		for (RepositorySearchCombo combo : new RepositorySearchCombo[] { systemFilter, subsystemFilter }) {
			combo.setTextLimit(8);
			combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			combo.addListener(SWT.Verify, upperCase);
			combo.addModifyListener(modify);
			combo.addSelectionListener(selection);
		}
		systemFilter.addListener(SWT.FocusIn, event -> fillSystemFilter());
		subsystemFilter.addListener(SWT.FocusIn, event -> fillSubsystemFilter());
	}

	/**
	 * A new system pattern refills the subsystem items; any change filters the tree again and
	 * shows the systems that pass.
	 */
	private void filterChanged(final Object source) {
		if (source == systemFilter) {
			fillSubsystemFilter();
		}
		treeViewer.refresh();
		treeViewer.expandToLevel(2);
	}

	/**
	 * Items of the system filter: the systems of all connections.
	 */
	private void fillSystemFilter() {
		systemFilter.removeDynamicElements();
		for (Object repository : contentOf(treeViewer.getInput())) {
			for (IEndevorTreeNode system : ((IEndevorTreeNode) repository).getChildren()) {
				systemFilter.add(system);
			}
		}
		fillSubsystemFilter();
	}

	/**
	 * Items of the subsystem filter: the subsystems of the systems that pass the system filter.
	 */
	private void fillSubsystemFilter() {
		subsystemFilter.removeDynamicElements();
		for (Object repository : contentOf(treeViewer.getInput())) {
			for (IEndevorTreeNode system : ((IEndevorTreeNode) repository).getChildren()) {
				if (matches(system.getNodeName(), systemFilter.getSelection())) {
					for (IEndevorTreeNode subsystem : system.getChildren()) {
						subsystemFilter.add(subsystem);
					}
				}
			}
		}
	}

	private Object[] contentOf(final Object input) {
		return ((RepositoryViewContentProvider) treeViewer.getContentProvider()).getElements(input);
	}

	/**
	 * Wildcard match ignoring case: "*" stands for any text, "?" for one character; an empty
	 * pattern matches everything. For example "PAY*" matches "PAYROLL".
	 */
	private static boolean matches(final String name, final String pattern) {
		String text = pattern == null ? "" : pattern.trim(); //$NON-NLS-1$
		if (text.isEmpty() || ASTERISK.equals(text)) {
			return true;
		}
		StringBuilder regex = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '*') {
				regex.append(".*"); //$NON-NLS-1$
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}

	/**
	 * Hides the system and subsystem nodes that do not match the filter combos.
	 */
	private final class LocationFilter extends ViewerFilter {
		@Override
		public boolean select(final Viewer viewer, final Object parentElement, final Object element) {
			if (element instanceof SystemTreeNode) {
				return matches(((SystemTreeNode) element).getNodeName(), systemFilter.getSelection());
			}
			if (element instanceof SubSystemTreeNode) {
				return matches(((SubSystemTreeNode) element).getNodeName(), subsystemFilter.getSelection());
			}
			return true;
		}
	}

	private void createActions() {
		searchAction = new Action("Search...") { //$NON-NLS-1$
			@Override
			public void run() {
				new SearchDialog(getSite().getShell(), treeViewer.getSelection(), false).open();
			}
		};
		searchAction.setImageDescriptor(UIPlugin.getDefault().getImageDescriptor("small/repository_search.png")); //$NON-NLS-1$
		newProjectAction = new Action("New Project...") { //$NON-NLS-1$
			@Override
			public void run() {
				newProject((SubSystemTreeNode) treeViewer.getStructuredSelection().getFirstElement());
			}
		};
		newProjectAction.setImageDescriptor(UIPlugin.getDefault().getImageDescriptor("small/create.png")); //$NON-NLS-1$
	}

	/**
	 * Search needs one selected node, new project one subsystem node. The remove connection
	 * handler is enabled only while connection nodes alone are selected.
	 */
	private void updateActions() {
		IStructuredSelection selection = treeViewer.getStructuredSelection();
		boolean onlyRepositories = !selection.isEmpty();
		for (Object selected : selection.toList()) {
			onlyRepositories &= selected instanceof RepositoryTreeNode;
		}
		// The handler is switched only when the state changes, so activations do not pile up.
		if (onlyRepositories != removeEnabled) {
			removeEnabled = onlyRepositories;
			if (onlyRepositories) {
				UIPlugin.getDefault().enableRemoveConnectionHandler();
			} else {
				UIPlugin.getDefault().disableRemoveConnectionHandler();
			}
		}
		Object first = selection.getFirstElement();
		searchAction.setEnabled(selection.size() == 1 && first instanceof IEndevorTreeNode);
		newProjectAction.setEnabled(selection.size() == 1 && first instanceof SubSystemTreeNode);
	}

	/**
	 * The menu is rebuilt each time it opens; contributions of other plug-ins go to the
	 * additions group (menu id = view id).
	 */
	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this::fillContextMenu);
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, treeViewer);
		getSite().setSelectionProvider(treeViewer);
	}

	private void fillContextMenu(final IMenuManager manager) {
		manager.add(commandItem(NEW_COMMAND_ID, "New Connection...", "small/repository_new.png")); //$NON-NLS-1$ //$NON-NLS-2$
		manager.add(commandItem(REMOVE_COMMAND_ID, "Remove Connection", "small/repository_remove.png")); //$NON-NLS-1$ //$NON-NLS-2$
		manager.add(new Separator());
		manager.add(searchAction);
		// Earlier searches (SearchHistory), newest first: choosing one shows it again as SearchDialog does.
		MenuManager history = new MenuManager("Search History", //$NON-NLS-1$
				UIPlugin.getDefault().getImageDescriptor("small/search_history.png"), null); //$NON-NLS-1$
		for (Project search : SearchHistory.getProjects()) {
			history.add(new Action(search.getSearchInfo().constructInfoBarText()) {
				@Override
				public void run() {
					CurrentProject.getInstance().setSearchProjectActive(search);
					ProjectTreeViewContentProvider.refresh(search, false);
				}
			});
		}
		manager.add(history);
		manager.add(newProjectAction);
		manager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	private void createToolBar() {
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(commandItem(NEW_COMMAND_ID, null, "small/repository_new.png")); //$NON-NLS-1$
		toolBar.add(searchAction);
	}

	/**
	 * A menu or toolbar item of a connection command; a null label leaves the label to the
	 * command (toolbar items show the icon only).
	 */
	private CommandContributionItem commandItem(final String commandId, final String label, final String image) {
		CommandContributionItemParameter param = new CommandContributionItemParameter(getSite(), null, commandId,
				CommandContributionItem.STYLE_PUSH);
		param.label = label;
		param.icon = UIPlugin.getDefault().getImageDescriptor(image);
		return new CommandContributionItem(param);
	}

	/**
	 * Creates a project on the location of the given subsystem node after asking for its details.
	 */
	private void newProject(final SubSystemTreeNode subsystemNode) {
		IEndevorTreeNode node = subsystemNode;
		while (node != null && !(node instanceof RepositoryTreeNode)) {
			node = node.getParent();
		}
		if (node == null) {
			return;
		}
		Connection conn = ((RepositoryTreeNode) node).getConnection();
		NewProjectDialog dialog = new NewProjectDialog(getSite().getShell(), subsystemNode);
		if (dialog.open() != Window.OK) {
			return;
		}
		String env = dialog.environment;
		String sys = subsystemNode.getParent().getNodeName();
		String subsys = subsystemNode.getNodeName();
		LocationDescriptor location = new LocationDescriptor(conn.findEnvironment(env), conn.findSystem(env, sys),
				conn.findSubSystem(env, sys, subsys), null);
		if (!ProjectController.getInstance().createProject(dialog.name, conn, dialog.ccid, dialog.comment, location,
				dialog.elementPattern, dialog.typePattern, dialog.locationFilter)) {
			UIPlugin.displayErrorMessage("New project", dialog.name, //$NON-NLS-1$
					"The project " + dialog.name + " could not be created; see the error log."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Asks for name, environment, CCID, comment, element and type pattern and the location
	 * filter flag of a new project. CCID and comment are required as the preferences say.
	 */
	private static final class NewProjectDialog extends TitleAreaDialog {

		private final SubSystemTreeNode subsystemNode;
		private Text nameText;
		private Combo envCombo;
		private Text ccidText;
		private Text commentText;
		private Text elementText;
		private Text typeText;
		private Button filterButton;
		private String name;
		private String environment;
		private String ccid;
		private String comment;
		private String elementPattern;
		private String typePattern;
		private boolean locationFilter;

		NewProjectDialog(final Shell parentShell, final SubSystemTreeNode parSubsystemNode) {
			super(parentShell);
			this.subsystemNode = parSubsystemNode;
		}

		@Override
		protected void configureShell(final Shell newShell) {
			super.configureShell(newShell);
			newShell.setText("New Project"); //$NON-NLS-1$
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			setTitle("New Project"); //$NON-NLS-1$
			setMessage("Project on system " + subsystemNode.getParent().getNodeName() + ", subsystem " //$NON-NLS-1$ //$NON-NLS-2$
					+ subsystemNode.getNodeName());
			Composite area = (Composite) super.createDialogArea(parent);
			Composite container = new Composite(area, SWT.NONE);
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			container.setLayout(new GridLayout(2, false));
			nameText = createText(container, "Name:", 255); //$NON-NLS-1$

			// The subsystem may exist in several environments; its own is preselected.
			new Label(container, SWT.NONE).setText("Environment:"); //$NON-NLS-1$
			envCombo = new Combo(container, SWT.READ_ONLY);
			List<String> envs = new ArrayList<String>();
			for (IEndevorTreeNode child : subsystemNode.getChildren()) {
				if (child instanceof EnvironmentTreeNode && !envs.contains(child.getNodeName())) {
					envs.add(child.getNodeName());
				}
			}
			String own = subsystemNode.getLocation().getEnvironment().getName();
			if (!envs.contains(own)) {
				envs.add(0, own);
			}
			envCombo.setItems(envs.toArray(new String[envs.size()]));
			envCombo.select(envs.indexOf(own));

			ccidText = createText(container, "CCID:", 12); //$NON-NLS-1$
			commentText = createText(container, "Comment:", 40); //$NON-NLS-1$
			elementText = createText(container, "Element pattern:", 255); //$NON-NLS-1$
			elementText.setMessage(ASTERISK);
			typeText = createText(container, "Type pattern:", 8); //$NON-NLS-1$
			typeText.setMessage(ASTERISK);
			typeText.addListener(SWT.Verify, event -> event.text = event.text.toUpperCase());
			filterButton = new Button(container, SWT.CHECK);
			filterButton.setText(UIPlugin.bind("ProjectPage.filterByProjectLocation")); //$NON-NLS-1$
			filterButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			return area;
		}

		private Text createText(final Composite parent, final String label, final int limit) {
			new Label(parent, SWT.NONE).setText(label);
			Text text = new Text(parent, SWT.BORDER);
			text.setTextLimit(limit);
			GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
			data.widthHint = convertWidthInCharsToPixels(40);
			text.setLayoutData(data);
			text.addModifyListener(e -> validate());
			return text;
		}

		@Override
		protected void createButtonsForButtonBar(final Composite parent) {
			super.createButtonsForButtonBar(parent);
			validate();
		}

		/**
		 * Same checks as the project property page: name, then CCID and comment as required by
		 * the preferences "pref_require_ccid" and "pref_always_show_ci_desc_label".
		 */
		private void validate() {
			if (getButton(IDialogConstants.OK_ID) == null) {
				return;
			}
			IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
			String error = TextUtils.validateProjectName(nameText.getText(), null, true);
			if (error.isEmpty()) {
				error = TextUtils.validateCCID(ccidText.getText(), store.getBoolean("pref_require_ccid"), true); //$NON-NLS-1$
			}
			if (error.isEmpty()) {
				error = TextUtils.validateComment(commentText.getText(),
						store.getBoolean("pref_always_show_ci_desc_label"), true); //$NON-NLS-1$
			}
			setErrorMessage(error.isEmpty() ? null : error);
			getButton(IDialogConstants.OK_ID).setEnabled(error.isEmpty());
		}

		@Override
		protected void okPressed() {
			name = nameText.getText().trim();
			environment = envCombo.getText();
			ccid = ccidText.getText().trim();
			comment = commentText.getText().trim();
			elementPattern = elementText.getText().trim();
			typePattern = typeText.getText().trim().toUpperCase();
			locationFilter = filterButton.getSelection();
			super.okPressed();
		}
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}

	/**
	 * Selects the first connection, or nothing when there is none; called by UIPlugin when no
	 * connection was restored.
	 */
	public void setInitialSelected() {
		Object[] repositories = contentOf(treeViewer.getInput());
		if (repositories.length > 0) {
			treeViewer.setSelection(new StructuredSelection(repositories[0]), true);
		} else {
			treeViewer.setSelection(StructuredSelection.EMPTY);
		}
		updateActions();
	}

	/**
	 * "connection" events (new value = the Connection) show a new or changed connection: the tree
	 * and the filter items are refreshed on the UI thread.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		if (!"connection".equals(event.getPropertyName())) { //$NON-NLS-1$
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (treeViewer == null || treeViewer.getControl().isDisposed()) {
					return;
				}
				treeViewer.refresh();
				fillSystemFilter();
			}
		});
	}
}

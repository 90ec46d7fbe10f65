/*
 * Shows the current project's elements as a tree under an optional information bar and a read-only
 * text field. createPartControl stacks these three controls in one column, sets up providers, the
 * sorter, the context menu and the listeners, then sets the current project as input and expands
 * four levels. Selecting nodes writes their labels, joined by commas, into the text field.
 * Double-clicking a single node toggles whether it is expanded, and for element nodes also runs
 * ViewElements under a progress dialog. init and dispose register and remove the view with the
 * plugin under "ElementMap". reDrawRequestedElementsDetails fills in and shows the information
 * bar.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.element.ViewElements;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ElementTreeViewContentProvider;
import com.ca.endevor.ui.views.providers.EndevorDecoratingLabelProvider;
import com.ca.endevor.ui.views.providers.EndevorMapLabelProvider;
import com.ca.endevor.ui.views.sorting.ElementTreeSorter;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * This class represents the element map view and is a subclass of a ViewPart.
 * Main functionality of this class is to create GUI for the element map view.
 */
public class ElementTreeView extends ViewPart {

	/**
	 * The raw label provider is kept separately because the selection listener asks it for plain
	 * text, bypassing the decorating wrapper.
	 */
	private TreeViewer treeViewer = null;
	private Text text = null;
	private EndevorMapLabelProvider labelProvider = null;
	private ElementTreeViewContentProvider contentProvider = null;
	private ElementTreeSorter elementTreeSorter = null;
	/**
	 * The information bar and its label stay hidden until reDrawRequestedElementsDetails is
	 * called.
	 */
	private Composite requestedElementsLabelComposite;
	private Label requestedElementsLabel;
	/**
	 * Kept so reDrawRequestedElementsDetails can lay the view out again.
	 */
	private Composite parent;
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 * 
	 * @param parParent
	 *            a parent object, instance of Composite
	 */
	@Override
	public void createPartControl(final Composite parParent) {

		parent = parParent;
		GridLayout layout = new GridLayout();
		// One column puts the information bar, text field and tree in a vertical stack.
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		parParent.setLayout(layout);
		// Information bar (hidden until requested elements are shown)
		requestedElementsLabelComposite = new Composite(parParent, SWT.NULL);
		requestedElementsLabel = new Label(requestedElementsLabelComposite,
				SWT.NULL);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		requestedElementsLabelComposite.setLayoutData(gridData);
		requestedElementsLabelComposite.setLayout(layout);
		// Hiding the bar alone would still reserve its space, so it is also excluded from the
		// layout.
		requestedElementsLabelComposite.setVisible(false);
		((GridData) requestedElementsLabelComposite.getLayoutData()).exclude = true;
		parParent.setLayout(layout);
		// The read-only text field holds the labels of the current selection, set by the selection
		// listener.
		text = new Text(parParent, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
		GridData layoutData = new GridData();
        layoutData.grabExcessHorizontalSpace = true;
        layoutData.horizontalAlignment = SWT.FILL;
        text.setLayoutData(layoutData);
		// Tree + label viewer
		treeViewer = new TreeViewer(parParent);
		// The content provider receives this view.
		contentProvider = new ElementTreeViewContentProvider(this);
		elementTreeSorter = new ElementTreeSorter();
		treeViewer.setContentProvider(contentProvider);
		labelProvider = new EndevorMapLabelProvider();
		treeViewer.setLabelProvider(new EndevorDecoratingLabelProvider(
				labelProvider));
		ColumnViewerToolTipSupport.enableFor(treeViewer);
		// Hash lookup lets the viewer map elements to tree items without a linear search.
		treeViewer.setUseHashlookup(true);
		treeViewer.setComparator(elementTreeSorter);
		layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = SWT.FILL;
		layoutData.verticalAlignment = SWT.FILL;
		treeViewer.getControl().setLayoutData(layoutData);

		createContextMenu();
		hookDoubleClickAction();

		// Now the selection listener
		hookListeners();

		treeViewer.setInput(CurrentProject.getInstance().getCurrent());

		// Collapsing before expanding to level 4 gives the same starting depth regardless of
		// earlier state.
		treeViewer.collapseAll();
		treeViewer.expandToLevel(4);

	}

	/**
	 * Focus requests are ignored.
	 */
	@Override
	public void setFocus() {
	}

	/**
	 * Method that creates an action, a handler for double click event.
	 */
	private void hookDoubleClickAction() {

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(final DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					IStructuredSelection structured = (IStructuredSelection) selection;
					// An empty or multiple selection is ignored, so only one node at a time is
					// toggled or opened.
					if (structured.size() != 1) {
						return;
					}
					Object first = structured.getFirstElement();
					if (treeViewer.isExpandable(first)) {
						treeViewer.setExpandedState(first,
								!treeViewer.getExpandedState(first));
					}
					// Element nodes are opened as well as toggled.
					if (first instanceof ElementTreeNode) {
						viewElement(treeViewer);
					}
				}

			}

			/**
			 * Method to view the entry in the viewer.
			 * 
			 * @param viewer
			 *            the viewer
			 */
			private void viewElement(final TreeViewer viewer) {
				IWorkbench workbench = PlatformUI.getWorkbench();
				IWorkbenchWindow activeWindow = workbench
						.getActiveWorkbenchWindow();
				// With no active window there is no shell for the progress dialog, so nothing is
				// opened.
				if (activeWindow == null)
					return;
				// The list holds only the first selected node's element; the earlier size check
				// ensures it is the only one.
				IRunnableWithProgress op = new ViewElements(java.util.List.of(((ElementTreeNode)
						((IStructuredSelection) viewer.getSelection()).getFirstElement()).getElement()));
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(
						activeWindow.getShell());
				try {
					// The operation runs forked, off the UI thread, and the dialog offers a cancel
					// button.
					dialog.run(true, true, op);
				} catch (InvocationTargetException e) {
					// Failures and cancellations are logged rather than shown to the user.
					UIPlugin.logError(e);
				} catch (InterruptedException e) {
					UIPlugin.logError(e);
				}
			}
		});
	}

	/**
	 * Sets a listener that shows the labels of the selected nodes in the text
	 * field.
	 */
	protected final void hookListeners() {

		ISelectionChangedListener listener = new ISelectionChangedListener() {
			public void selectionChanged(
					final SelectionChangedEvent event) {
				// An empty selection clears the field instead of leaving stale labels.
				if (event.getSelection().isEmpty()) {
					text.setText("");
					return;
				}
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event
							.getSelection();
					StringBuffer toShow = new StringBuffer();
					for (Iterator<?> iterator = selection.iterator(); iterator
							.hasNext();) {
						// Each selected item is cast to IEndevorTreeNode, so the content provider
						// must supply only such nodes.
						IEndevorTreeNode domain = (IEndevorTreeNode) iterator
								.next();
						String value = labelProvider.getText(domain);
						toShow.append(value);
						toShow.append(", ");
					}
					// Removes the trailing separator: two nodes A and B build "A, B, ", which
					// becomes "A, B".
					if (toShow.length() > 0)
						toShow.setLength(toShow.length() - 2);
					text.setText(toShow.toString());
				}
				return;
			}
		};

		treeViewer.addSelectionChangedListener(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(final IViewSite site) throws PartInitException {
		super.init(site);
		// The key "ElementMap" must match the one removed in dispose.
		UIPlugin.getDefault().addView("ElementMap", this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		UIPlugin.getDefault().removeView("ElementMap");
		super.dispose();
	}

	/**
	 * Returns the tree viewer of this view.
	 * 
	 * @return the tree viewer
	 */
	public TreeViewer getViewer() {
		return treeViewer;
	}

	/**
	 * Method that creates the context menu for the given tree viewer.
	 */
	private void createContextMenu() {

		// Registering the menu manager with the site lets other contributions add entries to this
		// menu.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
		treeViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, treeViewer);
		// The tree viewer becomes the site's selection provider, so the rest of the workbench can
		// see its selection.
		getSite().setSelectionProvider(treeViewer);
	}
	
	/**
	 * Shows the information bar with the search info of the given project.
	 * 
	 * @param project
	 *            the project
	 */
	public final void reDrawRequestedElementsDetails(final Project project) {
		// The label and its tooltip get the same text, so an info line too long to fit can still
		// be read in the tooltip.
		requestedElementsLabel.setText(project.getSearchInfo()
				.constructInfoBarText());
		requestedElementsLabel.setToolTipText(project.getSearchInfo()
				.constructInfoBarText());
		// Showing the bar also requires clearing exclude; the relayout that follows then shrinks
		// the tree to make room.
		requestedElementsLabelComposite.setVisible(true);
		((GridData) requestedElementsLabelComposite.getLayoutData()).exclude = false;
		// re-layout
		parent.layout(true, true);
	}
	
	
}

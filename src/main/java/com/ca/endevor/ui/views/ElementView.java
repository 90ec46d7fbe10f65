package com.ca.endevor.ui.views;

import com.ca.endevor.element.ViewElements;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ElementViewContentProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Table view of the elements of the current project: the table twin of ElementTreeView.
 */
public class ElementView extends ViewPart {

	private TableViewer tableViewer = null;
	private ElementViewContentProvider contentProvider = null;
	private Composite requestedElementsLabelComposite;
	private Label requestedElementsLabel;
	private Composite parent;

	@Override
	public void createPartControl(final Composite parParent) {
		parent = parParent;
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		parParent.setLayout(layout);
		// Information bar, hidden until reDrawRequestedElementsDetails reveals it.
		requestedElementsLabelComposite = new Composite(parParent, SWT.NULL);
		requestedElementsLabel = new Label(requestedElementsLabelComposite, SWT.NULL);
		requestedElementsLabelComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		requestedElementsLabelComposite.setLayout(new GridLayout());
		requestedElementsLabelComposite.setVisible(false);
		((GridData) requestedElementsLabelComposite.getLayoutData()).exclude = true;

		tableViewer = new TableViewer(parParent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createColumns();
		contentProvider = new ElementViewContentProvider(this);
		tableViewer.setContentProvider(contentProvider);

		createContextMenu();
		tableViewer.addDoubleClickListener(event -> {
			if (((IStructuredSelection) event.getSelection()).size() == 1) {
				viewElement();
			}
		});

		// The retrieval jobs refresh the element lists; the table shows the current project.
		contentProvider.getInitialInput();
		tableViewer.setInput(CurrentProject.getInstance().getCurrent());
	}

	/**
	 * One column per element attribute; the first carries the element icon.
	 */
	private void createColumns() {
		createColumn("Element", 140, e -> e.getName(), UIPlugin.getDefault().getImage("small/element.png")); //$NON-NLS-1$ //$NON-NLS-2$
		createColumn("Type", 80, e -> e.getTypeName(), null); //$NON-NLS-1$
		createColumn("Environment", 90, e -> e.getEnvironment() == null ? "" : e.getEnvironment().getName(), null); //$NON-NLS-1$ //$NON-NLS-2$
		createColumn("Stage", 60, e -> e.getStage() == null ? "" : e.getStage().getName(), null); //$NON-NLS-1$ //$NON-NLS-2$
		createColumn("System", 80, e -> e.getSystem() == null ? "" : e.getSystem().getName(), null); //$NON-NLS-1$ //$NON-NLS-2$
		createColumn("Subsystem", 80, e -> e.getSubsystem() == null ? "" : e.getSubsystem().getName(), null); //$NON-NLS-1$ //$NON-NLS-2$
		createColumn("VVLL", 50, e -> e.getVvll(), null); //$NON-NLS-1$
		createColumn("Signout", 80, e -> e.getSignout(), null); //$NON-NLS-1$
		createColumn("Last level", 120, e -> e.getElmLastLLDate(), null); //$NON-NLS-1$
	}

	private void createColumn(final String title, final int width, final Function<Element, String> text,
			final Image image) {
		TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				String value = element instanceof Element ? text.apply((Element) element) : null;
				return value == null ? "" : value; //$NON-NLS-1$
			}

			@Override
			public Image getImage(final Object element) {
				return image;
			}
		});
	}

	/**
	 * Opens the selected element like a double click in the element tree.
	 */
	private void viewElement() {
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (activeWindow == null) {
			return;
		}
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeWindow.getShell());
		try {
			dialog.run(true, true, new ViewElements(null));
		} catch (InvocationTargetException e) {
			UIPlugin.logError(e);
		} catch (InterruptedException e) {
			UIPlugin.logError(e);
		}
	}

	/**
	 * Registers the context menu, so the element commands can be contributed to it, and publishes
	 * the table selection.
	 */
	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);
		getSite().setSelectionProvider(tableViewer);
	}

	@Override
	public void setFocus() {
		tableViewer.getControl().setFocus();
	}

	/**
	 * Shows the information bar with the search info of the given project.
	 * 
	 * @param project
	 *            the project
	 */
	public final void reDrawRequestedElementsDetails(final Project project) {
		String info = project.getSearchInfo().constructInfoBarText();
		requestedElementsLabel.setText(info);
		requestedElementsLabel.setToolTipText(info);
		requestedElementsLabelComposite.setVisible(true);
		((GridData) requestedElementsLabelComposite.getLayoutData()).exclude = false;
		parent.layout(true, true);
	}
}

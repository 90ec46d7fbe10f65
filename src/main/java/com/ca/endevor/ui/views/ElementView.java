/*
 * Lists the current project's elements in a table, with one column per element attribute and a
 * shared element icon in the first column. createPartControl builds the info bar, the columns and
 * an ElementViewContentProvider that gets this view, then sets the current project as the table's
 * input. A double click on a single row runs ViewElements for that element in a progress dialog.
 * reDrawRequestedElementsDetails fills the info bar from the project's search info.
 */
package com.ca.endevor.ui.views;

import com.ca.endevor.element.ViewElements;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ElementViewContentProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Function;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * Table view of the elements of the current project: the table twin of ElementTreeView.
 */
public class ElementView extends ViewPart {

	private TableViewer tableViewer = null;
	private ViewWidgets.InfoBar infoBar;

	@Override
	public void createPartControl(final Composite parent) {
		ViewWidgets.layOut(parent);
		// Information bar, hidden until reDrawRequestedElementsDetails reveals it.
		infoBar = new ViewWidgets.InfoBar(parent);
		tableViewer = ViewWidgets.createTable(parent);
		// The image is looked up once, and every row returns the same instance.
		Image elementImage = UIPlugin.getDefault().getImage("small/element.png"); //$NON-NLS-1$
		ViewWidgets.createColumn(tableViewer, "Element", 140, new ColumnLabelProvider() { //$NON-NLS-1$
			@Override
			public String getText(final Object element) {
				// Every row is cast to Element, so the content provider must supply only Element
				// objects.
				return ((Element) element).getName();
			}

			@Override
			public Image getImage(final Object element) {
				return elementImage;
			}
		});
		createColumn("Type", 80, e -> e.getTypeName()); //$NON-NLS-1$
		createColumn("Environment", 90, //$NON-NLS-1$
				e -> e.getEnvironment() == null ? null : e.getEnvironment().getName());
		createColumn("Stage", 60, e -> e.getStage() == null ? null : e.getStage().getName()); //$NON-NLS-1$
		createColumn("System", 80, e -> e.getSystem() == null ? null : e.getSystem().getName()); //$NON-NLS-1$
		createColumn("Subsystem", 80, //$NON-NLS-1$
				e -> e.getSubsystem() == null ? null : e.getSubsystem().getName());
		createColumn("VVLL", 50, e -> e.getVvll()); //$NON-NLS-1$
		createColumn("Signout", 80, e -> e.getSignout()); //$NON-NLS-1$
		createColumn("Last level", 120, e -> e.getElmLastLLDate()); //$NON-NLS-1$
		ElementViewContentProvider contentProvider = new ElementViewContentProvider(this);
		tableViewer.setContentProvider(contentProvider);

		ViewWidgets.registerContextMenu(getSite(), tableViewer);
		tableViewer.addDoubleClickListener(event -> {
			// With two or more rows selected, a double click does nothing, so viewElement always
			// sees exactly one element.
			if (((IStructuredSelection) event.getSelection()).size() == 1) {
				viewElement();
			}
		});

		// The retrieval jobs load the element lists; the table shows the current project.
		contentProvider.getInitialInput();
		tableViewer.setInput(CurrentProject.getInstance().getCurrent());
	}

	private void createColumn(final String title, final int width, final Function<Element, String> value) {
		ViewWidgets.createColumn(tableViewer, title, width, ViewWidgets.text(value));
	}

	/**
	 * Opens the selected element like a double click in the element tree.
	 */
	private void viewElement() {
		IWorkbenchWindow activeWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// With no active workbench window there is no shell to parent the dialog, so nothing is
		// opened.
		if (activeWindow == null) {
			return;
		}
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeWindow.getShell());
		try {
			// The selection is read on the UI thread before run forks the cancellable job; List.of
			// rejects null, and the size check above keeps the element non-null.
			dialog.run(true, true, new ViewElements(java.util.List.of(
					(Element) ((IStructuredSelection) tableViewer.getSelection()).getFirstElement())));
		} catch (InvocationTargetException e) {
			// Failures inside ViewElements, and cancellation below, are only logged; the user sees
			// no message.
			UIPlugin.logError(e);
		} catch (InterruptedException e) {
			UIPlugin.logError(e);
		}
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
		infoBar.show(project.getSearchInfo().constructInfoBarText());
	}
}

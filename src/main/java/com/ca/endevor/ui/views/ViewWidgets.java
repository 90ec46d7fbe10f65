package com.ca.endevor.ui.views;

import java.util.function.Function;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPartSite;

/**
 * Pieces shared by the views: the view layout, an information bar, the table with its
 * columns and the registered context menu.
 */
final class ViewWidgets {

	private ViewWidgets() {
	}

	/**
	 * One column, the layout of ElementTreeView.
	 */
	static void layOut(final Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		parent.setLayout(layout);
	}

	/**
	 * A line of text above the table, hidden and taking no space until show is called.
	 */
	static final class InfoBar {
		private final Composite parent;
		private final Composite composite;
		private final Label label;

		InfoBar(final Composite parParent) {
			parent = parParent;
			composite = new Composite(parParent, SWT.NULL);
			label = new Label(composite, SWT.NULL);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			composite.setLayout(new GridLayout());
			composite.setVisible(false);
			((GridData) composite.getLayoutData()).exclude = true;
		}

		/**
		 * Shows the text, also as tool tip so a text too long for the bar can be read.
		 */
		void show(final String text) {
			label.setText(text);
			label.setToolTipText(text);
			composite.setVisible(true);
			((GridData) composite.getLayoutData()).exclude = false;
			parent.layout(true, true);
		}
	}

	/**
	 * A multi-selection table filling the rest of the view.
	 */
	static TableViewer createTable(final Composite parent) {
		TableViewer viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		viewer.getTable().setHeaderVisible(true);
		viewer.getTable().setLinesVisible(true);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return viewer;
	}

	static TableViewerColumn createColumn(final TableViewer viewer, final String title, final int width,
			final CellLabelProvider labelProvider) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(labelProvider);
		return column;
	}

	/**
	 * Column text taken from the row object; null shows as an empty cell.
	 */
	static <T> ColumnLabelProvider text(final Function<T, String> value) {
		return new ColumnLabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(final Object element) {
				String text = value.apply((T) element);
				return text == null ? "" : text; //$NON-NLS-1$
			}
		};
	}

	/**
	 * Registers the (empty) context menu, so commands can be contributed to it (menu id = view
	 * id), and publishes the viewer's selection to the workbench.
	 */
	static void registerContextMenu(final IWorkbenchPartSite site, final StructuredViewer viewer) {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		site.registerContextMenu(menuMgr, viewer);
		site.setSelectionProvider(viewer);
	}
}

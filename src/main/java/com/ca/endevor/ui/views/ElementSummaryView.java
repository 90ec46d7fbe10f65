package com.ca.endevor.ui.views;

import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.service.beans.ElementChangeLvlJsonBean;
import com.ca.endevor.ui.views.providers.ElementSummaryViewContentProvider;

import java.util.function.Function;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

/**
 * Table of the change levels of an element or of its component list (summary of levels), filled
 * through ElementSummaryModel.
 */
public class ElementSummaryView extends ViewPart {

	private TableViewer tableViewer = null;
	private Composite detailsComposite;
	private Label detailsLabel;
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
		// Information bar, hidden until reDrawSearchDetails reveals it.
		detailsComposite = new Composite(parParent, SWT.NULL);
		detailsLabel = new Label(detailsComposite, SWT.NULL);
		detailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		detailsComposite.setLayout(new GridLayout());
		detailsComposite.setVisible(false);
		((GridData) detailsComposite.getLayoutData()).exclude = true;

		tableViewer = new TableViewer(parParent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);
		tableViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createColumn("VVLL", 50, b -> b.getVvll()); //$NON-NLS-1$
		createColumn("User", 80, b -> b.getUserId()); //$NON-NLS-1$
		createColumn("Date", 80, b -> b.getDate()); //$NON-NLS-1$
		createColumn("Time", 50, b -> b.getTime()); //$NON-NLS-1$
		createColumn("CCID", 90, b -> b.getCcid()); //$NON-NLS-1$
		createColumn("Comment", 220, b -> b.getComment()); //$NON-NLS-1$
		createColumn("Statements", 70, b -> b.getStmts()); //$NON-NLS-1$
		createColumn("Inserted", 60, b -> b.getInserted()); //$NON-NLS-1$
		createColumn("Deleted", 60, b -> b.getDeleted()); //$NON-NLS-1$
		ElementSummaryViewContentProvider contentProvider = new ElementSummaryViewContentProvider();
		contentProvider.notifyOnContentChange(this);
		tableViewer.setContentProvider(contentProvider);

		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		Menu menu = menuMgr.createContextMenu(tableViewer.getControl());
		tableViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, tableViewer);
		getSite().setSelectionProvider(tableViewer);

		tableViewer.setInput(ElementSummaryModel.INSTANCE);
	}

	private void createColumn(final String title, final int width,
			final Function<ElementChangeLvlJsonBean, String> value) {
		TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				String text = value.apply(((ElementChangeLvl) element).getBean());
				return text == null ? "" : text; //$NON-NLS-1$
			}
		});
	}

	@Override
	public void setFocus() {
		tableViewer.getControl().setFocus();
	}

	/**
	 * Shows in the information bar which element the levels belong to.
	 * 
	 * @param level
	 *            the first level of the summary
	 */
	public void reDrawSearchDetails(final ElementChangeLvl level) {
		StringBuilder info = new StringBuilder(level.isComponent() ? "Component levels of " : "Levels of "); //$NON-NLS-1$ //$NON-NLS-2$
		info.append(level.getName()).append(" (").append(level.getTypeName()).append(')'); //$NON-NLS-1$
		if (level.getEnvironment() != null && level.getSystem() != null && level.getSubsystem() != null) {
			info.append(" in ").append(level.getEnvironment().getName()).append('/') //$NON-NLS-1$
					.append(level.getSystem().getName()).append('/').append(level.getSubsystem().getName());
		}
		detailsLabel.setText(info.toString());
		detailsLabel.setToolTipText(info.toString());
		detailsComposite.setVisible(true);
		((GridData) detailsComposite.getLayoutData()).exclude = false;
		parent.layout(true, true);
	}
}

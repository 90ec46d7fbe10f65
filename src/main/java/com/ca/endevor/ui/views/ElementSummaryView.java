package com.ca.endevor.ui.views;

import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.service.beans.ElementChangeLvlJsonBean;
import com.ca.endevor.ui.views.providers.ElementSummaryViewContentProvider;

import java.util.function.Function;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Table of the change levels of an element or of its component list (summary of levels), filled
 * through ElementSummaryModel.
 */
public class ElementSummaryView extends ViewPart {

	private TableViewer tableViewer = null;
	private ViewWidgets.InfoBar infoBar;

	@Override
	public void createPartControl(final Composite parent) {
		ViewWidgets.layOut(parent);
		// Information bar, hidden until reDrawSearchDetails reveals it.
		infoBar = new ViewWidgets.InfoBar(parent);
		tableViewer = ViewWidgets.createTable(parent);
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
		ViewWidgets.registerContextMenu(getSite(), tableViewer);
		tableViewer.setInput(ElementSummaryModel.INSTANCE);
	}

	private void createColumn(final String title, final int width,
			final Function<ElementChangeLvlJsonBean, String> value) {
		ViewWidgets.createColumn(tableViewer, title, width,
				ViewWidgets.text((ElementChangeLvl level) -> value.apply(level.getBean())));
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
		infoBar.show(info.toString());
	}
}

package com.ca.endevor.ui.views;

import com.ca.endevor.model.Component;
import com.ca.endevor.model.ComponentModel;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ComponentViewContentProvider;

import java.util.function.Function;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.part.ViewPart;

/**
 * Table of the input and output components of an element (view id "com.ca.endevor.ComponetView"),
 * filled through ComponentModel. Two toolbar toggles filter input and output components.
 */
public class ComponentView extends ViewPart {

	private TableViewer tableViewer = null;
	private ComponentViewContentProvider contentProvider = null;
	private Composite detailsComposite;
	private Label detailsLabel;
	private Composite parent;
	private IAction inputAction;
	private IAction outputAction;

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
		createColumns();
		contentProvider = new ComponentViewContentProvider();
		contentProvider.notifyOnContentChange(this);
		tableViewer.setContentProvider(contentProvider);

		createFilterActions();
		createContextMenu();
		tableViewer.setInput(ComponentModel.INSTANCE);
	}

	private void createColumns() {
		TableViewerColumn first = createColumn("Member", 110, c -> c.getMember()); //$NON-NLS-1$
		// The first column shows whether the component is an input (1) or an output (2).
		first.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				return text(((Component) element).getMember());
			}

			@Override
			public Image getImage(final Object element) {
				Integer type = ((Component) element).getComponentType();
				if (type == null) {
					return null;
				}
				return UIPlugin.getDefault().getImage(type.intValue() == 1 ? "inputComponent.png" //$NON-NLS-1$
						: "outputComponent.png"); //$NON-NLS-1$
			}
		});
		createColumn("Data set", 200, c -> c.getDsn()); //$NON-NLS-1$
		createColumn("Element", 100, c -> c.getElement()); //$NON-NLS-1$
		createColumn("Type", 80, c -> c.getType()); //$NON-NLS-1$
		createColumn("Environment", 90, c -> c.getEnv()); //$NON-NLS-1$
		createColumn("Stage", 50, c -> c.getStg()); //$NON-NLS-1$
		createColumn("System", 80, c -> c.getSystem()); //$NON-NLS-1$
		createColumn("Subsystem", 80, c -> c.getSubsystem()); //$NON-NLS-1$
	}

	private TableViewerColumn createColumn(final String title, final int width,
			final Function<Component, String> value) {
		TableViewerColumn column = new TableViewerColumn(tableViewer, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(final Object element) {
				return text(value.apply((Component) element));
			}
		});
		return column;
	}

	private static String text(final String value) {
		return value == null ? "" : value; //$NON-NLS-1$
	}

	/**
	 * Input and output components are both shown until a toggle is switched off.
	 */
	private void createFilterActions() {
		inputAction = new Action("Input components", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
			@Override
			public void run() {
				applyFilter();
			}
		};
		inputAction.setImageDescriptor(UIPlugin.getDefault().getImageDescriptor("inputComponent.png")); //$NON-NLS-1$
		inputAction.setChecked(true);
		outputAction = new Action("Output components", IAction.AS_CHECK_BOX) { //$NON-NLS-1$
			@Override
			public void run() {
				applyFilter();
			}
		};
		outputAction.setImageDescriptor(UIPlugin.getDefault().getImageDescriptor("outputComponent.png")); //$NON-NLS-1$
		outputAction.setChecked(true);
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(inputAction);
		toolBar.add(outputAction);
	}

	private void applyFilter() {
		contentProvider.setFilter(inputAction.isChecked(), outputAction.isChecked());
		tableViewer.refresh();
	}

	/**
	 * Registers the context menu, so the component commands can be contributed to it, and
	 * publishes the table selection.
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
	 * Shows the element whose components are listed in the information bar.
	 * 
	 * @param model
	 *            the component model with at least one component and a source element
	 */
	public void reDrawSearchDetails(final ComponentModel model) {
		Element source = model.getComponentSource();
		String info = "Components of " + source.getName() + " (" + source.getTypeName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		detailsLabel.setText(info);
		detailsLabel.setToolTipText(info);
		detailsComposite.setVisible(true);
		((GridData) detailsComposite.getLayoutData()).exclude = false;
		parent.layout(true, true);
	}
}

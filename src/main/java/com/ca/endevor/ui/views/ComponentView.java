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
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Table of the input and output components of an element (view id "com.ca.endevor.ComponetView"),
 * filled through ComponentModel. Two toolbar toggles filter input and output components.
 */
public class ComponentView extends ViewPart {

	private TableViewer tableViewer = null;
	private ComponentViewContentProvider contentProvider = null;
	private ViewWidgets.InfoBar infoBar;
	private IAction inputAction;
	private IAction outputAction;

	@Override
	public void createPartControl(final Composite parent) {
		ViewWidgets.layOut(parent);
		// Information bar, hidden until reDrawSearchDetails reveals it.
		infoBar = new ViewWidgets.InfoBar(parent);
		tableViewer = ViewWidgets.createTable(parent);
		// The first column shows whether the component is an input (1) or an output (2).
		ViewWidgets.createColumn(tableViewer, "Member", 110, new ColumnLabelProvider() { //$NON-NLS-1$
			@Override
			public String getText(final Object element) {
				String member = ((Component) element).getMember();
				return member == null ? "" : member; //$NON-NLS-1$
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
		contentProvider = new ComponentViewContentProvider();
		contentProvider.notifyOnContentChange(this);
		tableViewer.setContentProvider(contentProvider);

		createFilterActions();
		ViewWidgets.registerContextMenu(getSite(), tableViewer);
		tableViewer.setInput(ComponentModel.INSTANCE);
	}

	private void createColumn(final String title, final int width, final Function<Component, String> value) {
		ViewWidgets.createColumn(tableViewer, title, width, ViewWidgets.text(value));
	}

	/**
	 * Input and output components are both shown until a toggle is switched off.
	 */
	private void createFilterActions() {
		inputAction = createFilterAction("Input components", "inputComponent.png"); //$NON-NLS-1$ //$NON-NLS-2$
		outputAction = createFilterAction("Output components", "outputComponent.png"); //$NON-NLS-1$ //$NON-NLS-2$
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(inputAction);
		toolBar.add(outputAction);
	}

	private IAction createFilterAction(final String text, final String image) {
		IAction action = new Action(text, IAction.AS_CHECK_BOX) {
			@Override
			public void run() {
				contentProvider.setFilter(inputAction.isChecked(), outputAction.isChecked());
				tableViewer.refresh();
			}
		};
		action.setImageDescriptor(UIPlugin.getDefault().getImageDescriptor(image));
		action.setChecked(true);
		return action;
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
		infoBar.show("Components of " + source.getName() + " (" + source.getTypeName() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}

package com.ca.endevor.ui.views;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.PackageList;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.ui.ICAUIConstants;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.PackageViewContentProvider;

import java.util.function.Function;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * Table of the packages of a connection. The list comes from PackageViewController (filtered by
 * the connection's PackageFilter) and is shown through PackageViewContentProvider; packages in
 * edit are blue, executed ones grey. A double click opens the package's SCL file.
 */
public class PackageView extends ViewPart {

	private TableViewer tableViewer = null;
	private Combo connectionCombo;

	@Override
	public void createPartControl(final Composite parent) {
		ViewWidgets.layOut(parent);
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		top.setLayout(new GridLayout(2, false));
		new Label(top, SWT.NONE).setText("Connection:"); //$NON-NLS-1$
		connectionCombo = new Combo(top, SWT.READ_ONLY);
		connectionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The connection list is read again whenever the combo gets the focus.
		connectionCombo.addListener(SWT.FocusIn, event -> fillConnections());
		connectionCombo.addListener(SWT.Selection, event -> refreshPackages());

		tableViewer = ViewWidgets.createTable(parent);
		ViewWidgets.createColumn(tableViewer, "Package", 160, new PackageLabelProvider(p -> p.getName()) { //$NON-NLS-1$
			// A package being refreshed shows the processing animation.
			@Override
			public Image getImage(final Object element) {
				return PackageViewController.getInstance().getIndicationImage(element);
			}
		});
		createColumn("Status", 90, p -> p.getStatus()); //$NON-NLS-1$
		createColumn("Description", 220, p -> p.getDescription()); //$NON-NLS-1$
		createColumn("Type", 40, p -> p.getBean().getType()); //$NON-NLS-1$
		createColumn("Created by", 80, p -> p.getBean().getCreateUsrid()); //$NON-NLS-1$
		createColumn("Updated", 110, p -> p.getBean().getUpdateDate()); //$NON-NLS-1$
		tableViewer.setContentProvider(new PackageViewContentProvider());
		// A double click opens the package's SCL file, the one the to-package commands write.
		tableViewer.addDoubleClickListener(event -> {
			if (((IStructuredSelection) event.getSelection()).getFirstElement() instanceof PackageViewElement pkg) {
				pkg.getConnection().openPackageSCL(pkg.getName() + PackageList.SCL_EXTENSION);
			}
		});

		IAction refreshAction = new Action("Refresh") { //$NON-NLS-1$
			@Override
			public void run() {
				refreshPackages();
			}
		};
		refreshAction.setImageDescriptor(UIPlugin.getDefault().getImageDescriptor("view/refresh.gif")); //$NON-NLS-1$
		getViewSite().getActionBars().getToolBarManager().add(refreshAction);
		// The selected package, while in edit, becomes the context package of the current project of
		// its connection: the to-package commands write their SCL into it.
		IAction contextAction = new Action("Set as Context Package") { //$NON-NLS-1$
			@Override
			public void run() {
				IProject current = CurrentProject.getInstance().getCurrent();
				if (current != null && tableViewer.getStructuredSelection().getFirstElement() instanceof PackageViewElement pkg
						&& "INEDIT".equalsIgnoreCase(pkg.getStatus()) //$NON-NLS-1$
						&& pkg.getConnection().getConnectionName().equals(current.getConnection())) {
					current.setContextPackage(pkg.getName());
				}
			}
		};
		getViewSite().getActionBars().getToolBarManager().add(contextAction);
		ViewWidgets.registerContextMenu(getSite(), tableViewer);

		// The table gets its input (a connection) from the controller's "packages" event.
		tableViewer.setInput(null);
		fillConnections();
	}

	private void createColumn(final String title, final int width,
			final Function<PackageViewElement, String> value) {
		ViewWidgets.createColumn(tableViewer, title, width, new PackageLabelProvider(value));
	}

	/**
	 * Text of one column; the row colour follows the package status.
	 */
	private static class PackageLabelProvider extends ColumnLabelProvider {
		private final Function<PackageViewElement, String> value;

		PackageLabelProvider(final Function<PackageViewElement, String> parValue) {
			this.value = parValue;
		}

		@Override
		public String getText(final Object element) {
			String text = value.apply((PackageViewElement) element);
			return text == null ? "" : text; //$NON-NLS-1$
		}

		@Override
		public Color getForeground(final Object element) {
			String status = ((PackageViewElement) element).getStatus();
			if ("INEDIT".equalsIgnoreCase(status)) { //$NON-NLS-1$
				return ICAUIConstants.PACKAGE_VIEW_ROW_COLOR_1368A9;
			}
			if ("EXECUTED".equalsIgnoreCase(status)) { //$NON-NLS-1$
				return ICAUIConstants.PACKAGE_VIEW_ROW_COLOR_88888D;
			}
			return null;
		}
	}

	/**
	 * Fills the combo with the connection names, keeping the chosen one.
	 */
	private void fillConnections() {
		String chosen = connectionCombo.getText();
		connectionCombo.removeAll();
		for (Connection conn : RepositoryController.getInstance().getConnections()) {
			connectionCombo.add(conn.getConnectionName());
		}
		int index = connectionCombo.indexOf(chosen);
		if (index >= 0) {
			connectionCombo.select(index);
		}
	}

	/**
	 * Lists the packages of the chosen connection; the controller shows them when they arrive.
	 */
	private void refreshPackages() {
		Connection conn = RepositoryController.getInstance().getConnection(connectionCombo.getText());
		if (conn != null) {
			PackageViewController.getInstance().refreshPackageList(conn, true);
		}
	}

	@Override
	public void setFocus() {
		connectionCombo.setFocus();
	}
}

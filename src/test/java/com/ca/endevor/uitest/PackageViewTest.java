/*
 * Drives the Package view against the project10 fixture. The list helper chooses a connection in
 * the view's combo and reads the table rows. The test then checks, in order: the full listing
 * clears a context package that is not in edit, the toolbar action sets the context package, a
 * connection filter narrows the query, the processing image comes and goes, Generate to Package
 * writes the SCL, and a double click opens it.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Test;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import com.ca.endevor.model.CurrentProject;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.PackageFilter;
import com.ca.endevor.model.PackageViewController;
import com.ca.endevor.model.PackageViewElement;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.ui.views.ElementTreeView;
import com.ca.endevor.ui.views.PackageView;
import com.ca.endevor.ui.views.providers.PackageViewContentProvider;

/**
 * The package view lists a connection's packages (filtered, with the processing indication),
 * keeps a project's context package only while it is in edit, and opens the SCL a to-package command wrote.
 */
public class PackageViewTest {

	/** Chooses the connection in the view's combo, as the user does, and waits for the listed packages. */
	private static List<String> list(PackageView view, String conn, int count) throws Exception {
		TableViewer viewer = (TableViewer) Fixture.viewer(view);
		// The connection combo is the first combo under the viewer control's parent.
		Combo combo = UI.get(() -> Fixture.combos(viewer.getControl().getParent()).get(0));
		UI.run(() -> {
			// Sends FocusIn before the selection, as a user's click would. Then it selects the
			// connection by its index and fires Selection so the view's own listeners run.
			combo.notifyListeners(SWT.FocusIn, new Event());
			combo.select(combo.indexOf(conn));
			combo.notifyListeners(SWT.Selection, new Event());
		});
		UI.waitForJobs(30_000);
		// The poll returns null until the table has exactly count rows, which keeps waitFor
		// waiting. Each row reads as name and status, for example "PKGPAY0001 INEDIT".
		return UI.waitFor(count + " packages", 10_000, () -> {
			List<String> rows = new ArrayList<>();
			for (TableItem item : viewer.getTable().getItems()) {
				rows.add(item.getText(0) + " " + item.getText(1));
			}
			return rows.size() == count ? rows : null;
		});
	}

	@Test
	public void listsFiltersKeepsContextPackageAndOpensPackageScl() throws Exception {
		Project p = Fixture.project10("10PKG");
		Connection conn = p.getConnectionObject();
		// The context package is set to the executed package before the first listing, so that
		// listing can be shown to clear it.
		UI.run(() -> p.setContextPackage("PKGHR00003"));
		PackageView view = Fixture.showView("com.ca.endevor.ui.views.PackageView");
		assertEquals(List.of("PKGPAY0001 INEDIT", "PKGREC0002 APPROVED", "PKGHR00003 EXECUTED"),
				list(view, "10CONN", 3));
		assertEquals("an executed package is no context package", "", p.getContextPackage());
		// the view's action makes the selected package in edit the current project's context package
		UI.run(() -> {
			// The action works on the current project, so p is made current first.
			CurrentProject.getInstance().setCurrent(p);
			TableViewer table = (TableViewer) Fixture.viewer(view);
			// Row 0 is PKGPAY0001, which the first listing shows as INEDIT.
			table.setSelection(new StructuredSelection(table.getElementAt(0)));
			for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
				// The action is found by its label among the view's toolbar items.
				if (item instanceof ActionContributionItem a && "Set as Context Package".equals(a.getAction().getText())) {
					a.getAction().run();
				}
			}
		});
		assertEquals("PKGPAY0001", p.getContextPackage());

		// the connection's filter (restored from its memento) goes with the query
		XMLMemento memento = XMLMemento.createWriteRoot("PackageFilter");
		memento.putString("status", "INEDIT");
		PackageFilter filter = new PackageFilter();
		filter.loadFromMemento(memento);
		UI.run(() -> {
			conn.setPackageFilter(filter);
		});
		try {
			assertEquals(List.of("PKGPAY0001 INEDIT"), list(view, "10CONN", 1));
		} finally {
			// Clears the filter even if the listing fails, so later listings are unfiltered.
			conn.setPackageFilter(null);
		}
		assertEquals("a package in edit stays the context package", "PKGPAY0001", p.getContextPackage());

		// a package being refreshed shows the processing animation in its row
		TableViewer viewer = (TableViewer) Fixture.viewer(view);
		PackageViewElement pkg = conn.getPackageList().getPackages().get(0);
		pkg.setProcessing(true);
		// The property change is fired by hand with the property name "processing" and the package
		// as the new value, so the provider redraws that row.
		UI.run(() -> ((PackageViewContentProvider) viewer.getContentProvider()).propertyChange(
				new PropertyChangeEvent(PackageViewController.getInstance(), "processing", null, pkg)));
		UI.waitFor("processing image", 5_000, () -> viewer.getTable().getItem(0).getImage(0) != null);
		pkg.setProcessing(false);
		// No second event is fired here. The test only waits for the row's image to clear after
		// processing is set back to false.
		UI.waitFor("processing ends", 5_000, () -> viewer.getTable().getItem(0).getImage(0) == null);

		// Generate to Package writes the package's SCL; a double click on the package opens it
		ElementTreeView tree = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");
		Fixture.selectInTree(tree.getViewer(), o -> o instanceof ElementTreeNode n && n.getNodeName().equals("I10MINE"));
		Fixture.executeAsync("com.ca.endevor.ui.toPackageGenerateElementCommand");
		// The options dialog title carries the project name.
		Shell dialog = UI.waitForActiveShell("Generate Options - 10PKG", 10_000);
		UI.run(() -> UI.pressButton(dialog, "OK"));
		// The SCL is written to a file named after PKGPAY0001, the context package set earlier.
		IFile scl = conn.getPackageList().getSCLFile("PKGPAY0001.scl");
		UI.waitFor("package SCL", 10_000, () -> scl.exists());
		String text = new String(scl.getContents().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("GENERATE") && text.contains("I10MINE"));
		// Brings the Package view forward again, since showing the Element Tree view moved it
		// back.
		Fixture.showView("com.ca.endevor.ui.views.PackageView");
		UI.run(() -> {
			viewer.getTable().setSelection(0);
			// DefaultSelection is the event SWT sends for a double click on a table row.
			viewer.getTable().notifyListeners(SWT.DefaultSelection, new Event());
		});
		// findEditor gives null until the editor for the SCL file is open, which keeps the wait
		// polling.
		UI.waitFor("SCL editor", 10_000, () -> UI.window().getActivePage().findEditor(new FileEditorInput(scl)));
		UI.run(() -> UI.window().getActivePage().closeAllEditors(false));
	}
}

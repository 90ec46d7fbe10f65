package com.ca.endevor.uitest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.ui.views.ElementTreeView;

/**
 * Issue 10, job 2: ElementCommandPropertyTester's properties show the popup commands as plugin.xml declares them.
 */
public class CommandEnablementTest {

	private static List<String> menuOn(ElementTreeView view, String element) throws Exception {
		Fixture.selectInTree(view.getViewer(), o -> o instanceof ElementTreeNode n && n.getNodeName().equals(element));
		return Fixture.menuLabels(view.getViewer());
	}

	@Test
	public void popupMenuFollowsProjectElementAndContextPackage() throws Exception {
		Connection conn = Fixture.connect("10CONN");
		Project p = Fixture.project(conn, "10MENU", "FINANCE", "ACCTPAY");
		UI.run(() -> CurrentProject.getInstance().setCurrent(p));
		ElementTreeView view = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");

		// an element of the project's entry stage with components
		List<String> entry = menuOn(view, "PAYROLL1");
		assertTrue(entry.toString(), entry.containsAll(List.of("Retrieve and Open", "Delete Element...",
				"List Components", "Summary of Component Levels", "Browse Components")));
		assertFalse(entry.toString(), entry.contains("Add to Project"));
		assertFalse(entry.toString(), entry.contains("Generate to Package..."));
		assertFalse(entry.toString(), entry.contains("Compare with Remote"));
		// an element of another stage, without components
		List<String> other = menuOn(view, "PAYREC");
		assertTrue(other.toString(), other.contains("Add to Project"));
		assertFalse(other.toString(), other.contains("List Components"));
		// a stage node
		Fixture.selectInTree(view.getViewer(), o -> o instanceof StageTreeNode);
		List<String> stage = Fixture.menuLabels(view.getViewer());
		assertTrue(stage.toString(), stage.containsAll(List.of("Create Element...", "Update Element Statuses", "List Listings")));
		assertFalse(stage.toString(), stage.contains("View"));

		// with a context package the to-package commands appear
		try {
			UI.run(() -> p.setContextPackage("PKGPAY0001"));
			assertTrue(menuOn(view, "PAYROLL1").containsAll(List.of("Delete to Package...", "Generate to Package...",
					"Move to Package")));
		} finally {
			UI.run(() -> p.setContextPackage(""));
		}
	}
}

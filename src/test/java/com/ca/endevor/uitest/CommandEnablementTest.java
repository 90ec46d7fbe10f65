package com.ca.endevor.uitest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.junit.Test;

import com.ca.endevor.commands.ElementCommandPropertyTester;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.ui.views.ElementTreeView;

/**
 * ElementCommandPropertyTester's properties show the popup commands as plugin.xml declares them.
 */
public class CommandEnablementTest {

	private static List<String> menuOn(ElementTreeView view, String element) throws Exception {
		Fixture.selectInTree(view.getViewer(), o -> o instanceof ElementTreeNode n && n.getNodeName().equals(element));
		return Fixture.menuLabels(view.getViewer());
	}

	@Test
	public void popupMenuFollowsProjectElementAndContextPackage() throws Exception {
		Project p = Fixture.project10("10MENU");
		ElementTreeView view = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");

		// an element of the project's entry stage with components
		List<String> entry = menuOn(view, "I10MINE");
		assertTrue(entry.toString(), entry.containsAll(List.of("Retrieve and Open", "Delete Element...",
				"List Components", "Summary of Component Levels", "Browse Components")));
		assertFalse(entry.toString(), entry.contains("Add to Project"));
		assertFalse(entry.toString(), entry.contains("Generate to Package..."));
		assertFalse(entry.toString(), entry.contains("Compare with Remote"));
		// an element of another stage, without components
		List<String> other = menuOn(view, "I10UP");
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
			assertTrue(menuOn(view, "I10MINE").containsAll(List.of("Delete to Package...", "Generate to Package...",
					"Move to Package")));
		} finally {
			UI.run(() -> p.setContextPackage(""));
		}
	}

	/**
	 * An element row offers the element commands but not Browse Member; a row of its components (PAYROLL1 of the seed
	 * has some) offers Browse Member and no element command.
	 */
	@Test
	public void elementRowAndComponentRowOfferTheirOwnCommands() throws Exception {
		Fixture.project10("10MENU");
		TableViewer elements = (TableViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementView"));
		UI.waitFor("PAYROLL1 row", 30_000, () -> {
			for (int i = 0; i < elements.getTable().getItemCount(); i++) {
				if (elements.getElementAt(i) instanceof Element e && e.getName().equals("PAYROLL1")) {
					Fixture.select(elements, e);
					return e;
				}
			}
			return null;
		});
		List<String> element = Fixture.menuLabels(elements);
		assertTrue(element.toString(), element.containsAll(List.of("Retrieve and Open", "View", "Generate...",
				"Browse Element", "List Components")));
		assertFalse(element.toString(), element.contains("Browse Member"));

		Fixture.execute("com.ca.endevor.ui.listComponentsElementCommand");
		TableViewer components = (TableViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ComponetView"));
		UI.waitFor("a component row", 30_000, () -> components.getTable().getItemCount() > 0);
		UI.run(() -> Fixture.select(components, components.getElementAt(0)));
		List<String> component = Fixture.menuLabels(components);
		assertTrue(component.toString(), component.contains("Browse Member"));
		assertTrue(component.toString(), Collections.disjoint(component, List.of("Retrieve and Open", "View",
				"Retrieve to Data Set...", "Delete Element...", "Generate...", "Move", "Sign In...", "Browse Element",
				"List Listings", "Summary of Element Levels")));
	}

	/** With no project at all, the package test of a search result's stage node (no element) answers false. */
	@Test
	public void toPackageIsOffWithoutACurrentProject() throws Exception {
		Fixture.project10("10MENU");
		ElementTreeView results = Fixture.search("10CONN", "FINANCE", "I10MINE");
		Object stage = Fixture.selectInTree(results.getViewer(), o -> o instanceof StageTreeNode);
		try {
			Fixture.withoutProjects(() -> assertFalse(
					UI.get(() -> new ElementCommandPropertyTester().test(stage, "isToPackage", null, null))));
		} finally {
			Fixture.project10("10MENU");
		}
	}

	/** Results of a repository search: no project to retrieve into, delete from or add to; components still. */
	@Test
	public void repositorySearchResultsOfferNoProjectCommands() throws Exception {
		Fixture.project10("10MENU");
		ElementTreeView view = Fixture.search("10CONN", "FINANCE", "I10MINE");
		List<String> found = menuOn(view, "I10MINE");
		assertTrue(found.toString(), found.containsAll(List.of("View", "List Components", "Browse Components")));
		assertFalse(found.toString(), found.contains("Retrieve and Open"));
		assertFalse(found.toString(), found.contains("Delete Element..."));
		assertFalse(found.toString(), found.contains("Add to Project"));
	}
}

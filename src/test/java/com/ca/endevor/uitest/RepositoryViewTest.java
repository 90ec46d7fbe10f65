/*
 * UI tests for the repository side of the plug-in: creating connections and the inventory they
 * load, connection errors, removing a connection, the view's filter combos, the search dialog and
 * the search history. Each test uses its own connection name, and several checks search the text
 * of a tree as Fixture.treeText writes it, with one space of indent per level. Searches go through
 * the search helper, which fills the dialog, waits for the jobs and returns the sorted names of
 * the elements the search project shows.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.RepositoryTreeNode;
import com.ca.endevor.ui.UIPlugin;

/** Connections, the Repository view's filters, search and search history. */
public class RepositoryViewTest {
	static final String REPOSITORY_VIEW = "com.ca.endevor.repositoryView";

	static TreeViewer repositoryView() throws Exception {
		// Shows the Repository view and returns its viewer as a TreeViewer.
		return (TreeViewer) Fixture.viewer(Fixture.showView(REPOSITORY_VIEW));
	}

	@Test
	public void newConnectionShowsItsInventory() throws Exception {
		Fixture.connect("7-CONN");
		TreeViewer viewer = repositoryView();
		Object node = Fixture.selectInTree(viewer, o -> o instanceof RepositoryTreeNode r && r.getNodeName().equals("7-CONN"));
		String tree = UI.get(() -> {
			// Four levels below the connection reach system, subsystem, environment and stage.
			viewer.expandToLevel(node, 4);
			return Fixture.treeText(viewer.getTree());
		});
		// The text is cut at the connection's name so the trees of other connections cannot
		// satisfy the checks.
		tree = tree.substring(tree.indexOf("7-CONN"));
		assertTrue(tree, tree.contains("\n FINANCE\n  ACCTPAY\n   DEV\n    1 (DEVSTG1)\n    2 (DEVSTG2)\n   QA\n")
				&& tree.contains("\n HR\n  PAYROLL\n"));
	}

	/** A refused sign-in or no server: the load's error is shown, nothing hangs. */
	@Test
	public void wrongPasswordOrPortShowsTheError() throws Exception {
		// A wrong password gives a message with NOT AUTHORIZED; port 1, with no server, gives a
		// sign-in error.
		assertTrue(connectionError("7-BADPW", Fixture.port(), "WRONG").contains("NOT AUTHORIZED"));
		assertTrue(connectionError("7-NOPORT", "1", Fixture.PASSWORD).contains("Sign in"));
	}

	private static String connectionError(String name, String port, String password) throws Exception {
		Fixture.executeAsync("com.ca.endevor.ui.newConnectionCommand");
		Shell dialog = UI.waitForActiveShell("New Connection", 10_000);
		UI.run(() -> {
			List<Text> texts = Fixture.texts(dialog);
			// The dialog's Text fields are filled in order: name, host, port, datasource, user and
			// password.
			String[] values = { name, "localhost", port, Fixture.DATASOURCE, Fixture.USER, password };
			for (int i = 0; i < values.length; i++) {
				texts.get(i).setText(values[i]);
			}
			UI.pressButton(dialog, "OK");
		});
		Shell error = UI.waitForActiveShell("Load inventory failed", 30_000);
		String message = UI.get(() -> Fixture.allText(error));
		UI.run(() -> UI.pressButton(error, "OK"));
		UI.waitForJobs(10_000);
		// The failed load leaves nothing under the name, and removeConnection then clears the
		// entry.
		assertTrue(RepositoryController.getInstance().getConnection(name).isEmpty());
		UI.run(() -> RepositoryController.getInstance().removeConnection(name));
		return message;
	}

	/** Cancel keeps the selected connection; OK removes it from the view and the saved endevor.xml. */
	@Test
	public void removeConnectionLeavesViewAndEndevorXml() throws Exception {
		Fixture.connect("7-REMOVE");
		TreeViewer viewer = repositoryView();
		// Cancel runs first, so the connection is still there to remove with OK.
		for (String button : new String[] { "Cancel", "OK" }) {
			Fixture.selectInTree(viewer, o -> o instanceof RepositoryTreeNode r && r.getNodeName().equals("7-REMOVE"));
			Fixture.executeAsync("com.ca.endevor.ui.removeConnectionCommand");
			Shell confirm = UI.waitForActiveShell("Remove Connection", 10_000);
			UI.run(() -> UI.pressButton(confirm, button));
			// Waits until the dialog is gone and the connection's presence fits the button: still
			// present after Cancel, null after OK.
			UI.waitFor(button, 10_000, () -> UI.display().getActiveShell() != confirm
					&& button.equals("Cancel") == (RepositoryController.getInstance().getConnection("7-REMOVE") != null));
		}
		assertFalse(UI.get(() -> Fixture.treeText(viewer.getTree())).contains("7-REMOVE"));
		// Saving first makes endevor.xml reflect the removal before it is read.
		UI.run(() -> UIPlugin.getDefault().saveEndevor());
		// The name is matched in quotes so longer names that contain it do not count.
		assertFalse(Files.readString(UIPlugin.getDefault().getStateLocation().append("endevor.xml").toFile().toPath())
				.contains("\"7-REMOVE\""));
	}

	@Test
	public void filterCombosNarrowTheTree() throws Exception {
		Fixture.connect("7-FILTER");
		TreeViewer viewer = repositoryView();
		UI.run(() -> {
			List<Combo> combos = Fixture.combos(viewer.getControl().getParent());
			try {
				// The first combo filters systems; FIN* narrows the subsystem list to FINANCE's
				// two subsystems.
				combos.get(0).setText("FIN*");
				assertArrayEquals(new String[] { "*", "ACCTPAY", "ACCTREC" }, combos.get(1).getItems());
				// ? matches any one character, so only ACCTREC is left.
				combos.get(1).setText("ACCTR?C");
				viewer.expandAll();
				String tree = Fixture.treeText(viewer.getTree());
				tree = tree.substring(tree.indexOf("7-FILTER"));
				assertTrue(tree, tree.contains("\n FINANCE\n  ACCTREC\n"));
				assertFalse(tree, tree.contains("ACCTPAY") || tree.contains("\n HR\n"));
			} finally {
				// Both combos go back to * even on failure, so the view is left unfiltered.
				combos.get(0).setText("*");
				combos.get(1).setText("*");
			}
		});
	}

	/** The combos follow each other and reset a chosen value that matches nothing; OK shows the search. */
	@Test
	public void searchDialogShowsTheMatchingElements() throws Exception {
		Fixture.connect("7-SEARCH");
		Shell dialog = Fixture.openSearch("7-SEARCH", "FINANCE");
		UI.run(() -> {
			List<Combo> combos = Fixture.combos(dialog);
			assertEquals("FINANCE", combos.get(0).getText());
			combos.get(0).setText("FIN*");
			assertArrayEquals(new String[] { "*", "ACCTPAY", "ACCTREC" }, combos.get(1).getItems());
			combos.get(1).setText("ACCTPAY");
			assertArrayEquals(new String[] { "*", "DEV", "QA" }, combos.get(2).getItems());
			// PROD is not among the environments; the Selection event makes the dialog reset it to
			// *.
			combos.get(2).setText("PROD");
			combos.get(2).notifyListeners(SWT.Selection, new Event());
			assertEquals("*", combos.get(2).getText());
		});
		assertEquals("[PAYROLL1, PAYROLL2]", search(dialog, "PAY*", "cobol"));
	}

	@Test
	public void searchHistoryShowsEarlierSearchesAgain() throws Exception {
		Fixture.connect("7-HISTORY");
		assertEquals("[EMPMAINT]", search(Fixture.openSearch("7-HISTORY", "HR"), "EMP*", "*"));
		Project first = UI.get(() -> shown());
		assertEquals("[RECVJOB]", search(Fixture.openSearch("7-HISTORY", "FINANCE"), "RECV*", "*"));
		TreeViewer viewer = repositoryView();
		// Reopens the first search from the Search History menu, whose item is labelled with that
		// search's info bar text.
		UI.run(() -> Fixture.runMenuItem(viewer.getControl(), "Search History", first.getSearchInfo().constructInfoBarText()));
		UI.waitForJobs(30_000);
		// The history brings back the same Project object, not a new search.
		assertSame(first, UI.get(() -> shown()));
	}

	/** Types type and element pattern, presses OK: the names of the elements the project tree shows. */
	private static String search(Shell dialog, String element, String type) throws Exception {
		UI.run(() -> {
			// The first Text of the dialog takes the type pattern, the second the element pattern.
			Fixture.texts(dialog).get(0).setText(type);
			Fixture.texts(dialog).get(1).setText(element);
			UI.pressButton(dialog, "OK");
		});
		UI.waitForJobs(30_000);
		Thread.sleep(300);
		return UI.get(() -> {
			assertTrue(CurrentProject.getInstance().isSearchProjectDisplayed());
			TreeViewer tree = (TreeViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementTreeView"));
			tree.expandAll();
			String text = Fixture.treeText(tree.getTree());
			TreeSet<String> names = new TreeSet<>();
			// Each element of the shown project must appear in the tree's text; the TreeSet sorts
			// the names and drops duplicates.
			for (Element e : shown().fetchMapElementsList()) {
				assertTrue(e.getName() + " in\n" + text, text.contains(e.getName()));
				names.add(e.getName());
			}
			return names.toString();
		});
	}

	/** The project the project tree (ElementTreeView) shows. UI thread. */
	private static Project shown() throws Exception {
		Project shown = (Project) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementTreeView")).getInput();
		// The search results project has this name.
		assertEquals("EndevorSearchResults", shown.getName());
		return shown;
	}
}

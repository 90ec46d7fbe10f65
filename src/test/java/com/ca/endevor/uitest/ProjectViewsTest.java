/*
 * UI tests for projects: creating one from a subsystem in the Repository view, editing one through
 * its property page, and the Element view. Each test connects a fixture connection, acts through
 * views, menus and dialogs, and then waits for jobs or polls the widgets before asserting. Dialog
 * and widget work runs through UI.run or UI.get, and commands that open dialogs are started
 * asynchronously so the test can wait for the shell.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.model.ui.RepositoryTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;

/** New project on a subsystem, the project trees, its property page, the Element view. */
public class ProjectViewsTest {
	/**
	 * View id of the Project view, which two tests open.
	 */
	private static final String PROJECT_VIEW = "com.ca.endevor.ui.views.ProjectView";

	/** The Repository view's New Project: no error logged, stages, elements and local files in the trees. */
	@Test
	public void newProjectOnSubsystemShowsStagesElementsAndLocalFiles() throws Exception {
		Fixture.connect("7-PRJ");
		TreeViewer repository = RepositoryViewTest.repositoryView();
		Fixture.selectInTree(repository, o -> o instanceof SubSystemTreeNode s && s.getNodeName().equals("ACCTPAY")
				&& ((RepositoryTreeNode) s.getParent().getParent()).getNodeName().equals("7-PRJ"));
		// Log events can arrive from job threads, so the collected messages go into a thread-safe
		// list.
		List<String> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> errors.add(status.getSeverity() + " " + status.getMessage());
		Platform.addLogListener(log);
		// Runs the menu item later on the UI thread, because the dialog it opens would block, and
		// the test then waits for the dialog's shell.
		UI.display().asyncExec(() -> Fixture.runMenuItem(repository.getControl(), "New Project..."));
		Shell dialog = UI.waitForActiveShell("New Project", 10_000);
		UI.run(() -> {
			// The first three editable texts are the name, the CCID and the description.
			List<Text> texts = Fixture.texts(dialog);
			texts.get(0).setText("7-NEWPRJ");
			// The CCID prompt is present, and the assertion message names the preference that
			// requires it.
			assertTrue("pref_require_ccid", Fixture.allText(dialog).contains("Enter a default CCID"));
			texts.get(1).setText("CCID7");
			texts.get(2).setText("new project");
			UI.pressButton(dialog, "OK");
		});
		UI.waitFor("the new project", 10_000, () -> ProjectController.getInstance().contains("7-NEWPRJ"));
		// The listener stays registered until all jobs have ended, so errors from the background
		// work after creation are caught too.
		UI.waitForJobs(60_000);
		Platform.removeLogListener(log);
		// Only entries that start with the ERROR severity number and a space fail the test.
		// Warnings are allowed.
		assertFalse(errors.toString(), errors.stream().anyMatch(e -> e.startsWith(IStatus.ERROR + " ")));
		IProject workspaceProject = ResourcesPlugin.getWorkspace().getRoot().getProject("7-NEWPRJ");
		assertTrue(workspaceProject.isOpen());
		String tree = UI.get(() -> {
			TreeViewer elements = (TreeViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementTreeView"));
			assertEquals("7-NEWPRJ", ((Project) elements.getInput()).getName());
			elements.expandAll();
			return Fixture.treeText(elements.getTree());
		});
		// (?s) lets the dot match across lines, so the tree must list stage 1 with PAYROLL1 and
		// PAYROLL2, then stage 2 with PAYREC.
		assertTrue(tree, tree.matches("(?s).*1 \\(DEVSTG1\\)\n.*PAYROLL1.*PAYROLL2.*2 \\(DEVSTG2\\)\n.*PAYREC.*"));
		workspaceProject.getFile("NOTES.txt").create(new ByteArrayInputStream(new byte[1]), true, null);
		TreeViewer projects = (TreeViewer) Fixture.viewer(Fixture.showView(PROJECT_VIEW));
		UI.waitFor("stages, elements and local file in the project tree", 30_000, () -> {
			projects.expandAll();
			String text = Fixture.treeText(projects.getTree());
			text = text.substring(Math.max(0, text.indexOf("7-NEWPRJ")));
			// The text is cut from the first occurrence of the new project's name, so nodes of
			// other projects cannot satisfy the check. indexOf returns -1 when the name is absent,
			// and Math.max turns that into 0, which keeps the whole text. "Local\n  NOTES.txt"
			// requires the file to be a child line directly under Local.
			return text.contains("1 (DEVSTG1)") && text.contains("PAYROLL1") && text.contains("Local\n  NOTES.txt");
		});
	}

	/**
	 * File > Properties on a project node: invalid values keep the page open, valid ones change the node's project,
	 * whether another project or none is current; a new name the workspace already has changes no name.
	 */
	@Test
	public void projectPropertyPageChangesTheSettings() throws Exception {
		Project prj = Fixture.project(Fixture.connect("7-PROPS"), "7-PROPSPRJ", "HR", "PAYROLL");
		Fixture.project(Fixture.connect("7-PROPS"), "7-PROPSCUR", "HR", "PAYROLL"); // made current
		TreeViewer projects = (TreeViewer) Fixture.viewer(Fixture.showView(PROJECT_VIEW));
		Fixture.selectInTree(projects, o -> o instanceof ProjectTreeNode p && p.getNodeName().equals("7-PROPSPRJ"));
		Fixture.executeAsync("org.eclipse.ui.file.properties");
		Shell dialog = Fixture.shellStartingWith("Properties", 10_000);
		UI.run(() -> {
			Text ccid = field(dialog, "CCID1");
			// An empty CCID is refused. The page stays open and the project keeps CCID1.
			ccid.setText("");
			UI.pressButton(dialog, "Apply and Close");
			assertFalse(dialog.isDisposed());
			assertEquals("CCID1", prj.getCCID());
			ccid.setText("CCID7");
			field(dialog, "test project").setText("changed in 7");
			// Both the element and type fields start as "*". The first call changes the element
			// field to EMP*, so the second call finds the type field.
			field(dialog, "*").setText("EMP*");
			field(dialog, "*").setText("COBOL");
			UI.pressButton(dialog, "Apply and Close");
		});
		UI.waitForJobs(30_000);
		assertEquals("CCID7 changed in 7 EMP* COBOL",
				prj.getCCID() + " " + prj.getDescription() + " " + prj.getElement() + " " + prj.getType());

		IProject taken = ResourcesPlugin.getWorkspace().getRoot().getProject("7-TAKEN");
		if (!taken.exists()) {
			// A workspace project with the target name must exist for the rename check below.
			taken.create(null);
		}
		UI.run(() -> CurrentProject.getInstance().setCurrent(null));
		Fixture.selectInTree(projects, o -> o instanceof ProjectTreeNode p && p.getNodeName().equals("7-PROPSPRJ"));
		Fixture.executeAsync("org.eclipse.ui.file.properties");
		Shell again = Fixture.shellStartingWith("Properties", 10_000);
		UI.run(() -> {
			// Renaming to a name the workspace already has changes no name, as the assertions
			// after the jobs show.
			field(again, "7-PROPSPRJ").setText("7-TAKEN");
			UI.pressButton(again, "Apply and Close");
		});
		UI.waitForJobs(30_000);
		UI.run(() -> CurrentProject.getInstance().setCurrent(prj));
		assertEquals("7-PROPSPRJ", prj.getName());
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject("7-PROPSPRJ").exists());
	}

	/** The first editable text of the dialog holding the value. UI thread. */
	private static Text field(Shell dialog, String value) {
		// Looks up a field by its current value. It throws NoSuchElementException when no text
		// holds the value.
		return Fixture.texts(dialog).stream().filter(t -> t.getText().equals(value)).findFirst().orElseThrow();
	}

	@Test
	public void elementViewListsTheElementsOfTheCurrentProject() throws Exception {
		Project prj = Fixture.project(Fixture.connect("7-ELEM"), "7-ELEMPRJ", "FINANCE", "ACCTREC");
		TableViewer table = (TableViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementView"));
		// Polls until the view shows this project, because filling the table happens later than
		// showing the view.
		UI.waitFor("the project's elements in the Element view", 30_000, () -> {
			TreeSet<String> rows = new TreeSet<>();
			for (int i = 0; i < table.getTable().getItemCount(); i++) {
				// Each row is the element name plus column 2, the environment name. A TreeSet
				// keeps each row once.
				rows.add(((Element) table.getElementAt(i)).getName() + " " + table.getTable().getItem(i).getText(2));
			}
			// the seed's elements of the location; other tests add their own there
			return table.getInput() == prj && rows.containsAll(List.of("INVOICE QA", "RECVJOB DEV"));
		});
	}
}

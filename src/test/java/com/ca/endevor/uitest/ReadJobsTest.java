/*
 * UI tests that drive the plug-in's element commands that read, through the Eclipse command
 * framework, against the stub server, then check local files, open editors, table views and
 * signouts. Each test starts from select, which makes a project current, waits for its jobs and
 * selects stage-1 elements in the element tree; the commands then act on that selection. The
 * helpers read results back on the UI thread: editors gives the open editor names, rows gives the
 * text of a table view, signout gives an element's signout id from the stub's JSON, and member
 * prints a data set member through the SCL client. Tests that change a signout set it back at the
 * end.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.junit.Test;

import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.ui.editors.EndevorCompareInput;
import com.ca.endevor.ui.views.ElementTreeView;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

/** The element jobs that read, run as the popup menu runs their commands on a selection. */
public class ReadJobsTest {
	/**
	 * Every command id in these tests is this prefix followed by a suffix, e.g. CMD +
	 * "viewElementCommand".
	 */
	private static final String CMD = "com.ca.endevor.ui.";
	/**
	 * Path prefix of the ACCTPAY COBOL elements in the stub's element API; signout appends the
	 * element name to it.
	 */
	private static final String ACCTPAY = "env/DEV/stgnum/1/sys/FINANCE/subsys/ACCTPAY/type/COBOL/ele/";

	/** Makes the project (DEV/system/subsystem) current and selects the named DEV 1 elements in its tree. */
	private static TreeViewer select(String project, String system, String subsystem, String... names)
			throws Exception {
		Connection conn = Fixture.connect("8conn");
		Project p = Fixture.project(conn, project, system, subsystem);
		// The project is set on the UI thread, and its load jobs must finish before the tree can
		// be searched.
		UI.run(() -> CurrentProject.getInstance().setCurrent(p));
		UI.waitForJobs(30_000);
		ElementTreeView view = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");
		TreeViewer v = view.getViewer();
		// The tree may fill lazily, so each retry walks the whole content again and resets the
		// selection; the wait ends only when the selection holds exactly as many items as there
		// are names, or fails after 30 seconds.
		UI.waitFor("selection of " + Arrays.toString(names), 30_000, () -> {
			ITreeContentProvider cp = (ITreeContentProvider) v.getContentProvider();
			List<TreePath> paths = new ArrayList<>();
			// A fresh list serves as the path stack that collect shares across its recursion.
			collect(cp, cp.getElements(v.getInput()), new ArrayList<>(), List.of(names), paths);
			v.setSelection(new TreeSelection(paths.toArray(new TreePath[0])));
			return ((IStructuredSelection) v.getSelection()).size() == names.length;
		});
		return v;
	}

	/**
	 * Depth-first walk that pushes each node onto path before testing it and pops it afterwards,
	 * so path always runs from a root to the current node. A node matches when it is an element
	 * node with a listed name at stage sequence 1; a match is recorded as a TreePath and its
	 * children are not walked. A null array of nodes is walked as empty.
	 */
	private static void collect(ITreeContentProvider cp, Object[] nodes, List<Object> path, List<String> names,
			List<TreePath> out) {
		for (Object n : nodes == null ? new Object[0] : nodes) {
			path.add(n);
			if (n instanceof ElementTreeNode e && names.contains(e.getElement().getName())
					&& e.getElement().getStage().getSequenceNumber() == 1) {
				out.add(new TreePath(path.toArray()));
			} else if (cp.hasChildren(n)) {
				collect(cp, cp.getChildren(n), path, names, out);
			}
			// Pops the node so the next sibling gets a path with the same parents.
			path.remove(path.size() - 1);
		}
	}

	/** The names of the open editors, after the ones the job opened later on the UI thread are there. */
	private static List<String> editors() throws Exception {
		// This is a fixed 300 ms delay, not a wait on a condition, so editors opened by asyncExec
		// after a job has ended get time to appear.
		Thread.sleep(300);
		return UI.get(() -> Arrays.stream(UI.window().getActivePage().getEditorReferences())
				.map(IEditorReference::getName).collect(Collectors.toList()));
	}

	private static void closeEditors() throws Exception {
		// With false, editors close without a save prompt, so unsaved edits are dropped.
		UI.run(() -> UI.window().getActivePage().closeAllEditors(false));
	}

	private static IFile local(String project, String name) {
		// Returns a handle at the project root, whether or not the file exists.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(project).getFile(name);
	}

	private static String signout(String loc, String name) throws Exception {
		String json = Fixture.stubGet(loc + name);
		// (?s) lets . match across newlines, and $1 keeps only the quoted value:
		// {"signoutId":"USER1"} becomes USER1. If the JSON has no signoutId, replaceAll returns it
		// unchanged.
		return json.replaceAll("(?s).*\"signoutId\":\"([^\"]*)\".*", "$1");
	}

	/** A data set member's text at the stand-in, through the plug-in's SCL client. */
	private static String member(String dsn, String member) throws Exception {
		// Sends an SCL PRINT MEMBER statement as plain text and returns the reply body as a
		// String.
		return EndevorRestManager.getInstance().sclAPIResource(Fixture.connect("8conn")).postTextPlain(
				"PRINT MEMBER '" + member + "' FROM DSNAME '" + dsn + "' TO LOCALFILE .", "element", String.class, null);
	}

	@Test
	public void retrieveToLocalSignsOutAndOpensThenOpenLocal() throws Exception {
		Fixture.showView("com.ca.endevor.ui.views.ProjectView");
		closeEditors();
		select("8rec", "FINANCE", "ACCTREC", "RECVJOB");
		Fixture.execute(CMD + "retrieveToLocalElementCommand");
		IFile file = local("8rec", "RECVJOB.jcl");
		// The file is read from disk through its location, not through the workspace API.
		assertTrue(Files.readString(file.getLocation().toFile().toPath()).contains("//RECVJOB"));
		assertTrue(editors().contains("RECVJOB.jcl"));
		// After the retrieve, the stub reports RECVJOB signed out to USER1.
		assertEquals("USER1", signout("env/DEV/stgnum/1/sys/FINANCE/subsys/ACCTREC/type/JCL/ele/", "RECVJOB"));
		// Open Local on the file's node in the project tree opens it again
		closeEditors();
		selectLocal("RECVJOB.jcl");
		Fixture.execute(CMD + "openElementCommand");
		assertEquals(List.of("RECVJOB.jcl"), editors());
	}

	@Test
	public void retrieveOfElementSignedOutToAnotherAsksOverride() throws Exception {
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL2");
		// No: no override, the stand-in refuses (rc 8), nothing lands locally
		Fixture.executeAsync(CMD + "retrieveToLocalElementCommand");
		Shell ask = UI.waitForActiveShell("Override Signout", 10_000);
		UI.run(() -> UI.pressButton(ask, "No"));
		UI.waitForJobs(30_000);
		// Answering No leaves no local file, and the signout stays with USER2.
		assertFalse(local("8acct", "PAYROLL2.cbl").getLocation().toFile().exists());
		assertEquals("USER2", signout(ACCTPAY, "PAYROLL2"));
		// Yes: overridden, retrieved and now signed out to USER1
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL2");
		Fixture.executeAsync(CMD + "retrieveToLocalElementCommand");
		Shell again = UI.waitForActiveShell("Override Signout", 10_000);
		UI.run(() -> UI.pressButton(again, "Yes"));
		// Waits for the file itself to appear, then for any jobs that are still running.
		UI.waitFor("retrieved file", 30_000, () -> local("8acct", "PAYROLL2.cbl").getLocation().toFile().exists());
		UI.waitForJobs(30_000);
		assertEquals("USER1", signout(ACCTPAY, "PAYROLL2"));
		// give the signout back to USER2 as the seed has it
		EndevorRestManager.getInstance().eleAPIResource(Fixture.connect("8conn"), "DEV", "1", "FINANCE", "ACCTPAY", "COBOL")
				.element("PAYROLL2").signinAsJson("CCID1", "RESTORE", "yes", "USER2", String.class, null);
	}

	@Test
	public void retrieveToDataSetWritesEveryMember() throws Exception {
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1", "PAYROLL2");
		Fixture.executeAsync(CMD + "retrieveElementCommand");
		Shell shell = UI.waitForActiveShell("Retrieve Options", 10_000);
		UI.run(() -> {
			// The third Text of the dialog holds the target data set; it is typed in lower case
			// and read back later as USER1.TEST8.SRC.
			Fixture.texts(shell).get(2).setText("user1.test8.src");
			Fixture.check(shell, "Do not sign out the element", true);
			Fixture.check(shell, "Override signout", true);
			UI.pressButton(shell, "OK");
		});
		UI.waitForJobs(30_000);
		// the options of the one dialog serve both elements: both members written, signouts kept
		assertTrue(member("USER1.TEST8.SRC", "PAYROLL1").contains("PROGRAM-ID. PAYROLL1"));
		assertTrue(member("USER1.TEST8.SRC", "PAYROLL2").contains("PROGRAM-ID. PAYROLL2"));
		// With Do not sign out checked, PAYROLL2 keeps its USER2 signout.
		assertEquals("USER2", signout(ACCTPAY, "PAYROLL2"));
	}

	@Test
	public void viewAndDoubleClickOpenReadOnlyCopy() throws Exception {
		closeEditors();
		TreeViewer tree = select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		Fixture.execute(CMD + "viewElementCommand");
		// View opens a copy named element, level, "view" and extension.
		assertEquals(List.of("PAYROLL1.v0102.view.cbl"), editors());
		// The read-only copy lives in a folder named after the element inside the project.
		IFile copy = ResourcesPlugin.getWorkspace().getRoot().getProject("8acct").getFolder("PAYROLL1")
				.getFile("PAYROLL1.v0102.view.cbl");
		assertTrue(copy.isReadOnly());
		assertEquals("USER1", signout(ACCTPAY, "PAYROLL1"));
		closeEditors();
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		UI.run(() -> {
			// Simulates a double click: a DefaultSelection event on the selected TreeItem reaches
			// the viewer's open handling.
			Event e = new Event();
			e.item = tree.getTree().getSelection()[0];
			tree.getTree().notifyListeners(SWT.DefaultSelection, e);
		});
		// The double click starts a job, so the editor check waits until jobs are done.
		UI.waitForJobs(30_000);
		assertEquals(List.of("PAYROLL1.v0102.view.cbl"), editors());
	}

	@Test
	public void browseEveryKindOpensItsListing() throws Exception {
		closeEditors();
		// Each pair holds a command suffix and the suffix of the editor it is expected to open
		// after "PAYROLL1.".
		String[][] kinds = { { "browseElementCommand", "v0102.print" },
				{ "browseElementMasterElementCommand", "v0102.master" },
				{ "browseElementHistoryElementCommand", "v0102.history" },
				{ "browseElementChangesElementCommand", "v0102.changes" },
				{ "browseElementSummaryElementCommand", "v0102.summary" },
				// the component list's own level, as parseVVLL reads it in the listing
				{ "browseComponentElementCommand", "v0100.components" },
				{ "browseComponentHistoryElementCommand", "v0100.comphistory" },
				{ "browseComponentChangesElementCommand", "v0100.compchanges" },
				{ "browseComponentSummaryElementCommand", "v0100.compsummary" } };
		for (String[] kind : kinds) {
			select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
			Fixture.execute(CMD + kind[0]);
			List<String> open = editors();
			// Earlier listings stay open, so only the newest editor is checked; kind[0] names the
			// failing command in the message.
			assertEquals(kind[0], "PAYROLL1." + kind[1], open.get(open.size() - 1));
		}
	}

	/** Shows the project tree (the Endevor Projects view) and selects the local file node of the name. */
	private static void selectLocal(String fileName) throws Exception {
		IViewPart view = Fixture.showView("com.ca.endevor.ui.views.ProjectView");
		TreeViewer v = UI.get(() -> (TreeViewer) Fixture.viewer(view));
		// Selects the first node in the project tree for which the predicate holds.
		Fixture.selectInTree(v, o -> o instanceof LocalElementTreeNode n && n.getNodeName().equals(fileName));
	}

	/** The rows of a view's table, each the texts of its first columns joined by '|'. */
	private static List<String> rows(String viewId, int columns) throws Exception {
		// The same fixed delay as in editors, so the view can fill its table after the command.
		Thread.sleep(300);
		return UI.get(() -> {
			IViewPart view = UI.window().getActivePage().findView(viewId);
			Table table = ((TableViewer) Fixture.viewer(view)).getTable();
			List<String> out = new ArrayList<>();
			for (TableItem item : table.getItems()) {
				List<String> cells = new ArrayList<>();
				for (int c = 0; c < columns; c++) {
					// Reads cell c of the row; with columns 2 a row reads like "0100|USER1".
					cells.add(item.getText(c));
				}
				out.add(String.join("|", cells));
			}
			return out;
		});
	}

	/**
	 * Depth-first search of the widget tree that adds matches in visiting order; a Composite that
	 * matches the type is both added and searched.
	 */
	private static <T extends Control> void find(Composite parent, Class<T> type, List<T> out) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				out.add(type.cast(c));
			}
			if (c instanceof Composite cc) {
				find(cc, type, out);
			}
		}
	}

	@Test
	public void compareSaveMergesAndMarkAsMergedClearsConflict() throws Exception {
		Fixture.showView("com.ca.endevor.ui.views.ProjectView");
		closeEditors();
		select("8hr", "HR", "PAYROLL", "EMPMAINT");
		Fixture.execute(CMD + "retrieveToLocalElementCommand");
		IFile file = local("8hr", "EMPMAINT.cbl");
		// The retrieved text is the base of the remote level made below.
		String retrieved = Files.readString(file.getLocation().toFile().toPath());
		// the element gets a new level at the stand-in, the project learns of it; the local file changes
		Project p = UI.get(() -> (Project) CurrentProject.getInstance().getCurrent());
		// Multipart PUT with ccid, comment and a fromFile body; the stub stores it as a new level
		// of EMPMAINT.
		FormDataMultiPart form = new FormDataMultiPart();
		form.field("ccid", "CCID8").field("comment", "REMOTE LEVEL");
		form.bodyPart(new StreamDataBodyPart("fromFile",
				new ByteArrayInputStream(retrieved.replace("PROCEDURE", "* REMOTE\n       PROCEDURE").getBytes()), "EMPMAINT"));
		EndevorRestManager.getInstance().eleAPIResource(p.getConnectionObject(), "DEV", "1", "HR", "PAYROLL", "COBOL")
				.element("EMPMAINT").putMultipartAsJson(form, String.class, null);
		// Refreshes the project so it sees the new remote level.
		UI.run(() -> ProjectTreeViewContentProvider.refresh(p, true));
		// force true writes even if the workspace is out of sync; keepHistory false keeps no local
		// history. The appended line makes the local file changed.
		UI.run(() -> file.appendContents(new ByteArrayInputStream("      * LOCAL\n".getBytes()), true, false, null));
		UI.waitForJobs(30_000);
		// The file is now both behind the remote level and changed locally.
		assertEquals(EnumSet.of(StatusFlag.NOT_SYNCHRONIZED, StatusFlag.FILE_CHANGED),
				UI.get(() -> TempFileManager.getInstance().getFileStatus(TempFileManager.PROJECT_FILES, file)));

		selectLocal("EMPMAINT.cbl");
		Fixture.execute(CMD + "compareElementCommand");
		// The compare editor becomes the active editor once the command has run.
		IEditorPart cmp = UI.get(() -> UI.window().getActivePage().getActiveEditor());
		assertTrue(cmp.getEditorInput() instanceof EndevorCompareInput);
		UI.run(() -> {
			List<StyledText> sides = new ArrayList<>();
			find(cmp.getSite().getShell(), StyledText.class, sides);
			// The local side is the visible text holding "* LOCAL"; it must be editable, and the
			// remote side, holding "* REMOTE", read-only.
			StyledText left = sides.stream().filter(t -> t.isVisible() && t.getText().contains("* LOCAL")).findFirst().get();
			assertTrue(left.getEditable());
			assertTrue(sides.stream().anyMatch(t -> t.isVisible() && !t.getEditable() && t.getText().contains("* REMOTE")));
			// merge the remote change into the local side and save
			left.setText(left.getText().replace("PROCEDURE", "* REMOTE\n       PROCEDURE"));
			cmp.doSave(new NullProgressMonitor());
		});
		String merged = Files.readString(file.getLocation().toFile().toPath());
		assertTrue(merged, merged.contains("* REMOTE") && merged.contains("* LOCAL"));
		UI.run(() -> {
			List<ToolBar> bars = new ArrayList<>();
			find(cmp.getSite().getShell(), ToolBar.class, bars);
			// The Mark as Merged button is found by its tooltip; a Selection event stands for a
			// click.
			ToolItem mark = bars.stream().flatMap(b -> Arrays.stream(b.getItems()))
					.filter(i -> "Mark as Merged".equals(i.getToolTipText())).findFirst().get();
			mark.notifyListeners(SWT.Selection, new Event());
		});
		// the local file now stands on the remote level: only its own change is left
		assertEquals(EnumSet.of(StatusFlag.FILE_CHANGED), UI.get(() -> TempFileManager.getInstance().getFileStatus(TempFileManager.PROJECT_FILES, file)));
		closeEditors();
	}

	/**
	 * Compare of two local files retrieves off the UI thread; saving the compare editor that is not the active one
	 * writes its own left side to its own file; a save that cannot write leaves the editor dirty.
	 */
	@Test
	public void compareRetrievesInTheBackgroundAndSavesEachEditorsOwnSide() throws Exception {
		Connection conn = Fixture.connect("8conn");
		for (String name : List.of("I8CMPA", "I8CMPB")) {
			// Adds two elements to ACCTREC, each with a single line of content holding its name
			// and a period.
			ServiceClientTest.add(conn, "ACCTREC", name, "       " + name + ".\n");
		}
		closeEditors();
		select("8cmp", "FINANCE", "ACCTREC", "I8CMPA", "I8CMPB");
		Fixture.execute(CMD + "retrieveToLocalElementCommand");
		closeEditors();
		// The project tree, where the retrieved files show as local nodes.
		TreeViewer tree = UI.get(() -> (TreeViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ProjectView")));
		List<TreePath> paths = new ArrayList<>();
		// selectInTree replaces the selection, so the path of each file is saved one at a time and
		// both are then selected together.
		for (String file : List.of("I8CMPA.cbl", "I8CMPB.cbl")) {
			Fixture.selectInTree(tree, o -> o instanceof LocalElementTreeNode n && n.getNodeName().equals(file));
			paths.add(UI.get(() -> ((TreeSelection) tree.getSelection()).getPaths()[0]));
		}
		UI.run(() -> tree.setSelection(new TreeSelection(paths.toArray(new TreePath[0]))));
		// Copy-on-write list because the listener is called on whichever thread schedules the job.
		List<Boolean> onUiThread = new CopyOnWriteArrayList<>();
		IJobChangeListener scheduled = new JobChangeAdapter() {
			@Override
			public void scheduled(IJobChangeEvent event) {
				if (event.getJob() instanceof RetrieveElementJob) {
					// Display.getCurrent is non-null only on a UI thread, so each entry records
					// whether a retrieve job was scheduled from one.
					onUiThread.add(Display.getCurrent() != null);
				}
			}
		};
		Job.getJobManager().addJobChangeListener(scheduled);
		try {
			Fixture.execute(CMD + "compareElementCommand");
		} finally {
			// Removed in finally so the listener never outlives the command.
			Job.getJobManager().removeJobChangeListener(scheduled);
		}
		// Two retrieve jobs, and neither was scheduled from the UI thread.
		assertEquals(List.of(false, false), onUiThread);
		IEditorPart a = UI.waitFor("compare editor of I8CMPA", 10_000, () -> compareEditor("I8CMPA"));
		IEditorPart b = UI.waitFor("compare editor of I8CMPB", 10_000, () -> compareEditor("I8CMPB"));
		IFile fileA = local("8cmp", "I8CMPA.cbl");
		// edit A's local side, make B the active editor, save A (as Save All does)
		UI.run(() -> {
			// A is edited while active; then B is made active and A is saved directly, as Save All
			// would do.
			UI.window().getActivePage().activate(a);
			editLeft(a, "I8CMPA.", "      * EDIT A\n");
			UI.window().getActivePage().activate(b);
			a.doSave(new NullProgressMonitor());
		});
		String saved = Files.readString(fileA.getLocation().toFile().toPath());
		// A's file gets A's edit and nothing of B's text.
		assertTrue(saved, saved.contains("* EDIT A") && !saved.contains("I8CMPB"));
		// the local file is gone: the save fails and the edit stays unsaved
		Files.delete(fileA.getLocation().toFile().toPath());
		UI.run(() -> {
			UI.window().getActivePage().activate(a);
			editLeft(a, "I8CMPA.", "      * EDIT AGAIN\n");
		});
		// asyncExec because the failing save opens a modal error dialog that would block a
		// synchronous call.
		UI.display().asyncExec(() -> a.doSave(new NullProgressMonitor()));
		Shell error = UI.waitFor("save error", 10_000, () -> {
			Shell s = UI.display().getActiveShell();
			// Any active shell other than the workbench window is taken as the error dialog; null
			// keeps the wait going.
			return s != null && s != UI.window().getShell() ? s : null;
		});
		UI.run(error::close);
		// The failed save leaves the editor dirty.
		assertTrue(UI.get(a::isDirty));
		closeEditors();
	}

	/** The open compare editor whose title names the element, or null. UI thread. */
	private static IEditorPart compareEditor(String element) {
		for (IEditorReference r : UI.window().getActivePage().getEditorReferences()) {
			// getEditor(true) creates the editor part if it has not been made yet.
			IEditorPart e = r.getEditor(true);
			if (e != null && e.getEditorInput() instanceof EndevorCompareInput && e.getTitle().contains(element)) {
				return e;
			}
		}
		return null;
	}

	/** Appends a line to the editable (local) side of the active compare editor holding the text. UI thread. */
	private static void editLeft(IEditorPart cmp, String holding, String line) {
		List<StyledText> sides = new ArrayList<>();
		find(cmp.getSite().getShell(), StyledText.class, sides);
		// The editable visible text holding the given string; get throws if there is none.
		StyledText left = sides.stream().filter(t -> t.isVisible() && t.getEditable() && t.getText().contains(holding))
				.findFirst().get();
		left.setText(left.getText() + line);
	}

	@Test
	public void listComponentsFiltersAndBrowsesMember() throws Exception {
		closeEditors();
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		Fixture.execute(CMD + "listComponentsElementCommand");
		String view = "com.ca.endevor.ComponetView";
		// Four columns per row; the input component PAYREC is listed first.
		assertEquals(List.of("PAYREC|FINANCE.DEV.COPYLIB|PAYREC|COPYBOOK", "PAYROLL1|FINANCE.DEV.LOADLIB|PAYROLL1|COBOL"),
				rows(view, 4));
		// the toolbar toggle "Input components" hides the input component
		IViewPart part = Fixture.showView(view);
		UI.run(() -> {
			// The toolbar action is found by its text; the cast takes every toolbar item to be an
			// ActionContributionItem.
			IAction input = Arrays.stream(part.getViewSite().getActionBars().getToolBarManager().getItems())
					.map(i -> ((ActionContributionItem) i).getAction()).filter(a -> a.getText().equals("Input components"))
					.findFirst().get();
			// Unchecks the action and runs it, as a click on a toggle would.
			input.setChecked(false);
			input.run();
		});
		assertEquals(List.of("PAYROLL1|FINANCE.DEV.LOADLIB|PAYROLL1|COBOL"), rows(view, 4));
		// Browse Member on the component shown
		StructuredViewer table = UI.get(() -> Fixture.viewer(part));
		// Selects the first and only row left after the filter.
		UI.run(() -> Fixture.select(table, ((TableViewer) table).getElementAt(0)));
		Fixture.execute(CMD + "browseMemberCommand");
		assertEquals(List.of("PAYROLL1.member"), editors());
	}

	@Test
	public void summariesShowChangeAndComponentLevels() throws Exception {
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		Fixture.execute(CMD + "summaryElementLevelsElementCommand");
		String view = "com.ca.endevor.ui.views.ElementSummaryView";
		// Rows are level|user; the element has three levels.
		assertEquals(List.of("0100|USER1", "0101|USER1", "0102|USER2"), rows(view, 2));
		select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		Fixture.execute(CMD + "sumaryComponentLevelElementCommand");
		assertEquals(List.of("0100|USER1"), rows(view, 2));
	}

	@Test
	public void listingOpensAndNoneWhenNotGenerated() throws Exception {
		closeEditors();
		// as the popup menu of the element offers it
		TreeViewer tree = select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		// Runs the List Listings item of the tree's popup menu.
		UI.run(() -> Fixture.runMenuItem(tree.getControl(), "List Listings"));
		UI.waitForJobs(30_000);
		assertEquals(List.of("PAYROLL1.v0102.listing"), editors());
		// RECVJOB was never generated: the stand-in answers rc 8 to listing and component prints
		closeEditors();
		// Both commands run on RECVJOB, and neither may open an editor.
		for (String command : new String[] { "listListingElementCommand", "browseComponentElementCommand" }) {
			select("8rec", "FINANCE", "ACCTREC", "RECVJOB");
			Fixture.execute(CMD + command);
		}
		assertEquals(List.of(), editors());
	}

	@Test
	public void emptySelectionRunsNothing() throws Exception {
		closeEditors();
		TreeViewer tree = select("8acct", "FINANCE", "ACCTPAY", "PAYROLL1");
		// Counts visible shells, so a dialog left open after a command changes the count.
		Callable<Long> shells = () -> Arrays.stream(UI.display().getShells()).filter(Shell::isVisible).count();
		long before = UI.get(shells);
		for (String command : new String[] { "retrieveToLocalElementCommand", "openElementCommand", "viewElementCommand",
				"compareElementCommand", "browseElementCommand", "listComponentsElementCommand",
				"listListingElementCommand" }) {
			// The selection is cleared before each command, because select left PAYROLL1 selected.
			UI.run(() -> tree.setSelection(TreeSelection.EMPTY));
			Fixture.execute(CMD + command);
			assertEquals(command, List.of(), editors());
			// no dialog is left open
			assertEquals(command, before, (long) UI.get(shells));
		}
	}
}

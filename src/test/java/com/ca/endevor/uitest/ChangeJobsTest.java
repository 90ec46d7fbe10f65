/*
 * Drives each repository-changing element command through the workbench as a user would: it
 * selects nodes in the project or element trees, runs the command by id, answers the dialogs the
 * command opens by title and button, and then checks the repository's list answer and the local
 * file's mapper entry. All tests share one connection and one project, made once in setUp. The
 * tests seed elements under names of their own, so they do not depend on what another test left
 * behind. Commands are started without waiting because their dialogs are modal, and settle is
 * called after the answers before anything is asserted. A test that changes the context package or
 * a preference resets it in a finally block.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ElementTreeView;

/**
 * Element jobs that change the repository, run as the popup menu of the project tree runs them, with
 * the action-options dialogs the default preferences open, against the stand-in.
 */
public class ChangeJobsTest {
	/**
	 * Source of every seeded element. The revert test compares the reverted file with exactly this
	 * text, and other tests append lines to it to make a changed or newer level.
	 */
	static final String COBOL = "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. X.\n";
	/**
	 * Command id prefix; the helpers append names such as "addElementCommand".
	 */
	static final String CMD = "com.ca.endevor.ui.";
	/**
	 * Set once in setUp and shared by all tests. The assertions below expect this connection's
	 * user to be USER1.
	 */
	static Connection conn;
	static Project prj;

	@BeforeClass
	public static void setUp() throws Exception {
		// A second connection, "9conn2" as USER2, is made only in the tests that need an element
		// signed out to another user.
		conn = Fixture.connect("9conn");
		prj = Fixture.project(conn, "9proj", "FINANCE", "ACCTPAY");
		assertNotNull(prj.getName());
	}

	/** Other tests may have made another project current. */
	@Before
	public void current() throws Exception {
		UI.run(() -> {
			// Compared by identity, so setCurrent runs only when another project is current.
			if (CurrentProject.getInstance().getCurrent() != prj) {
				CurrentProject.getInstance().setCurrent(prj);
			}
		});
	}

	/** Runs the command on the local file node of the project tree (ProjectView), without waiting. */
	static void runOnFile(String command, String fileName) throws Exception {
		// Matches on the node name including the extension, e.g. "C9ADD.cbl", not on the element
		// name.
		Fixture.selectInProjectTree(o -> o instanceof LocalElementTreeNode n && n.getNodeName().equals(fileName));
		// The command opens modal dialogs, so it is started without waiting and the caller answers
		// the dialogs afterwards.
		Fixture.executeAsync(CMD + command);
	}

	static void projectNode(Project project) throws Exception {
		Fixture.selectInProjectTree(o -> o instanceof ProjectTreeNode n && n.getProject() == project);
	}

	/** Adds the element at DEV 1 of the project's location as the connection's user, who then holds its signout. */
	static void seed(Connection c, String name, String text) throws Exception {
		Fixture.seedElement(c, "FINANCE", "ACCTPAY", "COBOL", name, text);
	}

	/** Runs the command on the element's node in the Project Elements tree (ElementTreeView), without waiting. */
	static void run(String command, String name) throws Exception {
		Fixture.selectElement(prj, name);
		Fixture.executeAsync(CMD + command);
	}

	/** Selects both elements' nodes in the Project Elements tree and runs the command on them, without waiting. */
	static void runOnBoth(String command, String first, String second) throws Exception {
		// Each call selects one node; the later select on the view's viewer then makes both nodes
		// selected at once.
		Object a = Fixture.selectElement(prj, first);
		Object b = Fixture.selectElement(prj, second);
		ElementTreeView view = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");
		UI.run(() -> Fixture.select(view.getViewer(), a, b));
		Fixture.executeAsync(CMD + command);
	}

	/** Retrieves the element into the project (retrieveToLocalElementCommand) and returns its local file. */
	static IFile retrieve(String name) throws Exception {
		Fixture.selectElement(prj, name);
		Fixture.execute(CMD + "retrieveToLocalElementCommand");
		// Polls for up to 30,000 ms until the file exists. The file name is the element name plus
		// ".cbl", e.g. C9ADD gives C9ADD.cbl.
		return UI.waitFor("local file of " + name, 30_000,
				() -> TempFileManager.getInstance().getFile(TempFileManager.PROJECT_FILES, name + ".cbl", prj));
	}

	static void write(IFile file, String text) throws Exception {
		// force=true writes even if the workspace is out of sync, and keepHistory=false keeps no
		// local history. Waiting for jobs afterwards lets change handling finish before the next
		// step.
		file.setContents(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, false, null);
		UI.waitForJobs(30_000);
	}

	static String read(IFile file) throws Exception {
		// Reads with force=true; try-with-resources closes the stream.
		try (var in = file.getContents(true)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The stand-in's list answer for the element at DEV / stage. */
	static String element(String stage, String name) throws Exception {
		// For example, element("2", "C9MOV") queries
		// env/DEV/stgnum/2/sys/FINANCE/subsys/ACCTPAY/type/COBOL/ele/C9MOV. Callers test the
		// returned JSON text for substrings.
		return Fixture.stubGet("env/DEV/stgnum/" + stage + "/sys/FINANCE/subsys/ACCTPAY/type/COBOL/ele/" + name);
	}

	static String pkgFile() throws Exception {
		IFile scl = conn.getPackageList().getSCLFile("PKG9.scl");
		// Gives an empty string when no SCL was written, so the package assertions fail with that
		// empty text as their message.
		return scl.exists() ? read(scl) : "";
	}

	@Test
	public void addChangedLocalFileMakesNewLevel() throws Exception {
		seed(conn, "C9ADD", COBOL);
		IFile file = retrieve("C9ADD");
		write(file, COBOL + "       PROCEDURE DIVISION.\n");
		runOnFile("addElementCommand", "C9ADD.cbl");
		Fixture.answer("Add Element", "Finish");
		Fixture.settle();
		// A seeded element starts at level 0100; adding the changed file raises it to 0101. The
		// whole answer is the failure message, so a mismatch shows what the repository holds.
		assertTrue(element("1", "C9ADD"), element("1", "C9ADD").contains("\"elmVVLL\":\"0101\""));
		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
		assertEquals("0101", entry.getElementVer());
		// After a successful add, the local file no longer counts as changed.
		assertFalse(entry.getFileStatus().contains(StatusFlag.FILE_CHANGED));
	}

	@Test
	public void addNewLocalFileAddsElement() throws Exception {
		// The file is created straight in the root of the "9proj" workspace project, with no
		// repository element behind it.
		IFile file = UI.get(() -> ResourcesPlugin.getWorkspace().getRoot().getProject("9proj").getFile("C9LOC.cbl"));
		file.create(new ByteArrayInputStream(COBOL.getBytes(StandardCharsets.UTF_8)), true, null);
		runOnFile("addElementCommand", "C9LOC.cbl");
		Fixture.answer("Add Element", "Finish");
		Fixture.answer("Override Signout", "Yes"); // the page asks for an element signed out to nobody
		Fixture.settle();
		assertTrue(element("1", "C9LOC"), element("1", "C9LOC").contains("\"elmVVLL\":\"0100\""));
		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
		// Once added, the file has a repository source, and its entry records the new element's
		// level 0100.
		assertFalse(entry.isUnsourced());
		assertEquals("0100", entry.getElementVer());
	}

	@Test
	public void createElementAtEntryStage() throws Exception {
		projectNode(prj);
		Fixture.executeAsync(CMD + "createElementCommand");
		Shell shell = UI.waitForActiveShell("Add Element", 20_000);
		UI.run(() -> {
			// Combo 0 is the type and combo 1 is the processor group. Setting text
			// programmatically sends no Selection event, so the listeners are notified by hand.
			Combo type = Fixture.combos(shell).get(0);
			type.setText("COBOL");
			type.notifyListeners(SWT.Selection, new Event());
			// a type name typed over the chosen one, then a processor group picked from the list: no description
			assertTrue(Fixture.allText(shell).contains("COBOL batch compile and link-edit"));
			type.setText("NOTYPE");
			Combo group = Fixture.combos(shell).get(1);
			group.select(1);
			group.notifyListeners(SWT.Selection, new Event());
			assertFalse(Fixture.allText(shell).contains("COBOL batch compile and link-edit"));
			type.setText("COBOL");
			type.notifyListeners(SWT.Selection, new Event());
			// a hyphen is allowed in a name, a slash is not
			IWizardPage page = ((WizardDialog) shell.getData()).getCurrentPage();
			Fixture.texts(shell).get(0).setText("C9/NEW");
			assertFalse(page.isPageComplete());
			Fixture.texts(shell).get(0).setText("C9-NEW");
			assertTrue(page.getErrorMessage(), page.isPageComplete());
			Fixture.texts(shell).get(0).setText("C9NEW");
			// The final name C9NEW is the one the assertions below look for.
			UI.pressButton(shell, "Finish");
		});
		Fixture.settle();
		assertTrue(element("1", "C9NEW"), element("1", "C9NEW").contains("\"elmVVLL\":\"0100\""));
		// Creating an element also creates its local file in the project.
		assertNotNull(TempFileManager.getInstance().getFile(TempFileManager.PROJECT_FILES, "C9NEW.cbl", prj));
	}

	@Test
	public void addToProjectAddsAtEntryStage() throws Exception {
		seed(conn, "C9ATP", COBOL);
		// Moves the element straight through the REST resource, outside the UI, so it exists only
		// at stage 2 before add-to-project runs.
		EndevorRestManager.getInstance().eleAPIResource(conn, "DEV", "1", "FINANCE", "ACCTPAY", "COBOL")
				.element("C9ATP").moveAsJson("CCID9", "UP", "yes", "yes", String.class, null);
		Fixture.selectElement(prj, "C9ATP"); // reloads the map
		TableViewer table = (TableViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ElementView"));
		// The element is selected inside the poll, as soon as its stage 2 row appears in the
		// table.
		UI.waitFor("C9ATP at stage 2 in the Element view", 30_000, () -> {
			for (int i = 0; i < table.getTable().getItemCount(); i++) {
				if (table.getElementAt(i) instanceof Element e
						&& e.getName().equals("C9ATP") && e.getStage().getSequenceNumber() == 2) {
					Fixture.select(table, e);
					return e;
				}
			}
			return null;
		});
		Fixture.executeAsync(CMD + "addToProjectElementCommand");
		// Two dialogs open in this order; each answer must match the title of the dialog that is
		// showing.
		Fixture.answer("Add Retrieved Element", "Yes");
		Fixture.answer("Add Element", "Finish");
		Fixture.settle();
		// Success means the element now also exists at stage 1, which is where add-to-project puts
		// it.
		assertTrue(element("1", "C9ATP"), element("1", "C9ATP").contains("\"elmName\":\"C9ATP\""));
		assertNotNull(TempFileManager.getInstance().getFile(TempFileManager.PROJECT_FILES, "C9ATP.cbl", prj));
	}

	@Test
	public void deleteRemovesElement() throws Exception {
		seed(conn, "C9DEL", COBOL);
		run("deleteElementCommand", "C9DEL");
		Fixture.answer("Delete Options", "OK");
		Fixture.settle();
		// Checking for C9DEL with its closing quote matches the name only as a whole JSON value,
		// so a name such as C9DELX would not count.
		assertFalse(element("1", "C9DEL"), element("1", "C9DEL").contains("C9DEL\""));
	}

	@Test
	public void deleteFromProjectRemovesOnlyLocalFile() throws Exception {
		seed(conn, "C9DFP", COBOL);
		IFile file = retrieve("C9DFP");
		runOnFile("deleteElementFromProjectCommand", "C9DFP.cbl");
		Fixture.answer("Delete Local Files", "Yes");
		Fixture.settle();
		// Only the local side is gone: the file and its mapper entry are removed, while the
		// repository element stays.
		assertFalse(file.exists());
		assertEquals(null, TempFileManager.getInstance().getListingMapperEntry(file));
		assertTrue(element("1", "C9DFP").contains("\"elmName\":\"C9DFP\""));
	}

	@Test
	public void deleteProjectNode() throws Exception {
		// A separate project is deleted, so the shared project used by the other tests survives.
		Project other = Fixture.project(conn, "9del", "FINANCE", "ACCTPAY");
		projectNode(other);
		Fixture.executeAsync(CMD + "deleteElementCommand");
		Fixture.answer("Delete Projects", "OK");
		Fixture.settle();
		// getProjectList returns an array; List.of wraps it so contains can be used.
		assertFalse(UI.get(() -> List.of(ProjectController.getInstance().getProjectList(false)).contains("9del")));
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject("9del").exists());
	}

	@Test
	public void deleteAndGenerateAndMoveToPackageWriteScl() throws Exception {
		seed(conn, "C9PKG", COBOL);
		// With a context package set, these commands write SCL statements to the package's file
		// instead of changing the element.
		UI.run(() -> prj.setContextPackage("PKG9"));
		try {
			run("toPackageDeleteElementCommand", "C9PKG");
			Fixture.answer("Delete Options", "OK");
			Fixture.settle();
			run("toPackageGenerateElementCommand", "C9PKG");
			Fixture.answer("Generate Options - 9proj", "OK");
			Fixture.settle();
			run("toPackageMoveElementCommand", "C9PKG");
			Fixture.answer("Move Element", "OK");
			Fixture.settle();
		} finally {
			// Cleared in finally so later tests run their commands directly, even if an answer
			// fails.
			UI.run(() -> prj.setContextPackage(""));
		}
		String scl = pkgFile();
		assertTrue(scl, scl.contains("DELETE ELEMENT 'C9PKG'") && scl.contains("GENERATE ELEMENT 'C9PKG'")
				&& scl.contains("MOVE ELEMENT 'C9PKG'"));
		// All three commands only wrote SCL, so the element is still at stage 1.
		assertTrue("the element stays", element("1", "C9PKG").contains("\"elmName\":\"C9PKG\""));
	}

	/** Not in place, without source and with a processor group: the package's GENERATE statement says so. */
	@Test
	public void generateToPackageWritesTheChosenOptions() throws Exception {
		seed(conn, "C9PGO", COBOL);
		UI.run(() -> prj.setContextPackage("PKG9"));
		try {
			run("toPackageGenerateElementCommand", "C9PGO");
			Shell dialog = UI.waitForActiveShell("Generate Options - 9proj", 20_000);
			UI.run(() -> {
				// Text field 2 is the processor group. Unchecking in-place and checking
				// without-source should give COPYBACK and NOSOURCE in the statement.
				Fixture.texts(dialog).get(2).setText("PGBATCH");
				Fixture.check(dialog, "Generate in place", false);
				Fixture.check(dialog, "Generate without source", true);
				UI.pressButton(dialog, "OK");
			});
			Fixture.settle();
		} finally {
			UI.run(() -> prj.setContextPackage(""));
		}
		String scl = pkgFile();
		// Only the last GENERATE statement for C9PGO, up to the end of the file, is checked, so
		// statements written earlier to the shared PKG9.scl cannot satisfy the test.
		String statement = scl.substring(scl.lastIndexOf("GENERATE ELEMENT 'C9PGO'"));
		assertTrue(scl, statement.contains("COPYBACK\n") && statement.contains("NOSOURCE\n")
				&& statement.contains("PROCESSOR GROUP 'PGBATCH'\n"));
	}

	@Test
	public void generateRecordsGenerate() throws Exception {
		seed(conn, "C9GEN", COBOL);
		run("generateElementCommand", "C9GEN");
		Fixture.answer("Generate Options - 9proj", "OK");
		Fixture.settle();
		// The repository records USER1, the connection's user, as the one who generated.
		assertTrue(element("1", "C9GEN"), element("1", "C9GEN").contains("\"generateUsrid\":\"USER1\""));
	}

	/** With "sign out to the connection user" set, sign-in signs the element out to that user. */
	@Test
	public void signInSignsOutToTheConnectionUserWhenSet() throws Exception {
		seed(conn, "C9SME", COBOL);
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// Reset to its default in finally, because signInClearsSignout expects an empty signout
		// under the default setting.
		store.setValue("pref_ao_signin_signout_current", true);
		try {
			run("signInElementCommand", "C9SME");
			Fixture.answer("Sign-in Options", "OK");
			Fixture.settle();
		} finally {
			store.setToDefault("pref_ao_signin_signout_current");
		}
		assertTrue(element("1", "C9SME"), element("1", "C9SME").contains("\"signoutId\":\"USER1\""));
	}

	@Test
	public void moveGoesToNextStage() throws Exception {
		seed(conn, "C9MOV", COBOL);
		run("moveElementCommand", "C9MOV");
		Fixture.answer("Move Element", "OK");
		Fixture.settle();
		assertTrue(element("2", "C9MOV"), element("2", "C9MOV").contains("\"stgSeqNum\":\"2\""));
		// The element must have left stage 1, not just been copied to stage 2.
		assertFalse(element("1", "C9MOV").contains("\"stgSeqNum\":\"1\""));
	}

	@Test
	public void signInClearsSignout() throws Exception {
		seed(conn, "C9SIG", COBOL);
		run("signInElementCommand", "C9SIG");
		Fixture.answer("Sign-in Options", "OK");
		Fixture.settle();
		// With the default preference, sign-in leaves the element signed out to nobody.
		assertTrue(element("1", "C9SIG"), element("1", "C9SIG").contains("\"signoutId\":\"\""));
	}

	@Test
	public void revertRestoresCurrentLevel() throws Exception {
		seed(conn, "C9REV", COBOL);
		IFile file = retrieve("C9REV");
		write(file, "CHANGED\n");
		runOnFile("revertElementCommand", "C9REV.cbl");
		Fixture.answer("Revert Elements", "Yes");
		Fixture.settle();
		// The changed content is replaced by the repository's current level, which is exactly the
		// seeded text.
		assertEquals(COBOL, read(file));
	}

	@Test
	public void updateStatusesMarksNewerLevel() throws Exception {
		seed(conn, "C9UPD", COBOL);
		IFile file = retrieve("C9UPD");
		// Seeding the same name again makes level 0101 in the repository, while the local file
		// stays at 0100.
		seed(conn, "C9UPD", COBOL + "      * NEW LEVEL\n");
		projectNode(prj);
		// Run with waiting, since this command opens no dialog that needs an answer.
		Fixture.execute(CMD + "updateElementStatusCommand");
		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
		assertEquals("0101", entry.getElementVer());
		// The entry now records the newer level and is flagged as changed.
		assertTrue(entry.getFileStatus().toString(), entry.getFileStatus().contains(StatusFlag.FILE_CHANGED));
	}

	// ---- error paths ----

	@Test
	public void signoutOfAnotherUserNeedsOverride() throws Exception {
		// USER2 seeds the element and so holds its signout; USER1 then needs an override to
		// generate it.
		Connection conn2 = Fixture.connect("9conn2", "USER2", "PASS2");
		seed(conn2, "C9OVR", COBOL);
		run("generateElementCommand", "C9OVR");
		Fixture.answer("Generate Options - 9proj", "OK");
		// Refusing the override makes the generate fail, so nothing is recorded until the second
		// run answers Yes.
		Fixture.answer("Override Signout", "No");
		Fixture.answer("Generate failed", "OK");
		Fixture.settle();
		assertTrue(element("1", "C9OVR"), element("1", "C9OVR").contains("\"generateUsrid\":\"\""));
		run("generateElementCommand", "C9OVR");
		Fixture.answer("Generate Options - 9proj", "OK");
		Fixture.answer("Override Signout", "Yes");
		Fixture.settle();
		assertTrue(element("1", "C9OVR"), element("1", "C9OVR").contains("\"generateUsrid\":\"USER1\""));
	}

	/** "No to all" in the override question of the first element keeps the other user's signout of the next. */
	@Test
	public void noToAllOverridesNoLaterSignout() throws Exception {
		Connection conn2 = Fixture.connect("9conn2", "USER2", "PASS2");
		seed(conn2, "C9NA1", COBOL);
		seed(conn2, "C9NA2", COBOL);
		// Both elements are signed out to USER2, so each one would need an override.
		runOnBoth("generateElementCommand", "C9NA1", "C9NA2");
		Fixture.answer("Generate Options - 9proj", "OK");
		// After "No to all", the second element's options dialog still opens, but no override
		// question follows, so its generate fails too.
		Fixture.answer("Override Signout", "No to all");
		Fixture.answer("Generate failed", "Yes");
		Fixture.answer("Generate Options - 9proj", "OK");
		Fixture.answer("Generate failed", "Yes");
		Fixture.settle();
		assertTrue(element("1", "C9NA1"), element("1", "C9NA1").contains("\"generateUsrid\":\"\""));
		assertTrue(element("1", "C9NA2"), element("1", "C9NA2").contains("\"generateUsrid\":\"\""));
	}

	@Test
	public void refusedAddLeavesLocalFile() throws Exception {
		seed(conn, "C9FAD", COBOL);
		IFile file = retrieve("C9FAD");
		write(file, "CHANGED\n");
		Connection conn2 = Fixture.connect("9conn2", "USER2", "PASS2");
		// USER2 takes the signout behind the project's back, so the project still believes USER1
		// holds it.
		EndevorRestManager.getInstance().eleAPIResource(conn2, "DEV", "1", "FINANCE", "ACCTPAY", "COBOL")
				.element("C9FAD").signinAsJson("CCID9", "TAKE", "yes", "USER2", String.class, null);
		runOnFile("addElementCommand", "C9FAD.cbl");
		Fixture.answer("Add Element", "Finish"); // the project still knows USER1's signout: no question
		Fixture.settle();
		// The add was refused: the level stays 0100, the file keeps its changed flag, and its
		// content is kept.
		assertTrue(element("1", "C9FAD"), element("1", "C9FAD").contains("\"elmVVLL\":\"0100\""));
		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
		assertEquals("0100", entry.getElementVer());
		assertTrue(entry.getFileStatus().contains(StatusFlag.FILE_CHANGED));
		assertEquals("CHANGED\n", read(file));
	}

	@Test
	public void cancelInOptionsDialogChangesNothing() throws Exception {
		seed(conn, "C9CAN", COBOL);
		run("deleteElementCommand", "C9CAN");
		// Cancel in the options dialog must stop the command before anything reaches the
		// repository.
		Fixture.answer("Delete Options", "Cancel");
		Fixture.settle();
		assertTrue(element("1", "C9CAN").contains("\"elmName\":\"C9CAN\""));
	}

	@Test
	public void cancelAllStopsRemainingElements() throws Exception {
		seed(conn, "C9CA1", COBOL);
		seed(conn, "C9CA2", COBOL);
		runOnBoth("signInElementCommand", "C9CA1", "C9CA2");
		// Cancel All in the first dialog also skips the second element, so neither sign-in runs
		// and both stay signed out to USER1, who seeded them.
		Fixture.answer("Sign-in Options", "Cancel All");
		Fixture.settle();
		assertTrue(element("1", "C9CA1").contains("\"signoutId\":\"USER1\""));
		assertTrue(element("1", "C9CA2").contains("\"signoutId\":\"USER1\""));
	}
}

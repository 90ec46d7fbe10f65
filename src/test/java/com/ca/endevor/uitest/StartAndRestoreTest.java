/*
 * Checks the running plug-in in two ways. The first test checks what start sets up: bundle state,
 * logging, the new-connection command, temp files, the packages project and preference defaults.
 * The second saves the plug-in state to endevor.xml, keeps only this test's connection and project
 * entries from it, and removes the live objects and views. It then restores from the filtered
 * memento through the private loadEndevor. Finally, it reopens the views and, after sign-in, waits
 * for the restored project's elements and tree.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.eclipse.core.commands.Command;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.commands.ICommandService;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;

/** The plug-in starts, and what stop saves the next start restores. */
public class StartAndRestoreTest {
	/**
	 * These view ids are hidden before the restore and shown again after it, so the views render
	 * the restored objects.
	 */
	private static final String ELEMENT_VIEW = "com.ca.endevor.ui.views.ElementView";
	private static final String PROJECT_VIEW = "com.ca.endevor.ui.views.ProjectView";

	@Test
	public void startRunsThroughWithItsDefaults() throws Exception {
		UIPlugin plugin = UIPlugin.getDefault();
		assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
		assertTrue("log4j configured from the bundle", Logger.getRootLogger().getAllAppenders().hasMoreElements());
		// The command service is read on the UI thread through UI.get.
		Command newConnection = UI.get(() -> UI.window().getService(ICommandService.class)
				.getCommand("com.ca.endevor.ui.newConnectionCommand"));
		assertTrue(newConnection.isHandled() && newConnection.isEnabled());
		assertTrue(TempFileManager.isInitialized());
		assertTrue(UIPlugin.getPackagesProject().isOpen());
		// The defaults of UIPlugin.initializeDefaultPreferences are in force.
		IPreferenceStore store = plugin.getPreferenceStore();
		// E.g. requiring a CCID is on and the connection timeout is 120.
		assertTrue(store.getBoolean("pref_require_ccid"));
		assertTrue(store.getBoolean("pref_ao_del_always_open_ao_dialog"));
		assertEquals(120, store.getInt("pref_connection_axis_timeout"));
	}

	/**
	 * Stop's save writes endevor.xml and start's restore reads it (here this test's entries, so other
	 * tests keep their signed-in connections); as after a restart, the restored project shows its
	 * elements and tree when the Element and project views open again, once signed in.
	 */
	@Test
	public void stopSavesWhatTheNextStartRestores() throws Exception {
		Connection conn = Fixture.connect("7-SAVE");
		Project prj = Fixture.project(conn, "7-SAVEPRJ", "FINANCE", "ACCTPAY");
		// saveEndevor runs on the UI thread and writes endevor.xml under the plug-in's state
		// location.
		UI.run(() -> UIPlugin.getDefault().saveEndevor());
		File file = UIPlugin.getDefault().getStateLocation().append("endevor.xml").toFile();
		XMLMemento saved = XMLMemento.createReadRoot(new FileReader(file));
		XMLMemento mine = XMLMemento.createWriteRoot("endevor");
		// Each row holds the container tag, child tag, key attribute and value to keep; only the
		// matching Repository and Project children are copied into a new "endevor" root.
		for (String[] kind : new String[][] { { "Repositories", "Repository", "connectionName", "7-SAVE" },
				{ "Projects", "Project", "name", "7-SAVEPRJ" } }) {
			IMemento to = mine.createChild(kind[0]);
			for (IMemento m : saved.getChild(kind[0]).getChildren(kind[1])) {
				if (kind[3].equals(m.getString(kind[2]))) {
					to.createChild(kind[1]).putMemento(m);
				}
			}
		}
		UI.run(() -> {
			// Removing the originals and hiding the views forces the restore to build new objects,
			// which the assertNotSame checks confirm.
			ProjectController.getInstance().removeProject("7-SAVEPRJ");
			RepositoryController.getInstance().removeConnection("7-SAVE");
			for (String id : new String[] { ELEMENT_VIEW, PROJECT_VIEW }) {
				IViewPart open = UI.window().getActivePage().findView(id);
				if (open != null) {
					UI.window().getActivePage().hideView(open);
				}
			}
			// loadEndevor is private, so it is called by reflection with the filtered memento.
			Method load = UIPlugin.class.getDeclaredMethod("loadEndevor", XMLMemento.class);
			load.setAccessible(true);
			load.invoke(UIPlugin.getDefault(), mine);
		});
		Connection restoredConn = RepositoryController.getInstance().getConnection("7-SAVE");
		assertNotSame(conn, restoredConn);
		assertEquals(Fixture.port() + " " + Fixture.DATASOURCE, restoredConn.getPort() + " " + restoredConn.getConfigName());
		// The restored project becomes the current project, read on the UI thread.
		Project restored = UI.get(() -> (Project) CurrentProject.getInstance().getCurrent());
		assertNotSame(prj, restored);
		assertEquals("7-SAVEPRJ CCID1 ACCTPAY 7-SAVE", restored.getName() + " " + restored.getCCID() + " "
				+ restored.getSubsystemName() + " " + restored.getConnection());

		TableViewer table = (TableViewer) Fixture.viewer(Fixture.showView(ELEMENT_VIEW));
		// The restored connection is not signed in, so opening the element view raises the sign-in
		// dialog for "7-SAVE".
		Shell signIn = UI.waitForActiveShell("Sign in to 7-SAVE", 30_000);
		UI.run(() -> {
			Fixture.texts(signIn).get(0).setText(Fixture.USER);
			Fixture.texts(signIn).get(1).setText(Fixture.PASSWORD);
			UI.pressButton(signIn, "OK");
		});
		// Passes only when the table's input is the restored project itself and its first row
		// comes from ACCTPAY.
		UI.waitFor("restored project's elements", 30_000, () -> table.getInput() == restored
				&& table.getTable().getItemCount() > 0
				&& ((Element) table.getElementAt(0)).getSubsystem().getName().equals("ACCTPAY"));
		TreeViewer projects = (TreeViewer) Fixture.viewer(Fixture.showView(PROJECT_VIEW));
		UI.waitFor("restored project's tree", 30_000, () -> {
			projects.expandAll();
			String tree = Fixture.treeText(projects.getTree());
			// Searches only from "7-SAVEPRJ" on, so stages of earlier projects do not count; if
			// the name is absent, indexOf gives -1 and the whole tree is searched.
			return tree.substring(Math.max(0, tree.indexOf("7-SAVEPRJ"))).contains("1 (DEVSTG1)");
		});
	}
}

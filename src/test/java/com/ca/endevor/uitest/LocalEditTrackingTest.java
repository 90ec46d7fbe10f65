package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;

/**
 * Saving a retrieved file marks it changed in the project tree (and the check against the server
 * finds a newer level); files added to or deleted from the project folder come and go in the project tree.
 */
public class LocalEditTrackingTest {

	/** The label of a project's local file in the project tree, null while the tree does not show it. */
	private static String label(TreeViewer tree, IFile file) throws Exception {
		return UI.get(() -> {
			tree.expandAll();
			for (TreeItem project : tree.getTree().getItems()) {
				for (TreeItem node : project.getItems()) {
					for (TreeItem local : node.getItems()) {
						if (local.getData() instanceof LocalElementTreeNode l && file.equals(l.getLocalFile())) {
							return local.getText();
						}
					}
				}
			}
			return null;
		});
	}

	private static List<String> menuOn(TreeViewer tree, IFile file) throws Exception {
		Fixture.selectInTree(tree, o -> o instanceof LocalElementTreeNode l && file.equals(l.getLocalFile()));
		return Fixture.menuLabels(tree);
	}

	@Test
	public void savedFileShowsChangedAndFilesComeAndGoInTheProjectTree() throws Exception {
		Connection conn = Fixture.connect("10CONN");
		ServiceClientTest.add(conn, "ACCTPAY", "I10EDIT", "       I10EDIT.\n");
		Project p = Fixture.project10("10EDIT");
		TreeViewer tree = (TreeViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ProjectView"));
		Fixture.selectInTree(tree, o -> o instanceof ElementTreeNode n && n.getNodeName().equals("I10EDIT")
				&& n.getElement().getProject() == p);
		Fixture.executeAsync("com.ca.endevor.ui.retrieveToLocalElementCommand");
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("10EDIT").getFile("I10EDIT.cbl");
		ListingMapperEntry entry = UI.waitFor("retrieved file", 30_000,
				() -> TempFileManager.getInstance().getListingMapperEntry(file));
		UI.waitFor("file in the project tree", 10_000, () -> "I10EDIT.cbl".equals(label(tree, file)));
		UI.waitForJobs(30_000);
		// meanwhile the repository gets a newer level
		ServiceClientTest.add(conn, "ACCTPAY", "I10EDIT", "       I10EDIT NEWER.\n");

		ITextEditor editor = UI.get(() -> (ITextEditor) IDE.openEditor(UI.window().getActivePage(), file));
		UI.run(() -> {
			IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			doc.replace(0, 0, "      * LOCAL CHANGE\n");
			editor.doSave(null);
		});
		UI.waitFor("changed and not synchronized", 30_000, () -> entry.getFileStatus()
				.equals(EnumSet.of(StatusFlag.FILE_CHANGED, StatusFlag.NOT_SYNCHRONIZED)));
		UI.waitFor("changed file in the project tree", 10_000, () -> "+I10EDIT.cbl".equals(label(tree, file)));
		assertTrue(menuOn(tree, file).containsAll(List.of("Compare with Remote", "Add / Update Element...", "Revert")));

		// a file added to the project folder appears, unsourced: it can be added, not compared
		IFile added = file.getProject().getFile("I10NEW.cbl");
		added.create(new ByteArrayInputStream("       I10NEW.\n".getBytes()), true, null);
		UI.waitFor("added file in the project tree", 10_000, () -> "I10NEW.cbl".equals(label(tree, added)));
		List<String> menu = menuOn(tree, added);
		assertTrue(menu.toString(), menu.contains("Add / Update Element..."));
		assertFalse(menu.toString(), menu.contains("Compare with Remote"));

		// deleted files leave the tree and the file map
		UI.run(() -> UI.window().getActivePage().closeAllEditors(false));
		file.delete(true, null);
		added.delete(true, null);
		UI.waitFor("files gone", 10_000, () -> label(tree, file) == null && label(tree, added) == null);
		assertEquals(List.of(), TempFileManager.getInstance().getFilesForProject(TempFileManager.PROJECT_FILES, "10EDIT"));
	}
}

package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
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
import com.ca.endevor.ui.views.ElementTreeView;

/**
 * Issue 10, job 4: saving a retrieved file marks it changed (and the check against the server finds a newer
 * level); deleting it drops its entry.
 */
public class LocalEditTrackingTest {

	@Test
	public void savingRetrievedFileMarksItChangedAndDeletingDropsIt() throws Exception {
		Connection conn = Fixture.connect("10CONN");
		ServiceClientTest.add(conn, "ACCTREC", "I10EDIT", "       I10EDIT.\n");
		Project p = Fixture.project10("10EDIT");
		ElementTreeView view = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");
		Fixture.selectInTree(view.getViewer(), o -> o instanceof ElementTreeNode n && n.getNodeName().equals("I10EDIT"));
		Fixture.executeAsync("com.ca.endevor.ui.retrieveToLocalElementCommand");
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getProject("10EDIT").getFile("I10EDIT.cbl");
		ListingMapperEntry entry = UI.waitFor("retrieved file", 30_000,
				() -> TempFileManager.getInstance().getListingMapperEntry(file));
		UI.waitForJobs(30_000);
		assertEquals(EnumSet.noneOf(StatusFlag.class), entry.getFileStatus());
		// meanwhile the repository gets a newer level
		ServiceClientTest.add(conn, "ACCTREC", "I10EDIT", "       I10EDIT NEWER.\n");

		ITextEditor editor = UI.get(() -> (ITextEditor) IDE.openEditor(UI.window().getActivePage(), file));
		UI.run(() -> {
			IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			doc.replace(0, 0, "      * LOCAL CHANGE\n");
			editor.doSave(null);
		});
		UI.waitFor("changed and not synchronized", 30_000, () -> entry.getFileStatus()
				.containsAll(EnumSet.of(StatusFlag.FILE_CHANGED, StatusFlag.NOT_SYNCHRONIZED)));
		assertEquals("+", DecorationTest.decorate(new LocalElementTreeNode(file)).prefix);

		UI.run(() -> UI.window().getActivePage().closeAllEditors(false));
		file.delete(true, null);
		UI.waitFor("entry dropped", 10_000, () -> TempFileManager.getInstance().getListingMapperEntry(file) == null);
		assertTrue(TempFileManager.getInstance().getFilesForProject(1, "10EDIT").isEmpty());
	}
}

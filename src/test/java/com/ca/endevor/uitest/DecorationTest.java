/*
 * Checks what the registered label decorator gives tree nodes, elements and local files in each
 * state, by recording its overlays, prefix and suffix in a stub decoration, and for local files
 * also what the command property tester answers. The tests build on the Fixture project 10DECO,
 * drive state through the preference store, a second connection, a blocking job and
 * TempFileManager's listing entries, then read the view's items or call the decorator directly.
 * Each test that changes shared state (preferences, projects, workspace files) puts it back in a
 * finally block so later tests start from the same project.
 */
package com.ca.endevor.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.ca.endevor.commands.ElementCommandPropertyTester;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.ProjectRetrieveJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.service.beans.ElementJsonBean;
import com.ca.endevor.ui.CADecorator;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.ElementTreeView;

/** The decorator marks the project tree's nodes and the project's files by their state. */
public class DecorationTest {

	/** What the decorator gave one label. */
	static final class Decoration implements IDecoration {
		/**
		 * Keyed by quadrant; the quadrant-less addOverlay is stored under -1, so a lookup of a
		 * named quadrant never sees it, and a second overlay in one quadrant replaces the first.
		 */
		final Map<Integer, ImageDescriptor> overlays = new HashMap<>();
		String prefix = "";
		String suffix = "";

		/**
		 * Prefix and suffix append, so several additions concatenate; both start empty, so an
		 * undecorated label compares equal to "".
		 */
		@Override public void addPrefix(String p) { prefix += p; }
		@Override public void addSuffix(String s) { suffix += s; }
		@Override public void addOverlay(ImageDescriptor d) { overlays.put(-1, d); }
		@Override public void addOverlay(ImageDescriptor d, int quadrant) { overlays.put(quadrant, d); }
		/**
		 * Colours and fonts are accepted but not recorded; no test checks them.
		 */
		@Override public void setForegroundColor(Color c) { }
		@Override public void setBackgroundColor(Color c) { }
		@Override public void setFont(Font f) { }
		@Override public IDecorationContext getDecorationContext() { return DecorationContext.DEFAULT_CONTEXT; }
	}

	/** The registered decorator, as the workbench's decorator manager holds it, applied to one object. */
	static Decoration decorate(Object o) throws Exception {
		// The decorator runs on the UI thread, and each call gets a new Decoration, so results
		// never carry over from one call to the next.
		return UI.get(() -> {
			Decoration d = new Decoration();
			((ILightweightLabelDecorator) PlatformUI.getWorkbench().getDecoratorManager()
					.getBaseLabelProvider("com.ca.endevor.ui.decorator")).decorate(o, d);
			return d;
		});
	}

	/**
	 * Descriptors come from UIPlugin's registry, so the assertions compare them with the
	 * decorator's own descriptors by equals.
	 */
	static ImageDescriptor image(String key) {
		return UIPlugin.getDefault().getImageDescriptor(key);
	}

	static ElementTreeNode element(ElementTreeView view, String name) throws Exception {
		// Selecting the node as it is found also expands the tree to it, so item() can find its
		// TreeItem afterwards.
		return (ElementTreeNode) Fixture.selectInTree(view.getViewer(),
				o -> o instanceof ElementTreeNode n && n.getNodeName().equals(name));
	}

	@Test
	public void projectTreeShowsLevelsSignoutsAndEntryStage() throws Exception {
		Project p = Fixture.project10("10DECO");
		ElementTreeView view = Fixture.showView("com.ca.endevor.ui.views.ElementTreeView");
		ElementTreeNode mine = element(view, "I10MINE");
		ElementTreeNode others = element(view, "I10OTHER");
		ElementTreeNode free = element(view, "I10UP");

		// the view shows the decorated labels: the level as suffix, an overlay on a signed-out element's icon only
		UI.waitFor("decorated labels", 10_000, () -> "I10MINE (COBOL) : [0100]".equals(item(view, mine).getText())
				&& "I10UP (COBOL) : [0100]".equals(item(view, free).getText()));
		// Image identity matters: an element without an overlay shows the plugin's shared element
		// image, while a decorated one gets a different, composite image.
		UI.run(() -> {
			assertNotEquals(UIPlugin.getDefault().getImage("small/element.png"), item(view, mine).getImage());
			assertSame(UIPlugin.getDefault().getImage("small/element.png"), item(view, free).getImage());
		});

		// I10MINE is signed out to the project's own user, so it gets the "self" overlay; I10OTHER
		// is signed out to someone else.
		assertEquals(image("decorators/signout_self.png"), decorate(mine).overlays.get(IDecoration.TOP_LEFT));
		assertEquals(image("decorators/signout_other.png"), decorate(others).overlays.get(IDecoration.TOP_LEFT));
		assertTrue(decorate(free).overlays.isEmpty());
		// Map equality checks that the entry-stage parent has the project overlay at bottom right
		// and nothing else; the other stage's parent has none.
		assertEquals(Map.of(IDecoration.BOTTOM_RIGHT, image("decorators/project.gif")), decorate(mine.getParent()).overlays);
		assertTrue(decorate(free.getParent()).overlays.isEmpty());
		// The project node's suffix names its connection, in parentheses.
		assertEquals(" (10CONN)", decorate(p.getProjectNode()).suffix);
		// A bare bean marked as having no source yields an element with only the project overlay,
		// at bottom left.
		ElementJsonBean noSource = new ElementJsonBean();
		noSource.setNosource("Y");
		assertEquals(Map.of(IDecoration.BOTTOM_LEFT, image("decorators/project.gif")),
				decorate(new Element(noSource, p)).overlays);

		// the preferences switch the signout overlays off; CADecorator.refresh redecorates the view
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		try {
			// The two keys switch off the signout overlays; decorate reads the store on each call,
			// so the asserts see it at once, while the tree's cached icons change only after
			// CADecorator.refresh.
			store.setValue("pref_co_image_label", false);
			store.setValue("pref_cos_image_label", false);
			assertNull(decorate(mine).overlays.get(IDecoration.TOP_LEFT));
			assertNull(decorate(others).overlays.get(IDecoration.TOP_LEFT));
			UI.run(CADecorator::refresh);
			UI.waitFor("undecorated icon", 10_000,
					() -> UIPlugin.getDefault().getImage("small/element.png") == item(view, mine).getImage());
		} finally {
			// Defaults and a second refresh restore the signout overlays for later tests.
			store.setToDefault("pref_co_image_label");
			store.setToDefault("pref_cos_image_label");
			UI.run(CADecorator::refresh);
		}
	}

	/**
	 * A node is judged by the project and connection of its own element: in the results of a search on another user's
	 * connection that user's signouts are "self", while the current project is USER1's, and also with no regular
	 * project at all.
	 */
	@Test
	public void elementNodeOverlayFollowsItsOwnConnectionsUser() throws Exception {
		Fixture.project10("10DECO");
		// A second connection as USER2; the wait lets its inventory load before the search.
		Connection second = Fixture.connect("DECOUSER2", "USER2", "PASS2");
		UI.waitFor("inventory of DECOUSER2", 30_000, () -> !second.isEmpty());
		ElementTreeView results = Fixture.search("DECOUSER2", "FINANCE", "I10*");
		ElementTreeNode others = element(results, "I10OTHER");
		ElementTreeNode mine = element(results, "I10MINE");
		// The found element's project belongs to DECOUSER2, not to the current USER1 project, and
		// the overlay is judged from it.
		assertEquals("DECOUSER2", others.getElement().getProject().getConnection());
		// Seen from USER2's connection the roles swap: I10OTHER is "self" and I10MINE is "other".
		assertEquals(image("decorators/signout_self.png"), decorate(others).overlays.get(IDecoration.TOP_LEFT));
		assertEquals(image("decorators/signout_other.png"), decorate(mine).overlays.get(IDecoration.TOP_LEFT));

		try {
			// With no current project the overlay still comes from the element's own connection,
			// and the suffix is just the level.
			Fixture.withoutProjects(() -> {
				assertNull(UI.get(() -> CurrentProject.getInstance().getCurrent()));
				Decoration d = decorate(others);
				assertEquals(image("decorators/signout_self.png"), d.overlays.get(IDecoration.TOP_LEFT));
				assertEquals(" : [0100]", d.suffix);
			});
		} finally {
			// withoutProjects removes the projects, so 10DECO is set up again for the following
			// tests.
			Fixture.project10("10DECO");
		}
	}

	private static TreeItem item(ElementTreeView view, Object node) {
		// The viewer's item for a model node, whose text and image show what the view really drew.
		return (TreeItem) view.getViewer().testFindItem(node);
	}

	/** While a project's map loads, its node in the project tree shows the processing animation, then its icon again. */
	@Test
	public void projectNodeShowsProcessingWhileItsMapLoads() throws Exception {
		Project p = Fixture.project10("10DECO");
		TreeViewer tree = (TreeViewer) Fixture.viewer(Fixture.showView("com.ca.endevor.ui.views.ProjectView"));
		// Waiting for jobs first makes idle the icon after any load already started by project10.
		UI.waitForJobs(30_000);
		Image idle = UI.get(() -> ((TreeItem) tree.testFindItem(p.getProjectNode())).getImage());
		CountDownLatch release = new CountDownLatch(1);
		Image[] busy = { null };
		// A job that reports itself in the retrieve family of 10DECO and blocks on the latch, so
		// the project counts as loading until release.
		Job loading = new Job("a map load of 10DECO still running") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				// The family is JOB_FAMILY followed by the project name, so this job matches
				// 10DECO only.
				return (ProjectRetrieveJob.JOB_FAMILY + "10DECO").equals(family);
			}
		};
		loading.schedule();
		try {
			EndevorPluginJobManager.getInstance().schedule(new ProjectRetrieveJob(p, false));
			// waitFor returns the first non-null value, here the first icon that differs from idle
			// by identity, kept as the processing frame.
			busy[0] = UI.waitFor("processing icon", 30_000, () -> {
				Image now = ((TreeItem) tree.testFindItem(p.getProjectNode())).getImage();
				return now != idle ? now : null;
			});
		} finally {
			// Counting down in finally ends the blocking job even when the wait for the processing
			// icon fails.
			release.countDown();
		}
		// the project icon again (full or empty, as the load left it), no longer the processing frame
		UI.waitFor("project icon", 30_000, () -> ProjectController.getInstance().getIndicationImage(p.getProjectNode()) == null
				&& ((TreeItem) tree.testFindItem(p.getProjectNode())).getImage() != busy[0]);
	}

	/**
	 * A local file by the state of its listing entry: the overlay, the "+" of a changed file, and the commands the
	 * property tester offers on it (compare, add, revert).
	 */
	@Test
	public void localFileStatesGiveOverlaysPrefixAndCommands() throws Exception {
		Project p = Fixture.project10("10DECO");
		// in a folder of the project, where the project tree's refreshes leave its entry alone
		IFolder folder = ResourcesPlugin.getWorkspace().getRoot().getProject("10DECO").getFolder("10");
		// The folder lies inside the 10DECO workspace project, so the project tree's refreshes do
		// not reset the file's entry.
		folder.create(true, true, null);
		IFile file = folder.getFile("LOCAL1.cbl");
		file.create(new ByteArrayInputStream("       PROGRAM-ID. LOCAL1.\n".getBytes()), true, null);
		UI.waitForJobs(10_000);
		// An empty UI.run lets the tree's queued refresh run before the node is made.
		UI.run(() -> { }); // the project tree's refresh after the new folder
		// The node is built on the file directly rather than taken from a tree.
		LocalElementTreeNode node = new LocalElementTreeNode(file);
		try {
			expect(node, null, false, false, false);
			// Registering the file under PROJECT_FILES creates its listing entry; until then it
			// has no overlay and no command.
			TempFileManager.getInstance().addFile(TempFileManager.PROJECT_FILES, file, new Element("LOCAL1", "COBOL", p), p);
			ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(file);
			expect(node, "decorators/version_controlled.png", false, false, false);
			// FILE_CHANGED alone: the "+" prefix, the version-controlled overlay and all three
			// commands.
			state(entry, false, StatusFlag.FILE_CHANGED);
			assertEquals("+", decorate(node).prefix);
			expect(node, "decorators/version_controlled.png", true, true, true);
			// NOT_SYNCHRONIZED: the conflict overlay, compare and revert but no add, and no
			// prefix.
			state(entry, false, StatusFlag.NOT_SYNCHRONIZED);
			assertEquals("", decorate(node).prefix);
			expect(node, "decorators/conflict.png", true, false, true);
			// With UNKNOWN added, the unknown overlay wins over the conflict one.
			state(entry, false, StatusFlag.UNKNOWN, StatusFlag.NOT_SYNCHRONIZED);
			expect(node, "decorators/unknown.png", true, false, true);
			// Unsourced with no flags: no overlay and only add.
			state(entry, true);
			expect(node, null, false, true, false);

			// problem markers on the file: error or warning at the bottom left
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			// The same marker's severity is changed in place; each decorate call reads the current
			// severity.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			ImageDescriptor error = decorate(node).overlays.get(IDecoration.BOTTOM_LEFT);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			ImageDescriptor warning = decorate(node).overlays.get(IDecoration.BOTTOM_LEFT);
			assertNotNull(error);
			assertNotNull(warning);
			assertNotEquals(error, warning);
			// Info severity gives no bottom-left overlay at all.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
			assertNull(decorate(node).overlays.get(IDecoration.BOTTOM_LEFT));
		} finally {
			// Removing the entry before deleting the folder leaves no listing entry pointing at a
			// deleted file.
			TempFileManager.getInstance().removeFile(file, true);
			folder.delete(true, null);
		}
	}

	/**
	 * Replaces the whole status set instead of adding to it, so each state stands alone.
	 */
	private static void state(ListingMapperEntry entry, boolean unsourced, StatusFlag... flags) {
		entry.setUnsourced(unsourced);
		entry.getFileStatus().clear();
		entry.getFileStatus().addAll(List.of(flags));
	}

	private static void expect(LocalElementTreeNode node, String overlay, boolean compare, boolean add, boolean revert)
			throws Exception {
		// The entry's state, or "no entry", serves as the message of every assertion, so a failure
		// shows which flags were set.
		String flags = TempFileManager.getInstance().getListingMapperEntry(node.getLocalFile()) == null ? "no entry"
				: TempFileManager.getInstance().getFileStatus(TempFileManager.PROJECT_FILES, node.getLocalFile()).toString();
		// A null overlay means the bottom-right quadrant must hold nothing.
		assertEquals(flags, overlay == null ? null : image(overlay), decorate(node).overlays.get(IDecoration.BOTTOM_RIGHT));
		ElementCommandPropertyTester tester = new ElementCommandPropertyTester();
		// The tester is asked on the UI thread with null arguments and expected value; only the
		// property name varies.
		assertEquals(flags + " compare", compare, UI.get(() -> tester.test(node, "canCompare", null, null)));
		assertEquals(flags + " add", add, UI.get(() -> tester.test(node, "canDoAdd", null, null)));
		assertEquals(flags + " revert", revert, UI.get(() -> tester.test(node, "canRevert", null, null)));
	}
}

/*
 * Fetches listings for the elements selected in a viewer and opens each one in an editor. The
 * constructor captures the selection. run walks that selection under a progress monitor and calls
 * retrieveListing for each element. retrieveListing schedules a print job, copies its stream into
 * a temporary file, links that file into a workspace project and opens it on the captured page.
 * While this runs, each processed item is posted back to the viewer as its selection.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.PrintElementJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.editors.EndevorBrowser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;

public class ViewListings implements IRunnableWithProgress {

	private Viewer viewer = null;
	private IStructuredSelection selection = null;
	private IWorkbenchPage activePage;

	public final static String DEFAULT_EDITOR = "org.eclipse.ui.DefaultTextEditor";
	public final static String ENDEVOR_BROWSER = "com.ca.endevor.ui.editors.EndevorBrowser";
	/**
	 * Start of every temp listing file name; at three characters it meets File.createTempFile's
	 * minimum prefix length even for an empty element name.
	 */
	public static final String LISTING_PREFIX = "LS_"; //$NON-NLS-1$

	public ViewListings(Viewer viewer, IWorkbenchPage pg) {
		this.viewer = viewer;
		// The selection is read once here, so later changes in the viewer do not alter which items
		// run processes.
		selection = (IStructuredSelection) viewer.getSelection();
		activePage = pg;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.eclipse.jface.operation.IRunnableWithProgress#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// One unit of work per selected item; items that are neither an ElementTreeNode nor an
		// Element still count one unit but fetch nothing.
		monitor.beginTask(Messages.ViewListings_OpeningListings, selection.size());
		Element e;
		Iterator< ? > iterator = selection.iterator();
		while (iterator.hasNext()) {
			// Cancelling stops before the next item; listings already opened stay open.
			if (monitor.isCanceled())
				return;
			Object o = iterator.next();
			if (o instanceof ElementTreeNode) {
				ElementTreeNode en = (ElementTreeNode) o;
				e = en.getElement();
				retrieveListing(e, monitor);
			} else if (o instanceof Element) {
				e = (Element) o;
				retrieveListing(e, monitor);
			}
			monitor.worked(1);
			// asyncExec hands the selection change to the display thread because this runnable
			// need not run there; false asks the viewer not to reveal the item.
			final IStructuredSelection ss = new StructuredSelection(o);
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					viewer.setSelection(ss, false);
				}
			});
		}
	}

	private void retrieveListing(Element e, IProgressMonitor monitor) {
		Project p = (Project) CurrentProject.getInstance().getCurrent();
		PrintElementJob printJob = new PrintElementJob(p.getConnectionObject(), e, 2, true);
		// The stream is read right after scheduleBlocking returns; a null stream ends the method
		// with no file or editor.
		EndevorPluginJobManager.getInstance().scheduleBlocking(printJob);
		InputStream inputStream = printJob.getStream();
		if (inputStream == null) {
			return;
		}
		BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

		File file = null;
		try {
			String name = e.getName();
			// Names over ten characters are cut to their first nine, so an 11-character name keeps
			// 9 while a 10-character name keeps all 10.
			if (name.length() > 10) {
				name = name.substring(0, 9);
			}
			file = File.createTempFile(LISTING_PREFIX + name, "." + TempFileManager.getTypeName(2)); //$NON-NLS-1$
			FileUtils.saveFile(bufferedInputStream, file);
			file.deleteOnExit();
			bufferedInputStream.close();
		} catch (IOException ex) {
			// On a failed write the error is logged, the stream is closed and nothing is linked or
			// opened.
			UIPlugin.logError(ex);
			IOUtils.closeQuietly(bufferedInputStream);
			return;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IFile fileResource = null;

		// Search projects put the link under EndevorSearchResults, in a folder named
		// system_subsystem_stage_element. The file name adds version and level, so PROG1 with
		// version 01 and level 03 gives PROG1.v0103 plus the type suffix.
		if (p.isSearchProject()) {
			String dir = e.getSystem().getName() + "_" + e.getSubsystem().getName() + "_" + e.getStage().getName() + "_" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ e.getName();
			String name = e.getName() + ".v" + e.getVersion() + e.getLevel() + "." + TempFileManager.getTypeName(2); //$NON-NLS-1$ //$NON-NLS-2$
			IProject searchProject = root.getProject("EndevorSearchResults"); //$NON-NLS-1$
			fileResource = FileUtils.getFileResourceLink(file, name, dir, searchProject, true);
		} else {
			// Otherwise the folder is the element name in the current project, and only this
			// branch registers the file with TempFileManager.
			String dir = e.getName();
			String name = e.getName() + ".v" + e.getVersion() + e.getLevel() + "." + TempFileManager.getTypeName(2); //$NON-NLS-1$ //$NON-NLS-2$
			IProject currentProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
			fileResource = FileUtils.getFileResourceLink(file, name, dir, currentProject, true);
			TempFileManager.getInstance().addFile(2, fileResource, e, p);
		}
		EndevorBrowser.openResource(activePage, fileResource);
	}
}

/*
 * Shows an Eclipse compare editor with a local file on the left, which can be edited, and a remote
 * copy on the right, which cannot, each labelled with a version and update time from a
 * ListingMapperEntry. The constructor stores the paths and labels. prepareInput wraps both paths
 * in EndevorCompareItem objects joined by a DiffNode. While super.createContents builds its panes,
 * it calls the pane override, which keeps the content pane; createContents then adds a
 * mark-as-merged action to that pane's toolbar. saveChanges writes the left document to the local
 * item's file, and handleDispose deletes the remote file and removes the project's Temp directory
 * if it is empty.
 */
package com.ca.endevor.ui.editors;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.actions.MarkAsMergedAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.Splitter;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.ICompareInput;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class is responsible for showing the compare editor.
 */
public class EndevorCompareInput extends CompareEditorInput {

	/**
	 * File path of the left side; saveChanges opens it.
	 */
	private String local;
	/**
	 * File path of the right side; handleDispose deletes the file at this path.
	 */
	private String remote;
	/**
	 * Both items stay null until prepareInput runs, so createContents and saveChanges depend on
	 * that having happened first.
	 */
	private EndevorCompareItem localItem;
	private EndevorCompareItem remoteItem;
	/**
	 * Captured at pane creation so createContents can reach its toolbar.
	 */
	private CompareViewerSwitchingPane pane;
	/**
	 * Both are assigned only in handleDispose.
	 */
	private File tempDir;
	private File tempFile;
	
	/**
	 * Supplies the label texts and is handed to the merge action.
	 */
	private ListingMapperEntry entry;

	/**
	 * Default constructor.
	 * 
	 * @param localPath
	 *            path of the local file
	 * @param remotePath
	 *            path of the remote file
	 * @param title
	 *            the title
	 * @param parEntry
	 *            the element
	 */
	public EndevorCompareInput(String localPath, String remotePath, String title,
			ListingMapperEntry parEntry) {
		// Each input gets its own configuration, so the editable flags and labels set in init
		// apply only to this editor.
		super(new CompareConfiguration());
		entry = parEntry;
		init(localPath, remotePath, title, parEntry);
	}

	/**
	 * Method to initialise the local and remote variable and the compare
	 * configuration (editability and labels).
	 * 
	 * @param parLocal
	 *            the local variable
	 * @param parRemote
	 *            the remote variable
	 * @param parTitle
	 *            the title (tab title)
	 * @param parEntry
	 *            the element
	 */
	private void init(String parLocal, String parRemote, String parTitle,
			ListingMapperEntry parEntry) {
		local = parLocal;
		remote = parRemote;
		setTitle(parTitle);
		// Only the left side accepts edits, which is the text saveChanges writes back.
		getCompareConfiguration().setLeftEditable(true);
		getCompareConfiguration().setRightEditable(false);
		// The label joins fixed words with entry values: "Local: " + element version + " Update
		// Time: " + last level time.
		getCompareConfiguration().setLeftLabel(
				new StringBuilder("Local: ")
						.append(parEntry.getElementVer())
						.append(" Update Time: ")
						.append(parEntry.getLastLevelTime()).toString());
		getCompareConfiguration().setRightLabel(
				new StringBuilder("Remote: ")
						.append(parEntry.getElement().getVvll())
						.append(" Update Time: ")
						.append(parEntry.getElement().getElmLastLLDate())
						.toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final Object prepareInput(final IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		localItem = new EndevorCompareItem("Local", local);
		remoteItem = new EndevorCompareItem("Remote", remote);

		// Left is local and right is remote; this node becomes the compare result that
		// getCurrentEditorContent casts back.
		return new DiffNode(localItem, remoteItem);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void saveChanges(final IProgressMonitor monitor) throws CoreException {
		// The write target is the local item's file, not a file reopened from the path.
		File localFile = localItem.getFile();

		StringBuilder builder = new StringBuilder();

		// If the local path cannot be opened, the IOException goes to the catch below before
		// anything is written.
		try (FileInputStream inputStream = new FileInputStream(local);
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"))) {

			String contentsToWrite = reader.readLine();
			builder.append(contentsToWrite);
			builder.append('\n');

			// The saved text is taken from this input's own left document, whichever editor is
			// active.
			contentsToWrite = getCurrentEditorContent();
			// Replaces the whole file with the editor text, encoded with the platform default
			// charset.
			try (OutputStream out = new FileOutputStream(localFile)) {
				out.write(contentsToWrite.getBytes());
			}

		} catch (IOException e) {
			// The editor stays dirty; the compare editor shows the save error.
			throw new CoreException(new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, e.getMessage(), e));
		}

		// The superclass save step runs only after the write succeeded, because an IOException
		// leaves the method earlier.
		super.saveChanges(monitor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Control createContents(final Composite parent) {
		// Calling super first matters: it creates the panes, and so sets pane, which the toolbar
		// lookup below uses.
		Control contents = super.createContents(parent);
		
		MarkAsMergedAction mergeElementsAction = new MarkAsMergedAction(
				UIPlugin.getResourceString("CompareEditor.Merge"), //$NON-NLS-1$
				UIPlugin.getDefault().getImageDescriptor("small/conflict_synch.png"), //$NON-NLS-1$
				entry, remoteItem.getFile());
		
		ToolBarManager toolBarManager = CompareViewerPane
				.getToolBarManager(pane);
		
		toolBarManager.add(mergeElementsAction);
		
		// Passing true forces the toolbar to rebuild so the new action appears.
		toolBarManager.update(true);
		
		return contents;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void handleDispose() {
		
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();

		IProject eclipseProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
		
		// The workspace root location plus the project's full path gives its folder; for example,
		// root /ws with project /P gives /ws/P, and the Temp folder is /ws/P/Temp.
		File path = new File(root.getLocation().toPortableString() + eclipseProject.getFullPath());
		
		tempDir = new File(path.toString() + File.separator + "Temp");
		// The remote side is treated as a temporary copy and removed when the editor closes.
		tempFile =new File(remote);
		
		try {
			if(tempDir.exists() && tempDir != null) {
				if(tempFile.exists() && tempFile != null) {
					tempFile.delete();
				}
				// The directory is removed only when no entries remain in it, so other temporary
				// copies survive.
				if(tempDir.list().length == 0) {
					FileUtils.deleteDirectory(tempDir);
				}
				
			}
			
		} catch (IOException e) {
			// A failed deletion is only printed and does not stop the editor from closing.
			e.printStackTrace();
		}
		
		// Runs after the cleanup attempt, even when deleting the directory threw an IOException.
		super.handleDispose();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final CompareViewerSwitchingPane createContentViewerSwitchingPane(
			final Splitter parent, final int style, final CompareEditorInput cei) {
		pane = super.createContentViewerSwitchingPane(parent, style, cei);
		
		return pane;
	}

	/**
	 * Method to read out the content of this input's editor.
	 * 
	 * @return the content
	 */
	private String getCurrentEditorContent() {

		// The cast relies on the result being the DiffNode from prepareInput.
		ICompareInput compareInput = ((ICompareInput) getCompareResult());
		ITypedElement leftTypedElement = compareInput.getLeft();
		// CompareUI returns the document shown in the editor, so the text includes unsaved edits.
		IDocument leftDocument = CompareUI.getDocument(leftTypedElement);
		return leftDocument.get();
	}

}

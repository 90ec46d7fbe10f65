package com.ca.endevor.ui.editors;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Read-only text editor for browse output and listings (editor id
 * "com.ca.endevor.ui.editors.EndevorBrowser").
 */
public class EndevorBrowser extends TextEditor {

	/**
	 * Opens the file in this browser. Runs later on the UI thread, so it may be called from a
	 * forked progress runnable; nothing happens without a page or a file.
	 * 
	 * @param page
	 *            the workbench page to open the browser in
	 * @param file
	 *            the (linked) file to show
	 */
	public static void openResource(final IWorkbenchPage page, final IFile file) {
		if (page == null || file == null) {
			return;
		}
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					page.openEditor(new FileEditorInput(file), UIPlugin.ENDEVOR_BROWSER);
				} catch (PartInitException e) {
					UIPlugin.logError(e);
				}
			}
		});
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public boolean isEditorInputReadOnly() {
		return true;
	}

	@Override
	public boolean isEditorInputModifiable() {
		return false;
	}
}

/*
 * Workbench helpers for showing a dialog, opening files in editors and scaling sizes to screen
 * DPI. openExternalFile links an outside file into the ENDEVOR_LOCAL project and hands it to
 * openResource on the UI thread. openResource gets the active page from getActivePage, which
 * blocks until the UI thread answers. It then picks the file name's default editor and opens it
 * asynchronously, falling back to DEFAULT_EDITOR. Dialogs and editors are posted with asyncExec,
 * so these methods return before anything appears, and editor failures go to the log rather than
 * to the caller.
 */
package com.ca.endevor.core.utils;

import com.ca.endevor.core.IConstants;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class GuiUtils {

    /**
     * Used when no editor is registered for a file name, and as the retry editor when the chosen
     * one fails to open.
     */
    public static final String DEFAULT_EDITOR =
                        "org.eclipse.ui.DefaultTextEditor";
    
    /* Screen DPI values of different windows font size settings */
    private static final int WINDOWS_FONT_SIZE_SMALLER = 96;
    /**
     * 120 and 144 are 1.25 and 1.5 times the 96 baseline, which are the factors used in
     * getSizeRelativeToWindowsFont.
     */
    private static final int WINDOWS_FONT_SIZE_MEDIUM = 120;
    private static final int WINDOWS_FONT_SIZE_LARGER = 144;
    

    private GuiUtils () {
        // Empty constructor, class shouldn't be instantiated
    }
    
    public static void showMessage(final String title, final String msg) {
        // The dialog opens later on the UI thread, and the user's confirm or cancel answer is
        // discarded, so the caller learns nothing back.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                IWorkbench workbench = PlatformUI.getWorkbench();
                // Uses the first workbench window, not the active one, and expects at least one
                // window to be open.
                Shell shell = workbench.getWorkbenchWindows()[0].getShell();
                MessageDialog.openConfirm(shell, title, msg);
            }
        });
    }

    public static void openExternalFile(final String fileName) throws Exception {
        try {
            IWorkspace ws = ResourcesPlugin.getWorkspace();
            // The project is created and opened on demand, so the first external file opened also
            // sets up this project.
            final IProject project =
                    ws.getRoot().getProject(IConstants.ENDEVOR_LOCAL);

            if (!project.exists()) {
                project.create(null);
            }

            if (!project.isOpen()) {
                project.open(null);
            }

            final IPath location = new Path(fileName);
            // The link is named by the last path segment only, and an existing IFile of that name
            // is reused as it is, not relinked to the new location.
            final IFile file = project.getFile(location.lastSegment());
            if (!file.exists()) {
                file.createLink(location, IResource.NONE, null);
            }

            // Opening is deferred to the UI thread; a failure there is logged inside openResource
            // and does not reach this method's caller.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    openResource(file);
                }
            });

        } catch (CoreException e) {
            // Only CoreException is logged before being rethrown; other exceptions pass to the
            // caller unlogged.
            UIPlugin.logError("openExternalFile", e);
            throw e;
        }
    }

    public static void openResource(final IFile resource) {
        final IWorkbenchPage page = getActivePage();
        // With no active workbench window, nothing is opened and no error is reported.
        if (page == null) {
            return;
        }
        IWorkbench workbench = UIPlugin.getDefault()
                .getWorkbench();

        final IEditorRegistry registry = workbench.getEditorRegistry();

        String sFileName = resource.getName();
        // The lookup goes by file name, so the extension decides the editor; a name with no
        // association gets DEFAULT_EDITOR.
        IEditorDescriptor descriptor = registry
                .getDefaultEditor(sFileName);
        final String sID = (descriptor == null)
                ? DEFAULT_EDITOR : descriptor.getId();

        Display display = Display.getDefault();

        final IFileEditorInput ei = new FileEditorInput(resource);

        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    page.openEditor(ei, sID);
                } catch (PartInitException e) {
                    // If DEFAULT_EDITOR itself failed there is nothing left to try, so the error
                    // is only logged; otherwise the file is retried once in the text editor.
                    if (sID.equals(DEFAULT_EDITOR)) {
                        UIPlugin.logError("GuiUtils.openResource",
                                e); 
                    } else {
                        try {
                            page.openEditor(ei, DEFAULT_EDITOR);
                        } catch (PartInitException e1) {
                            UIPlugin.logError("GuiUtils.openResource",
                                    e1);
                        }
                    }
                }
            }
        });
    }

    /**
     * syncExec blocks the caller until the UI thread has read the page. The one-element array
     * carries the result out of the Runnable; it is null when no workbench window is active.
     */
    public static IWorkbenchPage getActivePage() {
        final IWorkbenchPage[] apage = new IWorkbenchPage[1];
        Display display = Display.getDefault();
        display.syncExec(new Runnable() {

            @Override
            public void run() {
                IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
                IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
                apage[0] = window == null ? null : window.getActivePage();
            }
        });
        return apage[0];
    }
    
    /**
     * Gets size according size of system's font 
     * 
     * @param size
     * @return recalculated size
     */
    public static Point getSizeRelativeToWindowsFont(Point size) {
        // Display.getCurrent() is null off the UI thread, so this method must be called on the UI
        // thread; only the horizontal DPI is used.
        int windowsFontSize = Display.getCurrent().getDPI().x;
       
        int x = 0;
        int y = 0;
        
        // Example: a 400×300 size becomes 500×375 at 120 DPI and 600×450 at 144 DPI. At 96 DPI,
        // and at any other value such as 192, the same Point object comes back unchanged.
        switch (windowsFontSize) {
        case WINDOWS_FONT_SIZE_SMALLER:
            return size;
        case WINDOWS_FONT_SIZE_MEDIUM:
            // Values are rounded before the cast, so a width of 33 becomes 41.25 and then 41.
            x = (int) Math.round(size.x * 1.25);
            y = (int) Math.round(size.y * 1.25);
            return new Point(x, y);
        case WINDOWS_FONT_SIZE_LARGER:
            x = (int) Math.round(size.x * 1.5);
            y = (int) Math.round(size.y * 1.5);
            return new Point(x, y);
        default:
            return size;
        }
    }
}

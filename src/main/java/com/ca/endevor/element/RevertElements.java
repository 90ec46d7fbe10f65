/*
 * Re-retrieves each selected Element that has an entry in the project listing map and overwrites
 * its local listing file only when the retrieved content's hash differs from the stored one.
 * Before any work, a Yes/No warning is shown on the UI thread. run drives the loop and progress,
 * and revertElement does the work for one element. The fields doRevert, status and oveSignToAll
 * are written inside syncExec runnables and read afterwards on the worker thread. When the loop
 * ends, the project tree is refreshed if any retrieve succeeded, and the project file map is
 * serialized.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Revert Endevor Elements.
 */
public class RevertElements implements IRunnableWithProgress {
    // the list of Elements to Revert
    private List<EndevorModelEntity> elementList;
    // The Active Page
    private IWorkbenchPage activePage;
    // was at least one element processed
    private boolean atLeastOneProcessed = false;
    // Return code for Override Signout Dialog
    private int status = 0;
    /**
     * Starts at NONE and is copied into each element's options. Whenever the override dialog
     * returns OK it is updated from those options, so a choice made for one element carries over
     * to the next.
     */
    private ActionOption.OveSignType oveSignToAll;
    // Confirm to do the Revert
    private boolean doRevert;

    /**
     * Constructor 
     * 
     * @param list
     *            Element List
     */
    public RevertElements(List<EndevorModelEntity> list) {
        this.elementList = list;
        IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
        // The active workbench window must exist at construction; its page supplies the shell for
        // the confirmation dialog.
        activePage = workbench.getActiveWorkbenchWindow().getActivePage();
        doRevert = false;
        oveSignToAll = ActionOption.OveSignType.NONE;
    }

    /**
     * {@inheritDoc}
     */
    public final void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        Display display = Display.getDefault();
        display.syncExec(new Runnable() {
            @Override
            public void run() {
                final String title = UIPlugin.bind("RevertElementsMessageDialog.Title");
                final String message = UIPlugin.bind("RevertElementsMessageDialog.Message");
                // The last argument makes "No" (index 1) the default button; only a result of 0
                // ("Yes") sets doRevert, and any other result leaves it false.
                MessageDialog dialog = new MessageDialog(activePage.getWorkbenchWindow().getShell(), 
                        title, null, message, MessageDialog.WARNING, new String[] { "Yes", "No" }, 
                        1);
                int stat = dialog.open();
                if (stat == 0) {
                    doRevert = true;
                }
            }
        });
        
        // On decline, run returns before any progress task is begun or the map is serialized.
        if (!doRevert) {
            return;
        }
        
        Iterator<?> iterator = elementList.iterator();
        // Total work is the list size, but worked is called only for Element items, so other
        // entities leave the progress bar short.
        monitor.beginTask(Messages.RevertElements_RevertingElements, elementList.size());

        Project project = (Project) CurrentProject.getInstance().getCurrent();
        // Cancellation also comes from revertElement, which cancels the monitor when the user
        // picks Cancel in its error dialog.
        while (iterator.hasNext() && !monitor.isCanceled()) {
            Object o = iterator.next();
            if (o instanceof Element) {
                ((Element) o).setProject(project);
                revertElement((Element) o, monitor);
                monitor.worked(1);
            }
        }

        IProject prj = CurrentProject.getInstance().getCurrent();
        if (prj != null && atLeastOneProcessed) {
            ProjectTreeViewContentProvider.refresh((Project) prj, false);
        }
        
        // Runs even when nothing was processed, so hash updates made through resetDetails are
        // persisted.
        TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, (Project) prj);
        
    }

    /**
     * Revert an Element
     * 
     * @param e
     *            the Element
     * @param monitor
     *            monitor
     */
    private void revertElement(final Element e, IProgressMonitor monitor) {
        
        Project p = e.getProject();
        if (p == null) {
            p = (Project) CurrentProject.getInstance().getCurrent();
        }
        
        // True only for a list of two or more; passed to determineOverride along with the options.
        boolean multipleElements = (elementList != null && elementList.size() > 1);
       
        TempFileManager tfm = TempFileManager.getInstance();
        // Only elements with a listing file in the project map can be reverted; anything else
        // is skipped silently.
        ListingMapperEntry entry = tfm.getListingMapperEntry(TempFileManager.PROJECT_FILES, e, p);
        
        // If no entry - no need to continue
        if (entry == null) {
            return;
        }
        
        Connection conn = RepositoryController.getInstance().getConnection(
                p.getConnection());
        
        // Setup the "retrieve" action options
        final RetrieveActionOptions options = new RetrieveActionOptions();
        // The retrieve is not a no-signout retrieve, so the CCID and comment come from the
        // project.
        options.setNoSignout(false);
        options.setCcid(p.getCCID());
        options.setComment(p.getDescription());

        final Type type = conn.loadAndGetType(e.getTypeName(), e
                .getEnvironment().getName(), e.getStage().getName(), e.getSystem().getName());
        // Without a Type there is no file extension, so the element is logged and skipped without
        // being counted.
        if (type == null) {
            UIPlugin.logError(new IllegalArgumentException(
                    Messages.bind(Messages.RevertElements_UnknownType, conn
                            .getConnectionName(), e.getTypeName())));
            return;
        } 
        
        options.setOverrideSignoutForAll(oveSignToAll);
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread and blocks the worker, so status and oveSignToAll are set
                // before the check below.
                status  = UIPlugin.getDefault().determineOverride(e, multipleElements, options, true);
                if (status == Window.OK) {
                    oveSignToAll = options.getOverrideSignoutForAll();
                }
            }
        });

        // The user declined overriding the signout, so continue with the next element
        if (status == Window.CANCEL) {
            // Only CANCEL skips the element; any other non-OK result still goes on to the
            // retrieve.
            return;
        }

        // If we got this far, then go ahead with the retrieve.
        // Create the retrieve job and schedule it for execution
        RetrieveElementJob retrieveJob = new RetrieveElementJob(p
                .getConnectionObject(), e, options);
        EndevorPluginJobManager.getInstance().scheduleBlocking(retrieveJob);

        EndevorStatus tempStatus = (EndevorStatus) retrieveJob.getResult();

        // On Cancel in the error dialog, the monitor is canceled and run's loop stops before the
        // next element.
        if (tempStatus == null || tempStatus.getSeverity() == IStatus.ERROR) {
            status  = UIPlugin.displayErrorMessageWithContinue(
                Messages.RevertElements_Retrieve, e.getName(), null);
            if (status == MessageDialog.CANCEL) {
                monitor.setCanceled(true);
            }
            return;
        }

        if (monitor.isCanceled() || tempStatus.getSeverity() == IStatus.CANCEL) {
            return;
        }
        
        // Counted once the retrieve succeeds, even if no stream comes back, so the tree refresh
        // still runs.
        atLeastOneProcessed = true;
            
        InputStream inputStream = retrieveJob.getStream();
        if (inputStream == null) {
            return;
        }

        // Get the Workspace Root Project
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        
        //  Get the Eclipse Project that has the listing file
        org.eclipse.core.resources.IProject currentProject = 
                root.getProject(CurrentProject.getInstance().getCurrent().getName());
        
        // Example: a workspace at "/ws" and project path "/MyProj" give "/ws/MyProj"; mkdir
        // creates only that last directory.
        File path = new File(root.getLocation().toPortableString() + currentProject.getFullPath());
        if (!path.exists() || !path.isDirectory()) {
            path.mkdir();
        }

        Integer revertHashCode = null;
        Integer localHashCode = null;
        File file = null;
        File comparedFile = null;

        // Example: a type named COBOL with no file extension gives a listing name like
        // "PROG1.COBOL".
        String extension = type.getBean().getFileExt();
        if (extension == null || extension.isEmpty()) {
            extension = type.getName();
        } else {
            extension = type.getBean().getFileExt();
        }

        // Create the name of the listing file, using the element name and
        // the displayed extension for that element's type

        String name = e.getName() + "." + extension;
        file = new File(path.getAbsolutePath() + File.separator + name);
        // The retrieved content goes to this ".cmp" sibling first, so the listing file is
        // untouched until the hashes differ.
        comparedFile = new File(path.getAbsolutePath() + File.separator + name + ".cmp");
        
        // Compare hash codes to replace the local file only when the element has changed
        if (file.exists()) {
            // Runs only when the listing file already exists; otherwise the retrieved stream is
            // never written. saveFile's returned hash is compared with the entry's stored hash,
            // and Objects.equals also treats two nulls as equal.
            revertHashCode = FileUtils.saveFile(inputStream, comparedFile);

            localHashCode = entry.getHashCode();
            if (!Objects.equals(revertHashCode, localHashCode)) {
                
                FileUtils.replaceFile(file, comparedFile);
                // Stores the new hash so that a later revert of unchanged content takes the delete
                // branch below.
                entry.resetDetails(e, revertHashCode);
            } else {
                comparedFile.delete();
            }
        }
        
        // Refreshes the project view whether or not the file changed.
        p.refreshElementsInProjectView();
        
        // Close the stream
        try {
            inputStream.close();
        } catch (IOException ex) {
            UIPlugin.logError(ex);
        } finally {
            if (comparedFile != null) {
                // Any ".cmp" file still on disk is scheduled for deletion when the JVM exits.
                if (comparedFile.exists()) { 
                    comparedFile.deleteOnExit();
                }
            }
        }
    }
}

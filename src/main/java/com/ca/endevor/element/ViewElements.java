/*
 * Retrieves each selected element without signing it out and saves it to a temporary file. That
 * file is linked into a workspace project, either the search results project or the current
 * project, and then opened in an editor. run loops over the entities with progress and
 * cancellation, and after each one it selects the entity in the originating view. viewElement does
 * the retrieve, file naming and linking, and openResource picks and opens the editor
 * asynchronously on the UI thread. The page and selection provider are captured once, at
 * construction, from the active part.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.RetrieveActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.RetrieveElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class ViewElements implements IRunnableWithProgress {

    /**
     * When the default editor for a viewed file is ENDEVOR_EDITOR, openResource opens
     * ENDEVOR_BROWSER instead.
     */
    public static final String ENDEVOR_EDITOR = "com.ca.endevor.ui.editors.EndevorEditor";
    public static final String ENDEVOR_BROWSER = "com.ca.endevor.ui.editors.EndevorBrowser";
    
    private List<EndevorModelEntity> entityList;
    private IWorkbenchPage activePage;
    private ISelectionProvider selectionProvider = null;

    /**
     * Constructor 
     * 
     * @param elementList
     *            Element List
     */
    public ViewElements(List<EndevorModelEntity> elementList) {
        IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
        activePage = workbench.getActiveWorkbenchWindow().getActivePage();
        // Construction needs an active part with a site; its selection provider gets each entity
        // selected in turn.
        selectionProvider = activePage.getActivePart().getSite().getSelectionProvider();
        entityList = elementList;
    }

    /**
     * {@inheritDoc}
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
            InterruptedException {

        // Any exception ends the whole loop and is handed to the caller.
        try {
            
            // A null list returns before beginTask, so no progress is reported.
            if (entityList == null) {
                return;
            }
            monitor.beginTask(UIPlugin.getResourceString(
                    "BrowseElements.DialogTitle"), entityList.size()); //$NON-NLS-1$
            
            for (final EndevorModelEntity entity: entityList) {
                // Checked before each entity, so a Cancel in viewElement's error dialog stops the
                // loop at the next one; the current entity is still counted and selected.
                if (monitor.isCanceled()) {
                    return;
                }
                
                if (entity instanceof BaseElement) {
                    BaseElement en = (BaseElement) entity;
                    viewElement(en, monitor);
                }
                // Counted for every entity, including those that are not BaseElements, so progress
                // matches the size given to beginTask.
                monitor.worked(1);
                final IStructuredSelection ss = new StructuredSelection(entity);

                // The selection is set later on the UI thread; each runnable holds its own
                // selection, so entities are selected in list order.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        selectionProvider.setSelection(ss);
                    }
                });
            }

        } catch (Exception e) {
            throw new InvocationTargetException(e);
        }
    }

    private void viewElement(final BaseElement e, IProgressMonitor monitor) {
        
        // retrieve endevor element 
        Project p = (Project) CurrentProject.getInstance().getCurrent();
        if (p == null) {
            p = (Project) CurrentProject.getInstance().getCurrent();
        }
        
        Connection conn = RepositoryController.getInstance().getConnection(p.getConnection());
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();

        String name = e.getName();
        // Example: "ABCDEFGHIJKL" (12 characters) becomes "ABCDEFGHI" (9); names of 10 characters
        // or fewer are kept whole.
        if (name.length() > 10) {
            name = name.substring(0, 9);
        }

        IFile viewFileResource = null;

        String stg;
        // Without a stage, the project's entry stage is used; stg also feeds the type lookup and
        // the search folder name.
        if (e.getStage() == null) {
            stg = e.getProject().getEntryStage();
        } else {
            stg = e.getStage().getName();
        }

        Type type = conn.loadAndGetType(
                e.getTypeName(),
                e.getEnvironment().getName(),
                stg,
                e.getSystem().getName());
        if (type == null) {
            UIPlugin.logError(new IllegalArgumentException(
                    Messages.bind(Messages.ViewElements_UnknownType, conn
                            .getConnectionName(), e.getTypeName())));
            return;
        }

        // Falls back to the type name when the type has no file extension, as in RevertElements.
        String extension = type.getBean().getFileExt();
        if (extension == null || extension.isEmpty()) {
            extension = type.getName();
        } else {
            extension = type.getBean().getFileExt();
        }

        // Example: "PROG1", version 1, level 2 and extension "cbl" give
        // "PROG1.v12.<getTypeName(10)>.cbl".
        name = name + ".v" + e.getVersion() + e.getLevel() + "."
                + TempFileManager.getTypeName(10) + "."
                + extension;
        viewFileResource = TempFileManager.getInstance().getFile(
                10, name, p);
        RetrieveActionOptions options = new RetrieveActionOptions();
        // A view never signs the element out and never overrides someone else's signout.
        options.setNoSignout(true);
        options.setOverrideSignout(false);

        // If we got this far, then go ahead with the retrieve.
        // Create the retrieve job and schedule it for execution
        RetrieveElementJob retrieveJob = new RetrieveElementJob(conn, e,
                options);
        EndevorPluginJobManager.getInstance().scheduleBlocking(retrieveJob);

        EndevorStatus resultStatus = (EndevorStatus) retrieveJob.getResult();

        if (resultStatus == null
                || resultStatus.getSeverity() == IStatus.ERROR) {
            // Cancel here cancels the monitor, so run stops before the next entity.
            int stat = UIPlugin.displayErrorMessageWithContinue(
                    Messages.ViewElements_Retrieve, e.getName(), null);
            if (stat == MessageDialog.CANCEL) {
                monitor.setCanceled(true);
            }
            return;
        }

        if (monitor.isCanceled()) {
            return;
        }

        if (resultStatus.getSeverity() == IStatus.CANCEL) {
            return;
        }

        // Get the stream holding the retrieved element
        InputStream inputStream = retrieveJob.getStream();

        if (inputStream == null) {
            return;
        }

        // A non-zero return code skips the element even when the status severity is not an error;
        // the stream is closed first.
        if (retrieveJob.getReturnCode() != 0) {
            IOUtils.closeQuietly(inputStream);
            return;
        }

        try {
            // The temp file lives in the system temp directory, with a suffix matching the tail of
            // the resource name; deleteOnExit below removes it when the JVM exits.
            File file = File.createTempFile(name, "."
                    + TempFileManager.getTypeName(10) + "."
                    + extension);

            // load the input stream into the temp file
            FileUtils.saveFile(inputStream, file);

            inputStream.close();
            file.deleteOnExit();
            
            // Search results go under a folder named system_subsystem_stage_name in
            // "EndevorSearchResults" and are not registered with TempFileManager. Otherwise the
            // file goes under a folder named for the element in the current project and is
            // registered through addFile.
            if (p.isSearchProject()) {
                String dir = e.getSystem().getName() + "_" + e.getSubsystem().getName() 
                        + "_" + stg + "_" + e.getName();
                IProject searchProject = root.getProject("EndevorSearchResults");
                viewFileResource = FileUtils.getFileResourceLink(file, name, dir, searchProject, true);
            } else {
                String dir = e.getName();
                IProject currentProject = root.getProject(CurrentProject.getInstance().getCurrent().getName());
                viewFileResource = FileUtils.getFileResourceLink(file, name, dir, currentProject, true);
                TempFileManager.getInstance().addFile(10, viewFileResource, e, p);
            }
            
            openResource(viewFileResource);
            
        } catch (IOException ex) {
            UIPlugin.logError(ex);
            // Closes the stream quietly, since the failure may have come before or after the
            // explicit close.
            IOUtils.closeQuietly(inputStream);
            return;
        }
    }

    

    private void openResource(IFile resource) {

        // With no active page, the file is linked but never opened.
        if (activePage != null) {

            Display display = Display.getDefault();
            final IFileEditorInput ei = new FileEditorInput(resource);

            display.asyncExec(new Runnable() {

                public void run() {

                    try {
                        IEditorDescriptor editorDesc = null;

                        editorDesc = IDE.getEditorDescriptor(resource, true, false);
                        final EndevorFileEditorInput editorInput = new EndevorFileEditorInput(resource);
                        // Both branches open an EndevorFileEditorInput; only the editor id
                        // differs.
                        if (editorDesc.getId().equals(ENDEVOR_EDITOR)) {
                            activePage.openEditor(editorInput, ENDEVOR_BROWSER);
                        } else {
                            activePage.openEditor(editorInput, editorDesc.getId());
                        }
                    } catch (PartInitException e) {
                        // On failure, fall back to the browser with a plain file input. If that
                        // also fails, its exception is the one logged.
                        try {
                            activePage.openEditor(ei, ENDEVOR_BROWSER);
                        } catch (PartInitException e1) {
                            UIPlugin.logError(e1);
                        }
                    }
                }
            });
        }
    }
    
}

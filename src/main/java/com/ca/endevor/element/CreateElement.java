/*
 * Adds a new element to the current project. The code waits for the project's processor-group
 * prefetch job, shows AddElementWizard on the UI thread, and then prepares the element's local
 * file, unless the source is a dataset or USS file. After that it registers the file with
 * TempFileManager, can add the element to Endevor, and can open it for editing. The status field
 * is shared between the worker thread and the dialogs opened with syncExec: each dialog writes it
 * and the worker reads it after the blocking call returns. After each run the project file map is
 * saved and the project view is refreshed.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.FileUtils;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.jobs.ProjectRetrieveJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.BasicMessageDialog;
import com.ca.endevor.ui.wizards.AddElementWizard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;

public class CreateElement implements IRunnableWithProgress{
    private IWorkbenchPage activePage;
    private Project endevorProject = null;
    private AddActionOptions addOptions;

    private String ccid = null;
    private String comment = null;
    private File sourceFile = null;
    /**
     * status starts as OK and holds the result of the most recent wizard or question dialog.
     */
    private int status = Window.OK;
    private boolean isFromRSE = false;

    public CreateElement() {
        endevorProject = (Project)(CurrentProject.getInstance().getCurrent());
        RepositoryController.getInstance().getConnection(endevorProject.getConnection());
        IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
        activePage = workbench.getActiveWorkbenchWindow().getActivePage();
    }
    
    /**
     * isFromRSE is passed to the wizard; this constructor otherwise sets up the same state as the
     * one without arguments.
     */
    public CreateElement(AddActionOptions elemParms){
        endevorProject = (Project)(CurrentProject.getInstance().getCurrent());
        RepositoryController.getInstance().getConnection(endevorProject.getConnection());
        IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
        activePage = workbench.getActiveWorkbenchWindow().getActivePage();
        isFromRSE = true; 
    }

    /**
     * Waits for the processor group pre-fetch, then creates a single element.
     * 
     */
    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException,
    InterruptedException {
        try {
            String monitorText = Messages.CreateElement_PreFetchProGroup ;  
            monitor.beginTask(monitorText, IProgressMonitor.UNKNOWN);
            // Wait for pre-fetching of processor group to complete...
            IJobManager jobMan = Job.getJobManager();
            // The wait only happens when exactly one job of this project's prefetch family is
            // found.
            Job[] procPrefetchJob = jobMan.find(ProjectRetrieveJob.PREFETCH_JOB_FAMILY + endevorProject.getName());
            if (procPrefetchJob.length == 1 && procPrefetchJob[0] != null) {
                // Wait for processor group element pre-fetch job to complete
                while (procPrefetchJob[0].getState() == Job.RUNNING) {
                    if (monitor.isCanceled()){
                        break;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Like a cancel: keep the interrupt and return before the wizard is shown.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (monitor.isCanceled()){
                    return;
                }
            }
            
            monitorText = Messages.CreateElement_CreatingElement;
            monitor.beginTask(monitorText, 1);
            createElement(monitor);
            // These steps also run when the wizard or question dialog was cancelled, because
            // createElement just returns in those cases.
            TempFileManager.getInstance().serializeProjectFileMap(TempFileManager.PROJECT_FILES, endevorProject);
            endevorProject.refreshElementsInProjectView();

        } catch (Exception e) {
            // Every failure, including a non-numeric entry stage, reaches the caller wrapped in
            // InvocationTargetException.
            throw new InvocationTargetException(e);
        }
    }

    private void createElement( IProgressMonitor monitor){
        AddElementWizard addElemWizard = new AddElementWizard(endevorProject, addOptions, isFromRSE);
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                WizardDialog dialog = new WizardDialog(Display
                        .getDefault().getActiveShell(), addElemWizard);
                // The wizard must be opened on the UI thread; the worker blocks in syncExec until
                // it closes.
                status = dialog.open();
                            }
        });
        if(status ==  Dialog.CANCEL){
            return;
        }
        addOptions = addElemWizard.getAddOptions();
        // The wizard may change the target project, so every later step uses the project it
        // returns.
        endevorProject = addElemWizard.getProject();
        // CCID and comment are kept only when overriding is selected; a null ccid later selects
        // the plain addFile call.
        if (addOptions.isOverrideCCID()) {
            ccid = addOptions.getCcid();
            comment = addOptions.getComment();
        }
        try {
            Type type = endevorProject.getType(addOptions.getType(), addOptions.getStage(), UIPlugin.SEVERITY_ERROR);
            if(type == null){
                return;
            }
            String extension = endevorProject.getTypeExtension(type);            
            // check whether the file already exists locally and let the user
            // decide whether to continue
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();

            IProject eclipseProject = root.getProject(endevorProject.getName());
            final String name = addOptions.getElementName()+"."+extension;
            final File path = new File(root.getLocation().toPortableString() + eclipseProject.getFullPath());
            // mkdir creates only the last folder level, so the project folder is expected to exist
            // in the workspace location.
            if(!path.exists() || !path.isDirectory()) {
                path.mkdir();
            }
            IFile fileResource = null;
            Integer hashCode = null;
            File file = null;
            if(!(addOptions.isFromDSN() || addOptions.isFromUSS())){
                file = new File(path.getAbsolutePath()+ File.separator +name);
                // With no source path given, the new file's own path becomes the file path.
                if(addOptions.getFilePath() == null || addOptions.getFilePath().isEmpty()){
                    addOptions.setFilePath(file.getAbsolutePath());
                }
                // An existing local file needs confirmation; if the user goes on, the resource
                // already tracked by TempFileManager is reused and cleared before the copy.
                if(file.exists()){
                    final String title = Messages.CreateElement_ResourceExistsTitle ;
                    final String text = Messages.CreateElement_ResourceExistsMessage;
                    Display.getDefault().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            BasicMessageDialog dialog = new BasicMessageDialog(MessageDialog.QUESTION, title, text, false);
                            status = dialog.open();                            
                                        }
                    });
                    if(status ==  Dialog.CANCEL){
                        return;
                    }                
                    fileResource = TempFileManager.getInstance().getFile(TempFileManager.PROJECT_FILES, name, endevorProject);
                    FileUtils.clearResource(fileResource, monitor) ; 
                }else{
                    file.createNewFile();                 
                    fileResource = FileUtils.getFileResource(file, eclipseProject, false);
                }
                if(addOptions.getFilePath() != null && !addOptions.getFilePath().isEmpty()){
                    sourceFile = new File(addOptions.getFilePath());
                }
                if (sourceFile != null ) {
                    // The hash from the copy, or from the file when there is no source, is passed
                    // to addToEndevor.
                    hashCode = FileUtils.copyFile(sourceFile, file);
                    addOptions.setFilePath(file.getAbsolutePath());
                }else{
                    hashCode = FileUtils.getFileHashCode(file);  
                }
                Connection conn = endevorProject.getConnectionObject();
                // The entry stage is parsed as an integer to find the stage in the project's
                // environment.
                Stage stg = conn.findStage(endevorProject.getEnvironmentName(),Integer.parseInt(endevorProject.getEntryStage()));
                Element  element = addOptions.getNewElement(name, type.getName(), endevorProject, stg);
                if (ccid == null) {
                    TempFileManager.getInstance().addFile(TempFileManager.PROJECT_FILES, fileResource, element, endevorProject);
                }else {
                    TempFileManager.getInstance().addFile(TempFileManager.PROJECT_FILES, fileResource, element, endevorProject, ccid, comment);
                }            
          }
            EndevorStatus tempStatus = null;
            if(addOptions.isAddToEndevor()) {
                tempStatus = TempFileManager.getInstance().addToEndevor(endevorProject, fileResource, hashCode, addOptions, monitor);                               
                // This reduces to a non-null ERROR status. An error is shown and the
                // element is not opened.
                if ( (tempStatus != null && 
                    ( tempStatus == null || 
                       (tempStatus.getSeverity() == IStatus.ERROR) 
                    )
                ) ) {
                    UIPlugin.displayErrorMessage(Messages.CreateElement_Add, addOptions.getElementName(), null);
                    return;
                }
            }
            //open resource if open for edit
            if(!(addOptions.isFromDSN() || addOptions.isFromUSS())){
                // touch marks the resource as changed in the workspace so that views pick up the
                // new content.
                if(!addOptions.isOpenForEdit()){
                    fileResource.touch(null);
                    fileResource.touch(null);                
                }else{
                    fileResource.touch(null);                 
                    openResource(fileResource);
                }
            }else{
                //from DSN and open for edit selected
                if(addOptions.isOpenForEdit()){
                    monitor.beginTask(Messages.CreateElement_OpeningElement, 1);
                    Connection conn = endevorProject.getConnectionObject();
                    Stage stg = conn.findStage(endevorProject.getEnvironmentName(),Integer.parseInt(endevorProject.getEntryStage()));
                    Element  element = addOptions.getNewElement(name, type.getName(), endevorProject, stg);
                    // For dataset or USS sources nothing exists locally, so the element is fetched
                    // from the host to be opened.
                    RetrieveAndOpenElements openElement = new  RetrieveAndOpenElements(activePage, null, RetrieveAndOpenElements.RETRIEVE_FLAG);    
                    openElement.retrieveElement(element, null,monitor,false);
                }
            }
        } catch (IOException e) {
            UIPlugin.logError(e);
            UIPlugin.displayErrorMessage(Messages.CreateElement_Add, addOptions.getElementName(), e.getMessage());
        } catch (CoreException e) {
            UIPlugin.logError(e);
            UIPlugin.displayErrorMessage(Messages.CreateElement_Add, addOptions.getElementName(), e.getMessage());
        }
    }

    /**
     * Nothing opens when there is no active page; otherwise the editor opens later on the UI
     * thread.
     */
    private void openResource( final IFile resource){
        if(activePage != null){
            Display display = Display.getDefault();
            final IFileEditorInput ei = new FileEditorInput(resource);    
            display.asyncExec(new Runnable(){

                @Override
                public void run() {
                    try{		 	
                        IEditorDescriptor editorDesc = null;
                        // The default editor for the file is looked up first; if it fails to open
                        // with a PartInitException, the fixed Endevor editor is tried with a plain
                        // FileEditorInput, and a second failure is only logged.
                        editorDesc = IDE.getEditorDescriptor(resource,true,false);
                        EndevorFileEditorInput editorInput = new EndevorFileEditorInput(resource);
                        activePage.openEditor(editorInput, editorDesc.getId());								
                    } catch (PartInitException e) {
                        try{
                            activePage.openEditor(ei, "com.ca.endevor.ui.editors.EndevorEditor");
                        }catch(PartInitException e1){
                            UIPlugin.logError(e1);
                        }
                    }
                }
            });        		
        }		
    }
}

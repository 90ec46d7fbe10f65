/*
 * Deletes the selected Endevor elements in one of two ways: it schedules one delete job per
 * element, or it writes delete SCL into the project's context package. It then deletes the checked
 * local files and their temp-file records. run decides whether a dialog is needed, reads the
 * options from preferences, branches on toPackage and finally refreshes the project tree. The
 * status field carries the dialog return code from the UI-thread runnables into run and into the
 * package append rules. atLeastOneProcessed drives those same rules and also gates the refresh.
 */
package com.ca.endevor.element;

import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.DeleteElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.scl.DeleteSCL;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.DeleteActionOptionsDialog;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;

@SuppressWarnings("restriction")
public class DeleteElements implements IRunnableWithProgress {

    /**
     * Selected tree entries; only those that are Element instances are deleted, and any other
     * entity is skipped.
     */
    private List<EndevorModelEntity> elementList;
    private List<IFile> fileList;
    /**
     * Set only in deleteElementsToPackage, so after a job-based delete it stays false and run does
     * not refresh the tree.
     */
    private boolean atLeastOneProcessed = false;
    /**
     * Dialog return code, written inside syncExec runnables. Its initial 0 equals Window.OK, so
     * when no dialog is shown the deletion proceeds as if OK had been pressed.
     */
    private int status = 0;
    /**
     * Taken from the current project at construction; supplies the connection, context package,
     * CCID and description.
     */
    private IProject prj;
    private boolean toPackage = false;
    private IPreferenceStore store;
    private IWorkbenchPage activePage;

    public DeleteElements(List<EndevorModelEntity> elementList, List<IFile> fileList, boolean toPackage) {
        final IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
        // Captured on the constructing thread; the local-file confirm dialog later uses this
        // page's shell from the UI thread.
        activePage = workbench.getActiveWorkbenchWindow().getActivePage();
        this.prj = CurrentProject.getInstance().getCurrent();
        this.elementList = elementList;
        // The package delete passes no file list.
        this.fileList = (fileList != null) ? fileList : new ArrayList<IFile>();
        this.toPackage = toPackage;
        store = UIPlugin.getDefault().getPreferenceStore();
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        // Passed to the options dialog, which is told whether more than one element is being
        // deleted.
        final boolean multipleElements = elementList.size() > 1;
        final String contextPackage = toPackage ? prj.getContextPackage() : "";
        boolean onlyLocal = false; // means there are no checked elements

        // Example: zero elements and two files gives onlyLocal true, so the options dialog is
        // skipped and only the yes/no confirmation is shown.
        if (elementList.size() <= 0 && fileList.size() > 0) { // only local files are checked
            onlyLocal = true;
        }

        // Total work is one unit per element plus one per file, e.g. 3 elements and 2 files gives
        // 5.
        monitor.beginTask(Messages.DeleteElements_DeletingElement, (elementList.size() + fileList.size()));

        final DeleteActionOptions options = getOptionsFromPrefStore();

        if (store.getBoolean("pref_ao_del_always_open_ao_dialog") && !onlyLocal) {
            // syncExec blocks this worker thread until the dialog closes, so status is set before
            // it is read below.
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    DeleteActionOptionsDialog aod =
                        new DeleteActionOptionsDialog(Display.getDefault().getActiveShell(), options,
                            multipleElements, contextPackage);
                    status = aod.open();
                }
            });
        } else if (onlyLocal) {
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    final String title = Messages.DeleteElements_ConfirmDialogTitle;
                    final String message = Messages.DeleteElements_ConfirmDialogMessage;

                    // Yes and No sit at button indexes 0 and 1, which match Window.OK and
                    // Window.CANCEL; the default button index 1 makes No the default.
                    final MessageDialog dialog =
                        new MessageDialog(activePage.getWorkbenchWindow().getShell(), title, null,
                            message, MessageDialog.QUESTION,
                            new String[] {"Yes", "No"}, 1);
                    status = dialog.open();
                }
            });
        }

        // Cancel from either dialog stops before any element or file is deleted and before the
        // refresh.
        if (status == Window.CANCEL) {
            return;
        }

        // OK pressed
        if (status == Window.OK || toPackage && status != Window.CANCEL) {

            if (toPackage) {
                deleteElementsToPackage(options, monitor);
            } else {
                deleteElement(options, monitor);
            }

            // Delete Local copies
            for (Iterator<IFile> fileIterator = fileList.iterator(); fileIterator.hasNext()
                && !monitor.isCanceled();) {
                IFile file = fileIterator.next();
                try {
                    // The force flag deletes the file even if the workspace is out of sync with
                    // disk, and TempFileManager then drops its record of it.
                    file.delete(true, null);
                    TempFileManager.getInstance().removeFile(file, true);
                } catch (CoreException ex) { // log and go on
                    UIPlugin.logError(ex.getMessage(), ex);
                }
                monitor.worked(1);
            }
        }

        if (prj != null && atLeastOneProcessed) {
            ProjectTreeViewContentProvider.refresh((Project) prj, false);
        }
    }

    /**
     * Builds one DeleteElementJob per Element against a REST client for its environment, stage,
     * system, subsystem and type. It schedules them together through the job manager and joins the
     * control job, so run reaches the local files only after every delete job has finished.
     */
    private void deleteElement(final DeleteActionOptions options, final IProgressMonitor monitor) {
        final List<Job> jobList = new ArrayList<Job>();

        // send all jobs to Job Manager
        for (Iterator<EndevorModelEntity> eleIterator = elementList.iterator(); eleIterator.hasNext()
            && !monitor.isCanceled();) {
            final EndevorModelEntity entity = eleIterator.next();
            Element e = null;

            if (entity instanceof Element) {
                e = (Element) entity;

                final EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client =
                    EndevorRestManager.getInstance().eleAPIResource(
                        prj.getConnectionObject(),
                        e.getEnvironment().getName(),
                        e.getStage().getName(),
                        e.getSystem().getName(),
                        e.getSubsystem().getName(),
                        e.getTypeName());

                // A null client returns before anything is scheduled, so jobs already built for
                // earlier elements do not run either.
                if (client == null) {
                    return;
                }

                // Example name: "Endevor: Delete Element ", then the element's full name, " in "
                // and the project's connection.
                final String jobName =
                    new StringBuilder("Endevor: Delete Element ")
                        .append(e.getFullName())
                        .append(" in ")
                        .append(prj.getConnection())
                        .toString();

                // Start new Job
                final DeleteElementJob deleteJob = new DeleteElementJob(jobName, (Project) prj, e, options, client);
                jobList.add(deleteJob);
            }

        } // end send elements to job manager

        final Job[] jobArray = jobList.toArray(new Job[jobList.size()]);
        if (jobArray.length > 0) {
            final Job controlJob = EndevorPluginJobManager.getInstance().schedule(jobArray, false, monitor);
            try {
                controlJob.join(); // will finish when all jobs are done
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Writes one DeleteSCL per Element into the context package instead of running jobs; the
     * monitor is checked only for cancellation and is not advanced.
     */
    private void deleteElementsToPackage(final DeleteActionOptions options, final IProgressMonitor monitor) {

        final String contextPackage = toPackage ? prj.getContextPackage() : "";
        
        for (Iterator<EndevorModelEntity> eleIterator = elementList.iterator(); eleIterator.hasNext()
            && !monitor.isCanceled();) {
            final EndevorModelEntity entity = eleIterator.next();
            Element e = null;

            if (entity instanceof Element) {
                e = (Element) entity;

                final DeleteSCL deleteSCL = new DeleteSCL(e, options, true);

                // Append rules: start from the options, OK forces append, OVERWRITE_PACKAGE forces overwrite, and
                // every element after the first appends. Three elements with OVERWRITE_PACKAGE therefore
                // overwrite once and append twice.
                boolean append = options.isAppend();
                if (status == Window.OK) {
                    append = true;
                }
                if (status == DeleteActionOptionsDialog.OVERWRITE_PACKAGE) { // override normal OK means overwrite package
                    append = false;
                }
                if (atLeastOneProcessed) {
                    append = true; // Only first element could be asked to be appended, rest of them should be appended to package
                }
                // The write goes through the connection's package list; an IOException is logged
                // and the loop moves on to the next element.
                Connection conn = prj.getConnectionObject();
                try {
                    conn.getPackageList().writeToPackage(contextPackage, deleteSCL, append);
                } catch (IOException ex) {
                    UIPlugin.logError(ex);
                }
                // Set even when the write failed, so every later element appends and run refreshes
                // the tree afterwards.
                atLeastOneProcessed = true;
            }

        } // end send elements to package

    }

    /**
     * Builds the default delete options: CCID and comment come from the project's CCID and
     * description, and the override-signout flag comes from the preference store.
     */
    private DeleteActionOptions getOptionsFromPrefStore() {

        final DeleteActionOptions options = new DeleteActionOptions();

        options.setCcid(prj.getCCID());
        options.setComment(prj.getDescription());

        boolean bFlag = store.getBoolean("pref_ao_del_override_signout");
        options.setOverrideSignout(bFlag);

        return options;
    }

}

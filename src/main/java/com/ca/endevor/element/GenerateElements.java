/*
 * Generates each selected Endevor element in one of two ways: it runs a blocking generate job, or
 * it writes generate SCL into the project's context package. run walks the list, waits for any job
 * already running on an element, rebuilds the options from the project and preferences, and hands
 * the element to the direct or the package path. Before a direct generate, it can first add
 * locally changed files, either asking the user or following a stored preference. The status field
 * holds the last options-dialog code across elements. atLeastOneProcessed decides dialog display,
 * append mode and the final refresh, and oveSignToAll carries the override-signout-for-all choice
 * into later elements.
 */
package com.ca.endevor.element;

import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.GenerateElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.scl.GenerateSCL;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.GenerateActionOptionsDialog;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class GenerateElements implements IRunnableWithProgress {

    private List<EndevorModelEntity> elementList;
    private boolean atLeastOneProcessed = false;
    /**
     * Last dialog return code; its initial 0 equals Window.OK, so with the options-dialog
     * preference off a direct generate runs without asking.
     */
    private int status = 0;
    private IPreferenceStore store;
    private boolean toPackage;
    /**
     * Rebuilt for each element in run and edited in place by the options dialog.
     */
    private GenerateActionOptions options;
    /**
     * Kept as a field so the syncExec runnable can hand the dialog back to the worker thread,
     * which reads its toggle and return code.
     */
    private MessageDialogWithToggle messageDialog = null;
    /**
     * Starts as NONE and is replaced only when an options dialog closes with OK; each new
     * element's options start from it.
     */
    private ActionOption.OveSignType oveSignToAll;

    public GenerateElements(List<EndevorModelEntity> list, boolean toPackage) {
        this.elementList = list;
        this.toPackage = toPackage;
        store = UIPlugin.getDefault().getPreferenceStore();
        oveSignToAll = ActionOption.OveSignType.NONE;
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

        Iterator<EndevorModelEntity> iterator = elementList.iterator();

        monitor.beginTask(Messages.GenerateElements_GeneratingElement, elementList.size());
        // status keeps the last dialog code across elements, and the loop also stops once it
        // equals CANCEL_ALL.
        while (iterator.hasNext() && !monitor.isCanceled() && status != GenerateActionOptionsDialog.CANCEL_ALL) {

            final EndevorModelEntity entity = iterator.next();
            if (entity instanceof Element) {

                final Element ele = (Element)entity;

                // If there is a job running on this element right now, wait for it to finish
                final Job job = EndevorPluginJobManager.getInstance().findElementJob(ele);
                if (job != null) {
                    monitor.setTaskName(Messages.bind(Messages.GenerateElements_WaitingForJob, job.getName()));
                    try {
                        // An interruption is printed and the element is still generated.
                        job.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                monitor.setTaskName(Messages.GenerateElements_GeneratingElement);

                // The project comes from each element, while the refresh at the end uses the
                // current project instead.
                final IProject prj = ele.getProject();
                final boolean multipleElements = elementList.size() > 1;
                final String contextPackage = toPackage ? ((Project) prj).getContextPackage() : "";

                // Options are rebuilt for every element from the project's CCID and description
                // and three preference flags, with the processor group cleared.
                options = new GenerateActionOptions();
                options.setCcid(prj.getCCID());
                options.setComment(prj.getDescription());
                boolean bFlag = store.getBoolean("pref_ao_gen_gen_in_place");
                options.setGenerateInPlace(bFlag);
                bFlag = store.getBoolean("pref_ao_gen_override_signout");
                options.setOverrideSignout(bFlag);
                bFlag = store.getBoolean("pref_ao_gen_nosource");
                options.setGenerateNoSource(bFlag);
                options.setProcGroup("");
                options.setOverrideSignoutForAll(oveSignToAll);

                if (!toPackage) {
                    generateElement(monitor, ele, prj, multipleElements, contextPackage);
                } else {
                    // On the package path only the first element shows the options dialog.
                    generateElementToPackage(ele, prj, multipleElements, contextPackage);
                }

                monitor.worked(1);
            }

        }

        final IProject prj = CurrentProject.getInstance().getCurrent();

        // A direct run refreshes only when at least one generate job succeeded.
        if (prj != null && atLeastOneProcessed && !toPackage) {
            ProjectTreeViewContentProvider.refresh((Project) prj, false); // Refresh whole project only if no change
                                                                          // in package list done !
        }
    }

    /**
     * Generates one element directly. It optionally adds local changes and optionally shows the
     * options dialog, then runs a GenerateElementJob through the job manager. An error is reported
     * for the element, and a cancel in the error dialog cancels the monitor so the loop in run
     * stops.
     */
    private void generateElement(final IProgressMonitor monitor, final Element ele, final IProject prj,
        final boolean multipleElements, final String contextPackage) {

        // ask user to generate also changes //
        final Map.Entry<IFile, ListingMapperEntry> entry =
            TempFileManager.getInstance().getHashMapEntry(TempFileManager.PROJECT_FILES, ele, prj);

        // Only a tracked project file flagged FILE_CHANGED triggers the add-changes step.
        if (entry != null
            && entry.getValue().getFileStatus().contains(StatusFlag.FILE_CHANGED)) {

            // first get preference for add the changes before generation (0 = ask, 1 = always, 2 = never)
            int preferenceSelection = store.getInt("pref_ao_gen_add_changes_before");

            // first must be the dialog display
            if (preferenceSelection == 0) {
                // syncExec blocks until the question closes, so messageDialog is assigned before
                // it is read.
                Display.getDefault().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        messageDialog =
                            MessageDialogWithToggle.openYesNoQuestion(Display.getDefault().getActiveShell(),
                                Messages.GenerateElements_LocalChangesTitle,
                                Messages.GenerateElements_LocalChangesMessage,
                                Messages.GenerateElements_LocalChangesToggle, false, null, null);
                    }
                });

                // With the toggle ticked, Yes stores 1 and No stores 2, so later elements and
                // later runs follow that answer without asking.
                if (messageDialog.getToggleState() == true) {
                    if (messageDialog.getReturnCode() == IDialogConstants.YES_ID) {
                        store.setValue("pref_ao_gen_add_changes_before", 1);    
                    }
                    if (messageDialog.getReturnCode() == IDialogConstants.NO_ID) {
                        store.setValue("pref_ao_gen_add_changes_before", 2);
                    }
                }
            }

            // Adding happens on a Yes answer or on a stored preference of 1.
            if (messageDialog != null && messageDialog.getReturnCode() == IDialogConstants.YES_ID
                || preferenceSelection == 1) {
                // The add runs synchronously for this element; a null or ERROR status asks whether
                // to continue, and Cancel returns without generating.
                final AddElements addElements = new AddElements(null, 2);
                final EndevorStatus tempStatus = addElements.addElement(ele, monitor);
                if (tempStatus == null || tempStatus.getSeverity() == IStatus.ERROR) {
                    final int errDialogStatus =
                        UIPlugin.displayErrorMessageWithContinue(
                            Messages.GenerateElements_Add,
                            ele.getFullName(), null);
                    if (errDialogStatus == Window.CANCEL) {
                        return;
                    }
                }
            }

        }

        // When this preference is off, no dialog is shown here and status keeps its earlier value,
        // which starts as Window.OK.
        if (store.getBoolean("pref_ao_gen_always_open_ao_dialog")) {
            status = Window.CANCEL;
            displayActionOptionsDialog(multipleElements, contextPackage, ele, prj);
        }

        // Any other code, such as OVERWRITE_PACKAGE or CANCEL_ALL, skips this element; CANCEL_ALL
        // also ends the loop in run.
        if (status == Window.OK) {
            monitor.setTaskName(Messages.GenerateElements_GeneratingElement);

            final GenerateElementJob generateJob = new GenerateElementJob(prj.getConnectionObject(), ele, options);
            EndevorPluginJobManager.getInstance().scheduleBlocking(generateJob);
            // A null result is treated as a canceled job and leaves atLeastOneProcessed unchanged.
            final IStatus result = generateJob.getResult();

            if (result == null) {
                return; // this job was canceled
            }

            if (result.getSeverity() == IStatus.ERROR) {
                int errDialogStatus = Window.CANCEL;
                // With several elements the user may continue with the next one; with a single
                // element errDialogStatus stays CANCEL, so the monitor is canceled after the
                // error.
                if (multipleElements) {
                    errDialogStatus =
                        UIPlugin.displayErrorMessageWithContinue(Messages.GenerateElements_Generate,
                            ele.getFullName(), null);
                } else { // single element, just one dialog
                    UIPlugin.displayErrorMessage(Messages.GenerateElements_Generate, ele.getFullName(), null);
                }
                if (errDialogStatus == Window.CANCEL) {
                    monitor.setCanceled(true);
                }
                return;
            }

            // Set only after a generate that ended without ERROR.
            atLeastOneProcessed = true;

        } // end if OK pressed
    }

    /**
     * Writes generate SCL for one element into the context package. The options dialog appears
     * only while atLeastOneProcessed is false, so later elements reuse the first answer kept in
     * status.
     */
    private void generateElementToPackage(Element ele, final IProject prj, final boolean multipleElements, final String contextPackage) {
        if (!atLeastOneProcessed) {
            displayActionOptionsDialog(multipleElements, contextPackage, ele, prj);
        }

        // After a cancel nothing has been written, so the next element shows the dialog again.
        if (status == Window.CANCEL) {
            return;
        }

        final GenerateSCL genSCL = new GenerateSCL(ele, options, true);

        // Example with three elements and OVERWRITE_PACKAGE: the first write overwrites the
        // package and the second and third append; with OK, all three append.
        boolean append = options.isAppend();
        if (status == Window.OK) {
            append = true;
        }
        if (status == GenerateActionOptionsDialog.OVERWRITE_PACKAGE) { // override normal OK means overwrite package
            append = false;
        }
        if (atLeastOneProcessed) {
            append = true; // Only the first element could be asked to be appended, rest of them should be appended to
                           // package
        }

        // The connection is looked up by the project's connection name through the repository
        // controller.
        final Connection conn = RepositoryController.getInstance().getConnection(prj.getConnection());
        try {
            conn.getPackageList().writeToPackage(contextPackage, genSCL, append);
        } catch (IOException ex) {
            UIPlugin.logError(ex);
        }
        // Set even when the write failed, so later elements append and skip the dialog.
        atLeastOneProcessed = true;
    }

    /**
     * Shows the generate options dialog on the UI thread for one element and blocks until it
     * closes, leaving its return code in status.
     */
    private void displayActionOptionsDialog(final boolean multipleElements, final String contextPackage, final Element e, final IProject prj) {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                final GenerateActionOptionsDialog aod =
                    new GenerateActionOptionsDialog(Display.getDefault().getActiveShell(), options,
                        multipleElements, contextPackage);
                aod.setElement(e, prj);
                status = aod.open();
                if (status == Window.OK) {
                    // Keeping the choice lets every later element's options start with it when run
                    // rebuilds them.
                    oveSignToAll = options.getOverrideSignoutForAll();
                }

            }
        });
    }

}

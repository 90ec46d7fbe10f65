package com.ca.endevor.element;

import com.ca.endevor.element.actionopts.SignIOActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.SigninElementJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.SigninActionOptionsDialog;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Signs in each selected Element with one blocking job per element. status holds the last
 * options-dialog result (6 also after Cancel in an error dialog), carried from one element to the
 * next.
 */
public class SigninElements implements IRunnableWithProgress {
    private boolean atLeastOneProcessed = false;
    private int status = 0;
    
    
    private List<EndevorModelEntity> elementList;
    

    /**
     * Constructor 
     * 
     * @param list
     *            Element List
     */
    public SigninElements(List<EndevorModelEntity> list) {
        this.elementList = list;
    }

    /**
     * {@inheritDoc}
     */
    public void run(IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        Iterator<?> iterator = elementList.iterator();
        monitor.beginTask(Messages.SigninElements_SigningInElements, elementList.size());

        // A status of 6 ends the loop. Other nonzero values skip only the current element, because
        // the next dialog overwrites status.
        while (iterator.hasNext() && !monitor.isCanceled() && status != SigninActionOptionsDialog.CANCEL_ALL) {
            Object o = iterator.next();
            if (o instanceof Element) {
                signinElement((Element) o);
                monitor.worked(1);
            }
        }

        IProject prj = CurrentProject.getInstance().getCurrent();
        if (prj != null && atLeastOneProcessed) {
            ProjectTreeViewContentProvider.refresh((Project) prj, false);
        }
        
    }

    private void signinElement(final Element e) {
        
        // A current project is required; its CCID and description are read without a null check.
        IProject prj = CurrentProject.getInstance().getCurrent();
        
        boolean multipleElements = (elementList.size() > 1);
        
        // Get the Preference Store
        IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
        
        // Retrieve the SignIn Action Options from the Preference Store
        final SignIOActionOptions options = new SignIOActionOptions();
        options.setCcid(prj.getCCID());
        options.setComment(prj.getDescription());
        
        // These preference keys must match the stored keys exactly.
        boolean bFlag = store.getBoolean("pref_ao_signin_signout_current");
        // Sign out to the connection's own user, or otherwise to the user id configured in the
        // preferences.
        if (bFlag) {
            Project p = (Project) CurrentProject.getInstance().getCurrent();
            Connection c = RepositoryController.getInstance().getConnection(p.getConnection());
            String self = c.getUserName();
            options.setSignoutTo(self);
        } else {
            options.setSignoutTo(store.getString("pref_ao_signin_signout_to"));
        }
        options.setOverrideSignout(true);
        
        // Let the user edit the options when the preference asks for it
        if (store.getBoolean("pref_ao_signin_always_open_ao_dialog")) {
            Display.getDefault().syncExec(new Runnable() {
                @Override
                public void run() {
                    SigninActionOptionsDialog aod = new SigninActionOptionsDialog(Display.getDefault().getActiveShell(), 
                            options, multipleElements);
                    aod.setElement(e);
                    status = aod.open();
                }
            });

        }
        
        if (status != Window.OK) {
            return;
        }
        
        SigninElementJob signinJob = new SigninElementJob(prj.getConnectionObject(), e, options);
        EndevorPluginJobManager.getInstance().scheduleBlocking(signinJob);
        
        IStatus result = signinJob.getResult();
        // A null result is skipped without being counted. An error is reported and the element is
        // not counted, so the project tree is refreshed only if some sign-in succeeded. Cancel in
        // the error dialog stops the remaining elements as Cancel All does.
        if (result == null) {
            return;
        }
        if (result.getSeverity() == IStatus.ERROR) {
            if (UIPlugin.displayErrorMessageWithContinue(Messages.SigninElements_SigningInElements, e.getFullName(),
                    null) == Window.CANCEL) {
                status = SigninActionOptionsDialog.CANCEL_ALL;
            }
            return;
        }
        atLeastOneProcessed = true;
    }
 
    /**
     * Returns the plugin's preference store.
     *
     * @return IPreferenceStore for this request
     */
    protected final IPreferenceStore doGetPreferenceStore() {
        return UIPlugin.getDefault().getPreferenceStore();
    }
    
}

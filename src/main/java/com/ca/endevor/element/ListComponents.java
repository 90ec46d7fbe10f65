/*
 * Lists the input and output components of each selected element. It prints the element through a
 * blocking print job, parses the output into Component objects, stores them in the component model
 * and on the element, and then opens the component view. run handles the list and the view, while
 * getComponents does the print and parse for one element.
 */
package com.ca.endevor.element;

import com.ca.endevor.core.utils.ReadWithScanner;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.PrintElementJob;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.ComponentModel;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

public class ListComponents implements IRunnableWithProgress {

    private List<EndevorModelEntity> elementList;
    private Project endevorProject = null;
    private Connection conn;

    /**
     * Takes the current project and its connection at construction; the no-argument constructor
     * leaves elementList, the project and the connection null.
     */
    public ListComponents(List<EndevorModelEntity> elementList) {

        this.elementList = elementList;
        endevorProject = (Project) CurrentProject.getInstance().getCurrent();
        conn = endevorProject.getConnectionObject();
    }

    public ListComponents() {
        super();
    }

    @Override
    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

        monitor.beginTask(Messages.ListComponents_ProcessingComponentList, elementList.size());
        for (EndevorModelEntity entity : elementList) {
            // A cancel stops before the next element; elements already processed keep their
            // components.
            if (monitor.isCanceled()) {
                return;
            }

            Element ele = null;
            if (entity instanceof Element) {
                ele = (Element) entity;

                // The returned list is not used here; the results reach the view through
                // ComponentModel and the element.
                this.getComponents(ele, monitor);

                monitor.worked(1);

                // The view is opened asynchronously on the UI thread, once for each processed
                // element.
                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage()
                                .showView("com.ca.endevor.ComponetView");
                        } catch (PartInitException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } // end for - loop
    }

    /**
     * Runs PrintElementJob with arguments 7 and true for one element and waits for it. It returns
     * null when there is no stream, the job ended in ERROR, or reading failed.
     */
    public List<Component> getComponents(Element e, IProgressMonitor monitor) {

        List<Component> components = null;

        final PrintElementJob printJob = new PrintElementJob(endevorProject.getConnectionObject(), e, 7, true);
        EndevorPluginJobManager.getInstance().scheduleBlocking(printJob);
        final InputStream resultStream = printJob.getStream();

        // Result should be (must be) in the stream. Otherwise we have an error!
        if (resultStream == null || printJob.getResult().getSeverity() == IStatus.ERROR) {
            return null;
        }

        try {
            String name = e.getName();
            if (name.length() > 10) {
                name = name.substring(0,9);
            }

            // ReadWithScanner reads the print output line by line and collects the components it
            // finds.
            final ReadWithScanner rws = new ReadWithScanner(resultStream);
            rws.processLineByLine();

            components = rws.getComponents();
            resultStream.close();

            // An empty list is logged as a warning but is still stored in the model and on the
            // element.
            if (components.isEmpty()) {
                UIPlugin.logWarning("["+conn.getConnectionName()+"] - No Input and Output Components available for the Element");
            }

            ComponentModel.INSTANCE.setComponents(components, e);

        } catch (IOException ex) {
            // On a read failure the element's components are not set and null is returned.
            UIPlugin.logError(ex);
            return null;
        }
        e.setComponents(components);

        return components;

    }
}

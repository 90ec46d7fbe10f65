package com.ca.endevor.ui.views.providers;

import com.ca.endevor.jobs.ElementTableRetrieveJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.views.ElementView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

/**
 * The content provider class is responsible for providing objects to the view.
 * It can wrap existing objects in adapters or simply return objects as-is. These
 * objects may be sensitive to the current input of the view, or ignore it and
 * always show the same content (like Task List).
 */
public class ElementViewContentProvider implements IStructuredContentProvider,
        PropertyChangeListener {

    /**
     * Only inputChanged sets this; propertyChange reads it on every event.
     */
    private TableViewer viewer = null;

    /**
     * the view to notify on selection change
     */
    private ElementView elementViewToNotify;

    /**
     * Constructor
     * @param elementView the ElementView that is to be notified
     */
    public ElementViewContentProvider(ElementView elementView) {
        this.elementViewToNotify = elementView;
        CurrentProject.getInstance().addPropertyChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public final void dispose() {
        CurrentProject.getInstance().removePropertyChangeListener(this);
    }

    /**
     * Method called when the model has announced a change
     * @param event Info about the change and the new object
     */
    public void propertyChange(PropertyChangeEvent event) {

        Table tbl = this.viewer.getTable();

        // Any event whose new value is a Project redraws the details first, whatever the property
        // name.
        if (event.getNewValue() instanceof Project) {
            elementViewToNotify.reDrawRequestedElementsDetails((Project) event.getNewValue());
        }

        if (event.getPropertyName().equals("searchProjectViews")) {
            Project newProject = (Project) event.getNewValue();
            // Scrolls back to the first row. A null project then clears the table.
            tbl.setTopIndex(0);
            if (newProject == null) {
                viewer.setInput(newProject);
                return;
            }
            viewer.setInput(newProject);
        }

        if (event.getPropertyName().equals("map")) {
            Project newProject = (Project) event.getNewValue();
            if (newProject != null) {
                // The returned list is not used here; refresh calls getElements, which fetches the
                // list again.
                newProject.fetchMapElementsList();
                viewer.refresh();
            }
        }
    }

    /*
     * Gets the details of the search (non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        LinkedList<Element> list = null;
        // Input that is not a Project, or a null list, gives an empty array.
        if (inputElement instanceof Project) {
            Project p = (Project) inputElement;
            list = p.fetchMapElementsList();
        }
        if (list == null) {
            list = new LinkedList<Element>();
        }

        return list.toArray();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
     *  java.lang.Object, java.lang.Object)
     */
    public void
            inputChanged(Viewer parViewer, Object oldInput,
                    Object newInput) {
        // Both inputs must be Project instances, or the casts below throw ClassCastException.
        this.viewer = (TableViewer) parViewer;

        if (oldInput != null) {
            // Detach old model
            Project old = (Project) oldInput;
            old.removePropertyChangeListener(this);
        }

        if (newInput != null) {
            // Attach new model
            Project newP = (Project) newInput;
            newP.addPropertyChangeListener(this);
            if (this.elementViewToNotify != null) {
                elementViewToNotify.reDrawRequestedElementsDetails(newP);
            }
        }
    }

    /**
     * Schedules element table retrieval jobs for the current project and
     * all other projects, and returns an empty list as the initial input.
     * @return an empty LinkedList of elements
     */
    public LinkedList<Element> getInitialInput() {

        LinkedList<Element> empty = new LinkedList<Element>();
        IProject selectedProject = null;
        String[] list = ProjectController.getInstance().getProjectList(false);
        Project current = (Project) CurrentProject.getInstance().getCurrent();
        Job tableJob = null;

        // The current project is retrieved first at short priority as a system job; every other
        // project follows at default priority. The returned list is always empty.
        if (current != null) {

            tableJob = new ElementTableRetrieveJob(current);
            tableJob.setPriority(Job.SHORT);
            tableJob.setUser(false);
            tableJob.schedule();
        }

        for (int i = 0; i < list.length; i++) {
            selectedProject = ProjectController.getInstance().getProject(list[i]);

            // Assumes getProject returns a project for every listed name.
            if (!selectedProject.isCurrent()) {
                tableJob = new ElementTableRetrieveJob((Project) selectedProject);
                tableJob.schedule();
            }
        }
        return empty;
    }
}

/*
 * Lazily created singleton that tracks which project is current and whether the search project is
 * shown. setCurrent moves the "true" flag from the old project to the new one, clears the search
 * flag and fires a "searchProjectViews" event on the UI thread; getCurrent picks the first project
 * when none is set and the project tree has children.
 */
package com.ca.endevor.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.widgets.Display;

public class CurrentProject implements PropertyChangeListener {
    private static CurrentProject instance = null;

    protected PropertyChangeSupport pcs = null;
    private Project project = null;
    /*
     * Whether the search project is currently displayed.
     */
    private boolean searchProjectDisplayed = false;

    private CurrentProject() {
        pcs = new PropertyChangeSupport(this);
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized CurrentProject getInstance() {
        if (instance == null) {
            instance = new CurrentProject();
        }
        return instance;
    }

    public IProject getCurrent() {
        if ((project == null)
                && ProjectController.getInstance().fetchRootNode().hasChildren()) {
            setCurrent(ProjectController.getInstance().getFirstProject());
        }
        return project;
    }

    /**
     * A null argument clears the current project; a non-null one must be a Project, as it is cast.
     */
    public IProject setCurrent(IProject parProject) {
        if (project != null) {
            project.setCurrentFlag("false"); //$NON-NLS-1$
        }
        if (parProject != null) {
            parProject.setCurrentFlag("true"); //$NON-NLS-1$
        }
        project = (Project) parProject;
        searchProjectDisplayed = false;
        refreshSearchProjectViews(parProject);
        return parProject;
    }

    public void refreshSearchProjectViews(IProject parProject) {
        final Project p = (Project) parProject;
        // Fired later on the UI thread; with a null old value the event always goes out, even for
        // a null project.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                pcs.firePropertyChange("searchProjectViews", null, p); //$NON-NLS-1$
            }
        });
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    public void addPropertyChangeListener(PropertyChangeListener i) {
        pcs.addPropertyChangeListener(i);
    }

    public void removePropertyChangeListener(PropertyChangeListener i) {
        pcs.removePropertyChangeListener(i);
    }

    public boolean isSearchProjectDisplayed() {
        return searchProjectDisplayed;
    }

    /**
     * Does not change the current project; it only sets the flag and notifies the views with the
     * given project.
     */
    public void setSearchProjectActive(IProject parProject) {
        this.searchProjectDisplayed = true;
        refreshSearchProjectViews(parProject);
    }
}

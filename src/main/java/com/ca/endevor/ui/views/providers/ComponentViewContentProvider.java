package com.ca.endevor.ui.views.providers;

import com.ca.endevor.jobs.ElementTableRetrieveJob;
import com.ca.endevor.model.Component;
import com.ca.endevor.model.ComponentModel;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.ui.views.ComponentView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

/**
 *This class describes the content provider for the component view
 */
public class ComponentViewContentProvider implements IStructuredContentProvider,
		PropertyChangeListener {

	/**
	 * Only inputChanged sets this, so propertyChange needs a prior setInput on the viewer before
	 * the model fires.
	 */
	private TableViewer viewer = null;

	/**
	 * the view to notify on selection change
	 */
	private ComponentView componentViewToNotify;
	
	/**
	 * Both filters start true, so inputs and outputs are shown until setFilter changes them.
	 */
	private boolean includeInput = true;
	private boolean includeOutput = true;
	
	/**
	 * contructor for the component view provider
	 */
	public ComponentViewContentProvider() {
		// Add listener
		ComponentModel.INSTANCE.addPropertyChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public final void dispose() {
		// Remove listener
		ComponentModel.INSTANCE.removePropertyChangeListener(this);
	}

	/**
	 * Method called when the model has anounced a change
	 * 
	 * @param event
	 *            Info about the change and the new object
	 */
	public void propertyChange(PropertyChangeEvent event) {

		Table tbl = this.viewer.getTable();

		// Only the "component" property reloads the table; other property names are ignored.
		if(event.getPropertyName().equals("component")){
			ComponentModel model = (ComponentModel) event.getSource();
			// Scrolls back to the first row before the new model is loaded.
			tbl.setTopIndex(0);
			viewer.setInput(model);
		}

	}

	/*
	 * Gets the details of the components (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		ArrayList<Component> components = null;
		ArrayList<Component> list = new ArrayList<Component>();

		// Any input other than a ComponentModel gives an empty array.
		if (inputElement instanceof ComponentModel) {
			ComponentModel model = (ComponentModel) inputElement;
			components = model.getComponents();
			if (components == null)
				return new Object[0];
			// Null components and components with no type are skipped; a type other than 1 or 2
			// never appears, and with both filters off the table is empty.
			for (Component component : components) {
				if (component != null && component.getComponentType()!= null) {
					// type 1 is an input component, type 2 an output component
					if(component.getComponentType().intValue() == 1 && includeInput)
						list.add(component);
					if(component.getComponentType().intValue() == 2 && includeOutput)
						list.add(component);
				}
			}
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
		// Both inputs must be ComponentModel instances, or the casts below throw
		// ClassCastException.
		this.viewer = (TableViewer) parViewer;

		// The listener moves from the old model to the new one.
		if (oldInput != null) {
			// Detach old model
			ComponentModel oldmodel = (ComponentModel) oldInput;
			oldmodel.removePropertyChangeListener(this);
		}
		if (newInput != null) {
			// Attach new model
			Component cmp = null;
			ComponentModel newmodel = (ComponentModel) newInput;
			newmodel.addPropertyChangeListener(this);
			if (newmodel.getComponents() == null || newmodel.getComponents().size() == 0)
				cmp = null;
			else
				cmp = newmodel.getComponents().get(0);
			// The view is redrawn only when it has been wired in, the model has at least one
			// component and it has a component source.
			if (this.componentViewToNotify != null
					&& cmp != null && newmodel.getComponentSource() != null)
				this.componentViewToNotify.reDrawSearchDetails(newmodel);
		}


	}

	/**
	 * Schedules element table retrieval jobs for the current project and
	 * all other projects, and returns an empty list as the initial input.
	 * @return an empty LinkedList of Components
	 */
	public LinkedList<Component> getInitialInput() {
		IProject p = null;
		String[] list = ProjectController.getInstance().getProjectList(false);
		Project current = (Project) CurrentProject.getInstance().getCurrent();
		Job tableJob = null;

		// The current project gets a short-priority system job; every other project gets a job at
		// default priority. The returned list is always empty.
		if (current != null) {

			tableJob = new ElementTableRetrieveJob(current);
			tableJob.setPriority(Job.SHORT);
			tableJob.setUser(false);
			tableJob.schedule();
		}

		for (int i = 0; i < list.length; i++) {
			p = ProjectController.getInstance().getProject(list[i]);

			// Assumes getProject returns a project for every listed name.
			if (!p.isCurrent()) {
				tableJob = new ElementTableRetrieveJob((Project) p);
				tableJob.schedule();
			}
		}
		return new LinkedList<Component>();
	}

	/**
	 * this method will wire the ComponentView into the
	 * content provider so that the content provider can notify
	 * the view when the content has changed.
	 * @param componentView
	 */
	public final void notifyOnContentChange(ComponentView componentView) {
		this.componentViewToNotify = componentView;
	}
	
	/**
	 * set filter for displaying type input or output or both
	 * @param parIncludeInput
	 * @param parIncludeOutput
	 */
	public final void setFilter(boolean parIncludeInput, boolean parIncludeOutput) {
		// Passing false for both leaves getElements with no rows to return.
		includeInput = parIncludeInput;
		includeOutput = parIncludeOutput;
	}

}

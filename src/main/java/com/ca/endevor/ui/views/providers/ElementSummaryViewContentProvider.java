package com.ca.endevor.ui.views.providers;

import com.ca.endevor.jobs.ElementTableRetrieveJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.ui.views.ElementSummaryView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

/**
 *This class describes the content provider for the element summary view
 */
public class ElementSummaryViewContentProvider implements IStructuredContentProvider,
		PropertyChangeListener {

	private TableViewer viewer = null;

	/**
	 * the view to notify on selection change
	 */
	private ElementSummaryView summaryViewToNotify;

	/**
	 * Default Constructor
	 */
	public ElementSummaryViewContentProvider() {
		// Add listener
		ElementSummaryModel.INSTANCE.addPropertyChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public final void dispose() {
		// Remove listener
		ElementSummaryModel.INSTANCE.removePropertyChangeListener(this);
	}

	/**
	 * Method called when the model has anounced a change
	 * 
	 * @param event
	 *            Info about the change and the new object
	 */
	public void propertyChange(PropertyChangeEvent event) {

		// Assumes inputChanged has already set the viewer.
		Table tbl = this.viewer.getTable();

		// Only the "summary" property reloads the table, starting from the first row.
		if(event.getPropertyName().equals("summary")){
			ElementSummaryModel model = (ElementSummaryModel) event.getSource();
			tbl.setTopIndex(0);
			viewer.setInput(model);
		}

	}

	/*
	 * Gets the details of the search (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		LinkedList<ElementChangeLvl> summary = null;
		// Input that is not an ElementSummaryModel gives an empty array.
		if (inputElement instanceof ElementSummaryModel) {
			ElementSummaryModel model = (ElementSummaryModel) inputElement;
			summary = model.getSummary();
		}
		// A null summary gives an empty array, not null.
		if (summary == null) {
			summary = new LinkedList<ElementChangeLvl>();
		}

		return summary.toArray();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *  java.lang.Object, java.lang.Object)
	 */
	public void
			inputChanged(Viewer parViewer, Object oldInput,
					Object newInput) {
		// Both inputs must be ElementSummaryModel instances, or the casts below throw
		// ClassCastException.
		this.viewer = (TableViewer) parViewer;

		if (oldInput != null) {
			// Detach old model
			ElementSummaryModel oldmodel = (ElementSummaryModel) oldInput;
			oldmodel.removePropertyChangeListener(this);
		}
		if (newInput != null) {
			// Attach new model
			ElementChangeLvl firstLevel = null;
			ElementSummaryModel newmodel = (ElementSummaryModel) newInput;
			newmodel.addPropertyChangeListener(this);
			// A null or empty summary leaves firstLevel null, so no redraw follows.
			if (newmodel.getSummary() == null || newmodel.getSummary().size() <= 0)
				firstLevel = null;
			else
				firstLevel = newmodel.getSummary().get(0);
			// Redraws only for a first summary entry that has a name, and only once a view is
			// wired in.
			if (this.summaryViewToNotify != null
					&& firstLevel != null && firstLevel.getName() != null)
				this.summaryViewToNotify.reDrawSearchDetails(firstLevel);
		}

	}

	/**
	 * Schedules element table retrieval jobs for the current project and
	 * all other projects, and returns an empty list as the initial input.
	 * @return an empty LinkedList
	 */
	public LinkedList<ElementChangeLvl> getInitialInput() {
		LinkedList<ElementChangeLvl> empty = new LinkedList<ElementChangeLvl>();
		IProject p = null;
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
			p = ProjectController.getInstance().getProject(list[i]);

			// Assumes getProject returns a project for every listed name.
			if (!p.isCurrent()) {
				tableJob = new ElementTableRetrieveJob((Project) p);
				tableJob.schedule();
			}
		}
		return empty;
	}

	/**
	 * this method will wire the elementSummaryView into the
	 * content provider so that the content provider can notify
	 * the view when the content has changed.
	 * @param elementSummaryView the elementSummaryView that is to be notified
	 */
	public final void
			notifyOnContentChange(ElementSummaryView elementSummaryView) {
		this.summaryViewToNotify = elementSummaryView;
	}

}

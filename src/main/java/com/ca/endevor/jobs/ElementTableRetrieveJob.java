package com.ca.endevor.jobs;

import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.ui.UIPlugin;

import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Makes sure the element map of a project is loaded for the element tables: it waits for a map
 * retrieve of the project already under way, loads the map only when none is cached, and lets the
 * project fire "map" so the tables show it.
 */
public class ElementTableRetrieveJob extends Job {

	private final Project project;

	public ElementTableRetrieveJob(Project project) {
		super(NLS.bind(Messages.ElementTableRetrieveJob_RetrievingElements, project.getName()));
		this.project = project;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
		try {
			EndevorPluginJobManager.getInstance().waitForJob(ProjectRetrieveJob.JOB_FAMILY + project.getName(), monitor);
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			// A restored project starts with an empty map list, which counts as not loaded yet.
			LinkedList<Element> map = project.fetchMapElementsList();
			project.fetchMapElements(map != null && map.isEmpty());
		} catch (Exception e) {
			UIPlugin.logError(NLS.bind(Messages.ElementTableRetrieveJob_RetrievingElements, project.getName()), e);
			return new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, NLS.bind(Messages.ElementTableRetrieveJob_RetrievingElements, project.getName()), e);
		} finally {
			monitor.done();
		}
		return Status.OK_STATUS;
	}
}

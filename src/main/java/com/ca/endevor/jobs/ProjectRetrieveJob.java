package com.ca.endevor.jobs;

import com.ca.endevor.model.Project;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;

/**
 * Retrieves the element map of a project from the server; the project then fires "map" and the
 * views rebuild. It belongs to the family "ProjectMapRetrieveJob" + project name. A forced
 * (initial) retrieve also prefetches the project's processor groups in a job of the family
 * "ProcGroupPrefetchJob" + project name.
 */
public class ProjectRetrieveJob extends Job {

	public static final String JOB_FAMILY = "ProjectMapRetrieveJob"; //$NON-NLS-1$
	public static final String PREFETCH_JOB_FAMILY = "ProcGroupPrefetchJob"; //$NON-NLS-1$

	private final Project project;
	private final boolean forceInitialRetrieve;

	public ProjectRetrieveJob(Project project, boolean forceInitialRetrieve) {
		super(NLS.bind(Messages.ProjectRetrieveJob_RetrievingProject, project.getName()));
		this.project = project;
		this.forceInitialRetrieve = forceInitialRetrieve;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(getName(), IProgressMonitor.UNKNOWN);
		project.setRetrieveJobCanceling(false);
		try {
			project.fetchMapElements(true);
		} catch (Exception e) {
			UIPlugin.logError(NLS.bind(Messages.ProjectRetrieveJob_RetrieveFailed, project.getName()), e);
			return new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, NLS.bind(Messages.ProjectRetrieveJob_RetrieveFailed, project.getName()), e);
		} finally {
			monitor.done();
		}
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		// Only one prefetch per project is queued at a time.
		if (forceInitialRetrieve && Job.getJobManager().find(PREFETCH_JOB_FAMILY + project.getName()).length == 0) {
			Job prefetchJob = new ProcGroupPrefetchJob(project);
			prefetchJob.setSystem(true);
			prefetchJob.schedule();
		}
		return Status.OK_STATUS;
	}

	@Override
	protected void canceling() {
		super.canceling();
		project.setRetrieveJobCanceling(true);
	}

	@Override
	public boolean belongsTo(Object family) {
		return (JOB_FAMILY + project.getName()).equals(family);
	}

	public Project getProject() {
		return project;
	}

	/**
	 * Loads the processor groups of the project's system (once per system).
	 */
	private static class ProcGroupPrefetchJob extends Job {

		private final Project project;

		ProcGroupPrefetchJob(Project project) {
			super(NLS.bind(Messages.ProjectRetrieveJob_PrefetchingProcGroups, project.getName()));
			this.project = project;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			try {
				project.prefetchProcessorGroups();
			} catch (Exception e) {
				UIPlugin.logError(NLS.bind(Messages.ProjectRetrieveJob_PrefetchingProcGroups, project.getName()), e);
			}
			return Status.OK_STATUS;
		}

		@Override
		public boolean belongsTo(Object family) {
			return (PREFETCH_JOB_FAMILY + project.getName()).equals(family);
		}
	}
}

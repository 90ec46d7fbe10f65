package com.ca.endevor.jobs;

import com.ca.endevor.model.IProcessIndicationElement;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.model.entities.Element;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Schedules the plug-in's jobs, alone, blocking or as a batch, and finds or waits for running
 * ones. Scheduling a project map retrieve fires a "processing" event with the project's node.
 */
public class EndevorPluginJobManager {

	/**
	 * Milliseconds between two looks at the jobs waited for.
	 */
	private static final long WAIT_INTERVAL = 100;

	private static EndevorPluginJobManager instance;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	private EndevorPluginJobManager() {
	}

	public static synchronized EndevorPluginJobManager getInstance() {
		if (instance == null) {
			instance = new EndevorPluginJobManager();
		}
		return instance;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Schedules the job and returns at once. For a project map retrieve the project's node is
	 * announced on the UI thread as "processing", so the project tree shows it is being loaded.
	 */
	public void schedule(Job job) {
		job.schedule();
		if (job instanceof ProjectRetrieveJob) {
			final Object node = ((ProjectRetrieveJob) job).getProject().getProjectNode();
			if (node instanceof IProcessIndicationElement) {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						pcs.firePropertyChange("processing", null, node); //$NON-NLS-1$
					}
				});
			}
		}
	}

	/**
	 * Schedules the job and returns when it has finished, so its result can be read right after.
	 */
	public void scheduleBlocking(Job job) {
		job.schedule();
		try {
			job.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Runs a batch of jobs from a control job, which is returned already scheduled and finishes
	 * when all jobs of the batch are done. In parallel all jobs are scheduled at once, otherwise
	 * each one starts when the one before has finished. Every finished job reports one unit of work
	 * to the monitor; cancelling the monitor (or the control job) cancels the jobs not yet done.
	 */
	public Job schedule(final Job[] jobs, final boolean parallel, final IProgressMonitor monitor) {
		Job controlJob = new Job(Messages.EndevorPluginJobManager_ControlJob) {
			@Override
			protected IStatus run(IProgressMonitor jobMonitor) {
				boolean canceled = false;
				if (parallel) {
					for (Job job : jobs) {
						job.schedule();
					}
				}
				for (Job job : jobs) {
					if (!parallel) {
						if (isCanceled(monitor, jobMonitor)) {
							canceled = true;
							break;
						}
						job.schedule();
					}
					if (!waitFor(job, monitor, jobMonitor)) {
						canceled = true;
						break;
					}
					if (monitor != null) {
						monitor.worked(1);
					}
				}
				if (canceled) {
					for (Job job : jobs) {
						job.cancel();
					}
					return Status.CANCEL_STATUS;
				}
				return Status.OK_STATUS;
			}
		};
		controlJob.setSystem(true);
		controlJob.schedule();
		return controlJob;
	}

	/**
	 * Returns when no job of the family is waiting, sleeping or running any more, or as soon as
	 * the monitor (may be null) is cancelled.
	 */
	public void waitForJob(String family, IProgressMonitor monitor) {
		while (Job.getJobManager().find(family).length > 0) {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			try {
				Thread.sleep(WAIT_INTERVAL);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * @return a scheduled or running element job on the same element, or null
	 */
	public Job findElementJob(BaseElement element) {
		for (Job job : Job.getJobManager().find(null)) {
			if (job instanceof IElementJob && job.getState() != Job.NONE) {
				Element jobElement = ((IElementJob) job).getElement();
				if (jobElement != null && element.isSameEndevorEntity(jobElement)) {
					return job;
				}
			}
		}
		return null;
	}

	/**
	 * Waits for the job to finish; false when a monitor was cancelled first.
	 */
	private static boolean waitFor(Job job, IProgressMonitor monitor, IProgressMonitor jobMonitor) {
		try {
			while (!job.join(WAIT_INTERVAL, null)) {
				if (isCanceled(monitor, jobMonitor)) {
					return false;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}

	private static boolean isCanceled(IProgressMonitor monitor, IProgressMonitor jobMonitor) {
		return (monitor != null && monitor.isCanceled()) || jobMonitor.isCanceled();
	}
}

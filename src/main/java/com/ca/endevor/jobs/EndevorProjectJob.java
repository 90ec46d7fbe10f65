package com.ca.endevor.jobs;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Base of the jobs that work on the elements of a project.
 */
public abstract class EndevorProjectJob extends Job {

	public EndevorProjectJob(String name) {
		super(name);
	}
}

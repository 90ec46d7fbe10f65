package com.ca.endevor.jobs;

import com.ca.endevor.model.Connection;

import org.eclipse.core.runtime.jobs.Job;

/**
 * A job listing entities of one connection.
 */
public interface IListJob {

	/**
	 * @return true when the given job makes the same request as this one
	 */
	boolean isSameJob(Job job);

	/**
	 * @return the connection the job lists from
	 */
	Connection getConnection();
}

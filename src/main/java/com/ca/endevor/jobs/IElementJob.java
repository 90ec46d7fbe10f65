package com.ca.endevor.jobs;

import com.ca.endevor.model.entities.Element;

/**
 * A job working on an element; EndevorPluginJobManager.findElementJob looks for these.
 */
public interface IElementJob {

	/**
	 * @return the element the job works on, or null
	 */
	Element getElement();
}

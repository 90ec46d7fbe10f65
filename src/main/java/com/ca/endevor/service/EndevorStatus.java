package com.ca.endevor.service;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.core.runtime.Status;

/**
 * Result of a REST-backed job: severity, message and, when the server answered, its response. The
 * tag (the action name) is already part of the messages the jobs build, so it is not kept.
 */
public class EndevorStatus extends Status {

	private ProcessedActionResponse response;

	public EndevorStatus(int severity, String tag, String message) {
		super(severity, UIPlugin.PLUGIN_ID, message);
	}

	public EndevorStatus(int severity, String tag, String message, ProcessedActionResponse response) {
		this(severity, tag, message);
		this.response = response;
	}

	public EndevorStatus(int severity, String tag, String message, Exception exception) {
		super(severity, UIPlugin.PLUGIN_ID, message, exception);
	}

	/**
	 * @return the server response, or null when there was none
	 */
	public ProcessedActionResponse getResponse() {
		return response;
	}
}

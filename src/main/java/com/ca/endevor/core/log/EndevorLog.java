package com.ca.endevor.core.log;

import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.UIPlugin;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * The plug-in's log. Every entry goes to the Eclipse error log and to log4j. It does not depend
 * on the plug-in being started, so UIPlugin can use it from its constructor on. Messages with a
 * server response get the response (return code, reason, messages) appended.
 */
public class EndevorLog {

	private static final Logger LOGGER = Logger.getLogger(EndevorLog.class);

	private final ILog eclipseLog = Platform.getLog(EndevorLog.class);

	/**
	 * Logs the status.
	 */
	public void log(IStatus status) {
		eclipseLog.log(status);
		String message = status.getMessage();
		Throwable e = status.getException();
		switch (status.getSeverity()) {
		case IStatus.ERROR:
			LOGGER.error(message, e);
			break;
		case IStatus.WARNING:
			LOGGER.warn(message, e);
			break;
		case IStatus.INFO:
			LOGGER.info(message, e);
			break;
		default:
			LOGGER.debug(message, e);
			break;
		}
	}

	/**
	 * Logs an error with its cause and the server response (either may be null).
	 */
	public void logError(String message, Exception e, ProcessedActionResponse response) {
		log(new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, withResponse(message, response), e));
	}

	/**
	 * Logs an error for the throwable alone.
	 */
	public void logError(Throwable e) {
		String message = (e.getMessage() != null) ? e.getMessage() : e.toString();
		log(new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, message, e));
	}

	/**
	 * Logs an error message with the server response (may be null).
	 */
	public void logError(String message, ProcessedActionResponse response) {
		log(new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, withResponse(message, response)));
	}

	/**
	 * Logs a warning with the server response (may be null).
	 */
	public void logWarning(String message, ProcessedActionResponse response) {
		log(new Status(IStatus.WARNING, UIPlugin.PLUGIN_ID, withResponse(message, response)));
	}

	/**
	 * Logs an information message with the server response (may be null).
	 */
	public void logInfo(String message, ProcessedActionResponse response) {
		log(new Status(IStatus.INFO, UIPlugin.PLUGIN_ID, withResponse(message, response)));
	}

	/**
	 * "Add failed" with a response gives "Add failed [RC=... REASON=... messages]".
	 */
	private static String withResponse(String message, ProcessedActionResponse response) {
		String text = (message != null) ? message : ""; //$NON-NLS-1$
		if (response == null) {
			return text;
		}
		return text + " [" + response + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}

package com.ca.endevor.model;

import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.dialogs.CredentialsDialog;

import java.net.URI;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Builds the REST resources of a connection (service address, datasource = configuration name,
 * credentials) and logs the outcome of REST calls. Every factory returns null when the connection
 * is null, has no configuration or no valid address, or when the user cancels the credentials
 * dialog. Null location parts are sent as the "*" wildcard.
 */
public final class EndevorRestManager {

	private static final String TIMEOUT_PREFERENCE = "pref_connection_axis_timeout"; //$NON-NLS-1$
	private static final int DEFAULT_TIMEOUT = 120;

	private static final EndevorRestManager INSTANCE = new EndevorRestManager();

	private EndevorRestManager() {
	}

	public static EndevorRestManager getInstance() {
		return INSTANCE;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * True when there is a user and a password, or (unless the password is required) a ticket.
	 */
	private static boolean hasCredentials(Connection conn, boolean passwordOnly) {
		if (isEmpty(conn.getUserName())) {
			return false;
		}
		return !isEmpty(conn.getUserPassword()) || (!passwordOnly && !isEmpty(conn.getPassTicket()));
	}

	/**
	 * Asks for the missing credentials. askForCredentials waits for the UI thread, so on the UI
	 * thread itself the dialog is opened directly.
	 */
	private static boolean askForCredentials(Connection conn) {
		int rc;
		Display display = Display.getCurrent();
		if (display != null) {
			rc = new CredentialsDialog(display.getActiveShell(), conn).open();
		} else {
			rc = UIPlugin.askForCredentials(conn);
		}
		return rc == Window.OK && hasCredentials(conn, true);
	}

	private static int readTimeout() {
		UIPlugin plugin = UIPlugin.getDefault();
		int timeout = plugin == null ? 0 : plugin.getPreferenceStore().getInt(TIMEOUT_PREFERENCE);
		return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
	}

	/**
	 * The REST root of a connection, or null.
	 *
	 * @param passwordOnly send the password even when the connection holds a ticket (sign-in)
	 */
	private EndevorServiceRest service(Connection conn, boolean passwordOnly) {
		if (conn == null) {
			return null;
		}
		if (conn.getConfiguration() == null || isEmpty(conn.getConfigName())) {
			UIPlugin.logError("[" + conn.getConnectionName() + "] - no configuration (datasource) is set for the connection"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		if (!hasCredentials(conn, passwordOnly) && !askForCredentials(conn)) {
			return null;
		}
		String secret = conn.getUserPassword();
		if (!passwordOnly && !isEmpty(conn.getPassTicket())) {
			secret = conn.getPassTicket();
		}
		String protocol = isEmpty(conn.getProtocol()) ? "http" : conn.getProtocol(); //$NON-NLS-1$
		String address = protocol + "://" + conn.getServerName() + (isEmpty(conn.getPort()) ? "" : ":" + conn.getPort()) + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ EndevorServiceRest.API_PATH;
		URI base;
		try {
			base = URI.create(address);
		} catch (IllegalArgumentException e) {
			UIPlugin.logError("[" + conn.getConnectionName() + "] - invalid service address " + address, e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
		return new EndevorServiceRest(base, conn.getConfigName(), conn.getUserName(), secret, readTimeout());
	}

	/**
	 * Element resource {datasource}/env/{env}/stgnum/{stage}/sys/{sys}/subsys/{subsys}/type/{type}/ele.
	 * The stage is a sequence number, a stage name or "*".
	 */
	public EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle eleAPIResource(Connection conn,
			String environment, String stage, String system, String subsystem, String type) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null
				: rest.datasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(environment, stage, system, subsystem, type);
	}

	/** Stages of an environment ("*" or null = all). */
	public EndevorServiceRest.DatasourceEnvEnvironmentStgnum stageAPIResource(Connection conn, String environment) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null : rest.datasourceEnvEnvironmentStgnum(environment);
	}

	/** Subsystems of a location. */
	public EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsys subsysAPIResource(Connection conn, String environment,
			String stage, String system) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null : rest.datasourceEnvEnvironmentStgnumStageSysSystemSubsys(environment, stage, system);
	}

	/** Types of a system. */
	public EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemType typeAPIResource(Connection conn, String environment,
			String stage, String system) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null : rest.datasourceEnvEnvironmentStgnumStageSysSystemType(environment, stage, system);
	}

	/** Processor groups of a type ("*" = all types of the system). */
	public EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp procGrpAPIResource(Connection conn,
			String environment, String stage, String system, String type) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null : rest.datasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp(environment, stage, system, type);
	}

	/** Packages of the connection's datasource. */
	public EndevorServiceRest.DatasourcePackages packageAPIResource(Connection conn) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null : rest.datasourcePackages();
	}

	/** SCL submission. */
	public EndevorServiceRest.DatasourceScl sclAPIResource(Connection conn) {
		EndevorServiceRest rest = service(conn, false);
		return rest == null ? null : rest.datasourceScl();
	}

	/** Sign-in for a ticket; always authenticates with the password. */
	public EndevorServiceRest.DatasourceAuthLogin authAPIResource(Connection conn) {
		EndevorServiceRest rest = service(conn, true);
		return rest == null ? null : rest.datasourceAuthLogin();
	}

	/**
	 * Logs the outcome of a REST call: an error for an exception or a return code above 4, a warning
	 * for 4 or when the server gave no answer, information otherwise.
	 *
	 * @param response the server response or null
	 * @param connectionName connection name
	 * @param action action text
	 * @param e exception or null
	 */
	public static void logResult(ProcessedActionResponse response, String connectionName, String action, Exception e) {
		String text = "[" + connectionName + "] - " + action; //$NON-NLS-1$ //$NON-NLS-2$
		if (response == null) {
			if (e != null) {
				UIPlugin.logError(text, e);
			} else {
				UIPlugin.logWarning(text + ": " + UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		text = text + " " + response; //$NON-NLS-1$
		int rc = response.getIntReturnCode();
		if (e != null || rc > 4) {
			UIPlugin.logError(text, e, response);
		} else if (rc == 4) {
			UIPlugin.logWarning(text, response);
		} else {
			UIPlugin.logInfo(text, response);
		}
	}

	/**
	 * Logs an unexpected exception of a REST call.
	 */
	public static void logResult(String connectionName, String action, Exception e) {
		UIPlugin.logError("[" + connectionName + "] - " + action, e); //$NON-NLS-1$ //$NON-NLS-2$
	}
}

package com.ca.endevor.model;

import com.ca.endevor.model.RepositoryController.ServiceException;
import com.ca.endevor.ui.UIPlugin;

/**
 * Keeps the sign-in ticket of a connection alive: signs in again shortly before the ticket
 * expires (Connection.getTokenValidFor minutes, already one less than the server's validity).
 * After pref_connection_mfa_heartbeat_max_time minutes, or when the password is no longer known
 * or a sign-in fails, it stops and drops the ticket, so later calls authenticate afresh.
 */
public class HeartBeat extends Thread
{
	private static final String MAX_TIME_PREFERENCE = "pref_connection_mfa_heartbeat_max_time"; //$NON-NLS-1$
	private static final long MINUTE = 60000L;
	/**
	 * Wait when the connection does not know how long its ticket is valid.
	 */
	private static final long DEFAULT_INTERVAL = 30000L;

	private final Connection connection;
	private volatile boolean ended = false;

	public HeartBeat(Connection connection)
	{
		super("Endevor heart beat " + connection.getConnectionName()); //$NON-NLS-1$
		setDaemon(true);
		this.connection = connection;
	}

	/**
	 * Stops the heart beat. The thread stays marked as interrupted until it has ended, so a new one
	 * can be started at once.
	 */
	public void end()
	{
		this.ended = true;
		interrupt();
	}

	@Override
	public void run()
	{
		long maxTime = maxTime();
		long start = java.lang.System.currentTimeMillis();
		while (!this.ended)
		{
			long interval = this.connection.getTokenValidFor() > 0 ? this.connection.getTokenValidFor() * MINUTE
					: DEFAULT_INTERVAL;
			try
			{
				Thread.sleep(interval);
			}
			catch (InterruptedException e)
			{
				interrupt();
				return;
			}
			if (this.ended)
			{
				return;
			}
			String password = this.connection.getUserPassword();
			if (password == null || password.isEmpty()
					|| (maxTime > 0 && java.lang.System.currentTimeMillis() - start >= maxTime))
			{
				break;
			}
			try
			{
				RepositoryController.signIn(this.connection, null);
			}
			catch (ServiceException e)
			{
				break;
			}
		}
		if (!this.ended)
		{
			this.connection.setPassTicket(""); //$NON-NLS-1$
		}
	}

	/**
	 * @return the longest time the ticket is kept alive in milliseconds, 0 for no limit
	 */
	private static long maxTime()
	{
		UIPlugin plugin = UIPlugin.getDefault();
		return plugin == null ? 0 : plugin.getPreferenceStore().getInt(MAX_TIME_PREFERENCE) * MINUTE;
	}
}

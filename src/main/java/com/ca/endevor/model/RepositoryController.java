package com.ca.endevor.model;

import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.ProcessorGroup;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.System;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.model.ui.RepositoryTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;
import com.ca.endevor.model.ui.SystemTreeNode;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.beans.ProcessorGroupJsonBean;
import com.ca.endevor.service.beans.StageJsonBean;
import com.ca.endevor.service.beans.SubSystemJsonBean;
import com.ca.endevor.service.beans.TicketJsonBean;
import com.ca.endevor.service.beans.TypeJsonBean;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

/**
 * Registry of the connections and of their nodes in the repository tree. Loads the inventory of
 * a connection (stages, subsystems, and on demand types and processor groups) and the map
 * elements of projects through the REST service.
 */
public final class RepositoryController
{
	private static final String ASTERISK = "*"; //$NON-NLS-1$
	/**
	 * List query value: search up the map from the given stage.
	 */
	private static final String SEARCH_MAP = "SEA"; //$NON-NLS-1$

	private static RepositoryController instance = null;

	private final List<Connection> connections = new ArrayList<Connection>();
	private final Map<String, RepositoryTreeNode> repositoryNodes = new HashMap<String, RepositoryTreeNode>();

	private RepositoryController()
	{
	}

	public static synchronized RepositoryController getInstance()
	{
		if (instance == null)
		{
			instance = new RepositoryController();
		}
		return instance;
	}

	/**
	 * @return a copy of the registered connections in the order they were added
	 */
	public synchronized List<Connection> getConnections()
	{
		return new ArrayList<Connection>(this.connections);
	}

	/**
	 * @return the connection with this name, or null
	 */
	public synchronized Connection getConnection(String connectionName)
	{
		if (connectionName == null)
		{
			return null;
		}
		for (Connection conn : this.connections)
		{
			if (connectionName.equals(conn.getConnectionName()))
			{
				return conn;
			}
		}
		return null;
	}

	/**
	 * Registers the connection (replacing one of the same name), gives it a node in the repository
	 * tree and points the projects of that name at it. With loadInventory its stages and
	 * subsystems are loaded by a job; a restored connection loads them when first needed.
	 */
	public void addConnection(Connection conn, boolean loadInventory)
	{
		String connectionName = conn.getConnectionName();
		synchronized (this)
		{
			Connection old = getConnection(connectionName);
			if (old != null)
			{
				this.connections.remove(old);
				old.stopHeartBeat();
			}
			this.connections.add(conn);
			this.repositoryNodes.put(connectionName, new RepositoryTreeNode(conn));
		}
		ProjectController.getInstance().reconnect(connectionName);
		if (loadInventory)
		{
			loadInventory(conn);
		}
		else
		{
			RepositoryViewContentProvider.refresh(connectionName);
		}
	}

	/**
	 * Removes the connection of that name and its tree node, and stops its heart beat.
	 */
	public void removeConnection(String connectionName)
	{
		Connection conn;
		synchronized (this)
		{
			conn = getConnection(connectionName);
			if (conn == null)
			{
				return;
			}
			this.connections.remove(conn);
			this.repositoryNodes.remove(connectionName);
		}
		conn.stopHeartBeat();
		RepositoryViewContentProvider.refresh(connectionName);
	}

	/**
	 * @return the repository tree node of the connection, or null
	 */
	public synchronized RepositoryTreeNode fetchRepositoryNode(String connectionName)
	{
		return this.repositoryNodes.get(connectionName);
	}

	/**
	 * Rebuilds the tree below the connection's node from its mapped locations: system, subsystem,
	 * environment and stage nodes. Runs later on the UI thread and then announces the connection to
	 * the repository view.
	 */
	public void rebuildUITree(final Connection conn)
	{
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				RepositoryTreeNode node = fetchRepositoryNode(conn.getConnectionName());
				if (node == null)
				{
					return;
				}
				node.refresh();
				for (LocationDescriptor loc : new ArrayList<LocationDescriptor>(conn.getMappedLocations()))
				{
					Environment env = loc.getEnvironment();
					System sys = loc.getSystem();
					SubSystem subsys = loc.getSubsystem();
					SystemTreeNode sysNode = (SystemTreeNode) node
							.setChild(new SystemTreeNode(new LocationDescriptor(env, sys, null, null)));
					SubSystemTreeNode subNode = (SubSystemTreeNode) sysNode
							.setChild(new SubSystemTreeNode(new LocationDescriptor(env, sys, subsys, null)));
					EnvironmentTreeNode envNode = (EnvironmentTreeNode) subNode
							.setChild(new EnvironmentTreeNode(new LocationDescriptor(env, sys, subsys, null)));
					if (loc.getStage() != null)
					{
						envNode.setChild(new StageTreeNode(new LocationDescriptor(env, sys, subsys, loc.getStage())));
					}
				}
				node.refreshFinished();
				conn.establishListener(true);
			}
		});
	}

	/**
	 * Loads the inventory of the connection in a job; a failure is shown to the user.
	 */
	public void loadInventory(final Connection conn)
	{
		Job job = new Job(Messages.bind(Messages.RepositoryController_LoadInventory, conn.getConnectionName()))
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				IStatus status = loadRepository(conn, monitor, true);
				if (status.getSeverity() == IStatus.ERROR)
				{
					UIPlugin.displayErrorMessage(Messages.RepositoryController_LoadInventoryAction, conn.getConnectionName(),
							status.getMessage());
				}
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * Signs in for a ticket when the connection uses one (and starts its heart beat), then lists
	 * the stages and subsystems and loads them into the connection, which rebuilds its tree.
	 * Without force nothing is done when the connection already holds an inventory.
	 */
	public IStatus loadRepository(final Connection conn, final IProgressMonitor monitor, boolean force)
	{
		synchronized (conn)
		{
			if (!force && !conn.isEmpty())
			{
				return Status.OK_STATUS;
			}
			try
			{
				if (conn.isMfaEnabled())
				{
					signIn(conn, monitor);
					conn.startHeartBeat();
				}
				final EndevorServiceRest.DatasourceEnvEnvironmentStgnum stageClient = EndevorRestManager.getInstance()
						.stageAPIResource(conn, ASTERISK);
				final EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsys subsysClient = EndevorRestManager
						.getInstance().subsysAPIResource(conn, ASTERISK, ASTERISK, ASTERISK);
				if (stageClient == null || subsysClient == null)
				{
					return new Status(IStatus.CANCEL, UIPlugin.PLUGIN_ID, Messages.RepositoryController_NoClient);
				}
				ArrayList<Stage> stages = new ArrayList<Stage>();
				for (StageJsonBean bean : fetchData(conn, Messages.RepositoryController_ListStages, StageJsonBean.class,
						() -> stageClient.getAsJson(String.class, monitor)))
				{
					stages.add(new Stage(bean));
				}
				ArrayList<SubSystem> subsystems = new ArrayList<SubSystem>();
				for (SubSystemJsonBean bean : fetchData(conn, Messages.RepositoryController_ListSubsystems,
						SubSystemJsonBean.class, () -> subsysClient.getAsJson(String.class, monitor)))
				{
					subsystems.add(new SubSystem(bean));
				}
				// loadRepository adds to the mapped locations, so a reload starts from none.
				conn.getMappedLocations().clear();
				conn.loadRepository(subsystems, stages);
				return Status.OK_STATUS;
			}
			catch (ServiceException e)
			{
				return new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, e.getMessage());
			}
			catch (RuntimeException e)
			{
				EndevorRestManager.logResult(conn.getConnectionName(), Messages.RepositoryController_LoadInventoryAction, e);
				return new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, String.valueOf(e.getMessage()), e);
			}
		}
	}

	/**
	 * Signs in with the password for a ticket, which later calls send instead of the password. A
	 * rejected password is cleared, so the next call asks for it again.
	 *
	 * @throws ServiceException
	 *             when the sign-in failed or was cancelled
	 */
	static void signIn(Connection conn, final IProgressMonitor monitor) throws ServiceException
	{
		final EndevorServiceRest.DatasourceAuthLogin client = EndevorRestManager.getInstance().authAPIResource(conn);
		if (client == null)
		{
			throw new ServiceException(Messages.RepositoryController_NoClient);
		}
		try
		{
			ArrayList<TicketJsonBean> tickets = fetchData(conn, Messages.RepositoryController_SignIn, TicketJsonBean.class,
					() -> client.postAsJson(String.class, monitor));
			if (tickets.isEmpty())
			{
				throw new ServiceException(Messages.RepositoryController_SignIn);
			}
			conn.setPassTicket(tickets.get(0).getTicket());
			conn.setTokenValidFor(tickets.get(0).getTokenValidFor());
		}
		catch (ServiceException e)
		{
			if (e.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode())
			{
				conn.clearCredentials();
			}
			throw e;
		}
	}

	/**
	 * Runs a REST call that answers JSON and maps the data of the answer. The outcome is logged.
	 *
	 * @throws ServiceException
	 *             when the call failed, gave no answer or was cancelled; its message is the server's
	 */
	static <B> ArrayList<B> fetchData(Connection conn, String action, Class<B> beanClass, Supplier<String> call)
			throws ServiceException
	{
		String connectionName = conn.getConnectionName();
		ProcessedActionResponse response = null;
		try
		{
			String json = call.get();
			if (json == null)
			{
				EndevorRestManager.logResult(null, connectionName, action, null);
				throw new ServiceException(UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(json);
			EndevorRestManager.logResult(response, connectionName, action, null);
			return response.getProcessedData(beanClass);
		}
		catch (WebApplicationException e)
		{
			Response errorResponse = e.getResponse();
			if (errorResponse != null && errorResponse.hasEntity())
			{
				response = new ProcessedActionResponse(errorResponse.readEntity(String.class));
			}
			EndevorRestManager.logResult(response, connectionName, action, e);
			String text = response != null && !response.getMessages().isEmpty() ? response.getMessagesAsString()
					: e.getMessage();
			throw new ServiceException(action + ": " + text, errorResponse == null ? 0 : errorResponse.getStatus()); //$NON-NLS-1$
		}
		catch (RuntimeException e)
		{
			EndevorRestManager.logResult(connectionName, action, e);
			throw new ServiceException(action + ": " + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * A REST call that failed; the message tells why.
	 */
	static final class ServiceException extends Exception
	{
		private static final long serialVersionUID = 1L;

		private final int status;

		ServiceException(String message)
		{
			this(message, 0);
		}

		ServiceException(String message, int status)
		{
			super(message);
			this.status = status;
		}

		/**
		 * @return the HTTP status of the answer, 0 when there was none
		 */
		int getStatus()
		{
			return this.status;
		}
	}

	/**
	 * Lists the types of all stages of the system.
	 *
	 * @return the types, or null when they could not be listed
	 */
	public List<Type> getTypes(Connection conn, System system)
	{
		if (system == null || system.getEnvironment() == null)
		{
			return null;
		}
		final EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemType client = EndevorRestManager.getInstance()
				.typeAPIResource(conn, system.getEnvironment().getName(), ASTERISK, system.getName());
		if (client == null)
		{
			return null;
		}
		try
		{
			List<Type> types = new ArrayList<Type>();
			for (TypeJsonBean bean : fetchData(conn, Messages.RepositoryController_ListTypes, TypeJsonBean.class,
					() -> client.getAsJson(String.class, null)))
			{
				types.add(new Type(bean));
			}
			return types;
		}
		catch (ServiceException e)
		{
			return null;
		}
	}

	/**
	 * Lists the processor groups of all types of the type's system; the system hands each type
	 * its own.
	 *
	 * @return the processor groups, or null when they could not be listed
	 */
	public List<ProcessorGroup> getProcGroups(Connection conn, Type type)
	{
		System system = type.getSystem();
		if (system == null || system.getEnvironment() == null)
		{
			return null;
		}
		return fetchProcGroups(conn, system.getEnvironment().getName(), system.getName());
	}

	/**
	 * Lists the processor groups of the system of the project's location.
	 *
	 * @return the processor groups, or null when they could not be listed
	 */
	public List<ProcessorGroup> getProcGroups(Project project)
	{
		return fetchProcGroups(project.getConnectionObject(), project.getEnvironmentName(), project.getSystemName());
	}

	private List<ProcessorGroup> fetchProcGroups(Connection conn, String envName, String sysName)
	{
		final EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp client = EndevorRestManager
				.getInstance().procGrpAPIResource(conn, envName, ASTERISK, sysName, ASTERISK);
		if (client == null)
		{
			return null;
		}
		try
		{
			List<ProcessorGroup> groups = new ArrayList<ProcessorGroup>();
			for (ProcessorGroupJsonBean bean : fetchData(conn, Messages.RepositoryController_ListProcGroups,
					ProcessorGroupJsonBean.class, () -> client.getAsJson(String.class, null)))
			{
				groups.add(new ProcessorGroup(bean));
			}
			return groups;
		}
		catch (ServiceException e)
		{
			return null;
		}
	}

	/**
	 * Lists the map of the project: the elements matching its patterns from its entry stage up the
	 * map. A search project lists its search location only, or for an element search from the
	 * project view the map of each element asked for. The connection's inventory is loaded first
	 * when it has none.
	 *
	 * @return the elements, or null without a connection or inventory
	 */
	public LinkedList<Element> getMapElements(Project project)
	{
		Connection conn = project.getConnectionObject();
		if (conn == null || !loadRepository(conn, null, false).isOK())
		{
			return null;
		}
		List<ListElementsJob<Element>> jobs = new ArrayList<ListElementsJob<Element>>();
		if (project.isSearchProject() && project.getSearchInfo().isSearchProjectElement())
		{
			for (String elementName : project.getSearchInfo().getProjectViewElementsList())
			{
				jobs.add(new ListElementsJob<Element>(project, project.getLocationDescriptor(), project.getType(), elementName,
						null, SEARCH_MAP, Element.class, true));
			}
		}
		else if (project.isSearchProject())
		{
			jobs.add(new ListElementsJob<Element>(project, true, Element.class));
		}
		else
		{
			LocationDescriptor location = project.getLocationDescriptor();
			if (project.getEntryStage() != null && project.getEntryStage().matches("\\d+") //$NON-NLS-1$
					&& conn.findEnvironment(project.getEnvironmentName()) != null)
			{
				location = project.getLocationWithEntryStage();
			}
			jobs.add(new ListElementsJob<Element>(project, location, project.getType(), project.getElement(), null, SEARCH_MAP,
					Element.class, true));
		}
		LinkedList<Element> elements = new LinkedList<Element>();
		for (ListElementsJob<Element> job : jobs)
		{
			EndevorPluginJobManager.getInstance().scheduleBlocking(job);
			elements.addAll(job.getElemList());
		}
		return elements;
	}
}

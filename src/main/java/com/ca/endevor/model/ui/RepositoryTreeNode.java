package com.ca.endevor.model.ui;

import com.ca.endevor.model.Connection;

/**
 * Node of one connection in the repository tree. Below it: system, subsystem, environment and
 * stage nodes.
 */
public class RepositoryTreeNode extends EndevorTreeNode
{
	private final Connection connection;

	public RepositoryTreeNode(Connection connection)
	{
		super();
		this.connection = connection;
	}

	public Connection getConnection()
	{
		return this.connection;
	}

	/**
	 * @return the connection name
	 */
	@Override
	public String getNodeName()
	{
		return this.connection.getConnectionName();
	}
}

package com.ca.endevor.model.ui;

/**
 * Node of an environment, below a subsystem node.
 */
public class EnvironmentTreeNode extends EndevorTreeNode
{
	private final LocationDescriptor location;
	private int environmentSequenceNumber;

	public EnvironmentTreeNode(LocationDescriptor location)
	{
		super();
		this.location = location;
	}

	public LocationDescriptor getLocation()
	{
		return this.location;
	}

	/**
	 * @return the environment name, "" when the location has no environment
	 */
	@Override
	public String getNodeName()
	{
		return this.location.getEnvironment() == null ? "" : this.location.getEnvironment().getName(); //$NON-NLS-1$
	}

	/**
	 * @param environmentSequenceNumber
	 *            position of the matching mapped location of the connection
	 */
	public void setEnvironmentSequenceNumber(int environmentSequenceNumber)
	{
		this.environmentSequenceNumber = environmentSequenceNumber;
	}

	public int getEnvironmentSequenceNumber()
	{
		return this.environmentSequenceNumber;
	}
}

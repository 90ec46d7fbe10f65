package com.ca.endevor.model.ui;

/**
 * Node of a subsystem, below a system node.
 */
public class SubSystemTreeNode extends EndevorTreeNode
{
	private final LocationDescriptor location;
	private int sequenceNum;

	public SubSystemTreeNode(LocationDescriptor location)
	{
		super();
		this.location = location;
	}

	public LocationDescriptor getLocation()
	{
		return this.location;
	}

	/**
	 * @return the subsystem name, "" when the location has no subsystem
	 */
	@Override
	public String getNodeName()
	{
		return this.location.getSubsystem() == null ? "" : this.location.getSubsystem().getName(); //$NON-NLS-1$
	}

	/**
	 * @param sequenceNum
	 *            position of the matching mapped location of the connection
	 */
	public void setSequenceNum(int sequenceNum)
	{
		this.sequenceNum = sequenceNum;
	}

	public int getSequenceNum()
	{
		return this.sequenceNum;
	}
}

package com.ca.endevor.model.ui;

/**
 * Node of a system; the first tier below a root, project or repository node.
 */
public class SystemTreeNode extends EndevorTreeNode
{
	private final LocationDescriptor location;

	public SystemTreeNode(LocationDescriptor location)
	{
		super();
		this.location = location;
	}

	public LocationDescriptor getLocation()
	{
		return this.location;
	}

	/**
	 * @return the system name, "" when the location has no system
	 */
	@Override
	public String getNodeName()
	{
		return this.location.getSystem() == null ? "" : this.location.getSystem().getName(); //$NON-NLS-1$
	}
}

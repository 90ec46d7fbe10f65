package com.ca.endevor.model.ui;

/**
 * Node below a project node that holds the project's local element files.
 */
public class LocalProjectTreeNode extends EndevorTreeNode
{
	public LocalProjectTreeNode()
	{
		super();
	}

	@Override
	public String getNodeName()
	{
		return "Local"; //$NON-NLS-1$
	}
}

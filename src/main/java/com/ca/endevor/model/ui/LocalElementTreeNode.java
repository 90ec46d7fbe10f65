package com.ca.endevor.model.ui;

import java.util.Objects;

import org.eclipse.core.resources.IFile;

/**
 * Node of one local file of a project, below the local files node. It is linked to the element
 * node of the same element in the entry stage when there is one.
 */
public class LocalElementTreeNode extends EndevorTreeNode implements IElementTreeNode
{
	private IFile localFile;
	private ElementTreeNode elementNode;

	public LocalElementTreeNode(IFile localFile)
	{
		super();
		this.localFile = localFile;
	}

	@Override
	public IFile getLocalFile()
	{
		return this.localFile;
	}

	public void setLocalFile(IFile localFile)
	{
		this.localFile = localFile;
	}

	/**
	 * @return the entry stage element node of this file, or null
	 */
	public ElementTreeNode getElementNode()
	{
		return this.elementNode;
	}

	public void setElementNode(ElementTreeNode elementNode)
	{
		this.elementNode = elementNode;
	}

	/**
	 * @return the file name
	 */
	@Override
	public String getNodeName()
	{
		return this.localFile == null ? "" : this.localFile.getName(); //$NON-NLS-1$
	}

	/**
	 * Local nodes are told apart by their file.
	 */
	@Override
	protected boolean isSameNode(IEndevorTreeNode node)
	{
		return node instanceof LocalElementTreeNode
				&& Objects.equals(this.localFile, ((LocalElementTreeNode) node).localFile);
	}
}

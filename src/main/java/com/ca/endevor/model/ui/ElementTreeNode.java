package com.ca.endevor.model.ui;

import com.ca.endevor.model.entities.Element;

import java.util.Objects;

import org.eclipse.core.resources.IFile;

/**
 * Node of one element, below a stage node. Entry stage elements of a project also carry their
 * linked local file.
 */
public class ElementTreeNode extends EndevorTreeNode implements IElementTreeNode
{
	private Element element;
	private IFile localFile;

	public ElementTreeNode(Element element)
	{
		super();
		this.element = element;
	}

	public Element getElement()
	{
		return this.element;
	}

	public void setElement(Element element)
	{
		this.element = element;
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

	public boolean isUsingComponents()
	{
		return this.element.isUsingComponents();
	}

	/**
	 * @return version and level of the element, e.g. "0102"
	 */
	public String getVerlevel()
	{
		return this.element.getVvll();
	}

	/**
	 * @return the user the element is signed out to, "" when nobody
	 */
	public String getSignout()
	{
		return this.element.getSignout();
	}

	/**
	 * @return the element name
	 */
	@Override
	public String getNodeName()
	{
		return this.element.getName();
	}

	/**
	 * Element nodes are told apart by element name and type name.
	 */
	@Override
	protected boolean isSameNode(IEndevorTreeNode node)
	{
		return node instanceof ElementTreeNode && Objects.equals(getNodeName(), node.getNodeName())
				&& Objects.equals(this.element.getTypeName(), ((ElementTreeNode) node).element.getTypeName());
	}
}

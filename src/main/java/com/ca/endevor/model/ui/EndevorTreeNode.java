package com.ca.endevor.model.ui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;

/**
 * Base of all tree nodes. A parent holds at most one child per key (class and name, see
 * isSameNode). Two nodes are equal when they have the same key and equal parents, so equal nodes
 * sit at the same place of the tree.
 */
public abstract class EndevorTreeNode implements IEndevorTreeNode
{
	private IEndevorTreeNode parent;
	private final LinkedList<IEndevorTreeNode> children = new LinkedList<IEndevorTreeNode>();
	/**
	 * False between refresh() and the next setChild that returns this node.
	 */
	private boolean refreshed = true;

	@Override
	public LinkedList<IEndevorTreeNode> getChildren()
	{
		return this.children;
	}

	@Override
	public IEndevorTreeNode getParent()
	{
		return this.parent;
	}

	public void setParent(IEndevorTreeNode parent)
	{
		this.parent = parent;
	}

	@Override
	public boolean hasChildren()
	{
		return !this.children.isEmpty();
	}

	@Override
	public IEndevorTreeNode setChild(IEndevorTreeNode child)
	{
		for (IEndevorTreeNode node : this.children)
		{
			if (node instanceof EndevorTreeNode && ((EndevorTreeNode) node).isSameNode(child))
			{
				((EndevorTreeNode) node).refreshed = true;
				return node;
			}
		}
		this.children.add(child);
		if (child instanceof EndevorTreeNode)
		{
			EndevorTreeNode node = (EndevorTreeNode) child;
			node.parent = this;
			node.refreshed = true;
		}
		return child;
	}

	@Override
	public void refresh()
	{
		for (IEndevorTreeNode child : this.children)
		{
			if (child instanceof EndevorTreeNode)
			{
				((EndevorTreeNode) child).refreshed = false;
			}
			child.refresh();
		}
	}

	@Override
	public void refreshFinished()
	{
		for (Iterator<IEndevorTreeNode> it = this.children.iterator(); it.hasNext();)
		{
			IEndevorTreeNode child = it.next();
			if (child instanceof EndevorTreeNode && !((EndevorTreeNode) child).refreshed)
			{
				it.remove();
			}
			else
			{
				child.refreshFinished();
			}
		}
	}

	/**
	 * Removes the given child node (the same instance).
	 */
	protected void removeChildNode(IEndevorTreeNode child)
	{
		for (Iterator<IEndevorTreeNode> it = this.children.iterator(); it.hasNext();)
		{
			if (it.next() == child)
			{
				it.remove();
				return;
			}
		}
	}

	/**
	 * True when the given node stands for the same thing as this one: same class and same node
	 * name.
	 */
	protected boolean isSameNode(IEndevorTreeNode node)
	{
		return node != null && node.getClass() == getClass() && Objects.equals(getNodeName(), node.getNodeName());
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (!(obj instanceof EndevorTreeNode) || !isSameNode((EndevorTreeNode) obj))
		{
			return false;
		}
		return Objects.equals(this.parent, ((EndevorTreeNode) obj).parent);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getClass().getName(), getNodeName(), this.parent);
	}
}

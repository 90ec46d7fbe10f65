package com.ca.endevor.model.ui;

import java.util.LinkedList;

/**
 * A node of the repository, project and element trees.
 */
public interface IEndevorTreeNode
{
	/**
	 * @return the child nodes (the live list)
	 */
	LinkedList<IEndevorTreeNode> getChildren();

	/**
	 * @return the parent node, null at the top
	 */
	IEndevorTreeNode getParent();

	boolean hasChildren();

	/**
	 * @return the name shown for this node
	 */
	String getNodeName();

	/**
	 * Adds a child unless an equivalent child is already held.
	 *
	 * @param child
	 *            node to add
	 * @return the node the parent keeps: the equivalent child already held, or the given one
	 */
	IEndevorTreeNode setChild(IEndevorTreeNode child);

	/**
	 * Starts a rebuild: this node and all nodes below it are flagged as not yet seen.
	 */
	void refresh();

	/**
	 * Ends a rebuild: child nodes that were not set again since refresh() are removed.
	 */
	void refreshFinished();
}

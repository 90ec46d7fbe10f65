package com.ca.endevor.model.ui;

import com.ca.endevor.model.Project;

import java.util.Iterator;

/**
 * Invisible root of the project tree and of the element map tree.
 */
public class RootTreeNode extends EndevorTreeNode
{
	public RootTreeNode()
	{
		super();
	}

	@Override
	public String getNodeName()
	{
		return "Root"; //$NON-NLS-1$
	}

	/**
	 * Removes the node of the given project. Project names are unique, so the node is matched by
	 * project name, which also finds a node left by an earlier project object of that name.
	 */
	public void removeChild(Project project)
	{
		for (Iterator<IEndevorTreeNode> it = getChildren().iterator(); it.hasNext();)
		{
			IEndevorTreeNode node = it.next();
			if (node instanceof ProjectTreeNode)
			{
				Project p = ((ProjectTreeNode) node).getProject();
				if (p == project || (p != null && p.getName() != null && p.getName().equals(project.getName())))
				{
					it.remove();
				}
			}
		}
	}
}

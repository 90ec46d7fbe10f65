package com.ca.endevor.ui.views.sorting;

import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.LocalProjectTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Sorts the nodes of the Endevor trees: environments in map order, stages by stage number, local
 * files after the location hierarchy and all other nodes by their label.
 */
public class ElementTreeSorter extends ViewerComparator {

	@Override
	public int category(final Object element) {
		// The local files node sits beside the systems of a project and is shown after them.
		if (element instanceof LocalProjectTreeNode) {
			return 1;
		}
		return 0;
	}

	@Override
	public int compare(final Viewer viewer, final Object e1, final Object e2) {
		// Environments keep the order of the mapped locations of their connection.
		if (e1 instanceof EnvironmentTreeNode && e2 instanceof EnvironmentTreeNode) {
			return Integer.compare(((EnvironmentTreeNode) e1).getEnvironmentSequenceNumber(),
					((EnvironmentTreeNode) e2).getEnvironmentSequenceNumber());
		}
		if (e1 instanceof StageTreeNode && e2 instanceof StageTreeNode) {
			return ((StageTreeNode) e1).getNodeName().compareTo(((StageTreeNode) e2).getNodeName());
		}
		return super.compare(viewer, e1, e2);
	}
}

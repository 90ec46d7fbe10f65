package com.ca.endevor.ui.views.sorting;

import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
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
		int cat1 = category(e1);
		int cat2 = category(e2);
		if (cat1 != cat2) {
			return cat1 - cat2;
		}
		// Node names, since the decorating label provider of the views is no ILabelProvider the
		// base class could ask.
		if (e1 instanceof IEndevorTreeNode && e2 instanceof IEndevorTreeNode) {
			return getComparator().compare(((IEndevorTreeNode) e1).getNodeName(),
					((IEndevorTreeNode) e2).getNodeName());
		}
		return super.compare(viewer, e1, e2);
	}
}

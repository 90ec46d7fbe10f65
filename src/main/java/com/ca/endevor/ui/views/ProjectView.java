package com.ca.endevor.ui.views;

import com.ca.endevor.model.IProject;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.ui.views.providers.EndevorDecoratingLabelProvider;
import com.ca.endevor.ui.views.providers.EndevorMapLabelProvider;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;
import com.ca.endevor.ui.views.sorting.ElementTreeSorter;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * The project tree: the project nodes of ProjectController with their location, stages and
 * elements and their local files, shown through ProjectTreeViewContentProvider. Properties of a
 * project node (File > Properties) open ProjectNodePropertyPage.
 */
public class ProjectView extends ViewPart {

	private TreeViewer treeViewer = null;

	@Override
	public void createPartControl(final Composite parent) {
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.setContentProvider(new ProjectTreeViewContentProvider());
		treeViewer.setLabelProvider(new EndevorDecoratingLabelProvider(new EndevorMapLabelProvider()));
		treeViewer.setUseHashlookup(true);
		treeViewer.setComparator(new ElementTreeSorter());
		ViewWidgets.registerContextMenu(getSite(), treeViewer);
		treeViewer.setInput(ProjectController.getInstance().fetchRootNode());
		// The tree of a project is built when its map arrives, so the maps of the projects made or
		// restored before this view are fetched now (as the Element view's initial input does).
		for (IProject project : ProjectController.getInstance().getProjectList()) {
			ProjectTreeViewContentProvider.refresh(project, false);
		}
	}

	@Override
	public void setFocus() {
		treeViewer.getControl().setFocus();
	}
}

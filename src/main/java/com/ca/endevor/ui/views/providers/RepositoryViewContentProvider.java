package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.RepositoryTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

/**
 * Content of the repository view: one node per connection of the RepositoryController (the
 * viewer input), below it the systems, subsystems, environments and stages of the connection.
 */
public class RepositoryViewContentProvider implements ITreeContentProvider {

	/**
	 * The viewer of the open repository view; refresh(String) works on it.
	 */
	private static TreeViewer viewer = null;

	@Override
	public Object[] getElements(final Object inputElement) {
		List<RepositoryTreeNode> nodes = new ArrayList<RepositoryTreeNode>();
		if (inputElement instanceof RepositoryController) {
			RepositoryController controller = (RepositoryController) inputElement;
			for (Connection conn : controller.getConnections()) {
				RepositoryTreeNode node = controller.fetchRepositoryNode(conn.getConnectionName());
				if (node != null) {
					nodes.add(node);
				}
			}
		}
		return nodes.toArray();
	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		if (parentElement instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) parentElement).getChildren().toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(final Object element) {
		if (element instanceof RepositoryTreeNode) {
			return RepositoryController.getInstance();
		}
		if (element instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) element).getParent();
		}
		return null;
	}

	/**
	 * A connection without inventory (restored, not loaded yet) can be opened; opening it loads
	 * the inventory.
	 */
	@Override
	public boolean hasChildren(final Object element) {
		if (element instanceof RepositoryTreeNode) {
			RepositoryTreeNode node = (RepositoryTreeNode) element;
			return node.hasChildren() || node.getConnection().isEmpty();
		}
		if (element instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) element).hasChildren();
		}
		return false;
	}

	@Override
	public void inputChanged(final Viewer parViewer, final Object oldInput, final Object newInput) {
		viewer = (TreeViewer) parViewer;
	}

	@Override
	public void dispose() {
		viewer = null;
	}

	/**
	 * Refreshes the repository view, which picks up new and changed connections, and expands the
	 * node of the given connection once it has an inventory. Runs later on the UI thread and does
	 * nothing while no repository view is open.
	 * 
	 * @param connectionName
	 *            name of the connection
	 */
	public static void refresh(final String connectionName) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				TreeViewer treeViewer = viewer;
				if (treeViewer == null || treeViewer.getControl().isDisposed()) {
					return;
				}
				treeViewer.refresh();
				RepositoryTreeNode node = RepositoryController.getInstance().fetchRepositoryNode(connectionName);
				if (node != null && node.hasChildren()) {
					treeViewer.setExpandedState(node, true);
				}
			}
		});
	}
}

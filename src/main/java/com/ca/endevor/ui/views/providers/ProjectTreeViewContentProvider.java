/*
 * Feeds a JFace tree viewer from IEndevorTreeNode objects and keeps the displayed tree in step
 * with model changes. On construction it listens for property changes on the project controller,
 * the current project, the plugin job manager and the "map" property of each existing project, and
 * dispose removes the same registrations. inputChanged stores the viewer, and propertyChange then
 * refreshes it or hands it to the controller, so inputChanged must run before any event arrives.
 * The static refresh methods schedule a background ProjectRetrieveJob for a project unless a
 * matching job is already found.
 */
package com.ca.endevor.ui.views.providers;

import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.ProjectRetrieveJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProcessIndicationElement;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.RootTreeNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * The Class ProjectTreeViewContentProvider is a TREE version of a content
 * provider, which takes all fetched data and provides it to a tree viewer
 */
public class ProjectTreeViewContentProvider implements ITreeContentProvider,
		PropertyChangeListener {
	/**
	 * Local Logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(
			ProjectTreeViewContentProvider.class);

	/**
	 * The local holder to TreeViewer which uses this provider.
	 */
	private TreeViewer viewer = null;

	/**
	 * Default constructor which registers viewer as listener of data change
	 * events to ensure synchronization of data and its UI representation.
	 */
	public ProjectTreeViewContentProvider() {
		// Global listeners cover project additions and removals, processing indication and refresh
		// requests.
		ProjectController.getInstance().addPropertyChangeListener(this);
		CurrentProject.getInstance().addPropertyChangeListener(this);
		EndevorPluginJobManager.getInstance().addPropertyChangeListener(this);

		// Only projects present at this moment get a "map" listener here; projects added later get
		// one when their "Project" event reaches propertyChange.
		Iterator<IProject> iter = ProjectController.getInstance().getIterator();
		while (iter.hasNext()) {
			// The cast assumes every IProject from the controller is a Project.
			Project p = (Project) iter.next();
			p.addPropertyChangeListener("map", this); //$NON-NLS-1$
		}
	}

	@Override
	public Object[] getChildren(final Object parentElement) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getChildren(parentElement) - start"); //$NON-NLS-1$
		}
		// Any parent that is not a tree node yields null rather than an empty array.
		if (parentElement instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) parentElement).getChildren().toArray();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("getChildren(parentElement) - end"); //$NON-NLS-1$
		}
		return null;
	}

	@Override
	public Object getParent(final Object element) {
		if (element instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(final Object element) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("hasChildren(Element) - start"); //$NON-NLS-1$
		}
		boolean children = false;
		// The answer comes from the node itself, not from counting getChildren.
		if (element instanceof IEndevorTreeNode) {
			IEndevorTreeNode ele = (IEndevorTreeNode) element;
			children = ele.hasChildren();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("getChildren(parentElement) - end " //$NON-NLS-1$
						+ ele.getNodeName().toString() + " " + children); //$NON-NLS-1$
			}
			return children;
		}
		return false;
	}

	@Override
	public Object[] getElements(final Object inputElement) {
		// The input must be an IEndevorTreeNode; any other input fails the cast.
		return ((IEndevorTreeNode) inputElement)
				.getChildren().toArray();
	}

	@Override
	public void dispose() {
		ProjectController.getInstance().removePropertyChangeListener(this);
		CurrentProject.getInstance().removePropertyChangeListener(this);
		EndevorPluginJobManager.getInstance().removePropertyChangeListener(this);
		// Detaches the "map" listener from projects held by the controller now, covering both
		// those registered in the constructor and those added later.
		Iterator<IProject> iter = ProjectController.getInstance().getIterator();
		while (iter.hasNext()) {
			((Project) iter.next()).removePropertyChangeListener("map", this); //$NON-NLS-1$
		}
	}

	@Override
	public void inputChanged(final Viewer parViewer, final Object oldInput,
			final Object newInput) {
		// The root names are used only for logging and stay empty when an input or its name is
		// null.
		RootTreeNode oldRoot = (RootTreeNode) oldInput;
		RootTreeNode newRoot = (RootTreeNode) newInput;
		String oldName = ""; //$NON-NLS-1$
		String newName = ""; //$NON-NLS-1$
		if (oldRoot != null && oldRoot.getNodeName() != null) {
			oldName = oldRoot.getNodeName().toString();
		}
		if (newRoot != null && newRoot.getNodeName() != null) {
			newName = newRoot.getNodeName().toString();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("inputChanged() - start " + oldName + "to " + newName); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Kept so that later property events can refresh this viewer.
		this.viewer = (TreeViewer) parViewer;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("inputChanged() - end "); //$NON-NLS-1$
		}
	}

	@Override
	public synchronized void propertyChange(final PropertyChangeEvent event) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("propertyChange(Event) - start " + event.toString()); //$NON-NLS-1$
		}
		// For "map", the new value is the changed project; its entry stage nodes are fetched
		// before the whole tree is redrawn.
		if (event.getPropertyName().equals("map")) { //$NON-NLS-1$
			Project prj = (Project) event.getNewValue();
			if (prj != null) {
				prj.fetchEntryStageNodes();
			}
			this.viewer.refresh();
		} else if (event.getPropertyName().equals("Project")) { //$NON-NLS-1$
			// A replaced or removed project loses its listener and is taken off the root node, and
			// a new project gains one, so its later map changes refresh the tree.
			if (event.getOldValue() != null) {
				Project prj = (Project) event.getOldValue();
				prj.removePropertyChangeListener("map", this); //$NON-NLS-1$
				ProjectController.getInstance().fetchRootNode().removeChild(prj);
			}
			if (event.getNewValue() != null) {
				Project prj = (Project) event.getNewValue();
				prj.addPropertyChangeListener("map", this); //$NON-NLS-1$
			}
			this.viewer.refresh();
		} else if (event.getPropertyName().equals("processing")) { //$NON-NLS-1$
			// For "processing", the node to mark is passed with the viewer to the controller's
			// indication logic.
			IProcessIndicationElement node
				= (IProcessIndicationElement) event.getNewValue();
			ProjectController.getInstance().startIndicationOnElement(this.viewer,
					node);
		} else if (event.getPropertyName().equals("path")) { //$NON-NLS-1$
			this.viewer.refresh();
		}
		// A separate check from the chain above, so "projectName" and "refresh" events each cause
		// one refresh.
		if (event.getPropertyName().equals("projectName") //$NON-NLS-1$
				|| event.getPropertyName().equals("refresh")) { //$NON-NLS-1$
			this.viewer.refresh();
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("propertyChange(Event) - end"); //$NON-NLS-1$
		}
	}

	/**
	 * Refresh data content for project.
	 * @param projectName - name of Project to be refreshed
	 * @param forceInitialRetrieve - whether the retrieval should be forced
	 */
	public static void refresh(final String projectName,
			final boolean forceInitialRetrieve) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("refresh(project =" //$NON-NLS-1$
					+ projectName.toString() + ") - start"); //$NON-NLS-1$
		}
		// Resolves the name through the controller, then delegates to the IProject overload.
		IProject prj = ProjectController.getInstance().getProject(projectName);
		refresh(prj, forceInitialRetrieve);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("refresh(project =" //$NON-NLS-1$
					+ projectName.toString() + ") - end"); //$NON-NLS-1$
		}

	}

	/**
	 * Refresh data content for project, unless a retrieve job for it is
	 * already running.
	 * @param prj - Project to be refreshed
	 * @param forceInitialRetrieve - whether the retrieval should be forced
	 */
	public static void refresh(final IProject prj,
			final boolean forceInitialRetrieve) {
		Project project = (Project) prj;
		// The family key joins a fixed prefix with the project name, so for project X it is
		// "ProjectMapRetrieveJobX"; an empty result means no job matches that key.
		Job[] runningJobs = Job.getJobManager().find(
				"ProjectMapRetrieveJob" + prj.getName()); //$NON-NLS-1$

		if (runningJobs.length == 0) {
			Job retrieveJob = new ProjectRetrieveJob(project,
					forceInitialRetrieve);
			// Marks the retrieval as a background job rather than one started by the user.
			retrieveJob.setUser(false);
			// Scheduling goes through the plugin job manager, which this provider also listens to.
			EndevorPluginJobManager.getInstance().schedule(retrieveJob);
		}
	}
}

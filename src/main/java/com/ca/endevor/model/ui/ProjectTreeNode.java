package com.ca.endevor.model.ui;

import com.ca.endevor.model.IProcessIndicationElement;
import com.ca.endevor.model.Project;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Node of one project. Below it the location hierarchy (system, subsystem, environment, stages
 * with their elements) and the node of the local files.
 */
public class ProjectTreeNode extends EndevorTreeNode implements IAdaptable, IProcessIndicationElement
{
	private final Project project;

	public ProjectTreeNode(Project project)
	{
		super();
		this.project = project;
	}

	public Project getProject()
	{
		return this.project;
	}

	/**
	 * @return the project name
	 */
	@Override
	public String getNodeName()
	{
		return this.project.getName();
	}

	/**
	 * The node of a project stands only for that project object.
	 */
	@Override
	protected boolean isSameNode(IEndevorTreeNode node)
	{
		return node instanceof ProjectTreeNode && ((ProjectTreeNode) node).project == this.project;
	}

	@Override
	public int hashCode()
	{
		return java.lang.System.identityHashCode(this.project);
	}

	/**
	 * @return true while a map retrieve job of the project is queued or running
	 */
	@Override
	public boolean isProcessing()
	{
		return Job.getJobManager().find("ProjectMapRetrieveJob" + this.project.getName()).length > 0; //$NON-NLS-1$
	}

	@Override
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter.isInstance(this))
		{
			return adapter.cast(this);
		}
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}

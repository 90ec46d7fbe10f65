package com.ca.endevor.model.ui;

import com.ca.endevor.model.entities.Stage;

/**
 * Node of a stage, below an environment node. Stage nodes are named by their stage number.
 */
public class StageTreeNode extends EndevorTreeNode
{
	private final LocationDescriptor location;

	public StageTreeNode(LocationDescriptor location)
	{
		super();
		this.location = location;
	}

	public LocationDescriptor getLocation()
	{
		return this.location;
	}

	/**
	 * @return the stage sequence number, e.g. "1", or null when the location has no stage
	 */
	public String getStageNumber()
	{
		Stage stage = this.location.getStage();
		return stage == null ? null : stage.getSequenceNumberAsString();
	}

	/**
	 * @return the stage number, "" when the location has no stage
	 */
	@Override
	public String getNodeName()
	{
		String number = getStageNumber();
		return number == null ? "" : number; //$NON-NLS-1$
	}

	/**
	 * An element node already held takes the element of the given node, so it shows the latest
	 * element data.
	 */
	@Override
	public IEndevorTreeNode setChild(IEndevorTreeNode child)
	{
		IEndevorTreeNode kept = super.setChild(child);
		if (kept != child && kept instanceof ElementTreeNode && child instanceof ElementTreeNode)
		{
			((ElementTreeNode) kept).setElement(((ElementTreeNode) child).getElement());
		}
		return kept;
	}

	/**
	 * Removes all child nodes.
	 */
	public void resetChildren()
	{
		getChildren().clear();
	}

	/**
	 * Below a project node this is the project's entry stage; elsewhere the entry stage of the
	 * stage's environment.
	 */
	public boolean isEntry()
	{
		Stage stage = this.location.getStage();
		if (stage == null)
		{
			return false;
		}
		for (IEndevorTreeNode node = getParent(); node != null; node = node.getParent())
		{
			if (node instanceof ProjectTreeNode)
			{
				return stage.getSequenceNumberAsString().equals(((ProjectTreeNode) node).getProject().getEntryStage());
			}
		}
		if (stage.getEnvironment() == null)
		{
			return false;
		}
		Stage entry = stage.getEnvironment().findEntryStage();
		return entry != null && entry.getSequenceNumber() == stage.getSequenceNumber();
	}
}

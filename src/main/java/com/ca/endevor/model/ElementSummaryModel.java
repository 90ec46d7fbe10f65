package com.ca.endevor.model;

import com.ca.endevor.model.entities.ElementChangeLvl;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedList;

import org.eclipse.swt.widgets.Display;

/**
 * The change levels last listed (element or component summary), shown by the summary view.
 * Listeners get the event "summary" (source = this model) on the UI thread.
 */
public enum ElementSummaryModel
{
	INSTANCE;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private LinkedList<ElementChangeLvl> summary = null;

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.removePropertyChangeListener(listener);
	}

	/**
	 * @return the change levels, or null before the first listing
	 */
	public LinkedList<ElementChangeLvl> getSummary()
	{
		return this.summary;
	}

	/**
	 * Replaces the change levels and announces "summary" later on the UI thread.
	 */
	public void setSummary(LinkedList<ElementChangeLvl> parSummary)
	{
		this.summary = parSummary;
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				ElementSummaryModel.this.pcs.firePropertyChange("summary", null, ElementSummaryModel.this.summary); //$NON-NLS-1$
			}
		});
	}
}

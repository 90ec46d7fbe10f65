package com.ca.endevor.model;

import com.ca.endevor.model.entities.Element;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * The components last listed and the element they belong to, shown by the component view.
 * Listeners get the event "component" (source = this model) on the UI thread.
 */
public enum ComponentModel
{
	INSTANCE;

	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	private ArrayList<Component> components = new ArrayList<Component>();
	private Element componentSource = null;

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.removePropertyChangeListener(listener);
	}

	public ArrayList<Component> getComponents()
	{
		return this.components;
	}

	/**
	 * @return the element whose components are held, or null
	 */
	public Element getComponentSource()
	{
		return this.componentSource;
	}

	/**
	 * Replaces the components and their element and announces "component" later on the UI thread.
	 */
	public void setComponents(List<Component> parComponents, Element source)
	{
		this.components = parComponents == null ? new ArrayList<Component>() : new ArrayList<Component>(parComponents);
		this.componentSource = source;
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				ComponentModel.this.pcs.firePropertyChange("component", null, ComponentModel.this.components); //$NON-NLS-1$
			}
		});
	}
}

package com.ca.endevor.model;

import com.ca.endevor.core.IStorableInMemento;

import org.eclipse.ui.IMemento;

/**
 * The configuration (datasource) of a connection on the server. It is stored as the attribute
 * "configuration" of the connection's memento, which is where Connection.loadFromMemento finds
 * the key of its configuration field and reads it back from.
 */
public class Configuration implements IStorableInMemento
{
	private static final String KEY = "configuration"; //$NON-NLS-1$

	private String name = null;

	public Configuration()
	{
		super();
	}

	/**
	 * @return the configuration (datasource) name
	 */
	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public void saveToMemento(IMemento memento)
	{
		if (this.name != null)
		{
			memento.putString(KEY, this.name);
		}
	}

	@Override
	public void loadFromMemento(IMemento memento)
	{
		if (memento != null)
		{
			this.name = memento.getString(KEY);
		}
	}
}

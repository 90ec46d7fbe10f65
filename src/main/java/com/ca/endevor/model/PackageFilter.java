package com.ca.endevor.model;

import com.ca.endevor.core.IStorableInMemento;

import org.eclipse.ui.IMemento;

/**
 * Filter of the package list of a connection, sent with the package query: status (comma
 * separated, e.g. "INEDIT,APPROVED"), type (S/E), enterprise (A/E/X), promotion (A/P/X) and age
 * in days. Stored as the child "PackageFilter" of the connection's memento.
 */
public class PackageFilter implements IStorableInMemento
{
	private static final String CHILD = "PackageFilter"; //$NON-NLS-1$
	private static final String STATUS = "status"; //$NON-NLS-1$
	private static final String TYPE = "type"; //$NON-NLS-1$
	private static final String ENTERPRISE = "enterprise"; //$NON-NLS-1$
	private static final String PROMOTION = "promotion"; //$NON-NLS-1$
	private static final String OLDER_THAN = "olderThan"; //$NON-NLS-1$

	private String status = null;
	private String type = null;
	private String enterprise = null;
	private String promotion = null;
	private String olderThan = null;

	public PackageFilter()
	{
		super();
	}

	/**
	 * @return true when at least one filter value is set
	 */
	public boolean isFilterSet()
	{
		return isSet(this.status) || isSet(this.type) || isSet(this.enterprise) || isSet(this.promotion)
				|| isSet(this.olderThan);
	}

	private static boolean isSet(String value)
	{
		return value != null && !value.trim().isEmpty();
	}

	public String getStatus()
	{
		return this.status;
	}

	public String getType()
	{
		return this.type;
	}

	public String getEnterprise()
	{
		return this.enterprise;
	}

	public String getPromotion()
	{
		return this.promotion;
	}

	public String getOlderThan()
	{
		return this.olderThan;
	}

	/**
	 * Writes the set values into a new "PackageFilter" child of the given memento.
	 */
	@Override
	public void saveToMemento(IMemento memento)
	{
		IMemento child = memento.createChild(CHILD);
		put(child, STATUS, this.status);
		put(child, TYPE, this.type);
		put(child, ENTERPRISE, this.enterprise);
		put(child, PROMOTION, this.promotion);
		put(child, OLDER_THAN, this.olderThan);
	}

	private static void put(IMemento memento, String key, String value)
	{
		if (value != null)
		{
			memento.putString(key, value);
		}
	}

	/**
	 * Reads the values from the given "PackageFilter" memento.
	 */
	@Override
	public void loadFromMemento(IMemento memento)
	{
		if (memento == null)
		{
			return;
		}
		this.status = memento.getString(STATUS);
		this.type = memento.getString(TYPE);
		this.enterprise = memento.getString(ENTERPRISE);
		this.promotion = memento.getString(PROMOTION);
		this.olderThan = memento.getString(OLDER_THAN);
	}
}

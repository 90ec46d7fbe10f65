package com.ca.endevor.model;

import com.ca.endevor.annotations.SaveToMemento;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.System;
import com.ca.endevor.model.ui.LocationDescriptor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Settings every project has: name, CCID, element and type patterns, the location filter flag
 * and the location (environment, system, subsystem and, for a search, stage). Fields marked
 * SaveToMemento are written to endevor.xml by Project.saveToMemento; the location is written as
 * its environment, system and subsystem names.
 */
public abstract class BaseProject
{
	private static final String ASTERISK = "*"; //$NON-NLS-1$

	@SaveToMemento
	protected String name = null;
	@SaveToMemento
	protected String ccid = ""; //$NON-NLS-1$
	/**
	 * Element name pattern.
	 */
	@SaveToMemento
	protected String element = ASTERISK;
	/**
	 * Type name pattern.
	 */
	@SaveToMemento
	protected String type = ASTERISK;
	/**
	 * "true" when the project shows all map elements rather than only those at its location.
	 */
	@SaveToMemento
	protected String projctLocnFilter = Boolean.FALSE.toString();
	@SaveToMemento
	protected LocationDescriptor locationDescriptor = null;

	protected PropertyChangeSupport pcs = null;

	/**
	 * Set by setSearchLocation: the project holds search results.
	 */
	protected boolean searchProject = false;
	/**
	 * Stage filter of a search project as given, e.g. "1" or "*".
	 */
	protected String searchStage = null;

	protected BaseProject()
	{
		super();
		this.pcs = new PropertyChangeSupport(this);
	}

	/**
	 * @return the connection of the project, or null
	 */
	public abstract Connection getConnectionObject();

	/**
	 * @return the entry stage number of the project, e.g. "1"
	 */
	public abstract String getEntryStage();

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the CCID, "" when none is set
	 */
	public String getCCID()
	{
		return this.ccid == null ? "" : this.ccid; //$NON-NLS-1$
	}

	public void setCCID(String parCCID)
	{
		this.ccid = parCCID;
	}

	public boolean isSearchProject()
	{
		return this.searchProject;
	}

	public LocationDescriptor getLocationDescriptor()
	{
		return this.locationDescriptor;
	}

	public void setLocationDescriptor(LocationDescriptor locationDescriptor)
	{
		this.locationDescriptor = locationDescriptor;
	}

	public Environment getEnvironment()
	{
		return this.locationDescriptor == null ? null : this.locationDescriptor.getEnvironment();
	}

	public System getSystem()
	{
		return this.locationDescriptor == null ? null : this.locationDescriptor.getSystem();
	}

	public SubSystem getSubsystem()
	{
		return this.locationDescriptor == null ? null : this.locationDescriptor.getSubsystem();
	}

	/**
	 * @return the environment name, "" when there is none
	 */
	public String getEnvironmentName()
	{
		Environment env = getEnvironment();
		return env == null ? "" : nonNull(env.getName()); //$NON-NLS-1$
	}

	/**
	 * @return the system name, "" when there is none
	 */
	public String getSystemName()
	{
		System sys = getSystem();
		return sys == null ? "" : nonNull(sys.getName()); //$NON-NLS-1$
	}

	/**
	 * @return the subsystem name, "" when there is none
	 */
	public String getSubsystemName()
	{
		SubSystem subsys = getSubsystem();
		return subsys == null ? "" : nonNull(subsys.getName()); //$NON-NLS-1$
	}

	/**
	 * The stage number of the location; without a stage in the location it is the stage filter of
	 * a search project, otherwise the entry stage.
	 */
	public String getStageNum()
	{
		if (this.locationDescriptor != null && this.locationDescriptor.getStage() != null)
		{
			return this.locationDescriptor.getStage().getSequenceNumberAsString();
		}
		if (this.searchProject)
		{
			return this.searchStage;
		}
		return getEntryStage();
	}

	public boolean isProjctLocnFilter()
	{
		return Boolean.parseBoolean(this.projctLocnFilter);
	}

	/**
	 * @return "true" or "false"
	 */
	public String getProjctLocnFilter()
	{
		return this.projctLocnFilter;
	}

	public void setProjctLocnFilter(String projctLocnFilter)
	{
		this.projctLocnFilter = projctLocnFilter;
	}

	/**
	 * @return the element name pattern
	 */
	public String getElement()
	{
		return this.element;
	}

	public void setElement(String element)
	{
		this.element = element;
	}

	/**
	 * @return the type name pattern
	 */
	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * Makes this a search project over the given location filters ("*" = any). The stage filter
	 * (may be null) is resolved to a stage of the connection by its number; a stage that cannot be
	 * resolved leaves the stage open.
	 */
	public void setSearchLocation(String envFilter, String systemFilter, String subsystemFilter, String stageFilter)
	{
		this.searchProject = true;
		this.searchStage = stageFilter == null || stageFilter.isEmpty() ? ASTERISK : stageFilter;
		this.locationDescriptor = new LocationDescriptor(new Environment(envFilter), new System(systemFilter),
				new SubSystem(subsystemFilter), findStage(envFilter, this.searchStage));
	}

	/**
	 * @return a stage of the connection with the given number, in the given environment or, for
	 *         "*", in any environment; null when there is none
	 */
	private Stage findStage(String envFilter, String stageFilter)
	{
		Connection conn = getConnectionObject();
		if (conn == null || !stageFilter.matches("\\d+")) //$NON-NLS-1$
		{
			return null;
		}
		int number = Integer.parseInt(stageFilter);
		for (Environment env : conn.getEnvList())
		{
			if (ASTERISK.equals(envFilter) || env.getName().equals(envFilter))
			{
				Stage stage = env.findStage(number);
				if (stage != null)
				{
					return stage;
				}
			}
		}
		return null;
	}

	private static String nonNull(String value)
	{
		return value == null ? "" : value; //$NON-NLS-1$
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.pcs.removePropertyChangeListener(propertyName, listener);
	}
}

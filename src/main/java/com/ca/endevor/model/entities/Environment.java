package com.ca.endevor.model.entities;

import com.ca.endevor.model.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An environment of a connection with its stages (in load order) and systems.
 */
public class Environment
{
	private final String name;
	private final Connection connection;
	private final List<Stage> stages = new ArrayList<Stage>();
	private final List<System> systems = new ArrayList<System>();

	/**
	 * An environment known only by name, e.g. restored from the memento.
	 *
	 * @param name
	 *            environment name, may be null
	 */
	public Environment(String name)
	{
		this(name, null);
	}

	public Environment(String name, Connection connection)
	{
		this.name = name;
		this.connection = connection;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the owning connection, null for an environment known only by name
	 */
	public Connection getConnection()
	{
		return this.connection;
	}

	/**
	 * @return the system with this name, or null
	 */
	public System findSystem(String sysName)
	{
		for (System system : this.systems)
		{
			if (Objects.equals(system.getName(), sysName))
			{
				return system;
			}
		}
		return null;
	}

	public void addSystem(System system)
	{
		this.systems.add(system);
	}

	/**
	 * @return the stage with this sequence number, or null
	 */
	public Stage findStage(int sequenceNumber)
	{
		for (Stage stage : this.stages)
		{
			if (stage.getSequenceNumber() == sequenceNumber)
			{
				return stage;
			}
		}
		return null;
	}

	public void addStage(Stage stage)
	{
		this.stages.add(stage);
	}

	/**
	 * @return the stage marked as entry stage, else the stage with the lowest sequence number; null
	 *         when the environment has no stages
	 */
	public Stage findEntryStage()
	{
		Stage entry = null;
		for (Stage stage : this.stages)
		{
			if (stage.isEntry())
			{
				return stage;
			}
			if (entry == null || stage.getSequenceNumber() < entry.getSequenceNumber())
			{
				entry = stage;
			}
		}
		return entry;
	}
}

package com.ca.endevor.model.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A system of an environment with its subsystems, and its types and processor groups once they
 * have been fetched. Types and processor groups are fetched for the whole system (all stages).
 */
public class System
{
	private final String name;
	private Environment environment;
	private final List<SubSystem> subsystems = new ArrayList<SubSystem>();
	private List<Type> types = new ArrayList<Type>();
	private boolean typesLoaded = false;
	private List<ProcessorGroup> processorGroups = new ArrayList<ProcessorGroup>();
	private boolean procGroupsLoaded = false;

	/**
	 * @param name
	 *            system name, may be null
	 */
	public System(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the owning environment, null when not set
	 */
	public Environment getEnvironment()
	{
		return this.environment;
	}

	/**
	 * Sets the owning environment.
	 */
	public void updateEnvironment(Environment env)
	{
		this.environment = env;
	}

	/**
	 * @return the first subsystem with this name, or null
	 */
	public SubSystem findSubSystem(String subSysName)
	{
		for (SubSystem subsys : this.subsystems)
		{
			if (Objects.equals(subsys.getName(), subSysName))
			{
				return subsys;
			}
		}
		return null;
	}

	/**
	 * Adds a subsystem; the system holds one per stage the subsystem is defined in.
	 */
	public void addSubSystem(SubSystem subsys)
	{
		this.subsystems.add(subsys);
	}

	public boolean areTypesLoaded()
	{
		return this.typesLoaded;
	}

	/**
	 * Replaces the types of this system. A null list (nothing fetched) leaves them unloaded. The
	 * processor groups already loaded are handed to the new types.
	 */
	public void loadTypes(List<Type> typeList)
	{
		if (typeList == null)
		{
			return;
		}
		this.types = new ArrayList<Type>();
		for (Type type : typeList)
		{
			addType(type);
		}
		this.typesLoaded = true;
	}

	/**
	 * @return all types of all stages (the live list)
	 */
	public List<Type> getAllTypes()
	{
		return this.types;
	}

	public List<Type> getTypesForStage(int stageNum)
	{
		List<Type> result = new ArrayList<Type>();
		for (Type type : this.types)
		{
			if (type.getStageNumber() == stageNum)
			{
				result.add(type);
			}
		}
		return result;
	}

	/**
	 * @return the type with this name in the given stage, or null
	 */
	public Type getType(String typeName, int stageNum)
	{
		for (Type type : this.types)
		{
			if (type.getStageNumber() == stageNum && Objects.equals(type.getName(), typeName))
			{
				return type;
			}
		}
		return null;
	}

	/**
	 * Adds a type to this system. It gets its processor groups when they are already loaded.
	 */
	public void addType(Type type)
	{
		type.setSystem(this);
		this.types.add(type);
		if (this.procGroupsLoaded)
		{
			assignProcessorGroups(type);
		}
	}

	public boolean areProcGroupsLoaded()
	{
		return this.procGroupsLoaded;
	}

	/**
	 * Stores the processor groups of this system and gives every type the groups of its type name
	 * and stage. A null list (nothing fetched) leaves them unloaded.
	 */
	public void loadProcessorGroups(List<ProcessorGroup> groups)
	{
		if (groups == null)
		{
			return;
		}
		this.processorGroups = new ArrayList<ProcessorGroup>(groups);
		this.procGroupsLoaded = true;
		for (Type type : this.types)
		{
			assignProcessorGroups(type);
		}
	}

	private void assignProcessorGroups(Type type)
	{
		List<ProcessorGroup> groups = new ArrayList<ProcessorGroup>();
		for (ProcessorGroup group : this.processorGroups)
		{
			if (group.belongsTo(type))
			{
				groups.add(group);
			}
		}
		type.setProcessorGroups(groups);
	}

	/**
	 * @return the system name
	 */
	@Override
	public String toString()
	{
		return String.valueOf(this.name);
	}
}

package com.ca.endevor.model.ui;

import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.System;

import java.util.Objects;

/**
 * A location in the repository: environment, system, subsystem and stage. Any part may be null.
 */
public class LocationDescriptor
{
	private final Environment environment;
	private final System system;
	private final SubSystem subsystem;
	private final Stage stage;

	public LocationDescriptor(Environment environment, System system, SubSystem subsystem, Stage stage)
	{
		this.environment = environment;
		this.system = system;
		this.subsystem = subsystem;
		this.stage = stage;
	}

	public Environment getEnvironment()
	{
		return this.environment;
	}

	public System getSystem()
	{
		return this.system;
	}

	public SubSystem getSubsystem()
	{
		return this.subsystem;
	}

	public Stage getStage()
	{
		return this.stage;
	}

	/**
	 * Compares all four parts.
	 */
	public boolean isSameLocation(LocationDescriptor other)
	{
		return isSameLocation(other, true, true, true, true);
	}

	/**
	 * Compares the selected parts by name, the stage by its sequence number. A part that is null
	 * on both sides counts as the same.
	 *
	 * @param other
	 *            location to compare with
	 * @param env
	 *            compare the environments
	 * @param sys
	 *            compare the systems
	 * @param subsys
	 *            compare the subsystems
	 * @param stg
	 *            compare the stages
	 * @return true when every selected part matches
	 */
	public boolean isSameLocation(LocationDescriptor other, boolean env, boolean sys, boolean subsys, boolean stg)
	{
		if (other == null)
		{
			return false;
		}
		if (env && !Objects.equals(nameOf(this.environment), nameOf(other.environment)))
		{
			return false;
		}
		if (sys && !Objects.equals(nameOf(this.system), nameOf(other.system)))
		{
			return false;
		}
		if (subsys && !Objects.equals(nameOf(this.subsystem), nameOf(other.subsystem)))
		{
			return false;
		}
		if (stg && !Objects.equals(numberOf(this.stage), numberOf(other.stage)))
		{
			return false;
		}
		return true;
	}

	private static String nameOf(Environment e)
	{
		return e == null ? null : e.getName();
	}

	private static String nameOf(System s)
	{
		return s == null ? null : s.getName();
	}

	private static String nameOf(SubSystem s)
	{
		return s == null ? null : s.getName();
	}

	private static String numberOf(Stage s)
	{
		return s == null ? null : s.getSequenceNumberAsString();
	}
}

package com.ca.endevor.model.entities;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;

import java.util.Objects;

/**
 * Common part of an element and of one change level of an element: name, type, location and
 * owning project. The location entities are those of the project's connection; parts the
 * connection does not hold are created from their names.
 */
public abstract class BaseElement extends EndevorModelEntity
{
	protected String name;
	protected String typeName;
	protected Project project;
	protected Environment environment;
	protected System system;
	protected SubSystem subsystem;
	protected Stage stage;

	protected BaseElement(String name, String typeName, Project project)
	{
		super();
		this.name = name;
		this.typeName = typeName;
		this.project = project;
	}

	/**
	 * Sets the location from its names, looked up on the project's connection.
	 *
	 * @param stageNum
	 *            stage sequence number, e.g. "1"
	 */
	protected void setLocation(String envName, String sysName, String subsysName, String stageNum)
	{
		Connection conn = this.project == null ? null : this.project.getConnectionObject();
		Environment env = conn == null ? null : conn.findEnvironment(envName);
		if (env == null)
		{
			env = new Environment(envName);
		}
		System sys = env.findSystem(sysName);
		if (sys == null)
		{
			sys = new System(sysName);
			sys.updateEnvironment(env);
		}
		SubSystem sub = sys.findSubSystem(subsysName);
		if (sub == null)
		{
			sub = new SubSystem(subsysName);
			sub.setSystem(sys);
		}
		int number = Stage.parseNumber(stageNum);
		Stage stg = env.findStage(number);
		if (stg == null)
		{
			stg = new Stage(env, number);
		}
		this.environment = env;
		this.system = sys;
		this.subsystem = sub;
		this.stage = stg;
	}

	public String getName()
	{
		return this.name;
	}

	public String getTypeName()
	{
		return this.typeName;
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
	 * @return the owning project, may be null
	 */
	public Project getProject()
	{
		return this.project;
	}

	/**
	 * @return the user the element is signed out to, "" when nobody (never null)
	 */
	public abstract String getSignout();

	/**
	 * @return version and level, e.g. "0102"
	 */
	public abstract String getVvll();

	/**
	 * @return date and time of the last level
	 */
	public abstract String getElmLastLLDate();

	/**
	 * @return the version part of getVvll(), e.g. "01"; null when the level is not known
	 */
	public String getVersion()
	{
		String vvll = getVvll();
		return vvll == null || vvll.length() < 4 ? null : vvll.substring(0, 2);
	}

	/**
	 * @return the level part of getVvll(), e.g. "02"; null when the level is not known
	 */
	public String getLevel()
	{
		String vvll = getVvll();
		return vvll == null || vvll.length() < 4 ? null : vvll.substring(2, 4);
	}

	/**
	 * Same class, name, type and location (environment, system, subsystem by name, stage by
	 * number).
	 */
	@Override
	public boolean isSameEndevorEntity(EndevorModelEntity entity)
	{
		if (entity == this)
		{
			return true;
		}
		if (entity == null || entity.getClass() != getClass())
		{
			return false;
		}
		BaseElement other = (BaseElement) entity;
		return Objects.equals(this.name, other.name) && Objects.equals(this.typeName, other.typeName)
				&& Objects.equals(nameOf(this.environment), nameOf(other.environment))
				&& Objects.equals(this.system == null ? null : this.system.getName(),
						other.system == null ? null : other.system.getName())
				&& Objects.equals(this.subsystem == null ? null : this.subsystem.getName(),
						other.subsystem == null ? null : other.subsystem.getName())
				&& Objects.equals(this.stage == null ? null : this.stage.getSequenceNumberAsString(),
						other.stage == null ? null : other.stage.getSequenceNumberAsString());
	}

	private static String nameOf(Environment env)
	{
		return env == null ? null : env.getName();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof EndevorModelEntity && isSameEndevorEntity((EndevorModelEntity) obj);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.name, this.typeName, nameOf(this.environment),
				this.stage == null ? null : this.stage.getSequenceNumberAsString());
	}
}

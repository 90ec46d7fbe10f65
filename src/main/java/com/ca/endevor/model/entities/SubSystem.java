package com.ca.endevor.model.entities;

import com.ca.endevor.model.Connection;
import com.ca.endevor.service.beans.SubSystemJsonBean;

/**
 * A subsystem of a system, as defined in one stage.
 */
public class SubSystem
{
	private final String name;
	private final SubSystemJsonBean bean;
	private System system;
	private Stage stage;

	/**
	 * A subsystem known only by name, e.g. restored from the memento.
	 *
	 * @param name
	 *            subsystem name, may be null
	 */
	public SubSystem(String name)
	{
		this.name = name;
		this.bean = null;
	}

	/**
	 * @param bean
	 *            subsystem as listed by the repository
	 */
	public SubSystem(SubSystemJsonBean bean)
	{
		this.name = bean.getSbsName();
		this.bean = bean;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * @return the bean as listed by the repository, null for a subsystem known only by name
	 */
	public SubSystemJsonBean getBean()
	{
		return this.bean;
	}

	/**
	 * @return the owning system, null until set
	 */
	public System getSystem()
	{
		return this.system;
	}

	void setSystem(System system)
	{
		this.system = system;
	}

	/**
	 * @return the stage the subsystem is defined in, null until updateAllInfo found it
	 */
	public Stage getStage()
	{
		return this.stage;
	}

	/**
	 * Looks up the owning system on the connection by the environment and system names of the
	 * bean.
	 */
	public void updateSystem(Connection connection)
	{
		if (this.bean != null)
		{
			Environment env = connection.findEnvironment(this.bean.getEnvName());
			this.system = env == null ? null : env.findSystem(this.bean.getSysName());
		}
	}

	/**
	 * Completes the links once all subsystems are attached: the owning system, when not yet set,
	 * and the stage the subsystem is defined in.
	 */
	public void updateAllInfo(Connection connection)
	{
		if (this.bean == null)
		{
			return;
		}
		if (this.system == null)
		{
			updateSystem(connection);
		}
		Environment env = connection.findEnvironment(this.bean.getEnvName());
		this.stage = env == null ? null : env.findStage(Stage.parseNumber(this.bean.getStgSeqNum()));
	}
}

package com.ca.endevor.model.entities;

import com.ca.endevor.model.Connection;
import com.ca.endevor.service.beans.TypeJsonBean;

import java.util.ArrayList;
import java.util.List;

/**
 * An element type of a system in one stage, with its processor groups once they are loaded.
 */
public class Type
{
	private final TypeJsonBean bean;
	private final int stageNumber;
	private System system;
	private List<ProcessorGroup> processorGroups = new ArrayList<ProcessorGroup>();
	private boolean procGroupsLoaded = false;

	/**
	 * @param bean
	 *            type as listed by the repository
	 */
	public Type(TypeJsonBean bean)
	{
		this.bean = bean;
		this.stageNumber = Stage.parseNumber(bean.getStgSeqNum());
	}

	/**
	 * A type known only by its name and location, for a type the repository did not list. Its
	 * bean has an empty file extension. The system is looked up on the connection; the type is not
	 * added to it.
	 */
	public Type(String typeName, String envName, String sysName, String stageNum, Connection connection)
	{
		this.bean = new TypeJsonBean();
		this.bean.setTypeName(typeName);
		this.bean.setEnvName(envName);
		this.bean.setSysName(sysName);
		this.bean.setStgSeqNum(stageNum);
		this.bean.setFileExt(""); //$NON-NLS-1$
		this.stageNumber = Stage.parseNumber(stageNum);
		Environment env = connection == null ? null : connection.findEnvironment(envName);
		this.system = env == null ? null : env.findSystem(sysName);
	}

	public String getName()
	{
		return this.bean.getTypeName();
	}

	public TypeJsonBean getBean()
	{
		return this.bean;
	}

	int getStageNumber()
	{
		return this.stageNumber;
	}

	/**
	 * @return the owning system
	 */
	public System getSystem()
	{
		return this.system;
	}

	void setSystem(System system)
	{
		this.system = system;
	}

	public boolean areProcGroupsLoaded()
	{
		return this.procGroupsLoaded;
	}

	/**
	 * @return the processor groups of the type (empty until loaded)
	 */
	public List<ProcessorGroup> getProcessorGroups()
	{
		return this.processorGroups;
	}

	void setProcessorGroups(List<ProcessorGroup> groups)
	{
		this.processorGroups = groups;
		this.procGroupsLoaded = true;
	}
}

package com.ca.endevor.model.entities;

import com.ca.endevor.service.beans.ProcessorGroupJsonBean;

import java.util.Objects;

/**
 * A processor group of a type.
 */
public class ProcessorGroup
{
	private final ProcessorGroupJsonBean bean;

	/**
	 * @param bean
	 *            processor group as listed by the repository
	 */
	public ProcessorGroup(ProcessorGroupJsonBean bean)
	{
		this.bean = bean;
	}

	public String getName()
	{
		return this.bean.getProcGrpName();
	}

	public ProcessorGroupJsonBean getBean()
	{
		return this.bean;
	}

	/**
	 * @return true when the group is defined for the type's name and stage (any stage when the
	 *         bean names none)
	 */
	boolean belongsTo(Type type)
	{
		if (!Objects.equals(this.bean.getTypeName(), type.getName()))
		{
			return false;
		}
		return this.bean.getStgSeqNum() == null
				|| Stage.parseNumber(this.bean.getStgSeqNum()) == type.getStageNumber();
	}
}

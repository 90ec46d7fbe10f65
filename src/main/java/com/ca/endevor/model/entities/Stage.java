package com.ca.endevor.model.entities;

import com.ca.endevor.model.Connection;
import com.ca.endevor.service.beans.StageJsonBean;

/**
 * A stage of an environment. Stages are addressed by their sequence number (1 or 2): the REST
 * paths take it as stage number and the type lookups of the connection parse the stage they are
 * given as a number, so the stage is also named by it. The stage name of the repository is in the
 * bean.
 */
public class Stage
{
	private final StageJsonBean bean;
	private final int sequenceNumber;
	private Environment environment;

	/**
	 * @param bean
	 *            stage as listed by the repository
	 */
	public Stage(StageJsonBean bean)
	{
		this.bean = bean;
		this.sequenceNumber = parseNumber(bean.getStgSeqNum());
	}

	/**
	 * A stage known only by its environment and number, e.g. for an element found outside the
	 * inventory of the connection.
	 */
	Stage(Environment environment, int sequenceNumber)
	{
		this.bean = null;
		this.sequenceNumber = sequenceNumber;
		this.environment = environment;
	}

	/**
	 * @return the bean as listed by the repository, null for a stage known only by number
	 */
	public StageJsonBean getBean()
	{
		return this.bean;
	}

	/**
	 * @return the stage sequence number as a string, e.g. "1"
	 */
	public String getName()
	{
		return getSequenceNumberAsString();
	}

	public int getSequenceNumber()
	{
		return this.sequenceNumber;
	}

	public String getSequenceNumberAsString()
	{
		return Integer.toString(this.sequenceNumber);
	}

	/**
	 * @return the environment of the stage, null until updateEnvironment found it
	 */
	public Environment getEnvironment()
	{
		return this.environment;
	}

	/**
	 * Looks up the environment of the stage on the connection.
	 */
	public void updateEnvironment(Connection connection)
	{
		if (this.bean != null)
		{
			this.environment = connection.findEnvironment(this.bean.getEnvName());
		}
	}

	/**
	 * @return true when the repository marks this stage as the entry stage of its environment
	 */
	public boolean isEntry()
	{
		return this.bean != null && "Y".equalsIgnoreCase(this.bean.getEntryStg()); //$NON-NLS-1$
	}

	/**
	 * @return the number in the given text, 0 when there is none
	 */
	static int parseNumber(String text)
	{
		try
		{
			return Integer.parseInt(text.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}
}

package com.ca.endevor.model;

import com.ca.endevor.service.beans.PackageJsonBean;

/**
 * One package of a connection as shown in the package view.
 */
public class PackageViewElement implements IProcessIndicationElement
{
	private final Connection connection;
	private final PackageJsonBean bean;
	private volatile boolean processing = false;

	public PackageViewElement(Connection connection, PackageJsonBean bean)
	{
		this.connection = connection;
		this.bean = bean;
	}

	public Connection getConnection()
	{
		return this.connection;
	}

	/**
	 * @return the package as listed by the server (all its columns)
	 */
	public PackageJsonBean getBean()
	{
		return this.bean;
	}

	/**
	 * @return the package id
	 */
	public String getName()
	{
		return this.bean.getPkgId();
	}

	public String getDescription()
	{
		return this.bean.getDescription();
	}

	/**
	 * @return the package status, e.g. "INEDIT"; never null
	 */
	public String getStatus()
	{
		return this.bean.getStatus() == null ? "" : this.bean.getStatus(); //$NON-NLS-1$
	}

	@Override
	public boolean isProcessing()
	{
		return this.processing;
	}

	public void setProcessing(boolean processing)
	{
		this.processing = processing;
	}
}

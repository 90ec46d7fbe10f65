package com.ca.endevor.model.entities;

import com.ca.endevor.model.Component;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.service.beans.ElementJsonBean;

import java.util.List;
import java.util.Objects;

/**
 * An element at one location of the repository, as listed by the repository.
 */
public class Element extends BaseElement
{
	private final ElementJsonBean bean;
	private Type type;
	private List<Component> components;

	/**
	 * An element known only by name and type. It is placed at the project's location in the
	 * project's entry stage; its bean holds only the names.
	 */
	public Element(String name, String typeName, Project project)
	{
		super(name, typeName, project);
		this.bean = new ElementJsonBean();
		this.bean.setElmName(name);
		this.bean.setTypeName(typeName);
		if (project != null && project.getLocationDescriptor() != null)
		{
			this.bean.setEnvName(project.getEnvironmentName());
			this.bean.setSysName(project.getSystemName());
			this.bean.setSbsName(project.getSubsystemName());
			this.bean.setStgSeqNum(project.getEntryStage());
		}
		setLocation(this.bean.getEnvName(), this.bean.getSysName(), this.bean.getSbsName(), this.bean.getStgSeqNum());
	}

	/**
	 * @param bean
	 *            element as listed by the repository
	 * @param project
	 *            project the element was listed for
	 */
	public Element(ElementJsonBean bean, Project project)
	{
		super(bean.getElmName(), bean.getTypeName(), project);
		this.bean = bean;
		setLocation(bean.getEnvName(), bean.getSysName(), bean.getSbsName(), bean.getStgSeqNum());
	}

	public ElementJsonBean getBean()
	{
		return this.bean;
	}

	public void setProject(Project project)
	{
		this.project = project;
	}

	public LocationDescriptor getLocation()
	{
		return new LocationDescriptor(this.environment, this.system, this.subsystem, this.stage);
	}

	/**
	 * @return the type of the element: the one the system has loaded for the element's stage, else
	 *         a type known only by name
	 */
	public Type getType()
	{
		if (this.system != null && this.system.areTypesLoaded())
		{
			Type loaded = this.system.getType(this.typeName, this.stage.getSequenceNumber());
			if (loaded != null)
			{
				return loaded;
			}
		}
		if (this.type == null)
		{
			this.type = new Type(this.typeName, this.environment.getName(), this.system.getName(),
					this.stage.getSequenceNumberAsString(), this.project == null ? null : this.project.getConnectionObject());
		}
		return this.type;
	}

	/**
	 * Name and type match; the stage is compared by the callers.
	 */
	public boolean hasSameFullName(String elementName, String elementTypeName)
	{
		return Objects.equals(this.name, elementName) && Objects.equals(this.typeName, elementTypeName);
	}

	/**
	 * Name and type match those of the given element; the stage is compared by the callers.
	 */
	public boolean hasSameFullName(Element element)
	{
		return hasSameFullName(element.getName(), element.getTypeName());
	}

	/**
	 * @return location, type and name, e.g. "DEV/1/FINANCE/ACCTPAY/COBOL/PAYROLL1"
	 */
	public String getFullName()
	{
		return this.environment.getName() + "/" + this.stage.getSequenceNumberAsString() + "/" //$NON-NLS-1$ //$NON-NLS-2$
				+ this.system.getName() + "/" + this.subsystem.getName() + "/" + this.typeName + "/" + this.name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return true when the repository holds a component list for the element, or one has been
	 *         read for it
	 */
	public boolean isUsingComponents()
	{
		return (this.components != null && !this.components.isEmpty()) || "Y".equalsIgnoreCase(this.bean.getComponents()); //$NON-NLS-1$
	}

	/**
	 * @param components
	 *            components read for the element, null to clear them
	 */
	public void setComponents(List<Component> components)
	{
		this.components = components;
	}

	@Override
	public String getSignout()
	{
		return this.bean.getSignoutId() == null ? "" : this.bean.getSignoutId().trim(); //$NON-NLS-1$
	}

	@Override
	public String getVvll()
	{
		return this.bean.getElmVVLL();
	}

	@Override
	public String getElmLastLLDate()
	{
		return this.bean.getElmLastLLDate();
	}
}

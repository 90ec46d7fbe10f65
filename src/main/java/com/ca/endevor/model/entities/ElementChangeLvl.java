package com.ca.endevor.model.entities;

import com.ca.endevor.model.Project;
import com.ca.endevor.service.beans.ElementChangeLvlJsonBean;

import java.util.Objects;

/**
 * One change level of an element, or of the component list of an element, from a summary of
 * levels.
 */
public class ElementChangeLvl extends BaseElement
{
	private final ElementChangeLvlJsonBean bean;
	private final boolean component;

	/**
	 * @param bean
	 *            change level as listed by the repository
	 * @param component
	 *            true for a level of the element's component list
	 * @param project
	 *            project the summary was listed for
	 */
	public ElementChangeLvl(ElementChangeLvlJsonBean bean, boolean component, Project project)
	{
		super(bean.getElmName(), bean.getTypeName(), project);
		this.bean = bean;
		this.component = component;
		setLocation(bean.getEnvName(), bean.getSysName(), bean.getSbsName(), bean.getStgSeqNum());
	}

	public ElementChangeLvlJsonBean getBean()
	{
		return this.bean;
	}

	/**
	 * @return true when this is a level of the element's component list
	 */
	public boolean isComponent()
	{
		return this.component;
	}

	/**
	 * A change level is not signed out.
	 */
	@Override
	public String getSignout()
	{
		return ""; //$NON-NLS-1$
	}

	@Override
	public String getVvll()
	{
		return this.bean.getVvll();
	}

	/**
	 * @return date and time of the level, e.g. "2024-01-10 10:15"
	 */
	@Override
	public String getElmLastLLDate()
	{
		String date = this.bean.getDate();
		String time = this.bean.getTime();
		if (time == null || time.isEmpty())
		{
			return date;
		}
		return date == null ? time : date + " " + time; //$NON-NLS-1$
	}

	/**
	 * Levels also differ by their version and level and by being a component level.
	 */
	@Override
	public boolean isSameEndevorEntity(EndevorModelEntity entity)
	{
		return super.isSameEndevorEntity(entity) && Objects.equals(getVvll(), ((ElementChangeLvl) entity).getVvll())
				&& this.component == ((ElementChangeLvl) entity).component;
	}
}

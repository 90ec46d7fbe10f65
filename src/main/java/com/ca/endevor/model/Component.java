package com.ca.endevor.model;

import com.ca.endevor.model.entities.EndevorModelEntity;

/**
 * One input or output component of an element, read from the component list: the step, DD,
 * volume and data set of its step, and the member with its change level and Endevor location.
 */
public class Component extends EndevorModelEntity
{
	private final String step;
	private final String dd;
	private final String vol;
	private final String dsn;
	/**
	 * 1 = input component, 2 = output component.
	 */
	private Integer componentType;
	private String changelevel;
	private String member;
	/**
	 * Version and level, e.g. "0102".
	 */
	private String vvll;
	private String date;
	private String time;
	private String system;
	private String subsystem;
	private String element;
	private String type;
	private String stg;
	private String ste;
	private String env;
	private String ld;

	/**
	 * @param step
	 *            step name
	 * @param dd
	 *            DD name
	 * @param vol
	 *            volume
	 * @param dsn
	 *            data set of the member
	 */
	public Component(String step, String dd, String vol, String dsn)
	{
		super();
		this.step = step;
		this.dd = dd;
		this.vol = vol;
		this.dsn = dsn;
	}

	public Integer getComponentType()
	{
		return this.componentType;
	}

	public void setComponentType(Integer componentType)
	{
		this.componentType = componentType;
	}

	public void setChangelevel(String changelevel)
	{
		this.changelevel = changelevel;
	}

	public String getMember()
	{
		return this.member;
	}

	public void setMember(String member)
	{
		this.member = member;
	}

	public void setVvll(String vvll)
	{
		this.vvll = vvll;
	}

	/**
	 * @return the version, the first two digits of the version-level, or null
	 */
	public String getVersion()
	{
		return this.vvll != null && this.vvll.length() == 4 ? this.vvll.substring(0, 2) : null;
	}

	/**
	 * @return the level, the last two digits of the version-level, or null
	 */
	public String getLevel()
	{
		return this.vvll != null && this.vvll.length() == 4 ? this.vvll.substring(2) : null;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getSystem()
	{
		return this.system;
	}

	public void setSystem(String system)
	{
		this.system = system;
	}

	public String getSubsystem()
	{
		return this.subsystem;
	}

	public void setSubsystem(String subsystem)
	{
		this.subsystem = subsystem;
	}

	public String getElement()
	{
		return this.element;
	}

	public void setElement(String element)
	{
		this.element = element;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * @return the stage as the component list gives it
	 */
	public String getStg()
	{
		return this.stg;
	}

	public void setStg(String stg)
	{
		this.stg = stg;
	}

	public void setSte(String ste)
	{
		this.ste = ste;
	}

	public String getEnv()
	{
		return this.env;
	}

	public void setEnv(String env)
	{
		this.env = env;
	}

	public void setLd(String ld)
	{
		this.ld = ld;
	}

	public String getDsn()
	{
		return this.dsn;
	}

	@Override
	public String toString()
	{
		return "Component [type=" + this.componentType + ", step=" + this.step + ", dd=" + this.dd + ", vol=" + this.vol //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ ", dsn=" + this.dsn + ", changelevel=" + this.changelevel + ", member=" + this.member + ", vvll=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ this.vvll + ", date=" + this.date + ", time=" + this.time + ", system=" + this.system //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ", subsystem=" + this.subsystem + ", element=" + this.element + ", type=" + this.type + ", stg=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ this.stg + ", ste=" + this.ste + ", env=" + this.env + ", ld=" + this.ld + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

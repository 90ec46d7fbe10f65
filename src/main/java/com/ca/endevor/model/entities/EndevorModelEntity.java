package com.ca.endevor.model.entities;

/**
 * Base of the repository objects (connections, elements, change levels, components) that the
 * element commands act on.
 */
public abstract class EndevorModelEntity
{
	protected EndevorModelEntity()
	{
		super();
	}

	/**
	 * @return true when the entity stands for a name pattern rather than for one object
	 */
	public boolean isGeneric()
	{
		return false;
	}

	/**
	 * Takes over the data of the given entity. The base holds no data.
	 *
	 * @param entity
	 *            entity to copy from
	 */
	public void copyEntity(EndevorModelEntity entity)
	{
	}

	/**
	 * @param entity
	 *            entity to compare with
	 * @return true when both stand for the same repository object; by default only the same
	 *         instance does
	 */
	public boolean isSameEndevorEntity(EndevorModelEntity entity)
	{
		return entity == this;
	}
}

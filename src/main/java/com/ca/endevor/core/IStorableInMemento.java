package com.ca.endevor.core;

import org.eclipse.ui.IMemento;

/**
 * An object that can store its state in a memento and restore it from one.
 */
public interface IStorableInMemento
{
	/**
	 * Writes the state into the given parent memento.
	 *
	 * @param memento
	 *            parent memento
	 */
	void saveToMemento(IMemento memento);

	/**
	 * Reads the state from the given memento.
	 *
	 * @param memento
	 *            memento to read, may be null
	 */
	void loadFromMemento(IMemento memento);
}

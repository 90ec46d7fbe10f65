package com.ca.endevor.model.ui;

import org.eclipse.core.resources.IFile;

/**
 * A tree node that stands for an element file.
 */
public interface IElementTreeNode
{
	/**
	 * @return the linked local file, or null
	 */
	IFile getLocalFile();
}

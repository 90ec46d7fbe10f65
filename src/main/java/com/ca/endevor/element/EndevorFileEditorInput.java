package com.ca.endevor.element;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Editor input for a local file that belongs to an Endevor element.
 */
public class EndevorFileEditorInput extends FileEditorInput {

	public EndevorFileEditorInput(IFile file) {
		super(file);
	}
}

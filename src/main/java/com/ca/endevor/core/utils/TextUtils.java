package com.ca.endevor.core.utils;

import com.ca.endevor.model.ProjectController;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;

/**
 * Text helpers and the validators of user input. A validator returns "" for valid input,
 * otherwise the message to show. The last flag of the validators tells whether the value is a
 * project setting (property page) or the value of an action (wizards and dialogs); it only
 * changes the wording.
 */
public final class TextUtils {

	/** Longest CCID accepted. */
	private static final int CCID_MAX_LENGTH = 12;

	/** Longest comment or description accepted. */
	private static final int COMMENT_MAX_LENGTH = 40;

	private TextUtils() {
		// static helpers only
	}

	/**
	 * Removes the suffix once from the end of the text: ("C:\\TEMP\\", "\\") gives "C:\\TEMP".
	 * A text that does not end with it is returned unchanged.
	 */
	public static String stripIfEndsWith(String text, String suffix) {
		if (text != null && suffix != null && !suffix.isEmpty() && text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/**
	 * Checks a new project name (trimmed): it must be a valid workspace project name and, when
	 * checkExisting is set, no other project may have it (ignoring case). The current name itself
	 * is always accepted.
	 */
	public static String validateProjectName(String name, String currentName, boolean checkExisting) {
		String newName = (name == null) ? "" : name.trim(); //$NON-NLS-1$
		if (newName.isEmpty()) {
			return "Enter a project name."; //$NON-NLS-1$
		}
		IStatus status = ResourcesPlugin.getWorkspace().validateName(newName, IResource.PROJECT);
		if (!status.isOK()) {
			return status.getMessage();
		}
		if (checkExisting && !newName.equalsIgnoreCase(currentName)
				&& ProjectController.getInstance().contains(newName)) {
			return "A project named " + newName + " already exists."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Checks a CCID: at most 12 characters, and not blank when required.
	 */
	public static String validateCCID(String ccid, boolean required, boolean isProject) {
		String text = (ccid == null) ? "" : ccid; //$NON-NLS-1$
		if (required && text.trim().isEmpty()) {
			return isProject ? "Enter a default CCID for the project." : "Enter a CCID."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (text.length() > CCID_MAX_LENGTH) {
			return "A CCID can have at most " + CCID_MAX_LENGTH + " characters."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * Checks a comment (a description for a project): at most 40 characters, and not blank when
	 * required.
	 */
	public static String validateComment(String comment, boolean required, boolean isProject) {
		String text = (comment == null) ? "" : comment; //$NON-NLS-1$
		String what = isProject ? "description" : "comment"; //$NON-NLS-1$ //$NON-NLS-2$
		if (required && text.trim().isEmpty()) {
			return "Enter a " + what + "."; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (text.length() > COMMENT_MAX_LENGTH) {
			return "A " + what + " can have at most " + COMMENT_MAX_LENGTH + " characters."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return ""; //$NON-NLS-1$
	}
}

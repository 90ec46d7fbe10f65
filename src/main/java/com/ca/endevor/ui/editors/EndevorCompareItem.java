package com.ca.endevor.ui.editors;

import com.ca.endevor.ui.UIPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.compare.IEditableContent;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;

/**
 * One side of the element compare: the text of a file on disk, shown under a display name.
 */
public class EndevorCompareItem implements ITypedElement, IStreamContentAccessor, IEditableContent {

	private final String name;
	private final File file;

	/**
	 * @param parName
	 *            the name shown for this side, e.g. "Local"
	 * @param path
	 *            file system path of the text
	 */
	public EndevorCompareItem(final String parName, final String path) {
		this.name = parName;
		this.file = new File(path);
	}

	/**
	 * @return the file holding the text of this side
	 */
	public File getFile() {
		return this.file;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	/**
	 * Element files are always compared as plain text, whatever their extension.
	 */
	@Override
	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	@Override
	public InputStream getContents() throws CoreException {
		try {
			return new BufferedInputStream(new FileInputStream(this.file));
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, UIPlugin.PLUGIN_ID, e.getMessage(), e));
		}
	}

	/**
	 * The compare configuration decides which side may be edited.
	 */
	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * Writes the edited text back to the file.
	 */
	@Override
	public void setContent(final byte[] newContent) {
		try (OutputStream out = new FileOutputStream(this.file)) {
			out.write(newContent);
		} catch (IOException e) {
			UIPlugin.logError(e);
		}
	}

	@Override
	public ITypedElement replace(final ITypedElement dest, final ITypedElement src) {
		return dest;
	}
}

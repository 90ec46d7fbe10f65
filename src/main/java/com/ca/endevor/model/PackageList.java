package com.ca.endevor.model;

import com.ca.endevor.model.scl.SCLStatement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The packages of a connection as last listed by the server, and the package SCL files of the
 * connection: "<package>.scl" in the connection's folder of the ".endevorpackages" project.
 */
public class PackageList
{
	/**
	 * Extension of the package SCL files.
	 */
	public static final String SCL_EXTENSION = ".scl"; //$NON-NLS-1$

	private final Connection connection;
	private ArrayList<PackageViewElement> packages = new ArrayList<PackageViewElement>();

	public PackageList(Connection connection)
	{
		this.connection = connection;
	}

	/**
	 * @return the packages of the last listing (the live list)
	 */
	public ArrayList<PackageViewElement> getPackages()
	{
		return this.packages;
	}

	/**
	 * Replaces the packages after a new listing.
	 */
	void setPackages(ArrayList<PackageViewElement> packages)
	{
		this.packages = packages;
	}

	/**
	 * @return the index in getPackages() of the package with this id (ignoring case), or -1
	 */
	public int findPackage(String packageName)
	{
		if (packageName == null || packageName.isEmpty() || this.packages == null)
		{
			return -1;
		}
		for (int i = 0; i < this.packages.size(); i++)
		{
			if (packageName.equalsIgnoreCase(this.packages.get(i).getName()))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the file of that name in the connection's package folder (may not exist yet)
	 */
	public IFile getSCLFile(String packageSCLFileName)
	{
		return this.connection.getPackagePath().getFile(packageSCLFileName);
	}

	/**
	 * Writes an SCL statement into the SCL file of the package, after the statements already in
	 * it or in their place.
	 *
	 * @param packageName
	 *            package id
	 * @param scl
	 *            statement to write
	 * @param append
	 *            true to add to the file, false to overwrite it
	 * @throws IOException
	 *             when no package is given or the file cannot be written
	 */
	public void writeToPackage(String packageName, SCLStatement scl, boolean append) throws IOException
	{
		if (packageName == null || packageName.trim().isEmpty())
		{
			throw new IOException(Messages.PackageList_NoPackage);
		}
		IFile file = getSCLFile(packageName.trim() + SCL_EXTENSION);
		InputStream content = new ByteArrayInputStream(scl.getSCL().getBytes(StandardCharsets.UTF_8));
		try
		{
			if (!file.exists())
			{
				file.create(content, IResource.FORCE, null);
			}
			else if (append)
			{
				file.appendContents(content, IResource.FORCE | IResource.KEEP_HISTORY, null);
			}
			else
			{
				file.setContents(content, IResource.FORCE | IResource.KEEP_HISTORY, null);
			}
		}
		catch (CoreException e)
		{
			throw new IOException(Messages.bind(Messages.PackageList_WriteFailed, file.getFullPath()), e);
		}
	}
}

package com.ca.endevor.model;

import com.ca.endevor.model.RepositoryController.ServiceException;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.beans.PackageJsonBean;
import com.ca.endevor.ui.UIPlugin;

import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Lists the packages of a connection and tells the package view about them. Events, fired on the
 * UI thread: "packages" (new value: the connection, the table input), "updatePackages" (new value:
 * the PackageViewElement[] to relabel), "processing" (new value: a package being refreshed) and
 * "refresh" (the package files changed).
 */
public final class PackageViewController extends AbstractProcessingSupport
{
	private static PackageViewController instance = null;

	/**
	 * The connection whose packages the view was last given.
	 */
	private Connection shownConnection = null;

	private PackageViewController()
	{
		super();
	}

	public static synchronized PackageViewController getInstance()
	{
		if (instance == null)
		{
			instance = new PackageViewController();
		}
		return instance;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.pcs.removePropertyChangeListener(listener);
	}

	/**
	 * Loads the frames of icons/refresh.gif and their display times (hundredths of a second in the
	 * GIF, milliseconds here).
	 */
	@Override
	protected void loadResourceArrays()
	{
		try
		{
			URL refreshURL = new URL(UIPlugin.getDefault().getBundle().getEntry("/"), "icons/refresh.gif"); //$NON-NLS-1$ //$NON-NLS-2$
			ImageData[] imageDataArray = new ImageLoader().load(refreshURL.openStream());
			Image[] images = new Image[imageDataArray.length];
			int[] delays = new int[imageDataArray.length];
			for (int i = 0; i < imageDataArray.length; i++)
			{
				images[i] = new Image(Display.getDefault(), imageDataArray[i]);
				delays[i] = imageDataArray[i].delayTime * 10;
			}
			this.resourcesArray = images;
			this.delayArray = delays;
			this.numberOfResources = images.length;
		}
		catch (Exception e)
		{
			UIPlugin.logError(e);
		}
	}

	/**
	 * Lists the packages of the connection in a job, with the connection's package filter. While
	 * the list is loading the packages shown are marked as processing. A failure keeps the old
	 * list. Afterwards the projects of the connection drop context packages that are no longer in
	 * edit.
	 *
	 * @param conn
	 *            the connection
	 * @param showInView
	 *            true to make the connection the input of the package view ("packages"); false to
	 *            have the view relabel the packages ("updatePackages")
	 */
	public void refreshPackageList(final Connection conn, final boolean showInView)
	{
		Job job = new Job(Messages.bind(Messages.PackageViewController_RefreshPackages, conn.getConnectionName()))
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				final ArrayList<PackageViewElement> oldPackages = conn.getPackageList().getPackages();
				setProcessing(conn, oldPackages, true);
				try
				{
					ArrayList<PackageViewElement> packages = listPackages(conn, monitor);
					if (packages != null)
					{
						conn.getPackageList().setPackages(packages);
						conn.updateProjectPackages();
					}
				}
				finally
				{
					setProcessing(conn, oldPackages, false);
				}
				final PackageViewElement[] current = conn.getPackageList().getPackages().toArray(new PackageViewElement[0]);
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						if (showInView)
						{
							PackageViewController.this.shownConnection = conn;
							PackageViewController.this.pcs.firePropertyChange("packages", null, conn); //$NON-NLS-1$
						}
						else
						{
							PackageViewController.this.pcs.firePropertyChange("updatePackages", null, current); //$NON-NLS-1$
						}
					}
				});
				return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	/**
	 * @return the packages listed by the server, or null when the list could not be read
	 */
	private ArrayList<PackageViewElement> listPackages(Connection conn, final IProgressMonitor monitor)
	{
		final EndevorServiceRest.DatasourcePackages client = EndevorRestManager.getInstance().packageAPIResource(conn);
		if (client == null)
		{
			return null;
		}
		final PackageFilter filter = conn.isFilteringOptionsSet() ? conn.getPackageFilter() : new PackageFilter();
		try
		{
			ArrayList<PackageViewElement> packages = new ArrayList<PackageViewElement>();
			for (PackageJsonBean bean : RepositoryController.fetchData(conn, Messages.PackageViewController_ListPackages,
					PackageJsonBean.class, () -> client.getAsJson(filter.getStatus(), filter.getType(),
							filter.getEnterprise(), filter.getPromotion(), filter.getOlderThan(), String.class, monitor)))
			{
				packages.add(new PackageViewElement(conn, bean));
			}
			return packages;
		}
		catch (ServiceException e)
		{
			return null;
		}
	}

	/**
	 * Marks the packages; while the view shows this connection each marked package is announced
	 * as "processing".
	 */
	private void setProcessing(final Connection conn, ArrayList<PackageViewElement> packages, boolean processing)
	{
		for (final PackageViewElement pkg : packages)
		{
			pkg.setProcessing(processing);
			if (processing)
			{
				Display.getDefault().asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						if (PackageViewController.this.shownConnection == conn)
						{
							PackageViewController.this.pcs.firePropertyChange("processing", null, pkg); //$NON-NLS-1$
						}
					}
				});
			}
		}
	}

	/**
	 * Refreshes the package view after package files were added or removed; nothing happens while
	 * the view has not been given a connection.
	 */
	public void refreshPackageView()
	{
		Display.getDefault().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				if (PackageViewController.this.shownConnection != null)
				{
					PackageViewController.this.pcs.firePropertyChange("refresh", null, //$NON-NLS-1$
							PackageViewController.this.shownConnection);
				}
			}
		});
	}
}

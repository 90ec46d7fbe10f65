/*
 * Runs under a progress monitor over the selected entities. For each Element it fetches change
 * levels through a blocking ListElementsJob and gathers them into one list. Afterwards it
 * publishes that list to ElementSummaryModel and opens the summary view on the UI thread. Other
 * entities are skipped but still count toward progress. Cancelling the monitor, a job or the
 * continue dialog ends the run without updating the model.
 */
package com.ca.endevor.element;

import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.ListElementsJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.ElementSummaryModel;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

/**
 * Lists the change levels of each selected element (summary type 0) or of its components (summary
 * type 1), puts them together into the ElementSummaryModel and shows the summary view.
 */
public class GetSummary implements IRunnableWithProgress {

	public static final String SUMMARY_VIEW_ID = "com.ca.endevor.ui.views.ElementSummaryView"; //$NON-NLS-1$

	private ArrayList<EndevorModelEntity> entityList;
	private int summaryType;

	/**
	 * @param entityList
	 *            selected entities; only Elements are summarized
	 * @param summaryType
	 *            0 = element change levels, 1 = component change levels
	 */
	public GetSummary(ArrayList<EndevorModelEntity> entityList, int summaryType) {
		this.entityList = entityList;
		this.summaryType = summaryType;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// This counts all entities, not only Elements, so a selection of one element plus another
		// node still gets the continue/cancel dialog.
		final boolean multipleElements = entityList.size() > 1;
		// 1 asks for component change levels; any other value, 0 included, gives the element
		// summary.
		final String dataQuery = summaryType == 1 ? ListElementsJob.COMPONENT_SUMMARY : ListElementsJob.ELEMENT_SUMMARY;
		final LinkedList<ElementChangeLvl> summary = new LinkedList<ElementChangeLvl>();

		monitor.beginTask(Messages.GetSummary_GettingSummary, entityList.size());
		for (EndevorModelEntity entity : entityList) {
			if (monitor.isCanceled()) {
				return;
			}
			if (entity instanceof Element) {
				Element ele = (Element) entity;
				if (ele.getProject() == null) {
					// An element with no project takes the current project, cast to Project,
					// before its job is built.
					ele.setProject((Project) CurrentProject.getInstance().getCurrent());
				}
				monitor.setTaskName(Messages.bind(Messages.GetSummary_GettingSummaryOf, ele.getFullName()));

				ListElementsJob<ElementChangeLvl> job =
						new ListElementsJob<ElementChangeLvl>(ele, false, dataQuery, ElementChangeLvl.class);
				// Waits for the job, so its result and element list are complete when they are
				// read below.
				EndevorPluginJobManager.getInstance().scheduleBlocking(job);
				IStatus result = job.getResult();
				// A null result means the job was cancelled.
				if (result == null) {
					return;
				}
				if (result.getSeverity() == IStatus.ERROR) {
					// With more than one entity the user can skip a failed element and go on, or
					// stop. A single element only shows the error, and its levels are left out.
					if (multipleElements) {
						if (UIPlugin.displayErrorMessageWithContinue(Messages.GetSummary_Summary, ele.getFullName(),
								null) == Window.CANCEL) {
							return;
						}
					} else {
						UIPlugin.displayErrorMessage(Messages.GetSummary_Summary, ele.getFullName(), null);
					}
				} else {
					summary.addAll(job.getElemList());
				}
			}
			monitor.worked(1);
		}

		// This is reached even if every job failed, and the model then gets an empty list.
		ElementSummaryModel.INSTANCE.setSummary(summary);
		// asyncExec hands the opening of the view to the UI thread without waiting for it.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				try {
					UIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.showView(SUMMARY_VIEW_ID);
				} catch (PartInitException e) {
					UIPlugin.logError(e);
				}
			}
		});
	}
}

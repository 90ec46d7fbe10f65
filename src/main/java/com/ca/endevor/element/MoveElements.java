package com.ca.endevor.element;

import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.scl.SCLStatement;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Moves each selected element to the next stage of the map, either directly through the service
 * or by writing move SCL to the context package. status and atLeastOneProcessed carry over from
 * one element to the next.
 */
public class MoveElements implements IRunnableWithProgress {

	private List<EndevorModelEntity> elementList;
	private boolean atLeastOneProcessed = false;
	private int status = 0;
	private IPreferenceStore store;
	private boolean toPackage;
	private ActionOption options;
	private MessageDialogWithToggle messageDialog = null;
	/**
	 * The override-signout-for-all answer, copied into the options built for every later element.
	 */
	private ActionOption.OveSignType oveSignToAll;

	public MoveElements(List<EndevorModelEntity> list, boolean toPackage) {
		this.elementList = list;
		this.toPackage = toPackage;
		store = UIPlugin.getDefault().getPreferenceStore();
		oveSignToAll = ActionOption.OveSignType.NONE;
	}

	@Override
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

		Iterator<EndevorModelEntity> iterator = elementList.iterator();

		monitor.beginTask(Messages.MoveElements_MovingElement, elementList.size());
		while (iterator.hasNext() && !monitor.isCanceled()) {

			final EndevorModelEntity entity = iterator.next();
			if (entity instanceof Element) {

				final Element ele = (Element) entity;

				// If there is a job running on this element right now, wait for it to finish
				final Job job = EndevorPluginJobManager.getInstance().findElementJob(ele);
				if (job != null) {
					monitor.setTaskName(Messages.bind(Messages.MoveElements_WaitingForJob, job.getName()));
					try {
						job.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				monitor.setTaskName(Messages.MoveElements_MovingElement);

				final IProject prj = ele.getProject();
				final boolean multipleElements = elementList.size() > 1;
				final String contextPackage = toPackage ? ((Project) prj).getContextPackage() : ""; //$NON-NLS-1$

				// Options are rebuilt for every element from the project; only the
				// override-for-all answer carries over.
				options = new ActionOption() {
				};
				options.setCcid(prj.getCCID());
				options.setComment(prj.getDescription());
				options.setOverrideSignoutForAll(oveSignToAll);

				if (!toPackage) {
					moveElement(monitor, ele, prj, multipleElements);
				} else {
					moveElementToPackage(ele, prj, contextPackage);
				}

				monitor.worked(1);
			}
		}

		final IProject prj = CurrentProject.getInstance().getCurrent();

		// The project is refreshed only when a direct move went through.
		if (prj != null && atLeastOneProcessed && !toPackage) {
			ProjectTreeViewContentProvider.refresh((Project) prj, false);
		}
	}

	/**
	 * Optionally adds local changes, asks for confirmation and for a signout override, then moves
	 * one element through the service.
	 */
	private void moveElement(final IProgressMonitor monitor, final Element ele, final IProject prj,
		final boolean multipleElements) {

		addLocalChanges(monitor, ele, prj);

		if (store.getBoolean("pref_ao_move_always_open_ao_dialog")) { //$NON-NLS-1$
			confirm(ele);
			if (status != Window.OK) {
				return;
			}
		}

		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				status = UIPlugin.getDefault().determineOverride(ele, multipleElements, options, true);
				if (status == Window.OK) {
					oveSignToAll = options.getOverrideSignoutForAll();
				}
			}
		});
		// 1: the user cancelled the override question, so this element is skipped
		if (status != Window.OK) {
			return;
		}

		monitor.setTaskName(Messages.bind(Messages.MoveElements_MovingElementName, ele.getFullName()));
		final IStatus result = move(ele, (Project) prj, monitor);

		if (result == null) {
			return; // the move was cancelled
		}

		if (result.getSeverity() == IStatus.ERROR) {
			// For a single element errDialogStatus stays CANCEL, so the monitor is cancelled too.
			int errDialogStatus = Window.CANCEL;
			if (multipleElements) {
				errDialogStatus =
					UIPlugin.displayErrorMessageWithContinue(Messages.MoveElements_Move, ele.getFullName(), null);
			} else {
				UIPlugin.displayErrorMessage(Messages.MoveElements_Move, ele.getFullName(), null);
			}
			if (errDialogStatus == Window.CANCEL) {
				monitor.setCanceled(true);
			}
			return;
		}

		atLeastOneProcessed = true;
	}

	/**
	 * Sends the move of one element.
	 * 
	 * @return the status of the move, null when it was cancelled
	 */
	private IStatus move(final Element ele, final Project prj, final IProgressMonitor monitor) {
		final Connection conn = prj.getConnectionObject();
		final EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client =
			EndevorRestManager.getInstance().eleAPIResource(conn,
				ele.getEnvironment().getName(),
				ele.getStage().getSequenceNumberAsString(),
				ele.getSystem().getName(),
				ele.getSubsystem().getName(),
				ele.getTypeName());
		if (client == null) {
			return null;
		}

		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.MoveElements_Move + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ ele.getFullName());
			final String resultJSON = client.element(ele.getName()).moveAsJson(options.getCcid(), options.getComment(),
				options.getOverrideSignoutAsQuery(), null, String.class, monitor);
			if (resultJSON == null) {
				return null;
			}
			response = new ProcessedActionResponse(resultJSON);
			EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.MoveElements_Move, null);
			return new EndevorStatus(IStatus.OK, Messages.MoveElements_Move, Messages.MoveElements_Move, response);
		} catch (WebApplicationException e) {
			final Response errorResponse = e.getResponse();
			String resultJSON = null;
			if (errorResponse.hasEntity()) {
				resultJSON = errorResponse.readEntity(String.class);
			}
			response = new ProcessedActionResponse(resultJSON);
			EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.MoveElements_Move, e);
			return new EndevorStatus(IStatus.ERROR, Messages.MoveElements_Move, Messages.MoveElements_Move, response);
		} catch (ProcessingException e) {
			EndevorRestManager.logResult(conn.getConnectionName(), Messages.MoveElements_Move, e);
			return new EndevorStatus(IStatus.ERROR, Messages.MoveElements_Move, Messages.MoveElements_Move, e);
		}
	}

	/**
	 * When the local copy of the element has changed, adds it first: always, never or after asking,
	 * as the preference says (0 = ask, 1 = always, 2 = never).
	 */
	private void addLocalChanges(final IProgressMonitor monitor, final Element ele, final IProject prj) {
		final Map.Entry<IFile, ListingMapperEntry> entry =
			TempFileManager.getInstance().getHashMapEntry(TempFileManager.PROJECT_FILES, ele, prj);

		if (entry == null || !entry.getValue().getFileStatus().contains(StatusFlag.FILE_CHANGED)) {
			return;
		}

		final int preferenceSelection = store.getInt("pref_ao_move_add_changes_before"); //$NON-NLS-1$
		if (preferenceSelection == 0) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					messageDialog =
						MessageDialogWithToggle.openYesNoQuestion(Display.getDefault().getActiveShell(),
							Messages.MoveElements_LocalChangesTitle,
							Messages.MoveElements_LocalChangesMessage,
							Messages.MoveElements_LocalChangesToggle, false, null, null);
				}
			});

			// With the toggle checked, the answer is stored, so later elements skip the question.
			if (messageDialog.getToggleState()) {
				if (messageDialog.getReturnCode() == IDialogConstants.YES_ID) {
					store.setValue("pref_ao_move_add_changes_before", 1); //$NON-NLS-1$
				}
				if (messageDialog.getReturnCode() == IDialogConstants.NO_ID) {
					store.setValue("pref_ao_move_add_changes_before", 2); //$NON-NLS-1$
				}
			}
		}

		if (preferenceSelection == 0 && messageDialog.getReturnCode() == IDialogConstants.YES_ID
			|| preferenceSelection == 1) {
			final AddElements addElements = new AddElements(null, 2);
			final EndevorStatus tempStatus = addElements.addElement(ele, monitor);
			if (tempStatus == null || tempStatus.getSeverity() == IStatus.ERROR) {
				// The move goes on either way; only a cancel stops the remaining elements.
				final int errDialogStatus =
					UIPlugin.displayErrorMessageWithContinue(Messages.MoveElements_Add, ele.getFullName(), null);
				if (errDialogStatus == Window.CANCEL) {
					monitor.setCanceled(true);
				}
			}
		}
	}

	/**
	 * Asks whether the element is to be moved; status becomes Window.OK or Window.CANCEL.
	 */
	private void confirm(final Element ele) {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				final MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(),
					Messages.MoveElements_ConfirmTitle, null,
					Messages.bind(Messages.MoveElements_ConfirmMessage, ele.getFullName()), MessageDialog.QUESTION,
					new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
				status = dialog.open() == 0 ? Window.OK : Window.CANCEL;
			}
		});
	}

	/**
	 * Writes a MOVE statement for the element into the context package. The confirmation is asked
	 * only until an element has been written; the first element appends or overwrites as the
	 * preference says, every later one appends.
	 */
	private void moveElementToPackage(final Element ele, final IProject prj, final String contextPackage) {
		if (!atLeastOneProcessed && store.getBoolean("pref_ao_move_always_open_ao_dialog")) { //$NON-NLS-1$
			confirm(ele);
			if (status != Window.OK) {
				return;
			}
		}

		final boolean deleteFromElement = store.getBoolean("pref_ao_move_del_from_element"); //$NON-NLS-1$
		final ActionOption moveOptions = options;
		final SCLStatement moveSCL = new SCLStatement(ele, true) {
			@Override
			protected String getAction() {
				return "MOVE"; //$NON-NLS-1$
			}

			@Override
			protected List<String> getOptions() {
				final List<String> sclOptions =
					commonOptions(moveOptions.getCcid(), moveOptions.getComment(), moveOptions.isOverrideSignout());
				if (!deleteFromElement) {
					sclOptions.add("BYPASS ELEMENT DELETE"); //$NON-NLS-1$
				}
				return sclOptions;
			}
		};

		final boolean append = atLeastOneProcessed || store.getBoolean("pref_ao_move_append_to_package"); //$NON-NLS-1$

		// The connection is looked up by the project's connection name.
		final Connection conn = RepositoryController.getInstance().getConnection(prj.getConnection());
		try {
			conn.getPackageList().writeToPackage(contextPackage, moveSCL, append);
		} catch (IOException ex) {
			UIPlugin.logError(ex);
		}
		// Set even when the write failed, so later elements append.
		atLeastOneProcessed = true;
	}

}

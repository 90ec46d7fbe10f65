package com.ca.endevor.commands;

import com.ca.endevor.element.AddElements;
import com.ca.endevor.element.AddProjectElements;
import com.ca.endevor.element.BrowseElement;
import com.ca.endevor.element.CompareElements;
import com.ca.endevor.element.CreateElement;
import com.ca.endevor.element.DeleteElements;
import com.ca.endevor.element.DeleteProjects;
import com.ca.endevor.element.GenerateElements;
import com.ca.endevor.element.GetSummary;
import com.ca.endevor.element.ListComponents;
import com.ca.endevor.element.MoveElements;
import com.ca.endevor.element.RetrieveAndOpenElements;
import com.ca.endevor.element.RevertElements;
import com.ca.endevor.element.SigninElements;
import com.ca.endevor.element.UpdateElementsStatuses;
import com.ca.endevor.element.ViewElements;
import com.ca.endevor.element.ViewListings;
import com.ca.endevor.jobs.ElementRetrieveJob;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Contains all the commands on an element. This class cannot be instantiated.
 */
public class EndevorCommands {

  /**
   * Only static methods; the private constructor blocks instantiation.
   */
  private EndevorCommands() {
  }

  /**
   * Lists listings for backup element in the remote project or lists listings
   * for Endevor object.
   * @param wbp - workbench part
   */
  public static final void listListings(IWorkbenchPart wbp) {

    // Returns silently when the window has no active page.
    IWorkbenchPage activePage = wbp.getSite().getWorkbenchWindow().getActivePage();

    if (null == activePage) {
      return;
    }

    // The part's selection provider is cast to Viewer, so this command requires it to be one.
    Viewer view = (Viewer) wbp.getSite().getSelectionProvider();

    runCommand(new ViewListings(view, activePage), wbp);

  }

  /**
   * Lists components for Endevor element.
   * @param wbp - workbench part
   * @param entityList - selected items from the table view
   */
  public static final void listComponents(IWorkbenchPart wbp, List<EndevorModelEntity> entityList) {

    runCommand(new ListComponents(entityList), wbp);

  }

  /**
   * Gets the summary for Endevor elements.
   * @param wbp - workbench part
   * @param endevorEntityList - selected items from the table view
   * @param summaryType - type of summary to be retrieved
   */
  public static final void listSummary(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> endevorEntityList,
                                       int summaryType) {

    runCommand(new GetSummary(endevorEntityList, summaryType), wbp);

  }

  /**
   * Browse one or more Endevor elements
   *
   * @param wbp - workbench part
   * @param elementList - a collection of elements
   * @param browseType - element browse type
   */
  public static final void browseElement(IWorkbenchPart wbp, List<EndevorModelEntity> elementList, int browseType) {

    runCommand(new BrowseElement(elementList, browseType), wbp);

  }

  /**
   * Retrieves and opens one or more Endevor elements.
   *
   * @param elementList - a collection of elements
   * @param retrieveFlag - retrieve flag
   */
  public static final void retrieveLocal(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> elementList,
                                         int retrieveFlag) {

    // Empty lists return before any progress dialog opens.
    Project eclipseProject = (Project) CurrentProject.getInstance().getCurrent();

    if (elementList.isEmpty()) {
      return;
    }

    runCommand(new RetrieveAndOpenElements(elementList, eclipseProject, retrieveFlag), wbp);

  }

  /**
   * Opens one or more local element files.
   *
   * @param fileList - a collection of local files
   * @param retrieveFlag - retrieve flag
   */
  public static final void openElement(IWorkbenchPart wbp, ArrayList<IFile> fileList, int retrieveFlag) {

    Project eclipseProject = (Project) CurrentProject.getInstance().getCurrent();

    if (fileList.isEmpty()) {
      return;
    }

    runCommand(new RetrieveAndOpenElements(fileList, eclipseProject, retrieveFlag), wbp);

  }

  /**
   * Compares selected file from the project with elements on mainframe
   * corresponding to each file.
   * @param elementList - list of project elements to be compared with
   *          associated elements on the mainframe
   */
  public static final void compareElement(ArrayList<EndevorModelEntity> elementList, IWorkbenchPart wbp) {

    runCommand(new CompareElements(elementList), wbp);

  }

  /**
   * Delete Endevor elements.
   *
   * @param elementList - a collection of elements
   * @param fileList - a collection of local files, may be null
   * @param projectList - a collection of projects, may be null
   * @param toPackage - flag to indicate if the delete should be to a package
   */
  public static final void deleteElements(IWorkbenchPart wbp, List<EndevorModelEntity> elementList,
                                          List<IFile> fileList, List<IProject> projectList, boolean toPackage) {

    // Elements and files are deleted first. runCommand returns only after its runnable finishes,
    // so project deletion is confirmed afterwards, even if the first step failed, because
    // runCommand only logs failures.
    if (elementList.size() > 0 || (fileList != null && fileList.size() > 0)) {
      runCommand(new DeleteElements(elementList, fileList, toPackage), wbp);
    }

    if (projectList != null && projectList.size() > 0) {
      // Projects are deleted only when the user confirms this dialog. Cancelling leaves any
      // element deletions already done in place.
      boolean proceed = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                                                  Messages.ElementActionHandler_DeleteTitle,
                                                  Messages.ElementActionHandler_DeleteMessage);

      if (proceed) {
        runCommand(new DeleteProjects(projectList), wbp);
      }
    }

  }

  /**
   * Generates Endevor elements.
   *
   * @param elementList - list of project elements to be generated
   * @param toPackage - flag to indicate if the generate should be to a package
   *          location
   */
  public static final void generateElement(IWorkbenchPart wbp, List<EndevorModelEntity> elementList,
                                           boolean toPackage) {

    // Generate, move, add-to-project and sign-in skip empty lists. Compare, add, view and revert
    // have no such guard and run their runnable even for an empty list.
    if (elementList.size() <= 0) {
      return;
    }

    runCommand(new GenerateElements(elementList, toPackage), wbp);

  }

  /**
   * Move Endevor elements.
   *
   * @param elementList - a collection of elements
   */
  public static final void moveElements(IWorkbenchPart wbp, List<EndevorModelEntity> elementList, boolean toPackage) {

    if (elementList.size() <= 0) {
      return;
    }

    runCommand(new MoveElements(elementList, toPackage), wbp);
  }

  /**
   * Add the selected element(s) to current project.
   *
   * @param elementList - a collection of elements
   */
  public static final void addToProject(IWorkbenchPart wbp, List<EndevorModelEntity> elementList) {

    if (elementList.size() <= 0) {
      return;
    }

    runCommand(new AddProjectElements(elementList), wbp);
  }

  /**
   * Schedules a user job that retrieves the elements for the current project.
   *
   * @param elementList - list of elements to retrieve
   */
  public static final void retrieveToMainframe(ArrayList<EndevorModelEntity> elementList) {

    // Unlike the other commands, this one runs as a scheduled background job instead of a modal
    // progress dialog. setUser(true) makes it a user job that shows its progress to the user. An
    // empty list is still scheduled.
    IProject eclipseProject = CurrentProject.getInstance().getCurrent();

    Job retrieveJob = new ElementRetrieveJob(elementList, eclipseProject);

    retrieveJob.setUser(true);
    retrieveJob.schedule();
  }

  /**
   * Runs the add action for the elements.
   *
   * @param elementList - a collection of elements
   */
  public static final void add(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> elementList) {

    runCommand(new AddElements(elementList), wbp);

  }

  /**
   * View one or more Endevor elements.
   *
   * @param endevorEntityList - a collection of elements
   */
  public static final void viewElement(IWorkbenchPart wbp, List<EndevorModelEntity> endevorEntityList) {

    runCommand(new ViewElements(endevorEntityList), wbp);

  }

  /**
   * Signs in the element.
   * @param wbp - workbench part
   * @param elementList - any list of elements to sign-in
   */
  public static final void signIn(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> elementList) {

    if (elementList.isEmpty()) {
      return;
    }

    runCommand(new SigninElements(elementList), wbp);

  }

  /**
   * Obtains the status of the elements in the project.
   *
   * @param wbp - workbench part
   */
  public static final void updateElementStatuses(IWorkbenchPart wbp) {

    runCommand(new UpdateElementsStatuses(wbp), wbp);

  }

  /**
   * Creates a new element in an Endevor stage.
   */
  public static final void createElement(IWorkbenchPart wbp) {

    runCommand(new CreateElement(), wbp);

  }

  /**
   * Reverts an element to the latest version (and updates the status).
   */
  public static final void revertElement(IWorkbenchPart wbp, ArrayList<EndevorModelEntity> elementList) {

    runCommand(new RevertElements(elementList), wbp);
  }

  /**
   * Generic method to run a command.
   */
  private static void runCommand(IRunnableWithProgress runnable, IWorkbenchPart wbp) {

    // The runnable runs forked and cancelable, off the UI thread, so any UI work inside it must go
    // through the Display. A failure inside the runnable arrives wrapped in
    // InvocationTargetException, and cancellation may raise InterruptedException. Both are logged
    // and not rethrown, so the caller always continues.
    Shell shell = wbp.getSite().getShell();
    final ProgressMonitorDialog dialog =
        new ProgressMonitorDialog(shell);

    try {
      dialog.run(true, true, runnable);
    } catch (InvocationTargetException ex) {
      UIPlugin.logError(ex);
    } catch (InterruptedException ex) {
      UIPlugin.logError(ex);
    }
  }
}

/*
 * Turns the active part's selection into command arguments and runs the Endevor action that
 * matches the invoked command id. Each selected item is sorted by runtime type into four lists:
 * model entities, local files, the elements behind those local files, and projects. A switch on
 * the command id then picks which lists go to which static EndevorCommands method.
 * mergeElementLists builds a duplicate-free union for the commands that act on both local and
 * remote selections.
 */
package com.ca.endevor.commands;

import com.ca.endevor.element.RetrieveAndOpenElements;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * A handler object for element commands.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public class ElementCommandHandler extends AbstractHandler {

  /**
   * Overwritten on every execute call and passed to each command, which uses it to reach the
   * site's shell, page or selection provider.
   */
  private IWorkbenchPart wbp;
  private ISelectionProvider selectionProvider;

  /**
   * Collects the selected items and runs the element command with the event's command id.
   */
  public final Object execute(final ExecutionEvent event) throws ExecutionException {

    // The part that fired the command; its site supplies the selection read below.
    wbp = HandlerUtil.getActivePart(event);

    selectionProvider = wbp.getSite().getSelectionProvider();

    ISelection selection = selectionProvider.getSelection();

    // The instanceof test already rejects null, so a non-structured or missing selection skips the
    // dispatch entirely and no command runs.
    if (null != selection && selection instanceof IStructuredSelection) {

      IStructuredSelection strucSelection = (IStructuredSelection) selection;

      ArrayList<EndevorModelEntity> endevorEntityList = new ArrayList<EndevorModelEntity>();
      ArrayList<IFile> fileList = new ArrayList<IFile>();
      ArrayList<EndevorModelEntity> localElementList = new ArrayList<EndevorModelEntity>();
      ArrayList<IProject> projectList = new ArrayList<IProject>();

      LocalElementTreeNode localElmNode;
      ElementTreeNode remoteElemNode;

      // The else-if chain means each item lands in at most one list, checked in this order; items
      // of any other type are silently ignored.
      for (Iterator<?> iterator = strucSelection.iterator(); iterator.hasNext();) {

        Object item = iterator.next();

        if (item instanceof EndevorModelEntity) {
          endevorEntityList.add((EndevorModelEntity) item);
        } else if (item instanceof ElementTreeNode) {
          // A remote tree node contributes the element it wraps, so commands see entities whether
          // the user picked a node or an entity.
          endevorEntityList.add(((ElementTreeNode) item).getElement());
        } else if (item instanceof LocalElementTreeNode) {
          localElmNode = (LocalElementTreeNode) item;
          // A local node always adds its file to fileList, and also adds one matching element to
          // localElementList so the two lists stay index-aligned.
          remoteElemNode = localElmNode.getElementNode();
          fileList.add(localElmNode.getLocalFile());
          if (null != remoteElemNode && null != remoteElemNode.getElement()) {
            localElementList.add(remoteElemNode.getElement());
          } else {
            // With no remote node or element attached, the element is looked up from the temp-file
            // manager's PROJECT_FILES map keyed by the local file.
            localElementList.add(TempFileManager.getInstance().getElement(TempFileManager.PROJECT_FILES, localElmNode.getLocalFile()));
          }
        } else if (item instanceof ProjectTreeNode) {
          // Projects are consumed only by the two delete commands that pass projectList.
          projectList.add(((ProjectTreeNode) item).getProject());
        }
      }

      // Based on the command that was passed in, call the correct
      // ElementCommand with the same string.
      // Case labels must match the declared command ids character for character. An unmatched id
      // falls to default and does nothing.
      switch (event.getCommand().getId()) {
      case "com.ca.endevor.ui.listComponentsElementCommand":
        EndevorCommands.listComponents(wbp, endevorEntityList);
        break;
      case "com.ca.endevor.ui.summaryElementLevelsElementCommand":
        // The third argument selects the summary kind: 0 here for element levels, 1 below for
        // component levels.
        EndevorCommands.listSummary(wbp, endevorEntityList, 0);
        break;
      case "com.ca.endevor.ui.sumaryComponentLevelElementCommand":
        EndevorCommands.listSummary(wbp, endevorEntityList, 1);
        break;
      case "com.ca.endevor.ui.browseElementCommand":
        // Every browse command calls the same method and differs only in this browse type number.
        EndevorCommands.browseElement(wbp, endevorEntityList, 1);
        break;
      case "com.ca.endevor.ui.openElementCommand":
        // Opening works purely from local files; selected remote entities are not passed.
        EndevorCommands.openElement(wbp, fileList, RetrieveAndOpenElements.NONE);
        break;
      case "com.ca.endevor.ui.retrieveElementCommand":
        EndevorCommands.retrieveToMainframe(endevorEntityList);
        break;
      case "com.ca.endevor.ui.compareElementCommand":
        // Compare, add, revert and view take the merged list, so elements behind selected local
        // files and directly selected entities are both included.
        EndevorCommands.compareElement(mergeElementLists(localElementList, endevorEntityList), wbp);
        break;
      case "com.ca.endevor.ui.addElementCommand":
        EndevorCommands.add(wbp, mergeElementLists(localElementList, endevorEntityList));
        break;
      case "com.ca.endevor.ui.revertElementCommand":
        EndevorCommands.revertElement(wbp, mergeElementLists(localElementList, endevorEntityList));
        break;
      case "com.ca.endevor.ui.viewElementCommand":
        EndevorCommands.viewElement(wbp, mergeElementLists(localElementList, endevorEntityList));
        break;
      case "com.ca.endevor.ui.retrieveToLocalElementCommand":
        EndevorCommands.retrieveLocal(wbp, endevorEntityList, RetrieveAndOpenElements.REPLACE);
        break;
      case "com.ca.endevor.ui.deleteElementCommand":
        // The plain delete and delete-from-project ids make an identical call, passing both files
        // and projects.
        EndevorCommands.deleteElements(wbp, endevorEntityList, fileList, projectList, false);
        break;
      case "com.ca.endevor.ui.generateElementCommand":
        EndevorCommands.generateElement(wbp, endevorEntityList, false);
        break;
      case "com.ca.endevor.ui.moveElementCommand":
        EndevorCommands.moveElements(wbp, endevorEntityList, false);
        break;
      case "com.ca.endevor.ui.toPackageMoveElementCommand":
        EndevorCommands.moveElements(wbp, endevorEntityList, true);
        break;
      case "com.ca.endevor.ui.signInElementCommand":
        EndevorCommands.signIn(wbp, endevorEntityList);
        break;
      case "com.ca.endevor.ui.deleteElementFromProjectCommand":
        EndevorCommands.deleteElements(wbp, endevorEntityList, fileList, projectList, false);
        break;
      case "com.ca.endevor.ui.toPackageGenerateElementCommand":
        EndevorCommands.generateElement(wbp, endevorEntityList, true);
        break;
      case "com.ca.endevor.ui.toPackageDeleteElementCommand":
        // Passing null files and projects means deleteElements can only delete entities here and
        // never shows the project-delete confirmation.
        EndevorCommands.deleteElements(wbp, endevorEntityList, null, null, true);
        break;
      case "com.ca.endevor.ui.updateElementStatusCommand":
        // This command and the two listing and create commands below ignore the gathered lists and
        // work from the part alone.
        EndevorCommands.updateElementStatuses(wbp);
        break;
      case "com.ca.endevor.ui.addToProjectElementCommand":
        EndevorCommands.addToProject(wbp, endevorEntityList);
        break;
      case "com.ca.endevor.ui.listListingElementCommand":
        EndevorCommands.listListings(wbp);
        break;
      case "com.ca.endevor.ui.createElementCommand":
        EndevorCommands.createElement(wbp);
        break;
      case "com.ca.endevor.ui.browseElementHistoryElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 4);
        break;
      case "com.ca.endevor.ui.browseElementMasterElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 3);
        break;
      case "com.ca.endevor.ui.browseElementChangesElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 5);
        break;
      case "com.ca.endevor.ui.browseElementSummaryElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 6);
        break;
      case "com.ca.endevor.ui.browseComponentHistoryElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 8);
        break;
      case "com.ca.endevor.ui.browseComponentElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 7);
        break;
      case "com.ca.endevor.ui.browseComponentChangesElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 9);
        break;
      case "com.ca.endevor.ui.browseComponentSummaryElementCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 10);
        break;
      case "com.ca.endevor.ui.browseMemberCommand":
        EndevorCommands.browseElement(wbp, endevorEntityList, 11);
        break;
      default:
        break;
      }
    }
    // Returns null whether or not a command ran; callers get no indication of which branch was
    // taken.
    return null;
  }

  /**
   * Returns a new list that starts with localElementList in order and then appends each entity
   * from endevorEntityList not already present by equals. For example, local [A, B] and remote [B,
   * C] give [A, B, C]. Duplicates already inside localElementList are kept, and neither input list
   * is modified.
   */
  private ArrayList<EndevorModelEntity> mergeElementLists(final ArrayList<EndevorModelEntity> localElementList,
                                                          final ArrayList<EndevorModelEntity> endevorEntityList) {

    ArrayList<EndevorModelEntity> finalList = new ArrayList<EndevorModelEntity>();

    finalList.addAll(localElementList);

    for (EndevorModelEntity entity : endevorEntityList) {
      if (!finalList.contains(entity)) {
        finalList.add(entity);
      }
    }

    return finalList;
  }
}

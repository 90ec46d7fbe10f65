package com.ca.endevor.commands;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Answers enablement properties for a single receiver. Any property name it does not know answers
 * false.
 */
public class ElementCommandPropertyTester extends PropertyTester {

  @Override
  public final boolean test(Object receiver, final String property, Object[] args, Object expectedValue) {

    // Without a matching receiver type, the project defaults to the current project.
    Project p = (Project) CurrentProject.getInstance().getCurrent();
    boolean canCompare = true;
    boolean canRevert = true;
    boolean canDoAdd = true;
    // Unlike the other flags, which default to true, canAddToProject stays false unless the
    // receiver is an Element or an ElementTreeNode.
    boolean canAddToProject = false;
    boolean hasComponents = false;

    // These checks are separate ifs, not else-ifs. A receiver matching several types keeps the
    // values set by the last matching block.
    if (receiver instanceof Element) {
      Element elm = (Element) receiver;
      p = elm.getProject();
      hasComponents = elm.isUsingComponents();
      // Adding to the project is offered only when the element's location differs from the
      // project's entry-stage location; a search project has no entry stage to add from.
      canAddToProject = (p.isSearchProject()
          || p.getLocationWithEntryStage().isSameLocation(elm.getLocation(), true, true, true, true)) ? false : true;
    }

    if (receiver instanceof ElementChangeLvl) {
      ElementChangeLvl summary = (ElementChangeLvl) receiver;
      hasComponents = summary.isComponent();
    }

    if (receiver instanceof ElementTreeNode) {
      ElementTreeNode elmNode = (ElementTreeNode) receiver;
      hasComponents = elmNode.isUsingComponents();
      Element elm = elmNode.getElement();
      p = elm.getProject();
      canAddToProject = (p.isSearchProject()
          || p.getLocationWithEntryStage().isSameLocation(elm.getLocation(), true, true, true, true)) ? false : true;
    }

    // A local file with no listing entry disables add, revert and compare. An empty status
    // disables only compare. Without FILE_CHANGED, add needs an unsourced entry and revert needs
    // NOT_SYNCHRONIZED.
    if (receiver instanceof LocalElementTreeNode) {
      LocalElementTreeNode localElmNode = (LocalElementTreeNode) receiver;
      ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(localElmNode.getLocalFile());
      if (null == entry) {
        canDoAdd = false;
        canRevert = false;
        canCompare = false;
      } else {
        if (entry.getFileStatus().isEmpty()) {
          canCompare = false;
        }
        if (!entry.getFileStatus().contains(StatusFlag.FILE_CHANGED)) {
          if (!entry.isUnsourced()) {
            canDoAdd = false;
          }
          if (!entry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED)) {
            canRevert = false;
          }
        }

      }
    }

    switch (property) {
    case "isToPackage":
      if (null == p || null == p.getContextPackage() || p.getContextPackage().isEmpty()) {
        return false;
      } else {
        return true;
      }
    case "isProjectActive":
      if (p == null) {
        return false;
      } else {
        return p.isActive();
      }
    case "searchProjectElement":
      // Returns false only for a search project that is not limited to elements. A null project
      // answers true.
      if (isSearchProject(p) && !isSearchProjectElement(p)) {
        return false;
      } else {
        return true;
      }
    case ("canCompare"):
      return canCompare;
    case ("canRevert"):
      return canRevert;
    case ("canDoAdd"):
      return canDoAdd;
    case ("canAddToProject"):
      return canAddToProject;
    case ("hasComponents"):
      return hasComponents;
    default:
      return false;
    }
  }

  /**
   * Gets value indicating if the project is of type search
   * @param p the project to be checked
   * @return true if it's a search project false otherwise
   */
  private boolean isSearchProject(Project p) {
    if(p != null)
      return p.isSearchProject();
    else
      return false;
  }

  /**
   * Gets value indicating if the project is of type search and also for searching elements only
   * @param p the project to be checked
   * @return true if it's a search project and also for searching elements only, false otherwise
   */
  private boolean isSearchProjectElement(Project p) {
    if(p != null)
      return p.getSearchInfo().isSearchProjectElement();
    else
      return false;
  }

}

package com.ca.endevor.model;

import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ProjectTreeNode;

import java.util.LinkedList;

/**
 * Connection and CurrentProject cast instances of this interface to Project, so other
 * implementations fail there. CurrentProject writes the current flag as the strings "true" and
 * "false".
 */
public interface IProject {

    /**
     * Get project description
     *
     * @return the description
     */
    String getDescription();

    /**
     * Set project description
     *
     * @param description
     *            the new description
     */
    void setDescription(String description);

    /**
     * Get project name
     *
     * @return the name
     */
    String getName();

    /**
     * Set project name
     *
     * @param name
     *            the new name
     */
    void setName(String name);

    /**
     * Get Connection object
     *
     * @return the connection
     */
    Connection getConnectionObject();

    /**
     * Get connection name
     *
     * @return the connection
     */
    String getConnection();

    /**
     * Set connection object by specifying a name
     *
     * @param connection
     *            name of a connection to set
     */
    void setConnection(String connection);

    /**
     * Get current flag
     *
     * @return the currentFlag
     */
    String getCurrentFlag();

    /**
     * Set current flag
     *
     * @param currentFlag
     *            the currentFlag to set
     */
    void setCurrentFlag(String currentFlag);

    /**
     * Get current flag
     *
     * @return true if this project is current and false otherwise.
     */
    boolean isCurrent();

    /**
     * Set current flag
     *
     * @param current
     *            indicated this project as current or not
     */
    void setCurrent(boolean current);

    /**
     * Get Search Project flag
     *
     * @return true if this project is search project and false otherwise.
     */
    boolean isSearchProject();

    /**
     * Get context package name
     *
     * @return context package name
     */
    String getContextPackage();

    /**
     * Set context package name
     *
     * @param contextPackage
     *            the contextPackage to set
     */
    void setContextPackage(String contextPackage);

    /**
     * This routine fetches the corresponding environment nodes as specified in the map file.
     *
     * @param openAfterFetch
     * @return List of elements
     */
    LinkedList<Element> fetchMapElements(boolean openAfterFetch);

    void fetchEntryStageNodes();

    /**
     * Set CCID
     *
     * @param parCCID
     *            the CCID to set
     */
    void setCCID(String parCCID);

    /**
     * Get CCID
     *
     * @return the CCID
     */
    String getCCID();

    /**
     * @return Root project node
     */
    ProjectTreeNode getProjectNode();

}

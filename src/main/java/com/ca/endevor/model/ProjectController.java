/*
 * Single shared registry of the model projects shown in the project tree. Adding a project hangs
 * its node under one RootTreeNode and makes it the current project. It also fires a "Project"
 * change through the inherited pcs support, later on the display thread. Removing reverses this
 * and moves the current project to a neighbour. createProject builds the model project and its
 * workspace project before registering it, and the connection methods rewrite the connection names
 * stored on registered projects. loadResourceArrays fills the inherited frame and delay arrays
 * from an animated icon.
 */
package com.ca.endevor.model;

import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.model.ui.RootTreeNode;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps track of the projects and attaches their nodes to the root of the
 * project tree.
 */

public class ProjectController extends AbstractProcessingSupport implements PropertyChangeListener
{

    /**
     * Parent of every project node added here; created once in the constructor and handed out by
     * fetchRootNode.
     */
    private RootTreeNode         root          = null;                         // 	root of hierarchal tree
    /**
     * Registration order is kept: getFirstProject returns entry 0, and removeProject picks the
     * next current project by index. Names are matched case-sensitively everywhere except in
     * contains.
     */
    private List<IProject>       projectList   = null;   						//keeps track of projects in tree
    private static ProjectController instance = null;

    /**
     * Retrieves the ProjectController instance
     */
    public static ProjectController getInstance()
    {
        // Created lazily on the first call; every later call returns the same controller, so the
        // project list and tree root are shared by all callers.
        if (instance == null)
        {
            instance = new ProjectController();
        }
        return instance;
    }

    /**
     * Constructs root node - the tree projects will be attached to
     */
    private ProjectController()
    {
        root = new RootTreeNode();
        projectList = new ArrayList<IProject>();
    }

    /**
     * Decodes every frame of the refresh GIF found at the root of the plug-in bundle into an Image
     * paired with a display delay. Any exception, from opening the entry to creating an Image, is
     * logged and not rethrown.
     */
    protected void loadResourceArrays()
    {
	    String refreshPath = "icons/refresh.gif"; //$NON-NLS-1$
	    URL refreshURL;
	    try
	    {
		    refreshURL = new URL( UIPlugin.getDefault().getBundle().getEntry("/"), refreshPath ); //$NON-NLS-1$
		    ImageLoader loader = new ImageLoader();
		    ImageData[] imageDataArray;
		    // try-with-resources closes the stream as soon as the frames are decoded.
		    try( InputStream in = refreshURL.openStream() )
		    {
			    imageDataArray = loader.load( in );
		    }
		    this.numberOfResources = imageDataArray.length;
		    this.delayArray = new int[ this.numberOfResources ];
		    this.resourcesArray = new Image[ imageDataArray.length ];
		    int tempIndex = 0;
		    Display display = Display.getDefault();
		    for( ImageData imageData : imageDataArray )
		    {
			    this.resourcesArray[ tempIndex ] = new Image( display, imageData );
			    // SWT gives GIF delays in hundredths of a second, so multiplying by 10 yields
			    // milliseconds: a delayTime of 8 becomes 80.
			    this.delayArray[ tempIndex ] = imageData.delayTime * 10;
			    tempIndex += 1;
		    }
	    }
	    catch( Exception e )
	    {
		    UIPlugin.logError( e );
	    }
    }

    /**
     * get the first project in the list
     */

    public IProject getFirstProject()
    {
        // Null when no project is registered.
        if (projectList.size() > 0) return projectList.get(0);
        return null;
    }

    /**
     * Linear, case-sensitive search by name. On a miss it logs an error and returns a fresh,
     * unregistered Project rather than null, so a caller cannot detect absence from the result.
     */
    public IProject getProject(String name)
    {

        IProject c = null;
        int i = 0;
        while (i < projectList.size())
        {
            c = projectList.get(i);
            if (name.equals(c.getName())) return c;
            i++;
        }
        UIPlugin.logError("Unable to locate Project " + name);
        return new Project();
    }

    /**
     * A project whose name is already registered replaces the stored entry in place. In that case
     * the tree, the current project and the listeners are left untouched.
     */
    public void addProject(IProject prj)
    {
        IProject tmp = null;
        for (int i = 0; i < projectList.size(); i++)
        {
            tmp = projectList.get(i);
            if (prj.getName().equals(tmp.getName()))
            {
                projectList.set(i, prj);
                return;
            }

        }

        ProjectTreeNode pNode = prj.getProjectNode();

        // set the Project node as a child of the root node
        root.setChild(pNode);
        pNode.setParent(root);
        projectList.add(prj);
        // Only a newly added project becomes current.
        CurrentProject.getInstance().setCurrent(prj);
        final IProject p = prj;
        // The event is posted to the display thread and fires after this method returns. Because
        // the old value is null, PropertyChangeSupport always delivers it.
        Display.getDefault().asyncExec(new Runnable(){

            public void run()
            {
                pcs.firePropertyChange("Project",
                                       null,
                                       p);
            }
        });
    }

    /**
     * Returns false when a CoreException is raised in the try block; the model project is
     * registered only after the workspace project has been created and opened. A single trailing
     * dot is dropped from the name, so "PAYROLL." becomes "PAYROLL".
     */
    public boolean createProject(String name,
                                 Connection repository,
                                 String ccid,
                                 String comment,
                                 LocationDescriptor location,
                                 String elePattern,
                                 String typePattern, boolean projLocationfilter)
    {
        Project prj = new Project();
        prj.setDescription(comment);
        if (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        prj.setCCID(ccid);
        prj.setName(name);
        prj.setConnection(repository.getConnectionName());
        prj.setLocationDescriptor(location);
        // The entry stage of the chosen environment is stored as its sequence number string.
        Stage entryStage = location.getEnvironment().findEntryStage();
        prj.setEntryStage(entryStage.getSequenceNumberAsString());
        // The filter flag is stored as the string "true" or "false".
        prj.setProjctLocnFilter(new Boolean(projLocationfilter).toString());
        // Empty element or type patterns are stored as "*".
        if (elePattern.isEmpty())
        {
            prj.setElement("*");
        }
        else
        {
            prj.setElement(elePattern);
        }
        if (typePattern.isEmpty())
        {
            prj.setType("*");
        }
        else
        {
            prj.setType(typePattern);
        }

        /* Create a new project. */
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot wroot = workspace.getRoot();
        org.eclipse.core.resources.IProject newProjectHandle = wroot.getProject(prj.getName());
        IProjectDescription description =
                ResourcesPlugin.getWorkspace()
                .newProjectDescription(prj.getName());
        description.setComment(prj.getDescription());
        try
        {
            // Both calls use null progress monitors. create must precede open, because open fails
            // on a project that does not exist yet.
            newProjectHandle.create(description, null);
            newProjectHandle.open(null);
            getInstance().addProject(prj);
            ProjectTreeViewContentProvider.refresh(prj, true);
        }
        catch (CoreException e)
        {
            UIPlugin.logError("error creating project", e);
            return false;
        }

        return true;
    }

    /**
     * Returns names in registration order; with onlyActive set, projects whose isActive is false
     * are skipped. Every entry must be a Project because of the cast. An empty registry yields an
     * empty array, not null.
     */
    public String[] getProjectList(boolean onlyActive)
    {

        String[] nullStr = new String[]
        {};
        if (projectList.size() == 0) return nullStr;

        LinkedList<String> list = new LinkedList<String>();
        for (int i = 0; i < projectList.size(); i++)
        {
            Project c = (Project) projectList.get(i);
            if (onlyActive == false) list.add(c.getName());
            else
            {
                if (c.isActive()) list.add(c.getName());
            }
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller change the registry.
     */
    public List<IProject> getProjectList()
    {
        return projectList;
    }

    /**
     * After the match at index i is removed, the new current project is the entry just before it.
     * When i was 0 it is the new first entry, and when the list is empty it is null. With [A, B,
     * C], removing B makes A current and removing A makes B current. Listeners later receive a
     * "Project" event whose new value is null.
     */
    public void removeProject(String prj)
    {
        IProject tmp = null;
        IProject cp = null;
        for (int i = 0; i < projectList.size(); i++)
        {
            tmp = projectList.get(i);
            if (prj.equals(tmp.getName()))
            {
                projectList.remove(i);
                // The cast requires the stored entry to be a Project.
                root.removeChild((Project) tmp);
                if (projectList.size() > 0)
                {
                    cp =
                            projectList.get(i == 0 ? 0 : i - 1);
                }
                final IProject tmpPrj = tmp;
                Display.getDefault().asyncExec(new Runnable(){

                    public void run()
                    {
                        pcs.firePropertyChange("Project",
                                               tmpPrj,
                                               null);
                    }
                });
                CurrentProject.getInstance().setCurrent(cp);
            }
        }

    }

    public Iterator<IProject> getIterator()
    {
        // Recreates an empty list if the field is null, so the iterator is never taken from null.
        if (projectList == null)
        {
            projectList = new LinkedList<IProject>();
        }
        return projectList.iterator();
    }

    /**
     * Unlike the other lookups, the match ignores case, so "proj" finds "PROJ".
     */
    public boolean contains(String name)
    {
        boolean hit = false;
        IProject p = null;
        Iterator<IProject> iterator = projectList.iterator();
        while (iterator.hasNext())
        {
            p = iterator.next();
            if (p.getName().equalsIgnoreCase(name))
            {
                hit = true;
                break;
            }
        }
        return hit;
    }

    /**
     * return a list of projects by host connection
     * @param conn
     */
    public LinkedList<IProject> getProjectsByHost(String conn)
    {

        // Exact, case-sensitive match on the connection name; returns an empty list when nothing
        // matches.
        LinkedList<IProject> list = new LinkedList<IProject>();
        if (projectList.size() == 0) return list;

        for (int i = 0; i < projectList.size(); i++)
        {
            IProject c = projectList.get(i);
            if (c.getConnection().equals(conn)) list.add(c);
        }
        return list;
    }

    /**
     * Ignores every event it receives.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * fetch the root node of the project tree
     */
    public RootTreeNode fetchRootNode()
    {
        return root;
    }

    /**
     * Sets the connection of all projects using the specified connection
     * to that connection name again
     * @param connectionName
     */
    public void reconnect(String connectionName)
    {
        for (int i = 0; i < projectList.size(); i++)
        {
            IProject proj = projectList.get(i);
            if (proj.getConnection().equals(connectionName))
            {
                proj.setConnection(connectionName);
            }
        }
    }

    /**
     * Moves all projects using oldConn to newConn and notifies listeners
     * if any project changed.
     * 
     * @param oldConn
     * @param newConn
     */
    public void updateConnections(String oldConn, String newConn)
    {

        // PropertyChangeSupport normally drops events whose old and new values are equal, but not
        // when both are null. This "path" event therefore always reaches listeners, once per call
        // however many projects moved.
        boolean updated = false;

        for (int i = 0; i < projectList.size(); i++)
        {
            IProject proj = projectList.get(i);
            if (proj.getConnection().equals(oldConn))
            {
                proj.setConnection(newConn);
                updated = true;
            }
        }
        if (updated) pcs.firePropertyChange("path", null, null);
    }
    
    /**
     * Renames the workspace project by moving it, then renames the model project. When the move
     * fails, the error is logged and both keep the old name.
     */
    public void updateProjectName(Project project, String newProjectName)
    {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot workspaceRoot = workspace.getRoot();
        // The workspace project is looked up by the model project's current name, so the model
        // must not be renamed before this point.
        org.eclipse.core.resources.IProject resourceProject = workspaceRoot.getProject(project.getName());
        try
        {
            IProjectDescription description = resourceProject.getDescription();
            description.setName(newProjectName);
            // With force set to false, the move fails with a CoreException when the resources are
            // out of sync with the file system.
            resourceProject.move(description, false, null);
        }
        catch (CoreException e)
        {
            UIPlugin.logError(e);
            return;
        }
        
        project.setName(newProjectName);    	
    }

}

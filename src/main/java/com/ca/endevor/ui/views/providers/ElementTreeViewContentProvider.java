package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.IProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.model.ui.RootTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;
import com.ca.endevor.model.ui.SystemTreeNode;
import com.ca.endevor.ui.views.ElementTreeView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * The content provider class is responsible for providing objects to the view.
 * It can wrap existing objects in adapters or simply return objects as-is. These
 * objects may be sensitive to the current input of the view, or ignore it and
 * always show the same content (like Task List).
 */
public class ElementTreeViewContentProvider implements ITreeContentProvider,
        PropertyChangeListener {

    private TreeViewer viewer = null;
    /**
     * One root node is reused; each buildTree call refreshes and rebuilds it, so every caller
     * shares the same tree.
     */
    private IEndevorTreeNode root = null;
    /**
     * the view to notify on selection change
     */
    private ElementTreeView elementTreeViewToNotify;

    /**
     * Constructor
     * @param elementTreeView the elementTreeView that is to be notified
     */
    public ElementTreeViewContentProvider(ElementTreeView elementTreeView) {
        super();
        this.elementTreeViewToNotify = elementTreeView;
        CurrentProject.getInstance().addPropertyChangeListener(this);
    }

    /*(non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object) */
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof IEndevorTreeNode) {
            return ((IEndevorTreeNode) parentElement).getChildren().toArray();
        }
        // Returns null, not an empty array, for anything that is not an IEndevorTreeNode.
        return null;
    }

    /*(non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object) */
    public Object getParent(Object element) {
        if (element instanceof IEndevorTreeNode) {
            return ((IEndevorTreeNode) element).getParent();
        }
        return null;
    }

    /*(non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object) */
    public boolean hasChildren(Object element) {
        if (element instanceof IEndevorTreeNode) {
            return ((IEndevorTreeNode) element).hasChildren();
        }
        return false;
    }

    /*(non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object) */
    public Object[] getElements(Object inputElement) {
        // The input is cast to Project, so an IProject of another class throws ClassCastException.
        // The tree is rebuilt from the mapped elements, and its top-level nodes, the systems, are
        // returned.
        if (inputElement instanceof IProject) {
            Project prj = (Project) inputElement;
            LinkedList<Element> list = prj.fetchMapElementsList();
            Connection source = RepositoryController.getInstance().getConnection(prj.getConnection());
            IEndevorTreeNode node = buildTree(list, source);
            return node.getChildren().toArray();
        }
        return null;
    }

    /*(non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose() */
    public void dispose() {
        CurrentProject.getInstance().removePropertyChangeListener(this);
    }

    /*(non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, 
     * java.lang.Object, java.lang.Object) */
    public void inputChanged(Viewer parViewer, Object oldInput, Object newInput) {
        // Both inputs must be Project instances, or the casts below throw ClassCastException.
        this.viewer = (TreeViewer) parViewer;

        if (oldInput != null) {
            //remove listener from old input
            Project old = (Project) oldInput;
            old.removePropertyChangeListener(this);
        }

        if (newInput != null) {
            //add listener to new input
            Project newP = (Project) newInput;
            newP.addPropertyChangeListener(this);
            if (this.elementTreeViewToNotify != null) {
                elementTreeViewToNotify.reDrawRequestedElementsDetails(newP);
            }
        }

    }

    /**
     * Recursively walks all children of the given IEndevorTreeNode.
     * @param node - the IEndevorTreeNode object whose children are visited
     */
    protected void removeListenerFrom(IEndevorTreeNode node) {
        Iterator<IEndevorTreeNode> iterator;
        iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            IEndevorTreeNode aNode = iterator.next();
            removeListenerFrom(aNode);
        }
    }

    /**
     * Recursively walks all children of the given IEndevorTreeNode.
     * @param node - the IEndevorTreeNode object whose children are visited
     */
    protected void addListenerTo(IEndevorTreeNode node) {
        Iterator<IEndevorTreeNode> iterator;
        iterator = node.getChildren().iterator();
        while (iterator.hasNext()) {
            IEndevorTreeNode aNode = iterator.next();
            addListenerTo(aNode);
        }

    }

    /**
     * Method called when the model has announced a change
     * @param event Info about the change and the new object
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Any event whose new value is a Project redraws the details first, whatever the property
        // name.
        if (event.getNewValue() instanceof Project) {
            elementTreeViewToNotify.reDrawRequestedElementsDetails((Project) event.getNewValue());
        }
        if (event.getPropertyName().equals("searchProjectViews")) {
            Project newProject = (Project) event.getNewValue();
            // A null project clears the tree and stops here.
            if (newProject == null) {
                viewer.setInput(newProject);
                viewer.refresh();
                return;
            }
            Connection source = RepositoryController.getInstance().getConnection(newProject.getConnection());
            // The returned root is not used; the call rebuilds the shared tree before the viewer
            // takes the new input.
            buildTree(newProject.fetchMapElementsList(), source);
            viewer.setInput(newProject);
            // Below the root the tree has five tiers: system, subsystem, environment, stage and
            // element. This opens the first four levels.
            this.viewer.expandToLevel(4);
        }
        if (event.getPropertyName().equals("map")) {
            Project newProject = (Project) event.getNewValue();
            if (newProject != null) {
                Connection source = RepositoryController.getInstance().getConnection(newProject.getConnection());
                buildTree(newProject.fetchMapElementsList(), source);
                this.viewer.expandToLevel(4);
            }
            // Refreshes even when the new project is null.
            viewer.refresh();
        }
    }

    /**
     * This method represents the initial input.  The map manager
     * is checked for mapped elements and here where they are
     * organized into the tree structure.
     * @param list - list of mapped elements
     * @param source - Connection object of the requested elements.
     * @return the root IEndevorTreeNode object
     */
    public IEndevorTreeNode buildTree(LinkedList<Element> list, Connection source) {
        // A null list is treated as empty. The source must not be null, because its mapped
        // locations are read below.
        if (list == null) {
            list = new LinkedList<Element>();
        }
        // The root is created lazily once. refresh() and refreshFinished() bracket each rebuild.
        if (this.root == null) {
            this.root = new RootTreeNode();
        }
        this.root.refresh();
        String saveEnv = null, saveSys = null, saveSub = null, saveEle = null, saveStg = null;
        EnvironmentTreeNode env = null;
        SystemTreeNode sys = null;
        SubSystemTreeNode sub = null;
        ElementTreeNode element = null;
        StageTreeNode stg = null;
        
        // The position of a location in this list becomes the environment sequence number.
        LinkedList<LocationDescriptor> map = source.getMappedLocations();

        // loop through our array list of elements and add to appropriate the nodes
        for (int i = 0; i < list.size(); i++) {
            // get one element

            Element ele = list.get(i);
            
            //get descriptor objects
            Environment envModel = source.findEnvironment(ele.getEnvironment().getName());
            // Elements are grouped by comparing each one with the previous one, so the list order
            // decides the tree. A system name that comes back after a gap gets its own setChild
            // call.
            com.ca.endevor.model.entities.System sysModel = source.findSystem(ele.getEnvironment().getName(), ele.getSystem().getName());
            SubSystem subsysModel = source.findSubSystem(ele.getEnvironment().getName(), ele.getSystem().getName(), ele.getSubsystem().getName());
            Stage stageModel = source.findStage(ele.getEnvironment().getName(), ele.getStage().getSequenceNumber());
                        
            // compare and add to system tree node
            if (saveSys == null || !saveSys.equals(ele.getSystem().getName())) {
                saveSys = ele.getSystem().getName();
                sys = new SystemTreeNode(new LocationDescriptor(envModel, sysModel, null, null));
                // The node that setChild returns is kept, not the new one, so later children
                // attach to the node the parent actually holds.
                sys = (SystemTreeNode) this.root.setChild(sys);
                // A new system resets every lower key, so the next subsystem, environment and
                // stage nodes are created under it even if their names repeat.
                saveSub = null;
                saveEle = null;
                saveEnv = null;
                saveStg = null;
            }
            
            if (saveSub == null || !saveSub.equals(ele.getSubsystem().getName())) {
                saveSub = ele.getSubsystem().getName();
                sub = new SubSystemTreeNode(new LocationDescriptor(envModel, sysModel, subsysModel, null));
                sub = (SubSystemTreeNode) sys.setChild(sub);
                saveEle = null;
                saveEnv = null;
                saveStg = null;
            }
            
            // An environment node is created whenever the name changes within the same subsystem.
            if (saveEnv == null || !saveEnv.equals(ele.getEnvironment().getName())) {
                saveEnv = ele.getEnvironment().getName();
                env = new EnvironmentTreeNode(new LocationDescriptor(envModel, null, null, null));
                // The sequence number is the index of a mapped location with the same environment
                // name. If several match, the last index wins; with no match it is never set. For
                // example, a match at index 2 gives both this environment and its subsystem the
                // number 2.
                for (int j = 0; j < map.size(); j++) {
                    LocationDescriptor current = map.get(j);
                    Environment mappedEnv = current.getEnvironment();
                    if (mappedEnv.getName().equals(ele.getEnvironment().getName())) {
                        env.setEnvironmentSequenceNumber(j);
                        sub.setSequenceNum(j);
                    }
                }
                env = (EnvironmentTreeNode) sub.setChild(env);
                saveStg = null;
                saveEle = null;
            }
            
            // Stages are keyed by their sequence number as a string, not by name.
            if (saveStg == null || !saveStg.equals(ele.getStage().getSequenceNumberAsString())) {
                saveStg = ele.getStage().getSequenceNumberAsString();
                stg = new StageTreeNode(new LocationDescriptor(envModel, sysModel, subsysModel, stageModel));
                stg = (StageTreeNode) env.setChild(stg);
                saveEle = null;
            }
            
            if (saveEle == null || !saveEle.equals(ele.getName())) {
                String suffix;
                
                // The type is looked up by type name, environment, stage name and system.
                Type type = source.loadAndGetType(ele.getTypeName(), ele.getEnvironment().getName(), ele.getStage().getName(), ele.getSystem().getName());

                // The suffix is the type's file extension when that is non-empty, otherwise the
                // type name. For example, name PGM1 with extension cbl gives "PGM1.cbl".
                if ( type != null && type.getBean() != null
                		&& type.getBean().getFileExt() != null
                		&& !type.getBean().getFileExt().isEmpty()) {
                    suffix = type.getBean().getFileExt();
                } else {
                     suffix = ele.getTypeName();
                }
                saveEle = new String(ele.getName() + "." + suffix);
                element = new ElementTreeNode(ele);
                element = (ElementTreeNode) stg.setChild(element);
            }
        }
        this.root.refreshFinished();
        return this.root;
    }

    /**
     * Returns the initial input as an empty LinkedList of elements.
     * @return an empty LinkedList
     */
    public LinkedList<Element> getInitialInput() {
        // No retrieval jobs are scheduled here; the tree is filled through buildTree.
        return new LinkedList<Element>();
    }

}

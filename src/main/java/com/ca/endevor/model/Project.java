package com.ca.endevor.model;

import com.ca.endevor.annotations.SaveToMemento;
import com.ca.endevor.core.IStorableInMemento;
import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.element.actionopts.AddActionOptions;
import com.ca.endevor.jobs.EndevorPluginJobManager;
import com.ca.endevor.jobs.elements.AddElementJob;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.ProcessorGroup;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.LocalProjectTreeNode;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;
import com.ca.endevor.model.ui.SystemTreeNode;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.providers.ProjectTreeViewContentProvider;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;

/**
 * Project definition: holds the project settings, the cached map elements
 * and the tree node hierarchy shown for the project.
 * 
 */
public class Project extends BaseProject implements IProject, IStorableInMemento
{
    /**
     * Fields marked SaveToMemento are written by saveToMemento and restored by field name in
     * loadFromMemento.
     */
    @SaveToMemento
    protected String description = null;
    @SaveToMemento
    protected Connection connection = null;
    @SaveToMemento
    protected String contextPackage = "";
    @SaveToMemento
    protected String entryStage;
    
    // cannot be saved to Memento
    private LinkedList<Element> mapElements = new LinkedList<Element>();
    /**
     * Map elements matching the project location, or the very same list as mapElements when the
     * location filter flag is set.
     */
    private LinkedList<Element> projectElements = new LinkedList<Element>();
    
    private ProjectTreeNode pNode = null;
    
    //To check if jobs are in canceling status for auto retrieve mode
    private boolean retrieveJobCanceling = false;
    
    private ProjectSearchInfo searchInfo;
    
    private Boolean current = false;
    
    private String originalSearchProjectName = "";

    /**
     * Constructor.
     */
    public Project()
    {
        super();


        // pcs must be set before any asyncExec event below runs, as those use it without a null
        // check.
        pcs = new PropertyChangeSupport( this );
        //if project node is null, instantiate it
        if( pNode == null )
        {
            // pNode is always null here because its initializer has already run; the project node
            // keeps a reference back to this project.
            pNode = new ProjectTreeNode( this );
        }
        
        searchInfo = new ProjectSearchInfo(this);
    }
    
    public void prefetchProcessorGroups()
    {
        // Processor groups are loaded once per system; later calls return without asking the
        // repository.
        if( getLocationDescriptor()
                .getSystem()
                .areProcGroupsLoaded() )
            return;
        
        List<ProcessorGroup> groups = RepositoryController.getInstance()
                    .getProcGroups( this );
        
        getLocationDescriptor().getSystem().loadProcessorGroups( groups );
    }
    
    /**
     * @return descriptions
     */
    public String getDescription()
    {
        // A null description is replaced by "" on first read, so callers never get null.
        if( description == null )
        {
            description = "";
        }
        return description;
    }

    /**
     * @param description description
     */
    public void setDescription( final String description )
    {
        this.description = description;
    }

    /**
     * @return connection string
     */
    public String getConnection()
    {
        // A project without a connection reports "", so two such projects match on connection in
        // isSameProject.
        if( connection == null )
            return "";
        
        return connection.getConnectionName();
    }

    public void setConnection( final String connection )
    {
        // A null name leaves the current connection unchanged.
        if( connection == null )
        {
            return;
        }
        
        // The name is resolved via RepositoryController; getConnection later returns the name of
        // that object, not the string passed here.
        this.connection = 
                RepositoryController.getInstance().getConnection( connection );
    }
    
    public Connection getConnectionObject()
    {
        return connection;
    }
    
    public void setConnectionObject( Connection conn )
    {
        connection = conn; 
    }

    /**
     * @return "true" if this is the current project, otherwise "false"
     */
    public String getCurrentFlag()
    {
        //Local declarations
        String result = "false";

        //Is this current 
        if( current )
            result = "true"; 

        //Return the result
        return result;
    }

    /**
     * @param p_Current "true" (any case) to mark this project as current
     */
    public void setCurrentFlag( final String p_Current )
    {
        //Current has been set true 
        if( p_Current.equalsIgnoreCase( "true" ) )
            current = true;
        else
            current = false;
    }

    public String getContextPackage()
    {
        return contextPackage;
    }

    public void setContextPackage( final String pContextPackage )
    {
        contextPackage = pContextPackage;
        
        // Fire property change set event. PCS is guaranteed to be initialized here!
        Display.getDefault().asyncExec( new Runnable()
        {
            public void run()
            {
                // With a null old value PropertyChangeSupport always fires, even if the package
                // did not change; listeners run later on the UI thread.
                pcs.firePropertyChange( "contextPackage", null, pContextPackage );
            }

        } );
    }

    /**
     * @return entry stage
     */
    public String getEntryStage()
    {
        return entryStage;
    }

    /**
     * @return entry stage
     */
    public int getEntryStageAsInt()
    {
        // Throws NumberFormatException when entryStage is null or not a plain number; "1" gives 1.
        return Integer.parseInt( entryStage );
    }

    /**
     * @param entryStage
     */
    public void setEntryStage( final String entryStage )
    {
        this.entryStage = entryStage;
    }
    
    /**
     * @return current
     */
    public boolean isCurrent()
    {
        return current;
    }

    /**
     * @param parCurrent
     *            current
     */
    public void setCurrent( final boolean parCurrent )
    {
        this.current = parCurrent;
    }

    /**
     * @return retrieveJobCanceling
     */
    public boolean isRetrieveJobCanceling()
    {
        return retrieveJobCanceling;
    }
    
    /**
     * @param parRetrieveJobCanceling
     *            retrieveJobCanceling
     */
    public void setRetrieveJobCanceling( final boolean parRetrieveJobCanceling )
    {
        this.retrieveJobCanceling = parRetrieveJobCanceling;
    }

    /**
     * Compares the name and connection of this project with the passed project
     * and returns whether they are the same project.
     * 
     * @param project
     *            project
     * @return <code>true</code> if the passed project has the same settings as
     *         this project
     */
    public boolean isSameProject( final Project project )
    {
        // name must be non-null; connections are compared by name, with "" standing for no
        // connection.
        if( !name.equals( project.getName() ) )
            return false;

        if( !getConnection().equals( project.getConnection() ) )
            return false;

        return true;
    }
    
    public LocationDescriptor getLocationWithEntryStage()
    {
        Environment env = locationDescriptor.getEnvironment();
        
        com.ca.endevor.model.entities.System sys = locationDescriptor.getSystem();
        
        SubSystem subSys = locationDescriptor.getSubsystem();    
        
        // Environment, system and subsystem are kept; only the stage is replaced by the entry
        // stage found on the connection, which must be set.
        Stage stage = connection.findStage( env.getName(), 
                                                getEntryStageAsInt() );

        LocationDescriptor locDesc = new LocationDescriptor ( env, sys, subSys, stage); 
        
        return locDesc; 

    }
    
    /** 
     * @return ProjectSearchInfo
     * 
     */
    public ProjectSearchInfo getSearchInfo()
    {
        return searchInfo;
    }

    /**
     * checks if the project node and the map element list exist and the
     * project has child nodes or map elements
     * 
     * @return boolean
     */
    public final boolean isActive()
    {
        // After clearCache the map list is null and the project counts as inactive.
        if( pNode == null || fetchMapElementsList() == null )
           return false;
        
        // Active means the tree node has children or at least one map element was loaded.
        if( pNode.hasChildren() == false
                && fetchMapElementsList().size() == 0)
           
            return false;
        else
            return true;    
    }
    
    /**
     * Clears any cached relations to other objects.
     */
    public void clearCache()
    {
        // The next fetchMapElements reloads both lists. Until then addElementToProjectList,
        // removeElementFromList and fetchEntryStageNodes fail on the null lists, while the find
        // methods return null.
        mapElements = null;
        projectElements = null;
    }
    
    public LinkedList<Element> fetchMapElements( boolean forceRefresh )
    {
        boolean nosearch = isProjctLocnFilter();

        // Loads only when nothing is cached or a refresh is forced; otherwise the cached list is
        // returned, but the "map" event below is still fired.
        if( mapElements == null || forceRefresh )
        {
            mapElements = 
                    RepositoryController.getInstance().getMapElements( this );
            
            // A null result, or a list whose first entry is null, is treated as an empty map.
            if( mapElements == null
                    || (mapElements.size() > 0 && mapElements.getFirst() == null) )
            {
                mapElements = new LinkedList<Element>();

                //assign to projectElements, so we won't initialize a second
                // object
                if( nosearch )
                {
                    projectElements = mapElements;
                }
                else
                {
                    projectElements = new LinkedList<Element>();
                }
            }
            //filter the map elements against the project location
            if( nosearch == false )
            {
                projectElements = new LinkedList<Element>();
                // projectElements keeps only the map elements whose location matches the project
                // location under the flags given.
                for( Element element : mapElements )
                {
                    if( locationDescriptor.isSameLocation( element.getLocation(),
                            true, true, true, false ) )
                    {
                        projectElements.add( element );
                    }
                }

            }
            else
            {
                // With the location filter flag set, both fields refer to one list, so adding to
                // or removing from one changes the other.
                projectElements = mapElements;
            }
        }

        final Project p = this;

        // Fire property change set event. PCS is guaranteed to be initialized
        // here!
        Display.getDefault().asyncExec( new Runnable()
        {
            public void run()
            {
                // Fired on every call, later on the UI thread; listeners of "map" rebuild the
                // element tree.
                pcs.firePropertyChange( "map", null, p );
            }

        } );

        return mapElements;
    }
    
    /**
     * Finds a type using the passed name on the connection attached to this
     * project. If no stage is passed, the project entry stage is used. For a
     * message severity of 1, 2 or 3 a message is written to the plugin log in
     * case the type was not found.
     * 
     * @param typeName
     *            typeName
     * @param stageNum
     *            stage number to use or <code>null</code> to use entry stage
     * @param messageSeverity
     *            message severity for a message on unknown type
     * 
     * @return type as found on the host
     */
    public final Type getType( final String typeName, String stageNum,
            int messageSeverity )
    {
        Connection conn = connection;
        // A null or empty stage falls back to the entry stage string, e.g. "1".
        if( stageNum == null || stageNum.isEmpty() )
            stageNum = entryStage; // use project's entry stage by default
        
        final Type type = conn.loadAndGetType( typeName, getEnvironmentName(), 
                stageNum, getSystemName() );
        if( type == null )
        {
            String message = Messages.bind(
                    Messages.Project_UnknownType,
                    conn.getConnectionName(), typeName );

            // Only severities 1, 2 and 3 log the unknown type, all as an error; any other value,
            // such as 0, returns null silently.
            if( messageSeverity == UIPlugin.SEVERITY_INFO )
                UIPlugin.logError( new IllegalArgumentException(message) );
            if( messageSeverity == UIPlugin.SEVERITY_WARNING )
                UIPlugin.logError( new IllegalArgumentException(message) );
            if( messageSeverity == UIPlugin.SEVERITY_ERROR )
                UIPlugin.logError( new IllegalArgumentException(message) );
            
            return null;
        }
        return type;
    }
    
    /**
     * @param type as found on the host
     * @return extension to use for files of this type
     */
    public final String getTypeExtension( final Type type )
    {
        final String extension = type.getBean().getFileExt();
        // The type's file extension if set, else the type name; e.g. a type named ASM without an
        // extension gives "ASM".
        return extension != null && !extension.isEmpty() ? extension : type
                .getName();
    }
    
    public final String getTypeExtension( final String typeName,
            final String stageNum )
    {
        // Severity 0, so an unknown type is not logged; its name is the extension then.
        Type type = getType( typeName, stageNum, UIPlugin.SEVERITY_NONE );
        return type != null ? getTypeExtension( type ) : typeName;        
    }
      
    /**
     * returns the Element with the specified name and type in the entry stage
     * 
     * @param searchName
     *            the name of the element
     * @param searchType
     *            the type of the element
     * @return Element
     */
    public final Element findElementInProject( final String searchName,
            final String searchType )
    {
        // Only the entry stage is searched, and only within projectElements, not the full map.
        final int index = getIndexOfElementInList( searchName,
                searchType, entryStage, projectElements );

        if( index == -1 )
            return null;

        return projectElements.get( index );
    }    

    /**
     * @param searchName
     *            searchName
     * @param searchType
     *            searchType
     * @param searchStage
     *            searchStage
     * @return Element
     */
    public final Element findElementInMap( final String searchName,
            final String searchType, final String searchStage )
    {
        final int index = getIndexOfElementInList( searchName,
                searchType, searchStage, mapElements );

        if( index == -1 )
            return null;

        return mapElements.get( index );
    }

    public final Element findElementInMap(final Element searchEle)
    {
        final int index = getIndexOfElementInList( searchEle,
                 mapElements );

        if( index == -1 )
            return null;

        return mapElements.get( index );
    }
    
    private int getIndexOfElementInList( final String searchName,
            final String searchType,
            final String searchStage, final List<Element> parElementList )
    {
        if( parElementList == null )
            return -1;

        for( int i = 0; i < parElementList.size(); i++ )
        {
            final Element ele = parElementList.get( i );
            // The stage is compared as the sequence-number string, so searchStage must be in the
            // same form, e.g. "1"; the first match wins.
            if( ele.hasSameFullName( searchName, searchType ) == true &&
                    ele.getStage().getSequenceNumberAsString()
                    .equals( searchStage ) )
                return i;
        }
        return -1;
    }
    
    private int getIndexOfElementInList( final Element searchEle, 
            final List<Element> parElementList )
    {
        if( parElementList == null )
            return -1;

        for( int i = 0; i < parElementList.size(); i++ )
        {
            final Element ele = parElementList.get( i );
            // Same match as above, with name, type and stage taken from the given element.
            if( ele.hasSameFullName( searchEle ) == true &&
                    ele.getStage().getSequenceNumberAsString()
                    .equals( searchEle.getStage().getSequenceNumberAsString() ) )
                return i;
        }
        return -1;
    }

    public final void addElementToProjectList( final Element ele )
    {
        final int index = getIndexOfElementInList( ele.getName(), 
                ele.getType().getName(), 
                ele.getStage().getSequenceNumberAsString(),
                projectElements );
        
        // An entry with the same name, type and stage is replaced in place, keeping its position;
        // otherwise the element is appended.
        if( index == -1 )
            projectElements.add( ele );
        else
            projectElements.set( index, ele );
    }
    
    public final boolean removeElementFromList( final Element ele, boolean doRefresh )
    {
        // The element is located in mapElements by full name and stage; that instance is removed
        // from both lists, and the result reports only the removal from mapElements.
        final Element foundEle = findElementInMap( ele );
        projectElements.remove( foundEle );
        final boolean result = mapElements.remove( foundEle );
        // The view refresh is posted to the UI thread, so the tree updates after this returns.
        if( doRefresh )
            refreshElementsInProjectView();
        return result;
    }

    private ArrayList<StageTreeNode> createLocationNodes()
    {
        // Exactly two stage nodes are built, for sequence numbers 1 and 2, in that order.
        ArrayList<StageTreeNode> stgs = new ArrayList<StageTreeNode>( 2 );
        
        // internally we set-up a complete hierarchy to make the
        // tree view content provider work with this project. 
        SystemTreeNode sys = new SystemTreeNode(
                        new LocationDescriptor( getEnvironment(), getSystem(), 
                                null, null ) );        
        // The node returned by setChild is the one kept, and the next level is attached to that
        // node.
        sys = (SystemTreeNode)pNode.setChild( sys );
                   
        SubSystemTreeNode sub = new SubSystemTreeNode(                            
                        new LocationDescriptor(getEnvironment(), getSystem(),
                                getSubsystem(), null ) );
        sub = (SubSystemTreeNode) sys.setChild( sub );
        
        // The environment node sits below the subsystem node here, giving the content provider the
        // full hierarchy under the project node.
        EnvironmentTreeNode env = new EnvironmentTreeNode( new LocationDescriptor( getEnvironment(),
                        null, null, null ) );
        env = (EnvironmentTreeNode) sub.setChild( env );

        // Stages 1 and 2:
        final Stage stage1Model = 
                connection.findStage( getEnvironment().getName(), 1 );            
        final Stage stage2Model = 
                connection.findStage( getEnvironment().getName(), 2 );
 
        StageTreeNode stg1 = new StageTreeNode(                            
                        new LocationDescriptor(getEnvironment(), getSystem(),
                                getSubsystem(), stage1Model ) );
        
        // Stage children are cleared before attaching, so element nodes are rebuilt on every call.
        stg1.resetChildren();
        stg1 = (StageTreeNode) env.setChild( stg1 );
        stgs.add( stg1 );
        
        StageTreeNode stg2 = new StageTreeNode(                            
                        new LocationDescriptor(getEnvironment(), getSystem(),
                                getSubsystem(), stage2Model ) );
        stg2.resetChildren();
        stg2 = (StageTreeNode) env.setChild( stg2 );
        stgs.add( stg2 );
        return stgs;
    }
    
    /**
     * Builds the element nodes of the project and links entry stage elements
     * and local files.
     */
    public void fetchEntryStageNodes()
    {
        //remove all previous nodes from project node
        pNode.refresh(); 
        
        ElementTreeNode element = null; 
        StageTreeNode element_stg = null;

        Map<IFile, ElementTreeNode> fileNodeMap = new HashMap<IFile, ElementTreeNode>(); 
        
        LinkedList<Element> list = projectElements;
        
        ArrayList<StageTreeNode> stgs = createLocationNodes(); 
        
        //if project has elements, show them in the tree
        for( int i = 0; i < list.size(); i++ )
        {
            //create ELEMENT node
            final Element ele = list.get( i );
            // Stage sequence numbers 1 and 2 map to list index 0 and 1; an element in any other
            // stage throws IndexOutOfBoundsException.
            element_stg = stgs.get( ele.getStage().getSequenceNumber() - 1); 
            ele.setProject( this );
            
            Type type = connection.loadAndGetType( ele.getType().getName(),
                    ele.getEnvironment().getName(), ele.getStage().getName(),
                    ele.getSystem().getName() ); 
             
            final String suffix;
            // Same suffix rule as getTypeExtension, but a type that is not found still yields the
            // type name instead of failing.
            if( type != null && type.getBean().getFileExt() != null &&
                    !type.getBean().getFileExt().isEmpty() )
                suffix = type.getBean()
                .getFileExt();
            else
                suffix = ele.getType().getName();
            // E.g. element PROG1 with file extension cbl gives "PROG1.cbl".
            final String elementName = new String( ele.getName() + "." + suffix ); 
            element = new ElementTreeNode( ele );    
            // The element is set again on the node that setChild returned.
            element = (ElementTreeNode) element_stg.setChild( element );
            element.setElement( ele );
            
            // Add entry stage found elements to local project files:
            // need to check if this is entry stage element!
            if( ele.getStage()
                    .getSequenceNumberAsString()
                    .equals( entryStage ) )
            {
                // Only entry stage elements get a linked local file, and only they are entered in
                // fileNodeMap.
                final IFile localFile = 
                        TempFileManager.linkWithResource( elementName, ele, this );
                
                element.setLocalFile( localFile );
                
                //correlation between local IFile and element node, used
                // below to link the local file nodes to the element nodes
                fileNodeMap.put( localFile, element );
            }
        }

        //Then add the files from the local list and link them to the
        // element nodes where possible
        final List<IFile> localElementList = 
                TempFileManager.updateLocalFiles( this );
        
        // Local files go under their own node below the project node, beside the location
        // hierarchy.
        LocalProjectTreeNode localNode =
                (LocalProjectTreeNode) pNode.setChild( new LocalProjectTreeNode() );
        
        if( localElementList.size() > 0 )
        {
            LocalElementTreeNode localElement = null;
            for( IFile localFile : localElementList )
            {
                ListingMapperEntry localEntry = 
                        TempFileManager.getInstance().getListingMapperEntry( localFile );
                
                if( localEntry != null )
                {
                    Element foundEle = null;
                    
                    // look up the entry's element in the project by name
                    // and type
                    if( localEntry.getElement() != null )
                    {
                        foundEle =
                            findElementInProject( localEntry.getElement().getName(),
                                localEntry.getElement().getTypeName() );
                    }
                    
                    // A local file whose element is in the entry stage takes its details from that
                    // element; otherwise its details come from the file and this project and it is
                    // marked unsourced.
                    if( foundEle != null )
                    {
                        localEntry.setDetails( foundEle, null, false );
                        localEntry.setUnsourced( false );
                    }
                    else
                    {
                        localEntry.setDetails( localFile, this );
                        
                        localEntry.resetFileStatusFlag();
                        localEntry.setUnsourced( true );
                    }
                    
                }
                
                // A file with no entry stage element gets a null element node from fileNodeMap.
                localElement = new LocalElementTreeNode( localFile ); 
                localElement = (LocalElementTreeNode) localNode.setChild( localElement );
                localElement.setLocalFile( localFile );
                // establish correlation between map nodes and local files
                localElement.setElementNode( fileNodeMap.get( localFile ) );
            }
        }
        
        // Refresh flags on all nodes!!
        pNode.refreshFinished();
    }
    
    public LinkedList<Element> fetchMapElementsList()
    {
        return mapElements;
    }
    
    /**
     * refreshes project views in search project tabs after refreshing the model
     */
    public void refreshSearchProjectViews()
    {
        final Project p = this;
        // Fire property change set event. PCS is guaranteed to be initialized here!
        Display.getDefault().asyncExec( new Runnable()
        {
            public void run()
            {
                // Listeners of "searchProjectViews" refresh the search project tabs.
                pcs.firePropertyChange( "searchProjectViews", null, p );
            }
        } );
    }
    
    /**
     * Can be used to signal a refresh on the project view.
     */
    public void refreshProjectView()
    {
        // Fire property change set event. PCS is guaranteed to be initialized here!
        Display.getDefault().asyncExec( new Runnable()
        {            
            public void run()
            {
                // "path" is fired with both values null; PropertyChangeSupport still delivers it.
                pcs.firePropertyChange( "path", null, null );
            }
        } );
    }
    
    public void refreshElementsInProjectView()
    {
        final Project p = this;
        // Fire property change set event. PCS is guaranteed to be initialized here!
        Display.getDefault().asyncExec( new Runnable()
        {
            
            public void run()
            {      
                pcs.firePropertyChange( "map", null, p );
            }
        } );
    }

    
    /**
     * Returns this project's project node, from which the current 
     * tree node hierarchy for the workspace project can be managed.
     * 
     * @return ProjectTreeNode
     */
    public ProjectTreeNode getProjectNode(  )
    {
        return pNode;
    }

    /**
     * @return the originalSearchProjectName
     */
    public final String getOriginalSearchProjectName()
    {
        return originalSearchProjectName;
    }

    /**
     * @param originalSearchProjectName the originalSearchProjectName to set
     */
    public final void setOriginalSearchProjectName(String originalSearchProjectName)
    {
        this.originalSearchProjectName = originalSearchProjectName;
    }
    
    /**
     * Function to save Project in memento
     */
    public void saveToMemento( IMemento mementoParent)
    {
        IMemento child = mementoParent.createChild( "Project" );

        //get all variables from BaseProject and the current class
        Field[] fields = Project.class.getDeclaredFields();
        // Only fields declared directly in Project and its immediate superclass are read; fields
        // of further ancestors are never saved.
        Field[] superTypeFields = Project.class.getSuperclass().getDeclaredFields();
        
        List<Field> fieldList = new ArrayList<Field>( Arrays.asList( fields ) );
        fieldList.addAll( Arrays.asList( superTypeFields ) );
        
        //check for annotation only in the class not whole package. 

        for ( Field field : fieldList )
        {

            // A field is saved if it carries SaveToMemento, or if the Project class itself carries
            // it, in which case every field of Project and BaseProject is considered. Values of a
            // type not handled below are skipped without notice.
            if(field.isAnnotationPresent( SaveToMemento.class ) || Project.class.isAnnotationPresent( SaveToMemento.class ))
            {
                try
                {

                    //Get field value
                    Object fieldValue = field.get( this );

                    //Based on value type save it to Memento.
                    if ( fieldValue instanceof String )
                    {
                        //Save String in the memento
                        child.putString(field.getName(), ( ( String )fieldValue ));
                    }
                    else if ( fieldValue instanceof Boolean )
                    {
                        //Save Boolean as String in the memento
                        child.putString(field.getName(),  Boolean.toString((( Boolean )fieldValue).booleanValue()));
                    }
                    else if ( fieldValue instanceof Connection )
                    {
                        //Get the repository 
                        Connection saveRepo = ((Connection)fieldValue);

                        //Save the repro as String name 
                        child.putString( field.getName(), saveRepo.getConnectionName() );
                    }
                    else if ( fieldValue instanceof LocationDescriptor )
                    {
                        // A location is not saved under its field name but as the keys
                        // environment, system and subsystem, which loadFromMemento reads back by
                        // those names.
                        LocationDescriptor locDesc = ( LocationDescriptor )( fieldValue );

                        //Save the location parts as String names 
                        child.putString( "environment", locDesc.getEnvironment().getName() );
                        // Each part must be non-null; an exception here is logged by the catch
                        // below and the keys after it are not written.
                        child.putString( "system", locDesc.getSystem().getName() );
                        child.putString("subsystem", locDesc.getSubsystem().getName());
                        // The stage is always written as "*" and never read back; loadFromMemento
                        // builds the location with a null stage.
                        child.putString("stage", "*");


                    }
                }

                catch ( Exception e )
                {
                    // A failure on one field is logged and the loop goes on with the next field.
                    UIPlugin.logError( e );
                }


            }
        }


    }
    
    /**
     * Function to load Project From Memento.
     */
    public void loadFromMemento( IMemento memento)
    {
        if ( memento != null )
        {
            // Get all attributes of the memento
            String[] attributes = memento.getAttributeKeys();

            //Temp field value
            Field locationField = null;
            try
            {
                // locationDescriptor is looked up here once, since the key loop never sets a
                // LocationDescriptor field.
                locationField = BaseProject.class.getDeclaredField( "locationDescriptor" );
            }
            catch ( NoSuchFieldException e2 )
            {
                e2.printStackTrace();
            }
            catch ( SecurityException e2 )
            {
                e2.printStackTrace();
            }

            Connection repo = null;

            // For each key of the project
            for ( String attr : attributes )
            {

                //Get field from the key 
                Field field = null;
                String fieldName = null;

                // here we have to check for hidden fields from super type (BaseProject)
                // the declared field has to be named exactly as the package (class) variable...
                try
                {
                    // set to lowercase first letter to convert from generated enumeration naming rules 
                    char c[] = attr.toCharArray();
                    // Memento keys are matched to field names with the first letter lowercased, so
                    // a key "ContextPackage" sets contextPackage. An empty key makes this index
                    // fail and is skipped by the generic catch below.
                    c[0] = Character.toLowerCase( c[0] );
                    fieldName = new String( c );
                    // BaseProject is searched first, so a name declared in both classes sets the
                    // BaseProject field.
                    field = BaseProject.class.getDeclaredField( fieldName );
                }
                catch ( NoSuchFieldException nsfe)
                {
                    try
                    {
                        field = Project.class.getDeclaredField( fieldName );
                    }
                    catch (Exception e1 )
                    {
                        // Keys that match no field in either class are skipped here; the location
                        // keys are read after the loop.
                        continue;
                    }
                    
                }
                catch ( Exception e )
                {
                    continue;
                }

                try
                {
                    //Based on field type set value from memento. 
                    if ( field.getType().isAssignableFrom( String.class ) )
                    {
                        //Get value for the key
                        String value = memento.getString( attr );

                        //Set value of the string in field
                        field.set( this, value );
                    }
                    else if ( field.getType().isAssignableFrom(Boolean.class) )
                    {
                        //Get value for the key
                        String value = memento.getString( attr );

                        //Parse said value as boolean
                        Boolean boolValue = Boolean.parseBoolean( value );

                        //Set value of the boolean in field
                        field.set( this, boolValue );
                    }

                    else if ( field.getType().isAssignableFrom(Connection.class) )
                    {
                        //Get value for the key
                        String value = memento.getString( attr );

                        // If search with connection name return repo object 
                        repo = RepositoryController.getInstance().getConnection( value );

                        //Set value of the connection in field
                        field.set( this, repo );
                    }

                }

                catch ( Exception e )
                {
                    UIPlugin.logError( e );
                }

            }

            // IMemento returns null for a missing key, and that null is passed to the entity
            // constructors as it is.
            String envValue = memento.getString( "environment" );
            String sysValue = memento.getString( "system" );
            String subsysValue = memento.getString( "subsystem" );

            Environment env = new Environment( envValue );
            com.ca.endevor.model.entities.System sys = new com.ca.endevor.model.entities.System( sysValue );
            SubSystem subsys = new SubSystem( subsysValue );


            // locationField is null if the lookup above failed; the resulting exception is logged
            // like any other failure here.
            try 
            {
                //Set in locationDescriptor the object.
                locationField.set( this, new LocationDescriptor( env, sys, subsys, null ) );
            }
            catch ( Exception e )
            {
                UIPlugin.logError( e );
            }


        }

    }
    
    /**
     * Set the form data required for the Add Elements Post Request
     * @param addOptions
     * @param p
     * @param fileResource
     * @return form data for the request
     */
    public FormDataMultiPart setDataMultiPartForPostRequest( AddActionOptions addOptions, Project p, IFile fileResource )
    {
        final FormDataMultiPart formDataMultiPart = new FormDataMultiPart();
        formDataMultiPart.setMediaType( MediaType.MULTIPART_FORM_DATA_TYPE );
        
        // Optional values are sent only when non-empty; oveSign and generate are always sent.
        if( addOptions.getFromDSN() != null && !addOptions.getFromDSN().isEmpty() )
            formDataMultiPart.field( "fromDSN", addOptions.getFromDSN() );
        if( addOptions.getFromMember() != null && !addOptions.getFromMember().isEmpty() )
            formDataMultiPart.field( "fromMember", addOptions.getFromMember() );
        if( addOptions.getFromUSSPath() != null && !addOptions.getFromUSSPath().isEmpty() )
            formDataMultiPart.field( "fromPath", addOptions.getFromUSSPath() );
        if( addOptions.getFromUSSFile() != null && !addOptions.getFromUSSFile().isEmpty() )
            formDataMultiPart.field( "fromUSSFile", addOptions.getFromUSSFile() );
        // set default oveSign value
        formDataMultiPart.field( "oveSign", addOptions.getOverrideSignoutAsQuery() );
        if( addOptions.getCcid() != null && !addOptions.getCcid().isEmpty() )
            formDataMultiPart.field( "ccid", addOptions.getCcid() );
        if( addOptions.getComment() != null && !addOptions.getComment().isEmpty() )
            formDataMultiPart.field( "comment", addOptions.getComment() );
        // The description comes from this project, not from the project passed in.
        if( description != null && !description.isEmpty() )
            formDataMultiPart.field( "description", description );
        // set file path for loading from local file
        if( addOptions.getFilePath() != null && !addOptions.getFilePath().isEmpty() )
        {
            // The file at the options' path is sent as an octet-stream part named fromFile, only
            // when a path is set.
            final FileDataBodyPart elementFileDataBodyPart = 
                    new FileDataBodyPart(
                            "fromFile", new File( addOptions.getFilePath() ),
                            MediaType.APPLICATION_OCTET_STREAM_TYPE );
            
            formDataMultiPart.bodyPart( elementFileDataBodyPart );
        }        
        
        formDataMultiPart.field( "generate", addOptions.getGenerateAfterAddAsQuery() );
        
        return formDataMultiPart;
    }
    
    /**
     * Add an element from a local file
     * @param fileResource
     * @param hashCode
     * @param addOptions
     * @param monitor
     * 
     * @return EndevorStatus
     */
    public EndevorStatus addElementFromLocal( IFile fileResource, Integer hashCode, 
            AddActionOptions addOptions, IProgressMonitor monitor )
    {
     
      FormDataMultiPart formDataMultiPart = this.setDataMultiPartForPostRequest( addOptions, this, fileResource );
       
       AddElementJob addElemJob = new AddElementJob( "addElemJob", formDataMultiPart, addOptions, this.connection );
      
       // Blocks until the add job has finished, so its result can be read below.
       EndevorPluginJobManager.getInstance().scheduleBlocking( addElemJob );
       
       EndevorStatus tempStatus = ( EndevorStatus ) addElemJob.getResult();
       
       // A null result or severity 4 returns null without further work.
       if( tempStatus != null && tempStatus.getSeverity() != IStatus.ERROR )
       {
           // Follow-up work runs only when the job returned a non-empty vvll; otherwise null is
           // returned.
           if( addElemJob.getVvllForElement() != null && addElemJob.getVvllForElement().isEmpty() == false )
           {
        
                    // severity 8: cancel the monitor and stop here
                    if( tempStatus.getSeverity() == IStatus.CANCEL && monitor != null ) 
                    {
                        // With severity 8 the monitor is canceled and the status returned before
                        // any map or local file update.
                        monitor.setCanceled( true );
                        return tempStatus;
                    }
       
                    // wait for map retrieve
                    EndevorPluginJobManager.getInstance().waitForJob( 
                            new StringBuilder( "ProjectMapRetrieveJob" )
                                .append( this.getName() )
                                    .toString(), monitor );
       
                    // update local file
                    EndevorStatus elemStatus = TempFileManager.getInstance().updateElement( fileResource, this);

                    // Reached after the job named ProjectMapRetrieveJob plus the project name,
                    // e.g. ProjectMapRetrieveJobDEMO, has finished, so the local file is updated
                    // against the new map. A null status or severity 2 falls through to a tree
                    // refresh.
                    if (elemStatus != null && elemStatus.getSeverity() != IStatus.WARNING)
                    {
                        Element ele = ( Element ) TempFileManager.getInstance().getElement( TempFileManager.PROJECT_FILES, fileResource );

                        //update listing map entry
                        if( ele != null && addElemJob.getVvllForElement().equals( ele.getVvll() ) )
                        {
                            // When the element's vvll matches the one the job returned, the full
                            // element details are stored; otherwise only that vvll is recorded for
                            // the file.
                            TempFileManager.getInstance().setFileDetails( fileResource, hashCode, ele, this );
                        }
                        else
                        {
                            TempFileManager.getInstance().setFileDetails( fileResource, hashCode,
                                    addElemJob.getVvllForElement(), "", false); //add or update vvll and update last local edit date
                        }
                        // Fire project map refresh
                        if( tempStatus.getResponse() != null )
                        {
                            // The project list (when the file's element is known) and view are
                            // updated only when the add returned a response.
                            if( ele != null )
                                addElementToProjectList( ele );
                            refreshElementsInProjectView();
                        }
                        return tempStatus;
                    }

                    // local element could not be updated -> refresh the project tree
                    ProjectTreeViewContentProvider.refresh( getName(), false );
                    // Reached when the local update gave no status or severity 2; the project tree
                    // is refreshed instead.
                    return tempStatus;
                }
            }
        return null;
    }
    
    /**
     * Add an element from Mainframe Dataset
     * 
     * @param addOptions
     * @param prj        
     * 
     * @return EndevorStatus
     */
    
    public EndevorStatus addElementFromMF( AddActionOptions addOptions, Project prj )
    {
        FormDataMultiPart formDataMultiPart = this.setDataMultiPartForPostRequest( addOptions, prj, null );
        
        AddElementJob addElemJob = new AddElementJob( "addElemJob", formDataMultiPart, addOptions, this.connection );
        
        EndevorPluginJobManager.getInstance().scheduleBlocking( addElemJob );  
        
        EndevorStatus tempStatus = ( EndevorStatus ) addElemJob.getResult();
        
        // Unlike adding from a local file, any non-null status other than severity 4 only
        // refreshes the project tree.
        if( tempStatus != null && tempStatus.getSeverity() != IStatus.ERROR )
        {  
            // refresh the project tree
            ProjectTreeViewContentProvider.refresh( getName(), false );
            return tempStatus;
        }
        return null;
    }
}

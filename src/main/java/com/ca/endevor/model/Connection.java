/*
 * Holds one Endevor connection's server settings, credentials and a cached inventory of
 * environments, stages, systems and subsystems, and answers lookups against that cache.
 * loadRepository builds the inventory: stages first create the Environment entries, keyed by name
 * in first-seen order, then subsystems attach their systems to those environments and record one
 * LocationDescriptor each, after which the UI tree is rebuilt. Types and processor groups are
 * fetched per system from RepositoryController on first need and cached on the System unless a
 * forced reload is asked for. Fields marked SaveToMemento are written to and read back from an
 * IMemento by reflection, while listeners, the heartbeat thread and package helpers tie the
 * connection to the workbench.
 */
package com.ca.endevor.model;

import com.ca.endevor.annotations.SaveToMemento;
import com.ca.endevor.core.IStorableInMemento;
import com.ca.endevor.model.entities.EndevorModelEntity;
import com.ca.endevor.model.entities.Environment;
import com.ca.endevor.model.entities.ProcessorGroup;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.entities.SubSystem;
import com.ca.endevor.model.entities.System;
import com.ca.endevor.model.entities.Type;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.ui.UIPlugin;
import com.ca.endevor.ui.views.RepositoryTreeView;
import com.ca.endevor.ui.views.providers.RepositoryViewContentProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class Connection extends EndevorModelEntity implements IStorableInMemento
{
    private static final Logger LOGGER = Logger.getLogger(Connection.class);

    /**
     * Created in the constructor; establishListener fires a "connection" event through it to the
     * repository view.
     */
    protected PropertyChangeSupport pcs = null;

    /**
     * saveToMemento writes each annotated field: String values become attributes named after the
     * field, values that implement IStorableInMemento write themselves into the child, and null
     * values are skipped.
     */
    @SaveToMemento
    private String connectionName = null;
    @SaveToMemento
    private String serverName = null;
    @SaveToMemento
    private String port = null;
    @SaveToMemento
    private String protocol = null;
    @SaveToMemento
    private String confDetails = null;
    @SaveToMemento
    private Configuration configuration;
    @SaveToMemento
    private PackageFilter packageFilter;

    /**
     * userName and userPassword carry no SaveToMemento annotation, so saveToMemento does not write
     * them; clearCredentials blanks the password.
     */
    private String userName = null;
    private String userPassword = null;
    /**
     * Keyed by environment name; insertion order fixes the sequence numbers from getEnvSeqNumber
     * and the order of getEnvList. resetInventory and loadRepository replace the map rather than
     * clear it.
     */
    private Map<String, Environment> environmentMap;
    private Map<String, Project> projectMap;
    /**
     * loadSubSystems appends one descriptor per subsystem in load order; neither resetInventory
     * nor loadRepository clears this list.
     */
    private LinkedList<LocationDescriptor> mappedLocations = new LinkedList< >();
    private PackageList packageList = new PackageList(this);
    private boolean retrieveJobCanceling = false;
    /**
     * Set to true in the constructor and changed only through setMfaEnabled.
     */
    private boolean mfaEnabled;
    /**
     * Read and written only in synchronized methods, together with clearCredentials.
     */
    private String passTicket;
    /**
     * Replaced by startHeartBeat when it is null, no longer alive or interrupted.
     */
    private HeartBeat heartBeat;
    /**
     * Holds the parsed value minus one, so "30" is stored as 29; stays 0 until setTokenValidFor
     * gets a non-null value.
     */
    private int tokenValidFor;

    public Connection()
    {
        this.pcs = new PropertyChangeSupport(this);
        resetInventory();
        // by default MFA is enabled
        this.mfaEnabled = true;
    }

    public void resetInventory()
    {
        this.environmentMap = new LinkedHashMap< >();
    }

    /**
     * Precondition: every subsystem's environment name must also appear on some stage, because
     * only loadStages creates Environment entries and loadSubSystems calls env.findSystem without
     * a null check.
     */
    public synchronized void loadRepository(ArrayList<SubSystem> subsystems, ArrayList<Stage> stages)
    {
        // A new LinkedHashMap, as in resetInventory, so getEnvSeqNumber keeps the load order.
        this.environmentMap = new LinkedHashMap< >();
        // Stages must come first so that the environments exist when subsystems look them up.
        loadStages(stages);
        loadSubSystems(subsystems);
        // The UI tree is rebuilt only once the whole inventory is in place.
        RepositoryController.getInstance().rebuildUITree(this);
    }

    /**
     * Two passes: the first builds the system hierarchy and location list, the second calls
     * updateAllInfo only after every subsystem has been attached.
     */
    private synchronized void loadSubSystems(ArrayList<SubSystem> subsystems)
    {
        for (SubSystem subsys : subsystems)
        {
            String sysName = subsys.getBean().getSysName();
            String envName = subsys.getBean().getEnvName();

            Environment env = this.environmentMap.get(envName);
            System system = env.findSystem(sysName);
            // A System is created once per name within an environment; later subsystems with the
            // same system name reuse it.
            if (system == null)
            {
                system = new System(sysName);
                system.updateEnvironment(env);
                env.addSystem(system);
            }
            // updateSystem runs after the system has been added to the environment, and the
            // subsystem is then added to whatever system getSystem returns.
            subsys.updateSystem(this);
            subsys.getSystem().addSubSystem(subsys);

            // A non-numeric stage sequence throws NumberFormatException and ends the load; a
            // number matching no stage gives a descriptor with a null stage.
            int stgNumber = Integer.parseInt(subsys.getBean().getStgSeqNum());
            Stage stage = env.findStage(stgNumber);
            LocationDescriptor locDesc = new LocationDescriptor(env, system, subsys, stage);
            this.mappedLocations.add(locDesc);
        }
        for (SubSystem subsys : subsystems)
        {
            subsys.updateAllInfo(this);
        }
    }

    /**
     * The first stage seen for an environment name creates that Environment, so stages in
     * environments DEV, DEV, QA give DEV sequence 0 and QA sequence 1.
     */
    private synchronized void loadStages(ArrayList<Stage> stages)
    {
        for (Stage stage : stages)
        {
            String envName = stage.getBean().getEnvName();
            Environment environment = this.environmentMap.get(envName);
            if (environment == null)
            {
                environment = new Environment(envName, this);
                this.environmentMap.put(envName, environment);
            }
            environment.addStage(stage);
        }
        // updateEnvironment runs in a second pass, after every stage has been added to its
        // environment.
        for (Stage stage : stages)
        {
            stage.updateEnvironment(this);
        }
    }

    /**
     * Returns null for an unknown name; findSystem, findSubSystem and findStage call through the
     * result without a check, so they need a loaded environment name.
     */
    public Environment findEnvironment(String envName)
    {
        return this.environmentMap.get(envName);
    }

    public System findSystem(String envName, String sysName)
    {
        Environment env = findEnvironment(envName);
        return env.findSystem(sysName);
    }

    public SubSystem findSubSystem(String envName, String sysName, String subSysName)
    {
        System system = findSystem(envName, sysName);
        return system.findSubSystem(subSysName);
    }

    public Stage findStage(String envName, int stageNum)
    {
        Environment env = findEnvironment(envName);
        return env.findStage(stageNum);
    }

    public Map<String, Project> getProjectMap()
    {
        return this.projectMap;
    }

    /**
     * Returns the live list, not a copy.
     */
    public LinkedList<LocationDescriptor> getMappedLocations()
    {
        return this.mappedLocations;
    }

    /**
     * Returns the live values view of the current map; it follows later additions but not a
     * replacement made by resetInventory or loadRepository.
     */
    public Collection<Environment> getEnvList()
    {
        return this.environmentMap.values();
    }

    /**
     * Returns a sequence number of Endevor environment
     *
     * @param environmentPar
     *            - Endevor environment name
     * @return Sequence number of environment or -1 if there is no environment with that name
     */
    public int getEnvSeqNumber(String environmentPar)
    {
        // Counts positions in insertion order from 0: with keys DEV, QA, PRD, "QA" gives 1 and
        // "UAT" gives -1.
        int index = 0;
        for (String envName : this.environmentMap.keySet())
        {
            if (envName.equals(environmentPar))
            {
                return index;
            }
            index++;
        }
        return -1;
    }

    public String getEndevorServer()
    {
        return this.serverName;
    }

    /**
     * setEndevorServer and setServerName write the same serverName field; setPort and
     * setServerPortNumber likewise share port.
     */
    public void setEndevorServer(String parServerName)
    {
        this.serverName = parServerName;
    }

    public String getPort()
    {
        return this.port;
    }

    public void setPort(String parServerPortNumber)
    {
        this.port = parServerPortNumber;
    }

    public String getConnectionName()
    {
        return this.connectionName;
    }

    public void setConnectionName(String connectionName)
    {
        this.connectionName = connectionName;
    }

    public String getUserName()
    {
        return this.userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getUserPassword()
    {
        return this.userPassword;
    }

    public void setUserPassword(String userPassword)
    {
        this.userPassword = userPassword;
    }

    /**
     * Set connection protocol
     *
     * @param protocol
     */
    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    /**
     * Get connection protocol
     *
     * @return protocol
     */
    public String getProtocol()
    {
        return this.protocol;
    }

    public PackageFilter getPackageFilter()
    {
        return this.packageFilter;
    }

    public void setPackageFilter(PackageFilter parPackageFilter)
    {
        this.packageFilter = parPackageFilter;
    }

    public PackageList getPackageList()
    {
        return this.packageList;
    }

    /**
     * True before any load and after resetInventory, since both leave the environment map empty.
     */
    public final boolean isEmpty()
    {
        return getEnvList().isEmpty();
    }

    public final void refreshPackages()
    {
        PackageViewController.getInstance().refreshPackageList(this, true);
    }

    /**
     * Gives the folder named after the connection in the packages project, creating it on demand;
     * a CoreException is logged and the folder handle is returned even if it was not created.
     */
    public final IFolder getPackagePath()
    {
        IFolder connFolder = UIPlugin.getPackagesProject().getFolder(this.connectionName);
        try
        {
            if (!connFolder.exists())
            {
                connFolder.create(IResource.NONE, true, null);
            }
        }
        catch (CoreException e)
        {
            UIPlugin.logError(e);
        }
        return connFolder;
    }

    /**
     * Clears the context package of every project on this host unless that package is in the
     * package list with status INEDIT, compared case-insensitively; each project is cast to
     * Project.
     */
    public final void updateProjectPackages()
    {
        LinkedList<IProject> projectList = ProjectController.getInstance().getProjectsByHost(this.connectionName);
        // for each project of this connection
        for (IProject project : projectList)
        {
            Project prj = (Project) project;
            String contextPackage = prj.getContextPackage();
            int index = getPackageList().findPackage(contextPackage);
            // if package exist in package list
            if ((index != -1))
            {
                PackageViewElement pkg = getPackageList().getPackages().get(index);
                // if package is still in edit
                if (pkg.getStatus().equalsIgnoreCase("INEDIT"))
                {
                    // then it is ok - let context package open up for continuous edit
                    continue;
                }
            }
            // in all other cases - let context package attached to project empty
            prj.setContextPackage("");
        }
    }

    public final void openPackageSCL(String packageSCLFileName)
    {
        IFile resource = getPackageList().getSCLFile(packageSCLFileName);
        openPackageSCL(resource);
    }

    /**
     * Without an active workbench window nothing is opened.
     */
    public final void openPackageSCL(IFile resource)
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
        if (activeWindow == null)
        {
            return;
        }

        ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeWindow.getShell());
        try
        {
            // Forked and cancelable: the runnable touches the file until it exists or the user
            // cancels, ignoring each CoreException from touch.
            dialog.run(true, true, new IRunnableWithProgress()
            {
                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
                {
                    // UNKNOWN gives an indeterminate progress bar, as the number of attempts is
                    // not known.
                    monitor.beginTask(Messages.Connection_WaitingForResource, IProgressMonitor.UNKNOWN);
                    while (!resource.exists() && ! monitor.isCanceled())
                    {
                        try
                        {
                            resource.touch(null);
                        }
                        catch (CoreException e)
                        { /* ignore exception */
                        }
                    }
                }
            });
            // Runs after the wait ends either way, including after a cancel, since the runnable
            // returns normally when the monitor is canceled.
            UIPlugin.openResource(resource);
        }

        catch (InvocationTargetException e)
        {
            UIPlugin.logError(e);
        }
        catch (InterruptedException e)
        {
            UIPlugin.logError(e);
        }
    }

    /**
     * The loaded flag is checked on the system, not on the type; the fetched groups go to the
     * system and the result is the type's list.
     */
    public List<ProcessorGroup> loadProcGroups(System system, Type type, boolean forceProcAndTypeRetrieve)
    {
        if (!system.areProcGroupsLoaded() || forceProcAndTypeRetrieve)
        {

            List<ProcessorGroup> procGrpList = RepositoryController.getInstance().getProcGroups(this, type);
            system.loadProcessorGroups(procGrpList);
        }
        return type.getProcessorGroups();
    }

    /**
     * Fetches from the repository only when the system has no types yet or a reload is forced,
     * then returns all types cached on the system.
     */
    public List<Type> loadTypes(System system, boolean forceProcAndTypeRetrieve)
    {
        if (!system.areTypesLoaded() || forceProcAndTypeRetrieve)
        {
            List<Type> typeList = RepositoryController.getInstance().getTypes(this, system);
            system.loadTypes(typeList);
        }
        return system.getAllTypes();
    }

    /**
     * Tries one load; if the system still has no types it logs a warning and returns an empty
     * list. stageNum must parse as an int.
     */
    public List<Type> getTypes(String envName, String stageNum, String sysName)
    {
        System system = findSystem(envName, sysName);
        if (!system.areTypesLoaded())
        {
            loadTypes(system, false);
        }
        if (!system.areTypesLoaded())
        {
            LOGGER.warn(Messages.bind(Messages.Connection_NoTypes, new Object[] { envName, system, stageNum }));
            return new ArrayList<>();
        }
        return system.getTypesForStage(Integer.parseInt(stageNum));
    }

    /**
     * Same load-then-check as getTypes, but returns null when types cannot be loaded, and also
     * when getType finds no match.
     */
    public Type loadAndGetType(String typeName, String envName, String stageNum, String sysName)
    {

        System system = findSystem(envName, sysName);
        if (!system.areTypesLoaded())
        {
            loadTypes(system, false);
        }
        if (!system.areTypesLoaded())
        {
            LOGGER.warn(Messages.bind(Messages.Connection_UnknownType,
                    new Object[] { typeName, envName, system, stageNum }));
            return null;
        }
        return system.getType(typeName, Integer.parseInt(stageNum));
    }

    /**
     * Never loads: returns null if the system's types are not loaded yet.
     */
    public Type getType(String typeName, String envName, String stageNum, String sysName)
    {
        System system = findSystem(envName, sysName);
        if (!system.areTypesLoaded())
        {
            return null;
        }
        return system.getType(typeName, Integer.parseInt(stageNum));
    }

    /**
     * A new Type is created and added to the system both when the name is unknown and when the
     * system's types are not loaded at all.
     */
    public Type getOrCreateType(String typeName, String envName, String stageNum, String sysName)
    {
        Type type = getType(typeName, envName, stageNum, sysName);
        if (type == null)
        {
            type = new Type(typeName, envName, sysName, stageNum, this);
            System system = findSystem(envName, sysName);
            system.addType(type);
        }
        return type;
    }

    /**
     * An empty list when the types cannot be loaded or the type is unknown.
     */
    public List<ProcessorGroup> getProcessorGroups(String typeName, String environment, String stageId, String system)
    {
        Type type = loadAndGetType(typeName, environment, stageId, system);
        if (type == null)
        {
            return new ArrayList<>();
        }
        // Groups are loaded only when the type reports none, passing the type's own system.
        if (!type.areProcGroupsLoaded())
        {
            return loadProcGroups(type.getSystem(), type, false);
        }
        return type.getProcessorGroups();
    }

    public void addPropertyChangeListener(PropertyChangeListener provider)
    {
        this.pcs.addPropertyChangeListener(provider);
    }

    public void removePropertyChangeListener(PropertyChangeListener provider)
    {
        this.pcs.removePropertyChangeListener(provider);
    }

    /**
     * Runs later on the UI thread. If there is no active page or the repository view is not open,
     * nothing happens. PropertyChangeSupport accepts duplicate listeners, so the view is removed
     * before it is added again.
     */
    public final void establishListener(final boolean refresh)
    {
        // Captured because inside the anonymous Runnable "this" would refer to the Runnable, not
        // the connection.
        final Connection curConnection = this;
        Display.getDefault().asyncExec(new Runnable()
        {
            @Override
            public void run()
            {
                IWorkbenchPage wbp = UIPlugin.getActivePage();
                if (wbp != null)
                {
                    RepositoryTreeView repTreeView = (RepositoryTreeView) wbp
                            .findView("com.ca.endevor.repositoryView"); //$NON-NLS-1$
                    if (repTreeView != null)
                    {
                        removePropertyChangeListener(repTreeView);
                        addPropertyChangeListener(repTreeView);
                        // With a null old value PropertyChangeSupport always fires, so the view is
                        // notified even if this connection was sent before.
                        pcs.firePropertyChange("connection", null, curConnection); //$NON-NLS-1$
                        if (refresh)
                        {
                            RepositoryViewContentProvider.refresh(connectionName);
                        }
                    }
                }
            }
        });
    }

    /**
     * @return endevor server name
     */
    public String getServerName()
    {
        return this.serverName;
    }

    /**
     * @param serverName
     *            - endevor server name
     */
    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    /**
     * @return endevor server port number
     */
    public String getServerPortNumber()
    {
        return this.port;
    }

    /**
     * @param serverPortNumber
     *            - endevor server port number
     */
    public void setServerPortNumber(String serverPortNumber)
    {
        this.port = serverPortNumber;
    }

    public String getConfigName()
    {
        return this.configuration.getName();
    }

    public Configuration getConfiguration()
    {
        return this.configuration;
    }

    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    public String getConfDetails()
    {
        return this.confDetails;
    }

    public void setConfDetails(String confDetails)
    {
        this.confDetails = confDetails;
    }

    /**
     * @return Service url consisting of protocol://server:port
     */
    public String getServiceURL()
    {
        return new StringBuilder(String.valueOf(this.protocol)).append("://").append(this.serverName).append(":")
                .append(this.port).toString();
    }

    public boolean isRetrieveJobCanceling()
    {
        return this.retrieveJobCanceling;
    }

    public void setRetrieveJobCanceling(boolean parRetrieveJobCanceling)
    {
        this.retrieveJobCanceling = parRetrieveJobCanceling;
    }

    /**
     * False when no filter exists, otherwise the filter's own isFilterSet.
     */
    public boolean isFilteringOptionsSet()
    {
        if (this.packageFilter == null)
        {
            return false;
        }
        return this.packageFilter.isFilterSet();
    }

    /**
     * Returns the type that matches the specified extension in the project's connection.
     *
     * @param extension
     * @return type name
     */
    public String getTypeBasedOnExtension(Project project, String extension)
    {
        // Types come from the connection named by the project, looked up through
        // RepositoryController, which need not be this one.
        Connection conn = RepositoryController.getInstance().getConnection(project.getConnection());
        List<Type> tempTypes = conn.getTypes(project.getEnvironmentName(), project.getStageNum(),
                project.getSystemName());

        String type = extension;
        // The first type whose non-empty file extension equals the extension, or whose name equals
        // it, wins; with no match the extension itself is returned.
        for (Type typ : tempTypes)
        {
            if ((!typ.getBean().getFileExt().isEmpty() && typ.getBean().getFileExt().equals(extension))
                    || typ.getName().equals(extension))
            {
                type = typ.getName();
                break;
            }
        }

        return type;

    }

    /**
     * @return the mfaEnabled
     */
    public boolean isMfaEnabled()
    {
        return this.mfaEnabled;
    }

    /**
     * @param parMfaEnabled
     *            the mfaEnabled to set
     */
    public void setMfaEnabled(boolean parMfaEnabled)
    {
        this.mfaEnabled = parMfaEnabled;
    }

    /**
     * @return the passTicket
     */
    public synchronized String getPassTicket()
    {
        return passTicket;
    }

    /**
     * @param passTicket
     *            the passTicket to set
     */
    public synchronized void setPassTicket(String passTicket)
    {
        this.passTicket = passTicket;
    }

    public void startHeartBeat()
    {
        // A running heartbeat is kept; a new thread is made when there is none, the old one has
        // ended, or it carries the interrupted flag.
        if ((heartBeat == null) || (!heartBeat.isAlive()) || heartBeat.isInterrupted())
        {
            this.heartBeat = new HeartBeat(this);
            this.heartBeat.start();
        }
    }

    public void restartHeartBeat()
    {
        // startHeartBeat makes a new thread only if the stopped one is no longer alive or is
        // interrupted by the time it runs.
        stopHeartBeat();
        startHeartBeat();
    }

    public void stopHeartBeat()
    {
        if (this.heartBeat != null)
        {
            // The field keeps its reference after end(); startHeartBeat relies on isAlive to
            // decide on a replacement.
            this.heartBeat.end();
        }
    }

    /**
     * @return the heartBeat
     */
    public final HeartBeat getHeartBeat()
    {
        return this.heartBeat;
    }

    /**
     * @return the tokenValidFor
     */
    public final int getTokenValidFor()
    {
        return this.tokenValidFor;
    }

    /**
     * @param tokenValidFor
     *            the tokenValidFor to set
     */
    public final void setTokenValidFor(String tokenValidFor)
    {
        // A null value leaves the stored number unchanged; a non-numeric one throws
        // NumberFormatException.
        if (tokenValidFor != null)
        {
            this.tokenValidFor = Integer.parseInt(tokenValidFor) - 1;
        }
    }

    /**
     * Sets both to empty strings rather than null, under the same lock as the passTicket
     * accessors.
     */
    public synchronized void clearCredentials()
    {
        this.userPassword = ""; //$NON-NLS-1$
        this.passTicket = ""; //$NON-NLS-1$
    }

    @Override
    public void saveToMemento(IMemento mementoParent)
    {

        IMemento child = mementoParent.createChild("Repository");
       
        // getDeclaredFields also returns static and unannotated fields; the check below decides
        // which are saved.
        Field[] fields = Connection.class.getDeclaredFields();
        for (Field field : fields)
        {
            // A SaveToMemento annotation on the class itself would make every declared field
            // eligible.
            if (field.isAnnotationPresent(SaveToMemento.class) || Connection.class.isAnnotationPresent(SaveToMemento.class)) {
                try {
                    Object fieldValue = field.get(this);
                    if (fieldValue instanceof String) {
                        String attr = (String) fieldValue;
                        child.putString(field.getName(), attr);
                    } else if (fieldValue instanceof IStorableInMemento) {
                        IStorableInMemento storableField = (IStorableInMemento) fieldValue;
                        storableField.saveToMemento(child);
                    }
                } catch (Exception e) {
                    UIPlugin.logError(e);
                }
            } 
        }
    }

    @Override
    public void loadFromMemento(IMemento memento)
    {
        if (memento == null)
        {
            return;
        }
        String[] attributes = memento.getAttributeKeys();
        for (String attr : attributes)
        {
            Field field = null;
            try {        
                // The attribute name becomes a field name by lowercasing its first letter, so
                // "ServerName" maps to serverName; an empty key or an unknown field name is
                // skipped through the catch.
                char[] chars = attr.toCharArray();
                chars[0] = Character.toLowerCase(chars[0]);
                String fieldName = new String(chars);                
                field = Connection.class.getDeclaredField(fieldName);
            }
            catch (Exception e) {
                continue;
            }
            
            try
            {
                // Any declared field with a matching name is set, annotated or not, so a userName
                // attribute would also fill userName.
                if(field.getType().isAssignableFrom(String.class)) {                
                    String value = memento.getString(attr);       
                    field.set(this, value);
                }
                else {
                    // Only interfaces declared directly by the field's type are checked; a match
                    // needs IStorableInMemento itself or one of its superinterfaces.
                    Class<?>[] interfaces = field.getType().getInterfaces();
                    boolean storable = false;
                    for(Class<?> iface : interfaces) {
                        if(iface.isAssignableFrom(IStorableInMemento.class)) { 
                            storable = true;
                            break;
                        }
                    }                
                    if(storable) {
                        // The type needs a public no-argument constructor, and the new object
                        // reads from this same memento, not a child.
                        IStorableInMemento storableObject = (IStorableInMemento) field.getType().newInstance();                                
                        storableObject.loadFromMemento(memento);
                        field.set(this, storableObject);
                    }
                }
                
            }           
            catch (Exception e)
            {
                UIPlugin.logError(e);
            }
        }

        // A PackageFilter child, when present, replaces any filter set above; only the first such
        // child is read.
        IMemento[] pkgFilterMemento = memento.getChildren("PackageFilter"); //$NON-NLS-1$
        if (pkgFilterMemento.length > 0)
        {
            this.packageFilter = new PackageFilter();
            this.packageFilter.loadFromMemento(pkgFilterMemento[0]);
        }
    }

    @Override
    public boolean isGeneric()
    {
        return false;
    }

    @Override
    public final void copyEntity(EndevorModelEntity entity)
    {
    }

    /**
     * Only the same instance counts as the same entity.
     */
    @Override
    public boolean isSameEndevorEntity(EndevorModelEntity entity)
    {
        // Connection is unique object
        if (entity == this)
        {
            return true;
        }
        return false;
    }
}

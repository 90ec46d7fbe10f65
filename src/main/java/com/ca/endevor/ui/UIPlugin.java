package com.ca.endevor.ui;

import com.ca.endevor.commands.NewConnectionHandler;
import com.ca.endevor.commands.RemoveConnectionHandler;
import com.ca.endevor.core.ResourceChangeHandler;
import com.ca.endevor.core.log.EndevorLog;
import com.ca.endevor.element.EndevorFileEditorInput;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.element.actionopts.ActionOption;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.CurrentProject;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.BaseElement;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.ui.dialogs.BasicMessageDialog;
import com.ca.endevor.ui.dialogs.CredentialsDialog;
import com.ca.endevor.ui.views.RepositoryTreeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.team.core.TeamException;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plug-in class to be used in the desktop. This class is based on
 * eclipse standard class in order to provide standard eclipse way to access to the resources (log and
 * messages). This class also provides utilities for: 
 * - load a parse the endevor.xml file
 * - access to eclipse projects that are used to contain all the packages
 * - manages the involved handlers
 * - etc...
 */
public class UIPlugin extends AbstractUIPlugin {

    private static Logger logger;
    
    private static final String REMOVE_COMMAND_ID = "com.ca.endevor.ui.removeConnectionCommand"; //$NON-NLS-1$

    private static final String NEW_COMMAND_ID = "com.ca.endevor.ui.newConnectionCommand"; //$NON-NLS-1$
    
    /**
     * Id of the default text editor.
     */
    public static final String DEFAULT_EDITOR = "org.eclipse.ui.DefaultTextEditor"; //$NON-NLS-1$
    
    /**
     * Variable id to the endevor editor.
     */
    public static final String ENDEVOR_EDITOR = "com.ca.endevor.ui.editors.EndevorEditor"; //$NON-NLS-1$
    
    /**
     * Variable id to the endevor browser.
     */
    public static final String ENDEVOR_BROWSER = "com.ca.endevor.ui.editors.EndevorBrowser"; //$NON-NLS-1$
    
    /*
     * Environment variable to be user to to determine where the conf file is.
     */
    public static final String ENDEVOR_CONFIGURATION_ENVIRONMENT_VARIABLE = "ENDEVORCONF";
	
	public static final int SEVERITY_NONE = 0;
	public static final int SEVERITY_INFO = 1;
	public static final int SEVERITY_WARNING = 2;
	public static final int SEVERITY_ERROR = 3;
	
	/**
	 * Button indexes of the five-button override dialog in determineOverride; the three-button
	 * dialog is shifted by 2 onto YES, NO and CANCEL.
	 */
	private static final int YES_TO_ALL = 0;
	private static final int NO_TO_ALL = 1;
	private static final int YES = 2;
	private static final int NO = 3;
	private static final int CANCEL = 4;
	
	//The shared instance.
	private static UIPlugin plugin;

	// The plug-in ID.
	public static final String PLUGIN_ID = "com.ca.endevor.ui";  //$NON-NLS-1$
	
	public static final String DECORATOR_ID = "com.ca.endevor.ui.decorator";  //$NON-NLS-1$
	
	/** Filename to store ineractions between Eclipse project and file location */
	public static final String ENDEVOR_FILE_MAP = ".endevorfilemap";
	
	private String pluginPath;
	
	//Hashtable containing the descriptors of the plugin images.
	private Hashtable<String, ImageDescriptor> imageDescriptors;
	
	//Hashtable containing the images of the plugin (cache).
	private Map<String, Image> imageCache = new HashMap<String, Image>();

	//Calculation of used images for performance enhancement.
	private boolean useCache = true;

	//Resource bundle.
	private ResourceBundle resourceBundle;

	//Hashtable containing the views of the plugin.
	private Hashtable<String, ViewPart> views = null;
	
	private static EndevorLog endevorLog;
	
	/** Configuration file */
	private Configuration ndvrConf = null;
	
	/** Result of the last dialog opened by the static helpers. */
	private static int status = SEVERITY_INFO;
	
	/**
	 * Handler service used to activate and deactivate the connection handlers.
	 */	
	private static IHandlerService handlerService = null;
	
	private static IHandlerActivation removeConnHandlerActivation = null;
	
	private static IHandlerActivation newConnHandlerActivation = null;
	
	private static IProject packagesProject = null;

	/** 
	 * The constructor. 
	 */
	public UIPlugin() {
		
		// plugin is assigned before anything else so static helpers such as getDefault, bind and
		// getResourceString find this instance.
		super();

		plugin = this;

		// A missing bundle leaves resourceBundle null; getResourceString then returns the key and
		// bind returns "!key!".
		try {
			resourceBundle = ResourceBundle.getBundle("com.ca.endevor.ui.CAUIPluginResources");
		} catch (MissingResourceException x) {
			resourceBundle = null;
		}
		
		endevorLog = new EndevorLog();	
		// Needs a running workbench; every handler activation below goes through this service.
		handlerService = PlatformUI.getWorkbench().getService(IHandlerService.class);
	}

	/**
	 * Accepts only file: URLs and throws IllegalArgumentException for any other protocol.
	 */
	public static URI fixFileURL(URL u) {
	    if(!"file".equals(u.getProtocol())) { //$NON-NLS-1$
	      throw new IllegalArgumentException("protocol is " + u.getProtocol()); //$NON-NLS-1$
	    }
	  return new File(u.getFile()).toURI(); 
	}
	
	
	/**
	 * This method is calls upon plug-in activation.
	 * 
	 * @param context  the OSGI bundle context
	 * 
	 * @throws Exception if this plug-in did not start up properly
	 * 
	 * @see BundleContext
	 */
	@SuppressWarnings("restriction")
	@Override
	public void start(BundleContext context) throws Exception {
		
		// Order matters here. The configuration file is read first, then the new-connection
		// handler is activated, then saved state is restored on the UI thread, and the packages
		// project is opened last.
		super.start(context);

		// logger is null until this line runs, so code that logs, such as initializeImages, must
		// not be reached before start.
		logger = Logger.getLogger(UIPlugin.class);
		 
		PropertyConfigurator.configure(FileLocator.find(context.getBundle(), new Path("log4j.properties"), null));
		
		loadEndevorConfigurationFile();
		enableNewConnectionHandler();
		
		IResourceChangeListener listener = new ResourceChangeHandler();
		ResourcesPlugin.getWorkspace().addResourceChangeListener( listener, 
				IResourceChangeEvent.POST_CHANGE );
		
		// syncExec runs the restore on the UI thread and blocks until it finishes, so connections
		// and projects are in place before start returns; restoreConnections may touch a view.
		Display.getDefault().syncExec(
			new Runnable() {
				public void run() {
					loadEndevor();
				}
			}
		);
		
		TempFileManager.init();
		
		loadPackageProject();
		
		if (logger.isDebugEnabled()){
			logger.debug("start(BundleContext) - end");
		}
	} // End of start.
	
	/***
	 * Load the Endevor configuration file from
	 * <enter><enter>
	 * 1. The location of the plugin .
	 * <enter><enter>
	 * 2. The path configured in the Environment Variable ENDEVORCONF+<\>ndvr.properties
	 */
	private void loadEndevorConfigurationFile(){
		// Lookup order is ndvr.properties next to the plug-in first, then the folder named by
		// ENDEVORCONF. ndvrConf stays null when neither loads, and getNdvrConf then returns null.
		String path = null;
		Boolean notfound = false;
		String ndvrEnvironmentConfigurationPath = null;
		String envConfPath = null;
		URL location = UIPlugin.class.getProtectionDomain().getCodeSource().getLocation(); 
		try {
			pluginPath= (new File(fixFileURL(location))).getCanonicalPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Strips the jar name from the canonical location so ndvr.properties is looked up in the
		// folder holding the jar. When the plug-in runs from a directory, the name is absent and
		// the path stays unchanged.
		pluginPath = pluginPath.replaceFirst("uiEndevorProject.jar", "");
		
		path = pluginPath;
		try{	
			// The PropertiesConfiguration constructor loads the file at once and throws when it
			// can't be read, leaving ndvrConf null so the environment lookup runs.
			ndvrConf = new PropertiesConfiguration(pluginPath.concat(File.separator + "ndvr.properties"));		
		}catch(Exception e){
			notfound = true;
		}
	    if(ndvrConf == null){
	    	Map<String, String> envMap = System.getenv();
    		if (envMap.get(UIPlugin.ENDEVOR_CONFIGURATION_ENVIRONMENT_VARIABLE) != null){
    			ndvrEnvironmentConfigurationPath = envMap.get(UIPlugin.ENDEVOR_CONFIGURATION_ENVIRONMENT_VARIABLE);
    			try {
    				envConfPath = (new File(ndvrEnvironmentConfigurationPath)).getCanonicalPath();
    			} catch (IOException e1) {
    				e1.printStackTrace();
    			}
    			// path is used only in the success message, so it has to follow whichever location
    			// was tried last.
    			path = envConfPath;
    			try{
    				ndvrConf = new PropertiesConfiguration(envConfPath.concat(File.separator + "ndvr.properties"));
    			}catch(Exception e){
    				notfound = true;
    			}
    		}else{
    			notfound=true;
    		}	    	
	    }
	    if(ndvrConf != null){
	    	logInfo(Messages.bind(Messages.UIPlugin_ConfigFileLoadedFrom, path));
	    }else{
	    	if (notfound){
	    		logWarning(Messages.UIPlugin_ConfigNotFound);
	    	}
	    }	
	}

	/**
	 * This method is calls upon plug-in deactivation
	 * 
	 * @param context the OSGI bundle context.
	 * 
	 * @throws Exception if this plug-in did not shutdown properly.
	 * 
	 * @see BundleContext
	 */
	public void stop(BundleContext context) throws Exception {
		
		// Saved state and filters are written before temporary files, links, images and colours
		// are released, and super.stop runs last.
		if (logger.isDebugEnabled()){
			logger.debug("stop(BundleContext) - start");
		}
		
		saveEndevor();
		FilterManager.saveAll();
		TempFileManager.getInstance().dispose();
		
		cleanPackageProject();
		
		disposeImages();
		disposeColors();
		
		super.stop(context);
		
		if (logger.isDebugEnabled()){
			logger.debug("stop(BundleContext) - end");
		}
		
	} // End of stop.

	/**
	 * Static instance of the activity page.
	 * 
	 * @return the active WorkbenchPage
	 */
	public static IWorkbenchPage getActivePage() {
		
		// Assumes an active workbench window, which the workbench reports only on the UI thread.
		return plugin.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	} // End of getActivePage.


	/**
	 * Returns the default (shared) instance.
	 * 
	 * @return the shared plug-in object. 
	 */
	public static UIPlugin getDefault() {

		return plugin;

	} // End of getDefault.


	/**
	 * Returns the workspace instance.
	 * 
	 * @return the default workspace for  this  UIPlugin
	 */  
	public static IWorkspace getWorkspace() {

		return ResourcesPlugin.getWorkspace();

	} // End of getWorkspace.


	/**
	 * Resources.
	 * <pre>
	 * Returns the string from the plugin's resource bundle,
	 * or 'key' if not found.
	 * </pre>
	 * 
	 * @param key the resources
	 * 
	 * @return the string from the plugin bundle
	 */
	public static String getResourceString( String key ) {

		ResourceBundle bundle = UIPlugin.getDefault().getResourceBundle();

		try {
			// Unlike bind, a missing bundle returns the key without markers.
			return (bundle!=null) ? bundle.getString( key ) : key;
		} catch ( MissingResourceException x ) {
			return key;
		}
	} // End of getResourceString.

	
	/**
	 * Getter, Tests if the resource bundle has been initialized or not.
	 * 
	 * @return the ResourceBundle or null.
	 */
	public ResourceBundle getResourceBundle() {

		return resourceBundle;

	} // End of getResourceBundle.
	
	
	/**
	 * Static method that returns sKey itself if the requested sKey is not found,
	 * or !sKey! if the bundle has not been initialized. Otherwise it returns the value of the sKey. 
	 * 
	 * @param sKey the kay
	 * 
	 * @return the value of the key or the key itself
	 */	
	public static String bind(String sKey) {
		
		ResourceBundle bundle = UIPlugin.getDefault().getResourceBundle();
		
		try {
			
			return bundle.getString(sKey);
			
		} catch (MissingResourceException e) {
			
			return sKey;
			
		} catch (NullPointerException e) {
			
			// A null bundle makes getString throw NullPointerException, which is turned into the
			// marked form: key "x" gives "!x!".
			return "!" + sKey + "!";
		}
	} // End of bind().
	
	
	/**
	 * Static method that returns sKey itself if the bundle has not been initialized or the sKey
	 * requested is not found. Otherwise it returns the value of the sKey. Apply formatting on the
	 * value of key via argg object.
	 * 
	 * @param key the kay
	 * @param arg the Object argument
	 * 
	 * @return the value of the key or the key itself
	 */
	public static String bind(String key, Object arg) {
		
		try {
			
			// The pattern is whatever bind(key) returns, so an unknown key is used as the pattern
			// itself; a key containing "{0}" still gets arg substituted.
			return MessageFormat.format(bind(key), arg);			
		} catch (MissingResourceException e) {
			return key;
		} catch (NullPointerException e) {
			return "!" + key + "!";
		}
	} // End of bind(). 
	
	
	/**
	 * Static method that returns sKey itself if the bundle has not been initialized or the sKey
	 * requested is not found. Otherwise it returns the value of the sKey. Allows the formatting of 
	 * the value of sKey.
	 * 
	 * @param key the key
	 * @param args the object array to associate
	 * 
	 * @return the value of the key or the key itself
	 *
	 * @see MessageFormat
	 */
	public static String bind(String key, Object[] args) {
		
		try {
			
			return MessageFormat.format(bind(key), args);			
		} catch (MissingResourceException e) {
			return key;
		} catch (NullPointerException e) {
			return "!" + key + "!";
		}
	} // End of bind().
	
	/**
	 * The activation is kept after deactivation so enableRemoveConnectionHandler can reactivate
	 * it; nothing happens if it was never enabled.
	 */
	public final void disableRemoveConnectionHandler() {
		if (removeConnHandlerActivation != null) {
			handlerService.deactivateHandler(removeConnHandlerActivation);
			RemoveConnectionHandler handler = (RemoveConnectionHandler) removeConnHandlerActivation.getHandler();
			handler.setEnableState(false);
		}
	}
	
	/**
	 * The first call creates the activation with a new handler. Later calls reactivate the stored
	 * activation, so the same handler instance is reused and its enable state is set each time.
	 */
	public final void enableRemoveConnectionHandler() {		
		if (removeConnHandlerActivation == null) {			
			removeConnHandlerActivation = handlerService.activateHandler(REMOVE_COMMAND_ID,
					new RemoveConnectionHandler());
		} else {
			removeConnHandlerActivation = handlerService.activateHandler(removeConnHandlerActivation);
		}
		RemoveConnectionHandler handler = (RemoveConnectionHandler) removeConnHandlerActivation.getHandler();
		handler.setEnableState(true);
	}
	
	/**
	 * Same pattern as the remove handler; start calls this once to make the new-connection command
	 * available.
	 */
	public final void enableNewConnectionHandler() {
		if (newConnHandlerActivation == null) {			
			newConnHandlerActivation = handlerService.activateHandler(NEW_COMMAND_ID,
					new NewConnectionHandler());
		} else {
			newConnHandlerActivation = handlerService.activateHandler(newConnHandlerActivation);
		}
		NewConnectionHandler handler = (NewConnectionHandler) newConnHandlerActivation.getHandler();
		handler.setEnableState(true);
	}
	
	public final void disableNewConnectionHandler(){
		if (newConnHandlerActivation != null) {
			handlerService.deactivateHandler(newConnHandlerActivation);
			NewConnectionHandler handler = (NewConnectionHandler) newConnHandlerActivation.getHandler();
			handler.setEnableState(false);
		}
	}

	/**
	 * Getter, returns used used images or not.
	 * 
	 * @return the true or false
	 */	
	public boolean useCache() {

		return useCache;

	} // End of useCache().
	
	
	/**
	 * Getter, sets the use of the images if necessary.
	 * 
	 * @param useCache the object on which to initialize
	 */	
	public void setUseCache(boolean useCache) {

		this.useCache = useCache;

	} // End of setUseCache().

	/**
	 * Overridden : Initialize images.
	 * 
	 * @return ImageRegistry object
	 * 
	 * @see ImageRegistry
	 */
	protected final ImageRegistry createImageRegistry() {

		// The descriptor table is filled before the registry is built, so getImageDescriptor works
		// once the registry exists.
		initializeImages();

		return super.createImageRegistry();

	} // End of createImageRegistry().


	/**
	 * Getter, gets the ImageDescripotr from the descriptors hash table.
	 * 
	 * @param sID the key
	 * 
	 * @return imageDescriptor object for the hash table key 
	 * 
	 * @see ImageDescriptor 
	 */
	public ImageDescriptor getImageDescriptor(String sID) {
		// disposeImages clears the table to null, so the next request rebuilds all descriptors.
		if(imageDescriptors == null){
			this.initializeImages();
		}
		return imageDescriptors.get(sID);
	} // End of getImageDescriptor()

	/**
	 * Get image from imageDescriptor of the image cache associated with sID.
	 * 
	 * @param sID the ID
	 * 
	 * @return the Image.
	 *
	 * @see Image
	 */
	public Image getImage(String sID) {
		
		// Images are created on first request and cached until disposeImages. An unknown sID
		// returns null and caches nothing.
		if(imageCache.get(sID) == null) {
			if(getImageDescriptor(sID) == null) { return null; }

			Image img = getImageDescriptor(sID).createImage();
			imageCache.put(sID, img);
			return img;
		}
		
		return imageCache.get(sID);
	} // End of getImage().
	
	/**
	 * Initialize the images by mapping the name of the images to
	 * their keys.
	 */
	private void initializeImages() {
		
		if (logger.isDebugEnabled()){
			logger.debug("initializeImages() - start");
		}

		// Each call replaces the whole descriptor table. Keys are paths below the bundle's icons
		// folder: "small/add.png" resolves to "icons/small/add.png".
		imageDescriptors = new Hashtable<String, ImageDescriptor>(20);

		// Set the base URL.
		URL baseURL = getBundle().getEntry("/");

		createImageDescriptor("small/repository.png",baseURL);
		createImageDescriptor("small/repository_new.png",baseURL);
		createImageDescriptor("small/repository_refresh.png",baseURL);
		createImageDescriptor("small/repository_remove.png",baseURL);
		createImageDescriptor("small/repository_search.png",baseURL);
		createImageDescriptor("small/search_history.png",baseURL);
		createImageDescriptor("small/environment.png",baseURL);
		createImageDescriptor("small/stage_b.png",baseURL);
		createImageDescriptor("small/stage_a.png",baseURL);
		createImageDescriptor("small/Environment_sml.GIF",baseURL);
		createImageDescriptor("small/add.png",baseURL);		
		createImageDescriptor("small/element_add_to_project.png",baseURL);
		createImageDescriptor("small/create.png",baseURL);
		createImageDescriptor("small/revert.png",baseURL);
		createImageDescriptor("small/compare.png",baseURL);
		createImageDescriptor("small/conflict_synch.png",baseURL);
		createImageDescriptor("small/subsystem.png",baseURL);		
		createImageDescriptor("small/projectFull.png",baseURL);
		createImageDescriptor("small/projectEntryStgEmpty.png",baseURL);
		createImageDescriptor("small/projectEmpty.png",baseURL);
		createImageDescriptor("small/project_loc_file.png",baseURL);
		createImageDescriptor("small/project_loc.png",baseURL);
		createImageDescriptor("view/refresh.gif",baseURL);
		createImageDescriptor("view/filter_ps.gif",baseURL);		
		createImageDescriptor("small/element.png",baseURL);
		createImageDescriptor("small/system.png",baseURL);		
		createImageDescriptor("small/move.png",baseURL);
		createImageDescriptor("small/delete.png",baseURL);
		createImageDescriptor("small/edit.png",baseURL);
		createImageDescriptor("small/view.png",baseURL);		
		createImageDescriptor("small/generate.png",baseURL);
		createImageDescriptor("small/signin.png",baseURL);
		createImageDescriptor("small/retr_loc.png",baseURL);
		createImageDescriptor("small/retr_mf.png",baseURL);
		createImageDescriptor("small/element_update.png",baseURL);

		createImageDescriptor("small/browse_component.png",baseURL);
		createImageDescriptor("small/browse_component_changes.png",baseURL);
		createImageDescriptor("small/browse_component_history.png",baseURL);
		createImageDescriptor("small/browse_component_summary.png",baseURL);
		createImageDescriptor("small/browse_component_summary_levels.png",baseURL);
		createImageDescriptor("small/browse_element.png",baseURL);
		createImageDescriptor("small/browse_element_changes.png",baseURL);
		createImageDescriptor("small/browse_element_history.png",baseURL);
		createImageDescriptor("small/browse_element_master.png",baseURL);
		createImageDescriptor("small/browse_element_summary.png",baseURL);
		createImageDescriptor("small/browse_element_summary_levels.png",baseURL);
		
		createImageDescriptor("small/list.png",baseURL);	
		createImageDescriptor("small/list_component.png",baseURL);
		createImageDescriptor("small/list_listing.png",baseURL);
		
		createImageDescriptor("decorators/version_controlled_synced.png",baseURL);
		createImageDescriptor("decorators/conflict.png",baseURL);
		createImageDescriptor("decorators/signout_self.png",baseURL);
		createImageDescriptor("decorators/signout_other.png",baseURL);
		createImageDescriptor("decorators/project.gif",baseURL);

		createImageDescriptor("ghost.png",baseURL);
		createImageDescriptor("lock.png",baseURL);
		createImageDescriptor("log_out_green.png",baseURL);		
		createImageDescriptor("error2.png",baseURL);
		createImageDescriptor("warning.png",baseURL);
		createImageDescriptor("error_fatal.png",baseURL);
		
		createImageDescriptor("not_generated.png",baseURL);
		createImageDescriptor("signout_red2.png",baseURL);
		createImageDescriptor("not_generated.png",baseURL);
		createImageDescriptor("backout.png",baseURL);		
		
		// Component Icons
		createImageDescriptor("element_component.png",baseURL);
		createImageDescriptor("inputComponent.png",baseURL);
		createImageDescriptor("outputComponent.png",baseURL);	
		createImageDescriptor("decorators/version_controlled.png",baseURL);
		createImageDescriptor("decorators/unknown.png",baseURL);
		
		createImageDescriptor("small/search_project.png", baseURL);
		createImageDescriptor("small/icon_local.png", baseURL);
		createImageDescriptor("small/icon_denied.png", baseURL);
		createImageDescriptor("small/icon_failed.png", baseURL);


		if (logger.isDebugEnabled()){
			logger.debug("initializeImages() - end");
		}
	}

	/**
	 * Disposes the images of the plugin.
	 * 
	 * @see Image
	 */
	protected final void disposeImages() {	
		// Only images created through getImage are in the cache. They must be disposed here,
		// because SWT images hold system resources until disposed.
		for(Image image : imageCache.values()) {
			image.dispose();
		}
		// cleans the Hastables
		imageCache.clear();
		imageDescriptors = null;
	} // End of disposeImages().

	/**
	 * Disposes the colors of the plugin.
	 */
	protected final void disposeColors() {
		// These colours are static constants; once disposed at stop, they cannot be drawn with
		// again in this session.
		ICAUIConstants.PACKAGE_VIEW_ROW_COLOR_1368A9.dispose();
		ICAUIConstants.PACKAGE_VIEW_ROW_COLOR_88888D.dispose();
	}

	/**
	 * Sets the default values of the plug-in preferences.
	 */
	protected final void initializeDefaultPreferences(
			IPreferenceStore store) {

		// LABELS
		store.setDefault( "pref_co_image_label", true );
		store.setDefault( "pref_cos_image_label", true );
		store.setDefault( "pref_always_show_ci_desc_label", true );
		
		// CCID
		store.setDefault( "pref_require_ccid", true );
		
		// MOVE
		store.setDefault( "pref_ao_move_del_from_element", true );
		store.setDefault( "pref_ao_move_always_open_ao_dialog", true );
		store.setDefault( "pref_ao_move_append_to_package", true );
		store.setDefault( "pref_ao_move_add_changes_before", 0 );
		
		// GENERATE
		store.setDefault( "pref_ao_gen_gen_in_place", true );
		store.setDefault( "pref_ao_gen_gen_in_project", false );
		store.setDefault( "pref_ao_gen_nosource", true );
		store.setDefault( "pref_ao_gen_always_open_ao_dialog", true );
		store.setDefault( "pref_ao_gen_add_changes_before", 0 );
		
		// DELETE 
		store.setDefault( "pref_ao_del_always_open_ao_dialog", true );
		
		// CONNECTION
		store.setDefault( "pref_connection_axis_timeout", 120 );
		
		// SIGNIN
		store.setDefault( "pref_ao_signin_always_open_ao_dialog", true );
		
		// ADD
		store.setDefault( "pref_ao_add_generate_afterwards", true );
		store.setDefault( "pref_ao_add_override_signout", false );
		store.setDefault( "pref_ao_add_truncate_lines", false );
		store.setDefault( "pref_ao_add_always_open_ao_dialog", true );
		store.setDefault( "pref_ao_addtoproj_add_afterwards", 0 );
		
		store.setDefault( "pref_errors_warnings_info_label", true ); 
		store.setDefault( "pref_errors_label", false ); 
		store.setDefault( "pref_errors_warnings_label", false );
		store.setDefault( "pref_connection_mfa_heartbeat_max_time", 120 );
	}
	
	/**
	 * Create the image descriptor for the images.
	 * 
	 * @param sID the key
	 * @param baseURL the directory in which to find the images
	 * 
	 * @see ImageDescriptor
	 */
	protected void createImageDescriptor(String sID, URL baseURL) {
		
		URL url = null;

		try {

			url = new URL(baseURL, "icons/" + sID);

		} catch (MalformedURLException e) {}

		ImageDescriptor desc = ImageDescriptor.createFromURL(url);

		imageDescriptors.put(sID, desc);
		
	} // End of createImageDescriptor().
	
	
	/**
	 * Manipulates the views of the UIPLUGIN. Put all new views of the UIPLUGIN in the views collection.
	 * 
	 * @param name the key
	 * @param viewer the ViewPart to associate with key
	 * 
	 * @return the view previously associated with key, or null
	 * 
	 * @see ViewPart
	 */
	public Object addView(String name, ViewPart viewer) {
		
		// views is created on the first add; removeView and findView return null until then.
		if (views == null) {
			
			views = new Hashtable<String, ViewPart>();	
		}
		
		return views.put(name, viewer);
		
	} // End of addView().
	
	
	/**
	 * Removes the specified view based on its name from the collection of views.
	 * 
	 * @param viewer the view to  be removed
	 * 
	 * @return the view previously associated with key, or null
	 * 
	 * @see ViewPart
	 */
	public Object removeView(String viewer) {
		
		if (views == null) {
			
			return null;
		}
		
		return views.remove(viewer);
		
	} // End of removeView().
	
	
	/**
	 * Gets the specified view based on the view name.
	 * 
	 * @param viewer the view
	 * 
	 * @return the view previously associated with key, or null
	 *  
	 * @see ViewPart
	 */
	public ViewPart findView(String viewer) {
		
		if (views == null) {
			
			return null;
		}
		
		return views.get(viewer);
		
	} // End of findView().
	
	
	/**
	 * <pre>
	 * Loads the XMLMemento of the plugin. Call the loadEndevor method witht the XMLMemento as an argument. 
	 * The memento is used for storing the state of the plugin across activations.
	 * </pre>
	 * 
	 * @see XMLMemento
	 * @see IMemento
	 */ 
	private void loadEndevor() {
		
		if (logger.isDebugEnabled()) {
			logger.debug("loadEndevor() - start");
		}

		FileReader reader = null;

		try {
			// A missing endevor.xml, as on a first start, raises FileNotFoundException and leaves
			// the controllers empty.
			reader = new FileReader(getEndevorFile());
			loadEndevor(XMLMemento.createReadRoot(reader));
		} catch (FileNotFoundException e) {
			// Ignore this, memento doesn't exist.
		} catch (Exception e) {
			logger.error("loadEndevor()", e);
			logError(e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				logError(e);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("loadEndevor() - end");
		}
	} // End of loadEndevor().
	
	
	/**
	 * Gets the plugin memento and restores all projects and repositories on the connections restored 
	 * in the plugin memento.
	 * 
	 * @param memento the plugin memento
	 * 
	 * @see XMLMemento
	 * @see IMemento
	 */
	private void loadEndevor(XMLMemento memento) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("loadEndevor(XMLMemento) - start");
		}
		// saveEndevor always writes "Repositories"; "Connections" is only ever read.
		IMemento connections = memento.getChild("Repositories");
		
		//migration: older files named the repositories "Connections"
		if (connections == null) {
			connections = memento.getChild("Connections");
		}
		
		// Connections are restored before projects, in the same order saveEndevor writes them.
		restoreConnections(connections);

		//Restore of the projects
		IMemento projects=memento.getChild("Projects");		
		restoreProjects(projects);

		if (logger.isDebugEnabled()) {
			logger.debug("loadEndevor(XMLMemento) - end");
		}
		
	} // End of loadEndevor().
	
	
	/** <pre>Create a eclipse project which is used to contain all elements on
	 * the package (so display + manage every element inside the package can be done 
	 * just by using the available tools)
	 * 
	 * STEPS:
	 * 1) Check if the project previously exists (if not it has to be created)
	 * 2) Creates the project (if is not created) passing to the method some parameters
	 *    like the name which uniquely identifies it. Creates the project itself
	 *    (not the underlying classic elements
	 * 3) Opens the project
	 * </pre>
	 */
	private void loadPackageProject() {
		
		// The same fixed name is used for lookup and creation, so the project is created only once
		// per workspace.
		packagesProject = UIPlugin.getEclipseProject(".endevorpackages");
		if (!packagesProject.exists()) {			
			IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(".endevorpackages");
			description.setComment(Messages.UIPlugin_InternalProjectForPackages);
			try {
				packagesProject.create(description, null);
			} catch (CoreException e) {
				UIPlugin.logError(Messages.UIPlugin_ErrorWhenCreatingProject, e);
			}
		}
		
		try {
			// Opened whether it already existed or was just created; opening a project that is
			// already open has no effect.
			packagesProject.open(null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	} // End of loadPackageProject.
	
	/**
	 * Removes the linked resources from the packages project and from its folders.
	 */
	private void cleanPackageProject() {
		
		try {
			// Only linked resources are deleted, at the top level and one folder level down; plain
			// files and deeper links stay. delete(true, null) forces removal even when out of sync
			// with the file system.
			IResource[] resources = packagesProject.members();
			
			for (IResource resource : resources) {
				if (resource.getType() == IResource.FOLDER){
					for (IResource folderResource : ((IFolder) resource).members()) {
						if (folderResource.isLinked()) {
							folderResource.delete(true, null);	
						}
					}
				}
				if (resource.isLinked() ) {
					resource.delete(true, null);	
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * <pre>
	 * Restores the projects in the memento.
	 * 
	 * Restores the structure:
	 * 
	 * "Projects"
	 *         "Project"...
	 * </pre>
	 * 
	 * @param memento object with information
	 * 
	 * @see XMLMemento
	 * @see IMemento
	 */
	private void restoreProjects(IMemento memento) {
		
		if (logger.isDebugEnabled()){
			logger.debug("restoreProjects(IMemento) - start");
		}
		
		IMemento [] projects =memento.getChildren("Project");		
		ProjectController list = ProjectController.getInstance();
		
		for (IMemento projectMemento : projects) {
			Project prj=new Project();
			prj.loadFromMemento(projectMemento);
			list.addProject(prj);
			// If several stored projects are marked current, the last one read stays current.
			if (prj.isCurrent()){
				CurrentProject.getInstance().setCurrent(prj);
			}
		}
		
		if (logger.isDebugEnabled()){
			logger.debug("restoreProjects(IMemento) - end");
		}
	} // End of restoreProjects().
	
	
	/**
	 * <pre>
	 * Restores the connections in the memento.
	 * 
	 * Restores the structure:
	 * 
	 * "Repository"... (or "Connection"... in older files)
	 * </pre>
	 * 
	 * @param memento object or information
	 * 
	 * @see XMLMemento
	 * @see IMemento
	 */
	private void restoreConnections(IMemento memento) {
		
		if (logger.isDebugEnabled()){
			logger.debug("restoreConnections(IMemento) - start");
		}
		
		// Falls back to "Connection" children only when there is no "Repository" child at all.
		IMemento [] repositories = memento.getChildren("Repository");
		if (repositories.length <= 0) {
			repositories = memento.getChildren("Connection");
		}
		
		RepositoryController list = RepositoryController.getInstance();
		
		for (IMemento repoMemento : repositories) {
			Connection restoredRepo = new Connection();
			restoredRepo.loadFromMemento(repoMemento);
			list.addConnection(restoredRepo, false);
		}
		
		// With no stored connections, the tree view is told to set its initial selection; if the
		// view is not registered yet, nothing happens.
		if (repositories.length <= 0) {
			// No repository exists - inform view 
			RepositoryTreeView viewer= (RepositoryTreeView) findView("ElementRep");
			if (viewer != null) {viewer.setInitialSelected();}
		}		

		if (logger.isDebugEnabled()){
			logger.debug("restoreConnections(IMemento) - end");
		}
	} // End of restoreConnections().


	/**
	 * <pre>
	 * Save the plugin into a memento XML inside a XMLMemento. 
	 * 
	 * STEPS: 
	 * 
	 * 1) Fill the memento using saveEndevor(XMLMemento)
	 * 2) Create a FileWriter which operates on the endevor.xml file, using the getEndevorFile()
	 * 3) Using the above created variable as a temporary stream, we're able to save the memento
	 *     on the endevor.xml file
	 * 4) Close the FileWriter	
	 * </pre>
	 * 
	 * @see FileWriter
	 */
	public final void saveEndevor() {
		
		if (logger.isDebugEnabled()) {
			logger.debug("saveEndevor() - start");
		}

		// The root element is "endevor"; the whole file is rewritten on every save.
		XMLMemento memento = XMLMemento.createWriteRoot("endevor");
		
		saveEndevor(memento);
		
		FileWriter writer = null;
		
		try {
			// FileWriter truncates endevor.xml before the memento is written.
			writer = new FileWriter(getEndevorFile());
			memento.save(writer);
		} catch (IOException e) {
			logError(e);
		} finally {
			try {
				if (writer!=null) {
					writer.close();
				}
			} catch (IOException e) {
				logError(e);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("saveEndevor() - end");
		}
	} // End of saveEndevor().
	
	
	/**
	 * <pre>
	 * Save the plugin into a memento XML inside a XMLMemento. 
	 * 
	 * STEPS: 
	 * 
	 * 1) Get the methods which are included in the connection class
	 * 2) Create a child for the root, called REPOSITORIES
	 * 3) Insert the connections into a connection list
	 * 4) Get the methods which are included in the project class too
	 * 5) Create a second child for the memento, this time for saving the project data
	 * 6) Insert the projects into a single project list
	 * </pre>
	 * 
	 * @param memento object that contains information
	 * 
	 * @see XMLMemento
	 * @see IMemento
	 */
	private void saveEndevor(XMLMemento memento) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("saveEndevor(XMLMemento) - start");
		}
		
		LinkedList<String> attributes = new LinkedList<String>();
		Class<?> cls = Connection.class;
		Method[] methodList = cls.getMethods();
		RepositoryController repoControl;
		IMemento repositoriesMemento;
		repositoriesMemento = memento.createChild( "Repositories" );
		repoControl = RepositoryController.getInstance();
		List<Connection> repositories;
		repositories = repoControl.getConnections();

		for (Connection repo : repositories) {
			repo.saveToMemento(repositoriesMemento);
		}
		attributes = new LinkedList<String>();
		Class<?> clsPrj = Project.class;
		methodList = clsPrj.getMethods();
	
		for (int i = 0; i < methodList.length; i++) {
			String method = methodList[i].getName();
			if (method.startsWith("set")){
				attributes.add(method.substring(3));
			}
		}
					
		IMemento projects=memento.createChild("Projects");
					
		ProjectController projs = ProjectController.getInstance();
		// Projects are written in the order getProjectList returns, each looked up again by name.
		String[] projNames=projs.getProjectList(false);
		for (int i=0; i<projNames.length;i++) {
						
			String name=projNames[i];
			Project proj=(Project)projs.getProject(name);
			proj.saveToMemento(projects);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("saveEndevor(XMLMemento) - end");
		}
	} // End of saveEndevor().
	
	
	/**
	 * Getter, retrieves the stored Endevor file with the data of the persisted connections.
	 * 
	 * @return the "endevor.xml" File created in methods as loadEndevor or access to connections of
	 *         the system.
	 */  
	private File getEndevorFile() {
		
		// The file lives in the plug-in's state location inside the workspace metadata, so each
		// workspace keeps its own connections and projects.
		return getDefault().getStateLocation().append("endevor.xml").toFile();

	} // End of getEndevorFile().
	
/**
 * Returns the identifier of the UI project.
 * 
 * @return the name "com.ca.endevor.uiProject"
 */  
	public final String getID() {
		return  "com.ca.endevor.uiProject";
	} 
	
	/**
	 * Returns the handle of the Eclipse project with the given name.
	 * 
	 * @param name the name that identifies the project
	 * 
	 * @return the IProject object
	 * 
	 * @see IWorkspaceRoot
	 * @see IProject
	 */
	public static IProject getEclipseProject(String name){
		IWorkspace workspace= ResourcesPlugin.getWorkspace();        
        IWorkspaceRoot root = workspace.getRoot();
        return root.getProject(name);
	} // End of getEclipseProject().
	
	/**
	 * Does nothing.
	 * 
	 * @param decorator the decorator
	 */ 
	public static void addStateChangeListener(CADecorator decorator) {
	}	
	
	/**
	 * Returns the team provider type identifier.
	 * 
	 * @return the name "com.ca.endevor.ui.EndevorProvider"
	 */ 	
	public static String getTypeId() {

        return "com.ca.endevor.ui.EndevorProvider";
	}
	
	/**
	 * Does nothing.
	 * 
	 * @param decorator the decorator
	 */ 
	public static void removeStateChangeListener(CADecorator decorator) {
	}
	
	/**
	 * Adds the status to the log.
	 * 
	 * @param s the status.
	 */
	public static void log(IStatus s) {
		// endevorLog is created in the constructor, so these log methods work before start, unlike
		// the log4j logger.
		endevorLog.log(s);
	}
	
	/**
	 * Logs the status of the error.
	 * 
	 * @param e error
	 */ 
	public static void log(final CoreException e) {
		endevorLog.log(e.getStatus());
	}	
	
	/**
	 * Logs the status of the error.
	 * 
	 * @param e error
	 */ 
	public static void log(TeamException e) {
		endevorLog.log(e.getStatus());
	}

	/**
	 * Gets the endevorLog static instance.
	 * 
	 * @return the EndevorLog.
	 */
	public static EndevorLog getEndevorLog() {
		return endevorLog;
	}

	/**
	 * Logs an error.
	 * 
	 * @param message the error message
	 * @param e the cause exception
	 */ 
	public static void logError(final String message, final Exception e) {
		endevorLog.logError(message, e, null);
	}

	/**
	 * Logs an error.
	 * 
	 * @param message the error message
	 * @param e the cause exception
	 * @param response the response associated with the error
	 */
	public static void logError(final String message, final Exception e, final ProcessedActionResponse response) {
		endevorLog.logError(message, e, response);
	}

	/**
	 * Logs an error with the exception.
	 * 
	 * @param e the exception
	 */  
	public static void logError(final Throwable e) {
		endevorLog.logError(e);
	}
		
	/**
	 * Logs message with the severity level as an error.
	 * 
	 * @param message the error message
	 */  
	public static void logError(final String message) {
		endevorLog.logError(message, null);
	}

	/**
	 * Logs an error with the response message..
	 * 
	 * @param message the error message
	 * @param response the response message for the error reason
	 */ 
	public static void logError(final String message, final ProcessedActionResponse response) {
		endevorLog.logError(message, response);
	}
	
	/**
	 * Sets string as a warning message in the log.
	 * 
	 * @param string the warning
	 */ 
	public static void logWarning(final String string) {
		endevorLog.logWarning(string, null);
	}
	
	/**
	 * Sets string as a warning message in the log.
	 * 
	 * @param string the warning
	 * @param response a response message
	 * 
	 * @see EndevorLog
	 * @see ProcessedActionResponse
	 */ 
	public static void logWarning(final String string, final ProcessedActionResponse response) {
		endevorLog.logWarning(string, response);
	}

	/**
	 * Logs an informative log with the string.
	 * 
	 * @param string the information message 
	 */
	public static void logInfo(final String string) {
		endevorLog.logInfo(string, null);
	}
	
	/**
	 * Logs an informative log with the string and the response message.
	 * 
	 * @param string the information message 
	 * @param response the response message
	 * 
	 * @see ProcessedActionResponse
	 */
	public static void logInfo(final String string, final ProcessedActionResponse response) {
		endevorLog.logInfo(string, response);
	}
	
	/**
	 * Displays the error dialog information. Calls MessageDialog.
	 * 
	 * @param action the name of the action
	 * @param name the name of the element
	 * @param messageText the error message
	 * 
	 * @see MessageDialog
	 * @see Display
	 */   
	public static void displayErrorMessage(final String action, final String name, final String messageText) {		
		// syncExec blocks the caller until the dialog is closed. A non-empty messageText replaces
		// the generated message, while the title still names the action.
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run(){
				String dialogTitle = Messages.bind(Messages.UIPlugin_ActionHasFailed, action);
				String dialogMessage = Messages.bind(Messages.UIPlugin_ActionElementHasFailed, 
						action, name);
				if ((messageText != null) && (!messageText.isEmpty())) {
					dialogMessage = messageText;
				}
				
				MessageDialog.openError(Display.getDefault().
						getActiveShell(), dialogTitle, dialogMessage);
			}
		});	
	}
	
	/**
	 * <pre>
	 * Displays the error dialog information if any errors. Inside, defines the title of the dialog 
	 * (error title) and the message shown when the dialog appears with the information of the error.
	 * 
	 * STEPS:
	 * 1) Define the dialog title
	 * 2) Define the dialog message, asking whether to continue
	 * 3) Use the given message text instead, if there is one
	 * 4) Synchronously create and open the error dialog
	 * 5) Keep the result of the dialog
	 * </pre>
	 * 
	 * @param action name of the this class action
	 * @param name name of the Endevor Element
	 * @param messageText name of the error
	 * 
	 * @return the value returned by the dialog
	 * 
	 * @see Display
	 */ 
	public static int  displayErrorMessageWithContinue(final String action, final String name, final String messageText) {
		// syncExec makes sure status is set before it is returned; status is static and shared
		// with askForCredentials.
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				String dialogTitle = Messages.bind(Messages.UIPlugin_ActionHasFailed, action);
				String dialogMessage = Messages.bind(Messages.UIPlugin_ActionElementHasFailed, 
						action, name) + "\n" + Messages.UIPlugin_ContinueQuestion; 
				
				// A non-empty messageText replaces the whole message, including the continue
				// question.
				if ((messageText != null) && (!messageText.isEmpty())) {
					dialogMessage = messageText;
				}
				BasicMessageDialog dialog = new BasicMessageDialog(SWT.ICON_ERROR, dialogTitle, dialogMessage, false);
				status = dialog.open();
			}
		});
		
		return status;
	}

	/**
	 * Gets the username and password of the created connection.
	 * 
	 * @param conn the connection
	 * 
	 * @return the status message.
	 * 
	 * @see Connection
	 * @see IWorkbenchPage
	 * @see CredentialsDialog
	 * @see Shell
	 */
	public static int askForCredentials(final Connection conn) {
		
		// A null connection returns -1 without opening any dialog.
		if (conn == null) {return -1;}
		
		// The caller holds the monitor of conn while it queues the dialog, and releases it only
		// inside wait(). The UI runnable must take the same monitor before it opens the dialog, so
		// its notifyAll can never run before this thread is waiting. This must not be called on
		// the UI thread: asyncExec runs the runnable there, and that thread would be the one
		// blocked in wait().
		synchronized (conn) {
			Display.getDefault().asyncExec( 
				new Runnable() {
				
					public void run() {
						synchronized (conn) {	
							IWorkbenchPage activePage = UIPlugin.getActivePage();
							Shell shell = activePage.getWorkbenchWindow().getShell();
							CredentialsDialog dialog = new CredentialsDialog(shell, conn);
							// The result travels through the static status field, which
							// displayErrorMessageWithContinue also uses; the caller reads it after
							// wait() returns.
							status = dialog.open();
							conn.notifyAll();
						} 
					}
				}
			);
			try {
				conn.wait();
			} catch (InterruptedException e) {}			
		}
		return status;
	}

	/**
	 * Getter, returns the plugin configuration file.
	 * 
	 * @return the configuation file
	 * 
	 * @see Configuration
	 */  
	public Configuration getNdvrConf() {
		return ndvrConf;
	}

	/**
	 * Getter, gets the project linked the plugin UI project.
	 * 
	 * @return the projects package
	 * 
	 * @see IProject
	 */  
	public static IProject getPackagesProject() {
		return packagesProject;
	}

	/**
	 * Determines, based on the filename of an eclipse project, that this file is special (.endevorfilemap).
	 * 
	 * @param file the Eclipse file to analyze
	 * 
	 * @return true if it is the special file
	 */   
	public static boolean isSpecialFile(IFile file) {
		// Exact, case-sensitive match on ".endevorfilemap".
		if (file.getName().equals(UIPlugin.ENDEVOR_FILE_MAP)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates an editor for the endevor element.
	 * 
	 * @param resource the endevor resource
	 * 
	 * @see EndevorFileEditorInput
	 * @see IDE
	 * @see PartInitException
	 */
	public static void openResource(final IFile resource) {
		// Does nothing when there is no active page; otherwise the editor opens later on the UI
		// thread.
		final IWorkbenchPage activePage = UIPlugin.getActivePage();
		if (activePage != null) {
			Display display = Display.getDefault();
			final IFileEditorInput ei = new FileEditorInput(resource);
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					try {
						IEditorDescriptor editorDesc = null;
						editorDesc = IDE.getEditorDescriptor(resource, true, false);
						EndevorFileEditorInput editorInput = new EndevorFileEditorInput(resource);
						// Files whose default editor is ENDEVOR_BROWSER are opened in
						// ENDEVOR_EDITOR instead.
						if (editorDesc.getId().equals(UIPlugin.ENDEVOR_BROWSER)) {
							activePage.openEditor(editorInput, UIPlugin.ENDEVOR_EDITOR);
						}else {
							activePage.openEditor(editorInput, editorDesc.getId());
						}						
					} catch (PartInitException e) {
						// If the chosen editor can't open, ENDEVOR_EDITOR is tried with the plain
						// FileEditorInput. If that also fails, its exception is logged.
						try {
							activePage.openEditor(ei, ENDEVOR_EDITOR);
						} catch (PartInitException e1) {
							UIPlugin.logError(e1);
						}						
					}
				}
			});
		}
	}

	/**
	 * Getter, gets the plugin path.
	 * 
	 * @return the path of the plugin 
	 */
	public String getPluginPath() {
		return pluginPath;
	}
	/**
	 * @param element
	 * @param emptySignoutAllowed is signout to blank allowed by selected feature
	 * 
	 * @return true if the user has to ask SO
	 */
	public static boolean needOverrideSignout(BaseElement element, boolean emptySignoutAllowed) {
		//get the user who has this element signed out
		String signedOutTo = element.getSignout();		

		//get information of the connection
		Connection repo = element.getProject().getConnectionObject();

		//get repo username
		String currentUser = repo.getUserName();		
		//if not signout to the current user and not signout to blank
		if (!(signedOutTo.equals(currentUser)) && !(signedOutTo.equals("")))
			return true;
		//if this element is signout to blank but not allowed for this feature
		if (signedOutTo.equals("") && !emptySignoutAllowed) 
			return true;

		// Reached when the element is signed out to the current user, or to blank where blank is
		// allowed. For user "A": signout "A" gives false, "B" gives true, and "" gives true unless
		// emptySignoutAllowed. getSignout must not return null, since equals is called on it.
		return false;
	}
	/**
	 * Determines if it is needed to override the SignOut. Message confirmation is produced if necessary. 
	 * 
	 * @param element the Endevor element
	 * @param multipleElements determines if there are multiple elements
	 * @param options the auto action options
	 * @param emptySignoutAllowed determines if there sign out by blank
	 * 
	 * @return 1 on cancel, 0 otherwise and set overrideSignout to options that require this feature
	 */
	public int determineOverride(BaseElement element, boolean multipleElements, ActionOption options, boolean emptySignoutAllowed){
		// Returns 1 only when the user cancels; every other path returns 0, with the answer kept
		// in options. Nothing is asked when the signout needs no override or options already
		// override it.
		int dialogReturn = UIPlugin.YES_TO_ALL;
		if (UIPlugin.needOverrideSignout(element, emptySignoutAllowed) && !options.isOverrideSignout()) {
			//if no for all or yes for all selected
			if (options.getOverrideSignoutForAll() == ActionOption.OveSignType.YES)
				dialogReturn = UIPlugin.YES;
			else if (options.getOverrideSignoutForAll() == ActionOption.OveSignType.NO)
				dialogReturn = UIPlugin.NO;
			else if (options.getOverrideSignoutForAll() == ActionOption.OveSignType.NONE) {
				// The dialog is built only when no answer for all elements has been recorded yet.
				String signedOutTo = element.getSignout();
				String fullText;
				if (signedOutTo.equals(""))
					fullText = Messages.bind(Messages.UIPlugin_ElementNotSignedOutToAnyone, new Object[]{element.getName(),
							element.getTypeName()});
				else 
					fullText = Messages.bind(Messages.UIPlugin_ElementSignedOutTo, new Object[]{element.getName(),
							element.getTypeName(), signedOutTo});
				IWorkbenchPage activePage = UIPlugin.getActivePage();
				Shell shell = activePage.getWorkbenchWindow().getShell();		
				String txt = fullText + Messages.UIPlugin_OverrideSignOutMessage;
				String title = Messages.UIPlugin_OverrideSignoutWarning;			
				if (!multipleElements) { //Yes No cancel
					// The order Yes, No, Cancel must stay as it is, because the +2 shift below
					// maps these indexes onto YES, NO and CANCEL; default index 0 is Yes.
					String[] buttons = { "", "", ""}; 
					buttons[0] = "&Yes";
					buttons[1] = "&No";
					buttons[2] = "&Cancel";

					MessageDialog message = new MessageDialog(shell, title, null, txt, 
							MessageDialog.WARNING, buttons, UIPlugin.YES_TO_ALL);
					// The three-button dialog returns 0, 1 or 2 for Yes, No and Cancel. Adding 2
					// maps these onto YES (2), NO (3) and CANCEL (4), the values the five-button
					// dialog returns for the same buttons, so one switch serves both.
					dialogReturn = message.open();
					// shift the answer onto the YES / NO / CANCEL values
					dialogReturn += 2;
				}
				else {
					//Yes to all   No to all  Yes     No   Cancel
					String[] buttons = { "", "", "", "", ""}; 
					// Indexes 0 to 4 match YES_TO_ALL, NO_TO_ALL, YES, NO and CANCEL; reordering
					// the buttons changes what the switch below does.
					buttons[0] = "Yes to &all";
					buttons[1] = "No to a&ll";
					buttons[2] = "&Yes";
					buttons[3] = "&No";
					buttons[4] = "&Cancel";

					// Default button index YES (2) makes plain Yes the default, not Yes to all.
					MessageDialog message = new MessageDialog(shell, title, null, txt, 
							MessageDialog.WARNING, buttons, UIPlugin.YES);
					dialogReturn = message.open();
				}
			}

			// YES_TO_ALL falls through into YES on purpose: "Yes to all" records the choice for
			// later elements and also overrides this one. NO_TO_ALL records the choice but, like
			// NO, leaves this element's override unset. Only CANCEL returns 1.
			switch (dialogReturn) {
			case UIPlugin.YES_TO_ALL:
				options.setOverrideSignoutForAll(ActionOption.OveSignType.YES);
			case UIPlugin.YES:
				options.setOverrideSignout(true);
				break;
			case UIPlugin.NO_TO_ALL:
				options.setOverrideSignoutForAll(ActionOption.OveSignType.NO);
				return 0;
			case UIPlugin.NO: //do nothing to this element				
				return 0;
			case UIPlugin.CANCEL:
				return 1;
			default:
				return 0;
			}
		}

		return 0;
	}
}

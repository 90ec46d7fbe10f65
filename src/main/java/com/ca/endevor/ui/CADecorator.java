package com.ca.endevor.ui;

import com.ca.endevor.element.ListingMapperEntry;
import com.ca.endevor.element.StatusFlag;
import com.ca.endevor.element.TempFileManager;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.IElementTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;

/**
 * Lightweight decorator that adds overlays, prefixes and suffixes to the element, stage and
 * project nodes in the views; it is registered under the id "com.ca.endevor.ui.decorator".
 */
public class CADecorator extends LabelProvider implements ILightweightLabelDecorator {
	private static final String SYSTEM_WARNING_DEC = "org.eclipse.jface.fieldassist.IMG_DEC_FIELD_WARNING";
	private static final String SYSTEM_ERROR_DEC = "org.eclipse.jface.fieldassist.IMG_DEC_FIELD_ERROR";
	private static final ImageDescriptor S_ENTRY = UIPlugin.getDefault().getImageDescriptor("decorators/project.gif");
	private static final ImageDescriptor S_CHECKED_OUT = UIPlugin.getDefault()
			.getImageDescriptor("decorators/signout_other.png");
	private static final ImageDescriptor S_CHECKED_OUT_SELF = UIPlugin.getDefault()
			.getImageDescriptor("decorators/signout_self.png");
	private static final ImageDescriptor S_SOURCED = UIPlugin.getDefault()
			.getImageDescriptor("decorators/version_controlled.png");
	private static final ImageDescriptor S_NOT_SYNC = UIPlugin.getDefault()
			.getImageDescriptor("decorators/conflict.png");
	private static final ImageDescriptor S_UNKNOWN = UIPlugin.getDefault()
			.getImageDescriptor("decorators/unknown.png");

	/**
	 * Looked up by field-assist key in the JFace image registry and may be null;
	 * computeLabelOverlaysFor then falls back to the workbench shared images.
	 */
	private static final ImageDescriptor S_WARNING = JFaceResources.getImageRegistry().getDescriptor(SYSTEM_WARNING_DEC);
	private static final ImageDescriptor S_ERROR = JFaceResources.getImageRegistry().getDescriptor(SYSTEM_ERROR_DEC);

	private static final String FILE_STATUS = "FILE_STATUS"; //$NON-NLS-1$

	/**
	 * Returns null while the user has the decorator disabled, so every caller must check for null.
	 */
	static CADecorator getActiveDecorator() {
		IDecoratorManager manager = UIPlugin.getDefault().getWorkbench().getDecoratorManager();
		if (manager.getEnabled("com.ca.endevor.ui.decorator")) {
			return (CADecorator) manager.getBaseLabelProvider("com.ca.endevor.ui.decorator");
		}
		return null;
	}

	/**
	 * Refresh the labels in the active decorator
	 */
	public static void refresh() {
		CADecorator activeDecorator = getActiveDecorator();
		// Check if the decorator has been activated
		if (activeDecorator == null) {
			return;
		}
		// An event carrying no elements tells the viewers that every label changed, so all nodes
		// are decorated again.
		activeDecorator.fireLabelProviderChanged(new LabelProviderChangedEvent(activeDecorator));
	}

	/**
	 * Collects the specified project and all resources beneath it.
	 * 
	 * @param project
	 *            the workbench-managed project
	 */
	public void refresh(IProject project) {
		final List<IResource> resources = new ArrayList<IResource>();
		try {
			project.accept(new IResourceVisitor() {

				@Override
				public boolean visit(IResource resource) {
					resources.add(resource);
					return true;
				}
			});
		} catch (CoreException e) {
		}
	}

	@Override
	public void dispose() {
		super.dispose();

	}

	/**
	 * Called when a project has been configured; refreshes the project.
	 * 
	 * @param project
	 *            the configured project
	 */
	public void projectConfigured(IProject project) {
		refresh(project);
	}

	/**
	 * Decorates the nodes and elements shown in the views.
	 * 
	 * @param o
	 *            ElementTreeNodes, LocalElementTreeNodes, Elements, ProjectTreeNodes or StageTreeNodes
	 */
	@Override
	public void decorate(final Object o, final IDecoration dec) {

		// Objects of any other type, including null, get no decoration.
		if (o instanceof ElementTreeNode) {
			decorateElementNode(o, dec);
		} else if (o instanceof LocalElementTreeNode) {
			decorateLocalElementNode(o, dec);
		} else if (o instanceof Element) {
			decorateElement(o, dec);
		} else if (o instanceof ProjectTreeNode) {
			decorateProjectNode(o, dec);
		} else if (o instanceof StageTreeNode) {
			decorateStageNode(o, dec);
		}

	}

	/**
	 * Decorates all the IProject Nodes.
	 * 
	 * @param o
	 *            the element
	 * @param dec
	 *            decoration
	 */
	private void decorateProjectNode(Object o, final IDecoration dec) {
		// get the IProjects from current project
		ProjectTreeNode projectNode = (ProjectTreeNode) o;
		if (projectNode == null)
			return;
		// get the connection name

		com.ca.endevor.model.IProject project = ProjectController.getInstance().getProject(projectNode.getNodeName());
		// The connection name is shown in parentheses after the node name, e.g. connection "CONN1"
		// gives the suffix " (CONN1)".
		String connName = project.getConnection();
		dec.addSuffix(" (" + connName + ")");
	}

	/**
	 * Decorator for elements in mapping tree view.
	 * 
	 * @param o
	 * @param dec
	 */
	private void decorateElement(Object o, final IDecoration dec) {
		Element element = (Element) o;
		if (element == null)
			return;
		// Only the exact value "Y" marks a no-source element; any other value, including null,
		// adds nothing.
		if ("Y".equals(element.getBean().getNosource())) {
			dec.addOverlay(S_ENTRY, IDecoration.BOTTOM_LEFT);
			return;
		}
	}

	/**
	 * Decorates entry stage nodes with an overlay.
	 * 
	 * @param o
	 * @param dec
	 */
	private void decorateStageNode(Object o, final IDecoration dec) {
		StageTreeNode resource = (StageTreeNode) o;
		if (resource == null || !resource.isEntry())
			return;
		// Entry stages take the bottom-right corner, while no-source elements use bottom-left.
		dec.addOverlay(S_ENTRY, IDecoration.BOTTOM_RIGHT);
		return;
	}

	/**
	 * Decorator for Local Elements in project view.
	 * 
	 * @param o
	 * @param dec
	 */
	private void decorateLocalElementNode(Object o, final IDecoration dec) {

		if (o == null)
			return;
		LocalElementTreeNode resource = (LocalElementTreeNode) o;
		// The text label is computed first because the overlays are added into the decoration it
		// returns.
		CADecoration decoration = computeTextLabelFor(resource);
		computeLabelOverlaysFor(resource, decoration);

		if (decoration != null) {

			List<DecorationContext> overlays = decoration.getOverlays();

			Map<String, String> bindings = decoration.getBindings();
			// The binding holds "+" only when the local file has changed; otherwise it is absent
			// and no prefix is added.
			String prefix = bindings.get(FILE_STATUS);
			if (overlays != null) {
				for (DecorationContext overlay : overlays) {
					ImageDescriptor desc = (ImageDescriptor) overlay.getProperty("descriptor");
					// Each overlay must carry an ImageDescriptor under "descriptor" and an Integer
					// under "location".
					int location = ((Integer) overlay.getProperty("location")).intValue();
					dec.addOverlay(desc, location);
				}
			}
			if (prefix != null)
				dec.addPrefix(prefix);
		}
	}

	/**
	 * The actual decorator for elements in project or mapping views.
	 * 
	 * @param o
	 * @param dec
	 */
	private void decorateElementNode(Object o, final IDecoration dec) {

		if (o == null)
			return;
		ElementTreeNode resource = (ElementTreeNode) o;
		// The version level is appended in brackets, e.g. level "0102" gives " : [0102]"; it is
		// added even when there are no overlays.
		String suffix = " : [" + resource.getVerlevel() + "]";
		CADecoration decoration = computeTextLabelFor(resource);
		computeLabelOverlaysFor(resource, decoration);

		if (decoration != null) {
			List<DecorationContext> overlays = decoration.getOverlays();
			if (overlays != null) {
				for (DecorationContext overlay : overlays) {
					ImageDescriptor desc = (ImageDescriptor) overlay.getProperty("descriptor");
					int location = ((Integer) overlay.getProperty("location")).intValue();
					dec.addOverlay(desc, location);
				}
			}
		}
		dec.addSuffix(suffix);

	}

	/**
	 * Compute the overlays to display based on the state of the resource.
	 * 
	 * @param resource
	 *            the element node
	 * @param decoration
	 *            the decoration that hold the overlays and bindings
	 */
	public static void computeLabelOverlaysFor(ElementTreeNode resource, CADecoration decoration) {
		// Get values from preferences
		IPreferenceStore store = UIPlugin.getDefault().getPreferenceStore();
		// These two preferences control only the signout overlays; the sourced overlay is always
		// shown when a mapping entry exists.
		boolean bShowCO = store.getBoolean("pref_co_image_label");
		boolean bShowCOS = store.getBoolean("pref_cos_image_label");

		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(resource.getLocalFile());
		// Get signout status from ElementTreeNode
		String owner = resource.getSignout();
		// The user name comes from the connection of the project that the node's own element belongs to.
		Project p = resource.getElement().getProject();
		Connection c = RepositoryController.getInstance().getConnection(p.getConnection());
		String self = c.getUserName();

		// An empty owner means the element is not signed out. The owner is compared with the user
		// name ignoring case, and only one of the two TOP_LEFT overlays can apply.
		if (bShowCO && (owner.length() > 0) && !(owner.equalsIgnoreCase(self))) {
			decoration.addOverlay(S_CHECKED_OUT, IDecoration.TOP_LEFT);
		}
		if (bShowCOS && (owner.length() > 0) && owner.equalsIgnoreCase(self))
			decoration.addOverlay(S_CHECKED_OUT_SELF, IDecoration.TOP_LEFT);

		// elements with a local mapping entry are shown as sourced
		if (entry != null) {
			decoration.addOverlay(S_SOURCED, IDecoration.BOTTOM_RIGHT);
		}
	}

	/**
	 * Compute the overlays to display based on the state of the resource.
	 * 
	 * @param resource
	 *            the local element node
	 * @param decoration
	 *            the decoration that hold the overlays and bindings
	 */
	public static void computeLabelOverlaysFor(LocalElementTreeNode resource, CADecoration decoration) {
		IFile localFile = resource.getLocalFile();

		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(localFile);

		if (entry != null) {
			// UNKNOWN is tested first, so it wins over NOT_SYNCHRONIZED; at most one status
			// overlay is placed bottom-right.
			if (entry.getFileStatus().contains(StatusFlag.UNKNOWN)) // should
																	// be
																	// handled
																	// before
																	// other
																	// errors.
			{
				decoration.addOverlay(S_UNKNOWN, IDecoration.BOTTOM_RIGHT);
			} else if (entry.getFileStatus().contains(StatusFlag.NOT_SYNCHRONIZED)) {
				decoration.addOverlay(S_NOT_SYNC, IDecoration.BOTTOM_RIGHT);
			} else if (!entry.isUnsourced()
					&& (entry.getFileStatus().isEmpty() || entry.getFileStatus().contains(StatusFlag.FILE_CHANGED))) {
				decoration.addOverlay(S_SOURCED, IDecoration.BOTTOM_RIGHT);
			}
		}

		try {
			// Markers are read only for files that exist, because findMaxProblemSeverity throws
			// for a missing resource.
			if (localFile != null && localFile.exists()) {
				// This counts only markers of exactly the PROBLEM type on the file itself. It
				// returns -1 when there are none, so no overlay is added.
				int maxSeverity = localFile.findMaxProblemSeverity(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
				if (maxSeverity == IMarker.SEVERITY_ERROR) {
					ImageDescriptor error = S_ERROR;
					if (error == null) { // uses system ID if not otherwise
						IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
						error = workbench.getSharedImages().getImageDescriptor(ISharedImages.IMG_DEC_FIELD_ERROR);
					}
					decoration.addOverlay(error, IDecoration.BOTTOM_LEFT);
				}
				// There is a single maximum severity, so the error and warning overlays never both
				// appear; info severity adds nothing.
				if (maxSeverity == IMarker.SEVERITY_WARNING) {
					ImageDescriptor warning = S_WARNING;
					if (warning == null) { // uses system ID if not otherwise
						IWorkbench workbench = UIPlugin.getDefault().getWorkbench();
						warning = workbench.getSharedImages().getImageDescriptor(
								ISharedImages.IMG_DEC_FIELD_WARNING);
					}
					decoration.addOverlay(warning, IDecoration.BOTTOM_LEFT);
				}
			}

		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Compute the text decorators to display for the resource.
	 * 
	 * @param resource
	 *            the resource
	 * @return The label decoration.
	 */
	public static CADecoration computeTextLabelFor(IElementTreeNode resource) {
		EnumSet<StatusFlag> fileStatus;
		String sFormat = ""; //$NON-NLS-1$
		Map<String, String> bindings = new HashMap<String, String>(3);

		IFile localFile = resource.getLocalFile();
		// With no local file there is no mapping entry, so the empty bindings produce no prefix.
		if (localFile == null) {
			return new CADecoration(sFormat, bindings);
		}
		ListingMapperEntry entry = TempFileManager.getInstance().getListingMapperEntry(localFile);

		if (entry != null) {
			fileStatus = entry.getFileStatus();

			if (fileStatus.contains(StatusFlag.FILE_CHANGED)) {
				bindings.put(FILE_STATUS, "+"); //$NON-NLS-1$
			}

		}
		return new CADecoration(sFormat, bindings);
	}

}

package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.ProjectController;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.Stage;
import com.ca.endevor.model.ui.ElementTreeNode;
import com.ca.endevor.model.ui.EnvironmentTreeNode;
import com.ca.endevor.model.ui.IEndevorTreeNode;
import com.ca.endevor.model.ui.LocalElementTreeNode;
import com.ca.endevor.model.ui.LocalProjectTreeNode;
import com.ca.endevor.model.ui.ProjectTreeNode;
import com.ca.endevor.model.ui.RepositoryTreeNode;
import com.ca.endevor.model.ui.StageTreeNode;
import com.ca.endevor.model.ui.SubSystemTreeNode;
import com.ca.endevor.model.ui.SystemTreeNode;
import com.ca.endevor.ui.UIPlugin;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Labels and icons of the nodes of the repository, project and element map trees.
 */
public class EndevorMapLabelProvider extends LabelProvider implements IStyledLabelProvider {

	/**
	 * Nodes are named by getNodeName; element nodes add their type and stage nodes (named by
	 * number) the stage name, e.g. "PROG1 (COBOL)" and "1 (QASTG1)".
	 */
	@Override
	public String getText(final Object element) {
		if (element instanceof ElementTreeNode) {
			Element ele = ((ElementTreeNode) element).getElement();
			return ele.getName() + " (" + ele.getTypeName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (element instanceof StageTreeNode) {
			StageTreeNode node = (StageTreeNode) element;
			Stage stage = node.getLocation().getStage();
			if (stage != null && stage.getBean() != null && stage.getBean().getStgName() != null) {
				return node.getNodeName() + " (" + stage.getBean().getStgName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return node.getNodeName();
		}
		if (element instanceof IEndevorTreeNode) {
			return ((IEndevorTreeNode) element).getNodeName();
		}
		return element == null ? "" : element.toString(); //$NON-NLS-1$
	}

	@Override
	public StyledString getStyledText(final Object element) {
		return new StyledString(getText(element));
	}

	/**
	 * Images come from the plug-in image registry; unknown nodes have none.
	 */
	@Override
	public Image getImage(final Object element) {
		String key = null;
		if (element instanceof RepositoryTreeNode) {
			key = "small/repository.png"; //$NON-NLS-1$
		} else if (element instanceof SystemTreeNode) {
			key = "small/system.png"; //$NON-NLS-1$
		} else if (element instanceof SubSystemTreeNode) {
			key = "small/subsystem.png"; //$NON-NLS-1$
		} else if (element instanceof EnvironmentTreeNode) {
			key = "small/environment.png"; //$NON-NLS-1$
		} else if (element instanceof StageTreeNode) {
			// Stage 1 and stage 2 of an environment have their own icons.
			key = "1".equals(((StageTreeNode) element).getStageNumber()) ? "small/stage_a.png" //$NON-NLS-1$ //$NON-NLS-2$
					: "small/stage_b.png"; //$NON-NLS-1$
		} else if (element instanceof ElementTreeNode) {
			key = "small/element.png"; //$NON-NLS-1$
		} else if (element instanceof ProjectTreeNode) {
			// A project being loaded shows the processing animation.
			Image busy = ProjectController.getInstance().getIndicationImage(element);
			if (busy != null) {
				return busy;
			}
			key = ((ProjectTreeNode) element).hasChildren() ? "small/projectFull.png" //$NON-NLS-1$
					: "small/projectEmpty.png"; //$NON-NLS-1$
		} else if (element instanceof LocalProjectTreeNode) {
			key = "small/project_loc.png"; //$NON-NLS-1$
		} else if (element instanceof LocalElementTreeNode) {
			key = "small/project_loc_file.png"; //$NON-NLS-1$
		}
		return key == null ? null : UIPlugin.getDefault().getImage(key);
	}
}

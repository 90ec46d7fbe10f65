package com.ca.endevor.commands;

import com.ca.endevor.model.RepositoryController;
import com.ca.endevor.model.ui.RepositoryTreeNode;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of the command "com.ca.endevor.ui.removeConnectionCommand": removes the connections
 * selected in the repository view after a confirmation.
 */
public class RemoveConnectionHandler extends AbstractHandler {

	/**
	 * Enabled by the repository view while only connection nodes are selected
	 * (UIPlugin.enableRemoveConnectionHandler / disableRemoveConnectionHandler).
	 * 
	 * @param state
	 *            the new enablement
	 */
	public void setEnableState(final boolean state) {
		setBaseEnabled(state);
	}

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		// Only connection nodes are removed; other selected items are ignored.
		List<String> names = new ArrayList<String>();
		for (Object selected : ((IStructuredSelection) selection).toList()) {
			if (selected instanceof RepositoryTreeNode) {
				names.add(((RepositoryTreeNode) selected).getNodeName());
			}
		}
		if (names.isEmpty()) {
			return null;
		}
		String list = String.join(", ", names); //$NON-NLS-1$
		if (!MessageDialog.openConfirm(HandlerUtil.getActiveShell(event), Messages.RemoveConnectionHandler_Title,
				Messages.bind(Messages.RemoveConnectionHandler_Message, list))) {
			return null;
		}
		for (String name : names) {
			RepositoryController.getInstance().removeConnection(name);
		}
		return null;
	}
}

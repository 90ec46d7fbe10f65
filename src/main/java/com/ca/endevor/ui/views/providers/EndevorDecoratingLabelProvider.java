package com.ca.endevor.ui.views.providers;

import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.ui.ElementTreeNode;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.ui.PlatformUI;

/**
 * Wraps an EndevorMapLabelProvider and applies the enabled workbench decorators (among them
 * "com.ca.endevor.ui.decorator") to its labels and icons. Element nodes get a tool tip.
 */
public class EndevorDecoratingLabelProvider extends DecoratingStyledCellLabelProvider {

	/**
	 * @param labelProvider
	 *            the provider of the undecorated labels
	 */
	public EndevorDecoratingLabelProvider(final EndevorMapLabelProvider labelProvider) {
		// The workbench label decorator is owned by this provider and disposed with it.
		super(labelProvider, PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(), null);
	}

	/**
	 * Element nodes show name, type, version level and the user they are signed out to; other
	 * nodes have no tool tip.
	 */
	@Override
	public String getToolTipText(final Object element) {
		if (element instanceof ElementTreeNode) {
			Element ele = ((ElementTreeNode) element).getElement();
			StringBuilder tip = new StringBuilder(ele.getName()).append(" (").append(ele.getTypeName()) //$NON-NLS-1$
					.append(") ").append(ele.getVvll()); //$NON-NLS-1$
			String signout = ele.getSignout();
			if (signout != null && !signout.isEmpty()) {
				tip.append("\nSigned out to ").append(signout); //$NON-NLS-1$
			}
			return tip.toString();
		}
		return null;
	}
}

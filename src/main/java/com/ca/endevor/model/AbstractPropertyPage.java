package com.ca.endevor.model;

import com.ca.endevor.ui.UIPlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.dialogs.PropertyPage;
import org.eclipse.ui.views.properties.PropertySheet;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * Base of the property pages of the plug-in: helpers for a grid of label and text field rows.
 */
public abstract class AbstractPropertyPage extends PropertyPage
{
	private static final String PROPERTY_SHEET_ID = "org.eclipse.ui.views.PropertySheet"; //$NON-NLS-1$

	/**
	 * @return a composite filling the parent with a grid of the given number of columns
	 */
	protected Composite createComposite(Composite parent, int numColumns)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		return composite;
	}

	/**
	 * @return a label spanning the given number of columns
	 */
	protected Label createLabel(Composite parent, String text, int span)
	{
		Label label = new Label(parent, SWT.NONE);
		label.setText(text == null ? "" : text); //$NON-NLS-1$
		GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		data.horizontalSpan = span;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * @return a single-line text field filling its row; read-only unless editable. A null text
	 *         shows as empty.
	 */
	protected Text createTextField(Composite parent, boolean editable, String text)
	{
		Text field = new Text(parent, SWT.BORDER | SWT.SINGLE | (editable ? SWT.NONE : SWT.READ_ONLY));
		field.setText(text == null ? "" : text); //$NON-NLS-1$
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return field;
	}

	/**
	 * Refreshes the Properties view, when it is open, so it shows the applied values.
	 */
	protected void updatePropertySheet()
	{
		IWorkbenchPage page = UIPlugin.getActivePage();
		if (page == null)
		{
			return;
		}
		IViewPart view = page.findView(PROPERTY_SHEET_ID);
		if (view instanceof PropertySheet && ((PropertySheet) view).getCurrentPage() instanceof PropertySheetPage)
		{
			((PropertySheetPage) ((PropertySheet) view).getCurrentPage()).refresh();
		}
	}
}

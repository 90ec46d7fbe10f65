package com.ca.endevor.model.scl;

import com.ca.endevor.element.actionopts.DeleteActionOptions;
import com.ca.endevor.model.entities.Element;

import java.util.List;

/**
 * DELETE ELEMENT statement for a package.
 */
public class DeleteSCL extends SCLStatement
{
	private final DeleteActionOptions options;

	/**
	 * @param element
	 *            element to delete
	 * @param options
	 *            delete options (CCID, comment, override signout)
	 * @param withOptions
	 *            whether the OPTIONS clause is written
	 */
	public DeleteSCL(Element element, DeleteActionOptions options, boolean withOptions)
	{
		super(element, withOptions);
		this.options = options;
	}

	@Override
	protected String getAction()
	{
		return "DELETE"; //$NON-NLS-1$
	}

	@Override
	protected List<String> getOptions()
	{
		return commonOptions(this.options.getCcid(), this.options.getComment(), this.options.isOverrideSignout());
	}
}

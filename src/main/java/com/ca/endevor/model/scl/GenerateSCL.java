package com.ca.endevor.model.scl;

import com.ca.endevor.element.actionopts.GenerateActionOptions;
import com.ca.endevor.model.entities.Element;

import java.util.List;

/**
 * GENERATE ELEMENT statement for a package.
 */
public class GenerateSCL extends SCLStatement
{
	private final GenerateActionOptions options;

	/**
	 * @param element
	 *            element to generate
	 * @param options
	 *            generate options (CCID, comment, override signout)
	 * @param withOptions
	 *            whether the OPTIONS clause is written
	 */
	public GenerateSCL(Element element, GenerateActionOptions options, boolean withOptions)
	{
		super(element, withOptions);
		this.options = options;
	}

	@Override
	protected String getAction()
	{
		return "GENERATE"; //$NON-NLS-1$
	}

	@Override
	protected List<String> getOptions()
	{
		return commonOptions(this.options.getCcid(), this.options.getComment(), this.options.isOverrideSignout());
	}
}

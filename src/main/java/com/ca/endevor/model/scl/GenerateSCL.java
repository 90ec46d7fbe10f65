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
	 *            generate options (CCID, comment, override signout, in place, no source, processor group)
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
		List<String> clauses = commonOptions(this.options.getCcid(), this.options.getComment(),
				this.options.isOverrideSignout());
		// Not in place: the element is first copied back to the entry stage; without source applies to that copy.
		if (!this.options.isGenerateInPlace())
		{
			clauses.add("COPYBACK"); //$NON-NLS-1$
			if (this.options.isGenerateNoSource())
			{
				clauses.add("NOSOURCE"); //$NON-NLS-1$
			}
		}
		String procGroup = this.options.getProcGroup();
		if (procGroup != null && !procGroup.trim().isEmpty())
		{
			clauses.add("PROCESSOR GROUP " + quote(procGroup.trim())); //$NON-NLS-1$
		}
		return clauses;
	}
}

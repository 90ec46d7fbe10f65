package com.ca.endevor.model.scl;

import com.ca.endevor.model.entities.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * One SCL statement for an element, as written into a package: the action, the element and its
 * location, the options, and the closing period.
 */
public abstract class SCLStatement
{
	private static final String NL = "\n"; //$NON-NLS-1$

	protected final Element element;
	/**
	 * Whether the OPTIONS clause is written.
	 */
	protected final boolean withOptions;

	protected SCLStatement(Element element, boolean withOptions)
	{
		this.element = element;
		this.withOptions = withOptions;
	}

	/**
	 * @return the action keyword, e.g. "DELETE"
	 */
	protected abstract String getAction();

	/**
	 * @return the option clauses of this statement, e.g. "CCID 'C1'", in order
	 */
	protected abstract List<String> getOptions();

	/**
	 * @return the statement text, one clause a line, ending with a period line
	 */
	public String getSCL()
	{
		StringBuilder scl = new StringBuilder();
		scl.append(getAction()).append(" ELEMENT ").append(quote(this.element.getName())).append(NL); //$NON-NLS-1$
		scl.append("  FROM ENVIRONMENT ").append(quote(this.element.getEnvironment().getName())).append(NL); //$NON-NLS-1$
		scl.append("       SYSTEM ").append(quote(this.element.getSystem().getName())).append(NL); //$NON-NLS-1$
		scl.append("       SUBSYSTEM ").append(quote(this.element.getSubsystem().getName())).append(NL); //$NON-NLS-1$
		scl.append("       TYPE ").append(quote(this.element.getTypeName())).append(NL); //$NON-NLS-1$
		scl.append("       STAGE NUMBER ").append(this.element.getStage().getSequenceNumberAsString()).append(NL); //$NON-NLS-1$
		if (this.withOptions)
		{
			List<String> options = getOptions();
			for (int i = 0; i < options.size(); i++)
			{
				scl.append(i == 0 ? "  OPTIONS " : "          ").append(options.get(i)).append(NL); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		scl.append('.').append(NL);
		return scl.toString();
	}

	@Override
	public String toString()
	{
		return getSCL();
	}

	/**
	 * Adds the CCID, COMMENTS and OVERRIDE SIGNOUT clauses; empty values are left out.
	 */
	protected static List<String> commonOptions(String ccid, String comment, boolean overrideSignout)
	{
		List<String> options = new ArrayList<String>();
		if (ccid != null && !ccid.trim().isEmpty())
		{
			options.add("CCID " + quote(ccid.trim())); //$NON-NLS-1$
		}
		if (comment != null && !comment.trim().isEmpty())
		{
			options.add("COMMENTS " + quote(comment.trim())); //$NON-NLS-1$
		}
		if (overrideSignout)
		{
			options.add("OVERRIDE SIGNOUT"); //$NON-NLS-1$
		}
		return options;
	}

	/**
	 * Puts a value in single quotes, doubling any quote inside it.
	 */
	protected static String quote(String value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

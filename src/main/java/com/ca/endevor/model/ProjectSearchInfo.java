package com.ca.endevor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Search state of a project: whether it holds the results of a repository search or of an
 * element search in a project's location (project view), the element names asked for, and the
 * text of the information bar of the element views.
 */
public class ProjectSearchInfo
{
	private final Project project;
	/**
	 * Search started from the repository view.
	 */
	private boolean searchProject = false;
	/**
	 * Search for elements started from the project view.
	 */
	private boolean searchProjectElement = false;
	/**
	 * Element names as typed, e.g. "A, B;C".
	 */
	private String elementListAsString = ""; //$NON-NLS-1$
	/**
	 * The element names split from elementListAsString.
	 */
	private List<String> projectViewElementsList = new ArrayList<String>();

	public ProjectSearchInfo(Project project)
	{
		this.project = project;
	}

	public void updateSearchProject(boolean parSearchProject)
	{
		this.searchProject = parSearchProject;
	}

	public void updateSearchProjectElement(boolean parSearchProjectElement)
	{
		this.searchProjectElement = parSearchProjectElement;
	}

	public boolean isSearchProjectElement()
	{
		return this.searchProjectElement;
	}

	public void updateElementListAsString(String elementList)
	{
		this.elementListAsString = elementList == null ? "" : elementList; //$NON-NLS-1$
	}

	/**
	 * Keeps the element names to look for; empty names are dropped.
	 */
	public void findProjectViewElementsList(List<String> elementNames)
	{
		this.projectViewElementsList = new ArrayList<String>();
		if (elementNames == null)
		{
			return;
		}
		for (String elementName : elementNames)
		{
			if (elementName != null && !elementName.trim().isEmpty())
			{
				this.projectViewElementsList.add(elementName.trim());
			}
		}
	}

	/**
	 * @return the element names of an element search from the project view
	 */
	public List<String> getProjectViewElementsList()
	{
		return this.projectViewElementsList;
	}

	/**
	 * @return the text of the information bar: what was asked for and where
	 */
	public String constructInfoBarText()
	{
		String type = this.project.getType();
		if (this.searchProjectElement)
		{
			return Messages.bind(Messages.ProjectSearchInfo_ProjectViewSearch, new Object[] { this.elementListAsString,
					type, this.project.getOriginalSearchProjectName() });
		}
		Object[] args = new Object[] { this.project.getElement(), type, this.project.getEnvironmentName(),
				this.project.getStageNum(), this.project.getSystemName(), this.project.getSubsystemName(),
				this.project.getName() };
		if (this.project.isSearchProject())
		{
			return Messages.bind(Messages.ProjectSearchInfo_RepositorySearch, args);
		}
		return Messages.bind(Messages.ProjectSearchInfo_Project, args);
	}
}

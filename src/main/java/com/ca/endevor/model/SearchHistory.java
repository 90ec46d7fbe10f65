package com.ca.endevor.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The most recent search projects, newest first.
 */
public final class SearchHistory
{
	private static final int MAX_ENTRIES = 10;

	private static final LinkedList<Project> PROJECTS = new LinkedList<Project>();

	private SearchHistory()
	{
	}

	/**
	 * Records a search project as the newest entry; the oldest entry is dropped beyond ten.
	 */
	public static synchronized void addProject(Project project)
	{
		PROJECTS.remove(project);
		PROJECTS.addFirst(project);
		while (PROJECTS.size() > MAX_ENTRIES)
		{
			PROJECTS.removeLast();
		}
	}

	/**
	 * @return the recorded search projects, newest first
	 */
	public static synchronized List<Project> getProjects()
	{
		return new ArrayList<Project>(PROJECTS);
	}
}

/*
 * Lists elements at an Endevor location over REST as a job and keeps the results for the caller.
 * Every public constructor funnels into the private one, which fills unset location parts with the
 * wildcard "*" and builds the REST client. The public ones then set the project, element type and
 * request parameters. run sends the request, parses the JSON reply into Element or
 * ElementChangeLvl objects chosen by dataQuery, casts each to T and appends it to elemList.
 * isSameJob compares two jobs by connection name, pattern, location and request parameters.
 */
package com.ca.endevor.jobs.elements;

import com.ca.endevor.jobs.IListJob;
import com.ca.endevor.model.Connection;
import com.ca.endevor.model.EndevorRestManager;
import com.ca.endevor.model.Project;
import com.ca.endevor.model.entities.Element;
import com.ca.endevor.model.entities.ElementChangeLvl;
import com.ca.endevor.model.ui.LocationDescriptor;
import com.ca.endevor.service.EndevorServiceRest;
import com.ca.endevor.service.EndevorStatus;
import com.ca.endevor.service.ProcessedActionResponse;
import com.ca.endevor.service.beans.ElementChangeLvlJsonBean;
import com.ca.endevor.service.beans.ElementJsonBean;
import com.ca.endevor.ui.UIPlugin;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

public class ListElementsJob<T> extends Job implements IListJob {

	public static final String JOB_FAMILY = "ListElementsJob"; //$NON-NLS-1$
	public static final String ACTION_NAME = "List elements"; //$NON-NLS-1$

	public static final String ELEMENT_SUMMARY = "ELE";
	public static final String COMPONENT_SUMMARY = "COMP";
	public static final String NO_SEARCH = "NOS";

	private Connection conn;
	private Project project;
	private LocationDescriptor location;
	/**
	 * Client scoped to the environment, stage, system, subsystem and type fixed in the
	 * constructor; run only adds the element name.
	 */
	private EndevorServiceRest.DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle client;

	/**
	 * Severity of failure statuses: INFO for quiet jobs, ERROR otherwise; successful runs report
	 * OK.
	 */
	private int status = IStatus.INFO;

	//request params
	private String elementPattern;
	private String typePattern;
	private LinkedList<T> elemList;
	private Class<T> elemType;
	private String dataQuery;
	private String search;
	private String path;
	/**
	 * Sent with every request; only the search constructor replaces this default.
	 */
	private String isReturn = "ALL";

	/**
	 * List Elements Job for a project with a data query
	 */
	public ListElementsJob(Project prj, boolean isQuiet, String dataQuery, Class<T> elemType) {
		// The chained constructor clears dataQuery, so it must be assigned after this call.
		this(prj, isQuiet, elemType);
		this.dataQuery = dataQuery;
	}

	/**
	 * List Elements Job for a project
	 */
	public ListElementsJob(Project prj, boolean isQuiet, Class<T> elemType) {
		this(prj.getConnectionObject(), prj.getLocationDescriptor(), prj.getType(), prj.getElement(), isQuiet);
		this.setName(Messages.ListElementsJob_listingElementsForProject + prj.getName());

		this.project = prj;
		this.elemType = elemType;
		dataQuery = null;
	}

	/**
	 * List Elements Job for a single element
	 */
	public ListElementsJob(Element ele, boolean isQuiet, String dataQuery, Class<T> elemType) {
		// The element's own name becomes the element pattern, so run targets that element rather
		// than the whole location.
		this(ele.getProject().getConnectionObject(), ele.getLocation(), ele.getTypeName(), ele.getName(), isQuiet);
		this.setName(Messages.ListElementsJob_listingElement + ele.getFullName());
		this.project = ele.getProject();

		this.elemType = elemType;
		this.dataQuery = dataQuery;
	}

	/**
	 * List Search Job
	 */
	public ListElementsJob(Project prj, boolean isQuiet, Class<T> elemType, String search, String isReturn, String path) {
		this(prj, isQuiet, elemType);
		this.search = search;
		this.path = path;
		this.isReturn = isReturn;
		// Search projects send NOS whatever search was passed.
		if (prj.isSearchProject()) {
			this.search = NO_SEARCH;
		}
	}

	/**
	 * Generic constructor for List Elements Job.
	 * @param location
	 * @param elementPattern
	 * @param isQuiet 
	 */
	private ListElementsJob(Connection conn, LocationDescriptor location, String typePattern, String elementPattern, boolean isQuiet) {
		super(Messages.ListElementsJob_GettingELements);
		this.conn = conn;
		this.elementPattern = elementPattern;
		this.typePattern = typePattern;
		this.location = location;
		// Unset location parts widen the request with "*". For example, a location with only
		// environment DEV and stage 1 gives DEV, 1, *, * for environment, stage, system and
		// subsystem.
		String envName = "*";
		String sysName = "*";
		String subsysName = "*";
		String stageNum = "*";

		if (location.getEnvironment() != null)
			envName = location.getEnvironment().getName();
		if (location.getSystem() != null)
			sysName = location.getSystem().getName();
		if (location.getSubsystem() != null)
			subsysName = location.getSubsystem().getName();
		if (location.getStage() != null)
			stageNum = location.getStage().getSequenceNumberAsString();

		// location must be non-null, since it is dereferenced above; typePattern is passed as is
		// as the type.
		client = EndevorRestManager.getInstance().eleAPIResource(conn, envName, stageNum,
				sysName, subsysName, typePattern);

		elemList = new LinkedList<T>();
		status = isQuiet ? IStatus.INFO : IStatus.ERROR;
		setPriority(Job.INTERACTIVE);
	}

	/**
	 * List Elements Job for a given location
	 * @param location
	 * @param typePattern
	 * @param elementPattern
	 * @param isQuiet 
	 */
	public ListElementsJob(Project prj, LocationDescriptor location, String typePattern, String elementPattern, String dataQueryValue,
			String search, Class<T> elemType, boolean isQuiet) {
		this(prj.getConnectionObject(), location, typePattern, elementPattern, isQuiet);

		this.project = prj;

		this.dataQuery = dataQueryValue;
		this.search = search;
		this.elemType = elemType;
	}

	@Override
	public final boolean belongsTo(Object family) {
		// Jobs can be grouped per connection by passing the listElementJob message plus the
		// connection name as the family; other families fall back to Job's rule.
		if (family.equals(Messages.ListElementsJob_listElementJob + conn.getConnectionName())) {
			return true;
		}
		return super.belongsTo(family);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		ProcessedActionResponse response = null;
		try {
			UIPlugin.logInfo("[" + conn.getConnectionName() + "] - " + Messages.ListElementsJob_listElements); //$NON-NLS-1$ //$NON-NLS-2$

			String resultJSON = null;
			try {
				// A non-empty pattern narrows the request to that element pattern; a null or empty
				// one lists the whole location.
				if (elementPattern != null && !elementPattern.isEmpty()) {
					resultJSON = client.element(elementPattern).getAsJson(this.dataQuery, this.path, this.search, isReturn, String.class,
							monitor);
				} else {
					resultJSON = client.getAsJson(this.dataQuery, this.path, this.search, isReturn, String.class, monitor);
				}
			} catch (WebApplicationException e) {
				// HTTP error replies keep the server's body, when present, in the failure status;
				// resultJSON may stay null here.
				Response errorResponse = e.getResponse();
				if (errorResponse.hasEntity()) {
					resultJSON = errorResponse.readEntity(String.class);
				}
				response = new ProcessedActionResponse(resultJSON);
				EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.ListElementsJob_listElements, e);
				return new EndevorStatus(status, Messages.ListElementsJob_listElements, Messages.ListElementsJob_listElements + Messages.Failed,
						response);
			}

			// A missing body is reported as no server, at the job's failure severity.
			if (resultJSON == null) {
				EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.ListElementsJob_listElements, null);
				return new EndevorStatus(status, Messages.ListElementsJob_listElements, UIPlugin.bind("PackageViewController.NoServer")); //$NON-NLS-1$
			}
			response = new ProcessedActionResponse(resultJSON);

			boolean component = false;
			// Switching on a null String would throw, so a null query becomes empty. This persists
			// in the field, so getDataQuery and isSameJob see "" after the run.
			if (this.dataQuery == null) {
				this.dataQuery = "";
			}
			switch (this.dataQuery) {
			case COMPONENT_SUMMARY:
				component = true;
				// falls through: component summaries are read as change levels too
			case ELEMENT_SUMMARY:
				// ELE and COMP replies hold change levels; the flag tells each ElementChangeLvl
				// whether it came from a component summary.
				ArrayList<ElementChangeLvlJsonBean> respChangeLvlList = response.getProcessedData(ElementChangeLvlJsonBean.class);
				for (ElementChangeLvlJsonBean eJB : respChangeLvlList) {
					this.elemList.add(elemType.cast(new ElementChangeLvl(eJB, component, this.project)));
				}
				break;
			default:
				// Any other query, including the empty one, is read as full element records.
				ArrayList<ElementJsonBean> respElmList = response.getProcessedData(ElementJsonBean.class);
				for (ElementJsonBean elementJsonBean : respElmList) {
					// elemType.cast throws if T does not match the built type, and the outer catch
					// turns that into a failure status. Results are appended, so a second run adds
					// to the first run's list.
					this.elemList.add(elemType.cast(new Element(elementJsonBean, this.project)));
				}
				break;
			}

			EndevorRestManager.logResult(response, conn.getConnectionName(), Messages.ListElementsJob_listElements, null);
		} catch (Exception e) {
			// Any other failure is logged with its exception and returned at the job's failure
			// severity.
			EndevorRestManager.logResult(conn.getConnectionName(), Messages.ListElementsJob_listElements, e);
			return new EndevorStatus(status, Messages.ListElementsJob_listElements, Messages.ListElementsJob_listElements + Messages.Failed, e);
		}
		return new EndevorStatus(IStatus.OK, Messages.ListElementsJob_listElements, Messages.ListElementsJob_listElements + Messages.Ended,
				response);
	}

	@Override
	public final boolean isSameJob(Job job) {
		// Two jobs are the same only when they share connection name, element pattern (or both
		// have none) and location, and every other request parameter is equal or null on both.
		if (!(job instanceof ListElementsJob<?>))
			return false;
		ListElementsJob<?> elementsJob = (ListElementsJob<?>) job;
		// Connections match by name, so two distinct Connection objects with the same name count
		// as the same.
		if (!conn.getConnectionName().equals(elementsJob.getConnection().getConnectionName())) {
			return false;
		}
		if (!Objects.equals(elementPattern, elementsJob.getElementPattern())) {
			return false;
		}
		if (!location.isSameLocation(elementsJob.getLocation())) {
			return false;
		}
		if (dataQuery == null) {
			if (elementsJob.getDataQuery() != null)
				return false;
		} else if (!dataQuery.equals(elementsJob.getDataQuery())) {
			return false;
		}
		if (search == null) {
			if (elementsJob.getSearch() != null)
				return false;
		} else if (!search.equals(elementsJob.getSearch())) {
			return false;
		}
		if (path == null) {
			if (elementsJob.getPath() != null)
				return false;
		} else if (!path.equals(elementsJob.getPath())) {
			return false;
		}
		if (isReturn == null) {
			if (elementsJob.getIsReturn() != null)
				return false;
		} else if (!isReturn.equals(elementsJob.getIsReturn())) {
			return false;
		}
		if (typePattern == null) {
			if (elementsJob.getTypePattern() != null)
				return false;
		} else if (!typePattern.equals(elementsJob.getTypePattern())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the job's own list, not a copy; it is empty until run adds to it.
	 */
	public final LinkedList<T> getElemList() {
		return elemList;
	}

	public final String getDataQuery() {
		return dataQuery;
	}

	/**
	 * Changes the query used by the next run and by isSameJob.
	 */
	public void setDataQuery(String dataQuery) {
		this.dataQuery = dataQuery;
	}

	public final LocationDescriptor getLocation() {
		return location;
	}

	public final String getElementPattern() {
		return elementPattern;
	}

	public final String getTypePattern() {
		return typePattern;
	}

	public final String getSearch() {
		return search;
	}

	public final String getPath() {
		return path;
	}

	public final String getIsReturn() {
		return isReturn;
	}

	@Override
	public final Connection getConnection() {
		return conn;
	}
}

package com.ca.endevor.service;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * REST client of the repository service. One instance holds the service address, the datasource and
 * the credentials of one connection; its factory methods give the resources, named after their paths
 * below {@code {base}/{datasource}/}. The contract is described in stubs/REST.md.
 * <p>
 * Every call runs on a worker thread and is polled every 100 ms against the progress monitor: a
 * cancelled monitor abandons the request and the call returns null. An HTTP status of 300 or more
 * throws a {@link WebApplicationException} whose response entity (the JSON body) is buffered.
 */
public class EndevorServiceRest {

	/** Path of the service below protocol://host:port/ */
	public static final String API_PATH = "EndevorService/api/v2/"; //$NON-NLS-1$

	private static final int CONNECT_TIMEOUT = 10000;
	private static final long POLL_INTERVAL = 100;
	private static final String WILDCARD = "*"; //$NON-NLS-1$
	private static final String OCTET_AND_JSON = MediaType.APPLICATION_OCTET_STREAM + ", " + MediaType.APPLICATION_JSON; //$NON-NLS-1$
	private static final String TEXT_AND_JSON = MediaType.TEXT_PLAIN + ", " + MediaType.APPLICATION_JSON; //$NON-NLS-1$

	/** Print kinds by print type 1..10 (PrintElementJob / BrowseElement). */
	private static final String[] PRINT_KINDS = { null, "BROWSE", "LISTING", "MASTER", "HISTORY", "CHANGES", "SUMMARY", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			"COMPONENTS", "COMPHISTORY", "COMPCHANGES", "COMPSUMMARY" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Endevor REST call"); //$NON-NLS-1$
		thread.setDaemon(true);
		return thread;
	});

	private static Client client;

	private final URI baseUri;
	private final String datasource;
	private final String authorization;
	private final int readTimeout;

	/**
	 * @param baseUri protocol://host:port/EndevorService/api/v2/
	 * @param datasource the datasource (configuration) name
	 * @param user user sent with HTTP Basic on every call
	 * @param secret password or ticket sent with the user
	 * @param readTimeoutSeconds read timeout of each call
	 */
	public EndevorServiceRest(URI baseUri, String datasource, String user, String secret, int readTimeoutSeconds) {
		this.baseUri = baseUri;
		this.datasource = datasource;
		String pair = (user == null ? "" : user) + ":" + (secret == null ? "" : secret); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		this.readTimeout = readTimeoutSeconds * 1000;
	}

	/**
	 * The shared Jersey client, created with the bundle's class loader as context class loader so
	 * that Jersey finds its providers inside OSGi.
	 */
	private static synchronized Client getClient() {
		if (client == null) {
			Thread thread = Thread.currentThread();
			ClassLoader old = thread.getContextClassLoader();
			thread.setContextClassLoader(EndevorServiceRest.class.getClassLoader());
			try {
				client = ClientBuilder.newBuilder().property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT)
						.register(MultiPartFeature.class).build();
			} finally {
				thread.setContextClassLoader(old);
			}
		}
		return client;
	}

	private static String wild(String value) {
		return (value == null || value.isEmpty()) ? WILDCARD : value;
	}

	/** Adds the query parameters given as name/value pairs; null values are left out. */
	private static WebTarget query(WebTarget target, String... namesAndValues) {
		Map<String, Object> values = new HashMap<String, Object>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				target = target.queryParam(namesAndValues[i], "{" + namesAndValues[i] + "}"); //$NON-NLS-1$ //$NON-NLS-2$
				values.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return values.isEmpty() ? target : target.resolveTemplates(values);
	}

	private WebTarget datasourceTarget() {
		return getClient().target(baseUri).path("{datasource}").resolveTemplate("datasource", datasource); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private WebTarget systemTarget(String environment, String stage, String system) {
		return datasourceTarget().path("env/{environment}/stgnum/{stage}/sys/{system}") //$NON-NLS-1$
				.resolveTemplate("environment", wild(environment)).resolveTemplate("stage", wild(stage)) //$NON-NLS-1$ //$NON-NLS-2$
				.resolveTemplate("system", wild(system)); //$NON-NLS-1$
	}

	/**
	 * Sends one request on a worker thread and waits for it, polling the monitor.
	 *
	 * @return the entity as responseType (InputStream results are read fully), or null when the
	 *         monitor was cancelled
	 */
	<T> T invoke(final WebTarget target, final String method, final Entity< ? > entity, final String accept,
			final Class<T> responseType, IProgressMonitor monitor) {
		Callable<T> call = new Callable<T>() {
			@Override
			public T call() throws Exception {
				Thread thread = Thread.currentThread();
				ClassLoader old = thread.getContextClassLoader();
				thread.setContextClassLoader(EndevorServiceRest.class.getClassLoader());
				try {
					Response response = target.request(accept).header(HttpHeaders.AUTHORIZATION, authorization)
							.property(ClientProperties.READ_TIMEOUT, readTimeout).method(method, entity);
					return read(response, responseType);
				} finally {
					thread.setContextClassLoader(old);
				}
			}
		};
		Future<T> future = EXECUTOR.submit(call);
		try {
			while (true) {
				try {
					if (monitor == null) {
						return future.get();
					}
					return future.get(POLL_INTERVAL, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
					if (monitor.isCanceled()) {
						future.cancel(true);
						return null;
					}
				}
			}
		} catch (InterruptedException e) {
			future.cancel(true);
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new ProcessingException(cause);
		}
	}

	private static <T> T read(Response response, Class<T> responseType) {
		if (response.getStatus() >= 300) {
			response.bufferEntity();
			throw new WebApplicationException(response);
		}
		if (responseType == InputStream.class) {
			byte[] bytes = response.hasEntity() ? response.readEntity(byte[].class) : new byte[0];
			response.close();
			return responseType.cast(new ByteArrayInputStream(bytes));
		}
		if (!response.hasEntity()) {
			response.close();
			return responseType == String.class ? responseType.cast("") : null; //$NON-NLS-1$
		}
		return response.readEntity(responseType);
	}

	private static Entity<Form> emptyForm() {
		return Entity.form(new Form());
	}

	/** {datasource}/env/{environment}/stgnum: the stages of an environment. */
	public DatasourceEnvEnvironmentStgnum datasourceEnvEnvironmentStgnum(String environment) {
		return new DatasourceEnvEnvironmentStgnum(this,
				datasourceTarget().path("env/{environment}/stgnum").resolveTemplate("environment", wild(environment))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** {datasource}/env/{environment}/stgnum/{stage}/sys/{system}/subsys: subsystems. */
	public DatasourceEnvEnvironmentStgnumStageSysSystemSubsys datasourceEnvEnvironmentStgnumStageSysSystemSubsys(String environment,
			String stage, String system) {
		return new DatasourceEnvEnvironmentStgnumStageSysSystemSubsys(this, systemTarget(environment, stage, system).path("subsys")); //$NON-NLS-1$
	}

	/** {datasource}/env/{environment}/stgnum/{stage}/sys/{system}/type: types. */
	public DatasourceEnvEnvironmentStgnumStageSysSystemType datasourceEnvEnvironmentStgnumStageSysSystemType(String environment,
			String stage, String system) {
		return new DatasourceEnvEnvironmentStgnumStageSysSystemType(this, systemTarget(environment, stage, system).path("type")); //$NON-NLS-1$
	}

	/** {datasource}/env/{environment}/stgnum/{stage}/sys/{system}/type/{type}/procgrp: processor groups. */
	public DatasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp datasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp(
			String environment, String stage, String system, String type) {
		return new DatasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp(this, systemTarget(environment, stage, system)
				.path("type/{type}/procgrp").resolveTemplate("type", wild(type))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** {datasource}/env/{environment}/stgnum/{stage}/sys/{system}/subsys/{subsystem}/type/{type}/ele: elements. */
	public DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle datasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(
			String environment, String stage, String system, String subsystem, String type) {
		return new DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(this,
				systemTarget(environment, stage, system).path("subsys/{subsystem}/type/{type}/ele") //$NON-NLS-1$
						.resolveTemplate("subsystem", wild(subsystem)).resolveTemplate("type", wild(type))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** {datasource}/packages */
	public DatasourcePackages datasourcePackages() {
		return new DatasourcePackages(this, datasourceTarget().path("packages")); //$NON-NLS-1$
	}

	/** {datasource}/scl */
	public DatasourceScl datasourceScl() {
		return new DatasourceScl(this, datasourceTarget().path("scl")); //$NON-NLS-1$
	}

	/** {datasource}/auth/login */
	public DatasourceAuthLogin datasourceAuthLogin() {
		return new DatasourceAuthLogin(this, datasourceTarget().path("auth/login")); //$NON-NLS-1$
	}

	/** Stages of an environment. */
	public static class DatasourceEnvEnvironmentStgnum {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceEnvEnvironmentStgnum(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		public <T> T getAsJson(Class<T> responseType, IProgressMonitor monitor) {
			return rest.invoke(target, "GET", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}

	/** Subsystems of a system. */
	public static class DatasourceEnvEnvironmentStgnumStageSysSystemSubsys {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceEnvEnvironmentStgnumStageSysSystemSubsys(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		public <T> T getAsJson(Class<T> responseType, IProgressMonitor monitor) {
			return rest.invoke(target, "GET", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}

	/** Types of a system. */
	public static class DatasourceEnvEnvironmentStgnumStageSysSystemType {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceEnvEnvironmentStgnumStageSysSystemType(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		public <T> T getAsJson(Class<T> responseType, IProgressMonitor monitor) {
			return rest.invoke(target, "GET", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}

	/** Processor groups of a type. */
	public static class DatasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceEnvEnvironmentStgnumStageSysSystemTypeTypeProcgrp(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		public <T> T getAsJson(Class<T> responseType, IProgressMonitor monitor) {
			return rest.invoke(target, "GET", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}

	/** Elements of a location. */
	public static class DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceEnvEnvironmentStgnumStageSysSystemSubsysSubsystemTypeTypeEle(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		/**
		 * Lists all elements of the location.
		 *
		 * @param data null, "ELE" or "COMP" (change levels of the element / of its components)
		 * @param path "LOG" or "PHY"
		 * @param search "SEA" (search the map) or "NOS"
		 * @param isReturn "ALL" or "FIR"
		 */
		public <T> T getAsJson(String data, String path, String search, String isReturn, Class<T> responseType,
				IProgressMonitor monitor) {
			return list(rest, target, data, path, search, isReturn, responseType, monitor);
		}

		/** The element (name or pattern) sub-resource: {...}/ele/{element}. */
		public EleElement element(String element) {
			return new EleElement(rest, target.path("{element}").resolveTemplate("element", wild(element))); //$NON-NLS-1$ //$NON-NLS-2$
		}

		private static <T> T list(EndevorServiceRest rest, WebTarget target, String data, String path, String search,
				String isReturn, Class<T> responseType, IProgressMonitor monitor) {
			WebTarget t = query(target, "data", data, "path", path, "search", search, "return", isReturn); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return rest.invoke(t, "GET", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}

		/** One element (or element name pattern) of the location. */
		public static class EleElement {
			private final EndevorServiceRest rest;
			private final WebTarget target;

			EleElement(EndevorServiceRest rest, WebTarget target) {
				this.rest = rest;
				this.target = target;
			}

			/** Lists the elements matching the name; parameters as for the location list. */
			public <T> T getAsJson(String data, String path, String search, String isReturn, Class<T> responseType,
					IProgressMonitor monitor) {
				return list(rest, target, data, path, search, isReturn, responseType, monitor);
			}

			/**
			 * Retrieves the element: with InputStream.class the level's content, or, when a target data
			 * set member or USS file is given, the JSON answer of the server that wrote it there.
			 */
			public <T> T getAsOctetStream(String dsn, String member, String uss, String ussFile, String oveSign,
					String noSignout, String ccid, String comment, String version, String level, String search,
					String replaceMember, String expandIncludes, String noTrace, String wait, String report,
					String toFileDescription, Class<T> responseType, IProgressMonitor monitor) {
				WebTarget t = query(target, "dsn", dsn, "member", member, "uss", uss, "ussFile", ussFile, "oveSign", oveSign, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"noSignout", noSignout, "ccid", ccid, "comment", comment, "version", version, "level", level, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						"search", search, "replaceMember", replaceMember, "expandIncludes", expandIncludes, "noTrace", noTrace, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"wait", wait, "report", report, "toFileDescription", toFileDescription); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return rest.invoke(t, "GET", null, OCTET_AND_JSON, responseType, monitor); //$NON-NLS-1$
			}

			/** Adds or updates the element from the multipart form (stubs/REST.md, add / update). */
			public <T> T putMultipartAsJson(FormDataMultiPart form, Class<T> responseType, IProgressMonitor monitor) {
				return rest.invoke(target, "PUT", Entity.entity(form, MediaType.MULTIPART_FORM_DATA_TYPE), //$NON-NLS-1$
						MediaType.APPLICATION_JSON, responseType, monitor);
			}

			public <T> T deleteAsJson(String ccid, String comment, String oveSign, Class<T> responseType, IProgressMonitor monitor) {
				WebTarget t = query(target, "ccid", ccid, "comment", comment, "oveSign", oveSign); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return rest.invoke(t, "DELETE", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
			}

			public <T> T generateAsJson(String ccid, String comment, String oveSign, String inPlace, String noSource,
					String procGroup, Class<T> responseType, IProgressMonitor monitor) {
				WebTarget t = query(target.path("generate"), "ccid", ccid, "comment", comment, "oveSign", oveSign, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"inPlace", inPlace, "noSource", noSource, "procGroup", procGroup); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return rest.invoke(t, "POST", emptyForm(), MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
			}

			public <T> T signinAsJson(String ccid, String comment, String oveSign, String signoutTo, Class<T> responseType,
					IProgressMonitor monitor) {
				WebTarget t = query(target.path("signin"), "ccid", ccid, "comment", comment, "oveSign", oveSign, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"signoutTo", signoutTo); //$NON-NLS-1$
				return rest.invoke(t, "POST", emptyForm(), MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
			}

			/** Moves the element to the next stage of the map. */
			public <T> T moveAsJson(String ccid, String comment, String oveSign, String withHistory, Class<T> responseType,
					IProgressMonitor monitor) {
				WebTarget t = query(target.path("move"), "ccid", ccid, "comment", comment, "oveSign", oveSign, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						"withHistory", withHistory); //$NON-NLS-1$
				return rest.invoke(t, "POST", emptyForm(), MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
			}

			/**
			 * Prints the element as text.
			 *
			 * @param printType 1 browse, 2 listing, 3 master, 4 history, 5 changes, 6 summary, 7
			 *            components, 8 component history, 9 component changes, 10 component summary
			 */
			public <T> T printAsText(int printType, String version, String level, Class<T> responseType, IProgressMonitor monitor) {
				if (printType < 1 || printType >= PRINT_KINDS.length) {
					throw new IllegalArgumentException("Unknown print type " + printType); //$NON-NLS-1$
				}
				WebTarget t = query(target.path("print"), "print", PRINT_KINDS[printType], "version", version, "level", level); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return rest.invoke(t, "GET", null, TEXT_AND_JSON, responseType, monitor); //$NON-NLS-1$
			}
		}
	}

	/** Packages of the datasource. */
	public static class DatasourcePackages {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourcePackages(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		/** Lists packages; every filter is optional (null). status may be a comma list. */
		public <T> T getAsJson(String status, String type, String enterprise, String promotion, String olderThan,
				Class<T> responseType, IProgressMonitor monitor) {
			WebTarget t = query(target, "status", status, "type", type, "enterprise", enterprise, "promotion", promotion, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					"olderThan", olderThan); //$NON-NLS-1$
			return rest.invoke(t, "GET", null, MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}

	/** Raw SCL submission. */
	public static class DatasourceScl {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceScl(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		/** Submits one SCL statement and returns its output (InputStream or String). */
		public <T> T postTextPlain(String scl, String category, Class<T> responseType, IProgressMonitor monitor) {
			WebTarget t = query(target, "category", category); //$NON-NLS-1$
			return rest.invoke(t, "POST", Entity.entity(scl, MediaType.TEXT_PLAIN_TYPE), OCTET_AND_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}

	/** Sign-in returning a ticket usable in place of the password. */
	public static class DatasourceAuthLogin {
		private final EndevorServiceRest rest;
		private final WebTarget target;

		DatasourceAuthLogin(EndevorServiceRest rest, WebTarget target) {
			this.rest = rest;
			this.target = target;
		}

		public <T> T postAsJson(Class<T> responseType, IProgressMonitor monitor) {
			return rest.invoke(target, "POST", emptyForm(), MediaType.APPLICATION_JSON, responseType, monitor); //$NON-NLS-1$
		}
	}
}

/*
 * Stand-in for the mainframe source-control REST server (part of the test stub, not of the
 * plug-in): serves the REST contract of stubs/REST.md on localhost from an in-memory repository.
 */
package com.ca.endevor.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Starts the server: port from the first argument, else $STUB_PORT, else 9080; data file from the
 * second argument, else $STUB_DATA, else repository.json in the working directory, else the copy
 * packaged in the jar.
 */
public class StubServer {

	/** Jersey's start-up warnings about optional features (WADL, JAXB, activation) are not wanted here. */
	private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("org.glassfish.jersey");

	public static void main(String[] args) throws IOException {
		JERSEY_LOG.setLevel(java.util.logging.Level.SEVERE);
		String port = args.length > 0 ? args[0] : System.getenv().getOrDefault("STUB_PORT", "9080");
		String data = args.length > 1 ? args[1] : System.getenv("STUB_DATA");
		if (data == null && new java.io.File("repository.json").isFile())
			data = "repository.json";
		Repository repo;
		try (InputStream in = data != null ? new FileInputStream(data) : StubServer.class.getResourceAsStream("/repository.json")) {
			repo = new Repository(in);
		}
		ResourceConfig config = new ResourceConfig().register(MultiPartFeature.class).register(new StubResource(repo))
				.register(new Auth(repo)).register(new Errors());
		URI uri = URI.create("http://localhost:" + Integer.parseInt(port.trim()) + "/");
		JdkHttpServerFactory.createHttpServer(uri, config);
		System.out.println("stub listening on " + uri + " (base " + uri + StubResource.BASE + "/" + repo.datasource + "/, data "
				+ (data != null ? data : "packaged repository.json") + ")");
	}

	/** HTTP Basic on every call against the data file's users (password or ticket); logs each request. */
	static class Auth implements ContainerRequestFilter, ContainerResponseFilter {
		private final Repository repo;

		Auth(Repository repo) {
			this.repo = repo;
		}

		@Override
		public void filter(ContainerRequestContext request) {
			String header = request.getHeaderString(HttpHeaders.AUTHORIZATION);
			String user = null, secret = null;
			if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
				String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				int colon = pair.indexOf(':');
				if (colon > 0) {
					user = pair.substring(0, colon);
					secret = pair.substring(colon + 1);
				}
			}
			if (user == null || !repo.checkUser(user, secret)) {
				request.abortWith(StubResource.reply(20, 401, List.of(user == null ? "STB0020E  NO USER ID AND PASSWORD GIVEN (HTTP BASIC)"
						: "STB0020E  USER " + user.toUpperCase() + " NOT AUTHORIZED: INVALID PASSWORD OR TICKET"), List.of())
						.header(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"" + repo.datasource + "\"").build());
				return;
			}
			final String name = user.toUpperCase();
			request.setSecurityContext(new SecurityContext() {
				public Principal getUserPrincipal() {
					return () -> name;
				}

				public boolean isUserInRole(String role) {
					return false;
				}

				public boolean isSecure() {
					return false;
				}

				public String getAuthenticationScheme() {
					return BASIC_AUTH;
				}
			});
		}

		@Override
		public void filter(ContainerRequestContext request, ContainerResponseContext response) {
			Principal p = request.getSecurityContext() == null ? null : request.getSecurityContext().getUserPrincipal();
			System.out.println((p == null ? "-" : p.getName()) + " " + request.getMethod() + " /"
					+ request.getUriInfo().getPath() + (request.getUriInfo().getRequestUri().getRawQuery() == null ? ""
							: "?" + request.getUriInfo().getRequestUri().getRawQuery())
					+ " -> " + response.getStatus());
		}
	}

	/** Every failure answers the JSON reply with a non-zero return code. */
	static class Errors implements ExceptionMapper<Throwable> {
		@Override
		public Response toResponse(Throwable t) {
			if (t instanceof Repository.StubException) {
				Repository.StubException e = (Repository.StubException) t;
				return StubResource.reply(e.returnCode, e.httpStatus, List.of("STB" + String.format("%04d", e.returnCode) + "E  " + e.getMessage()),
						List.of()).build();
			}
			if (t instanceof WebApplicationException) {
				int status = ((WebApplicationException) t).getResponse().getStatus();
				int rc = status == 404 ? 12 : status >= 500 ? 16 : 8;
				return StubResource.reply(rc, status, List.of("STB" + String.format("%04d", rc) + "E  "
						+ (t.getMessage() == null ? "HTTP " + status : t.getMessage().toUpperCase())), List.of()).build();
			}
			t.printStackTrace();
			return StubResource.reply(16, 500, List.of("STB0016E  SERVER ERROR: " + t), List.of()).build();
		}
	}
}

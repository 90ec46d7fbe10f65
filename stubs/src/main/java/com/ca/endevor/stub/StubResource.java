/*
 * Stand-in for the mainframe source-control REST server (part of the test stub, not of the
 * plug-in): the JAX-RS resources of the contract in stubs/REST.md.
 */
package com.ca.endevor.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

import com.ca.endevor.stub.Repository.Element;
import com.ca.endevor.stub.Repository.Stage;
import com.ca.endevor.stub.Repository.StubException;
import com.ca.endevor.stub.Repository.Sys;
import com.ca.endevor.stub.Repository.TypeDef;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * All operations below {@code EndevorService/api/v2/{datasource}}; JSON answers carry returnCode,
 * reasonCode, messages and data.
 */
@Path(StubResource.BASE + "/{datasource}")
public class StubResource {

	static final String BASE = "EndevorService/api/v2";
	private static final String LOC = "env/{env}/stgnum/{stage}/sys/{system}/subsys/{subsystem}/type/{type}";
	private static final ObjectMapper JSON = new ObjectMapper();

	private final Repository repo;

	@Context
	private SecurityContext security;

	StubResource(Repository repo) {
		this.repo = repo;
	}

	/** The JSON reply; HTTP 200 up to return code 4, else the given status. */
	static Response.ResponseBuilder reply(int rc, int status, List<String> messages, List<?> data) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("returnCode", String.format("%04d", rc));
		// The reason code is fixed at 0000 in this stub for every reply, errors included, whereas
		// the real Endevor REST API reports the reason code that goes with each return code.
		body.put("reasonCode", "0000");
		body.put("messages", messages);
		body.put("data", data);
		try {
			return Response.status(rc <= 4 ? 200 : status).type(MediaType.APPLICATION_JSON).entity(JSON.writeValueAsString(body));
		} catch (JsonProcessingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Response ok(List<?> data, String message) {
		return reply(data.isEmpty() ? 4 : 0, 200, List.of(data.isEmpty() ? "STB0004W  NO MATCHING ENTRIES FOUND" : "STB0000I  " + message),
				data).build();
	}

	private static Response done(String message, List<?> data) {
		return reply(0, 200, List.of("STB0000I  " + message), data).build();
	}

	/** The caller, after checking the datasource of the path. */
	private String user(String ds) {
		if (!repo.datasource.equalsIgnoreCase(ds))
			throw new StubException(12, 404, "DATASOURCE " + ds + " NOT FOUND");
		return security.getUserPrincipal().getName();
	}

	/** yes/no, true/false, Y/N; missing counts as no. */
	private static boolean yes(String value) {
		return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("true"));
	}

	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			row.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
		return row;
	}

	// ------------------------------------------------------------------ sign in and map

	@POST
	@Path("auth/login")
	@Produces(MediaType.APPLICATION_JSON)
	public Response login(@PathParam("datasource") String ds) {
		String user = user(ds);
		return done("USER " + user + " SIGNED IN", List.of(row("ticket", repo.issueTicket(user, 30), "tokenValidFor", "30")));
	}

	@GET
	@Path("env/{env}/stgnum")
	@Produces(MediaType.APPLICATION_JSON)
	public Response stages(@PathParam("datasource") String ds, @PathParam("env") String env) {
		user(ds);
		List<Object> data = new ArrayList<>();
		for (Stage st : repo.stages(env, "*")) {
			Stage next = repo.nextStage(st);
			data.add(row("envName", st.env.name, "stgName", st.name, "stgId", st.id, "stgSeqNum", st.number, "stgTitle", st.title,
					"entryStg", st.entry ? "Y" : "N", "nextEnv", next == null ? null : next.env.name, "nextStgSeqNum",
					next == null ? null : next.number));
		}
		return ok(data, data.size() + " STAGES FOUND");
	}

	@GET
	@Path("env/{env}/stgnum/{stage}/sys/{system}/subsys")
	@Produces(MediaType.APPLICATION_JSON)
	public Response subsystems(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system) {
		user(ds);
		List<Object> data = new ArrayList<>();
		for (Stage st : repo.stages(env, stage))
			for (Sys sys : repo.systems)
				if (Repository.matches(system, sys.name))
					for (String[] sub : sys.subsystems)
						data.add(row("envName", st.env.name, "stgSeqNum", st.number, "stgId", st.id, "sysName", sys.name, "sbsName", sub[0],
								"description", sub[1]));
		return ok(data, data.size() + " SUBSYSTEMS FOUND");
	}

	@GET
	@Path("env/{env}/stgnum/{stage}/sys/{system}/type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response types(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system) {
		user(ds);
		List<Object> data = new ArrayList<>();
		for (Stage st : repo.stages(env, stage))
			for (Sys sys : repo.systems)
				if (Repository.matches(system, sys.name))
					for (TypeDef t : repo.types)
						data.add(row("envName", st.env.name, "stgSeqNum", st.number, "sysName", sys.name, "typeName", t.name, "description",
								t.description, "fileExt", t.fileExt, "srcLgt", t.srcLgt, "dfltProcGrp", t.defaultProcGroup, "dataFm", t.dataFm));
		return ok(data, data.size() + " TYPES FOUND");
	}

	@GET
	@Path("env/{env}/stgnum/{stage}/sys/{system}/type/{type}/procgrp")
	@Produces(MediaType.APPLICATION_JSON)
	public Response processorGroups(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("type") String type) {
		user(ds);
		List<Object> data = new ArrayList<>();
		for (Stage st : repo.stages(env, stage))
			for (Sys sys : repo.systems)
				if (Repository.matches(system, sys.name))
					for (TypeDef t : repo.types)
						if (Repository.matches(type, t.name))
							for (String[] pg : t.procGroups)
								data.add(row("envName", st.env.name, "stgSeqNum", st.number, "sysName", sys.name, "typeName", t.name,
										"procGrpName", pg[0], "description", pg[1]));
		return ok(data, data.size() + " PROCESSOR GROUPS FOUND");
	}

	// ------------------------------------------------------------------ elements

	private Map<String, Object> bean(Element e) {
		return row("envName", e.stage.env.name, "stgName", e.stage.name, "stgId", e.stage.id, "stgSeqNum", e.stage.number, "sysName",
				e.system, "sbsName", e.subsystem, "typeName", e.type, "elmName", e.name, "fileExt", repo.typeDef(e.type).fileExt, "elmVVLL",
				e.current().vvll, "elmLastLLDate", Repository.JSON_DATE.format(e.current().date), "signoutId", e.signout, "nosource",
				e.nosource, "generateUsrid", e.lastGenerate() == null ? "" : e.lastGenerate().user, "procGrpName", e.processorGroup,
				"lastActCcid", e.lastActionCcid, "lastActComment", e.lastActionComment, "components", e.generates.isEmpty() ? "N" : "Y");
	}

	@GET
	@Path(LOC + "/ele")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listAll(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("subsystem") String subsystem, @PathParam("type") String type, @QueryParam("data") String data,
			@QueryParam("search") String search, @QueryParam("return") String ret) {
		return list(ds, env, stage, system, subsystem, type, "*", data, search, ret);
	}

	/**
	 * One element path for two operations: retrieve when the caller accepts application/octet-stream
	 * (the client's retrieve asks for "application/octet-stream, application/json"), else the list.
	 */
	@GET
	@Path(LOC + "/ele/{element}")
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM })
	public Response element(@PathParam("datasource") String ds, @PathParam("env") String env, @PathParam("stage") String stage,
			@PathParam("system") String system, @PathParam("subsystem") String subsystem, @PathParam("type") String type,
			@PathParam("element") String element, @Context HttpHeaders headers, @Context UriInfo uri) {
		MultivaluedMap<String, String> q = uri.getQueryParameters();
		for (MediaType accepted : headers.getAcceptableMediaTypes())
			if (accepted.isCompatible(MediaType.APPLICATION_OCTET_STREAM_TYPE) && !accepted.isWildcardType()
					&& !accepted.isWildcardSubtype())
				return retrieve(ds, env, stage, system, subsystem, type, element, q);
		return list(ds, env, stage, system, subsystem, type, element, q.getFirst("data"), q.getFirst("search"), q.getFirst("return"));
	}

	private Response list(String ds, String env, String stage, String system, String subsystem, String type, String element, String data,
			String search, String ret) {
		user(ds);
		List<Object> rows = new ArrayList<>();
		for (Element e : repo.list(env, stage, system, subsystem, type, element, "SEA".equalsIgnoreCase(search), "FIR".equalsIgnoreCase(ret))) {
			if ("ELE".equalsIgnoreCase(data) || "COMP".equalsIgnoreCase(data)) {
				for (Object[] l : repo.changeLevels(e, "COMP".equalsIgnoreCase(data))) {
					java.time.LocalDateTime date = (java.time.LocalDateTime) l[2];
					rows.add(row("envName", e.stage.env.name, "stgSeqNum", e.stage.number, "sysName", e.system, "sbsName", e.subsystem,
							"typeName", e.type, "elmName", e.name, "vvll", l[0], "userId", l[1], "date", date.toLocalDate(), "time",
							Repository.JSON_DATE.format(date).substring(11), "ccid", l[3], "comment", l[4], "stmts", l[5], "inserted", l[6],
							"deleted", l[7]));
				}
			} else
				rows.add(bean(e));
		}
		return ok(rows, rows.size() + " ENTRIES FOUND");
	}

	/** Stream mode answers the level's bytes; with a target data set member or USS file it is stored there. */
	private Response retrieve(String ds, String env, String stage, String system, String subsystem, String type, String element,
			MultivaluedMap<String, String> q) {
		String user = user(ds);
		String dsn = q.getFirst("dsn"), member = q.getFirst("member"), uss = q.getFirst("uss"), ussFile = q.getFirst("ussFile");
		boolean toDsn = dsn != null && !dsn.isEmpty() && member != null && !member.isEmpty();
		boolean toUss = !toDsn && uss != null && !uss.isEmpty() && ussFile != null && !ussFile.isEmpty();
		String text;
		synchronized (repo) {
			Element e = repo.element(env, stage, system, subsystem, type, element);
			if (toDsn && !yes(q.getFirst("replaceMember")) && repo.hasMember(dsn, member))
				throw new StubException(8, 400, "MEMBER " + member + " ALREADY EXISTS IN DATA SET " + dsn + ", REPLACE MEMBER NOT SPECIFIED");
			text = repo.retrieve(e, user, yes(q.getFirst("noSignout")), yes(q.getFirst("oveSign")), q.getFirst("version"),
					q.getFirst("level"), q.getFirst("ccid"), q.getFirst("comment"));
			if (toDsn)
				repo.putMember(dsn, member, text);
			else if (toUss)
				repo.putUssFile(uss, ussFile, text);
			if (toDsn || toUss)
				return done("ELEMENT " + e.name + " RETRIEVED TO "
						+ (toDsn ? dsn.toUpperCase() + "(" + member.toUpperCase() + ")" : uss + "/" + ussFile), List.of());
		}
		return Response.ok(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), MediaType.APPLICATION_OCTET_STREAM).build();
	}

	@PUT
	@Path(LOC + "/ele/{element}")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response add(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("system") String system, @PathParam("subsystem") String subsystem,
			@PathParam("type") String type, @PathParam("element") String element, FormDataMultiPart form) throws IOException {
		String user = user(ds);
		String content;
		FormDataBodyPart file = form == null ? null : form.getField("fromFile");
		if (file != null)
			content = Repository.decode(file.getEntityAs(java.io.InputStream.class).readAllBytes());
		else if (field(form, "fromDSN") != null && field(form, "fromMember") != null)
			content = Repository.text(repo.member(field(form, "fromDSN"), field(form, "fromMember")).text);
		else if (field(form, "fromPath") != null && field(form, "fromUSSFile") != null)
			content = repo.ussFile(field(form, "fromPath"), field(form, "fromUSSFile"));
		else
			throw new StubException(8, 400, "NO INPUT GIVEN: SEND fromFile, fromDSN AND fromMember, OR fromPath AND fromUSSFile");
		TypeDef t = repo.typeDef(type);
		List<String> lines = Repository.splitLines(content);
		for (int i = 0; i < lines.size(); i++)
			if (!"B".equals(t.dataFm) && lines.get(i).length() > t.srcLgt)
				throw new StubException(8, 400, "LINE " + (i + 1) + " IS LONGER THAN THE SOURCE LENGTH " + t.srcLgt + " OF TYPE " + t.name);
		synchronized (repo) {
			Element e = repo.add(env, system, subsystem, type, element, user, content, field(form, "ccid"), field(form, "comment"),
					yes(field(form, "oveSign")), null);
			String message = "ELEMENT " + e.name + (e.levels.size() == 1 ? " ADDED" : " UPDATED") + " AT " + e.stage.env.name + " STAGE "
					+ e.stage.number + ", VVLL " + e.current().vvll;
			if (yes(field(form, "generate"))) {
				repo.generate(e, user, field(form, "ccid"), field(form, "comment"), false, true, false, null);
				message += ", GENERATED";
			}
			return done(message, List.of(bean(e)));
		}
	}

	private static String field(FormDataMultiPart form, String name) {
		FormDataBodyPart part = form == null ? null : form.getField(name);
		String value = part == null ? null : part.getValue();
		return value == null || value.isEmpty() ? null : value;
	}

	@DELETE
	@Path(LOC + "/ele/{element}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response delete(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("subsystem") String subsystem, @PathParam("type") String type, @PathParam("element") String element,
			@QueryParam("oveSign") String oveSign) {
		String user = user(ds);
		synchronized (repo) {
			Element e = repo.element(env, stage, system, subsystem, type, element);
			repo.delete(e, user, yes(oveSign));
			return done("ELEMENT " + e.name + " DELETED FROM " + e.stage.env.name + " STAGE " + e.stage.number, List.of());
		}
	}

	@POST
	@Path(LOC + "/ele/{element}/generate")
	@Produces(MediaType.APPLICATION_JSON)
	public Response generate(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("subsystem") String subsystem, @PathParam("type") String type, @PathParam("element") String element,
			@QueryParam("ccid") String ccid, @QueryParam("comment") String comment, @QueryParam("oveSign") String oveSign,
			@QueryParam("inPlace") String inPlace, @QueryParam("noSource") String noSource, @QueryParam("procGroup") String procGroup) {
		String user = user(ds);
		synchronized (repo) {
			Element e = repo.generate(repo.element(env, stage, system, subsystem, type, element), user, ccid, comment, yes(oveSign),
					yes(inPlace), yes(noSource), procGroup);
			return done("ELEMENT " + e.name + " GENERATED AT " + e.stage.env.name + " STAGE " + e.stage.number, List.of(bean(e)));
		}
	}

	@POST
	@Path(LOC + "/ele/{element}/signin")
	@Produces(MediaType.APPLICATION_JSON)
	public Response signin(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("subsystem") String subsystem, @PathParam("type") String type, @PathParam("element") String element,
			@QueryParam("ccid") String ccid, @QueryParam("comment") String comment, @QueryParam("oveSign") String oveSign,
			@QueryParam("signoutTo") String signoutTo) {
		String user = user(ds);
		synchronized (repo) {
			Element e = repo.element(env, stage, system, subsystem, type, element);
			repo.signin(e, user, yes(oveSign), signoutTo == null || signoutTo.isEmpty() ? null : signoutTo, ccid, comment);
			return done("ELEMENT " + e.name + (e.signout.isEmpty() ? " SIGNED IN" : " SIGNED OUT TO " + e.signout), List.of(bean(e)));
		}
	}

	@POST
	@Path(LOC + "/ele/{element}/move")
	@Produces(MediaType.APPLICATION_JSON)
	public Response move(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("subsystem") String subsystem, @PathParam("type") String type, @PathParam("element") String element,
			@QueryParam("ccid") String ccid, @QueryParam("comment") String comment, @QueryParam("oveSign") String oveSign,
			@QueryParam("withHistory") String withHistory) {
		String user = user(ds);
		synchronized (repo) {
			Element e = repo.move(repo.element(env, stage, system, subsystem, type, element), user, yes(oveSign), yes(withHistory), ccid,
					comment);
			return done("ELEMENT " + e.name + " MOVED TO " + e.stage.env.name + " STAGE " + e.stage.number, List.of(bean(e)));
		}
	}

	@GET
	@Path(LOC + "/ele/{element}/print")
	@Produces(MediaType.TEXT_PLAIN)
	public Response print(@PathParam("datasource") String ds,
			@PathParam("env") String env, @PathParam("stage") String stage, @PathParam("system") String system,
			@PathParam("subsystem") String subsystem, @PathParam("type") String type, @PathParam("element") String element,
			@QueryParam("print") String print, @QueryParam("version") String version, @QueryParam("level") String level) {
		user(ds);
		Repository.Print kind = null;
		for (Repository.Print p : Repository.Print.values())
			if (p.name().equalsIgnoreCase(print) || String.valueOf(p.ordinal() + 1).equals(print))
				kind = p;
		if (kind == null)
			throw new StubException(8, 400, "PRINT KIND " + print + " NOT KNOWN");
		return Response.ok(repo.print(repo.element(env, stage, system, subsystem, type, element), kind, version, level), MediaType.TEXT_PLAIN)
				.build();
	}

	// ------------------------------------------------------------------ SCL and packages

	@POST
	@Path("scl")
	@Consumes(MediaType.TEXT_PLAIN)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response scl(@PathParam("datasource") String ds, String scl, @QueryParam("category") String category) {
		user(ds);
		return Response.ok(repo.submitScl(scl).getBytes(java.nio.charset.StandardCharsets.UTF_8), MediaType.APPLICATION_OCTET_STREAM).build();
	}

	@GET
	@Path("packages")
	@Produces(MediaType.APPLICATION_JSON)
	public Response packages(@PathParam("datasource") String ds, @QueryParam("status") String status, @QueryParam("type") String type,
			@QueryParam("enterprise") String enterprise, @QueryParam("promotion") String promotion, @QueryParam("olderThan") String olderThan) {
		user(ds);
		List<Object> data = new ArrayList<>();
		for (JsonNode p : repo.packages(status, type, enterprise, promotion, olderThan))
			data.add(p);
		return ok(data, data.size() + " PACKAGES FOUND");
	}
}

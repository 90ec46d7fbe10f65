/*
 * Stand-in for the mainframe source-control server's repository (part of the test stub, not of the
 * plug-in): the state is seeded from one data file and changed in memory only.
 */
package com.ca.endevor.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * In-memory repository: one datasource, its environments and stages along the map, systems,
 * subsystems, types with processor groups, elements with their levels, components and listings,
 * data set members, packages and users. Every operation works on this state.
 */
public class Repository {

	/** A refused or failed request: return code, reason and message, and the HTTP status to answer with. */
	public static class StubException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int returnCode;
		final int httpStatus;

		StubException(int returnCode, int httpStatus, String message) {
			super(message);
			this.returnCode = returnCode;
			this.httpStatus = httpStatus;
		}
	}

	public static class Env {
		String name, next;
		final List<Stage> stages = new ArrayList<>();
	}

	public static class Stage {
		Env env;
		int number;
		String id, name, title;
		boolean entry;
	}

	public static class Sys {
		String name, description;
		final List<String[]> subsystems = new ArrayList<>(); // {name, description}
	}

	public static class TypeDef {
		String name, description, fileExt, dataFm, defaultProcGroup;
		int srcLgt;
		final List<String[]> procGroups = new ArrayList<>(); // {name, description}
	}

	public static class Level {
		String vvll, ccid, comment, user;
		LocalDateTime date;
		List<String> source;
	}

	/** One component of an element's component list, with the footprint recorded at generate. */
	public static class Comp {
		String step, dd, vol, dsn, member, env, system, subsystem, element, type;
		int stage;
		String vvll = "0000", changeLevel = "0100";
		LocalDateTime date;
	}

	/** One generate: a level of the component list. */
	public static class Gen {
		String vvll, user, ccid, comment, elementVvll;
		LocalDateTime date;
		int count;
	}

	public static class Element {
		String name, system, subsystem, type, processorGroup, signout = "", nosource = "N";
		Stage stage;
		final List<Level> levels = new ArrayList<>();
		final List<Comp> inputs = new ArrayList<>(), outputs = new ArrayList<>();
		final List<Gen> generates = new ArrayList<>();
		List<String> listing;
		String lastAction = "ADD", lastActionUser, lastActionCcid = "", lastActionComment = "";
		LocalDateTime lastActionDate;
		String retrieveUser, retrieveCcid, retrieveComment;
		LocalDateTime retrieveDate;

		Level current() {
			return levels.get(levels.size() - 1);
		}

		Gen lastGenerate() {
			return generates.isEmpty() ? null : generates.get(generates.size() - 1);
		}

		String fullName() {
			return stage.env.name + "/" + stage.number + "/" + system + "/" + subsystem + "/" + type + "/" + name;
		}
	}

	public static class Member {
		String dsn, member;
		List<String> text;
	}

	private static final DateTimeFormatter PRINT_DATE = DateTimeFormatter.ofPattern("ddMMMyy", Locale.ENGLISH);
	private static final DateTimeFormatter PRINT_TIME = DateTimeFormatter.ofPattern("HH:mm");
	static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	final String datasource;
	final List<String[]> users = new ArrayList<>(); // {id, password}
	final List<Env> envs = new ArrayList<>();
	final List<Sys> systems = new ArrayList<>();
	final List<TypeDef> types = new ArrayList<>();
	final List<Element> elements = new ArrayList<>();
	final List<Member> members = new ArrayList<>();
	final List<JsonNode> packages = new ArrayList<>();
	final java.util.Map<String, String> ussFiles = new java.util.HashMap<>();
	final java.util.Map<String, Object[]> tickets = new java.util.HashMap<>(); // ticket -> {user, expiry}

	public Repository(InputStream data) throws IOException {
		JsonNode root = new ObjectMapper().readTree(data);
		datasource = root.path("datasource").asText();
		for (JsonNode u : root.path("users"))
			users.add(new String[] { u.path("id").asText(), u.path("password").asText() });
		for (JsonNode e : root.path("environments")) {
			Env env = new Env();
			env.name = e.path("name").asText();
			env.next = e.path("next").isNull() ? null : e.path("next").asText(null);
			for (JsonNode s : e.path("stages")) {
				Stage st = new Stage();
				st.env = env;
				st.number = s.path("number").asInt();
				st.id = s.path("id").asText();
				st.name = s.path("name").asText();
				st.title = s.path("title").asText("");
				st.entry = s.path("entry").asBoolean(false);
				env.stages.add(st);
			}
			envs.add(env);
		}
		for (JsonNode s : root.path("systems")) {
			Sys sys = new Sys();
			sys.name = s.path("name").asText();
			sys.description = s.path("description").asText("");
			for (JsonNode sub : s.path("subsystems"))
				sys.subsystems.add(new String[] { sub.path("name").asText(), sub.path("description").asText("") });
			systems.add(sys);
		}
		for (JsonNode t : root.path("types")) {
			TypeDef type = new TypeDef();
			type.name = t.path("name").asText();
			type.description = t.path("description").asText("");
			type.fileExt = t.path("fileExt").asText("");
			type.srcLgt = t.path("srcLgt").asInt(80);
			type.dataFm = t.path("dataFm").asText("T");
			type.defaultProcGroup = t.path("defaultProcGroup").asText("");
			for (JsonNode pg : t.path("processorGroups"))
				type.procGroups.add(new String[] { pg.path("name").asText(), pg.path("description").asText("") });
			types.add(type);
		}
		for (JsonNode m : root.path("members")) {
			Member member = new Member();
			member.dsn = m.path("dsn").asText();
			member.member = m.path("member").asText();
			member.text = lines(m.path("text"));
			members.add(member);
		}
		for (JsonNode p : root.path("packages"))
			packages.add(p);
		for (JsonNode j : root.path("elements")) {
			Element e = new Element();
			e.name = j.path("name").asText();
			e.stage = stage(j.path("env").asText(), j.path("stage").asText());
			e.system = j.path("system").asText();
			e.subsystem = j.path("subsystem").asText();
			e.type = j.path("type").asText();
			e.processorGroup = j.path("processorGroup").asText(typeDef(e.type).defaultProcGroup);
			e.signout = j.path("signout").asText("");
			e.nosource = j.path("nosource").asText("N");
			for (JsonNode l : j.path("levels")) {
				Level level = new Level();
				level.vvll = l.path("vvll").asText();
				level.ccid = l.path("ccid").asText("");
				level.comment = l.path("comment").asText("");
				level.user = l.path("user").asText();
				level.date = LocalDateTime.parse(l.path("date").asText());
				level.source = lines(l.path("source"));
				e.levels.add(level);
			}
			e.lastAction = e.levels.size() > 1 ? "UPDATE" : "ADD";
			e.lastActionUser = e.current().user;
			e.lastActionDate = e.current().date;
			e.lastActionCcid = e.current().ccid;
			e.lastActionComment = e.current().comment;
			for (JsonNode c : j.path("components").path("input"))
				e.inputs.add(comp(c));
			for (JsonNode c : j.path("components").path("output"))
				e.outputs.add(comp(c));
			elements.add(e);
		}
		// Generates recorded in the data file: the footprints, component list and listing are made now.
		int i = 0;
		for (JsonNode j : root.path("elements")) {
			Element e = elements.get(i++);
			JsonNode g = j.path("generate");
			if (!g.isMissingNode())
				recordGenerate(e, g.path("user").asText(), LocalDateTime.parse(g.path("date").asText()), g.path("ccid").asText(""),
						g.path("comment").asText(""));
		}
	}

	private static Comp comp(JsonNode c) {
		Comp comp = new Comp();
		comp.step = c.path("step").asText();
		comp.dd = c.path("dd").asText();
		comp.vol = c.path("vol").asText();
		comp.dsn = c.path("dsn").asText();
		comp.member = c.path("member").asText();
		comp.env = c.path("env").asText(null);
		comp.stage = c.path("stage").asInt(0);
		comp.system = c.path("system").asText(null);
		comp.subsystem = c.path("subsystem").asText(null);
		comp.element = c.path("element").asText(null);
		comp.type = c.path("type").asText(null);
		return comp;
	}

	private static Comp copy(Comp c) {
		Comp n = new Comp();
		n.step = c.step;
		n.dd = c.dd;
		n.vol = c.vol;
		n.dsn = c.dsn;
		n.member = c.member;
		n.env = c.env;
		n.stage = c.stage;
		n.system = c.system;
		n.subsystem = c.subsystem;
		n.element = c.element;
		n.type = c.type;
		return n;
	}

	private static List<String> lines(JsonNode array) {
		List<String> list = new ArrayList<>();
		for (JsonNode line : array)
			list.add(line.asText());
		return list;
	}

	// ---------------------------------------------------------------- users

	/** True when the user exists and the secret is the user's password or an unexpired ticket of the user. */
	public synchronized boolean checkUser(String user, String secret) {
		Object[] ticket = tickets.get(secret);
		if (ticket != null && ((String) ticket[0]).equalsIgnoreCase(user) && ((LocalDateTime) ticket[1]).isAfter(LocalDateTime.now()))
			return true;
		for (String[] u : users)
			if (u[0].equalsIgnoreCase(user) && u[1].equals(secret))
				return true;
		return false;
	}

	/** A new ticket for the user, valid for the given minutes. */
	public synchronized String issueTicket(String user, int minutes) {
		String ticket = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
		tickets.put(ticket, new Object[] { user.toUpperCase(), LocalDateTime.now().plusMinutes(minutes) });
		return ticket;
	}

	// ---------------------------------------------------------------- locations and patterns

	/** Matches a name against a pattern where '*' stands for any characters; null, "" and "*" match all. */
	public static boolean matches(String pattern, String name) {
		if (pattern == null || pattern.isEmpty() || pattern.equals("*"))
			return true;
		if (name == null)
			return false;
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '*' ? ".*" : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(name).matches();
	}

	/**
	 * A stage given by its number in the environment, its id, its name or a pattern of those; "*" or
	 * empty means every stage of the matching environments.
	 */
	public synchronized List<Stage> stages(String envPattern, String stagePattern) {
		List<Stage> list = new ArrayList<>();
		for (Env env : envs) {
			if (!matches(envPattern, env.name))
				continue;
			for (Stage st : env.stages)
				if (matches(stagePattern, String.valueOf(st.number)) || matches(stagePattern, st.id) || matches(stagePattern, st.name))
					list.add(st);
		}
		return list;
	}

	/** Exactly one stage, or an error answer. */
	public synchronized Stage stage(String env, String stage) {
		List<Stage> list = stages(env, stage);
		if (list.size() != 1)
			throw new StubException(12, 404, "STAGE " + stage + " OF ENVIRONMENT " + env + " NOT FOUND");
		return list.get(0);
	}

	public synchronized Env env(String name) {
		for (Env env : envs)
			if (env.name.equalsIgnoreCase(name))
				return env;
		throw new StubException(12, 404, "ENVIRONMENT " + name + " NOT FOUND");
	}

	public synchronized TypeDef typeDef(String name) {
		for (TypeDef t : types)
			if (t.name.equalsIgnoreCase(name))
				return t;
		throw new StubException(12, 404, "TYPE " + name + " NOT FOUND");
	}

	/** The next stage along the map: stage 1 goes to stage 2, the last stage to the next environment's first stage. */
	public synchronized Stage nextStage(Stage st) {
		int i = st.env.stages.indexOf(st);
		if (i + 1 < st.env.stages.size())
			return st.env.stages.get(i + 1);
		if (st.env.next == null)
			return null;
		Env next = env(st.env.next);
		return next.stages.isEmpty() ? null : next.stages.get(0);
	}

	public synchronized Stage entryStage(Env env) {
		for (Stage st : env.stages)
			if (st.entry)
				return st;
		return env.stages.get(0);
	}

	/** Subsystems that exist: every system has its subsystems in every environment. */
	public synchronized Sys system(String name) {
		for (Sys s : systems)
			if (s.name.equalsIgnoreCase(name))
				return s;
		throw new StubException(12, 404, "SYSTEM " + name + " NOT FOUND");
	}

	// ---------------------------------------------------------------- element queries

	/**
	 * Elements matching the patterns. With search, the map is searched upward from each matching
	 * stage; firstOnly keeps the first found element of each name and type.
	 */
	public synchronized List<Element> list(String env, String stage, String system, String subsystem, String type, String element,
			boolean search, boolean firstOnly) {
		List<Stage> stages = stages(env, stage);
		if (search) {
			Set<Stage> along = new LinkedHashSet<>();
			for (Stage st : stages)
				for (Stage s = st; s != null; s = nextStage(s))
					along.add(s);
			stages = new ArrayList<>(along);
		}
		List<Element> found = new ArrayList<>();
		Set<String> seen = new LinkedHashSet<>();
		for (Stage st : stages)
			for (Element e : elements)
				if (e.stage == st && matches(system, e.system) && matches(subsystem, e.subsystem) && matches(type, e.type)
						&& matches(element, e.name)) {
					String key = e.system + "/" + e.subsystem + "/" + e.type + "/" + e.name;
					if (firstOnly && !seen.add(key))
						continue;
					found.add(e);
				}
		return found;
	}

	/** The one element at the location, or an error answer. */
	public synchronized Element element(String env, String stage, String system, String subsystem, String type, String name) {
		Stage st = stage(env, stage);
		Element e = find(st, system, subsystem, type, name);
		if (e == null)
			throw new StubException(12, 404, "ELEMENT " + name + " NOT FOUND IN " + env + "/" + st.number + "/" + system + "/" + subsystem
					+ "/" + type);
		return e;
	}

	private Element find(Stage st, String system, String subsystem, String type, String name) {
		for (Element e : elements)
			if (e.stage == st && e.system.equalsIgnoreCase(system) && e.subsystem.equalsIgnoreCase(subsystem)
					&& e.type.equalsIgnoreCase(type) && e.name.equalsIgnoreCase(name))
				return e;
		return null;
	}

	// ---------------------------------------------------------------- actions

	/** An element signed out to another user is refused unless the signout is overridden. */
	private static void checkSignout(Element e, String user, boolean override) {
		if (!e.signout.isEmpty() && !e.signout.equalsIgnoreCase(user) && !override)
			throw new StubException(8, 400, "ELEMENT " + e.name + " IS SIGNED OUT TO " + e.signout + ", OVERRIDE SIGNOUT NOT SPECIFIED");
	}

	private static void action(Element e, String action, String user, String ccid, String comment) {
		e.lastAction = action;
		e.lastActionUser = user;
		e.lastActionCcid = ccid == null ? "" : ccid;
		e.lastActionComment = comment == null ? "" : comment;
		e.lastActionDate = LocalDateTime.now().withNano(0);
	}

	/**
	 * The source of the element at the requested version and level (current when both are empty).
	 * Unless noSignout, the element is signed out to the caller (refused when signed out to another
	 * user without override).
	 */
	public synchronized String retrieve(Element e, String user, boolean noSignout, boolean override, String version, String level,
			String ccid, String comment) {
		Level lvl = level(e, version, level);
		if (!noSignout) {
			checkSignout(e, user, override);
			e.signout = user.toUpperCase();
		}
		e.retrieveUser = user.toUpperCase();
		e.retrieveDate = LocalDateTime.now().withNano(0);
		e.retrieveCcid = ccid;
		e.retrieveComment = comment;
		action(e, "RETRIEVE", user.toUpperCase(), ccid, comment);
		return text(lvl.source);
	}

	private static Level level(Element e, String version, String level) {
		if ((version == null || version.isEmpty()) && (level == null || level.isEmpty()))
			return e.current();
		for (Level l : e.levels)
			if ((version == null || version.isEmpty() || l.vvll.startsWith(version))
					&& (level == null || level.isEmpty() || l.vvll.endsWith(level)))
				return l;
		throw new StubException(8, 404, "LEVEL " + (version == null ? "" : version) + (level == null ? "" : level) + " OF ELEMENT "
				+ e.name + " NOT FOUND");
	}

	/**
	 * Adds a new level from the content; an element missing at the environment's entry stage is
	 * created there. The element ends signed out to the caller.
	 */
	public synchronized Element add(String env, String system, String subsystem, String type, String name, String user, String content,
			String ccid, String comment, boolean override, String procGroup) {
		Stage entry = entryStage(env(env));
		Sys sys = system(system);
		boolean subFound = false;
		for (String[] sub : sys.subsystems)
			subFound |= sub[0].equalsIgnoreCase(subsystem);
		if (!subFound)
			throw new StubException(12, 404, "SUBSYSTEM " + subsystem + " NOT FOUND IN SYSTEM " + system);
		TypeDef t = typeDef(type);
		Element e = find(entry, system, subsystem, type, name);
		Level lvl = new Level();
		lvl.user = user.toUpperCase();
		lvl.date = LocalDateTime.now().withNano(0);
		lvl.ccid = ccid == null ? "" : ccid;
		lvl.comment = comment == null ? "" : comment;
		lvl.source = splitLines(content);
		if (e == null) {
			e = new Element();
			e.name = name.toUpperCase();
			e.stage = entry;
			e.system = sys.name;
			e.subsystem = subsystem.toUpperCase();
			e.type = t.name;
			e.processorGroup = procGroup == null || procGroup.isEmpty() ? t.defaultProcGroup : procGroup.toUpperCase();
			lvl.vvll = "0100";
			elements.add(e);
		} else {
			checkSignout(e, user, override);
			String last = e.current().vvll;
			lvl.vvll = last.substring(0, 2) + String.format("%02d", Integer.parseInt(last.substring(2)) + 1);
			if (procGroup != null && !procGroup.isEmpty())
				e.processorGroup = procGroup.toUpperCase();
		}
		e.levels.add(lvl);
		e.signout = user.toUpperCase();
		action(e, e.levels.size() == 1 ? "ADD" : "UPDATE", user.toUpperCase(), ccid, comment);
		return e;
	}

	/**
	 * Records a generate: user and date, a new component list level with fresh footprints, and a
	 * listing. Not in place, an element above the entry stage is first copied back to the entry stage
	 * (signed out to the caller, without its source when noSource); the generated element is returned.
	 */
	public synchronized Element generate(Element e, String user, String ccid, String comment, boolean override, boolean inPlace,
			boolean noSource, String procGroup) {
		checkSignout(e, user, override);
		if (procGroup != null && !procGroup.isEmpty()) {
			boolean known = false;
			for (String[] pg : typeDef(e.type).procGroups)
				known |= pg[0].equalsIgnoreCase(procGroup);
			if (!known)
				throw new StubException(8, 400, "PROCESSOR GROUP " + procGroup + " IS NOT DEFINED FOR TYPE " + e.type);
		}
		Stage entry = entryStage(e.stage.env);
		if (!inPlace && e.stage != entry) {
			Element copy = find(entry, e.system, e.subsystem, e.type, e.name);
			if (copy != null)
				throw new StubException(8, 400, "ELEMENT " + e.name + " ALREADY EXISTS AT THE ENTRY STAGE " + entry.name);
			copy = new Element();
			copy.name = e.name;
			copy.stage = entry;
			copy.system = e.system;
			copy.subsystem = e.subsystem;
			copy.type = e.type;
			copy.processorGroup = e.processorGroup;
			copy.levels.add(e.current());
			for (Comp c : e.inputs)
				copy.inputs.add(copy(c));
			for (Comp c : e.outputs)
				copy.outputs.add(copy(c));
			copy.nosource = noSource ? "Y" : "N";
			copy.signout = user.toUpperCase();
			elements.add(copy);
			e = copy;
		}
		if (procGroup != null && !procGroup.isEmpty())
			e.processorGroup = procGroup.toUpperCase();
		recordGenerate(e, user.toUpperCase(), LocalDateTime.now().withNano(0), ccid, comment);
		action(e, "GENERATE", user.toUpperCase(), ccid, comment);
		return e;
	}

	private void recordGenerate(Element e, String user, LocalDateTime date, String ccid, String comment) {
		Gen g = new Gen();
		Gen last = e.lastGenerate();
		g.vvll = last == null ? "0100" : last.vvll.substring(0, 2) + String.format("%02d", Integer.parseInt(last.vvll.substring(2)) + 1);
		g.user = user;
		g.date = date;
		g.ccid = ccid == null ? "" : ccid;
		g.comment = comment == null ? "" : comment;
		g.elementVvll = e.current().vvll;
		g.count = e.inputs.size() + e.outputs.size();
		for (Comp c : e.inputs) {
			Element ref = null;
			if (c.element != null)
				for (Element x : elements)
					if (x.name.equalsIgnoreCase(c.element) && x.type.equalsIgnoreCase(c.type) && x.system.equalsIgnoreCase(c.system)
							&& x.subsystem.equalsIgnoreCase(c.subsystem) && x.stage.env.name.equalsIgnoreCase(c.env)
							&& x.stage.number == c.stage)
						ref = x;
			if (ref != null)
				footprint(c, ref.current().vvll, ref.current().date, g.vvll, last == null);
			else if (c.date == null)
				footprint(c, "0100", date, g.vvll, true);
		}
		for (Comp c : e.outputs) {
			c.env = e.stage.env.name;
			c.stage = e.stage.number;
			c.system = e.system;
			c.subsystem = e.subsystem;
			c.element = e.name;
			c.type = e.type;
			footprint(c, g.elementVvll, date, g.vvll, last == null);
		}
		e.generates.add(g);
		e.listing = listing(e, g);
	}

	/** A component whose footprint changed is marked with the component list level that saw the change. */
	private static void footprint(Comp c, String vvll, LocalDateTime date, String listLevel, boolean first) {
		if (first || !vvll.equals(c.vvll))
			c.changeLevel = listLevel;
		c.vvll = vvll;
		c.date = date;
	}

	/** Sign-in clears the signout, or signs the element out to signoutTo (another user's signout needs override). */
	public synchronized void signin(Element e, String user, boolean override, String signoutTo, String ccid, String comment) {
		checkSignout(e, user, override);
		e.signout = signoutTo == null ? "" : signoutTo.toUpperCase();
		action(e, "SIGNIN", user.toUpperCase(), ccid, comment);
	}

	/**
	 * Moves the element to the next stage of the map. An element of the same name there is replaced;
	 * without history its levels stay and the moved source is added on top of them as one new level.
	 */
	public synchronized Element move(Element e, String user, boolean override, boolean withHistory, String ccid, String comment) {
		checkSignout(e, user, override);
		Stage target = nextStage(e.stage);
		if (target == null)
			throw new StubException(8, 400, "ELEMENT " + e.name + " IS AT THE LAST STAGE OF THE MAP AND CANNOT BE MOVED");
		Element old = find(target, e.system, e.subsystem, e.type, e.name);
		if (old != null) {
			elements.remove(old);
			if (!withHistory) {
				Level moved = new Level();
				String last = old.current().vvll;
				moved.vvll = last.substring(0, 2) + String.format("%02d", Integer.parseInt(last.substring(2)) + 1);
				moved.user = user.toUpperCase();
				moved.date = LocalDateTime.now().withNano(0);
				moved.ccid = ccid == null || ccid.isEmpty() ? e.current().ccid : ccid;
				moved.comment = comment == null || comment.isEmpty() ? e.current().comment : comment;
				moved.source = e.current().source;
				List<Level> levels = new ArrayList<>(old.levels);
				levels.add(moved);
				e.levels.clear();
				e.levels.addAll(levels);
			}
		}
		e.stage = target;
		action(e, "MOVE", user.toUpperCase(), ccid, comment);
		return e;
	}

	public synchronized void delete(Element e, String user, boolean override) {
		checkSignout(e, user, override);
		elements.remove(e);
	}

	/**
	 * The change levels of the element (oldest first) as {vvll, user, date, ccid, comment, stmts,
	 * inserted, deleted}; with components, the levels of its component list.
	 */
	public synchronized List<Object[]> changeLevels(Element e, boolean components) {
		List<Object[]> rows = new ArrayList<>();
		if (components) {
			for (Gen g : e.generates) {
				int inserted = 0;
				for (Comp c : e.inputs)
					inserted += g.vvll.equals(c.changeLevel) ? 1 : 0;
				for (Comp c : e.outputs)
					inserted += g.vvll.equals(c.changeLevel) ? 1 : 0;
				rows.add(new Object[] { g.vvll, g.user, g.date, g.ccid, g.comment, g.count, inserted, 0 });
			}
			return rows;
		}
		List<String[]> history = history(e);
		for (Level l : e.levels) {
			int inserted = 0, deleted = 0;
			for (String[] line : history) {
				inserted += l.vvll.equals(line[0]) ? 1 : 0;
				deleted += l.vvll.equals(line[1]) ? 1 : 0;
			}
			rows.add(new Object[] { l.vvll, l.user, l.date, l.ccid, l.comment, l.source.size(), inserted, deleted });
		}
		return rows;
	}

	// ---------------------------------------------------------------- members and packages

	public synchronized boolean hasMember(String dsn, String member) {
		for (Member x : members)
			if (x.dsn.equalsIgnoreCase(dsn) && x.member.equalsIgnoreCase(member))
				return true;
		return false;
	}

	/** Writes a data set member (retrieve to a data set), replacing one of the same name. */
	public synchronized void putMember(String dsn, String member, String text) {
		Member m = null;
		for (Member x : members)
			if (x.dsn.equalsIgnoreCase(dsn) && x.member.equalsIgnoreCase(member))
				m = x;
		if (m == null) {
			m = new Member();
			m.dsn = dsn.toUpperCase();
			m.member = member.toUpperCase();
			members.add(m);
		}
		m.text = splitLines(text);
	}

	/** Writes a USS file (retrieve to a USS path). */
	public synchronized void putUssFile(String path, String file, String text) {
		ussFiles.put(ussKey(path, file), text);
	}

	public synchronized String ussFile(String path, String file) {
		String text = ussFiles.get(ussKey(path, file));
		if (text == null)
			throw new StubException(12, 404, "USS FILE " + ussKey(path, file) + " NOT FOUND");
		return text;
	}

	private static String ussKey(String path, String file) {
		return (path.endsWith("/") ? path : path + "/") + file;
	}

	public synchronized Member member(String dsn, String member) {
		for (Member m : members)
			if (m.dsn.equalsIgnoreCase(dsn) && m.member.equalsIgnoreCase(member))
				return m;
		throw new StubException(12, 404, "MEMBER " + member + " NOT FOUND IN DATA SET " + dsn);
	}

	/**
	 * Runs an SCL request. Only PRINT MEMBER 'm' FROM DSNAME 'd' TO LOCALFILE . is understood; it
	 * answers the member's text.
	 */
	public synchronized String submitScl(String scl) {
		java.util.regex.Matcher m = Pattern
				.compile("\\s*PRINT\\s+MEMBER\\s+'([^']*)'\\s+FROM\\s+DSNAME\\s+'([^']*)'\\s+TO\\s+LOCALFILE\\s*\\.\\s*",
						Pattern.CASE_INSENSITIVE)
				.matcher(scl == null ? "" : scl);
		if (!m.matches())
			throw new StubException(8, 400, "SCL NOT SUPPORTED BY THIS SERVER: " + (scl == null ? "" : scl.trim()));
		return text(member(m.group(2), m.group(1)).text);
	}

	/**
	 * Packages filtered by a comma list of statuses, type (S/E), enterprise and promotion (A all, E/P
	 * only those flagged, X only those not flagged) and an age in days of their creation.
	 */
	public synchronized List<JsonNode> packages(String status, String type, String enterprise, String promotion, String olderThan) {
		List<JsonNode> list = new ArrayList<>();
		for (JsonNode p : packages) {
			if (status != null && !status.isEmpty()
					&& !java.util.Arrays.asList(status.toUpperCase().split("\\s*,\\s*")).contains(p.path("status").asText()))
				continue;
			if (type != null && !type.isEmpty() && !type.equalsIgnoreCase(p.path("type").asText()))
				continue;
			if (!flag(enterprise, p.path("enterprise").asText()) || !flag(promotion, p.path("promotion").asText()))
				continue;
			if (olderThan != null && !olderThan.isEmpty() && LocalDateTime.parse(p.path("createDate").asText(), JSON_DATE)
					.isAfter(LocalDateTime.now().minusDays(Integer.parseInt(olderThan.trim()))))
				continue;
			list.add(p);
		}
		return list;
	}

	private static boolean flag(String filter, String value) {
		if (filter == null || filter.isEmpty() || filter.equalsIgnoreCase("A"))
			return true;
		return filter.equalsIgnoreCase("X") ? !value.equalsIgnoreCase("Y") : value.equalsIgnoreCase("Y");
	}

	// ---------------------------------------------------------------- print layouts

	/** The kinds of print, named as the client's browse types. */
	public enum Print {
		BROWSE, LISTING, MASTER, HISTORY, CHANGES, SUMMARY, COMPONENTS, COMPHISTORY, COMPCHANGES, COMPSUMMARY
	}

	/**
	 * The element printed in the layout of the given kind; with a version or level, the source kinds
	 * show the element as it was at that level.
	 */
	public synchronized String print(Element e, Print kind, String version, String level) {
		Level upTo = level(e, version, level);
		if (upTo != e.current()) {
			Element then = new Element();
			then.name = e.name;
			then.stage = e.stage;
			then.system = e.system;
			then.subsystem = e.subsystem;
			then.type = e.type;
			then.processorGroup = e.processorGroup;
			then.signout = e.signout;
			then.levels.addAll(e.levels.subList(0, e.levels.indexOf(upTo) + 1));
			then.generates.addAll(e.generates);
			then.inputs.addAll(e.inputs);
			then.outputs.addAll(e.outputs);
			then.listing = e.listing;
			then.lastAction = e.lastAction;
			then.lastActionUser = e.lastActionUser;
			then.lastActionDate = e.lastActionDate;
			e = then;
		}
		StringBuilder out = new StringBuilder();
		String where = " ENVIRONMENT: " + e.stage.env.name + "  STAGE: " + e.stage.number + " " + e.stage.id + " " + e.stage.name
				+ "  SYSTEM: " + e.system + "  SUBSYSTEM: " + e.subsystem;
		String what = " ELEMENT: " + e.name + "  TYPE: " + e.type + "  PROCESSOR GROUP: " + e.processorGroup + "  SIGNOUT: "
				+ (e.signout.isEmpty() ? "NONE" : e.signout);
		switch (kind) {
		case LISTING:
			if (e.listing == null)
				throw new StubException(8, 404, "NO LISTING FOUND FOR ELEMENT " + e.name + ", THE ELEMENT WAS NOT GENERATED");
			return text(e.listing);
		case MASTER:
			Level base = e.levels.get(0), last = e.current();
			Gen gen = e.lastGenerate();
			out.append(" ELEMENT MASTER  ").append(datasource).append('\n').append('\n');
			row(out, "ELEMENT", e.name);
			row(out, "ENVIRONMENT", e.stage.env.name);
			row(out, "STAGE", e.stage.number + " " + e.stage.id + " " + e.stage.name);
			row(out, "SYSTEM", e.system);
			row(out, "SUBSYSTEM", e.subsystem);
			row(out, "TYPE", e.type);
			row(out, "PROCESSOR GROUP", e.processorGroup);
			row(out, "CURRENT VVLL", last.vvll);
			row(out, "BASE LEVEL", base.vvll + "  " + base.user + "  " + stamp(base.date));
			row(out, "LAST LEVEL", last.vvll + "  " + last.user + "  " + stamp(last.date) + "  CCID " + last.ccid);
			row(out, "LAST COMMENT", last.comment);
			row(out, "SIGNOUT ID", e.signout.isEmpty() ? "NONE" : e.signout);
			row(out, "NOSOURCE", e.nosource);
			row(out, "LAST ACTION", e.lastAction + "  " + e.lastActionUser + "  " + stamp(e.lastActionDate));
			row(out, "GENERATE", gen == null ? "NONE" : gen.user + "  " + stamp(gen.date) + "  CCID " + gen.ccid);
			row(out, "RETRIEVE", e.retrieveUser == null ? "NONE" : e.retrieveUser + "  " + stamp(e.retrieveDate));
			return out.toString();
		case BROWSE:
		case HISTORY:
		case CHANGES:
		case SUMMARY:
			out.append(" ELEMENT ").append(kind).append("  ").append(datasource).append('\n').append(where).append('\n').append(what)
					.append('\n').append('\n');
			levelTable(out, e.levels);
			if (kind == Print.SUMMARY)
				return out.toString();
			out.append(" SOURCE LINES OF LEVEL ").append(e.current().vvll).append('\n').append('\n');
			String lastVvll = e.current().vvll;
			for (String[] line : history(e)) {
				boolean live = line[1] == null;
				if (kind == Print.BROWSE && live)
					out.append(" +").append(line[0]).append("       ").append(line[2]).append('\n');
				else if (kind == Print.HISTORY)
					out.append(" +").append(line[0]).append(live ? "       " : " -" + line[1] + " ").append(line[2]).append('\n');
				else if (kind == Print.CHANGES && (live ? line[0].equals(lastVvll) : line[1].equals(lastVvll)))
					out.append(live ? " +" + line[0] : " -" + line[1]).append("       ").append(line[2]).append('\n');
			}
			return out.toString();
		default: // the component list kinds
			if (e.generates.isEmpty())
				throw new StubException(8, 404, "NO COMPONENT LIST FOUND FOR ELEMENT " + e.name + ", THE ELEMENT WAS NOT GENERATED");
			out.append(" COMPONENT LIST ").append(kind == Print.COMPONENTS ? "" : kind.name().substring(4) + " ").append(' ')
					.append(datasource).append('\n').append(where).append('\n').append(what).append('\n').append('\n');
			List<Level> listLevels = new ArrayList<>();
			for (Gen g : e.generates) {
				Level l = new Level();
				l.vvll = g.vvll;
				l.user = g.user;
				l.date = g.date;
				l.ccid = g.ccid;
				l.comment = g.comment.isEmpty() ? "ELEMENT LEVEL " + g.elementVvll : g.comment;
				l.source = new ArrayList<>(java.util.Collections.nCopies(g.count, ""));
				listLevels.add(l);
			}
			levelTable(out, listLevels);
			if (kind == Print.COMPSUMMARY)
				return out.toString();
			String listVvll = e.lastGenerate().vvll;
			out.append(" COMPONENTS OF ELEMENT LEVEL ").append(e.lastGenerate().elementVvll).append('\n');
			out.append(" ---------------------------   INPUT COMPONENTS   ------------------------------\n");
			components(out, e.inputs, kind == Print.COMPCHANGES ? listVvll : null);
			out.append(" ---------------------------  OUTPUT COMPONENTS  -------------------------------\n");
			components(out, e.outputs, kind == Print.COMPCHANGES ? listVvll : null);
			out.append(" -------------------------------------------------------------------------------\n");
			return out.toString();
		}
	}

	private static void row(StringBuilder out, String key, String value) {
		out.append(String.format(" %-17s %s%n", key, value == null ? "" : value));
	}

	/** The level table; its VVLL column is at columns 3 to 6, the last row is the current level. */
	private static void levelTable(StringBuilder out, List<Level> levels) {
		out.append("   VVLL SYNC USER     DATE    TIME  STMTS CCID         COMMENT\n");
		out.append("   ---- ---- -------- ------- ----- ----- ------------ ----------------------------------------\n");
		for (Level l : levels)
			out.append(String.format("   %s      %-8s %s %5d %-12s %s%n", l.vvll, l.user, stamp(l.date), l.source.size(), l.ccid, l.comment));
		out.append('\n');
	}

	/**
	 * Component lines in the layout the client's components report reader takes: a STEP: line per
	 * step, a MEMBER heading, then per component its change level, member, VVLL, date, time,
	 * system, subsystem, element, type, stage number, stage id and environment.
	 */
	private void components(StringBuilder out, List<Comp> comps, String onlyLevel) {
		String step = null;
		for (Comp c : comps) {
			if (onlyLevel != null && !onlyLevel.equals(c.changeLevel))
				continue;
			String key = c.step + c.dd + c.vol + c.dsn;
			if (!key.equals(step)) {
				step = key;
				out.append("  STEP: ").append(c.step).append(" DD=").append(c.dd).append(" VOL=").append(c.vol).append(" DSN=").append(c.dsn)
						.append('\n');
				out.append("        MEMBER   VVLL DATE    TIME  SYSTEM   SUBSYS   ELEMENT  TYPE     STG STE ENV\n");
			}
			String ste = "-";
			for (Stage st : stages(c.env, String.valueOf(c.stage)))
				ste = st.id;
			out.append(String.format("  +%s %-8s %s %s %-8s %-8s %-8s %-8s %-3d %-3s %s%n", c.changeLevel, c.member, c.vvll, stamp(c.date),
					c.system, c.subsystem, c.element, c.type, c.stage, ste, c.env));
		}
	}

	/** The compile listing written by a generate. */
	private List<String> listing(Element e, Gen g) {
		List<String> out = new ArrayList<>();
		out.add("1 LISTING OF ELEMENT " + e.name + "  TYPE " + e.type + "  PROCESSOR GROUP " + e.processorGroup);
		out.add("  ENVIRONMENT " + e.stage.env.name + "  STAGE " + e.stage.number + "  SYSTEM " + e.system + "  SUBSYSTEM " + e.subsystem
				+ "  VVLL " + g.elementVvll);
		out.add("  GENERATED " + stamp(g.date) + " BY " + g.user + (g.ccid.isEmpty() ? "" : "  CCID " + g.ccid));
		out.add("");
		int n = 0;
		for (String line : e.current().source)
			out.add(String.format("  %06d %s", ++n, line));
		out.add("");
		out.add("  " + n + " SOURCE RECORDS READ, HIGHEST RETURN CODE 0000");
		return out;
	}

	/**
	 * Every line the element ever had, in order, as {inserting vvll, deleting vvll or null, text},
	 * built by comparing each level with the one before it.
	 */
	private static List<String[]> history(Element e) {
		List<String[]> all = new ArrayList<>();
		for (Level l : e.levels) {
			List<String[]> live = new ArrayList<>();
			for (String[] line : all)
				if (line[1] == null)
					live.add(line);
			List<String> src = l.source;
			int n = live.size(), m = src.size();
			int[][] lcs = new int[n + 1][m + 1];
			for (int i = n - 1; i >= 0; i--)
				for (int j = m - 1; j >= 0; j--)
					lcs[i][j] = live.get(i)[2].equals(src.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			List<String[]> merged = new ArrayList<>();
			int k = 0, i = 0, j = 0;
			while (i < n || j < m) {
				if (i < n && j < m && live.get(i)[2].equals(src.get(j))) {
					k = flush(all, k, live.get(i), merged);
					i++;
					j++;
				} else if (i < n && (j == m || lcs[i + 1][j] >= lcs[i][j + 1])) {
					k = flush(all, k, live.get(i), merged);
					live.get(i)[1] = l.vvll;
					i++;
				} else {
					merged.add(new String[] { l.vvll, null, src.get(j++) });
				}
			}
			while (k < all.size())
				merged.add(all.get(k++));
			all = merged;
		}
		return all;
	}

	/** Copies the entries of all up to and including the given one. */
	private static int flush(List<String[]> all, int k, String[] upTo, List<String[]> merged) {
		while (k < all.size()) {
			String[] x = all.get(k++);
			merged.add(x);
			if (x == upTo)
				break;
		}
		return k;
	}

	static String stamp(LocalDateTime date) {
		return date == null ? "" : PRINT_DATE.format(date).toUpperCase(Locale.ENGLISH) + " " + PRINT_TIME.format(date);
	}

	static String text(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append('\n');
		return sb.toString();
	}

	static List<String> splitLines(String content) {
		List<String> list = new ArrayList<>();
		if (content == null || content.isEmpty())
			return list;
		for (String line : content.split("\r?\n", -1))
			list.add(line);
		if (list.get(list.size() - 1).isEmpty())
			list.remove(list.size() - 1);
		return list;
	}

	static String decode(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}

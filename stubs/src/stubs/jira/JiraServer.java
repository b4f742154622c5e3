/*
 * Stand-in (not part of the product) for the Jira and Service Desk server, which can't be had
 * here: a small local HTTP server on the JDK's com.sun.net.httpserver that answers the routes the
 * tasks of com.ht.utilities.models.jira use. It keeps, in memory, the issues it creates (with
 * their edits, comments and attachments), the service-desk customers and requests, and answers
 * searches from what it holds. Every request must carry "Bearer <token>".
 *
 * Start: java -cp <classes> stubs.jira.JiraServer [port] [token]   (defaults 8090, local-token)
 * and point the program at it with -Djira-address=http://localhost:8090 -Djira-token=local-token.
 */
package stubs.jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiraServer {

	private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(=|~)\\s*('([^']*+)'|\"((?:\\\\.|[^\"\\\\])*+)\"|(\\S+))\\s*(and\\s+|$)", Pattern.CASE_INSENSITIVE);
	private static final Pattern ISSUE = Pattern.compile("/rest/(?:api/2/issue|servicedeskapi/request)/([^/]+)(?:/(\\w+))?");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	/** Issues by key; each holds id, key, self, fields, comments and attachments. */
	public final Map<String, JSONObject> issues = new LinkedHashMap<String, JSONObject>();
	public final Map<String, JSONObject> customers = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String> mTemporaryFiles = new LinkedHashMap<String, String>();
	private final HttpServer mServer;
	private final String mToken;
	private final String mBase;

	public JiraServer(int port, String token) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		mToken = token;
		mBase = "http://localhost:" + mServer.getAddress().getPort();
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		new JiraServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : "local-token");
	}

	public String getAddress() {
		return mBase;
	}

	public void stop() {
		mServer.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Matcher route = ISSUE.matcher(path);
		int status;
		Object answer;
		try {
			if (!("Bearer " + mToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				answer = new JSONObject().put("errorMessages", new JSONArray().put("You are not authenticated."));
			} else if (path.equals("/rest/api/2/issue")) {
				JSONObject fields = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("fields");
				if (fields.optString("summary").isBlank()) {
					status = 400;
					answer = new JSONObject().put("errorMessages", new JSONArray()).put("errors", new JSONObject().put("summary", "You must specify a summary of the issue."));
				} else {
					status = 201;
					answer = store(fields.getJSONObject("project").getString("key"), fields, "/rest/api/2/issue/");
				}
			} else if (path.equals("/rest/api/2/search")) {
				status = 200;
				// The answer holds every match at once, without the startAt, maxResults and total
				// that Jira's search response carries.
				answer = new JSONObject().put("issues", search(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("jql")));
			} else if (path.equals("/rest/servicedeskapi/customer")) {
				JSONObject customer = new JSONObject(new String(body, StandardCharsets.UTF_8));
				status = customers.containsKey(customer.getString("email")) ? 400 : 201;
				answer = status == 400 ? new JSONObject().put("errorMessage", "A customer with this email already exists.") : customer;
				customers.putIfAbsent(customer.getString("email"), customer);
			} else if (path.equals("/rest/servicedeskapi/request")) {
				JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
				JSONObject fields = request.getJSONObject("requestFieldValues");
				if (fields.optString("summary").isBlank()) {
					status = 400;
					answer = new JSONObject().put("errorMessage", "Summary: You must specify a summary of the issue.");
				} else {
					status = 201;
					fields.put("reporter", request.optString("raiseOnBehalfOf"));
					JSONObject issue = store("SD" + request.opt("serviceDeskId"), fields, "/rest/servicedeskapi/request/");
					answer = new JSONObject().put("issueId", issue.get("id")).put("issueKey", issue.get("key")).put("_links", new JSONObject().put("self", issue.get("self")));
				}
			} else if (path.equals("/rest/servicedeskapi/servicedesk/attachTemporaryFile")) {
				JSONArray temporary = new JSONArray();
				for (String name : fileNames(body)) {
					String id = "temp" + (mTemporaryFiles.size() + 1);
					mTemporaryFiles.put(id, name);
					temporary.put(new JSONObject().put("temporaryAttachmentId", id).put("fileName", name));
				}
				status = 201;
				answer = new JSONObject().put("temporaryAttachments", temporary);
			} else if (route.matches() && issues.containsKey(route.group(1))) {
				JSONObject issue = issues.get(route.group(1));
				String action = route.group(2) == null ? "" : route.group(2);
				status = 200;
				answer = new JSONObject();
				if (action.equals("comment")) {
					JSONObject comment = new JSONObject(new String(body, StandardCharsets.UTF_8));
					issue.getJSONArray("comments").put(comment.put("id", String.valueOf(issue.getJSONArray("comments").length() + 1)));
					status = 201;
					answer = comment;
				} else if (action.equals("attachments")) {
					// Only the multipart filename values are kept, not the file contents, and no
					// X-Atlassian-Token header is needed, which Jira requires for attachment
					// uploads.
					for (String name : fileNames(body))
						issue.getJSONArray("attachments").put(name);
					answer = issue.getJSONArray("attachments");
				} else if (action.equals("attachment")) {
					for (Object id : new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("temporaryAttachmentIds"))
						issue.getJSONArray("attachments").put(mTemporaryFiles.remove(String.valueOf(id)));
				} else if (exchange.getRequestMethod().equals("PUT")) {
					edit(issue.getJSONObject("fields"), new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("update"));
					status = 204;
					answer = null;
				} else
					answer = issue;
			} else {
				status = 404;
				answer = new JSONObject().put("errorMessages", new JSONArray().put("Issue does not exist or you do not have permission to see it."));
			}
		} catch (JSONException | IllegalArgumentException e) {
			status = 400;
			answer = new JSONObject().put("errorMessages", new JSONArray().put(e.getMessage())).put("errorMessage", e.getMessage());
		}
		byte[] data = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private JSONObject store(String project, JSONObject fields, String route) {
		String id = String.valueOf(10000 + issues.size() + 1);
		// Keys count every stored issue across all projects, so a second project's first issue
		// gets number 2, whereas Jira numbers each project from 1.
		String key = project + "-" + (issues.size() + 1);
		// Comments and attachments sit at the top level of the stored issue, not under
		// fields.comment and fields.attachment as Jira returns them.
		JSONObject issue = new JSONObject().put("id", id).put("key", key).put("self", mBase + route + key).put("fields", fields)
				.put("comments", new JSONArray()).put("attachments", new JSONArray());
		issues.put(key, issue);
		return new JSONObject().put("id", id).put("key", key).put("self", issue.get("self"));
	}

	/** Applies Jira's update operations: "set" replaces a field, "add" appends to a list field. */
	private static void edit(JSONObject fields, JSONObject update) {
		for (String name : update.keySet())
			for (Object operation : update.getJSONArray(name)) {
				JSONObject op = (JSONObject) operation;
				// Only set and add are applied; Jira's remove and edit operations are skipped
				// without error here.
				if (op.has("set"))
					fields.put(name, op.get("set"));
				else if (op.has("add"))
					fields.put(name, (fields.opt(name) instanceof JSONArray list ? list : new JSONArray()).put(op.get("add")));
			}
	}

	/**
	 * Clauses joined by "and": field = value compares the text (project and issuetype by key and
	 * name), field ~ "text" matches the words of the text, in order, within the field's words.
	 */
	private JSONArray search(String jql) {
		Matcher matcher = CLAUSE.matcher(jql);
		JSONArray found = new JSONArray();
		int end = 0;
		Map<String[], Boolean> clauses = new LinkedHashMap<String[], Boolean>();
		while (end < jql.length() && matcher.find(end) && matcher.start() == end) {
			String value = matcher.group(4) != null ? matcher.group(4) : matcher.group(5) != null ? matcher.group(5).replaceAll("\\\\(.)", "$1") : matcher.group(6);
			clauses.put(new String[] { matcher.group(1), value }, matcher.group(2).equals("~"));
			end = matcher.end();
		}
		// Only clauses joined by "and" with = or ~ parse; OR, ORDER BY and other operators that
		// Jira accepts give a 400 here.
		if (end < jql.length() || clauses.isEmpty())
			throw new IllegalArgumentException("Error in the JQL Query: " + jql);
		for (JSONObject issue : issues.values()) {
			boolean match = true;
			for (Map.Entry<String[], Boolean> clause : clauses.entrySet()) {
				String text = text(issue, clause.getKey()[0]);
				match &= clause.getValue() ? words(text).contains(words(clause.getKey()[1])) : text.equalsIgnoreCase(clause.getKey()[1]);
			}
			if (match)
				found.put(issue);
		}
		return found;
	}

	private static String text(JSONObject issue, String field) {
		if (field.equals("key"))
			return issue.getString("key");
		Object value = issue.getJSONObject("fields").opt(field);
		if (value instanceof JSONObject object)
			return object.optString("key", object.optString("name"));
		// For a list field only the first element's name is compared, whereas Jira matches a
		// clause against any element.
		if (value instanceof JSONArray array)
			return array.isEmpty() ? "" : array.getJSONObject(0).optString("name");
		return value == null ? "" : String.valueOf(value);
	}

	private static String words(String text) {
		return " " + String.join(" ", text.toLowerCase().split("[^\\p{L}\\p{N}]+")).trim() + " ";
	}

	private static String[] fileNames(byte[] body) {
		Matcher matcher = FILENAME.matcher(new String(body, StandardCharsets.ISO_8859_1));
		return matcher.results().map(result -> result.group(1)).toArray(String[]::new);
	}
}

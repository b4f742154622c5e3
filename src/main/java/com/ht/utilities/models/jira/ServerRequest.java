/*
 * Sends one request to the Jira and Service Desk server through httpclient and keeps the answer.
 * The server's base address and token come from the "jira-address" and "jira-token" settings
 * (lexibar.conf or a system property); a route that is already a full address, such as an issue's
 * self handle, is used as it is. JiraManager.setServerSetting sets the shared proxy.
 */
package com.ht.utilities.models.jira;

import com.ht.tools.Distribution;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerRequest {

	/**
	 * Shared by every request; while it is null, requests connect without a proxy.
	 */
	public static HttpHost mProxy;

	public enum Method { GET, POST, PUT }

	/**
	 * The class of the HTTP status: 2xx is SUCCESS, 4xx CLIENTERROR, 5xx SERVERERROR.
	 */
	public enum ResponseCode {
		/**
		 * The order matters, because fromStatus picks the constant by its position.
		 */
		INFORMATIONAL, SUCCESS, REDIRECTION, CLIENTERROR, SERVERERROR;

		public static ResponseCode fromStatus(int status) {
			// 404 gives 4 − 1 = 3, CLIENTERROR; 200 gives SUCCESS; 0 gives −1, clamped to
			// INFORMATIONAL; 600 or more is clamped to SERVERERROR.
			return values()[Math.max(0, Math.min(status / 100 - 1, 4))];
		}
	}

	public enum Command {
		JIRA_CREATEISSUE, JIRA_EDITISSUE, JIRA_ADDCOMMENTISSUE, JIRA_SEARCHISSUE,
		SERVICEDESK_CREATEUSER, SERVICEDESK_CREATEISSUE, SERVICEDESK_ATTACHTEMPORARYFILE;

		public String getRoute(JiraIssue issue) {
			String base = String.valueOf(Distribution.getSetting("jira-address")).replaceAll("/+$", "");
			switch (this) {
			case JIRA_CREATEISSUE:
				return base + "/rest/api/2/issue";
			case JIRA_EDITISSUE:
				// Editing and commenting need a non-null issue; every other command ignores it, so
				// a search can pass null.
				return base + "/rest/api/2/issue/" + issue.getKey();
			case JIRA_ADDCOMMENTISSUE:
				return base + "/rest/api/2/issue/" + issue.getKey() + "/comment";
			case JIRA_SEARCHISSUE:
				return base + "/rest/api/2/search";
			case SERVICEDESK_CREATEUSER:
				return base + "/rest/servicedeskapi/customer";
			case SERVICEDESK_CREATEISSUE:
				return base + "/rest/servicedeskapi/request";
			case SERVICEDESK_ATTACHTEMPORARYFILE:
				return base + "/rest/servicedeskapi/servicedesk/attachTemporaryFile";
			default:
				// This branch is never reached, since every constant has a case, but the method
				// needs it to compile.
				throw new IllegalArgumentException();
			}
		}

		public String getToken() {
			return Distribution.getSetting("jira-token");
		}

		public Method getMethod() {
			// Only editing uses PUT; every other command, searching included, uses POST, and none
			// uses GET.
			return this == JIRA_EDITISSUE ? Method.PUT : Method.POST;
		}
	}

	private int mStatus;
	private String mResponseData;

	public static ServerRequest sendData(String route, String token, Method method, JSONObject json) throws Exception {
		// A GET sends no body, so json is ignored there; a PUT or POST needs a non-null json.
		HttpRequestBase request = method == Method.GET ? new HttpGet(route) : method == Method.PUT ? new HttpPut(route) : new HttpPost(route);
		if (request instanceof HttpEntityEnclosingRequestBase)
			((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
		return send(request, token);
	}

	/**
	 * Uploads the files as one multipart request, each under the part name "file".
	 */
	public static ServerRequest sendData(String route, String token, File[] files) throws Exception {
		HttpPost request = new HttpPost(route);
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (File file : files)
			builder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
		request.setEntity(builder.build());
		// Jira's attachment endpoints refuse multipart uploads that lack this header.
		request.setHeader("X-Atlassian-Token", "no-check");
		return send(request, token);
	}

	private static ServerRequest send(HttpRequestBase request, String token) throws Exception {
		// Connecting may take 10 s and each wait for data 30 s; a timeout throws from execute,
		// which SearchJiraIssueTask counts as a failed attempt.
		request.setConfig(RequestConfig.custom().setProxy(mProxy).setConnectTimeout(10000).setSocketTimeout(30000).build());
		// A null token is sent as "Bearer null".
		request.setHeader("Authorization", "Bearer " + token);
		request.setHeader("Accept", "application/json");
		// Each request gets a new client that closes with the response; the body is read in full
		// first, so the result holds no open connection.
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request)) {
			ServerRequest result = new ServerRequest();
			result.mStatus = response.getStatusLine().getStatusCode();
			// A response without a body is kept as "", and parsing that as a JSONObject throws.
			result.mResponseData = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			return result;
		}
	}

	public ResponseCode getResponseCode() {
		return ResponseCode.fromStatus(mStatus);
	}

	public String getResponseData() {
		return mResponseData;
	}
}

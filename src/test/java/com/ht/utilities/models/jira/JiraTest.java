/*
 * Sends each kind of JiraManager report to a local JiraServer, set up once for the class, and
 * inspects the JSON it stored. held asserts success and looks the first issue up by key in the
 * server's issues map. A repeated incident gives back the same stored issue with a higher field
 * value. Bugs carry steps and attachments, and comments land on the stored issue. A file that
 * cannot be sent makes every path fail. An empty summary is refused and nothing with an empty
 * summary is stored.
 */
package com.ht.utilities.models.jira;

import com.ht.Fx;
import com.ht.serverservice.TaskMessage;
import com.ht.tools.Distribution;
import com.ht.tools.exception.HTException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.jira.JiraServer;

import static org.junit.jupiter.api.Assertions.*;

/** Issue reports through JiraManager against the local Jira stand-in. */
class JiraTest {

    /**
     * Shared by every test, so issues from earlier tests stay in its maps; checks therefore look
     * up issues by key.
     */
    static JiraServer server;
    /**
     * Holds one temporary text file used as the attachment in several tests.
     */
    static File[] files;

    @BeforeAll
    static void startServer() throws Exception {
        assertNotNull(Distribution.ApplicationName.UPDATER);
        // A non-null result confirms that a call through Fx completes before any report is sent.
        assertNotNull(Fx.call(() -> 0));
        server = new JiraServer(0, "test-token");
        // Both properties are set from the running server, and the token matches the one the
        // server was built with.
        System.setProperty("jira-address", server.getAddress());
        System.setProperty("jira-token", "test-token");
        File file = File.createTempFile("screen", ".txt");
        Files.writeString(file.toPath(), "screen");
        files = new File[] { file };
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Fails with the task error as the message unless the report succeeded, then returns the
     * server's stored JSON for the first issue's key.
     */
    static JSONObject held(JiraMessage message) {
        assertEquals(TaskMessage.Result.SUCCESS, message.getResult(), String.valueOf(message.getTaskError()));
        return server.issues.get(message.getIssues().get(0).getKey());
    }

    @Test
    void repeatedIncidentRaisesItsEventCount() throws Exception {
        // The message holds double quotes, so the request body must carry them through JSON
        // escaping.
        HTException exception = new HTException(HTException.Type.GLOBAL, "JiraTest", "Disk \"C\" full", new IllegalStateException());
        // Room for two events, one per send; each poll waits up to twenty seconds.
        BlockingQueue<JiraMessage> heard = new ArrayBlockingQueue<>(2);
        JiraManager.sendJiraIncident(exception, heard::add);
        JSONObject first = held(heard.poll(20, TimeUnit.SECONDS));
        assertEquals(1.0, first.getJSONObject("fields").getDouble("customfield_12500"));
        JiraManager.sendJiraIncident(exception, heard::add);
        JSONObject second = held(heard.poll(20, TimeUnit.SECONDS));
        // The second send finds the stored issue again; assertSame proves the server updated that
        // same JSONObject instead of adding one.
        assertSame(first, second);
        // The field goes from 1.0 after the first send to 2.0 after the repeat.
        assertEquals(2.0, second.getJSONObject("fields").getDouble("customfield_12500"));
    }

    @Test
    void bugWithAttachmentThenComment() throws Exception {
        JiraMessage bug = JiraManager.sendJiraBug("Crash on open", new String[] { "Open", "Click" }, "Opens", "Crashes", files, null);
        JSONObject issue = held(bug);
        // The steps become one field with a newline after each step: {"Open", "Click"} gives
        // "Open\nClick\n".
        assertEquals("Open\nClick\n", issue.getJSONObject("fields").getString("customfield_10700"));
        assertEquals(files[0].getName(), issue.getJSONArray("attachments").getString(0));

        // The comment goes to the issue returned by the bug report, and it shows up in the same
        // stored JSON read above.
        held(JiraManager.sendJiraComment(bug.getIssues().get(0), "Still there", null, null));
        assertEquals("Still there", issue.getJSONArray("comments").getJSONObject(0).getString("body"));
    }

    @Test
    void newFeature() throws Exception {
        JSONObject issue = held(JiraManager.sendJiraNewFeature("Dark mode", "A switch", "Night users", null, null));
        // The issue type name reads "New Feature".
        assertEquals("New Feature", issue.getJSONObject("fields").getJSONObject("issuetype").getString("name"));
    }

    @Test
    void serviceDeskBugWithAttachmentAndNewFeature() throws Exception {
        JSONObject bug = held(JiraManager.sendServiceDeskBug("Slow", new String[] { "Start" }, "Fast", "Slow", "a@b.c", files, null));
        assertEquals(files[0].getName(), bug.getJSONArray("attachments").getString(0));
        // The service-desk email becomes the reporter, and the server also records it among its
        // customers.
        assertEquals("a@b.c", bug.getJSONObject("fields").getString("reporter"));
        assertTrue(server.customers.containsKey("a@b.c"));

        JSONObject feature = held(JiraManager.sendServiceDeskNewFeature("Export", "A button", "Teachers", "a@b.c", null, null));
        assertEquals("Export", feature.getJSONObject("fields").getString("summary"));
    }

    @Test
    void attachmentThatCannotBeSentMakesTheReportFail() throws Exception {
        // A path next to the real file that was never created.
        File[] missing = { new File(files[0].getPath() + ".missing") };
        JiraMessage bug = JiraManager.sendJiraBug("Lost file", new String[0], "Sent", "Lost", missing, null);
        assertEquals(TaskMessage.Result.ERROR, bug.getResult());
        // The message still carries an issue even though the report failed, and it is reused for
        // the comment and edit calls.
        JiraIssue issue = bug.getIssues().get(0);
        // A comment, an edit and a service-desk bug with the same missing file must all fail too.
        assertEquals(TaskMessage.Result.ERROR, JiraManager.sendJiraComment(issue, "Again", missing, null).getResult());
        assertEquals(TaskMessage.Result.ERROR, EditJiraIssueTask.execute(issue, new ArrayList<>(), missing).getResult());
        assertEquals(TaskMessage.Result.ERROR, JiraManager.sendServiceDeskBug("Lost", new String[0], "Sent", "Lost", "a@b.c", missing, null).getResult());
    }

    @Test
    void emptySummaryIsRefusedWithTheFieldError() throws Exception {
        // The summary is empty; description fields are empty too, but the summary's field error is
        // what is checked.
        JiraMessage message = JiraManager.sendJiraBug("", new String[0], "", "", files, null);
        assertEquals(TaskMessage.Result.ERROR, message.getResult());
        assertFalse(message.getIssues().get(0).getField(JiraField.Name.SUMMARY).getErrorMsg().isEmpty());
        // No issue on the server, from any test, has an empty summary, so the refused report
        // stored nothing.
        assertTrue(server.issues.values().stream().noneMatch(issue -> issue.getJSONObject("fields").getString("summary").isEmpty()));
    }
}

/*
 * Keeps a capped, ordered history of profile sessions and stores it as XML using the Simple XML
 * framework. New sessions are added at the end and the oldest are trimmed from the front, so the
 * last entry is the newest one added. saveToFile serializes the whole object through toXml and
 * writes it to a fixed file name inside the given directory. readFromFile reads that same file
 * back and falls back to an empty history when the file is absent or cannot be parsed. Read, write
 * and permission failures become user messages, and answering one of them closes the application.
 */
package com.ht.utilities.controllers.profile;

import com.ht.tools.exception.HTException;
import com.ht.utilities.Application;
import com.ht.utilities.controllers.exception.ExceptionManager;
import com.ht.utilities.controllers.message.Message;
import com.ht.utilities.controllers.message.MessageManager;
import com.ht.utilities.models.strings.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

/**
 * The root and list element names define the file format that readFromFile expects, so renaming
 * them makes existing files fail to parse and reset to an empty history.
 */
@Root(name = "ConnectionsXml")
@Order(elements = {"SessionLst"})
public class SessionsXml {

    private static final String TAG = SessionsXml.class.getSimpleName();

    private static final String SESSIONS_FILEEXT = ".sessions";
    // The cap on stored sessions that addNewSession enforces.
    private static final int SESSIONS_MAX_LOGGED = 10;

    // Holds the oldest session at index 0 and the newest at the end, and is serialized under the
    // SessionLst element.
    @ElementList(name = "SessionLst")
    private List<Session> mSessionLst;

    /**
     * Create a new SessionsXml.
     */
    public SessionsXml() {
        mSessionLst = new ArrayList<>();
    }

    public void addNewSession( final String profileUUID ) {

        // Keep only the most recent sessions
        mSessionLst.add(new Session(profileUUID));
        // With 10 sessions stored, adding one makes 11, and the loop removes index 0 once, which
        // leaves the 10 newest.
        while( mSessionLst.size() > SESSIONS_MAX_LOGGED ) {

            mSessionLst.remove(0);
        }
    }

    // Returns the most recently added session, or null when the history is empty.
    public Session getLastSession() {
        if( mSessionLst.size() > 0 ) {
            return mSessionLst.get(mSessionLst.size() - 1);
        }
        return null;

    }


    // Returns true only after the file is written. Every failure path posts a message or records
    // an exception and then returns false.
    public boolean saveToFile( final String filepath, final boolean everyoneReadPerm, final boolean everyoneExecPerm, final boolean everyoneWritePerm ) {
        File root = new File(filepath);
        File file = null;
        try {

            if (!root.exists()) {
                root.mkdirs();
                root.mkdir();
            }
            // A directory that cannot be written raises SecurityException, which the outer catch
            // turns into a directory-problem message.
            if (!root.canWrite()) {
                throw new SecurityException("Could not Write in directory" + root.getAbsolutePath());
            }

            // The file name is only the extension constant, so each directory holds one sessions
            // file, and readFromFile looks it up the same way.
            file = new File(root, SESSIONS_FILEEXT);

            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
                bw.write(toXml());
                bw.close();

                // Apply Permissions
                file.setReadable(everyoneReadPerm, false);
                // As with setReadable above, passing false as ownerOnly applies these flags to all
                // users, not only the owner, who then keeps read and write.
                file.setExecutable(everyoneExecPerm, false);
                file.setWritable(everyoneWritePerm, false);
                file.setReadable(true, true);
                file.setWritable(true, true);


                return true;

            } catch (SecurityException | IOException e) { // File API - Could not write sessions file
                // The listener closes the application when the user answers the message. file is
                // already assigned here, so its path can be shown.
                MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() { // Add message
                    @Override
                    public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                        Application.close(0);
                    }
                }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(Locale.ENGLISH, "MESSAGE_CLOSE_FILE_PROBLEM"), file.getAbsolutePath(), Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
            }

        } catch (SecurityException  e) { // File API - Could not write in folder

            MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() { // Add message
                @Override
                public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                    Application.close(0);
                }
            }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(Locale.ENGLISH, "MESSAGE_CLOSE_DIRECTORY_PROBLEM"), root.getAbsolutePath(), Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
        } catch (Exception e) {
            // Any other failure, including a serialization HTException from toXml, is recorded
            // rather than shown, and the method then returns false.
            ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, TAG, e)));
        }

        return false;
    }


    // Serializes this whole object with Simple XML into memory and decodes the bytes as UTF-8. Any
    // failure is rethrown as a general HTException.
    private String toXml() throws HTException {
        String xml = "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Persister serializer = new Persister();
            serializer.write(this, out);
            xml = new String(out.toByteArray(), StandardCharsets.UTF_8);
            out.close();

        } catch (Exception e) {
            throw new HTException(HTException.Type.GENERAL, TAG, e);
        }
        return xml;

    }


    public static SessionsXml readFromFile( final String filepath ) {
        // Starts from an empty history, so a missing file, or a read error after its message is
        // posted, still returns a usable object.
        SessionsXml xml = new SessionsXml();
        File root = new File(filepath);
        File file = new File(root, SESSIONS_FILEEXT);
        try {

            if (file.exists()) {

                String content = "";
                try (BufferedReader br = new BufferedReader(new FileReader(file.getAbsoluteFile()))) {
                    String sCurrentLine;
                    // Read file
                    while ((sCurrentLine = br.readLine()) != null) {
                        // The lines are joined with no separator before parsing.
                        content = content + sCurrentLine;
                    }
                }

                xml = getXmlFromStr(content);
            }

        } catch (SecurityException | IOException e) { // File API - Could not read sessions file

            MessageManager.addMessage(new Message(new MessageManager.OnMessageListener() { // Add message
                @Override
                public void onNewMessageRx(MessageManager.MessageRx messageRx) {
                    Application.close(0);
                }
            }, Message.MODE_MESSAGE | Message.MODE_SUB_MESSAGE | Message.MODE_CENTER_BUTTON | Message.MODE_ERROR_IMG, Strings.getString(Locale.ENGLISH, "MESSAGE_CLOSE_FILE_PROBLEM"), file.getAbsolutePath(), Strings.getString(Locale.ENGLISH, "MESSAGE_BTN_OK")));
        } catch (Exception e) {
            ExceptionManager.add(new ExceptionManager(Locale.ENGLISH, new HTException(HTException.Type.ERROR, TAG, e)));
        }

        return xml;
    }


    // Parses XML text back into a SessionsXml. Any parse or encoding error returns a new empty
    // history instead of propagating.
    private static SessionsXml getXmlFromStr( final String xmlStr ) {
        SessionsXml xml = null;
        try {
            Persister serializer = new Persister();
            ByteArrayInputStream in = new ByteArrayInputStream(xmlStr.getBytes(StandardCharsets.UTF_8));
            xml = serializer.read(SessionsXml.class, in);
            in.close();

        } catch (Exception e) {
            xml = new SessionsXml();
        }
        return xml;
    }


}

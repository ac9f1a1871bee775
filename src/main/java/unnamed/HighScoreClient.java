/*
 * Sends requests to a high-score server over an HTTP connection opened through NetworkUtil. Each
 * call writes a command name with writeUTF and then its arguments, and reads a reply that starts
 * with an int status. submitScore, lookupUserProperty and registerUser read one UTF text into the
 * caller's StringBuffer and release the connection before returning. getHighScoreStream instead
 * hands back the open reply stream just past the status, so the caller reads the entries and
 * closes it. Every method catches each exception rather than throwing it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

public final class HighScoreClient
extends NetworkUtil {

    /**
     * Returns the server's int status, or -1 if any step fails. A null name or details is sent as
     * an empty string because writeUTF cannot take null. A null message skips reading the reply
     * text altogether.
     */
    public static int submitScore(int score, String name, String details, StringBuffer message) {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        int result = -1;
        try {
            httpConnection = HighScoreClient.openConnection();
            dataOutputStream = HighScoreClient.openRequest(httpConnection, 1);
            dataOutputStream.writeUTF("addHighScore");
            dataOutputStream.writeInt(score);
            dataOutputStream.writeUTF(name == null ? "" : name);
            dataOutputStream.writeUTF(details == null ? "" : details);
            dataInputStream = HighScoreClient.openResponse(httpConnection);
            result = dataInputStream.readInt();
            if (message != null) {
                message.append(dataInputStream.readUTF());
            }
        }
        catch (Exception exception) {
            // This overrides a status already read when readUTF fails afterwards, so a partly read
            // reply still counts as failure.
            result = -1;
        }
        finally {
            HighScoreClient.closeQuietly(dataInputStream, dataOutputStream, httpConnection);
        }
        return result;
    }

    /**
     * Returns the reply stream with its status int already consumed, or null when that status is
     * negative or any step fails. The caller reads the entries that follow and must close the
     * stream.
     */
    public static DataInputStream getHighScoreStream(int start, int count, String name) {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        try {
            httpConnection = HighScoreClient.openConnection();
            dataOutputStream = HighScoreClient.openRequest(httpConnection, 1);
            dataOutputStream.writeUTF("getHighScore");
            dataOutputStream.writeInt(start);
            dataOutputStream.writeInt(count);
            dataOutputStream.writeUTF(name == null ? "" : name);
            dataInputStream = HighScoreClient.openResponse(httpConnection);
            int status = dataInputStream.readInt();
            if (status < 0) {
                dataInputStream.close();
                dataInputStream = null;
            }
        }
        catch (Exception exception) {
            // Nulling all three after closing them leaves the finally block nothing more to close.
            HighScoreClient.closeQuietly(dataInputStream, dataOutputStream, httpConnection);
            dataInputStream = null;
            dataOutputStream = null;
            httpConnection = null;
        }
        finally {
            // The response stream stays open for the caller, and with it the connection.
            HighScoreClient.closeQuietly(null, dataOutputStream, dataInputStream == null ? httpConnection : null);
        }
        return dataInputStream;
    }

    /**
     * Returns the status read from the server, or 0 if the call fails before that read. A status
     * already read is kept if the reply text then fails. propertyName is written without a null
     * check, so null makes writeUTF throw and the method returns 0.
     */
    public static int lookupUserProperty(String propertyName, StringBuffer result) {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        int status = 0;
        try {
            httpConnection = HighScoreClient.openConnection();
            dataOutputStream = HighScoreClient.openRequest(httpConnection, 1);
            dataOutputStream.writeUTF("LookupUserProp");
            dataOutputStream.writeUTF(propertyName);
            dataInputStream = HighScoreClient.openResponse(httpConnection);
            status = dataInputStream.readInt();
            if (result != null) {
                result.append(dataInputStream.readUTF());
            }
        }
        catch (Exception exception) {
        }
        finally {
            HighScoreClient.closeQuietly(dataInputStream, dataOutputStream, httpConnection);
        }
        return status;
    }

    public static int registerUser(String userName, String details, StringBuffer message) {
        HttpConnection httpConnection = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        int status = 0;
        try {
            httpConnection = HighScoreClient.openConnection();
            dataOutputStream = HighScoreClient.openRequest(httpConnection, 1);
            dataOutputStream.writeUTF("REGISTERUSER");
            dataOutputStream.writeUTF(userName);
            // When details is null nothing is written for it, so the request is one field shorter
            // instead of carrying the empty string that submitScore sends.
            if (details != null) {
                dataOutputStream.writeUTF(details);
            }
            dataInputStream = HighScoreClient.openResponse(httpConnection);
            status = dataInputStream.readInt();
            // message has no null check here. If it is null, the exception lands in the empty
            // catch and the status already read is returned.
            message.append(dataInputStream.readUTF());
        }
        catch (Exception exception) {
        }
        finally {
            HighScoreClient.closeQuietly(dataInputStream, dataOutputStream, httpConnection);
        }
        return status;
    }
}

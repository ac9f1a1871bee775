/*
 * Wraps the HTTP exchange with the score server, configured from MIDlet application properties.
 * init stores the MIDlet and the language code, and every other method except closeQuietly reads
 * properties through that MIDlet, so init must run first. A call opens a connection, writes the
 * fixed header with openRequest and then its own command, reads the reply through openResponse,
 * which skips a reply header, and releases everything with closeQuietly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.midlet.MIDlet;

public class NetworkUtil {
  public static MIDlet midlet;
  public static String languageCode = "";

  public static void init(MIDlet mlet, String language) {
    midlet = mlet;
    languageCode = language;
  }

  /**
   * Returns -1 when UNITYGAMEID is absent or not a whole number; spaces are trimmed first.
   */
  public static int getGameId() {
    int gameId = -1;
    try {
      String propName = "UNITYGAMEID";
      String gameIdProperty = midlet.getAppProperty(propName);
      if (gameIdProperty != null) {
        gameIdProperty = gameIdProperty.trim();
        gameId = Integer.parseInt(gameIdProperty);
      }
    } catch (Exception ignored) {
    }
    return gameId;
  }

  /**
   * UNITYENTRYPOINT must be set. Its trimmed value goes to Connector.open, and the result is cast
   * to HttpConnection, so it must name an HTTP URL.
   */
  public static HttpConnection openConnection()
      throws IOException {
    String entry = "UNITYENTRYPOINT";
    String entryProperty = midlet.getAppProperty(entry);
    entryProperty = entryProperty.trim();
    return (HttpConnection) Connector.open(entryProperty);
  }

  /**
   * Writes the fixed request header in this exact order: magic 90001, the user id property value,
   * device id, game id, languageCode, 0 and the ordinal. The caller then appends the command.
   */
  public static DataOutputStream openRequest(HttpConnection conn, int ordinal)
      throws IOException {
    conn.setRequestMethod(HttpConnection.POST);
    String contentTypeProperty = "UNITYCONTENTTYPE";
    String contentTypeValue = midlet.getAppProperty(contentTypeProperty);
    if (contentTypeValue == null) {
      contentTypeValue = "*/*";
    } else {
      contentTypeValue = contentTypeValue.trim();
      if ("NONE".equals(contentTypeValue)) {
        contentTypeValue = null;
      }
    }

    if (contentTypeValue != null) {
      conn.setRequestProperty("content-type", contentTypeValue);
    }
    conn.setRequestProperty("accept", "*/*");
    DataOutputStream out = new DataOutputStream(conn.openOutputStream());
    // UNITYUSERTAG, when present, names the property that holds the user id
    String propName = midlet.getAppProperty("UNITYUSERTAG") != null
        ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";
    out.writeInt(90001);
    // The named user id property must exist and UNITYDEVICEID must hold a whole number, or this
    // throws partway through the header.
    propName = midlet.getAppProperty(propName).trim();
    out.writeUTF(propName);
    propName = "UNITYDEVICEID";
    propName = midlet.getAppProperty(propName).trim();
    out.writeInt(Integer.parseInt(propName));
    out.writeInt(getGameId());
    out.writeUTF(languageCode);
    out.writeInt(0);
    out.writeInt(ordinal);
    return out;
  }

  /**
   * Returns null unless the status is 200, including when reading the status fails. On 200 it
   * skips a long, an int, a string and an int, leaving the stream at the command's own data.
   */
  public static DataInputStream openResponse(HttpConnection conn)
      throws IOException {
    int responseCode = 0;
    DataInputStream in = null;
    try {
      responseCode = conn.getResponseCode();
    } catch (IOException ignored) {
    }
    if (responseCode == HttpConnection.HTTP_OK) {
      in = ((InputConnection) conn).openDataInputStream();
      in.readLong();
      in.readInt();
      in.readUTF();
      in.readInt();
    }
    return in;
  }

  /**
   * Closes the output, then the input, then the connection, skipping nulls and ignoring close
   * errors, so it works in a finally block after a partial setup.
   */
  public static void closeQuietly(DataInputStream in, DataOutputStream out,
      HttpConnection conn) {
    if (out != null) {
      try {
        out.close();
      } catch (IOException ignored) {
      }
    }
    if (in != null) {
      try {
        in.close();
      } catch (IOException ignored) {
      }
    }
    if (conn != null) {
      try {
        conn.close();
      } catch (IOException ignored) {
      }
    }
  }

  public NetworkUtil() {
  }
}

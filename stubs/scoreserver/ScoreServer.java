/*
 * A stand-in for the game's score server, not the real server, which cannot be had. It speaks the
 * binary protocol of unnamed.NetworkUtil, HighScoreClient and ScoreSyncThread over HTTP on
 * 127.0.0.1, and keeps the users, scores and ratings it is sent in memory only. Point the JAD's
 * UNITYENTRYPOINT at http://127.0.0.1:PORT/ (default port 8765, or the first argument).
 *
 * Request, a POST body in DataOutputStream form: int 90001, UTF user id, int device id, int game
 * id, UTF language, int 0, int ordinal, UTF command, then the command's arguments.
 * Reply, HTTP 200: long server time, int 90001, UTF command, int ordinal, then the command's
 * answer, which starts with an int status (positive or zero is success, negative a refusal).
 * A body that is not such a request gets HTTP 400.
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    public static final int MAGIC = 90001;
    /** Refusals: nickname taken, bad request. A look-up that finds no nickname answers 0, on which
     *  the client offers to register (it shows -40 as a refused look-up). */
    public static final int TAKEN = -41, BAD = -1;

    static final class User { String nick, token, userId; int deviceId; }
    static final class Entry { String name, details; int score; }

    private final HttpServer http;
    private final List<String> games;
    private final Map<String, User> users = new HashMap<>();
    private final List<Entry> scores = new ArrayList<>(); // one per name, highest first
    private final Map<String, Integer> ratings = new HashMap<>();

    private ScoreServer(int port, List<String> games) throws IOException {
        this.games = games;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Port 0 picks a free port; games is the catalogue M7RecommendGame answers from. */
    public static ScoreServer start(int port, String... games) throws IOException {
        if (games.length == 0)
            games = System.getProperty("scoreserver.games", "Blackjack,Solitaire,Sudoku").split(",");
        return new ScoreServer(port, new ArrayList<>(Arrays.asList(games)));
    }

    public int port() { return http.getAddress().getPort(); }

    public String entryPoint() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        ScoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("score server stand-in at " + s.entryPoint());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int code = 200;
        try {
            InputStream body = ex.getRequestBody();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (int b; (b = body.read()) >= 0; ) all.write(b);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
            if (!"POST".equals(ex.getRequestMethod()) || in.readInt() != MAGIC)
                throw new IOException("not a request");
            String userId = in.readUTF();
            int deviceId = in.readInt();
            in.readInt(); // game id
            in.readUTF(); // language
            in.readInt();
            int ordinal = in.readInt();
            String cmd = in.readUTF();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(MAGIC);
            out.writeUTF(cmd);
            out.writeInt(ordinal);
            String key = userId.length() > 0 ? "user " + userId : "device " + deviceId;
            User u = users.get(key);
            if (u == null) {
                u = new User();
                u.userId = userId;
                u.deviceId = deviceId;
            }
            command(cmd, key, u, in, out);
        } catch (IOException e) {
            code = 400;
            buf.reset();
            buf.write(String.valueOf(e).getBytes("UTF-8"));
        }
        ex.sendResponseHeaders(code, buf.size());
        ex.getResponseBody().write(buf.toByteArray());
        ex.close();
    }

    private void command(String cmd, String key, User u, DataInputStream in, DataOutputStream out)
            throws IOException {
        if (cmd.equals("addHighScore")) {
            int score = in.readInt();
            String name = in.readUTF(), details = in.readUTF();
            if (name.length() == 0)
                name = u.nick != null ? u.nick : "Player " + u.deviceId;
            int rank = addScore(name, score, details);
            reply(out, rank, "Rank " + rank + " of " + scores.size());
        } else if (cmd.equals("getHighScore")) {
            int start = in.readInt(), count = in.readInt();
            String name = in.readUTF();
            if (start < 0 || count < 0) {
                reply(out, BAD, "bad range");
                return;
            }
            List<Entry> list = new ArrayList<>();
            for (Entry e : scores)
                if (name.length() == 0 || e.name.equals(name)) list.add(e);
            int from = Math.min(start, list.size()), to = Math.min(list.size(), from + count);
            out.writeInt(list.size());
            out.writeUTF("highscores");
            out.writeInt(start);
            out.writeInt(u.nick == null ? 0 : rank(u.nick)); // the caller's rank, 0 if not listed
            out.writeInt(list.size());
            out.writeInt(to - from);
            for (Entry e : list.subList(from, to)) {
                out.writeInt(scores.indexOf(e) + 1);
                out.writeUTF(e.name);
                out.writeInt(e.score);
                out.writeUTF(e.details);
            }
        } else if (cmd.equals("LookupUserProp")) {
            String prop = in.readUTF();
            if (!prop.equals("nickname")) reply(out, BAD, "unknown property " + prop);
            else if (u.nick == null) reply(out, 0, "no such user");
            else reply(out, 1, u.nick);
        } else if (cmd.equals("REGISTERUSER")) {
            String nick = in.readUTF(), token = in.available() > 0 ? in.readUTF() : null;
            for (Map.Entry<String, User> e : users.entrySet())
                if (!e.getKey().equals(key) && e.getValue().nick.equalsIgnoreCase(nick.trim())) {
                    reply(out, TAKEN, "nickname taken");
                    return;
                }
            if (nick.trim().length() == 0) {
                reply(out, BAD, "empty nickname");
                return;
            }
            u.nick = nick;
            u.token = token;
            users.put(key, u);
            reply(out, 1, nick);
        } else if (cmd.equals("M7RateGame")) {
            int rating = in.readInt();
            if (rating <= 0) {
                reply(out, BAD, "bad rating");
                return;
            }
            ratings.put(key, rating);
            reply(out, ratings.size(), "rated by " + ratings.size());
        } else if (cmd.equals("M7RecommendGame")) {
            out.writeInt(games.size());
            if (games.size() > 0) {
                out.writeInt(games.size());
                for (String g : games) out.writeUTF(g);
            }
        } else {
            reply(out, BAD, "unknown command " + cmd);
        }
    }

    private static void reply(DataOutputStream out, int status, String message) throws IOException {
        out.writeInt(status);
        out.writeUTF(message);
    }

    /** Keeps the highest score per name and returns the name's 1-based rank. */
    private int addScore(String name, int score, String details) {
        int i = rank(name) - 1;
        if (i >= 0 && scores.get(i).score >= score) return i + 1;
        Entry e = i >= 0 ? scores.remove(i) : new Entry();
        e.name = name;
        e.score = score;
        e.details = details;
        i = 0;
        while (i < scores.size() && scores.get(i).score >= score) i++;
        scores.add(i, e);
        return i + 1;
    }

    private int rank(String name) {
        for (int i = 0; i < scores.size(); i++)
            if (scores.get(i).name.equals(name)) return i + 1;
        return 0;
    }
}

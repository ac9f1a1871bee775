package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

/** The online pages against the score server stand-in on 127.0.0.1; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static ScoreServer server;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 takes any free port.
        server = ScoreServer.start(0);
        String jad = new String(Files.readAllBytes(new File("target/online.jad").toPath()), "UTF-8");
        File test = new File("target/online-test.jad");
        // The descriptor's URL is pointed at the port the server actually got.
        Files.write(test.toPath(), jad.replace(":8765/", ":" + server.port() + "/").getBytes("UTF-8"));
        Phone.start(test.getPath());
    }

    static void waitPage(final int p, long ms) {
        Phone.waitFor(() -> Table.page == p, ms);
    }

    static void digits(String s) {
        for (int i = 0; i < s.length(); i++) Phone.key(s.charAt(i));
    }

    /** A text with its variables filled in, as the page shows it. */
    static String text(int id) {
        // measureText leaves the filled-in text in the shared BitmapFont.scratch. The lock keeps
        // the measure and the read together.
        synchronized (GameCanvas.frameLock) {
            GameCanvas.font.measureText(false, id, 0, 1, 0);
            return BitmapFont.scratch.toString();
        }
    }

    /** The score kept for the next Submit; 0 when none is. The emulator fails a read while the
     *  phone writes the store, so that read is tried again. */
    static int cached() {
        // Up to 11 reads, 20 ms apart.
        for (int tries = 0; ; tries++) {
            try {
                return new DataInputStream(TextPager.readRecord("scorecache")).readInt();
            } catch (IOException e) {
                // An IOException fails the test at once and is not retried.
                throw new AssertionError(e);
            } catch (NullPointerException e) {
                if (tries == 10) throw e;
                Phone.sleep(20);
            }
        }
    }

    @Test
    public void a_registersByKeysThenSubmitsAScoreSeenInTheOnlineTable() {
        Phone.choose(5); // Online
        assertEquals(5, Table.page);
        Phone.choose(4); // Rate the game, before any game or nickname
        // No nickname exists yet, so the thanks below use "Player".
        Phone.choose(0);
        waitPage(55, 10000);
        assertEquals("Thanks for rating, Player!", text(655));
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.choose(2); // Register: the nickname is looked up first
        waitPage(38, 10000);
        Phone.key(Phone.FIRE);
        assertEquals(40, Table.page);
        digits("552444"); // multi-tap K, A, I (the 5 key also sends FIRE)
        assertEquals("KAI", TextPager.slots[0].toString());
        Phone.key(Phone.SOFT_LEFT);
        // The name is accepted. Now the number is asked for.
        assertEquals(7, Table.page); // the number token
        digits("4711");
        Phone.key(Phone.SOFT_LEFT);
        waitPage(41, 10000);
        assertEquals("KAI", Game.playerName);
        assertEquals("KAI", TextPager.loadPlayerName().toString());
        assertFalse(ScoreSyncThread.isUnregistered()); // Register and Play as guest are gone
        Phone.key(Phone.FIRE); // back to the online page
        assertEquals(5, Table.page);

        // Set directly, without keys.
        Game.careerScore = 1234; // a finished game's score: keys would need a whole game
        Phone.choose(1); // Submit score
        waitPage(49, 10000);
        // This is the only score on the server.
        assertEquals("Rank 1 of 1", Table.buffer.toString());
        Phone.key(Phone.FIRE);
        Phone.choose(0); // Online scores
        waitPage(45, 10000);
        assertEquals(1, ScoreSyncThread.scoreTable.size);
        assertEquals("KAI", ScoreSyncThread.scoreTable.names[0]);
        assertEquals(1234, ScoreSyncThread.scoreTable.scores[0]);
        Phone.key(Phone.FIRE);
        // The rating uses the registered nickname KAI, not the name in the options.
        Game.playerName = "BO"; // renamed in the options: the rating still goes under the nickname
        Phone.choose(2); // Rate the game
        Phone.choose(3); // 4
        waitPage(55, 10000);
        assertEquals("Thanks for rating, KAI!", text(655));
        assertEquals("", Table.buffer.toString()); // no text reply: not the last task's
        Phone.key(Phone.FIRE); // back to the ratings
        Phone.key(Phone.SOFT_RIGHT);
        Phone.choose(3); // Recommended games
        waitPage(50, 10000);
        Phone.key(Phone.FIRE);
        assertEquals(5, Table.page);
    }

    @Test
    public void b_aScoreSentWhileTheServerIsDownIsSentFirstNextTime() throws IOException {
        // The port is kept so the server can come back on the same one.
        int port = server.port();
        server.stop();
        Game.careerScore = 900;
        Phone.choose(1); // Submit score
        waitPage(48, 10000);
        // The failed submit leaves its score in the cache.
        assertEquals(900, cached());
        Phone.key(Phone.FIRE);
        server = ScoreServer.start(port);
        Game.careerScore = 300;
        Phone.choose(1);
        waitPage(49, 10000);
        // A submit that gets through empties the cache.
        assertEquals(0, cached());
        Phone.key(Phone.FIRE);
        Phone.choose(0); // the cached 900 went first; 300 does not beat it
        waitPage(45, 10000);
        assertEquals(900, ScoreSyncThread.scoreTable.scores[0]);
        Phone.key(Phone.FIRE);
    }

    /** Takes every connection to the socket into held, and answers none, until it is closed. */
    static Thread hold(ServerSocket socket, List<Socket> held) {
        // The loop ends only when accept fails, which happens once the socket is closed. held must
        // allow the test to read it while this thread adds to it.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) held.add(socket.accept());
            } catch (IOException e) {
            }
        });
        acceptor.start();
        return acceptor;
    }

    @Test
    public void c_theFailurePageShowsWhenTheServerIsDownOrDoesNotAnswer() throws Exception {
        server.stop();
        Phone.choose(0); // Online scores: refused at once
        waitPage(46, 10000);
        Phone.key(Phone.FIRE);
        // A server that takes the connection and never answers: the back key, then the time-out.
        try (ServerSocket silent = new ServerSocket(server.port(), 5, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> held = new CopyOnWriteArrayList<>();
            hold(silent, held);
            Phone.choose(0);
            // The request is now waiting on page 56.
            Phone.sleep(500);
            assertEquals(56, Table.page);
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(46, Table.page);
            // Back also ends the task, not just the page.
            assertFalse(Table.running);
            Phone.key(Phone.FIRE);
            Phone.choose(3); // Recommended games
            long start = System.currentTimeMillis();
            waitPage(51, 12000);
            // Recommended games gives up only after at least 8.5 s with no answer.
            assertTrue(System.currentTimeMillis() - start >= 8500);
            Phone.key(Phone.FIRE);
            assertEquals(5, Table.page);
            // This frees the held connections before the socket closes.
            for (Socket s : held) s.close();
        }
    }

    @Test
    public void d_aSubmitThatTimesOutKeepsItsScoreForTheNextOne() throws Exception {
        Game.careerScore = 700;
        Phone.choose(1); // Submit score, refused at once: 700 is kept
        waitPage(48, 10000);
        Phone.key(Phone.FIRE);
        Phone.choose(0); // a failed Online scores just before
        waitPage(46, 10000);
        Phone.key(Phone.FIRE);
        try (ServerSocket silent = new ServerSocket(server.port(), 5, InetAddress.getByName("127.0.0.1"))) {
            List<Socket> held = new CopyOnWriteArrayList<>();
            Thread acceptor = hold(silent, held);
            Game.careerScore = 800;
            Phone.choose(1); // the resend of 700 takes the request and never answers
            Phone.waitFor(() -> Table.page != 56, 12000);
            assertEquals(48, Table.page); // the Submit's own failure page
            Phone.key(Phone.FIRE);
            silent.close();
            // Once the acceptor has ended, held is complete and every connection in it is closed
            // below.
            acceptor.join(); // no connection is taken after this
            for (Socket s : held) s.close(); // the connection drops: 700 failed again, then 800 fails
        }
        // The newer score takes the cached place once both sends fail.
        Phone.waitFor(() -> cached() == 800, 5000);
        server = ScoreServer.start(server.port());
        Game.careerScore = 100;
        Phone.choose(1);
        waitPage(49, 10000);
        assertEquals(0, cached());
        Phone.key(Phone.FIRE);
        Phone.choose(0); // the cached 800 went first
        waitPage(45, 10000);
        assertEquals(800, ScoreSyncThread.scoreTable.scores[0]);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void e_aSubmitAnsweredWithNoRankKeepsItsScore() throws Exception {
        server.stop(); // for a server that answers the score with status 0, which is no rank
        // The same port again, so the phone's requests reach this server.
        HttpServer zero = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), server.port()), 0);
        zero.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(body);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(ScoreServer.MAGIC);
            out.writeUTF("addHighScore");
            out.writeInt(1);
            out.writeInt(0);
            out.writeUTF("");
            // Sent with its exact length as the Content-Length.
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        zero.start();
        Game.careerScore = 600;
        Phone.choose(1); // Submit score
        waitPage(48, 10000);
        // The phone reads the 0 as its result.
        assertEquals(0, ScoreSyncThread.lastResult);
        // With no rank given, the score stays in the cache.
        Phone.waitFor(() -> cached() == 600, 5000);
        Phone.key(Phone.FIRE);
        zero.stop(0);
        // The score server is back for the next test.
        server = ScoreServer.start(server.port());
    }

    static void pipe(InputStream in, OutputStream out) {
        new Thread(() -> {
            try {
                byte[] bytes = new byte[4096];
                // read returns -1 at the end of the stream, which ends the copy. Each chunk is
                // flushed, so a reply reaches the far side at once.
                for (int n; (n = in.read(bytes)) > 0; out.flush()) out.write(bytes, 0, n);
            } catch (IOException e) {
            }
        }).start();
    }

    @Test
    public void f_aTaskLeftWithBackDoesNotAnswerForTheNextOne() throws Exception {
        server.stop();
        // A fresh server, so Online scores finds an empty table.
        ScoreServer behind = ScoreServer.start(0); // no scores yet
        // On the phone's port, requests reach the server late: the first 4 s, the others 3 s.
        try (ServerSocket slow = new ServerSocket(server.port(), 5, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try {
                    for (int delay = 4000; ; delay = 3000) {
                        Socket phone = slow.accept();
                        // The delay is copied to a variable that is never reassigned, so the
                        // lambda below can use it.
                        long wait = delay;
                        new Thread(() -> {
                            try {
                                Thread.sleep(wait);
                                // The request is forwarded only after the wait.
                                Socket s = new Socket("127.0.0.1", behind.port());
                                pipe(phone.getInputStream(), s.getOutputStream());
                                pipe(s.getInputStream(), phone.getOutputStream());
                            } catch (Exception e) {
                            }
                        }).start();
                    }
                } catch (IOException e) {
                }
            }).start();
            Phone.choose(3); // Recommended games
            // This gives the request time to start before Back is pressed.
            Phone.sleep(300);
            Phone.key(Phone.SOFT_RIGHT); // left before its answer
            assertEquals(51, Table.page);
            Phone.key(Phone.FIRE);
            Phone.choose(0); // Online scores: the left task answers while it waits
            // The result page must come from Online scores' own reply, not from the reply to the
            // task that was left.
            Phone.waitFor(() -> Table.page != 56, 8000);
            assertEquals(44, Table.page);
            Phone.key(Phone.FIRE);
        }
        behind.stop();
    }
}

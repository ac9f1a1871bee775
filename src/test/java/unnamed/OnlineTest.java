package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import scoreserver.ScoreServer;

/** The online pages against the score server stand-in on 127.0.0.1; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static ScoreServer server;

    @BeforeClass
    public static void start() throws IOException {
        server = ScoreServer.start(0);
        String jad = new String(Files.readAllBytes(new File("target/online.jad").toPath()), "UTF-8");
        File test = new File("target/online-test.jad");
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
        synchronized (GameCanvas.frameLock) {
            GameCanvas.font.measureText(false, id, 0, 1, 0);
            return BitmapFont.scratch.toString();
        }
    }

    @Test
    public void a_registersByKeysThenSubmitsAScoreSeenInTheOnlineTable() {
        Phone.choose(5); // Online
        assertEquals(5, Table.page);
        Phone.choose(2); // Register: the nickname is looked up first
        waitPage(38, 10000);
        Phone.key(Phone.FIRE);
        assertEquals(40, Table.page);
        digits("552444"); // multi-tap K, A, I (the 5 key also sends FIRE)
        assertEquals("KAI", TextPager.slots[0].toString());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(7, Table.page); // the number token
        digits("4711");
        Phone.key(Phone.SOFT_LEFT);
        waitPage(41, 10000);
        assertEquals("KAI", Game.separator);
        assertEquals("KAI", TextPager.loadPlayerName().toString());
        assertFalse(ScoreSyncThread.isOk()); // Register and Play as guest are gone
        Phone.key(Phone.FIRE); // back to the online page
        assertEquals(5, Table.page);

        Game.careerScore = 1234; // a finished game's score: keys would need a whole game
        Phone.choose(1); // Submit score
        waitPage(49, 10000);
        assertEquals("Rank 1 of 1", Table.buffer.toString());
        Phone.key(Phone.FIRE);
        Phone.choose(0); // Online scores
        waitPage(45, 10000);
        assertEquals(1, ScoreSyncThread.scoreTable.size);
        assertEquals("KAI", ScoreSyncThread.scoreTable.names[0]);
        assertEquals(1234, ScoreSyncThread.scoreTable.scores[0]);
        Phone.key(Phone.FIRE);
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
        int port = server.port();
        server.stop();
        Game.careerScore = 900;
        Phone.choose(1); // Submit score
        waitPage(48, 10000);
        assertEquals(900, new DataInputStream(TextPager.readRecord("scorecache")).readInt());
        Phone.key(Phone.FIRE);
        server = ScoreServer.start(port);
        Game.careerScore = 300;
        Phone.choose(1);
        waitPage(49, 10000);
        assertEquals(0, new DataInputStream(TextPager.readRecord("scorecache")).readInt());
        Phone.key(Phone.FIRE);
        Phone.choose(0); // the cached 900 went first; 300 does not beat it
        waitPage(45, 10000);
        assertEquals(900, ScoreSyncThread.scoreTable.scores[0]);
        Phone.key(Phone.FIRE);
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
            Thread t = new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException e) {
                }
            });
            t.start();
            Phone.choose(0);
            Phone.sleep(500);
            assertEquals(56, Table.page);
            Phone.key(Phone.SOFT_RIGHT);
            assertEquals(46, Table.page);
            assertFalse(Table.running);
            Phone.key(Phone.FIRE);
            Phone.choose(3); // Recommended games
            long start = System.currentTimeMillis();
            waitPage(51, 12000);
            assertTrue(System.currentTimeMillis() - start >= 8500);
            Phone.key(Phone.FIRE);
            assertEquals(5, Table.page);
            for (Socket s : held) s.close();
        }
    }
}

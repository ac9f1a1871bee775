package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;

import com.ixtatec.winatholdem.WinAtHoldemMidlet;

/** Runs the real MIDlet headless in this JVM and presses its keys. */
final class Phone {
    /**
     * Arrow, fire and soft keys go in as negative codes; the digit, star and hash keys go in as
     * their characters, such as '5' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static {
        // Each test class runs in its own JVM and starts with an empty record store; a restart
        // (alone below) keeps it.
        if (!Boolean.getBoolean("phone.restart")) delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    /** Runs main of the class in a JVM of its own, as a new start of the phone, and waits for its
     * exit status; restart keeps this phone's record store. */
    static int alone(Class<?> main, String home, boolean restart, String... args) throws Exception {
        // The child uses this JVM's own java binary and class path, so it runs the same classes;
        // phone.restart=true stops its static block from clearing the record store under home.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-Dphone.restart=" + restart, main.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error joins the output in target/<class>-alone.log, and the call blocks until
        // the child exits.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/" + main.getSimpleName() + "-alone.log")).start().waitFor();
    }

    /**
     * Deletes children first, since a directory must be empty to be deleted; listFiles gives null
     * for a plain or missing file. Failed deletes are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet with the JAD's properties and leaves the sound question up. */
    static void launch(String jad) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                WinAtHoldemMidlet.class.getName(), "--propertiesjad", jad});
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 2 && Table.page == 15;
            }
        }, 30000);
    }

    /** Starts the MIDlet with the JAD's properties and answers the sound question with No. */
    static void start(String jad) {
        launch(jad);
        key(DOWN);
        key(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.screenState == 3 && GameCanvas.transitionState == 0 && Table.page == 0;
            }
        }, 10000);
    }

    static void start() {
        start("target/winatholdem.jad");
    }

    /** Presses and releases a key, a frame or two apart, as a thumb does. */
    static void key(int code) {
        GameCanvas canvas = WinAtHoldemMidlet.gameScreen;
        canvas.keyPressed(code);
        sleep(160);
        canvas.keyReleased(code);
        sleep(90);
    }

    static void keys(int code, int times) {
        for (int i = 0; i < times; i++) key(code);
    }

    /** Moves the menu cursor down to the row and chooses it. */
    static void choose(int row) {
        // At most 12 presses; a row the cursor never reaches fails and names the page.
        for (int i = 0; i < 12 && Table.selectedIndex != row; i++) key(DOWN);
        if (Table.selectedIndex != row) throw new AssertionError("no row " + row + " on page " + Table.page);
        key(FIRE);
    }

    static void waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            // The condition is tested before the clock, so one that already holds returns even
            // with 0 ms.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Quits by the main menu's Exit and Yes, so that start() can run the MIDlet again in this JVM
     * as after a restart. */
    static void quit() {
        // Taken before the keys, since ended() must interrupt this run's frame thread.
        Thread frames = GameCanvas.gameThread;
        key(SOFT_RIGHT);
        key(FIRE);
        ended(frames);
    }

    /** The phone ends the MIDlet (destroyApp) between two frames, wherever it is. */
    static void destroy() {
        Thread frames = GameCanvas.gameThread;
        synchronized (GameCanvas.frameLock) {
            ((WinAtHoldemMidlet) GameCanvas.midlet).destroyApp(true);
        }
        ended(frames);
    }

    /** Once the MIDlet is destroyed the emulator stops painting, and the frame thread waits in
     * serviceRepaints, holding frameLock, until it is interrupted; the flags the emulator's
     * hideNotify leaves set would keep a new canvas still or paused. */
    private static void ended(Thread frames) {
        if (WinAtHoldemMidlet.gameScreen != null) throw new AssertionError("still running on page " + Table.page);
        frames.interrupt();
        try {
            frames.join(5000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // These flags are static, so without this reset they would carry over into the next
        // start() in this JVM.
        GameCanvas.hidden = GameCanvas.overlayShown = GameCanvas.wasPaused = GameCanvas.pendingResume = false;
    }
}

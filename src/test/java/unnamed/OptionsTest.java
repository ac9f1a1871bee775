package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

import com.ixtatec.winatholdem.WinAtHoldemMidlet;

public class OptionsTest {
    /**
     * The emulator keeps its record stores here.
     */
    static final File STORE = new File(System.getProperty("user.home"), ".microemulator");
    static final int OPTIONS = 3; // the main menu row with no Continue and no Online

    /** A new install: no record store, and none of the options' values in memory. */
    @Before
    public void freshPhone() {
        // The store is deleted and the values in memory are dropped. Either one left in place
        // would show old options as if they had been loaded.
        Phone.delete(STORE);
        forget();
    }

    @After
    public void quit() {
        // Only a phone that was started is destroyed.
        if (WinAtHoldemMidlet.gameScreen != null) Phone.destroy();
    }

    /** Drops what a restarted phone would not remember: the options and a dialog left open. */
    static void forget() {
        GameCanvas.settings[0] = GameCanvas.settings[9] = GameCanvas.settings[16] = 0;
        Game.playerName = null;
        Table.dialogOpen = TextPager.errorReported = false;
    }

    @Test
    public void optionsComeBackAfterARestart() {
        Phone.start();
        Phone.choose(OPTIONS);
        assertEquals(2, Table.page);
        Phone.choose(0); // sound on
        Phone.choose(1); // fast fold switched
        int fastFold = GameCanvas.settings[16];
        Phone.choose(2);
        // The first letter on the 5 key is J.
        Phone.key('5');
        Phone.key(Phone.SOFT_LEFT);
        assertEquals("J", Game.playerName);
        Phone.key(Phone.SOFT_RIGHT); // leaving saves
        assertEquals(0, Table.page);
        Phone.quit();

        forget();
        // Memory is set to the opposite of the saved value, so the assert below can pass only if
        // the value is read back from the store.
        GameCanvas.settings[16] = 1 - fastFold;
        Phone.launch("target/winatholdem.jad");
        assertEquals(1, GameCanvas.settings[0]);
        assertEquals(fastFold, GameCanvas.settings[16]);
        // This is 1 once a name has been given.
        assertEquals(1, GameCanvas.settings[9]);
        assertEquals("J", Game.playerName);
        // The sound question is asked on every start; its answer is what the sound becomes.
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Table.page == 0 && GameCanvas.screenState == 3 && GameCanvas.transitionState == 0, 10000);
        assertTrue(GameCanvas.soundPlayer.active);
        Phone.quit();
    }

    @Test
    public void aPhoneWithoutSoundQuits() {
        SoundPlayer.enabled = false; // no sound player is made
        // With no player, quitting must not need one.
        GameCanvas.soundPlayer = null;
        try {
            Phone.start();
            Phone.quit();
        } finally {
            // Restored so later tests get a sound player.
            SoundPlayer.enabled = true;
        }
    }

    @Test
    public void aNameTypedByKeysSitsAtTheTable() throws Exception {
        Phone.start();
        Phone.choose(OPTIONS);
        Phone.choose(2);
        assertEquals(4, Table.page);
        assertEquals(2, TextPager.inputMode);
        Phone.key('9');
        assertEquals("W", TextPager.slots[0].toString());
        // LEFT removes the W, leaving the name empty.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT_LEFT); // an empty name is refused, with text 684 below it
        assertEquals(4, Table.page);
        // noticeStart is private. A value other than 0 means the refusal notice was started.
        java.lang.reflect.Field notice = Table.class.getDeclaredField("noticeStart");
        notice.setAccessible(true);
        assertTrue(notice.getLong(null) != 0);

        Phone.keys('2', 2); // B
        Phone.sleep(1000); // the letter ends when the repeat timer runs out
        Phone.key('2'); // A
        Phone.key(Phone.RIGHT); // or when RIGHT ends it
        Phone.keys('2', 2); // B
        assertEquals("BAB", TextPager.slots[0].toString());
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(2, Table.page);
        assertEquals("BAB", Game.playerName);
        // Naming sets this to 1, as optionsComeBackAfterARestart also checks after a restart.
        assertEquals(1, GameCanvas.settings[9]);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.choose(0); // cash game
        // The wait covers the seats being created, not only the screen.
        Phone.waitFor(() -> GameCanvas.screenState == 4 && Game.seats != null && Game.seats[Game.humanSeat] != null, 10000);
        assertEquals("BAB", Game.seats[Game.humanSeat].name);
    }

    @Test
    public void aStoreThatCannotBeWrittenShowsTheDialogOnce() {
        Phone.start();
        File options = find(STORE, "options.dat.rs");
        assertNotNull(options);
        Phone.choose(OPTIONS);
        // A folder where the record's file goes: the emulator cannot write it.
        assertTrue(options.delete() && options.mkdir());
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Table.page);
        assertTrue(Table.dialogOpen);
        assertTrue(TextPager.errorReported);
        assertEquals("NOT RECORD OK", Game.message);
        Phone.key(Phone.DOWN); // the dialog takes the keys
        // The menu selection does not move while the dialog is open.
        assertEquals(0, Table.selectedIndex);
        Phone.key(Phone.FIRE);
        assertFalse(Table.dialogOpen);
        assertEquals(0, Table.page);
        assertEquals(3, GameCanvas.screenState);

        Phone.choose(OPTIONS);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, Table.page);
        // The second failed save shows no dialog. errorReported is already set.
        assertFalse(Table.dialogOpen);
    }

    @Test
    public void moreGamesHandsTheCatalogueToThePlatform() throws IOException {
        String url = "http://127.0.0.1/catalogue";
        String jad = "target/moregames.jad";
        String plain = new String(Files.readAllBytes(Paths.get("target/winatholdem.jad")), "UTF-8").trim();
        Files.write(Paths.get(jad), (plain + "\nUNITYGAMECATALOGURL: " + url + "\n").getBytes("UTF-8"));
        Vector<String> shown = new Vector<>();
        // Every message the emulator shows is recorded. The wait below looks for the catalogue URL
        // among them.
        Message.addListener((level, title, text, error) -> shown.add(text));
        Phone.start(jad);
        // The catalogue URL in the descriptor sets this to 1.
        assertEquals(1, GameCanvas.settings[6]);
        Phone.choose(5); // More games, above Exit
        Phone.waitFor(() -> shown.toString().contains(url), 5000);
        // The emulator handles the URL without closing the MIDlet, so the game goes on.
        assertNotNull(WinAtHoldemMidlet.gameScreen);
        assertEquals(0, Table.page);
    }

    static File find(File dir, String name) {
        // Depth first, returning the first file with that name. listFiles gives null for a plain
        // file or a folder that cannot be read, so those end the search there.
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].getName().equals(name) ? files[i] : find(files[i], name);
            if (found != null) return found;
        }
        return null;
    }
}

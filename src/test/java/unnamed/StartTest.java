/*
 * Starts the game with sound declined, checks the main menu, then exits by Exit and Yes, which
 * ends the MIDlet and leaves the options record saved.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import com.ixtatec.winatholdem.WinAtHoldemMidlet;

public class StartTest {
    @Test
    public void startsToTheMainMenuAndQuits() {
        Phone.start();
        assertEquals(3, GameCanvas.screenState);
        assertEquals(0, Table.page);
        assertEquals(0, GameCanvas.settings[0]);
        assertFalse(GameCanvas.soundPlayer.active);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(13, Table.page);
        // Fire answers Yes on the exit page.
        Phone.key(Phone.FIRE);
        assertNull(WinAtHoldemMidlet.gameScreen);
        assertNotNull(TextPager.readRecord("options.dat"));
    }
}

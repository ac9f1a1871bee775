package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    /**
     * The digit key goes in as its character code.
     */
    static final int FIVE = '5';

    /** Waits for the script's panel with text id and closes it. */
    static void panel(final int id) {
        Phone.waitFor(() -> Game.panelVisible && Game.panelTextId == id, 15000);
        Phone.key(Phone.FIRE);
    }

    /** Waits for the "press 5" hold; the caller checks the table, then release() presses 5. */
    static void hold() {
        // Text 185 in the message line, with no panel over it, marks the hold.
        Phone.waitFor(() -> !Game.panelVisible && Game.messageBuffer.toString().equals(GameCanvas.font.getText(185)), 15000);
    }

    static void release() {
        Phone.key(FIVE);
    }

    static byte card(int rank, int suit) {
        return Game.packCard(rank, suit);
    }

    /** The category (2 two pair, 1 one pair) of the seat's best five of its cards and the board. */
    static int category(int seat) {
        byte[] cards = new byte[7];
        // Two hole cards and five board cards make seven; the second array is scratch of the same
        // size.
        System.arraycopy(Game.seats[seat].holeCards, 0, cards, 0, 2);
        System.arraycopy(Game.boardCards, 0, cards, 2, 5);
        // The category is the digit above the 10^8 place, e.g. 212345678 / 100000000 = 2, two
        // pair.
        return Game.evaluateHand(cards, new byte[7]) / 100000000;
    }

    @Test
    public void playsTheScriptedHandAndReturnsToTheMainMenu() {
        Phone.start();
        Phone.choose(2); // Tutorial
        panel(700);
        assertFalse(Game.tutorialDone);
        assertEquals(0, Game.gameMode);
        panel(701);
        panel(702);
        hold(); // blinds: the player 1, seat 5 2 from the 320 the script gave it
        assertEquals(3, Game.dealerSeat);
        assertEquals(150, Game.seats[3].chips);
        assertEquals(1, Game.seats[4].bet);
        assertEquals("Player", Game.seats[Game.humanSeat].name); // a fresh profile's default name
        assertEquals(2, Game.seats[5].bet);
        // 320 less the big blind of 2 leaves 318.
        assertEquals(318, Game.seats[5].chips);
        release();
        panel(703);
        assertEquals(card(13, 3), Game.seats[4].holeCards[0]); // AH KH
        assertEquals(card(12, 3), Game.seats[4].holeCards[1]);
        assertEquals(card(11, 1), Game.seats[5].holeCards[0]); // QC QD
        assertEquals(card(11, 2), Game.seats[5].holeCards[1]);
        panel(704);
        hold(); // four folds
        for (int i = 0; i < 4; i++) assertEquals(1, Game.seats[i].status);
        release();
        panel(705);
        hold(); // the raise and the call
        assertEquals(6, Game.seats[4].bet);
        // 194 + 6 and 314 + 6 give back the 200 and 320 each seat held before the raise and the
        // call.
        assertEquals(194, Game.seats[4].chips);
        assertEquals(6, Game.seats[5].bet);
        assertEquals(314, Game.seats[5].chips);
        release();
        panel(706);
        hold(); // KD 7S 2C 9H AS
        assertArrayEquals(new byte[] {card(12, 2), card(6, 4), card(1, 1), card(8, 3), card(13, 4)}, Game.boardCards);
        release();
        panel(707);
        hold(); // the hands still in face up
        // 1 while the hands lie face up; back to 0 once the tutorial ends.
        assertEquals(1, GameCanvas.settings[15]);
        assertEquals(2, category(4)); // what text 708 says: aces and kings beat the queens
        assertEquals(1, category(5));
        release();
        panel(708);
        Phone.waitFor(() -> GameCanvas.screenState == 3, 5000);
        assertEquals(0, Table.page);
        assertEquals(0, GameCanvas.settings[15]);
        assertTrue(Game.sprites[1].isOffscreen()); // the advisor slid out
    }
}

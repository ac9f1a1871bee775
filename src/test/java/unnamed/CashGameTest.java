package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ixtatec.winatholdem.WinAtHoldemMidlet;

/** A cash game at the table, played by keys; the tests run in name order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CashGameTest {
    /**
     * Texts seen over the table. The set is static, so what one test notes is still there in the
     * next unless that test clears it.
     */
    static final Set<String> shown = new HashSet<>();

    @BeforeClass
    public static void start() {
        // One phone for the whole class. Each test starts where the one before it left the game.
        Phone.start();
    }

    /** Cash game from the main menu; the seed only makes the deal repeatable (and quick). */
    static void cashGame(long seed) {
        Game.deck = new Deck(); // a shuffle reorders the deck as the last one left it
        // The deal follows this generator, so the same seed gives the same hand.
        GameCanvas.random.setSeed(seed);
        // While a game can be resumed, row 0 is Continue (see d_), so the cash game is row 1.
        Phone.choose(Table.resuming ? 1 : 0);
        Phone.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.transitionState == 0, 5000);
        assertTrue(Game.gameMode == 0 && Game.tutorialDone && GameCanvas.settings[9] == 1);
        // A new game seats six players at 200 chips each, 1200 in all, which is the total
        // assertResults is given.
        for (int i = 0; i < 6; i++) assertEquals(200, Game.seats[i].chips);
    }

    static boolean humansTurn() {
        // True only once a key press acts for the human: the table view, a betting phase from 4 to
        // 7, the human to act, and no result, delay, highlight or sprite still pending.
        return GameCanvas.screenState == 4 && !GameCanvas.wasPaused && Game.screenState == 0 && Game.phase >= 4
                && Game.phase < 8 && Game.currentSeat == Game.humanSeat && Game.seats[Game.humanSeat].owesTurn
                && !Game.resultPending && !Game.delayActive && !Game.highlightActive
                && Game.sprites[0].x == Game.screenWidth && !Game.sprites[0].isMoving()
                && !Game.sprites[1].isMoving() && !Game.sprites[3].isMoving();
    }

    /** Waits for the human's turn or the results list, noting the texts shown over the table. */
    static boolean turnOrResults() {
        Phone.waitFor(() -> {
            // Each poll records the current message, so a text shown only briefly between polls is
            // still caught.
            shown.add(Game.messageBuffer.toString());
            return humansTurn() || Game.screenState == 7 || Game.screenState == 5;
        }, 120000);
        // True on the human's turn (screen 0), false on the results (screen 7).
        if (Game.screenState != 5) return Game.screenState == 0;
        Phone.key(Phone.SOFT_LEFT); // out of chips: buy in again
        // After the buy-in the hand goes on, so the wait starts again.
        return turnOrResults();
    }

    static int owed() {
        // Chips the human must add to call. For example, a current bet of 20 against 10 already in
        // gives 10. Zero means a check.
        return Game.currentBet - Game.seats[Game.humanSeat].bet;
    }

    static boolean shown(int id) {
        // A text counts when a shown message ends with it, so a message with something in front of
        // the text still matches.
        for (String s : shown) if (s.endsWith(GameCanvas.font.getText(id))) return true;
        return false;
    }

    static void debugCode(String digits) {
        // A debug code is '#' followed by its digits, keyed one at a time.
        for (char c : ("#" + digits).toCharArray()) Phone.key(c);
    }

    /** What the showdown computed: the chips bet are in the pots, paid to the best hand bar a split's remainder. */
    static void assertResults(int chipsBefore) {
        int pot = 0, paid = 0, chips = 0, winners = 0, best = -1;
        byte[] cards = new byte[7];
        for (int i = 0; i < 6; i++) {
            PokerPlayer seat = Game.seats[i];
            pot += Game.potShares[i];
            paid += Game.handWins[i];
            chips += seat.chips + seat.bet;
            if (Game.handWins[i] > 0) winners++;
            // Only seats still in the hand are scored, and only when more than one seat is live.
            if ((seat.status == 0 || seat.status == 2) && Game.countLive() > 1) {
                System.arraycopy(seat.holeCards, 0, cards, 0, 2);
                System.arraycopy(Game.boardCards, 0, cards, 2, 5);
                // The stored strength must be the evaluation of the seat's 2 hole cards plus the 5
                // board cards.
                assertEquals(Game.evaluateHand(cards, new byte[5]), seat.handStrength);
                best = Math.max(best, seat.handStrength);
            }
        }
        // No chip is made or lost. Each chip is on a seat or in a pot, and what was paid came out
        // of the pots. For example, 1200 before, a pot of 40 and 40 paid leaves 1200 on the seats.
        assertEquals(chipsBefore - pot, chips - paid);
        // A single winner takes all. A split leaves fewer than 6 chips unpaid per pot, for example
        // fewer than 12 with one side pot.
        assertTrue(pot - paid >= 0 && pot - paid < (winners == 1 ? 1 : 6 * (Game.potLevel + 1)));
        for (int i = 0; i < 6; i++) {
            // With no side pot, every winner holds the best hand. With side pots, a lower hand can
            // still win one of them.
            assertTrue(Game.handWins[i] == 0 || Game.potLevel > 0 || Game.seats[i].handStrength >= best);
        }
    }

    static void act(int seat, int raise) {
        // This sets the seat to act directly, with no keys. A negative raise folds, and 0 calls.
        Game.currentSeat = seat;
        if (raise < 0) Game.foldSeat();
        else Game.betSeat(raise);
    }

    @Test
    public void a_aFoldAfterAnAllInLeavesEveryPotWithAWinner() {
        // A rule of the table, on a table of its own set up while the phone shows the main menu.
        Game.gameMode = 0;
        // The dealt hole cards are replaced below with draws from Game.deck.
        Game.startHand();
        // The short stack makes seat 3's all-in leave a side pot.
        Game.seats[3].chips = 50;
        for (int seat = 0; seat < 6; seat++) {
            Game.seats[seat].holeCards[0] = Game.deck.draw();
            Game.seats[seat].holeCards[1] = Game.deck.draw();
            // Seats 1, 2 and 5 fold, leaving 0, 3 and 4 in the hand.
            if (seat == 1 || seat == 2 || seat == 5) act(seat, -1);
        }
        act(3, 100); // all-in for 50
        act(0, 100); // raises to 150
        act(4, 0); // calls
        Game.enterPhase(5); // a main pot of 150 for three seats, a side pot of 200 for two
        assertEquals(1, Game.potLevel);
        act(4, 20); // bets on the flop
        act(0, -1);
        // Phases 6 to 8 run the board out to the showdown.
        for (int phase = 6; phase <= 8; phase++) Game.enterPhase(phase);
        assertEquals(370, Game.potShares[0] + Game.potShares[1]);
        // The whole 150 + 200 + 20 goes to the seats still in. Seat 0 folded after paying into
        // both pots and wins nothing.
        assertEquals(370, Game.handWins[3] + Game.handWins[4]);
        // An all-in for 50 can win at most the main pot of 3 × 50.
        assertTrue(Game.handWins[3] <= 150);
    }

    /** The category of seven cards, suit << 4 | rank each (rank 1 is the 2, 13 the ace). */
    static int category(boolean best, int... cards) {
        byte[] hand = new byte[7];
        for (int i = 0; i < 7; i++) hand[i] = (byte) cards[i];
        // Evaluations differ by category in steps of 100000000, so a flush evaluates between
        // 500000000 and 599999999. For example, 0x3D is suit 3, rank 13.
        return Game.evaluateHand(hand, best ? new byte[5] : null) / 100000000;
    }

    @Test
    public void a_handsRankByTheirBestFiveCards() {
        // 4 to 9, and five hearts with no five of them in a row: a flush.
        assertEquals(5, category(true, 0x33, 0x34, 0x35, 0x37, 0x38, 0x16, 0x2C));
        // Ace to five of hearts: a straight flush.
        assertEquals(8, category(true, 0x3D, 0x31, 0x32, 0x33, 0x34, 0x19, 0x2B));
        // One pair, also without the best cards, as the play-out after a fold scores it.
        assertEquals(1, category(true, 0x15, 0x25, 0x31, 0x43, 0x18, 0x2A, 0x3C));
        // A null array in place of the best-cards array must give the same category.
        assertEquals(1, category(false, 0x15, 0x25, 0x31, 0x43, 0x18, 0x2A, 0x3C));
    }

    @Test
    public void a_partOfAnImageIsDrawnOnlyInsideTheClip() {
        // A new mutable MIDP image is white.
        Image row = Image.createImage(20, 1); // white
        Graphics graphics = row.getGraphics();
        graphics.setClip(5, 0, 10, 1);
        Image black = Image.createImage(30, 1);
        black.getGraphics().fillRect(0, 0, 30, 1);
        // The black strip is 30 wide drawn at x 0, so it covers the whole 20-wide row beyond the
        // clip on both sides.
        TextPager.drawClipped(graphics, black, 0, 0, 30, 1, 0, 0); // past both sides of the clip
        int[] rgb = new int[20];
        row.getRGB(rgb, 0, 20, 0, 0, 20, 1);
        // The alpha is masked off. Only x 5 to 14, the clip, may be black.
        for (int x = 0; x < 20; x++) assertEquals("x " + x, x >= 5 && x < 15, (rgb[x] & 0xFFFFFF) == 0);
    }

    @Test
    public void b_playsAHandByKeysToTheResults() {
        int score = Game.careerScore;
        shown.clear();
        cashGame(13);
        while (turnOrResults()) Phone.key(Phone.FIRE); // check or call
        // Each of these texts must have shown during the hand.
        assertTrue(shown(475) && shown(93) && shown(92) && shown(497));
        assertResults(1200);
        // The career score moves by the human's net result. For example, ending with 260 adds 60.
        assertEquals(score + Game.seats[Game.humanSeat].chips - 200, Game.careerScore);
        Phone.key('5');
        assertEquals(2, Game.resultsView); // the winnings instead of the best cards
        Phone.key('5');
        // The second '5' leaves the results.
        assertEquals(Game.seats[Game.humanSeat].chips == 0 ? 5 : 0, Game.screenState); // on, or panel 184
    }

    @Test
    public void c_advisorStatsAndAFoldWithNothingOwed() {
        while (!turnOrResults()) Phone.key('5');
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(1, Game.screenState);
        assertEquals(Game.seats[Game.humanSeat].adviceId, Game.panelTextId); // the advice preflop, 105-131
        assertTrue(Game.panelTextId >= 105 && Game.panelTextId <= 131);
        // on to the odds, outs and profile screens, between them, and back to the table
        int[][] steps = {{Phone.SOFT_LEFT, 2}, {Phone.RIGHT, 3}, {Phone.RIGHT, 4}, {Phone.RIGHT, 2}, {Phone.LEFT, 4},
                {Phone.LEFT, 3}, {Phone.SOFT_RIGHT, 0}};
        // Each key must land on the expected Game.screenState.
        for (int[] step : steps) {
            Phone.key(step[0]);
            assertEquals(step[1], Game.screenState);
        }
        assertTrue(humansTurn());
        while (!turnOrResults() || owed() > 0) Phone.key(Game.screenState == 7 ? '5' : Phone.FIRE);
        Game.selectedAction = 2; // no key reaches the fold row when nothing is owed
        Phone.key(Phone.FIRE);
        assertTrue(Game.screenState == 1 && Game.panelTextId == 132); // refused, with advice
        assertEquals(0, Game.seats[Game.humanSeat].status); // still in
        // This closes the advice panel and returns to the table.
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(humansTurn());
    }

    @Test
    public void d_pauseMenuThenMainMenuAndContinue() {
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.wasPaused);
        int sound = GameCanvas.settings[0];
        // The sound option flips between 0 and 1.
        Phone.choose(1); // sound
        assertEquals(1 - sound, GameCanvas.settings[0]);
        Phone.choose(0); // resume
        assertFalse(GameCanvas.wasPaused);
        assertTrue(InputBase.getSoftKey(0) == 135 && InputBase.getSoftKey(1) == 137);
        // Hiding the app pauses it, the same as the pause key.
        WinAtHoldemMidlet.gameScreen.hideNotify();
        assertTrue(GameCanvas.wasPaused);
        // Being shown again does not resume, so the next choice is made in the pause menu.
        WinAtHoldemMidlet.gameScreen.showNotify();
        // The seats are kept so the test can check that Continue brings back the same objects, not
        // a new table.
        PokerPlayer[] seats = Game.seats;
        int[] chips = new int[6];
        for (int i = 0; i < 6; i++) chips[i] = seats[i].chips;
        Phone.choose(2); // main menu
        assertTrue(GameCanvas.screenState == 3 && Table.resuming);
        Phone.choose(0); // continue
        Phone.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.transitionState == 0, 5000);
        assertSame(seats, Game.seats);
        for (int i = 0; i < 6; i++) assertEquals(chips[i], seats[i].chips);
        Phone.waitFor(CashGameTest::humansTurn, 5000);
    }

    @Test
    public void e_fastFoldThenDebugCodesBustTheTable() {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.choose(2); // main menu
        assertEquals(1, GameCanvas.settings[16]); // fast fold is on by default
        cashGame(2); // the human acts first, owing the big blind
        while (!turnOrResults() || owed() == 0) Phone.key(Game.screenState == 7 ? '5' : Phone.FIRE);
        // The fold row is reachable only because a bet is owed.
        Phone.key(Phone.DOWN); // the fold row
        Phone.key(Phone.FIRE);
        assertEquals(7, Game.screenState); // the rest of the hand was played out at once
        assertEquals(1, Game.seats[Game.humanSeat].status);
        assertResults(1200);
        debugCode("1938");
        int chips = Game.seats[Game.humanSeat].chips;
        debugCode("3003");
        // 3003 doubles the human's chips.
        assertEquals(2 * chips, Game.seats[Game.humanSeat].chips);
        debugCode("2008");
        assertEquals(1, GameCanvas.settings[15]); // every seat's cards shown
        debugCode("3001");
        debugCode("3002"); // the human busted too
        Phone.key('5');
        Phone.key('5');
        assertTrue(Game.screenState == 5 && Game.panelTextId == 184);
        assertEquals(1, TextPager.onLastPage); // the panel cannot page: its text fits
        // Status -1 on every other seat means it has left.
        for (int i = 0; i < 6; i++) assertTrue(i == Game.humanSeat || Game.seats[i].status == -1); // they left
        Phone.key(Phone.SOFT_LEFT); // buy in again
        assertTrue(Game.screenState == 0 && Game.seats[Game.humanSeat].chips == 200);
        // With no one else seated, the hand ends on its own.
        Phone.waitFor(() -> Game.screenState == 7, 10000); // alone, the human wins the blinds
        Phone.key('5');
        Phone.key('5');
        assertTrue(GameCanvas.screenState == 3 && Table.page == 0);
    }

    @Test
    public void f_theMenuWaitsForFiveAfterTheAppWasHidden() {
        WinAtHoldemMidlet.gameScreen.hideNotify();
        WinAtHoldemMidlet.gameScreen.showNotify();
        // This gives the resumed app time to paint a frame.
        Phone.sleep(200);
        assertTrue(GameCanvas.needsFullPaint); // text 60 is painted instead of the menu
        Phone.key(Phone.DOWN);
        // While the full paint is showing, DOWN does not move the menu.
        assertEquals(0, Table.selectedIndex);
        Phone.key('5');
        assertFalse(GameCanvas.needsFullPaint || GameCanvas.hidden);
        Phone.key(Phone.DOWN);
        assertEquals(1, Table.selectedIndex);
    }

    @Test
    public void g_demoModeShowsTheTableButDoesNotDeal() throws Exception {
        String jad = new String(Files.readAllBytes(new File("target/winatholdem.jad").toPath()), "UTF-8");
        File demo = new File("target/demo-test.jad");
        // The text is trimmed so the added attribute starts on a line of its own.
        Files.write(demo.toPath(), (jad.trim() + "\nUNITYDEMOMODE: Y\n").getBytes("UTF-8"));
        // A phone starts once per JVM, so the demo runs in one of its own (main below).
        assertEquals("see target/CashGameTest-alone.log", 0,
                Phone.alone(CashGameTest.class, "target/phone-demo", false, demo.getPath()));
    }

    public static void main(String[] args) {
        // The status stays 1 unless every check passes. Assertion errors are caught as well, so
        // the exit code alone carries the result.
        int status = 1;
        try {
            Phone.start(args[0]);
            assertTrue(GameCanvas.demoMode);
            Phone.choose(0);
            Phone.waitFor(() -> GameCanvas.screenState == 4 && Game.sceneReady, 5000);
            // Two seconds, time for a deal to have started if one were going to.
            Phone.sleep(2000);
            assertTrue(Game.phase == 0 && Game.seats[Game.humanSeat].holeCards[0] == 0); // no blinds, no cards
            for (int i = 0; i < 6; i++) assertTrue(Game.seats[i].waitingToSit); // nobody even sat down
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }
}

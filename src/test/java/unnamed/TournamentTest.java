package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Tournaments from the main menu, played by keys; each test quits the phone it started. */
public class TournamentTest {
    /** A main menu row, one lower while Continue heads the menu. */
    static void menu(int row) {
        // While settings[3] is set or a game is resuming, Continue is row 0 and every other row
        // moves down one.
        Phone.choose(row + (GameCanvas.settings[3] != 0 || Table.resuming ? 1 : 0));
    }

    /** Tournament page row 0-2; waits at the table for the first level panel. */
    static void tournament(int row) {
        menu(1);
        assertEquals(1, Table.page);
        Phone.choose(row);
        assertEquals(1, Game.gameMode);
        assertEquals(row, Game.stakeLevel);
        assertEquals(24 + row, Game.levelTitleId);
        assertEquals(1, GameCanvas.settings[3]);
        // Keys sent before the transition ends and the scene is ready would hit the previous
        // screen.
        Phone.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.transitionState == 0 && Game.sceneReady, 10000);
    }

    /** Closes the level panel and pages through the introduction, text 482 + stakeLevel. */
    static void introduction() {
        assertTrue(Game.levelPanelShown);
        Phone.key(Phone.FIRE);
        assertEquals(482 + Game.stakeLevel, Game.panelTextId);
        // At most 9 presses, so an introduction that never closes fails the assert below.
        for (int i = 0; i < 9 && Game.panelVisible; i++) Phone.key(Phone.FIRE);
        assertFalse(Game.panelVisible);
    }

    static boolean humansTurn() {
        // Every clause must hold before a key can choose an action: no pause, no panel, betting
        // phases 4 to 7, no pending result, delay or highlight, and sprite 0 at rest at
        // screenWidth.
        return !GameCanvas.wasPaused && Game.screenState == 0 && !Game.levelPanelShown && Game.phase >= 4 && Game.phase < 8
                && Game.currentSeat == Game.humanSeat && !Game.resultPending && !Game.delayActive && !Game.highlightActive
                && Game.sprites[0].x == Game.screenWidth && !Game.sprites[0].isMoving();
    }

    /** Plays as a careful player (folds when owing, checks otherwise, 5 on the results) until done holds. */
    static void playUntil(Phone.Condition done) {
        // Each poll does at most one action, so the 20 ms between polls lets the game react before
        // the next check.
        Phone.waitFor(() -> {
            if (done.holds()) return true;
            if (Game.screenState == 7) {
                Phone.key('5');
            } else if (humansTurn()) {
                // Action 2 folds when the human owes chips, and 1 checks. If three DOWN presses do
                // not reach it, nothing is chosen this poll.
                int want = Game.currentBet > Game.seats[Game.humanSeat].bet ? 2 : 1;
                for (int i = 0; i < 3 && Game.selectedAction != want; i++) Phone.key(Phone.DOWN);
                if (Game.selectedAction == want) Phone.key(Phone.FIRE);
            }
            return false;
        }, 120000);
    }

    static void debugCode(String digits) {
        Phone.key('#');
        // Takes exactly four digits; a shorter string throws StringIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) Phone.key(digits.charAt(i));
    }

    /** Debug code 3001, behind the debug mode that 1938 toggles, busts every opponent. */
    static void bustOpponents() {
        // 1938 toggles debug mode, so it is sent only while the mode is off.
        if (!GameCanvas.cheatsEnabled) debugCode("1938");
        debugCode("3001");
    }

    static int[] chips() {
        int[] chips = new int[6];
        for (int i = 0; i < 6; i++) chips[i] = Game.seats[i].chips;
        return chips;
    }

    /** Pause menu, Main menu: the tournament stays for Continue. */
    static void toMainMenu() {
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(GameCanvas.wasPaused);
        Phone.choose(2);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void blindsRiseEverySixHandsAndTwoSeatsLeftMoveOnToTheNextStage() {
        Phone.start();
        tournament(1); // Pro: 18 entrants, two stages, 1,000 chips
        assertEquals(1, Game.handStage);
        assertEquals(18, Game.entrantCount);
        assertEquals(20, Game.bigBlind);
        for (int i = 0; i < 6; i++) assertEquals(1000, Game.seats[i].chips);
        introduction();
        // the first hand is dealt at 10/20; the blinds go up as the sixth begins
        playUntil(() -> Game.screenState == 7);
        // One hand played: 5 of 6 are left at the first blinds.
        assertEquals(5, Game.handsLeft);
        assertEquals(20, Game.bigBlind);
        playUntil(() -> Game.levelPanelShown);
        assertEquals(GameCanvas.font.getText(186), Game.messageBuffer.toString());
        assertEquals(1, Game.blindLevel);
        assertEquals(40, Game.bigBlind);
        assertEquals(6, Game.handsLeft);
        Phone.key(Phone.FIRE);
        playUntil(() -> Game.screenState == 7);
        // four opponents bust: two seats are left, so the human moves on with fresh opponents
        bustOpponents();
        int human = Game.seats[Game.humanSeat].chips;
        // The first 5 leaves the results and the second deals, where the bust shows.
        Phone.keys('5', 2);
        assertTrue(Game.levelPanelShown);
        assertEquals(2, Game.handStage);
        assertEquals(0, Game.blindLevel);
        assertEquals(60, Game.bigBlind); // 2% of 3,000
        assertEquals(human, Game.seats[Game.humanSeat].chips);
        for (int i = 0; i < 6; i++) {
            // The fresh opponents draw from 1,500 up to below 3,000 chips.
            if (i != Game.humanSeat) assertTrue(Game.seats[i].chips >= 1500 && Game.seats[i].chips < 3000);
        }
        Phone.key(Phone.FIRE);
        toMainMenu();
        Phone.quit();
    }

    /** The seats' chips, the player's cards and the tournament's counters, as saved. */
    static String table() {
        StringBuffer table = new StringBuffer(Arrays.toString(chips()));
        for (int i = 0; i < 2; i++) table.append(' ').append(Game.seats[Game.humanSeat].holeCards[i]);
        return table.append(' ').append(Game.bigBlind).append(' ').append(Game.handsLeft).append(' ')
                .append(Game.dealerSeat).append(' ').append(Game.phase).append(' ').append(Game.currentBet).toString();
    }

    /** Starts the phone again, which remembers only the record store, and chooses Continue. */
    static void restartAndContinue(String table) {
        // The statics are reset so the asserts after Continue can only pass on what the record
        // store gives back.
        Game.seats = null;
        Game.gameMode = Game.handsLeft = Game.bigBlind = -1;
        GameCanvas.settings[3] = 0;
        GameCanvas.stateLoaded = Game.tutorialDone = Table.resuming = false;
        Phone.start();
        Phone.choose(0); // Continue
        assertTrue(Table.continuing);
        Phone.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.transitionState == 0, 10000);
        assertEquals(table, table());
        assertEquals(1, Game.gameMode);
        // 24 is the title of tournament row 0, the one continueAfterARestart... plays.
        assertEquals(24, Game.levelTitleId);
        introduction();
    }

    @Test
    public void continueAfterARestartGoesOnWithTheSavedTable() throws Exception {
        Phone.start();
        tournament(0);
        introduction();
        playUntil(() -> Game.screenState == 7);
        playUntil(TournamentTest::humansTurn);
        toMainMenu();
        assertEquals(1, GameCanvas.settings[3]);
        Phone.quit(); // destroyApp saves the table and the options
        // The same home with restart true keeps the record store; the table string reaches main as
        // args[0].
        assertEquals("see target/TournamentTest-alone.log", 0,
                Phone.alone(TournamentTest.class, System.getProperty("user.home"), true, table()));
    }

    /** The rest of continueAfterARestart..., in a new JVM as after a real restart. */
    public static void main(String[] args) {
        // The status stays 1 unless every step passes, and System.exit hands it to alone(). The
        // stack trace goes to the log.
        int status = 1;
        try {
            restartAndContinue(args[0]);
            Phone.waitFor(TournamentTest::humansTurn, 5000); // the same turn
            int phase = Game.phase;
            Phone.key(Phone.FIRE); // check or call: the turn moves on
            Phone.waitFor(() -> Game.currentSeat != Game.humanSeat || Game.phase != phase, 5000);
            int handsLeft = Game.handsLeft;
            playUntil(() -> Game.screenState == 7);
            // ended by the phone on the results: Continue shows them again, and 5 deals the next hand
            String table = table();
            Phone.destroy();
            restartAndContinue(table);
            Phone.waitFor(() -> Game.screenState == 7, 5000);
            // One fewer hand left means the next hand was dealt from the restored results.
            playUntil(() -> Game.handsLeft == handsLeft - 1);
            toMainMenu();
            Phone.quit();
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        System.exit(status);
    }

    @Test
    public void aWonTournamentEntersTheHighScoresAndEndsContinue() {
        Phone.start();
        assertEquals(100, GameCanvas.playerScores[9]); // no options yet: the default table
        int career = Game.careerScore;
        tournament(0);
        introduction();
        playUntil(() -> Game.screenState == 7);
        bustOpponents();
        Phone.keys('5', 2);
        assertEquals(6, Game.screenState); // Tournament over: place 1 of 6, $600
        assertEquals(1, Game.finishPlace);
        assertEquals(6, Game.entrantCount);
        assertEquals(600, Game.winnings);
        assertEquals(career + 600, Game.careerScore);
        assertEquals(Game.careerScore, GameCanvas.playerScores[0]);
        assertEquals(Game.playerName, GameCanvas.playerNames[0]);
        Phone.key(Phone.FIRE);
        assertEquals(0, Table.page);
        assertEquals(0, GameCanvas.settings[3]); // no Continue
        Phone.quit();
        // Cleared so that the scores after the restart can only come from the saved options.
        Arrays.fill(GameCanvas.playerScores, 0);
        Arrays.fill(GameCanvas.playerNames, null);
        Phone.start();
        assertEquals(0, GameCanvas.settings[3]);
        menu(4);
        assertEquals(3, Table.page);
        assertEquals(career + 600, GameCanvas.playerScores[0]);
        assertEquals(Game.playerName, GameCanvas.playerNames[0]);
        assertEquals(100, GameCanvas.playerScores[1]);
        // Back to the main menu, where quit() presses Exit.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.quit();
    }
}

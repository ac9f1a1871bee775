/*
 * Runs a six-seat hold'em table kept in static fields: seating, blinds, betting, side pots,
 * showdown scoring, the human's controls and the table screens. startHand builds the seats.
 * enterPhase then steps a hand through new hand (0), blinds (2, 3), hole cards (4), flop, turn and
 * river (5 to 7) and showdown (8), and each step sets nextPhase. updateFrame times the turns and
 * lets computer seats act through PokerPlayer.act and the human through humanTurn. Once a betting
 * round ends, it calls replayRound to enter nextPhase. betSeat and foldSeat change seat bets,
 * distributePot moves them into pot levels at each street, and the showdown pays each level by
 * evaluateHand's scores.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so there is one table at a time. Methods read and write these fields
 * directly and share textBuffer and messageBuffer as scratch.
 */
public final class Game {
    /**
     * The one deck for every deal. enterPhase(0) shuffles it, and each hole card and board card is
     * taken from it with draw.
     */
    public static Deck deck = new Deck();
    /**
     * Six seats, indexes 0..5, rebuilt by startHand through dealSeat. enterPhase, updateFrame,
     * paint and loadState all index it directly, so startHand must have run before them.
     */
    public static PokerPlayer[] seats;
    /**
     * Board cards in deal order (flop 0..2, turn 3, river 4) in the packCard encoding. 0 marks a
     * card not yet dealt, and several checks treat boardCards[0] == 0 as preflop.
     */
    public static byte[] boardCards = new byte[5];
    /**
     * Badge countdown per board slot. dealBoardCard and setBoardCard set it to 5, updateFrame
     * subtracts one per update, and drawTable draws Table.drawBadge over the card while it is
     * above 0.
     */
    public static int[] boardTimers = new int[5];
    /**
     * Seat whose turn it is. advanceSeat moves it clockwise, and betSeat and foldSeat act on
     * whatever seat it names, so the tutorial script sets it before replaying an action.
     */
    public static int currentSeat;
    /**
     * Button seat. The blinds and each street's first action start from the seat after it.
     */
    public static int dealerSeat;
    public static boolean dealing;
    /**
     * Seat that opened the current betting round or last raised it. betSeat moves it whenever a
     * bet goes above currentBet, and the hole-card deal loop stops when advanceSeat comes back to
     * it.
     */
    public static int roundStartSeat;
    /**
     * Seat that posted the big blind, kept into the next hand, where enterPhase(2) posts no small
     * blind if that seat no longer owes a turn.
     */
    public static int bigBlindSeat;
    /**
     * Seat that posted the small blind, kept into the next hand to decide how the button moves.
     */
    public static int smallBlindSeat;
    /**
     * Hand step entered last: 0 or 2..8, never 1. Only enterPhase and loadState set it.
     */
    public static int phase;
    /**
     * Step that replayRound enters next. Each step points it at its successor, and updateFrame
     * sets it to 8 when one live seat is left.
     */
    public static int nextPhase;
    /**
     * Highest bet on the current street. A seat owes currentBet - seat.bet to call, and the street
     * steps reset it to 0 after moving bets into the pots.
     */
    public static int currentBet;
    /**
     * Chips in each pot level, with index 0 as the main pot drawn on the table. distributePot adds
     * to these and the showdown divides them among winners.
     */
    public static int[] potShares;
    /**
     * A seat is true in a level when distributePot took chips from it into that level. foldSeat
     * clears the seat in all six levels.
     */
    public static boolean[][] potEligible;           // [pot level][seat]
    /**
     * Set at showdown for a seat paid from a level that had two or more eligible seats. It is
     * cleared at each new hand and read by drawPlayerInfo.
     */
    public static boolean[] wonContestedPot;
    /**
     * Pot level now receiving bets. distributePot raises it after an all-in cap so that later
     * chips form a side pot. The showdown pays only levels 0..potLevel, and saveState writes only
     * those.
     */
    public static int potLevel;
    /**
     * Big blind amount. The small blind posted is bigBlind >> 1, so an odd value loses the half
     * chip; for example, 5 gives 2.
     */
    public static int bigBlind;
    /**
     * Starting stack for new seats and for a rebuy. In gameMode 1 it also sets the blinds through
     * blindPercents and is tripled at each new stage.
     */
    public static int startingChips;
    /**
     * Seven-card buffer (two hole cards, then five board cards) filled for each live seat at
     * showdown and passed to evaluateHand.
     */
    public static byte[] scoringCards;
    /**
     * Scratch copy of the seven cards that the evaluators mark through placeCard as they use them,
     * so no card is picked twice. It is not any seat's result.
     */
    public static byte[] bestCards;
    /**
     * Counts for evaluateHand: indexes 1..13 count ranks and 14..17 count suits 1..4 (13 + suit).
     * Empty slots are skipped, so index 0 stays 0.
     */
    public static int[] rankCounts;
    /**
     * Per-rank counts within one suit, rebuilt by evaluateStraightFlush for each suit that holds
     * five or more cards.
     */
    public static int[] suitRankCounts;
    /**
     * True once an all-in message has been shown on this street. Each street step and each new
     * hand reset it.
     */
    public static boolean allInAnnounced;
    /**
     * Outcome of the last betSeat or foldSeat. updateFrame also passes it straight to the font as
     * the text id of the action message, and the blind steps set it to -1 after posting.
     */
    public static int actionCode;
    /**
     * -1 before any game. Mode 0 starts at 200 chips with a big blind of 2 and offers screen 5
     * when the human busts. Mode 1 uses levelTable stakes, stages, rising blinds and payouts.
     */
    public static int gameMode;
    /**
     * Cleared when at most one seat owes a turn as cards or a street are dealt. paint, setScreen
     * and dealSeatView then keep the human's action controls hidden.
     */
    public static boolean canAct;
    /**
     * Row of levelTable for a gameMode 1 game. payoutFor, the panels and the stage checks all read
     * it.
     */
    public static int stakeLevel;
    /**
     * Text id drawn as the title of drawLevelPanel. It is saved and loaded with the other mode 1
     * fields.
     */
    public static int levelTitleId;
    /**
     * Stage number starting at 1. The stage is final when it equals levelTable[stakeLevel][1], and
     * it selects the PokerPlayer.styleThresholds row used in dealSeat.
     */
    public static int handStage;
    /**
     * Index into blindPercents. enterPhase keeps it at or below the last entry.
     */
    public static int blindLevel;
    /**
     * Hands left before the next blind rise. enterPhase(0) counts it down from 6.
     */
    public static int handsLeft;
    /**
     * Total entrants in a mode 1 game, computed in startHand from the stage count.
     */
    public static int entrantCount;
    /**
     * Finishing place shown on the end panel, with 1 as first.
     */
    public static int finishPlace;
    /**
     * Prize shown on the end panel: a payoutFor result, or 0 outside the paid places.
     */
    public static int winnings;
    /**
     * True while the text panel opened from the level intro is up. Closing it also slides
     * sprites[1] back out.
     */
    public static boolean panelOpen;
    /**
     * Columns read here, per stake row: [0] buy-in and starting stack, [1] number of stages, [3]
     * text id of the intro panel. For example, row 1 starts at 1000 chips and runs over 2 stages.
     */
    public static final int[][] levelTable;
    public static final int[] blindPercents;
    /**
     * Percent of the prize pool paid for places 1, 2 and 3; the three add up to 100.
     */
    public static final int[] payoutRatios;
    /**
     * Chips each seat won at the last showdown, listed in the second view of the results screen.
     */
    public static int[] handWins;
    /**
     * Per seat, the start and end of the text id range its name is drawn from.
     */
    public static final int[][] nameRanges;
    /**
     * Updates left before the next waiting seat may be introduced. It is set to 10 after each
     * introduction.
     */
    public static int waitTimer;
    /**
     * Last seat index visited by updateFrame's seat introduction loop.
     */
    public static int pendingSeat;
    /**
     * The human's net chips per hand in mode 0 plus mode 1 prizes. It goes into the high-score
     * table and is passed to ScoreSyncThread.
     */
    public static int careerScore;
    /**
     * Human stack recorded in enterPhase(0). The showdown subtracts it to get the hand's gain.
     */
    public static int handStartChips;
    /**
     * Seven-card buffer for playOutHand's scoring, kept apart from scoringCards.
     */
    public static byte[] evalCards;
    /**
     * Shared scratch buffer for drawing text. Each user clears it with setLength(0) before
     * appending.
     */
    public static StringBuffer textBuffer;
    /**
     * Label image id per seat index, drawn by drawSeatLabel and measured by dealSeatView.
     */
    public static int[] seatImageIds;
    /**
     * Width of one rank glyph: the numeral strip's width divided by its 13 ranks.
     */
    public static int rankGlyphWidth;
    public static int rankGlyphHeight;
    /**
     * Slide tweens. Index 0 scrolls the table sideways (its x is subtracted from every seat
     * position), 1 is the side panel, and 3 is the action panel that enters from the right.
     */
    public static PointTween[] sprites;
    /**
     * Tween speed per sprite index.
     */
    public static final int[] spriteSpeeds;
    /**
     * Screen width captured at scene setup. sprites[0].x equals it when the table is scrolled to
     * its far position, which humanTurn requires before it takes input.
     */
    public static int screenWidth;
    /**
     * Time at which a computer seat's turn began (set by startResult). The action message is built
     * 500 ms after it.
     */
    public static long lastActionTime;
    /**
     * Set by startResult and cleared once the action message is built, so the message is built
     * once per turn.
     */
    public static boolean actionShown;
    /**
     * True from a seat's action until the next startResult. While it is set, updateFrame runs the
     * message and highlight timers instead of asking for another action.
     */
    public static boolean resultPending;
    /**
     * currentBet just before the current seat acted. The raise message shows the difference from
     * it.
     */
    public static int betBeforeAction;
    public static long delayStart;
    /**
     * While set, updateFrame waits 1000 ms from delayStart and then enters nextPhase through
     * replayRound.
     */
    public static boolean delayActive;
    public static long highlightStart;
    /**
     * While set, the acting seat's result stays shown for 1000 ms from highlightStart before the
     * turn moves on.
     */
    public static boolean highlightActive;
    /**
     * Screen shown: 0 table, 1 the human's adviceId text panel, 2 drawSessionStats, 3 drawSummary,
     * 4 drawProfile, 5 the mode 0 bust prompt, 6 end panel, 7 hand results.
     */
    public static int screenState;
    /**
     * True while the human is entering a raise amount; keys then go to runBetInput.
     */
    public static boolean raiseMode;
    /**
     * Raise amount above the call while raiseMode is on. It is passed to betSeat as extra.
     */
    public static int betAmount;
    /**
     * When true, drawSeatLabel writes each seat's style number over its label.
     */
    public static boolean showStyles;
    /**
     * Highlighted action row: 0 raise, 1 check or call, 2 fold.
     */
    public static int selectedAction;
    /**
     * Status line drawn at the top of the table. Most steps clear it and write a new message.
     */
    public static StringBuffer messageBuffer;
    /**
     * Layout from /positions.bin. Each seat has ten shorts as five x,y pairs: label, name box and
     * dealer button, card back, bet text, shown cards. Entries [60] and [61] place image 33, and
     * [63] is the board row. Y values get 16 added at setup.
     */
    public static short[] positions;
    /**
     * Hand name text ids, indexed by handStrength / 100000000, which is the category 0..8.
     */
    public static final int[] handNameIds;
    /**
     * Suit image ids, indexed by suit - 1.
     */
    public static final int[] suitImageIds;
    /**
     * Human's name, a single space until set; dealSeat gives it to the human seat.
     */
    public static String playerName;
    public static int gameVariant;
    /**
     * Sum of the human's per-hand gains. drawProfile divides it by handsPlayed for the average.
     */
    public static int totalProfit;
    public static int handsPlayed;
    public static int handsWon;
    /**
     * Bits set by updateTraits: 8 or 4 for high or low aggression, 2 or 1 for high or low
     * confidence.
     */
    public static int playerTraits;
    /**
     * Score 0..100 starting at 50, moved by updateTraits.
     */
    public static int confidence;
    public static int aggression;
    /**
     * Index of the human's seat, 4 or 2, chosen in startHand from gameVariant.
     */
    public static int humanSeat;
    /**
     * False until updateFrame's one-time setup has loaded images and positions. paint and most of
     * updateFrame wait for it.
     */
    public static boolean sceneReady;
    /**
     * Results screen view: 1 shows best cards and hand names, 2 shows the chips won.
     */
    public static int resultsView;
    /**
     * For a computer seat, true means the waiting message must be shown first; act is then called
     * on a later update.
     */
    public static boolean promptReady;
    /**
     * When set, updateFrame computes the human's stats and then opens the advice screen.
     */
    public static boolean fastForward;
    /**
     * Set when the stats work stopped early, so humanTurn retries it on a later update.
     */
    public static boolean adviceRetry;
    /**
     * Position of the edited digit in raise entry. betUnit stays equal to 10^betDigit.
     */
    public static int betDigit;
    public static int betUnit;
    /**
     * Scratch buffer for drawBetSlider's digits.
     */
    public static StringBuffer numberBuffer;
    /**
     * Best handStrength among live seats, found in setScreen(7). Rows at or above it are
     * highlighted.
     */
    public static int topStrength;
    /**
     * Number of live seats in the results list.
     */
    public static int seatCount;
    /**
     * Results list layout set in setScreen(7): list bottom and top, row height and the number of
     * rows shown.
     */
    public static int listBottom;
    public static int listTop;
    public static int rowHeight;
    public static int visibleRows;
    /**
     * Set by every enterPhase and loadState so that updateHumanStats recomputes once per step.
     */
    public static boolean statsStale;
    /**
     * Offset added to the category before a hand name is picked. The results and stats screens set
     * it to 0.
     */
    public static int handNameOffset;
    /**
     * Seat the results list starts from: the last bettor, or 99 after a street is dealt, which
     * drawPlayerInfo turns into the seat after the button.
     */
    public static int focusSeat;
    /**
     * Number of live seats skipped at the top of the results list.
     */
    public static int scrollOffset;
    /**
     * True when the odds list is taller than the screen. It is then split into pages 0 and 1,
     * which keys 1 and 2 pick.
     */
    public static boolean oddsScrollable;
    public static int oddsPage;
    /**
     * Same paging as the odds list, for the profile screen.
     */
    public static boolean profileScrollable;
    public static int profilePage;
    /**
     * panelVisible makes paint draw the TextPager panel over the screen. overlayVisible draws
     * image 7 again on top.
     */
    public static boolean panelVisible;
    public static boolean overlayVisible;
    /**
     * Text id and box of the last paged panel, passed to TextPager.startPaging.
     */
    public static int panelTextId;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Set by the tutorial's hold command. The table waits until key 4096 clears it.
     */
    private static boolean messageHold;
    /**
     * False while a tutorial script runs. dealSeat copies it into each seat's waitingToSit.
     */
    public static boolean tutorialDone;
    /**
     * Tutorial bytes, the reader position last taken from TextPager, and the number of updates
     * left to wait.
     */
    private static byte[] script;
    private static int scriptOffset;
    private static int scriptDelay;
    /**
     * 0 until a blind rise or a new stage sets 60. The level intro then shows only a message
     * instead of the stake's text panel.
     */
    public static int dealTimer;
    /**
     * While true the level panel is drawn, and updateFrame reads only its keys.
     */
    public static boolean levelPanelShown;
    /**
     * Suffix that appendTruncated measures and adds to shortened names.
     */
    public static String ellipsis;
    public static String message;
    public static int gamesWon;
    public static boolean dataLoaded;
    public static boolean handOver;
    public static int winnerCount;
    public static boolean softKeysLocked;

    static {
        // Defaults before the first game. startHand, loadState and the menus overwrite the game
        // values.
        bigBlindSeat = 1;
        smallBlindSeat = 1;
        bigBlind = 4;
        startingChips = 1000;
        scoringCards = new byte[7];
        bestCards = new byte[7];
        rankCounts = new int[18];
        suitRankCounts = new int[14];
        allInAnnounced = false;
        actionCode = 0;
        gameMode = -1;
        canAct = true;
        panelOpen = false;
        levelTable = new int[][]{{200, 1, 1000, 482}, {1000, 2, 200000, 483}, {15000, 3, 1000000, 484}};
        // Big blind as a percent of startingChips at each blind step. Example: startingChips 1000
        // gives 20, 40, 60 and so on.
        blindPercents = new int[]{2, 4, 6, 10, 15, 20, 30, 40, 60, 80, 100, 200};
        payoutRatios = new int[]{50, 30, 20};
        handWins = new int[6];
        // Seat 2 draws from a narrower range: start 379, width 16, so ids 379..394.
        nameRanges = new int[][]{{259, 378}, {259, 378}, {379, 395}, {259, 378}, {259, 378}, {259, 378}};
        careerScore = 0;
        handStartChips = 0;
        evalCards = new byte[7];
        textBuffer = new StringBuffer();
        seatImageIds = new int[]{35, 36, 37, 38, 39, 40};
        sprites = new PointTween[4];
        spriteSpeeds = new int[]{1, 1, 1, 1, 1};
        raiseMode = false;
        showStyles = false;
        messageBuffer = new StringBuffer();
        // Nine entries, one per hand category index 0..8.
        handNameIds = new int[]{104, 103, 102, 101, 100, 99, 98, 97, 96};
        suitImageIds = new int[]{14, 15, 16, 17};
        playerName = " ";
        gameVariant = 0;
        confidence = 50;
        aggression = 50;
        promptReady = true;
        fastForward = false;
        adviceRetry = false;
        betDigit = 0;
        betUnit = 1;
        numberBuffer = new StringBuffer();
        focusSeat = 0;
        profileScrollable = false;
        panelVisible = false;
        overlayVisible = false;
        dealTimer = 0;
        levelPanelShown = false;
        ellipsis = "...";
    }

    // ---- Card encoding helpers ----
    public static int highNibble(byte b) { return b >> 4; }
    /**
     * Rank 1..13 of a card byte, or 0 for an empty slot. The -1 that placeCard writes reads as 15
     * and so matches no rank.
     */
    public static int lowNibble(byte b) { return b & 0xF; }
    /**
     * Card byte: rank 1..13 in the low 4 bits (1 is the 2, 13 the ace) and suit
     * 1..4 above it; 0 means no card. Example: rank 13, suit 2 gives 13 | 32 = 45.
     */
    public static byte packCard(int rank, int suit) {
        return (byte) (rank | (suit << 4));
    }

    // ---- Seat dealing ----
    private static void dealSeat(int index) {
        // Creates a seat with startingChips chips and a random style. In tournaments the style is
        // the first index whose threshold in PokerPlayer.styleThresholds for the current stage lies
        // above a 0..99 roll.
        seats[index] = new PokerPlayer();
        // A seat dealt after the tutorial has ended waits for updateFrame to introduce it before
        // it is drawn.
        seats[index].waitingToSit = tutorialDone;
        seats[index].chips = startingChips;
        if (gameMode == 1) {
            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
            // Walks the style indexes in order. If the roll is at or above every threshold, the
            // seat keeps the style it was constructed with.
            for (int i = 0; i < PokerPlayer.highTable.length; i++) {
                if (roll < PokerPlayer.styleThresholds[handStage - 1][i]) {
                    seats[index].style = i;
                    break;
                }
            }
        } else {
            // Outside mode 1, each style index is equally likely.
            seats[index].style = Math.abs(GameCanvas.random.nextInt() % PokerPlayer.highTable.length);
        }
        // The human seat gets no name id, playerName as its name and style 0.
        if (index == humanSeat) {
            seats[index].nameId = -1;
            seats[index].name = playerName;
            seats[index].style = 0;
            return;
        }
        int found = 0;
        while (found == 0) {
            // Each nameRanges row holds the start and end of an id range. The width is negative,
            // but abs still yields a non-negative offset. Example: row {259, 378} gives offsets
            // 0..118, so ids 259..377. Draws repeat until no other dealt seat has the same id.
            seats[index].nameId = nameRanges[index][0] +
                    Math.abs(GameCanvas.random.nextInt() % (nameRanges[index][0] - nameRanges[index][1]));
            // The name is the game font's text for that id.
            seats[index].name = GameCanvas.font.getText(seats[index].nameId);
            found = 1;
            // Seats not dealt yet are null and skipped, so each seat only has to avoid the names
            // of seats dealt before it.
            for (int i = 0; i < 6; i++) {
                if (seats[i] != null && i != index && seats[i].nameId == seats[index].nameId) {
                    found = 0;
                    break;
                }
            }
        }
    }

    // ---- Match setup ----
    public static void startHand() {
        // Starts a whole game, not one hand. It resets panels and bet state, deals six fresh seats
        // and, unless Table.busy is set, enters step 0.
        panelVisible = false;
        overlayVisible = false;
        // Hides other seats' cards; drawTable shows them only while settings[15] is 1.
        GameCanvas.settings[15] = 0;
        if (gameMode == 0) {
            startingChips = 200;
            bigBlind = 2;
        } else {
            startingChips = levelTable[stakeLevel][0];
        }
        humanSeat = gameVariant == 0 ? 4 : 2;
        GameCanvas.stateLoaded = true;
        currentBet = 0;
        delayActive = false;
        highlightActive = false;
        actionShown = false;
        canAct = true;
        // Fresh arrays of six: the seats, one pot share and one eligibility row per pot level, and
        // one contested flag per seat.
        seats = new PokerPlayer[6];
        potShares = new int[6];
        potEligible = new boolean[6][];
        wonContestedPot = new boolean[6];
        // handStage must be 1 before dealSeat, which reads styleThresholds[handStage - 1].
        handStage = 1;
        for (int i = 0; i < 6; i++) {
            potEligible[i] = new boolean[6];
            dealSeat(i);
        }
        betDigit = 0;
        betUnit = 1;
        seats[humanSeat].style = 0;
        // Random button. enterPhase(0) then moves it on to a seat still in.
        dealerSeat = Math.abs(GameCanvas.random.nextInt() % 6);
        potLevel = 0;

        if (gameMode == 0) {
            levelPanelShown = false;
        } else {
            // Mode 1 starts at stage 1 and blind level 0 with 6 hands to go, and bigBlind is 2% of
            // the stack. For example, stakeLevel 2 gives 15000 chips and a 300 big blind.
            handStage = 1;
            blindLevel = 0;
            handsLeft = 6;
            startingChips = levelTable[stakeLevel][0];
            bigBlind = startingChips * blindPercents[blindLevel] / 100;
            dealTimer = 0;
            levelPanelShown = true;
            panelOpen = false;
            // Tripled once per stage after the first, then multiplied by 6. Example: 2 stages give
            // 1 * 3 * 6 = 18 entrants, and 3 stages give 54.
            entrantCount = 1;
            for (int i = 1; i < levelTable[stakeLevel][1]; i++) entrantCount *= 3;
            entrantCount *= 6;
            finishPlace = entrantCount;
        }
        // playerType 0 marks the human seat. drawTable reveals other types' cards, and mode 0
        // removes only busted seats of type 1.
        seats[humanSeat].playerType = 0;
        if (!Table.busy) enterPhase(0);
    }

    /**
     * Enters the step the last step pointed at. updateFrame calls it after its 1000 ms delay.
     */
    private static void replayRound() {
        enterPhase(nextPhase);
    }

    // ---- Phase dispatch ----
    public static void enterPhase(int newPhase) {
        // Enters a hand step and points nextPhase at the following one. Per-seat counters are
        // cleared on every step.
        phase = newPhase;
        // Every step repaints and marks the human's stats stale.
        GameCanvas.needsRepaint = true;
        statsStale = true;
        // The odds fields are cleared for each seat so that they are worked out again for the new
        // step.
        for (int i = 0; i < 6; i++) {
            seats[i].evaluated = false;
            seats[i].outCount = 0;
            seats[i].oddsAgainst = 0;
            for (int j = 0; j < 9; j++) seats[i].outsByCategory[j] = 0;
        }
        messageBuffer.setLength(0);

        switch (phase) {
            // New hand: shuffle, clear per-hand seat state and pots, move the button and, in mode
            // 1, count down to the next blind rise. No card is dealt here, and the next step is
            // the small blind.
            case 0: // new hand
                nextPhase = 2;
                deck.shuffle();
                allInAnnounced = false;
                canAct = true;
                for (int i = 0; i < 6; i++) {
                    seats[i].actedThisHand = false;
                    seats[i].holeCards[0] = 0;
                    seats[i].holeCards[1] = 0;
                    // Seats without chips sit the hand out with status -1. owesTurn then flags
                    // every seat still in.
                    seats[i].status = seats[i].chips > 0 ? 0 : -1;
                    seats[i].handStrength = 0;
                    wonContestedPot[i] = false;
                    potShares[i] = 0;
                    for (int j = 0; j < 6; j++) potEligible[i][j] = false;
                }
                for (int i = 0; i < 6; i++) {
                    if (seats[i].status == 0) seats[i].owesTurn = true;
                }
                for (int i = 0; i < 5; i++) boardCards[i] = 0;
                // advanceSeat starts from the old button, so the seat after it becomes the button.
                currentSeat = dealerSeat;
                // smallBlindSeat is last hand's small-blind seat. While it is still in, the button
                // moves to the next seat still in. Otherwise, if the button seat is out, the
                // button walks back to the nearest seat still in.
                if (seats[smallBlindSeat].owesTurn) {
                    advanceSeat();
                    dealerSeat = currentSeat;
                } else if (!seats[dealerSeat].owesTurn) {
                    int dealerStart = dealerSeat;
                    do {
                        dealerSeat--;
                        if (dealerSeat == -1) dealerSeat = 5;
                    } while (dealerSeat != dealerStart && !seats[dealerSeat].owesTurn);
                }
                if (gameMode == 1) {
                    // Each mode 1 hand starts with a save.
                    GameCanvas.saveData(true);
                    // Tournament blinds rise every 6 hands along blindPercents. At the last entry
                    // handsLeft is left at 0 and keeps counting down past it, so the blinds stop
                    // rising.
                    handsLeft--;
                    if (handsLeft == 0) {
                        // Next blind step; bigBlind is recomputed from startingChips. Example:
                        // 1000 chips at blindLevel 1 give 40.
                        blindLevel++;
                        if (blindLevel >= blindPercents.length) {
                            blindLevel = blindPercents.length - 1;
                        } else {
                            handsLeft = 6;
                        }
                        bigBlind = startingChips * blindPercents[blindLevel] / 100;
                        // Shows the level panel with message 186. dealTimer is nonzero, so
                        // dismissing the panel does not reopen the stake's intro text.
                        levelPanelShown = true;
                        dealTimer = 60;
                        messageBuffer.setLength(0);
                        messageBuffer.append(GameCanvas.font.getText(186));
                        InputBase.clearSoftKeys();
                        InputBase.setSoftKey(138, 0);
                        InputBase.setSoftKey(137, 1);
                    }
                }
                // Recorded after the button moves but before the blinds, so the blinds count in
                // the hand's gain.
                handStartChips = seats[humanSeat].chips;
                return;

            // Small blind: posted by the seat after the button, or by the button itself when only
            // two seats are in.
            case 2: // small blind
                nextPhase = 3;
                // When last hand's big-blind seat is out of the hand, no small blind is posted.
                // nextPhase already points at the big blind, which then posts the full amount.
                if (!seats[bigBlindSeat].owesTurn) return;
                // With two seats in, currentSeat is still the button, which then posts the small
                // blind.
                if (countSeated() > 2) {
                    advanceSeat();
                }
                smallBlindSeat = currentSeat;
                roundStartSeat = currentSeat;
                // The small blind is half of bigBlind, so bigBlind 20 posts 10.
                betSeat(bigBlind >> 1);
                // -1 means no action text applies. The message below names the blind instead.
                actionCode = -1;
                messageBuffer.setLength(0);
                appendShortName(messageBuffer, seats[currentSeat].name);
                messageBuffer.append(' ');
                messageBuffer.append(GameCanvas.font.getText(93));
                return;

            // Big blind: the next seat that owes a turn posts it.
            case 3: // big blind
                nextPhase = 4;
                // Starts from the small blind, or from the button when step 2 returned without
                // posting.
                advanceSeat();
                bigBlindSeat = currentSeat;
                // After a small blind of 10, the big blind goes in as a raise of 10 over it (10 -
                // 0 + 10 = 20). With no small blind it raises the full 20 from 0. Either way the
                // bet equals bigBlind.
                betSeat(currentBet == 0 ? bigBlind : bigBlind >> 1);
                actionCode = -1;
                // Set to bigBlind so that a big blind all-in for less still leaves the full amount
                // to call.
                currentBet = bigBlind;
                messageBuffer.setLength(0);
                appendShortName(messageBuffer, seats[currentSeat].name);
                messageBuffer.append(' ');
                messageBuffer.append(GameCanvas.font.getText(92));
                return;

            // Deals two cards to each seat still in, starting after the button, then gives the
            // first turn to the seat after the big blind.
            case 4: { // deal hole cards
                dealing = true;
                nextPhase = 5;
                for (int i = 0; i < 6; i++) {
                    // betSeat cleared owesTurn for the blind posters. Setting it again for every
                    // seat in lets the deal loop, which moves with advanceSeat, visit them too.
                    if (seats[i].status != -1) seats[i].owesTurn = true;
                }
                if (countActive() <= 1) canAct = false;
                if (SoundPlayer.enabled && GameCanvas.soundPlayer != null) {
                    GameCanvas.soundPlayer.stopSound();
                    GameCanvas.soundPosition = -1;
                    GameCanvas.soundPlayer.playLooped(-1);
                }
                currentSeat = dealerSeat;
                advanceSeat();
                roundStartSeat = currentSeat;
                // Both cards go to one seat before the next seat gets any, and the loop ends back
                // at the first seat dealt.
                do {
                    setHoleCard(currentSeat, 0);
                    setHoleCard(currentSeat, 1);
                    advanceSeat();
                } while (roundStartSeat != currentSeat);
                dealing = false;
                // Preflop action starts after the big blind.
                currentSeat = bigBlindSeat;
                advanceSeat();
                dealSeatView(currentSeat);
                // A seat already all-in from a blind gets cards but no turn.
                for (int i = 0; i < 6; i++) {
                    if (seats[i].status == 2) seats[i].owesTurn = false;
                }
                return;
            }

            // Flop: move the preflop bets into the pots, reset the street bet, and let status 0
            // seats act again from the seat after the button.
            case 5: // deal flop
                nextPhase = 6;
                allInAnnounced = false;
                // Must come before currentBet is cleared and before any new bet, because it reads
                // and empties each seat's bet.
                distributePot();
                currentBet = 0;
                // 99 tells drawPlayerInfo to start its list after the button until someone bets.
                focusSeat = 99;
                for (int i = 0; i < 6; i++) {
                    if (seats[i].status == 0) { seats[i].owesTurn = true; }
                    else if (seats[i].status == 2) { seats[i].owesTurn = false; }
                }
                // canAct false hides the human's controls for this street.
                if (countActive() <= 1) canAct = false;
                currentSeat = dealerSeat;
                advanceSeat();
                roundStartSeat = currentSeat;
                boardCards[0] = deck.draw();
                boardCards[1] = deck.draw();
                boardCards[2] = deck.draw();
                return;

            // Turn: same as the flop step, dealing one card into slot 3.
            case 6: // deal turn
                nextPhase = 7;
                allInAnnounced = false;
                distributePot();
                currentBet = 0;
                focusSeat = 99;
                for (int i = 0; i < 6; i++) {
                    if (seats[i].status == 0) { seats[i].owesTurn = true; }
                    else if (seats[i].status == 2) { seats[i].owesTurn = false; }
                }
                if (countActive() <= 1) canAct = false;
                currentSeat = dealerSeat;
                advanceSeat();
                roundStartSeat = currentSeat;
                boardCards[3] = deck.draw();
                return;

            // River: same again, dealing slot 4 and pointing nextPhase at the showdown.
            case 7: // deal river
                nextPhase = 8;
                allInAnnounced = false;
                distributePot();
                currentBet = 0;
                focusSeat = 99;
                for (int i = 0; i < 6; i++) {
                    if (seats[i].status == 0) { seats[i].owesTurn = true; }
                    else if (seats[i].status == 2) { seats[i].owesTurn = false; }
                }
                if (countActive() <= 1) canAct = false;
                currentSeat = dealerSeat;
                advanceSeat();
                roundStartSeat = currentSeat;
                boardCards[4] = deck.draw();
                return;

            // Showdown: move the last bets into the pots, score each live seat, pay every pot
            // level and update the human's totals.
            case 8: { // showdown
                // Restarts the results panel's grow animation from 0.
                Table.animHeight = 0;
                // Points nextPhase at 0 so the next replayRound starts a new hand.
                nextPhase = 0;
                distributePot();
                currentBet = 0;
                int contenders = countLive();
                // With one live seat nobody is scored. Its handStrength stays 0 from step 0, which
                // still beats the starting best of -1 below, so it takes each level it is eligible
                // for.
                if (contenders > 1) {
                    for (int i = 0; i < 6; i++) {
                        if (seats[i].status == 0 || seats[i].status == 2) {
                            scoringCards[0] = seats[i].holeCards[0];
                            scoringCards[1] = seats[i].holeCards[1];
                            for (int j = 0; j < 5; j++) scoringCards[j + 2] = boardCards[j];
                            // The seat's five best cards go into its own bestCards for the results
                            // screen.
                            int strength = evaluateHand(scoringCards, seats[i].bestCards);
                            seats[i].handStrength = strength;
                        }
                    }
                }
                for (int i = 0; i < 6; i++) handWins[i] = 0;
                // Each level is paid on its own to its best eligible live seat or seats. Folded
                // seats can stay marked in potEligible but are filtered out by status.
                for (int p = 0; p <= potLevel; p++) {
                    // best and winners give the top strength among eligible live seats and how
                    // many seats share it.
                    int best = -1;
                    int winners = 1;
                    for (int i = 0; i < 6; i++) {
                        if (potEligible[p][i] && (seats[i].status == 0 || seats[i].status == 2)) {
                            if (seats[i].handStrength > best) { best = seats[i].handStrength; winners = 1; }
                            else if (seats[i].handStrength == best) winners++;
                        }
                    }
                    // Integer split. Example: a level of 150 with two tied winners pays 75 each.
                    int share = potShares[p] / winners;
                    for (int i = 0; i < 6; i++) {
                        if (potEligible[p][i] && seats[i].handStrength == best &&
                                (seats[i].status == 0 || seats[i].status == 2)) {
                            // Sound 2 starts when the human is live and the human's strength
                            // equals this level's best.
                            if (seats[humanSeat].handStrength == best &&
                                    (seats[humanSeat].status == 0 || seats[humanSeat].status == 2) &&
                                    SoundPlayer.enabled && GameCanvas.soundPlayer != null) {
                                GameCanvas.soundPlayer.stopSound();
                                GameCanvas.soundPosition = 2;
                                GameCanvas.soundPlayer.playLooped(2);
                            }
                            seats[i].chips += share;
                            handWins[i] += share;
                            // Counts eligible seats at this level. The win is marked contested as
                            // soon as a second one is found.
                            int actors = 0;
                            for (int j = 0; j < 6; j++) {
                                if (potEligible[p][j]) {
                                    actors++;
                                    if (actors > 1) { wonContestedPot[i] = true; break; }
                                }
                            }
                        }
                    }
                }
                // handStartChips is the human's stack when the hand began (phase 0), so gain is
                // this hand's net result.
                int gain = seats[humanSeat].chips - handStartChips;
                // totalProfit sums gains in both modes; careerScore adds them only in mode 0.
                totalProfit += gain;
                if (gameMode == 0) careerScore += gain;
                handsPlayed++;
                if (gain > 0) handsWon++;
                if (seats[humanSeat].chips == 0 && gameMode == 1) {
                    GameCanvas.settings[3] = 0;
                }
                return;
            }

            default:
                break;
        }
    }

    // ---- Seat state checks ----
    public static int countActive() {
        // Counts seats still owed a turn on this street, i.e. with owesTurn set.
        int count = 0;
        for (int i = 0; i < 6; i++) if (seats[i].owesTurn) count++;
        return count;
    }

    /**
     * Seats still contesting the pot: status 0 (in) or 2 (all-in). Status 1 is folded and -1
     * is out.
     */
    public static int countLive() {
        int count = 0;
        for (int i = 0; i < 6; i++) if (seats[i].status == 0 || seats[i].status == 2) count++;
        return count;
    }

    /**
     * Seats not out of the game (status -1); folded and all-in seats count.
     */
    public static int countSeated() {
        int count = 0;
        for (int i = 0; i < 6; i++) if (seats[i].status != -1) count++;
        return count;
    }

    /**
     * Moves clockwise (index + 1, wrapping 5 to 0) to the next seat with owesTurn set. If there is
     * none, it stops after a full lap on the starting seat, and callers compare seats before and
     * after to detect that.
     */
    public static void advanceSeat() {
        PokerPlayer.stopped = false;
        GameCanvas.needsRepaint = true;
        int startSeat = currentSeat;
        do {
            currentSeat = Math.abs((currentSeat + 1) % 6);
            if (currentSeat == startSeat) return;
            if (!seats[currentSeat].owesTurn) continue;
            return;
        } while (true);
    }

    /**
     * Starts the current seat's turn. Clearing resultPending lets updateFrame ask for an action,
     * and setting actionShown lets the next action message be built. Computer seats start their
     * 500 ms message wait here, and the human's highlight goes back to check or call.
     */
    private static void startResult() {
        resultPending = false;
        actionShown = true;
        if (currentSeat != humanSeat) {
            lastActionTime = System.currentTimeMillis();
            return;
        }
        selectedAction = 1;
    }

    // ---- Hand evaluation ----
    // Main evaluator — returns strength rank and fills best cards
    public static int evaluateHand(byte[] cards, byte[] best) {
        // The counts are rebuilt on every call, so rankCounts is shared scratch that only one
        // evaluation can use at a time.
        for (int i = 0; i < rankCounts.length; i++) rankCounts[i] = 0;
        // Empty slots (0) are skipped, so fewer than seven cards can be counted. The copy into
        // bestCards done by the category scorers still reads seven entries.
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != 0) {
                rankCounts[lowNibble(cards[i])]++;
                rankCounts[13 + highNibble(cards[i])]++;
            }
        }
        // An ace counts before the 2, so A-2-3-4-5 makes a run of 5 ending at rank 4. Example:
        // ranks 13, 1, 2, 3, 4 give run 1, then 2, 3, 4 and 5.
        int run = rankCounts[13] != 0 ? 1 : 0;
        int bestRun = 0;
        int bestRunTop = -1;
        // bestRunTop is the rank where the longest run ends. For ranks 4..9 in a row, bestRun is 6
        // and bestRunTop is 9.
        for (int rank = 1; rank <= 13; rank++) {
            if (rankCounts[rank] > 0) run++;
            else run = 0;
            if (run > bestRun) { bestRun = run; bestRunTop = rank; }
        }
        int suitMax = 0;
        int suitBest = -1;
        // suitBest is the suit (1..4) holding the most cards. Only a strictly larger count
        // replaces it, so on a tie the lower suit is kept.
        for (int i = 14; i < 18; i++) {
            if (rankCounts[i] > suitMax) {
                suitMax = rankCounts[i];
                suitBest = i - 13;
            }
        }
        // A straight flush is tried only when both a five-card run and five cards of one suit
        // exist. evaluateStraightFlush then looks for the run inside the suit.
        if (bestRun >= 5 && suitMax >= 5) {
            // Counts cards of suitBest whose rank lies in the run's span, from bestRunTop -
            // bestRun up to bestRunTop.
            int inSuit = 0;
            for (int top = bestRunTop - bestRun; top <= bestRunTop; top++) {
                for (int k = 0; k < cards.length; k++) {
                    int rank = lowNibble(cards[k]);
                    int suit = highNibble(cards[k]);
                    // The ace also stands below the 2, as rank 0 of an ace-low run.
                    if ((rank == top || rank == 13 && top == 0) && suit == suitBest) {
                        inSuit++;
                    } else if (k == cards.length) {
                        inSuit = 0;
                    }
                }
            }
            int flushValue;
            // evaluateStraightFlush checks each suit on its own and returns -1 when no five-card
            // run lies inside one suit.
            if (inSuit >= 5 && (flushValue = evaluateStraightFlush(cards, rankCounts, best)) != -1) {
                return flushValue;
            }
        }
        // Categories are tried from strongest down, and the first match returns. Each returns
        // category * 100000000 plus a tiebreak, so comparing the ints compares the category first
        // and then the ranks.
        int quadValue;
        if ((quadValue = evaluateQuads(cards, rankCounts, best)) != -1) return quadValue;
        int fullValue;
        if ((fullValue = evaluateFullHouse(cards, rankCounts, best)) != -1) return fullValue;
        int flushValue2;
        if (suitMax >= 5 && (flushValue2 = evaluateFlush(cards, best, suitBest)) != -1) {
            return flushValue2;
        }
        int straightValue;
        if (bestRun >= 5 && (straightValue = evaluateStraight(cards, best, bestRunTop)) != -1) {
            return straightValue;
        }
        int tripsValue;
        if ((tripsValue = evaluateTrips(cards, rankCounts, best)) != -1) return tripsValue;
        int twoPairValue;
        if ((twoPairValue = evaluateTwoPair(cards, rankCounts, best)) != -1) return twoPairValue;
        int onePairValue;
        if ((onePairValue = evaluateOnePair(cards, rankCounts, best)) != -1) return onePairValue;
        return evaluateHighCardHand(cards, rankCounts, best);
    }

    /**
     * Returns 800000000 plus the top rank of the longest same-suit run of five or more, or -1.
     * Each suit with five or more cards is rebuilt into suitRankCounts and scanned like
     * evaluateHand's run, with the ace counted before the 2.
     */
    private static int evaluateStraightFlush(byte[] cards, int[] counts, byte[] best) {
        int suitFound = 0;
        int runLength = 0;
        int topRank = -1;
        int topSuit = -1;
        for (int suit = 1; suit <= 4; suit++) {
            if (counts[13 + suit] >= 5) {
                for (int i = 0; i < suitRankCounts.length; i++) suitRankCounts[i] = 0;
                for (int i = 0; i < cards.length; i++) {
                    if (highNibble(cards[i]) == suit) {
                        suitRankCounts[lowNibble(cards[i])]++;
                    }
                }
                int localRun = suitRankCounts[13] != 0 ? 1 : 0;
                int localBest = 0;
                for (int rank = 1; rank <= 13; rank++) {
                    if (suitRankCounts[rank] > 0) localRun++;
                    else localRun = 0;
                    if (localRun > localBest) {
                        localBest = localRun;
                        runLength = localRun;
                        topRank = rank;
                        topSuit = suit;
                    }
                }
            }
        }
        if (runLength >= 5 && topSuit >= 0) {
            if (best != null) {
                int skip = 0;
                // Top rank 4 is the five-high run. The ace goes in slot 0, and the loop below
                // fills one slot fewer.
                if (topRank == 4) {
                    best[0] = packCard(13, topSuit);
                    skip = 1;
                }
                // Writes rank topRank - i of topSuit into slot 4 - i, so the run is laid out from
                // the top down.
                for (int i = 0; i < best.length - skip; i++) {
                    best[4 - i] = packCard(topRank - i, topSuit);
                }
            }
            return 800000000 + topRank;
        }
        return -1;
    }

    /**
     * Four of a kind scores 700000000 + quadRank * 13 + kicker, where the kicker is the highest
     * other rank present. Example: four 9s (rank 8) with an ace give 700000000 + 104 + 13 =
     * 700000117.
     */
    private static int evaluateQuads(byte[] cards, int[] counts, byte[] best) {
        int quadRank = -1;
        for (int rank = 1; rank <= 13; rank++) {
            if (counts[rank] == 4) quadRank = rank;
        }
        if (quadRank != -1) {
            int kicker = -1;
            for (int rank = 1; rank <= 13; rank++) {
                if (counts[rank] > 0 && rank != quadRank) kicker = rank;
            }
            if (best != null) {
                // best gets the four matching cards and then the kicker. placeCard takes them from
                // the scratch copy so no card is used twice.
                System.arraycopy(cards, 0, bestCards, 0, 7);
                placeCard(best, 0, quadRank, bestCards);
                placeCard(best, 1, quadRank, bestCards);
                placeCard(best, 2, quadRank, bestCards);
                placeCard(best, 3, quadRank, bestCards);
                placeCard(best, 4, kicker, bestCards);
            }
            return 700000000 + quadRank * 13 + kicker;
        }
        return -1;
    }

    /**
     * Takes the highest rank with exactly three cards and the highest other rank with two or more,
     * so two sets of trips also make a full house. The score is 600000000 + tripRank * 13 +
     * pairRank.
     */
    private static int evaluateFullHouse(byte[] cards, int[] counts, byte[] best) {
        int tripRank = -1;
        for (int rank = 1; rank <= 13; rank++) {
            if (counts[rank] == 3) tripRank = rank;
        }
        if (tripRank != -1) {
            int pairRank = -1;
            for (int rank = 1; rank <= 13; rank++) {
                if (counts[rank] >= 2 && rank != tripRank) pairRank = rank;
            }
            if (pairRank != -1) {
                if (best != null) {
                    System.arraycopy(cards, 0, bestCards, 0, 7);
                    placeCard(best, 0, tripRank, bestCards);
                    placeCard(best, 1, tripRank, bestCards);
                    placeCard(best, 2, tripRank, bestCards);
                    placeCard(best, 3, pairRank, bestCards);
                    placeCard(best, 4, pairRank, bestCards);
                }
                return 600000000 + tripRank * 13 + pairRank;
            }
        }
        return -1;
    }

    /**
     * Takes the five highest cards of the given suit and packs their ranks as base-13 digits,
     * highest first. Example: A, J, 9, 6, 3 (ranks 13, 10, 8, 5, 2) pack to 394682, so the score
     * is 500394682.
     */
    private static int evaluateFlush(byte[] cards, byte[] best, int suit) {
        int count = 0;
        int value = 0;
        for (int rank = 13; rank >= 1; rank--) {
            int i = 0;
            while (i < cards.length) {
                int cardRank = lowNibble(cards[i]);
                int cardSuit = highNibble(cards[i]);
                if (cardRank == rank && cardSuit == suit) {
                    if (best != null) best[count] = cards[i];
                    value = value * 13 + cardRank;
                    count++;
                    break;
                }
                i++;
            }
            if (count >= 5) break;
        }
        return 500000000 + value;
    }

    /**
     * Scores 400000000 + top and fills best only when it is given. It takes one card of each rank
     * from top down until five are found. For top 4 only four ranks exist, so the ace is added as
     * the fifth card.
     */
    private static int evaluateStraight(byte[] cards, byte[] best, int top) {
        if (best != null) {
            int count = 0;
            for (int rank = top; rank >= 1; rank--) {
                for (int i = 0; i < cards.length; i++) {
                    if (lowNibble(cards[i]) == rank) {
                        best[count] = cards[i];
                        count++;
                        break;
                    }
                }
                if (count >= 5) break;
            }
            if (top == 4) {
                for (int i = 0; i < cards.length; i++) {
                    if (lowNibble(cards[i]) == 13) {
                        best[count] = cards[i];
                        break;
                    }
                }
            }
        }
        return 400000000 + top;
    }

    /**
     * Three of a kind with the two highest single ranks as kickers (pairHigh, then pairLow).
     * Example: three 7s (rank 6) with K (12) and J (10) give 300000000 + 1014 + 156 + 10 =
     * 300001180.
     */
    private static int evaluateTrips(byte[] cards, int[] counts, byte[] best) {
        int tripRank = -1;
        for (int rank = 1; rank <= 13; rank++) {
            if (counts[rank] == 3) tripRank = rank;
        }
        if (tripRank != -1) {
            int pairHigh = -1;
            for (int rank = 1; rank <= 13; rank++) {
                // The loop runs upward, so the last single seen is the highest.
                if (counts[rank] == 1) pairHigh = rank;
            }
            if (pairHigh != -1) {
                int pairLow = -1;
                for (int rank = 1; rank <= 13; rank++) {
                    if (counts[rank] == 1 && rank != pairHigh) pairLow = rank;
                }
                if (pairLow != -1) {
                    if (best != null) {
                        System.arraycopy(cards, 0, bestCards, 0, 7);
                        placeCard(best, 0, tripRank, bestCards);
                        placeCard(best, 1, tripRank, bestCards);
                        placeCard(best, 2, tripRank, bestCards);
                        placeCard(best, 3, pairHigh, bestCards);
                        placeCard(best, 4, pairLow, bestCards);
                    }
                    return 300000000 + tripRank * 169 + pairHigh * 13 + pairLow;
                }
            }
        }
        return -1;
    }

    /**
     * Two pair: the highest two ranks with exactly two cards, then the highest other rank, which
     * may be a third pair, as kicker. Example: kings (12) and nines (8) with an ace (13) give
     * 200000000 + 2028 + 104 + 13 = 200002145.
     */
    private static int evaluateTwoPair(byte[] cards, int[] counts, byte[] best) {
        int highPair = -1;
        int lowPair = -1;
        int kicker = -1;
        int i;
        for (i = 13; i >= 1; i--) {
            if (counts[i] == 2) { highPair = i; break; }
        }
        if (highPair == -1) return -1;
        // Continues below the high pair, so the low pair is a different rank.
        i--;
        for (; i >= 1; i--) {
            if (counts[i] == 2) { lowPair = i; break; }
        }
        if (lowPair == -1) return -1;
        for (int j = 13; j >= 1; j--) {
            if (counts[j] >= 1 && j != highPair && j != lowPair) { kicker = j; break; }
        }
        if (kicker == -1) return -1;
        if (best != null) {
            System.arraycopy(cards, 0, bestCards, 0, 7);
            placeCard(best, 0, highPair, bestCards);
            placeCard(best, 1, highPair, bestCards);
            placeCard(best, 2, lowPair, bestCards);
            placeCard(best, 3, lowPair, bestCards);
            placeCard(best, 4, kicker, bestCards);
        }
        return 200000000 + highPair * 169 + lowPair * 13 + kicker;
    }

    /**
     * One pair with three kickers. Example: a pair of 5s (rank 4) with A, Q, 9 (13, 11, 8) gives
     * 100000000 + 8788 + 2197 + 143 + 8 = 100011136.
     */
    private static int evaluateOnePair(byte[] cards, int[] counts, byte[] best) {
        int pair = -1;
        int k1 = -1;
        int k2 = -1;
        int k3 = -1;
        for (int i = 13; i >= 1; i--) {
            if (counts[i] == 2) { pair = i; break; }
        }
        if (pair == -1) return -1;
        // Walks ranks upward and shifts each single down the k1, k2, k3 chain. At the end k1 is
        // the highest single, k2 the next and k3 the third.
        for (int i = 1; i <= 13; i++) {
            if (counts[i] == 1) {
                if (k1 != -1) {
                    if (k2 != -1) k3 = k2;
                    k2 = k1;
                }
                k1 = i;
            }
        }
        if (pair != -1 && k3 != -1) {
            if (best != null) {
                System.arraycopy(cards, 0, bestCards, 0, 7);
                placeCard(best, 0, pair, bestCards);
                placeCard(best, 1, pair, bestCards);
                placeCard(best, 2, k1, bestCards);
                placeCard(best, 3, k2, bestCards);
                placeCard(best, 4, k3, bestCards);
            }
            return 100000000 + pair * 2197 + k1 * 169 + k2 * 13 + k3;
        }
        return -1;
    }

    /**
     * Packs the five highest single ranks, in order, as base-13 digits with no category base,
     * which keeps the score below any pair's. A card that is not found leaves -1 in its place.
     */
    private static int evaluateHighCardHand(byte[] cards, int[] counts, byte[] best) {
        int c1 = -1;
        int i;
        for (i = 13; i >= 1; i--) {
            // break skips the loop's own decrement, so the i-- before it moves past the rank just
            // taken. Each later loop resumes from there.
            if (counts[i] == 1) { c1 = i; i--; break; }
        }
        int c2 = -1;
        for (; i >= 1; i--) {
            if (counts[i] == 1) { c2 = i; i--; break; }
        }
        int c3 = -1;
        for (; i >= 1; i--) {
            if (counts[i] == 1) { c3 = i; i--; break; }
        }
        int c4 = -1;
        for (; i >= 1; i--) {
            if (counts[i] == 1) { c4 = i; i--; break; }
        }
        int c5 = -1;
        for (; i >= 1; i--) {
            if (counts[i] == 1) { c5 = i; break; }
        }
        if (best != null) {
            System.arraycopy(cards, 0, bestCards, 0, 7);
            placeCard(best, 0, c1, bestCards);
            placeCard(best, 1, c2, bestCards);
            placeCard(best, 2, c3, bestCards);
            placeCard(best, 3, c4, bestCards);
            placeCard(best, 4, c5, bestCards);
        }
        return c1 * 28561 + c2 * 2197 + c3 * 169 + c4 * 13 + c5;
    }

    // ---- Betting ----
    public static void checkOrFold() {
        // fold when there is something to call, otherwise check
        if (currentBet - seats[currentSeat].bet > 0) {
            foldSeat();
        } else {
            checkSeat();
        }
    }

    /**
     * Status 1 marks the fold. Clearing owesTurn takes the seat out of advanceSeat and
     * countActive.
     */
    public static void foldSeat() {
        seats[currentSeat].status = 1;
        actionCode = 90;
        seats[currentSeat].owesTurn = false;
        // Removes the seat from every pot level.
        for (int i = 0; i < 6; i++) potEligible[i][currentSeat] = false;
    }

    /**
     * A zero extra means a check when the bets are level, a call otherwise, or an all-in when the
     * stack is short.
     */
    public static void checkSeat() {
        betSeat(0);
    }

    /**
     * Puts chips in for the current seat. extra is the amount above the call: 0 means check or
     * call, more means a raise. Example: currentBet 20, seat bet 10, stack 100, extra 20 pays 30,
     * so the seat's bet and currentBet both become 40. A seat that cannot cover the amount goes
     * all-in (status 2) with its whole stack.
     */
    public static void betSeat(int extra) {
        int chips = 0;
        PokerPlayer seat = seats[currentSeat];
        // Marks that the seat has checked, called, bet or posted a blind this hand.
        seat.actedThisHand = true;
        // With one seat able to bet, a raise has nobody to answer it, so it becomes a call or
        // check.
        if (countPending() == 1) extra = 0;

        if (extra == 0) {
            if (currentBet == seat.bet) {
                actionCode = 89; // check
            } else {
                // A stack that cannot reach currentBet goes all-in. Example: currentBet 100, seat
                // bet 20, 50 chips: 70 <= 100, so 50 go in and the bet becomes 70 while currentBet
                // stays 100.
                if (seat.chips + seat.bet <= currentBet) {
                    chips = seat.chips;
                    seat.status = 2; // all-in
                    seat.owesTurn = false;
                    actionCode = 480;
                } else {
                    chips = currentBet - seat.bet;
                    actionCode = 88; // call
                }
            }
        } else {
            // A raise was asked for but the call alone uses up the stack: all-in for the call or
            // less.
            if (seat.chips + seat.bet <= currentBet) {
                chips = seat.chips;
                seat.status = 2;
                seat.owesTurn = false;
                actionCode = 480;
            } else {
                // The stack covers the call but not the whole raise: all-in with everything, which
                // still lifts currentBet by whatever was left after the call.
                if (seat.chips + seat.bet <= currentBet + extra) {
                    chips = seat.chips;
                    seat.status = 2;
                    actionCode = 480;
                } else {
                    chips = currentBet - seat.bet + extra;
                    actionCode = 87; // raise
                }
                // A raise reopens the round, so every seat still at status 0 owes a turn again.
                // The raiser's own flag is cleared just below.
                for (int i = 0; i < 6; i++) {
                    if (seats[i].status == 0) seats[i].owesTurn = true;
                }
            }
        }
        // Cleared for the acting seat on every branch, so the seat is skipped until another raise
        // reopens the round.
        seat.owesTurn = false;
        seat.bet += chips;
        seat.chips -= chips;
        // Only a bet above the level moves currentBet and makes this seat the new round start. An
        // all-in for less changes neither.
        if (seat.bet > currentBet) {
            roundStartSeat = currentSeat;
            currentBet = seat.bet;
        }
    }

    // ---- Pot handling ----
    // Moves the bets into the main pot and side pots
    private static void distributePot() {
        // Splits the street bets into pot levels. Each pass takes from every seat at most the
        // smallest all-in bet (cap), adds it to potShares[potLevel] and marks contributors in
        // potEligible[potLevel]. Anything left over goes to the next level by recursion. Example:
        // all-in A bet 50, B and C bet 100: level 0 gets 150 with A, B and C eligible, and level 1
        // gets 100 with B and C.
        int highest = 0;
        for (int i = 0; i < 6; i++) {
            if (seats[i].bet > highest) highest = seats[i].bet;
        }
        int allIn = 0;
        int cap = highest;
        for (int i = 0; i < 6; i++) {
            // Picks the smallest positive all-in bet as the cap. With no all-in the cap stays at
            // the highest bet, and one pass takes everything.
            if (seats[i].status == 2 && seats[i].bet <= cap && seats[i].bet > 0) {
                cap = seats[i].bet;
                allIn = 1;
            }
        }
        if (highest > 0) {
            for (int i = 0; i < 6; i++) {
                // Folded seats' bets are taken as well, so their chips stay in the pot.
                int share = seats[i].bet > cap ? cap : seats[i].bet;
                // The level's eligibility is rewritten from this pass: only seats whose share is
                // positive are marked.
                potEligible[potLevel][i] = share > 0;
                potShares[potLevel] += share;
                seats[i].bet -= share;
            }
            int more = 0;
            for (int i = 0; i < 6; i++) {
                if (seats[i].bet > 0) {
                    allIn = 1;
                    more = 1;
                    break;
                }
            }
            // An all-in raises potLevel even when nothing is left over. Later streets then fill a
            // new level in which the all-in seat has no share.
            if (allIn != 0) {
                potLevel++;
                // Recursion repeats the split with the next all-in cap until every bet has been
                // moved.
                if (more != 0) distributePot();
            }
        }
    }

    /**
     * Chips committed this hand: all pot levels plus bets not yet moved into them.
     */
    public static int totalChips() {
        int total = 0;
        for (int i = 0; i < potShares.length; i++) total += potShares[i];
        for (int i = 0; i < 6; i++) total += seats[i].bet;
        return total;
    }

    /**
     * currentBet as a whole-number percent of currentBet plus committed chips. Example: currentBet
     * 20 and 80 committed gives 20.
     */
    public static int strengthPercent() {
        int total = totalChips();
        return currentBet * 100 / (currentBet + total);
    }

    // ---- Save / load ----
    public static void saveState(DataOutputStream stream) throws IOException {
        // The write order here is the save format, and loadState reads it back in the same order.
        // The tournament fields exist only when gameMode is 1. Single bytes hold values up to 127,
        // enough for these counters and seat indexes; currentBet, bigBlind, startingChips and the
        // pot shares use full ints.
        stream.writeInt(-559038737); // 0xDEADBEEF magic
        stream.writeByte(gameMode);
        if (gameMode == 1) {
            stream.writeByte(stakeLevel);
            stream.writeByte(levelTitleId);
            stream.writeByte(blindLevel);
            stream.writeByte(handsLeft);
            stream.writeByte(handStage);
            stream.writeInt(bigBlind);
            stream.writeInt(startingChips);
            stream.writeByte(entrantCount);
            stream.writeByte(finishPlace);
        }
        // The hand and seat fields follow in every mode.
        stream.writeByte(phase);
        stream.writeByte(nextPhase);
        stream.writeByte(dealerSeat);
        stream.writeByte(currentSeat);
        stream.writeInt(currentBet);
        for (int i = 0; i < 5; i++) stream.writeByte(boardCards[i]);
        stream.writeByte(potLevel);
        // Only the levels in use are written, so loadState must read potLevel before it reads the
        // shares.
        for (int i = 0; i <= potLevel; i++) stream.writeInt(potShares[i]);
        // Each seat writes its own fields, and PokerPlayer.load must read them back in the same
        // order.
        for (int i = 0; i < 6; i++) seats[i].save(stream);
        stream.writeInt(-559038737);
    }

    /**
     * Reads saveState's layout into a game whose seats and pot arrays already exist, then restarts
     * the current seat's turn. The leading int is read without being compared; the trailing one
     * must equal the marker, or an IOException is thrown.
     */
    public static void loadState(DataInputStream stream) throws IOException {
        statsStale = true;
        messageBuffer.setLength(0);
        if (stream == null) {
            System.out.println("DIS is null");
            throw new IOException("LoadState Error");
        } else {
            stream.readInt();
            gameMode = stream.readByte();
            if (gameMode == 1) {
                stakeLevel = stream.readByte();
                levelTitleId = stream.readByte();
                blindLevel = stream.readByte();
                handsLeft = stream.readByte();
                handStage = stream.readByte();
                bigBlind = stream.readInt();
                startingChips = stream.readInt();
                entrantCount = stream.readByte();
                finishPlace = stream.readByte();
            }
            phase = stream.readByte();
            nextPhase = stream.readByte();
            dealerSeat = stream.readByte();
            currentSeat = stream.readByte();
            currentBet = stream.readInt();
            for (int i = 0; i < 5; i++) {
                boardCards[i] = stream.readByte();
            }
            potLevel = stream.readByte();
            for (int i = 0; i <= potLevel; i++) {
                potShares[i] = stream.readInt();
            }
            for (int i = 0; i < 6; i++) {
                seats[i].load(stream);
            }
            startResult(); // the current seat's turn starts again
            if (stream.readInt() != -559038737) {
                throw new IOException("LoadState Error");
            } else {
                return;
            }
        }
    }

    // ---- Helpers ----
    private static void placeCard(byte[] best, int slot, int rank, byte[] source) {
        // Copies the first card of the given rank from source into best[slot] and marks it -1, so
        // a later call for the same rank takes the next card. If nothing matches, best[slot] keeps
        // its old value.
        for (int i = 0; i < source.length; i++) {
            if (lowNibble(source[i]) == rank) {
                best[slot] = source[i];
                source[i] = -1;
                return;
            }
        }
    }

    /**
     * Seats that can still bet (status 0). All-in and folded seats are not counted.
     */
    private static int countPending() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (seats[i].status == 0) count++;
        }
        return count;
    }

    // ---- Round simulation ----
    private static void playOutHand() {
        // Finishes the hand at once after the human folds. With two or more live seats, computer
        // seats settle preflop with a random call or fold, the remaining board is dealt and one
        // betting round is simulated. With one live seat it goes straight to the showdown.
        if (countLive() > 1) {
            switch (phase) {
                // The preflop loop starts from the seat after the folding human.
                case 4: // pre-flop
                    advanceSeat();
                    while (countPending() > 1 && countActive() > 0) {
                        PokerPlayer seat = seats[currentSeat];
                        // Strength is preflopRank minus the seat's call limit, floored at 0.
                        int strength = PokerPlayer.preflopRank(seat.holeCards[0], seat.holeCards[1])
                                - seat.getCallLimit();
                        if (strength < 0) {
                            strength = 0;
                        }
                        // Chance out of 1000 to call is (10 - bucket) * 100 / 2^bucket for bucket
                        // >= 0, capped at 1000. Example: bucket 0 gives 1000 (always), 1 gives 450
                        // and 2 gives 200; negative buckets exceed 1000 and are capped.
                        int bucket = strength - seat.getFoldLimit();
                        int raise = (10 - bucket) * 100 / (1 << (bucket < 0 ? 0 : bucket));
                        if (raise > 1000) raise = 1000;
                        int roll = Math.abs(GameCanvas.random.nextInt() % 1000);
                        // checkSeat calls the current level here; the preflop loop never raises.
                        if (roll < raise) checkSeat();
                        else foldSeat();
                        advanceSeat();
                    }
                    if (countLive() <= 1) {
                        System.out.println("getNumActivePlayers<=1");
                        enterPhase(8);
                        return;
                    }
                    // deal the rest of the board
                    dealBoardCard(0);
                    dealBoardCard(1);
                    dealBoardCard(2);

                // Cases fall through, so each street deals its own card and every later one: from
                // preflop all five, from the flop the turn and river, from the turn only the
                // river.
                case 5: // flop
                    dealBoardCard(3);

                case 6: // turn
                    dealBoardCard(4);
                    break;

                default:
                    break;
            }
            // Each live seat is scored on the full board, and seats still able to bet owe a turn
            // in the simulated round.
            for (int i = 0; i < 6; i++) {
                if (seats[i].status == 0 || seats[i].status == 2) {
                    if (seats[i].status == 0) seats[i].owesTurn = true;
                    evalCards[0] = seats[i].holeCards[0];
                    evalCards[1] = seats[i].holeCards[1];
                    System.arraycopy(boardCards, 0, evalCards, 2, 5);
                    // Evaluate without best cards
                    seats[i].handStrength = evaluateHand(evalCards, null);
                }
            }
            // Earlier bets are moved into the pots before the simulated round starts from the seat
            // after the button.
            distributePot();
            currentBet = 0;
            currentSeat = dealerSeat;
            advanceSeat();
            // totalPot is read once, before any simulated bet.
            int totalPot = totalChips();
            while (countPending() > 1 && countActive() > 0) {
                int strengthPct = strengthPercent();
                // Seats with three of a kind or better bet totalPot, the committed total measured
                // before this loop, or bigBlind when that is 0. If the level already reaches that
                // amount they call.
                if (seats[currentSeat].handStrength > 300000000) { // strong hands
                    int amount;
                    if ((amount = seats[currentSeat].handStrength > 200000000 ? totalPot : (totalPot * 3 >> 2)) == 0) {
                        amount = seats[currentSeat].handStrength > 200000000 ? bigBlind : (bigBlind >> 1);
                    }
                    // With no bet out, the seat opens for amount. With a smaller bet out, it
                    // raises by the difference so that the level reaches amount.
                    if (currentBet == 0) betSeat(amount);
                    else if (currentBet < amount) {
                        focusSeat = currentSeat;
                        betSeat(amount - currentBet);
                    } else checkSeat();
                } else if (seats[currentSeat].handStrength < 300000000 && strengthPct > 30 || currentBet == 0) {
                    // Weaker hands call when the bet is over 30% of bet plus committed chips, and
                    // check when no bet is out; otherwise they fold. Example: currentBet 50 with
                    // 100 committed gives 33, so a call.
                    checkSeat();
                } else {
                    foldSeat();
                }
                advanceSeat();
            }
        }
        // Every path ends here, so the hand is settled through step 8.
        enterPhase(8);
    }

    // ---- Update loop ----
    public static void loadImages() {
        // Queues each image id from entry 0 of /load.bin that is not loaded yet. Clearing
        // sceneReady makes updateFrame redo its setup once TextPager's stack is empty.
        sceneReady = false;
        short[] shorts = TextPager.getEntryShorts("/load.bin", 0);
        for (int i = 0; i < shorts.length; i++) {
            if (TextPager.images[shorts[i]] == null) {
                TextPager.push(shorts[i]);
            }
        }
    }

    /**
     * Per-update driver. When paused it runs only the pause menu. Otherwise it grows the results
     * panel, runs the one-time setup and the level intro, then handles the current screen. On the
     * table the order is: sprite motion, text panel, tutorial, seat introductions, action message
     * at 500 ms, result shown for 1000 ms, step delay of 1000 ms, and then a request for the next
     * action.
     */
    public static void updateFrame() {
        if (GameCanvas.wasPaused) {
            Table.updatePauseMenu();
            return;
        }

        // Grow the panel towards its target height
        if ((phase == 8 || screenState == 1) && Table.animHeight < Table.targetHeight) {
            // Grows by a third of the gap, rounded up to even, at least 1 and never past the
            // target. Example: a gap of 90 closes by 30, 20, 14, 8, 6 and so on.
            int step = (Table.targetHeight - Table.animHeight) / 3;
            int delta = step + (step & 1);
            Table.animHeight += delta == 0 ? 1 : delta;
            GameCanvas.needsRepaint = true;
        }

        // One-time scene setup
        if (!sceneReady && TextPager.stackTop < 0) {
            // Loads the rank numeral strips for the current language into slots 18 and 19;
            // drawCard picks between them by suit. Load errors are ignored.
            try {
                TextPager.images[18] = Image.createImage(new StringBuffer()
                        .append("/bnum_").append(GameCanvas.languageCodes[GameCanvas.languageIndex].toLowerCase())
                        .append(".png").toString());
                TextPager.images[19] = Image.createImage(new StringBuffer()
                        .append("/rnum_").append(GameCanvas.languageCodes[GameCanvas.languageIndex].toLowerCase())
                        .append(".png").toString());
            } catch (Exception err) {
            }
            // The strip holds 13 rank glyphs side by side.
            rankGlyphWidth = TextPager.images[18].getWidth() / 13;
            rankGlyphHeight = TextPager.images[18].getHeight();
            TextPager.images[14].getWidth();
            TextPager.images[14].getHeight();
            positions = TextPager.readShorts("/positions.bin");
            // The odd indexes are y values; each gets 16 added to clear the top band, and so do
            // the image 33 and board rows below.
            for (int i = 0; i < 6; i++) {
                positions[i * 10 + 1] += 16;
                positions[i * 10 + 3] += 16;
                positions[i * 10 + 5] += 16;
                positions[i * 10 + 7] += 16;
                positions[i * 10 + 9] += 16;
            }
            positions[61] += 16;
            positions[63] += 16;
            // sprites[0] spans the screen and starts at x 0. Seat pieces are drawn at their
            // position minus its x.
            sprites[0] = new PointTween(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            screenWidth = GameCanvas.screenWidth;
            int w1 = TextPager.images[29].getWidth();
            int h1 = TextPager.images[29].getHeight();
            // The side panel starts hidden just off the left edge.
            sprites[1] = new PointTween(-w1, 16, w1, h1);
            int w2 = TextPager.images[21].getWidth();
            int h2 = TextPager.images[21].getHeight();
            // The action panel starts hidden at the right edge.
            sprites[3] = new PointTween(GameCanvas.screenWidth, 16, w2, h2);

            // In mode 1 without the level panel, soft keys are set now, with key 135 only when the
            // human is to act after the deal.
            if (gameMode != 0 && !levelPanelShown) {
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(137, 1);
                if (TextPager.stackTop < 0 && currentSeat == humanSeat && phase >= 4 && !dealing) {
                    InputBase.setSoftKey(135, 0);
                }
            }
            // settings[10] = 1 makes drawTable draw each seat's name box and chip bar.
            GameCanvas.settings[10] = 1;
            messageBuffer.setLength(0);
            messageHold = false;
            sceneReady = true;
            GameCanvas.needsRepaint = true;
            // Scrolls the table toward the seat to act.
            dealSeatView(currentSeat);
        }

        if (GameCanvas.demoMode || !sceneReady) return;

        // Level intro panel
        if (levelPanelShown && sceneReady) {
            // While the level panel is up, only the pause and dismiss keys are read and nothing
            // else moves.
            if (InputBase.isKeyDown(262144) != 0) {
                GameCanvas.wasPaused = true;
                GameCanvas.pendingResume = true;
            }
            if (InputBase.isKeyDown(131088) != 0) {
                levelPanelShown = false;
                if (dealTimer == 0) {
                    dealTimer = 60;
                    panelOpen = true;
                    overlayVisible = true;
                    panelVisible = true;
                    panelTextId = levelTable[stakeLevel][3];
                    panelX = 2;
                    panelY = sprites[1].y + sprites[1].marginY + (GameCanvas.font.lineHeight << 1);
                    panelWidth = GameCanvas.screenWidth - 16;
                    panelHeight = GameCanvas.font.lineHeight * 6;
                    panelX = 8;
                    panelY = panelY - 2 - 6;
                    TextPager.startPaging(panelX, panelY, panelWidth, panelHeight,
                            panelTextId, GameCanvas.font);
                    // The side panel is put just off the left edge and slides in to x 0 along with
                    // the text.
                    sprites[1].x = -sprites[1].marginX;
                    sprites[1].start(0, sprites[1].y, spriteSpeeds[1]);
                    InputBase.clearSoftKeys();
                    InputBase.setSoftKey(138, 0);
                } else {
                    messageBuffer.setLength(0);
                    messageBuffer.append(GameCanvas.font.getText(186));
                    InputBase.clearSoftKeys();
                }
                InputBase.setSoftKey(137, 1);
            }
            return;
        }

        // Screen state handling
        switch (screenState) {
            case 0: { // playing table
                long currentTimeMillis = System.currentTimeMillis();
                if (fastForward) {
                    updateHumanStats();
                    if (PokerPlayer.stopped) {
                        PokerPlayer.stopped = false;
                        adviceRetry = true;
                        GameCanvas.wasPaused = true;
                        GameCanvas.pendingResume = true;
                        GameCanvas.needsRepaint = true;
                    } else {
                        fastForward = false;
                        setScreen(1);
                    }
                }
                // The pause key is ignored during raise entry, where runBetInput reads it as
                // cancel.
                if (InputBase.isKeyDown(262144) != 0 && !raiseMode) {
                    GameCanvas.wasPaused = true;
                    GameCanvas.pendingResume = true;
                }

                int animating = 0;
                // Steps every moving sprite. Further down, the table logic waits while any sprite
                // is still moving.
                for (int i = 0; i < 4; i++) {
                    if (sprites[i] != null && sprites[i].isMoving()) {
                        animating = 1;
                        sprites[i].step();
                        GameCanvas.needsRepaint = true;
                        // When the table scroll stops away from 0 on the human's turn after the
                        // blinds, the action panel slides in from the right.
                        if (i == 0 && !sprites[0].isMoving() && currentSeat == humanSeat &&
                                sprites[0].x != 0 && phase > 3 && !delayActive) {
                            sprites[3].x = GameCanvas.screenWidth;
                            sprites[3].start(GameCanvas.screenWidth - sprites[3].marginX,
                                    sprites[3].y, spriteSpeeds[3]);
                        }
                    }
                }

                for (int i = 0; i < boardCards.length; i++) {
                    if (boardTimers[i] > 0) {
                        boardTimers[i]--;
                        GameCanvas.needsRepaint = true;
                    }
                }

                // While a text panel is up, only its keys work and the game waits.
                if (panelVisible) {
                    if (TextPager.onLastPage == 1) {
                        if (InputBase.isKeyDown(131088) != 0) {
                            panelVisible = false;
                            overlayVisible = false;
                            // A panel opened from the level intro also slides the side panel out
                            // and resets the soft keys.
                            if (panelOpen) {
                                panelOpen = false;
                                sprites[1].start(-sprites[1].marginX, sprites[1].y, spriteSpeeds[1]);
                                InputBase.clearSoftKeys();
                                InputBase.setSoftKey(137, 1);
                            }
                        }
                    } else if (InputBase.isKeyDown(131090) != 0) {
                        TextPager.turnPage(0);
                    }
                    if (InputBase.isKeyDown(1) != 0) {
                        TextPager.turnPage(1);
                    }
                    return;
                }
                if (messageHold) {
                    if (InputBase.isKeyDown(4096) != 0) {
                        messageHold = false;
                        messageBuffer.setLength(0);
                    }
                    return;
                }
                // While the tutorial script runs, it drives the table and the normal turn logic is
                // skipped.
                if (!tutorialDone) {
                    runScript();
                    return;
                }
                if (animating != 0) return;

                // Seats flagged waitingToSit are introduced one at a time, 10 frames apart.
                // dealSeat sets the flag only once tutorialDone is true.
                if (waitTimer == 0) {
                    for (int i = 0; i < 6; i++) {
                        if (!Table.busy && seats[i].waitingToSit) {
                            dealSeatView(i);
                            waitTimer = 10;
                            pendingSeat = i;
                            seats[pendingSeat].waitingToSit = false;
                            messageBuffer.setLength(0);
                            appendShortName(messageBuffer, seats[pendingSeat].name);
                            messageBuffer.append(' ');
                            messageBuffer.append(GameCanvas.font.getText(475));
                            GameCanvas.needsRepaint = true;
                            return;
                        }
                        // A seat passed over, because it was not waiting or because Table.busy is
                        // set, just has its flag cleared.
                        pendingSeat = i;
                        seats[pendingSeat].waitingToSit = false;
                    }
                }
                if (waitTimer > 0) {
                    waitTimer--;
                    return;
                }

                // The action message is built 500 ms after a computer seat's turn began, or at
                // once for the human. The action panel then slides out and the 1000 ms highlight
                // starts.
                if (resultPending && actionShown) {
                    if (currentTimeMillis - lastActionTime > 500L) {
                        actionShown = false;
                        sprites[3].start(GameCanvas.screenWidth, sprites[3].y, spriteSpeeds[3]);
                        highlightActive = true;
                        highlightStart = currentTimeMillis;
                        GameCanvas.needsRepaint = true;
                        messageBuffer.setLength(0);
                        appendShortName(messageBuffer, seats[currentSeat].name);
                        messageBuffer.append(' ');
                        if (!allInAnnounced && actionCode == 480) {
                            allInAnnounced = true;
                            messageBuffer.append(GameCanvas.font.getText(actionCode));
                        } else if (actionCode == 87) {
                            // A raise that opens a post-flop street (nothing bet before) uses text
                            // 479 instead of 87.
                            if (betBeforeAction == 0 && phase >= 5) {
                                messageBuffer.append(GameCanvas.font.getText(479));
                            } else {
                                messageBuffer.append(GameCanvas.font.getText(87));
                            }
                        } else {
                            messageBuffer.append(GameCanvas.font.getText(actionCode));
                        }
                        if (actionCode == 87) {
                            messageBuffer.append(' ');
                            // Raise size shown is the rise in currentBet. Example: 20 before and
                            // 60 after shows 40.
                            TextPager.appendMoney(messageBuffer, currentBet - betBeforeAction);
                        }
                        if (currentSeat == humanSeat) {
                            InputBase.clearSoftKeys();
                            InputBase.setSoftKey(137, 1);
                        }
                    }
                    return;
                }

                // After 1000 ms the turn passes on. If advanceSeat finds no other seat that owes a
                // turn, currentSeat stays and the step checks below end the round.
                if (highlightActive) {
                    if (currentTimeMillis - highlightStart > 1000L) {
                        highlightActive = false;
                        int previousSeat = currentSeat;
                        advanceSeat();
                        if (previousSeat != currentSeat) {
                            InputBase.clearSoftKeys();
                            InputBase.setSoftKey(137, 1);
                            dealSeatView(currentSeat);
                            startResult();
                        }
                        GameCanvas.needsRepaint = true;
                    }
                    return;
                }

                // After the 1000 ms delay the next step starts, and step 8 goes straight to the
                // results screen.
                if (delayActive) {
                    if (currentTimeMillis - delayStart > 1000L) {
                        delayActive = false;
                        replayRound();
                        if (phase == 8) {
                            setScreen(7);
                            return;
                        }
                        dealSeatView(currentSeat);
                        startResult();
                    }
                    return;
                }

                // Keys 8 and 4 scroll the table to its far and home positions. Scrolling home also
                // slides the action panel out.
                if (!raiseMode) {
                    if (InputBase.isKeyDown(8) != 0) {
                        sprites[0].start(screenWidth, 0, spriteSpeeds[0]);
                        GameCanvas.needsRepaint = true;
                    } else if (InputBase.isKeyDown(4) != 0) {
                        sprites[0].start(0, 0, spriteSpeeds[0]);
                        if (sprites[0].isMoving()) {
                            sprites[3].start(GameCanvas.screenWidth, sprites[3].y, spriteSpeeds[3]);
                        }
                        GameCanvas.needsRepaint = true;
                    }
                }

                switch (phase) {
                    // Steps 0, 2 and 3 take no input: each is followed by a 1000 ms delay and then
                    // the next step.
                    case 0: case 2: case 3:
                        delayActive = true;
                        delayStart = System.currentTimeMillis();
                        GameCanvas.needsRepaint = true;
                        return;

                    case 8: // a table saved or left on its results (Continue) goes back to them
                        setScreen(7);
                        return;

                    case 4: case 5: case 6: case 7:
                        // A single seat left ends the hand at once by pointing nextPhase at
                        // showdown.
                        if (countLive() == 1) {
                            nextPhase = 8;
                            delayActive = true;
                            delayStart = System.currentTimeMillis();
                            GameCanvas.needsRepaint = true;
                            return;
                        }
                        // The round is over when nobody owes a turn, or when no bet is out and
                        // only one seat can still bet.
                        if (currentBet == 0 && countPending() == 1 || countActive() == 0) {
                            delayActive = true;
                            delayStart = System.currentTimeMillis();
                            GameCanvas.needsRepaint = true;
                            return;
                        }
                        // humanTurn returns true once an action is made, which starts the message
                        // timers.
                        if (currentSeat == humanSeat) {
                            betBeforeAction = currentBet;
                            resultPending = humanTurn();
                            if (resultPending) statsStale = true;
                            promptReady = true;
                            return;
                        } else {
                            // Computer seats take two updates: the first shows the seat's name
                            // followed by text 497, and the next calls act.
                            if (promptReady) {
                                messageBuffer.setLength(0);
                                appendShortName(messageBuffer, seats[currentSeat].name);
                                messageBuffer.append(GameCanvas.font.getText(497));
                                GameCanvas.needsRepaint = true;
                                promptReady = false;
                                return;
                            }
                            betBeforeAction = currentBet;
                            // act may stop early by setting PokerPlayer.stopped. The game then
                            // pauses, and since resultPending stays false, act runs again on a
                            // later update.
                            seats[currentSeat].act();
                            if (PokerPlayer.stopped) {
                                PokerPlayer.stopped = false;
                                GameCanvas.wasPaused = true;
                                GameCanvas.pendingResume = true;
                                GameCanvas.needsRepaint = true;
                                return;
                            }
                            resultPending = true;
                            promptReady = true;
                            return;
                        }

                    default:
                        return;
                }
            }

            // Advice panel: once the side panel stops at either screen edge it is moved off the
            // left edge and slid in again. Keys 2 and 1 page the text, 131072 opens screen 2 and
            // 262144 returns to the table.
            case 1: {
                if (sprites[1].isMoving()) {
                    sprites[1].step();
                    GameCanvas.needsRepaint = true;
                    if (!sprites[1].isMoving()) {
                        if (sprites[1].x == GameCanvas.screenWidth || sprites[1].x == -sprites[1].marginX) {
                            sprites[1].x = -sprites[1].marginX;
                            sprites[1].start(0, sprites[1].y, spriteSpeeds[1]);
                        }
                    }
                    return;
                }
                if (InputBase.isKeyDown(2) != 0) {
                    TextPager.turnPage(0);
                    return;
                }
                if (InputBase.isKeyDown(1) != 0) {
                    TextPager.turnPage(1);
                    return;
                }
                if (InputBase.isKeyDown(131072) != 0) {
                    panelVisible = false;
                    setScreen(2);
                    return;
                }
                if (InputBase.isKeyDown(262144) != 0) {
                    InputBase.setSoftKey(135, 0);
                    panelVisible = false;
                    setScreen(0);
                    return;
                }
                return;
            }

            // Stats pages: keys 4 and 8 step through screens 2, 3 and 4 in opposite directions;
            // key 8 goes 2, 3, 4, 2.
            case 2: {
                if (InputBase.isKeyDown(4) != 0) {
                    setScreen(4);
                } else if (InputBase.isKeyDown(8) != 0) {
                    setScreen(3);
                }
                if (InputBase.isKeyDown(262144) != 0) {
                    panelVisible = false;
                    InputBase.setSoftKey(135, 0);
                    setScreen(0);
                    return;
                }
                return;
            }

            case 3: {
                if (oddsScrollable) {
                    if (InputBase.isKeyDown(1) != 0 && oddsPage != 0) {
                        oddsPage = 0;
                        GameCanvas.needsRepaint = true;
                    }
                    if (InputBase.isKeyDown(2) != 0 && oddsPage != 1) {
                        oddsPage = 1;
                        GameCanvas.needsRepaint = true;
                    }
                }
                if (InputBase.isKeyDown(4) != 0) {
                    setScreen(2);
                } else if (InputBase.isKeyDown(8) != 0) {
                    setScreen(4);
                }
                if (InputBase.isKeyDown(262144) != 0) {
                    InputBase.setSoftKey(135, 0);
                    panelVisible = false;
                    setScreen(0);
                    return;
                }
                return;
            }

            case 4: {
                updateSessionButtons();
                if (InputBase.isKeyDown(4) != 0) {
                    setScreen(3);
                } else if (InputBase.isKeyDown(8) != 0) {
                    setScreen(2);
                }
                if (InputBase.isKeyDown(262144) != 0) {
                    InputBase.setSoftKey(135, 0);
                    panelVisible = false;
                    setScreen(0);
                    return;
                }
                return;
            }

            // Mode 0 bust prompt: key 131072 restores the human's stack to startingChips and
            // resumes after the delay, and key 262144 leaves the table.
            case 5: {
                if (InputBase.isKeyDown(131072) != 0) {
                    panelVisible = false;
                    seats[humanSeat].chips = startingChips;
                    setScreen(0);
                    delayActive = true;
                    delayStart = System.currentTimeMillis();
                    return;
                }
                if (InputBase.isKeyDown(262144) != 0) {
                    panelVisible = false;
                    Table.goToState(0);
                    GameCanvas.setScreenState(3);
                    return;
                }
                return;
            }

            // End panel: either key ends the game. The score is passed on when ScoreSyncThread is
            // deployed and not a guest.
            case 6: {
                if (InputBase.isKeyDown(16) != 0 || InputBase.isKeyDown(131072) != 0) {
                    GameCanvas.settings[3] = 0;
                    Table.goToState(0);
                    GameCanvas.setScreenState(3);
                    if (ScoreSyncThread.deployed && !ScoreSyncThread.guest) {
                        if (ScoreSyncThread.mode == 8) {
                            ScoreSyncThread.pendingScore = careerScore;
                            Table.goToState(47);
                            return;
                        }
                        Table.goToState(56);
                        new ScoreSyncThread(30, null, null, careerScore).start();
                        return;
                    }
                }
                return;
            }

            case 7: { // hand results
                if (InputBase.isKeyDown(1) != 0) {
                    scrollOffset--;
                    if (scrollOffset < 0) scrollOffset = 0;
                    GameCanvas.needsRepaint = true;
                } else if (InputBase.isKeyDown(2) != 0) {
                    scrollOffset++;
                    // Keeps the last page full: scrollOffset never goes past seatCount -
                    // visibleRows.
                    if (scrollOffset + visibleRows > seatCount) {
                        scrollOffset = seatCount - visibleRows;
                    }
                    GameCanvas.needsRepaint = true;
                }
                // The first press switches from cards to winnings (resultsView 1 to 2); the second
                // moves on to the next hand or the end of the game.
                if (InputBase.isKeyDown(4096) != 0) {
                    GameCanvas.needsRepaint = true;
                    if (resultsView == 1) {
                        resultsView = 2;
                        return;
                    }
                    sprites[3].start(GameCanvas.screenWidth, sprites[3].y, spriteSpeeds[3]);
                    // Kick out busted players
                    if (gameMode == 0) {
                        // Mode 0 takes out only busted seats of playerType 1. Mode 1 marks every
                        // seat in or out by its chips.
                        for (int i = 0; i < 6; i++) {
                            if (seats[i].chips <= 0 && seats[i].playerType == 1) {
                                seats[i].status = -1;
                            }
                        }
                    } else {
                        for (int i = 0; i < 6; i++) {
                            seats[i].status = seats[i].chips > 0 ? 0 : -1;
                        }
                    }
                    // The pots have been paid, so the next hand starts collecting at level 0.
                    potLevel = 0;
                    if (seats[humanSeat].chips == 0) {
                        if (gameMode == 0) {
                            setScreen(5);
                        } else {
                            if (gameMode == 1) GameCanvas.settings[3] = 0;
                            winnings = 0;
                            // Busted at the final stage: the place is the number of seats still in
                            // plus one, and places 1..3 are paid. Example: two others left gives
                            // place 3 and payoutFor(2).
                            if (handStage == levelTable[stakeLevel][1]) {
                                finishPlace = countSeated() + 1;
                                if (finishPlace <= payoutRatios.length) {
                                    winnings = payoutFor(finishPlace - 1);
                                    careerScore += winnings;
                                }
                                // Only a score above the tenth entry is inserted, and the stored
                                // name is replaced when it differs.
                                if (careerScore > GameCanvas.playerScores[9]) {
                                    int index;
                                    if ((index = GameCanvas.insertScore(careerScore)) >= 0 &&
                                            GameCanvas.playerNames[index].compareTo(playerName) != 0) {
                                        GameCanvas.playerNames[index] = new String(playerName);
                                    }
                                    GameCanvas.saveData(false);
                                }
                            } else {
                                // Busted before the final stage: place = 6 * 3^(stages -
                                // handStage) - busted seats + 1. Example: 3 stages, stage 1, 4
                                // others in: 54 - 2 + 1 = 53.
                                finishPlace = 1;
                                for (int i = 1; i < levelTable[stakeLevel][1] - (handStage - 1); i++) finishPlace *= 3;
                                finishPlace *= 6;
                                finishPlace -= 6 - countSeated();
                                finishPlace++;
                                winnings = 0;
                            }
                            setScreen(6);
                        }
                    } else {
                        // Mode 0 ends when the human is the only seat left.
                        if (gameMode == 0 && countSeated() <= 1) {
                            InputBase.clearSoftKeys();
                            Table.goToState(0);
                            GameCanvas.setScreenState(3);
                        }
                        if (gameMode == 1) {
                            // At the final stage, the last seat standing takes place 1 and the top
                            // prize.
                            if (handStage == levelTable[stakeLevel][1]) {
                                if (countSeated() <= 1) {
                                    finishPlace = 1;
                                    winnings = payoutFor(0);
                                    careerScore += winnings;
                                    if (careerScore > GameCanvas.playerScores[9]) {
                                        int index;
                                        if ((index = GameCanvas.insertScore(careerScore)) >= 0 &&
                                                GameCanvas.playerNames[index].compareTo(playerName) != 0) {
                                            GameCanvas.playerNames[index] = new String(playerName);
                                        }
                                        GameCanvas.saveData(false);
                                    }
                                    setScreen(6);
                                } else {
                                    setScreen(0);
                                    delayActive = true;
                                    delayStart = System.currentTimeMillis();
                                }
                            } else if (countSeated() <= 2) {
                                // An earlier stage with two or fewer seats in starts the next
                                // stage: stack tripled, blinds back to level 0, busted seats
                                // refilled with new opponents, and a new hand at once. Example:
                                // 1000 chips become 3000 with a 60 big blind.
                                handStage++;
                                blindLevel = 0;
                                dealTimer = 60;
                                levelPanelShown = true;
                                startingChips *= 3;
                                handsLeft = 6;
                                bigBlind = startingChips * blindPercents[blindLevel] / 100;
                                for (int i = 0; i < 6; i++) {
                                    if (seats[i].status == -1) {
                                        System.out.println("Calling sitdown");
                                        dealSeat(i);
                                        System.out.println("End calling sitdown");
                                        // New opponents start with startingChips / 2 up to
                                        // startingChips - 1 chips. Example: startingChips 3000
                                        // gives 1500..2999.
                                        seats[i].chips = (startingChips >> 1) + Math.abs(GameCanvas.random.nextInt() % (startingChips >> 1));
                                    }
                                }
                                dealerSeat = Math.abs(GameCanvas.random.nextInt() % 6);
                                setScreen(0);
                                enterPhase(0);
                            } else {
                                setScreen(0);
                                delayActive = true;
                                delayStart = System.currentTimeMillis();
                            }
                        } else {
                            // Mode 0 with others left returns to the table, where the delay enters
                            // step 0 through nextPhase.
                            if (countSeated() > 1) {
                                setScreen(0);
                            }
                            delayActive = true;
                            delayStart = System.currentTimeMillis();
                        }
                    }
                    if (SoundPlayer.enabled && GameCanvas.soundPlayer != null) {
                        GameCanvas.soundPlayer.stopSound();
                        GameCanvas.soundPosition = -1;
                        GameCanvas.soundPlayer.playLooped(-1);
                    }
                }
                return;
            }

            default:
                return;
        }
    }

    // ---- Human turn ----
    private static boolean humanTurn() {
        // Reads the human's keys for one update and returns true only once an action was
        // committed. Key 131072, outside raise entry, opens the advice screen after the stats are
        // computed.
        if (InputBase.isKeyDown(131072) != 0 && !raiseMode || adviceRetry) {
            adviceRetry = false;
            updateHumanStats();
            if (PokerPlayer.stopped) {
                PokerPlayer.stopped = false;
                adviceRetry = true;
                GameCanvas.wasPaused = true;
                GameCanvas.pendingResume = true;
                GameCanvas.needsRepaint = true;
                return false;
            }
            setScreen(1);
            return false;
        }
        if (raiseMode) {
            if (runBetInput()) return true;
        } else {
            // Input waits until the table has scrolled to the position where the action panel
            // shows.
            if (sprites[0].x != screenWidth) return false;
            if (InputBase.isKeyDown(1) != 0) {
                // Up moves through the shown rows. When the stack cannot cover the call there is
                // no raise row, so going up from check or call wraps to fold. Otherwise row -1
                // wraps to fold when something is owed and to check when not. Example: nothing
                // owed, up from row 0 gives row 1.
                selectedAction--;
                if (selectedAction <= 0 && seats[humanSeat].chips <= currentBet - seats[humanSeat].bet) {
                    selectedAction = 2;
                } else if (selectedAction < 0) {
                    selectedAction = currentBet - seats[humanSeat].bet > 0 ? 2 : 1;
                }
                GameCanvas.needsRepaint = true;
            }
            if (InputBase.isKeyDown(2) != 0) {
                // Down wraps after the last shown row back to raise, or to call when there is no
                // raise row. With nothing owed there is no fold row, so row 2 becomes 0.
                selectedAction++;
                if (currentBet - seats[humanSeat].bet < 0 && selectedAction > 1 || selectedAction > 2) {
                    selectedAction = seats[humanSeat].chips <= currentBet - seats[humanSeat].bet ? 1 : 0;
                } else if (currentBet - seats[humanSeat].bet == 0 && selectedAction == 2) {
                    selectedAction = 0;
                }
                GameCanvas.needsRepaint = true;
            }
            if (InputBase.isKeyDown(16) != 0) {
                boolean result = false;
                switch (selectedAction) {
                    case 0: // raise
                        // The opening raise is bigBlind, or less when the stack left after calling
                        // cannot cover it. Example: 500 chips and 40 to call give 20 when bigBlind
                        // is 20; 30 chips and 20 to call give 10.
                        betAmount = seats[humanSeat].chips < bigBlind ? seats[humanSeat].chips :
                                (seats[humanSeat].chips - (currentBet - seats[humanSeat].bet) < bigBlind ?
                                        seats[humanSeat].chips - (currentBet - seats[humanSeat].bet) : bigBlind);
                        // Raise entry starts at the units digit.
                        raiseMode = true;
                        betDigit = 0;
                        betUnit = 1;
                        InputBase.clearSoftKeys();
                        InputBase.setSoftKey(138, 0);
                        InputBase.setSoftKey(134, 1);
                        break;
                    case 1: // check/call
                        betSeat(0);
                        updateTraits();
                        result = true;
                        break;
                    case 2: // fold
                        // Folding when nothing is owed is refused, and advice text 132 is shown
                        // instead.
                        if (currentBet - seats[humanSeat].bet == 0) {
                            seats[humanSeat].adviceId = 132;
                            setScreen(1);
                        } else {
                            foldSeat();
                            updateTraits();
                            // With settings[16] set, the rest of the hand is played out at
                            // once and the results are shown.
                            if (GameCanvas.settings[16] == 1) {
                                playOutHand();
                                setScreen(7);
                                sprites[3].start(GameCanvas.screenWidth, sprites[3].y, spriteSpeeds[3]);
                            } else {
                                result = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.needsRepaint = true;
                return result;
            }
        }
        return false;
    }

    // ---- Drawing ----
    public static void paint(Graphics graphics) {
        // Draws the pause overlay when paused, and nothing until setup and the background are
        // ready. Otherwise it draws the current screen, then any text panel on top.
        if (GameCanvas.wasPaused) {
            GameCanvas.drawBackground(graphics);
            Table.drawOverlay(graphics);
            return;
        }
        if (!sceneReady) return;
        if (!GameCanvas.backgroundDrawn) return;

        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (screenState) {
            case 0: // table
                drawTable(graphics);
                drawIcon(graphics, 7);
                // The action buttons show only on the human's turn after the deal, with the action
                // panel at least partly on screen, no action pending, the human not all-in and
                // canAct set.
                if (raiseMode) {
                    drawBetSlider(graphics);
                } else if (sprites[3].x < GameCanvas.screenWidth && phase >= 4 &&
                        !dealing && currentSeat == humanSeat && !resultPending &&
                        seats[humanSeat].status != 2 && canAct) {
                    drawActionButtons(graphics);
                }
                if (levelPanelShown) drawLevelPanel(graphics);
                break;

            case 1:
                drawTable(graphics);
                fillTiles(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawIcon(graphics, 7);
                break;

            case 2:
                GameCanvas.drawBackground(graphics);
                drawSessionStats(graphics);
                break;

            case 3:
                GameCanvas.drawBackground(graphics);
                drawSummary(graphics);
                break;

            case 4:
                GameCanvas.drawBackground(graphics);
                drawProfile(graphics);
                break;

            case 5:
                GameCanvas.drawBackground(graphics);
                break;

            case 6:
                drawTable(graphics);
                fillTiles(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawEndPanel(graphics);
                break;

            case 7: // hand results
                drawTable(graphics);
                fillTiles(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawPlayerInfo(graphics);
                break;

            default:
                break;
        }

        if (overlayVisible) drawIcon(graphics, 7);
        if (panelVisible) {
            Table.drawPanel(graphics, 4, TextPager.originY - 4, GameCanvas.screenWidth - 8,
                    TextPager.areaHeight + 8 - 6);
            TextPager.paintPage(graphics);
            Table.drawPanelEdge(graphics, 4, TextPager.originY - 4, GameCanvas.screenWidth - 8,
                    TextPager.areaHeight + 8 - 6);
        }
    }

    /**
     * Draws the felt, each seated seat's pieces shifted by sprites[0].x, the board, the main pot,
     * the human's hole cards and the status line.
     */
    private static void drawTable(Graphics graphics) {
        int tile;
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (TextPager.images[34] != null) {
            // Image 34 holds six tile frames side by side. Inner cells use frame 1, the first row
            // adds 3 frames, and the edge column on the side the table is scrolled toward uses the
            // frame one before or one after.
            tile = TextPager.images[34].getWidth() / 6;
            for (int baseX = 0; baseX < GameCanvas.screenWidth; baseX += tile) {
                for (int baseY = 16; baseY < GameCanvas.screenHeight; baseY += tile) {
                    int frame = tile;
                    if (baseY == 16) frame += 3 * tile;
                    if (sprites[0].x == 0 && baseX == 0) {
                        frame -= tile;
                    } else if (sprites[0].x == screenWidth &&
                            baseX >= GameCanvas.screenWidth - tile) {
                        frame += tile;
                    }
                    TextPager.drawClipped(graphics, TextPager.images[34], baseX, baseY,
                            tile, tile, frame, 0);
                }
            }
        }
        if (TextPager.images[33] != null) {
            int dx = positions[60] - sprites[0].x;
            short dy = positions[61];
            graphics.drawImage(TextPager.images[33], dx, dy, 20);
        }
        for (int i = 0; i < seats.length; i++) {
            // Seats out of the game or not yet introduced are not drawn.
            if (seats[i].status != -1 && !seats[i].waitingToSit) {
                // A card back is drawn for each seat that holds cards and has not folded.
                if (seats[i].holeCards[1] != 0 && seats[i].status != 1) {
                    int bx = positions[i * 10 + 4] - sprites[0].x;
                    short by = positions[i * 10 + 5];
                    graphics.drawImage(TextPager.images[12], bx, by, 20);
                }
                drawSeatLabel(graphics, i);
                if (GameCanvas.settings[10] == 1) drawSeatDetail(graphics, i);
                // Shows face-up cards for live seats when settings[15] is 1 and the human holds
                // cards. Seats of playerType 0 show them only while the human's first card is
                // empty.
                if (seats[i].status != -1 && seats[i].status != 1 &&
                        (seats[i].playerType != 0 || seats[humanSeat].holeCards[0] == 0) &&
                        GameCanvas.settings[15] == 1 && seats[humanSeat].holeCards[1] != 0) {
                    int cx = positions[i * 10 + 8] - sprites[0].x;
                    short cy = positions[i * 10 + 9];
                    drawCard(graphics, cx, cy, seats[i].holeCards[0]);
                    drawCard(graphics, cx + 11, cy, seats[i].holeCards[1]);
                }
                // The dealer button is centered on the seat's name-box anchor.
                if (i == dealerSeat) {
                    int dx = positions[i * 10 + 2] - sprites[0].x;
                    short dy = positions[i * 10 + 3];
                    graphics.drawImage(TextPager.images[13],
                            dx - (TextPager.images[13].getWidth() >> 1),
                            dy - (TextPager.images[13].getHeight() >> 1), 20);
                }
                if (seats[i].bet > 0) {
                    textBuffer.setLength(0);
                    TextPager.appendMoney(textBuffer, seats[i].bet);
                    int bx = positions[i * 10 + 6] - sprites[0].x;
                    short by = positions[i * 10 + 7];
                    GameCanvas.font.drawBuffer(graphics, bx, by, textBuffer);
                }
            }
        }
        int shown = 0;
        for (int i = 0; i < boardCards.length; i++) if (boardCards[i] != 0) shown++;
        // Board x slides with the table: right-aligned with a 4-pixel margin at scroll 0, and at x
        // 4 when fully scrolled. Example: width 176 and 3 cards give 139 at scroll 0, 72 at scroll
        // 88 and 4 at scroll 176.
        int boardX = sprites[0].x * (4 - (GameCanvas.screenWidth - (11 * shown + 4))) /
                screenWidth + (GameCanvas.screenWidth - (11 * shown + 4));
        short boardY = positions[63];
        for (int i = 0; i < boardCards.length; i++) {
            if (boardCards[i] != 0) {
                drawCard(graphics, boardX + 11 * i, boardY, boardCards[i]);
                if (boardTimers[i] > 0) {
                    Table.drawBadge(graphics, boardX + 11 * i, boardY, 11, 14, boardTimers[i]);
                }
            }
        }
        if (potShares[0] > 0) {
            textBuffer.setLength(0);
            textBuffer.append(GameCanvas.font.getText(396));
            TextPager.appendMoney(textBuffer, potShares[0]);
            int potWidth = GameCanvas.font.measureWidth(textBuffer);
            int potX = sprites[0].x * (4 - (GameCanvas.screenWidth - (potWidth + 4))) /
                    screenWidth + (GameCanvas.screenWidth - (potWidth + 4));
            GameCanvas.font.drawBuffer(graphics, potX, boardY - GameCanvas.font.lineHeight, textBuffer);
        }
        if (seats[humanSeat].holeCards[1] != 0) drawHoleCards(graphics);

        int barWidth;
        // A message too wide for one line gets a two-line backing band. The text may use two
        // lines, and the limit goes back to one afterwards.
        if ((barWidth = GameCanvas.currentFont.measureWidth(messageBuffer)) >
                GameCanvas.screenWidth - 8) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.currentFont.lineHeight << 1);
        }
        BitmapFont.visibleLines = 2;
        GameCanvas.currentFont.drawBufferAt(graphics, 4, 0, GameCanvas.screenWidth - 8, messageBuffer, 0);
        BitmapFont.visibleLines = 1;
    }

    /**
     * Draws the seat's label image at position pair 0. With showStyles, the seat's style number is
     * drawn at the image center.
     */
    private static void drawSeatLabel(Graphics graphics, int seat) {
        int x = positions[seat * 10 + 0] - sprites[0].x;
        short y = positions[seat * 10 + 1];
        graphics.drawImage(TextPager.images[seatImageIds[seat]], x, y, 20);
        if (showStyles) {
            textBuffer.setLength(0);
            textBuffer.append(seats[seat].style);
            GameCanvas.font.drawBuffer(graphics, x + (TextPager.images[seatImageIds[seat]].getWidth() >> 1),
                    y + (TextPager.images[seatImageIds[seat]].getHeight() >> 1), textBuffer);
        }
    }

    /**
     * Name box with a chip bar under it. Frame image 23 marks the current seat, 22 a folded seat
     * and 21 the others, and nothing is drawn when the box is fully off screen.
     */
    private static void drawSeatDetail(Graphics graphics, int seat) {
        int frame = seat == currentSeat ? 23 : 21;
        int imageId = seats[seat].status == 1 ? 22 : frame;
        int x = positions[seat * 10 + 2] - sprites[0].x;
        short y = positions[seat * 10 + 3];
        int width = TextPager.images[imageId].getWidth();
        int height = TextPager.images[imageId].getHeight();
        if (x >= GameCanvas.screenWidth || x + width <= 0) return;
        textBuffer.setLength(0);
        if (seats[seat].name == null) {
            textBuffer.append("PAT SAMPLE");
        } else {
            // The name is cut to fit 8 pixels narrower than the frame.
            appendTruncated(textBuffer, seats[seat].name, width - 8, GameCanvas.currentFont);
        }
        int nameWidth = GameCanvas.currentFont.measureWidth(textBuffer);
        graphics.drawImage(TextPager.images[imageId], x, y, 20);
        GameCanvas.currentFont.drawBuffer(graphics, x + (width - nameWidth >> 1),
                y + (height - GameCanvas.currentFont.lineHeight >> 1), textBuffer);
        x += 4;
        int barY = y + height;
        textBuffer.setLength(0);
        TextPager.appendMoney(textBuffer, seats[seat].chips);
        int chipWidth = GameCanvas.font.measureWidth(textBuffer);
        // The chip bar stretches to the text: a 4-pixel left cap, one 1-pixel column taken from a
        // quarter of the way in and repeated once per text pixel, then the last 4 pixels as the
        // right cap.
        int barTileWidth = TextPager.images[20].getWidth();
        int barTileHeight = TextPager.images[20].getHeight();
        TextPager.drawClipped(graphics, TextPager.images[20], x, barY, 4, barTileHeight, 0, 0);
        for (int barX = x + 4, i = 0; i < chipWidth; i++, barX++) {
            TextPager.drawClipped(graphics, TextPager.images[20], barX, barY, 1, barTileHeight,
                    barTileWidth >> 2, 0);
        }
        TextPager.drawClipped(graphics, TextPager.images[20], x + 4 + chipWidth, barY, 4, barTileHeight,
                barTileWidth - 4, 0);
        GameCanvas.font.drawBuffer(graphics, x + 4, barY + (barTileHeight - GameCanvas.font.lineHeight >> 1), textBuffer);
    }

    /**
     * Edits betAmount one decimal digit at a time, where betUnit is 10^betDigit. Digits do not
     * carry: with betUnit 10, 120 goes to 130, but 190 stays at 190. Key 1 raises the digit up to
     * the stack minus the call. Key 2 lowers it to no less than bigBlind, or what remains after
     * calling when that is smaller.
     */
    private static boolean runBetInput() {
        if (InputBase.isKeyDown(1) != 0) {
            if (betAmount / betUnit % 10 < 9) betAmount += betUnit;
            if (betAmount > seats[currentSeat].chips - (currentBet - seats[humanSeat].bet)) {
                betAmount = seats[currentSeat].chips - (currentBet - seats[humanSeat].bet);
            }
            GameCanvas.needsRepaint = true;
        } else if (InputBase.isKeyDown(2) != 0) {
            int minAmount = seats[humanSeat].chips - (currentBet - seats[humanSeat].bet) < bigBlind ?
                    seats[humanSeat].chips - (currentBet - seats[humanSeat].bet) : bigBlind;
            if (betAmount / betUnit % 10 > 0) betAmount -= betUnit;
            if (betAmount < minAmount) betAmount = minAmount;
            if (betAmount > seats[currentSeat].chips) betAmount = seats[currentSeat].chips;
            GameCanvas.needsRepaint = true;
        } else if (InputBase.isKeyDown(4) != 0) {
            // Moving left past the largest digit the stack can reach sets the amount to the most
            // allowed instead.
            if (betUnit * 10 <= seats[currentSeat].chips) {
                betDigit++;
                betUnit *= 10;
            } else {
                betAmount = seats[currentSeat].chips - (currentBet - seats[humanSeat].bet);
            }
            GameCanvas.needsRepaint = true;
        } else if (InputBase.isKeyDown(8) != 0) {
            if (betDigit > 0) {
                betDigit--;
                betUnit /= 10;
            } else {
                // At the units digit, key 8 resets the amount to bigBlind, or the whole stack when
                // that is smaller.
                betAmount = bigBlind > seats[currentSeat].chips ? seats[currentSeat].chips : bigBlind;
            }
            GameCanvas.needsRepaint = true;
        } else if (InputBase.isKeyDown(262144) != 0) {
            // Cancel leaves raise entry without acting.
            InputBase.clearSoftKeys();
            InputBase.setSoftKey(135, 0);
            InputBase.setSoftKey(137, 1);
            betAmount = 0;
            GameCanvas.needsRepaint = true;
            raiseMode = false;
        } else if (InputBase.isKeyDown(16) != 0 || InputBase.isKeyDown(131072) != 0) {
            InputBase.clearSoftKeys();
            InputBase.setSoftKey(137, 1);
            // Confirm bets betAmount above the call, and betSeat turns a shortfall into an all-in.
            betSeat(betAmount);
            if (betAmount > 0) focusSeat = currentSeat;
            updateTraits();
            betAmount = 0;
            raiseMode = false;
            return true;
        }
        return false;
    }

    /**
     * Draws the raise amount in as many digit cells as the human's stack has digits, zero-padded,
     * with the edited digit highlighted. Arrows show where keys 1 or 2 can still change that
     * digit. Example: 1500 chips and betAmount 40 show 0 0 4 0.
     */
    private static void drawBetSlider(Graphics graphics) {
        int sx = sprites[3].x;
        int sy = sprites[3].y;
        int width = TextPager.images[21].getWidth();
        int height = TextPager.images[21].getHeight();
        numberBuffer.setLength(0);
        numberBuffer.append(seats[humanSeat].chips);
        int length = numberBuffer.length();
        int digitWidth = TextPager.images[20].getWidth() / length;
        // The cells share the panel width after a margin on each side; the margin is image 20's
        // width divided by the digit count.
        int cellWidth = (width - (digitWidth << 1)) / length;
        numberBuffer.setLength(0);
        numberBuffer.append(betAmount);
        graphics.drawImage(TextPager.images[21], sx, sy, 20);
        for (int i = 0; i < length; i++) {
            textBuffer.setLength(0);
            if (length - i > numberBuffer.length()) {
                textBuffer.append('0');
            } else {
                textBuffer.append(numberBuffer.charAt(i - (length - numberBuffer.length())));
            }
            if (betDigit == length - i - 1) {
                graphics.setColor(16711680);
                graphics.fillRect(digitWidth + sx + (cellWidth >> 2),
                        sy + (height - GameCanvas.font.lineHeight >> 1),
                        (cellWidth >> 1) + 1, GameCanvas.font.lineHeight);
                int digit = betAmount / betUnit % 10;
                if (betAmount != seats[currentSeat].chips - (currentBet - seats[humanSeat].bet) && digit < 9) {
                    int arrowWidth = TextPager.images[5].getWidth();
                    graphics.drawImage(TextPager.images[5], digitWidth + sx + (cellWidth - arrowWidth >> 1),
                            sy - TextPager.images[5].getHeight(), 20);
                }
                int minAmount = seats[humanSeat].chips - (currentBet - seats[humanSeat].bet) < bigBlind ?
                        seats[humanSeat].chips - (currentBet - seats[humanSeat].bet) : bigBlind;
                if (betAmount != minAmount && digit > 0) {
                    int arrowWidth = TextPager.images[4].getWidth();
                    graphics.drawImage(TextPager.images[4], digitWidth + sx + (cellWidth - arrowWidth >> 1),
                            sy + height, 20);
                }
            }
            int glyphWidth = GameCanvas.font.measureWidth(textBuffer);
            GameCanvas.font.drawBuffer(graphics, digitWidth + sx + (cellWidth - glyphWidth >> 1),
                    sy + (height - GameCanvas.font.lineHeight >> 1), textBuffer);
            sx += cellWidth;
        }
    }

    /**
     * Rows: raise only when the stack covers more than the call, then check/call, then fold only
     * when something is owed. These are the rows humanTurn steps through, and selectedAction picks
     * the highlighted one.
     */
    private static void drawActionButtons(Graphics graphics) {
        int toCall = currentBet - seats[humanSeat].bet;
        messageBuffer.setLength(0);
        if (toCall > 0) {
            messageBuffer.append(GameCanvas.font.getText(91));
            messageBuffer.append(' ');
            TextPager.appendMoney(messageBuffer, toCall);
            GameCanvas.needsRepaint = true;
        }
        int width = TextPager.images[21].getWidth();
        int height = TextPager.images[21].getHeight();
        int x = sprites[3].x;
        int y = sprites[3].y;
        if (currentBet - seats[humanSeat].bet < seats[humanSeat].chips) {
            // Label 472 when nothing is owed after the flop, the same case in which an opening
            // raise gets message 479; 83 otherwise.
            int labelId = (currentBet - seats[humanSeat].bet <= 0 && phase >= 5) ? 472 : 83;
            int labelWidth = GameCanvas.font.getTextWidth(labelId);
            int frame = selectedAction == 0 ? 23 : 21;
            graphics.drawImage(TextPager.images[frame], x, y, 20);
            GameCanvas.font.drawText(graphics, x + (width - labelWidth >> 1),
                    y + (height - GameCanvas.font.lineHeight >> 1), labelId);
            y += height;
        }
        // The second row reads 82 when a call fits in the stack, 481 when calling takes all of it,
        // and 81 when nothing is owed.
        int labelId2 = currentBet - seats[humanSeat].bet > 0 ?
                (currentBet - seats[humanSeat].bet < seats[humanSeat].chips ? 82 : 481) : 81;
        int labelWidth2 = GameCanvas.font.getTextWidth(labelId2);
        int frame2 = selectedAction == 1 ? 23 : 21;
        graphics.drawImage(TextPager.images[frame2], x, y, 20);
        GameCanvas.font.drawText(graphics, x + (width - labelWidth2 >> 1),
                y + (height - GameCanvas.font.lineHeight >> 1), labelId2);
        int y2 = y + height;
        if (currentBet - seats[humanSeat].bet > 0) {
            int foldWidth = GameCanvas.font.getTextWidth(84);
            int frame3 = selectedAction == 2 ? 23 : 21;
            graphics.drawImage(TextPager.images[frame3], x, y2, 20);
            GameCanvas.font.drawText(graphics, x + (width - foldWidth >> 1),
                    y2 + (height - GameCanvas.font.lineHeight >> 1), 84);
        }
    }

    /**
     * Draws a face-up card 11 by 14 pixels. Two offset rectangles give clipped corners, the rank
     * glyph comes from strip 19 for suits 2 and 3 and from strip 18 otherwise, and the suit image
     * sits in the lower right. Card 0 draws image 30 when it is loaded.
     */
    private static void drawCard(Graphics graphics, int x, int y, byte card) {
        if (card == 0) {
            if (TextPager.images[30] != null) graphics.drawImage(TextPager.images[30], x, y, 20);
            return;
        }
        int suit = highNibble(card);
        int rankIndex = lowNibble(card) - 1;
        Image cardImage = TextPager.images[18];
        Image suitImage = TextPager.images[suitImageIds[suit - 1]];
        if (suit == 3 || suit == 2) cardImage = TextPager.images[19];
        int srcX = rankIndex * rankGlyphWidth;
        graphics.setColor(0);
        graphics.drawRect(x + 1, y, 9, 14);
        graphics.drawRect(x, y + 1, 11, 12);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, 9, 12);
        TextPager.drawClipped(graphics, cardImage, x + 2, y + 2, rankGlyphWidth, rankGlyphHeight, srcX, 0);
        graphics.drawImage(suitImage, x + 11 - suitImage.getWidth() - 1, y + 14 - suitImage.getHeight() - 1, 20);
    }

    // ---- Screen management ----
    public static void setScreen(int screen) {
        screenState = screen;
        GameCanvas.needsRepaint = true;
        switch (screenState) {
            case 0: // table
                // Coming back to the table slides the side panel off toward its nearer edge.
                if (sceneReady) slidePanel(1);
                InputBase.clearSoftKeys();
                if (levelPanelShown && TextPager.stackTop < 0 && gameMode != 0) {
                    InputBase.setSoftKey(138, 0);
                    InputBase.setSoftKey(137, 1);
                } else if (TextPager.stackTop < 0) {
                    if (GameCanvas.demoMode) return;
                    InputBase.setSoftKey(137, 1);
                    if (currentSeat == humanSeat && phase >= 4 && !dealing &&
                            phase != 8 && seats[humanSeat].owesTurn && canAct) {
                        InputBase.setSoftKey(135, 0);
                    }
                }
                break;

            case 1:
                GameCanvas.hidden = false;
                // The side panel slides in from the left when it is off screen.
                if (sprites[1].isOffscreen() && sprites[1].isOffscreen()) {
                    sprites[1].x = -sprites[1].marginX;
                    sprites[1].start(0, sprites[1].y, spriteSpeeds[1]);
                }
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(136, 0);
                InputBase.setSoftKey(134, 1);
                panelTextId = seats[humanSeat].adviceId;
                panelX = 2;
                panelY = sprites[1].y + sprites[1].marginY + (GameCanvas.font.lineHeight << 1);
                panelWidth = GameCanvas.screenWidth - 16;
                panelHeight = GameCanvas.font.lineHeight * 6;
                panelX = 8;
                panelY = panelY - 2 - 6;
                TextPager.startPaging(panelX, panelY, panelWidth, panelHeight,
                        panelTextId, GameCanvas.font);
                panelVisible = true;
                // updateFrame grows the panel from 0 toward this height.
                Table.targetHeight = TextPager.areaHeight + 8;
                Table.animHeight = 0;
                break;

            case 3: {
                oddsPage = 0;
                // The odds page splits when nine rows plus five more lines do not fit in the
                // screen height less 24 pixels and two lines.
                oddsScrollable = GameCanvas.screenHeight - 24 - (GameCanvas.font.lineHeight << 1)
                        < (handNameIds.length + 5) * GameCanvas.font.lineHeight;
            }
            case 2:
                handNameOffset = 0;
                if (seats[humanSeat].holeCards[0] != 0) updateHumanStats();
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(134, 1);
                break;

            case 4: {
                profilePage = 0;
                // The profile is one page when nine rows of 1.25 line heights fit under the
                // 24-pixel header.
                int listHeight = 24 + 9 * ((GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight);
                profileScrollable = GameCanvas.screenHeight < listHeight;
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(134, 1);
                break;
            }

            case 5:
                panelTextId = 184;
                panelX = 2;
                panelHeight = GameCanvas.font.lineHeight * 4;
                panelY = GameCanvas.screenHeight - panelHeight >> 1;
                panelWidth = GameCanvas.screenWidth - 4;
                TextPager.startPaging(panelX, panelY, panelWidth, panelHeight, panelTextId, GameCanvas.font);
                panelVisible = true;
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(138, 0);
                InputBase.setSoftKey(140, 1);
                break;

            case 6:
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(138, 0);
                break;

            case 7: { // hand results
                scrollOffset = 0;
                handNameOffset = 0;
                seatCount = 0;
                topStrength = -1;
                resultsView = 1;
                // Results layout: rows three lines plus 3 pixels tall (at least 17), showing one
                // row fewer than fit. Example: screen 208 and line height 10 give (188 - 25 - 8) /
                // 33 = 4, so 3 rows.
                listBottom = GameCanvas.screenHeight - (GameCanvas.font.lineHeight << 1);
                listTop = 12 + GameCanvas.currentFont.lineHeight + 3;
                rowHeight = GameCanvas.font.lineHeight * 3 + 3;
                if (rowHeight < 17) rowHeight = 17;
                visibleRows = (listBottom - listTop - 8) / rowHeight;
                visibleRows--;
                for (int i = 0; i < seats.length; i++) {
                    if (seats[i].status == 0 || seats[i].status == 2) {
                        seatCount++;
                        if (seats[i].handStrength > topStrength) topStrength = seats[i].handStrength;
                    }
                }
                InputBase.clearSoftKeys();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Recomputes the human's figures once per phase, since enterPhase sets statsStale. If the
     * work sets PokerPlayer.stopped, statsStale is set again so it continues on a later frame.
     */
    private static void updateHumanStats() {
        // Preflop work goes through decidePreflop, and only the post-flop path can leave the stats
        // stale.
        PokerPlayer.stopped = false;
        if (!statsStale) return;
        statsStale = false;
        if (boardCards[0] == 0) {
            seats[humanSeat].decidePreflop();
            return;
        }
        seats[humanSeat].decidePostflop();
        if (PokerPlayer.stopped) {
            statsStale = true;
        }
    }

    /**
     * Results list: walks seats clockwise from focusSeat, skips the first scrollOffset live seats,
     * and stops after visibleRows live rows or a full lap. Each row shows the name, either the
     * five cards or the chips won, and the hand name, clipped to the growing panel height.
     */
    private static void drawPlayerInfo(Graphics graphics) {
        int y = 12;
        int liveCount = countLive();
        int seatIndex = focusSeat;
        int best = 0;
        int rows = seatCount;
        // The 99 marker is replaced in focusSeat itself by the seat after the button.
        if (focusSeat == 99) {
            focusSeat = dealerSeat == 5 ? 0 : dealerSeat + 1;
            seatIndex = focusSeat;
        }
        if (rows > visibleRows) rows = visibleRows;
        Table.targetHeight = listTop + rowHeight * rows;
        Table.targetHeight += TextPager.images[4].getHeight();
        Table.drawPanel(graphics, 4, 12, GameCanvas.screenWidth - 8, Table.animHeight);
        Table.drawPanelEdge(graphics, 4, 12, GameCanvas.screenWidth - 8, Table.animHeight);
        if (Table.animHeight > 12 + listTop) {
            int titleWidth = GameCanvas.currentFont.getTextWidth(180);
            GameCanvas.currentFont.drawText(graphics, GameCanvas.screenWidth - titleWidth >> 1, 12, 180);
            y = 12 + (GameCanvas.currentFont.lineHeight + 3);
            graphics.setColor(16711303);
            graphics.fillRect(4, y, GameCanvas.screenWidth - 8, 1);
            y += 3;
        }
        int counted = 0;
        do {
            // best is the highest strength among the seats walked so far, so a row counts as
            // beaten only against rows before it in this walk.
            if (seats[seatIndex].handStrength > best) best = seats[seatIndex].handStrength;
            PokerPlayer seat = seats[seatIndex];
            if (seat.status == 0 || seat.status == 2) {
                if (counted < scrollOffset) {
                    seatIndex = seatIndex == 5 ? 0 : seatIndex + 1;
                    counted++;
                    continue;
                }
                counted++;
                // Rows at the top strength are highlighted.
                if (seat.handStrength >= topStrength && y <= Table.animHeight) {
                    graphics.setColor(16711680);
                    graphics.fillRect(4, y, GameCanvas.screenWidth - 8, rowHeight);
                }
                textBuffer.setLength(0);
                appendShortName(textBuffer, seats[seatIndex].name);
                if (y + GameCanvas.font.lineHeight <= Table.animHeight) {
                    GameCanvas.font.drawBuffer(graphics, 4, y, textBuffer);
                }
                int cardX = 4 + (GameCanvas.screenWidth - 8) - 55;
                // a seat that lost this hand and took part in no side pot
                boolean beaten = seats[seatIndex].handStrength < best && !wonContestedPot[seatIndex];
                if (liveCount > 1) {
                    if (beaten && y + GameCanvas.font.lineHeight <= Table.animHeight) {
                        GameCanvas.currentFont.drawText(graphics, 4, y + GameCanvas.font.lineHeight, 467);
                    }
                    if (resultsView == 1) {
                        // Board cards are drawn 2 pixels lower than the seat's own hole cards,
                        // which stand raised. A beaten seat's cards are drawn empty.
                        for (int i = 0; i < 5; i++) {
                            if (y <= Table.animHeight) {
                                if (seat.bestCards[i] != seat.holeCards[0] && seat.bestCards[i] != seat.holeCards[1]) {
                                    if (beaten) {
                                        drawCard(graphics, cardX, y + 2, (byte) 0);
                                    } else {
                                        drawCard(graphics, cardX, y + 2, seat.bestCards[i]);
                                    }
                                } else if (beaten) {
                                    drawCard(graphics, cardX, y + 2, (byte) 0);
                                } else {
                                    drawCard(graphics, cardX, y, seat.bestCards[i]);
                                }
                            }
                            cardX += 11;
                        }
                    } else if (handWins[seatIndex] > 0) {
                        textBuffer.setLength(0);
                        textBuffer.append('+');
                        textBuffer.append(' ');
                        TextPager.appendMoney(textBuffer, handWins[seatIndex]);
                        int winWidth = GameCanvas.currentFont.measureWidth(textBuffer);
                        GameCanvas.currentFont.drawBuffer(graphics, GameCanvas.screenWidth - winWidth - 8, y + 2, textBuffer);
                    }
                    if (!beaten && y + (rowHeight >> 1) < Table.animHeight) {
                        // handStrength / 100000000 is the hand category 0..8, which indexes the 9
                        // entries of handNameIds.
                        int nameIndex = (seat.handStrength / 100000000 + handNameOffset) % handNameIds.length;
                        BitmapFont.visibleLines = 2;
                        int textWidth = 4 + (GameCanvas.screenWidth - 8) - 55 - 4;
                        if (resultsView == 1) {
                            GameCanvas.font.drawTextAt(graphics, 4, y + GameCanvas.font.lineHeight, textWidth,
                                    handNameIds[nameIndex], 0);
                        }
                        BitmapFont.visibleLines = 1;
                    }
                    y += rowHeight;
                } else if (resultsView == 1) {
                    if (Table.animHeight >= Table.targetHeight) {
                        GameCanvas.currentFont.drawText(graphics, 4, y + GameCanvas.font.lineHeight, 466);
                    }
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append('+');
                    textBuffer.append(' ');
                    TextPager.appendMoney(textBuffer, handWins[seatIndex]);
                    int winWidth = GameCanvas.currentFont.measureWidth(textBuffer);
                    GameCanvas.currentFont.drawBuffer(graphics, GameCanvas.screenWidth - winWidth - 8, y + 2, textBuffer);
                }
            }
            seatIndex = seatIndex == 5 ? 0 : seatIndex + 1;
        } while (seatIndex != focusSeat && counted - scrollOffset < visibleRows);
        // Arrows show when rows are hidden above or below.
        if (scrollOffset > 0) {
            graphics.drawImage(TextPager.images[5], 8, Table.animHeight, 20);
        }
        if (scrollOffset + visibleRows < seatCount) {
            graphics.drawImage(TextPager.images[4], GameCanvas.screenWidth - 16, Table.animHeight, 20);
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(2111124);
        graphics.fillRect(0, listBottom, GameCanvas.screenWidth, GameCanvas.font.lineHeight);
        int footerWidth = GameCanvas.font.getTextWidth(185);
        GameCanvas.font.drawText(graphics, GameCanvas.screenWidth - footerWidth >> 1, listBottom, 185);
    }

    /**
     * On the human's turn it sets soft key 135 and plays sound 1. It then scrolls the table: to
     * the far position when the seat's label would cross the right edge, sliding the action panel
     * in on the human's turn after the blinds; otherwise back to 0.
     */
    public static void dealSeatView(int seat) {
        if (TextPager.stackTop < 0 && currentSeat == humanSeat && phase >= 4 &&
                !dealing && phase != 8 && seats[humanSeat].owesTurn && canAct) {
            InputBase.setSoftKey(135, 0);
            if (SoundPlayer.enabled) {
                GameCanvas.soundPosition = 1;
                GameCanvas.soundPlayer.playLooped(1);
            }
        }
        if (positions == null) return;
        if (positions[seat * 10 + 0] + TextPager.images[seatImageIds[seat]].getWidth() >
                GameCanvas.screenWidth) {
            sprites[0].start(screenWidth, 0, spriteSpeeds[0]);
            if (currentSeat == humanSeat && phase > 3) {
                sprites[3].x = GameCanvas.screenWidth;
                sprites[3].start(GameCanvas.screenWidth - sprites[3].marginX, sprites[3].y,
                        spriteSpeeds[3]);
            }
        } else {
            sprites[0].start(0, 0, spriteSpeeds[0]);
        }
    }

    /**
     * Covers the area with copies of image 8; paint draws it over the table before the overlay
     * screens.
     */
    private static void fillTiles(Graphics graphics, int x, int y, int width, int height) {
        for (int baseX = x; baseX < x + width; baseX += TextPager.images[8].getWidth()) {
            for (int baseY = y; baseY < y + height; baseY += TextPager.images[8].getHeight()) {
                graphics.drawImage(TextPager.images[8], baseX, baseY, 20);
            }
        }
    }

    /**
     * Page 0 lists the human's outs for categories 8 down to 1. Page 1, or the whole screen when
     * the list fits, shows oddsAgainst with two decimals as N:1 and, after the flop, the best
     * cards.
     */
    private static void drawSummary(Graphics graphics) {
        drawHeader(graphics, 55);
        int startY = 24;
        int valueX = (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 2);
        PokerPlayer seat = seats[humanSeat];
        int labelX = 12;
        if (oddsPage == 0) {
            GameCanvas.font.drawText(graphics, 12, 24, 152);
            GameCanvas.font.drawText(graphics, valueX, 24, 148);
            startY = 24 + GameCanvas.font.lineHeight;
            for (int i = handNameIds.length - 1; i > 0; i--) {
                GameCanvas.font.drawText(graphics, 12, startY, handNameIds[i]);
                textBuffer.setLength(0);
                textBuffer.append(seat.outsByCategory[i]);
                GameCanvas.font.drawBuffer(graphics, valueX, startY, textBuffer);
                startY += GameCanvas.font.lineHeight;
            }
            if (oddsScrollable) {
                graphics.drawImage(TextPager.images[4], 12, startY, 20);
            }
        }
        if (!oddsScrollable || oddsPage == 1) {
            if (oddsScrollable) {
                graphics.drawImage(TextPager.images[5], 12, startY, 20);
                startY += GameCanvas.font.lineHeight;
            }
            GameCanvas.font.drawText(graphics, 12, startY, 151);
            textBuffer.setLength(0);
            TextPager.appendFixed(textBuffer, seat.oddsAgainst, 2);
            textBuffer.append(':');
            textBuffer.append('1');
            GameCanvas.font.drawBuffer(graphics, valueX, startY, textBuffer);
            int row2 = startY + (GameCanvas.font.lineHeight << 1);
            GameCanvas.font.drawText(graphics, 12, row2, 149);
            int row3 = row2 + GameCanvas.font.lineHeight;
            if (phase >= 5) {
                for (int i = 0; i < seat.bestCards.length; i++) {
                    drawCard(graphics, labelX, row3, seat.bestCards[i]);
                    labelX += 11;
                }
            }
        }
    }

    /**
     * Title centered in the 16-pixel band. When GameCanvas.screenState is 4, the two halves of
     * image 6 are drawn at the ends, with the right half on the left.
     */
    private static void drawHeader(Graphics graphics, int titleId) {
        graphics.setColor(16777215);
        int titleWidth = GameCanvas.currentFont.getTextWidth(titleId);
        graphics.drawRect(0, 0, GameCanvas.screenWidth - 2, 16);
        int capWidth = TextPager.images[6].getWidth() >> 1;
        int capHeight = TextPager.images[6].getHeight();
        GameCanvas.currentFont.drawText(graphics, GameCanvas.screenWidth - titleWidth >> 1,
                16 - GameCanvas.currentFont.lineHeight >> 1, titleId);
        if (GameCanvas.screenState == 4) {
            TextPager.drawClipped(graphics, TextPager.images[6], 2, 16 - capHeight >> 1,
                    capWidth, capHeight, capWidth, 0);
            TextPager.drawClipped(graphics, TextPager.images[6], GameCanvas.screenWidth - capWidth - 2,
                    16 - capHeight >> 1, capWidth, capHeight, 0, 0);
        }
    }

    /**
     * The human's figures: hand name after the flop, pot, amount to call, pot odds, equity, bonus
     * and penalty, outs, then hole cards and board in one row.
     */
    private static void drawSessionStats(Graphics graphics) {
        drawHeader(graphics, 54);
        int cardX = 12;
        int valueX = GameCanvas.screenWidth >> 1;
        PokerPlayer seat = seats[humanSeat];
        if (boardCards[0] != 0) {
            GameCanvas.font.drawText(graphics, 12, 24, 141);
            // The category name is shifted left when it would run past the right edge.
            int nameIndex = (seat.handStrength / 100000000 + handNameOffset) % handNameIds.length;
            int nameId = handNameIds[nameIndex];
            int nameWidth = GameCanvas.font.getTextWidth(nameId);
            int nameX = valueX;
            if (nameWidth > GameCanvas.screenWidth - valueX) {
                nameX = GameCanvas.screenWidth - nameWidth;
            }
            GameCanvas.font.drawText(graphics, nameX, 24, nameId);
        }
        int row = 24 + GameCanvas.font.lineHeight;
        GameCanvas.font.drawText(graphics, 12, row, 145);
        textBuffer.setLength(0);
        TextPager.appendMoney(textBuffer, totalChips());
        GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
        row += GameCanvas.font.lineHeight;
        GameCanvas.font.drawText(graphics, 12, row, 142);
        textBuffer.setLength(0);
        TextPager.appendMoney(textBuffer, currentBet - seats[humanSeat].bet);
        GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
        row += GameCanvas.font.lineHeight;
        // Pot odds in fixed point: ratio = currentBet / (currentBet + committed),
        // odds = 1 / ratio - 1. Example: currentBet 20 and 80 committed give ratio 0.2, shown as
        // 4 : 1 (20%). A ratio of 0 shows a dash, so 1 / ratio is never taken.
        int ratio = TextPager.fixedDiv(TextPager.toFixed(currentBet), TextPager.toFixed(currentBet) + TextPager.toFixed(totalChips()));
        GameCanvas.font.drawText(graphics, 12, row, 147);
        if (ratio == 0) {
            textBuffer.setLength(0);
            textBuffer.append('-');
        } else {
            int odds = TextPager.fixedDiv(TextPager.toFixed(1), ratio) - TextPager.toFixed(1);
            textBuffer.setLength(0);
            TextPager.appendFixed(textBuffer, odds);
            textBuffer.append(' ');
            textBuffer.append(':');
            textBuffer.append(' ');
            textBuffer.append('1');
            textBuffer.append(' ');
            textBuffer.append('(');
            int percent = TextPager.fixedMul(ratio, TextPager.toFixed(100));
            TextPager.appendFixed(textBuffer, percent);
            textBuffer.append('%');
            textBuffer.append(')');
        }
        GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
        row += GameCanvas.font.lineHeight;
        GameCanvas.font.drawText(graphics, 12, row, 143);
        textBuffer.setLength(0);
        if (boardCards[0] == 0) {
            textBuffer.append('-');
        } else {
            textBuffer.append(seat.equity);
            textBuffer.append('%');
        }
        GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
        row += GameCanvas.font.lineHeight;
        GameCanvas.font.drawText(graphics, 12, row, 144);
        textBuffer.setLength(0);
        if (boardCards[0] == 0) {
            textBuffer.append('-');
        } else {
            textBuffer.append('(');
            textBuffer.append('+');
            textBuffer.append(seat.bonus);
            textBuffer.append('%');
            textBuffer.append(',');
            textBuffer.append('-');
            textBuffer.append(seat.penalty);
            textBuffer.append('%');
            textBuffer.append(')');
        }
        GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
        row += GameCanvas.font.lineHeight;
        GameCanvas.font.drawText(graphics, 12, row, 148);
        textBuffer.setLength(0);
        if (boardCards[0] == 0) {
            textBuffer.append('-');
        } else {
            textBuffer.append(seat.outCount);
        }
        GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
        row += GameCanvas.font.lineHeight;
        // Hole cards sit at x 12 and 23, then an 8-pixel gap comes before the board, which starts
        // at x 42.
        drawCard(graphics, 12, row, seat.holeCards[0]);
        cardX += 11;
        drawCard(graphics, 23, row, seat.holeCards[1]);
        cardX += 19;
        for (int i = 0; i < boardCards.length; i++) {
            drawCard(graphics, cardX, row, boardCards[i]);
            cardX += 11;
        }
    }

    /**
     * Page 0 shows the name, hands played, hands won, score and average gain per hand; page 1
     * shows the traits line. Both show together when profileScrollable is false.
     */
    public static void drawProfile(Graphics graphics) {
        drawHeader(graphics, 44);
        int y = 24;
        int valueX = (GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 2);
        int lineStep;
        if (profilePage == 0) {
            if (profileScrollable) {
                graphics.drawImage(TextPager.images[4], GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight - GameCanvas.font.lineHeight, 20);
            }
            GameCanvas.font.drawText(graphics, 12, 24, 468);
            textBuffer.setLength(0);
            appendShortName(textBuffer, playerName);
            int nameWidth = GameCanvas.font.measureWidth(textBuffer);
            if (valueX + nameWidth > GameCanvas.screenWidth) {
                GameCanvas.font.drawBuffer(graphics, GameCanvas.screenWidth - nameWidth - 12, 24, textBuffer);
            } else {
                GameCanvas.font.drawBuffer(graphics, valueX, 24, textBuffer);
            }
            lineStep = (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            int row = 24 + lineStep;
            GameCanvas.font.drawText(graphics, 12, row, 155);
            textBuffer.setLength(0);
            textBuffer.append(handsPlayed);
            GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
            row += (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            GameCanvas.font.drawText(graphics, 12, row, 153);
            textBuffer.setLength(0);
            textBuffer.append(handsWon);
            GameCanvas.font.drawBuffer(graphics, valueX, row, textBuffer);
            row += (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            GameCanvas.font.drawText(graphics, 12, row, 500);
            textBuffer.setLength(0);
            TextPager.appendMoney(textBuffer, careerScore);
            row += (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            GameCanvas.font.drawBuffer(graphics, 12, row, textBuffer);
            row += (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            GameCanvas.font.drawText(graphics, 12, row, 156);
            textBuffer.setLength(0);
            int average = 0;
            // With no hands played, the average stays 0 instead of dividing by zero.
            if (handsPlayed > 0) {
                average = totalProfit / handsPlayed;
            }
            TextPager.appendMoney(textBuffer, average);
            row += (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            GameCanvas.font.drawBuffer(graphics, 12, row, textBuffer);
            y = row + ((GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight);
        }
        if (!profileScrollable || profilePage == 1) {
            if (profileScrollable) {
                graphics.drawImage(TextPager.images[5], GameCanvas.screenWidth >> 1, y, 20);
                y += (GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight;
            }
            GameCanvas.font.drawText(graphics, 12, y, 157);
            textBuffer.setLength(0);
            // Traits text: the aggression part first (bit 8 or 4), then the confidence part (bit 2
            // or 1), joined by text 499. No bits gives text 491.
            if (playerTraits == 0) {
                textBuffer.append(GameCanvas.font.getText(491));
            } else {
                int hasFirst = 0;
                if ((playerTraits & 8) != 0) {
                    textBuffer.append(GameCanvas.font.getText(160));
                    hasFirst = 1;
                } else if ((playerTraits & 4) != 0) {
                    textBuffer.append(GameCanvas.font.getText(161));
                    hasFirst = 1;
                }
                if ((playerTraits & 2) != 0) {
                    if (hasFirst != 0) {
                        textBuffer.append(GameCanvas.font.getText(499));
                    }
                    textBuffer.append(GameCanvas.font.getText(162));
                } else if ((playerTraits & 1) != 0) {
                    if (hasFirst != 0) {
                        textBuffer.append(GameCanvas.font.getText(499));
                    }
                    textBuffer.append(GameCanvas.font.getText(163));
                }
            }
            int row = y + ((GameCanvas.font.lineHeight >> 2) + GameCanvas.font.lineHeight);
            GameCanvas.font.drawBuffer(graphics, 12, row, textBuffer);
        }
    }

    /**
     * The human's two cards at the bottom right, one text line above the bottom.
     */
    private static void drawHoleCards(Graphics graphics) {
        PokerPlayer seat = seats[humanSeat];
        int x = GameCanvas.screenWidth - 22;
        int y = GameCanvas.screenHeight - 14 - GameCanvas.font.lineHeight;
        drawCard(graphics, x, y, seat.holeCards[0]);
        drawCard(graphics, GameCanvas.screenWidth - 11, y, seat.holeCards[1]);
    }

    /**
     * Centers the image across sprites[1]'s width, one pixel above its top, so it moves with the
     * side panel.
     */
    private static void drawIcon(Graphics graphics, int imageIndex) {
        graphics.drawImage(TextPager.images[imageIndex],
                sprites[1].x + (sprites[1].marginX - TextPager.images[imageIndex].getWidth() >> 1),
                sprites[1].y - 1, 20);
    }

    /**
     * Fills text 188 with the buy-in, and text 189 with the place (finishPlace) and the entrant
     * count (entrantCount), before measuring them.
     */
    private static void drawEndPanel(Graphics graphics) {
        // The panel holds a title line plus four lines with 2-pixel gaps and 8 pixels of padding,
        // and is centered vertically.
        int panelHeightValue = 8 + (GameCanvas.font.lineHeight + 2) * 4 + GameCanvas.currentFont.lineHeight;
        int panelTop = GameCanvas.screenHeight - panelHeightValue >> 1;
        Table.drawPanel(graphics, 4, panelTop, GameCanvas.screenWidth - 8, panelHeightValue);
        int y = panelTop + 4;
        int titleWidth = GameCanvas.currentFont.getTextWidth(187);
        GameCanvas.currentFont.drawText(graphics, GameCanvas.screenWidth - titleWidth >> 1, y, 187);
        int y2 = y + (GameCanvas.currentFont.lineHeight + 2);
        BitmapFont.setVariableInt(1, levelTable[stakeLevel][0]);
        int bigWidth = GameCanvas.font.getTextWidth(188);
        GameCanvas.font.drawText(graphics, GameCanvas.screenWidth - bigWidth >> 1, y2, 188);
        int y3 = y2 + (GameCanvas.font.lineHeight + 2);
        BitmapFont.setVariableInt(1, finishPlace);
        BitmapFont.setVariableInt(2, entrantCount);
        int lineWidth = GameCanvas.font.getTextWidth(189);
        GameCanvas.font.drawText(graphics, GameCanvas.screenWidth - lineWidth >> 1, y3, 189);
        int y4 = y3 + (GameCanvas.font.lineHeight + 2);
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.font.getText(474));
        textBuffer.append(' ');
        TextPager.appendMoney(textBuffer, winnings);
        int textWidth = GameCanvas.font.measureWidth(textBuffer);
        GameCanvas.font.drawBuffer(graphics, GameCanvas.screenWidth - textWidth >> 1,
                y4, textBuffer);
        Table.drawPanelEdge(graphics, 4, panelTop, GameCanvas.screenWidth - 8, panelHeightValue);
    }

    /**
     * Slides the sprite off toward the nearer edge: left of center goes to -marginX, otherwise to
     * the screen width.
     */
    private static void slidePanel(int index) {
        PointTween tween = sprites[index];
        tween.start(tween.x < GameCanvas.screenWidth >> 1 ? -tween.marginX :
                GameCanvas.screenWidth, tween.y, spriteSpeeds[index]);
    }

    /**
     * Loads tutorial entry index and points TextPager's reader at its start. updateFrame then
     * calls runScript on each update until tutorialDone is set.
     */
    public static void startTutorial(int index) {
        panelVisible = false;
        overlayVisible = false;
        messageBuffer.setLength(0);
        script = TextPager.getEntry("/tutorials.bin", index);
        scriptOffset = 0;
        TextPager.setCode(script, scriptOffset);
        tutorialDone = false;
    }

    /**
     * Draws the next deck card into a board slot and starts its 5-update badge.
     */
    private static void dealBoardCard(int index) {
        boardCards[index] = deck.draw();
        boardTimers[index] = 5;
    }

    /**
     * Same as dealBoardCard with a given card, for scripted boards.
     */
    private static void setBoardCard(int index, byte card) {
        boardCards[index] = card;
        boardTimers[index] = 5;
    }

    private static void setHoleCard(int seat, int index) {
        seats[seat].holeCards[index] = deck.draw();
    }

    // ---- Tutorial script ----
    private static void runScript() {
        // Runs script commands through TextPager's reader until one pauses: a text panel, a
        // message hold, a wait of N updates or a sprite slide. Nothing runs while a panel or hold
        // is up.
        if (!messageHold && !panelVisible) {
            if (scriptDelay > 0) {
                scriptDelay--;
                return;
            }
            // An end reached right after a pausing command is found here on the next call, and the
            // table is left for menu state 0 and canvas state 3.
            scriptOffset = TextPager.getCodePos();
            if (scriptOffset >= script.length) {
                Table.selectedIndex = -1;
                Table.goToState(0);
                GameCanvas.setScreenState(3);
                return;
            }
            while (scriptDelay <= 0) {
                int command = TextPager.readByte();
                InputBase.clearSoftKeys();
                InputBase.setSoftKey(137, 1);
                switch (command) {
                    // Seat actions are replayed through foldSeat and betSeat on the named seat,
                    // with the amount used as the raise above the call.
                    case 65: { // seat action
                        switch (TextPager.readByte()) {
                            case 70:
                                currentSeat = TextPager.readByte();
                                foldSeat();
                                break;
                            case 82: {
                                int seat = TextPager.readByte();
                                int amount = TextPager.readInt();
                                currentSeat = seat;
                                betSeat(amount);
                                if (amount > 0) {
                                    focusSeat = currentSeat;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 68: { // text panel
                        // Shows a paged text panel and returns; the script goes on once
                        // updateFrame closes the panel.
                        panelTextId = TextPager.readInt();
                        panelX = 1;
                        panelY = sprites[1].y + sprites[1].marginY + GameCanvas.font.lineHeight * 3;
                        panelWidth = GameCanvas.screenWidth - 2;
                        panelHeight = GameCanvas.font.lineHeight * 6 + 2;
                        panelY = panelY - 12 - 2;
                        TextPager.startPaging(panelX, panelY, panelWidth, panelHeight, panelTextId, GameCanvas.font);
                        InputBase.clearSoftKeys();
                        InputBase.setSoftKey(138, 0);
                        InputBase.setSoftKey(137, 1);
                        panelVisible = true;
                        return;
                    }
                    case 70:
                        // Scrolls the table toward the given seat.
                        dealSeatView(TextPager.readByte());
                        break;
                    case 72: { // hole cards
                        int seat = TextPager.readByte();
                        // Card bytes are read in the packCard encoding.
                        byte first = (byte) TextPager.readByte();
                        byte second = (byte) TextPager.readByte();
                        seats[seat].holeCards[0] = first;
                        seats[seat].holeCards[1] = second;
                        GameCanvas.needsRepaint = true;
                        break;
                    }
                    case 73:
                        messageHold = true;
                        messageBuffer.setLength(0);
                        messageBuffer.append(GameCanvas.font.getText(185));
                        GameCanvas.needsRepaint = true;
                        return;
                    case 82: {
                        int slot = TextPager.readByte();
                        // Writes a word into the given GameCanvas.settings slot.
                        int value = TextPager.readWord();
                        GameCanvas.settings[slot] = value;
                        break;
                    }
                    case 83: { // set values
                        switch (TextPager.readByte()) {
                            case 66: {
                                int seat = TextPager.readByte();
                                int chips = TextPager.readInt();
                                seats[seat].chips = chips;
                                break;
                            }
                            case 67:
                                setBoardCard(TextPager.readByte(), (byte) TextPager.readByte());
                                break;
                            case 68:
                                dealerSeat = TextPager.readByte();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 87: // wait
                        scriptDelay = TextPager.readByte();
                        return;
                    case 99: { // slide a sprite in or out
                        int spriteIndex = TextPager.readByte();
                        // A second byte of 1 slides sprite 1 in from the left, and any other value
                        // slides it out; other sprite indexes do nothing. Either way the script
                        // pauses until the next update.
                        if (TextPager.readByte() == 1) {
                            switch (spriteIndex) {
                                case 1:
                                    sprites[spriteIndex].x = -sprites[spriteIndex].marginX;
                                    sprites[spriteIndex].start(0, sprites[spriteIndex].y, spriteSpeeds[spriteIndex]);
                                    return;
                                case 2:
                                    return;
                                default:
                                    return;
                            }
                        }
                        switch (spriteIndex) {
                            case 1:
                                sprites[1].start(-sprites[1].marginX, sprites[1].y, spriteSpeeds[1]);
                                return;
                            case 2:
                                return;
                            default:
                                return;
                        }
                    }
                    default:
                        break;
                }
                GameCanvas.needsRepaint = true;
                // tutorialDone is set only when a command that does not pause ends the script.
                scriptOffset = TextPager.getCodePos();
                if (scriptOffset >= script.length) {
                    tutorialDone = true;
                    return;
                }
            }
        }
    }

    /**
     * Shows the prize for place 0, the buy-in, the blinds as bigBlind / 2 and bigBlind, and the
     * stage as handStage out of the stage count.
     */
    private static void drawLevelPanel(Graphics graphics) {
        int panelHeightValue = 8 + (GameCanvas.font.lineHeight + 2) * 4 + GameCanvas.currentFont.lineHeight;
        int panelTop = GameCanvas.screenHeight - panelHeightValue >> 1;
        Table.drawPanel(graphics, 4, panelTop, GameCanvas.screenWidth - 8, panelHeightValue);
        int y = panelTop + 4;
        int titleWidth = GameCanvas.currentFont.getTextWidth(levelTitleId);
        GameCanvas.currentFont.drawText(graphics, GameCanvas.screenWidth - titleWidth >> 1, y, levelTitleId);
        int y2 = y + (GameCanvas.currentFont.lineHeight + 2);
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.font.getText(33));
        textBuffer.append(' ');
        TextPager.appendMoney(textBuffer, payoutFor(0));
        int prizeWidth = GameCanvas.font.measureWidth(textBuffer);
        GameCanvas.font.drawBuffer(graphics, GameCanvas.screenWidth - prizeWidth >> 1, y2, textBuffer);
        int y3 = y2 + (GameCanvas.font.lineHeight + 2);
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.font.getText(32));
        textBuffer.append(' ');
        TextPager.appendMoney(textBuffer, levelTable[stakeLevel][0]);
        int buyInWidth = GameCanvas.font.measureWidth(textBuffer);
        GameCanvas.font.drawBuffer(graphics, GameCanvas.screenWidth - buyInWidth >> 1, y3, textBuffer);
        int y4 = y3 + (GameCanvas.font.lineHeight + 2);
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.font.getText(34));
        textBuffer.append(' ');
        TextPager.appendMoney(textBuffer, bigBlind >> 1);
        textBuffer.append(' ');
        textBuffer.append('/');
        textBuffer.append(' ');
        TextPager.appendMoney(textBuffer, bigBlind);
        int blindsWidth = GameCanvas.font.measureWidth(textBuffer);
        GameCanvas.font.drawBuffer(graphics, GameCanvas.screenWidth - blindsWidth >> 1, y4, textBuffer);
        int y5 = y4 + (GameCanvas.font.lineHeight + 2);
        textBuffer.setLength(0);
        textBuffer.append(GameCanvas.font.getText(35));
        textBuffer.append(' ');
        textBuffer.append(handStage);
        textBuffer.append(' ');
        textBuffer.append('/');
        textBuffer.append(' ');
        textBuffer.append(levelTable[stakeLevel][1]);
        int stageWidth = GameCanvas.font.measureWidth(textBuffer);
        GameCanvas.font.drawBuffer(graphics, GameCanvas.screenWidth - stageWidth >> 1, y5, textBuffer);
        Table.drawPanelEdge(graphics, 4, panelTop, GameCanvas.screenWidth - 8, panelHeightValue);
    }

    /**
     * Appends at most the first six characters and stops if that was the whole text. Otherwise it
     * drops characters until text plus ellipsis fits maxWidth, then adds three dots. The length
     * check assumes an empty buffer, which its caller clears first.
     */
    private static void appendTruncated(StringBuffer buffer, String text, int maxWidth, BitmapFont font) {
        int ellipsisWidth = font.getStringWidth(ellipsis);
        for (int i = 0; i < 6 && i < text.length(); i++) {
            buffer.append(text.charAt(i));
        }
        if (buffer.length() == text.length()) {
            return;
        }
        while (font.measureWidth(buffer) + ellipsisWidth > maxWidth) {
            buffer.setLength(buffer.length() - 1);
        }
        buffer.append('.');
        buffer.append('.');
        buffer.append('.');
    }

    /**
     * First six characters, plus three dots when the text is longer. Example: ABCDEFGH gives
     * ABCDEF...
     */
    public static void appendShortName(StringBuffer buffer, String text) {
        for (int i = 0; i < 6 && i < text.length(); i++) {
            buffer.append(text.charAt(i));
        }
        if (text.length() > 6) {
            buffer.append('.');
            buffer.append('.');
            buffer.append('.');
        }
    }

    // Prize for the given finishing place in the current tournament
    private static int payoutFor(int place) {
        // The prize pool is entrants times the buy-in, and places 0, 1 and 2 get their
        // payoutRatios share; other places get 0. Example: stakeLevel 0 (6 entrants, 200 each)
        // pays 600, 360 and 240.
        int multiplier = 1;
        int stages;
        int entrants;
        if ((stages = levelTable[stakeLevel][1]) > 1) {
            for (int i = 1; i < stages; i++) {
                multiplier *= 3;
            }
            entrants = multiplier * 6;
        } else {
            entrants = 6;
        }
        int prizePool = entrants * levelTable[stakeLevel][0];
        switch (place) {
            case 0:
                return payoutRatios[0] * prizePool / 100;
            case 1:
                return payoutRatios[1] * prizePool / 100;
            case 2:
                return payoutRatios[2] * prizePool / 100;
            default:
                return 0;
        }
    }

    // Adjusts the human player's confidence and aggression after an action
    private static void updateTraits() {
        // Preflop, handScore is (10 - preflopRank) * 100, a multiple of 100. The < 40 test
        // therefore means preflopRank 10 or more, and > 60 means 9 or less.
        int handScore = 0;
        boolean preflop = boardCards[0] == 0;
        if (preflop) {
            PokerPlayer seat = seats[humanSeat];
            handScore = (10 - PokerPlayer.preflopRank(seat.holeCards[0], seat.holeCards[1])) * 100;
        }
        // A call, raise or all-in preflop with handScore below 40 lowers aggression. Raises add 1
        // and all-ins 3 to confidence, checks take 2 away, and a preflop fold with handScore above
        // 60 raises aggression.
        switch (actionCode) {
            case 87:
            case 88:
            case 480:
                if (preflop && handScore < 40) {
                    aggression--;
                }
                if (actionCode == 87) {
                    confidence += 1;
                } else if (actionCode == 480) {
                    confidence += 3;
                }
                break;
            case 89:
                confidence -= 2;
                break;
            case 90:
                if (preflop && handScore > 60) {
                    aggression++;
                }
                break;
            default:
                break;
        }
        // Both scores are clamped to 0..100 before the bits are set.
        if (confidence < 0) confidence = 0;
        if (confidence > 100) confidence = 100;
        if (aggression < 0) aggression = 0;
        if (aggression > 100) aggression = 100;
        // Each pair of bits excludes the other: above 60 sets the high bit, below 40 the low bit,
        // and 40..60 clears both.
        playerTraits = confidence > 60 ? playerTraits | 2 : playerTraits & ~2;
        playerTraits = confidence < 40 ? playerTraits | 1 : playerTraits & ~1;
        playerTraits = aggression > 60 ? playerTraits | 8 : playerTraits & ~8;
        playerTraits = aggression < 40 ? playerTraits | 4 : playerTraits & ~4;
    }

    /**
     * On a two-page profile, key 1 shows page 0 and key 2 page 1. updateFrame calls it from the
     * profile screen.
     */
    public static void updateSessionButtons() {
        if (profileScrollable) {
            if (InputBase.isKeyDown(1) != 0 && profilePage != 0) {
                profilePage = 0;
                GameCanvas.needsRepaint = true;
            }
            if (InputBase.isKeyDown(2) != 0 && profilePage != 1) {
                profilePage = 1;
                GameCanvas.needsRepaint = true;
            }
        }
    }
}

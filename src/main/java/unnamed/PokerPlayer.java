/*
 * Models a poker seat with two hole cards and a five-card board, and chooses its betting action.
 * act branches on whether the board is empty. Preflop play looks up the hole cards in rankTable
 * through preflopRank and compares the value with per-style limits. Postflop play first runs
 * simulateHand, which enumerates every opponent two-card holding left in the deck to get equity,
 * then computeOuts to add a bonus for improving cards. The deciders only store action, adviceId
 * and targetChips, which act turns into Game bet, check or fold calls, while save and load write
 * the seat state between two marker shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PokerPlayer {

    public int playerType;
    public byte[] holeCards;
    public byte[] boardCards;
    public int[] handCounts;
    public boolean owesTurn;
    public int handStrength;
    public int chips;
    public int bet;
    public int status;
    public int style;
    /**
     * Percent from 0 to 100 of the counted opponent holdings beaten, with ties weighted half; set
     * by simulateHand.
     */
    public int equity;
    /**
     * Equity plus the outs bonus minus the category penalty; decidePostflop compares it with the
     * showdown limit and with Game.strengthPercent().
     */
    public int score;
    /**
     * Equity plus the outs bonus with no penalty; decidePostflop compares it with the all-in
     * limit.
     */
    public int potential;
    public int bonus;
    public int penalty;
    public int outCount;
    public int[] outsByCategory;
    public int handsPlayed;
    public int hitChance;
    public int oddsAgainst;
    /**
     * Best five cards seen by simulateHand. It starts from this player's hand and is replaced by
     * any enumerated opponent hand that evaluates higher.
     */
    public byte[] bestCards;
    public int bestStrength;
    public int nameId;
    public String name;
    public boolean waitingToSit;
    public boolean slowPlayed;
    /**
     * When true, decidePostflop skips simulateHand and reuses equity, score and potential from the
     * last run.
     */
    public boolean evaluated;
    public static final byte[] rankTable;

    static {
        // A 13 by 13 grid of 169 values, read only through preflopRank. Its index puts pairs with
        // equal high nibbles on or above the diagonal and all other pairs on or below it.
        rankTable = new byte[]{0, 1, 2, 2, 3, 4, 4, 5, 5, 6, 
       6, 6, 6, 2, 0, 2, 3, 3, 5, 7, 
       7, 7, 7, 7, 7, 7, 3, 4, 1, 3, 
       4, 5, 7, 9, 9, 9, 9, 9, 9, 4, 
       5, 5, 1, 4, 5, 7, 8, 9, 9, 9, 
       9, 9, 4, 5, 5, 5, 3, 5, 7, 8, 
       9, 9, 9, 9, 9, 8, 8, 8, 7, 7, 
       3, 7, 7, 8, 9, 9, 9, 9, 9, 9, 
       9, 8, 8, 7, 4, 7, 7, 8, 9, 9, 
       9, 9, 9, 9, 9, 9, 9, 8, 5, 7, 
       8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 
       9, 8, 6, 7, 8, 9, 9, 9, 9, 9, 
       9, 9, 9, 9, 9, 8, 6, 7, 8, 9, 
       9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 
       6, 7, 8, 9, 9, 9, 9, 9, 9, 9, 
       9, 9, 9, 9, 6, 8, 9, 9, 9, 9, 
       9, 9, 9, 9, 9, 9, 9, 9, 6};
    }
    public static final byte[][] highTable;

    static {
        // Rows are indexed by style, so style must be 0..3. Columns are read by getFoldLimit,
        // getCallLimit, getRaiseLimit, getAllInLimit and getShowdownLimit in that order. This
        // table applies when Game.countSeated() is above 3.
        highTable = new byte[][]{{6, 0, 8, 90, 84}, {7, 2, 9, 87, 79}, {6, 0, 4, 90, 86}, {8, 2, 3, 87, 79}};
    }
    public static final byte[][] lowTable;

    static {
        // Same layout as highTable, used when Game.countSeated() is 3 or less.
        lowTable = new byte[][]{{6, 0, 9, 88, 80}, {7, 3, 9, 85, 74}, {6, 1, 5, 95, 82}, {8, 3, 4, 85, 76}};
    }
    public static int[][] styleThresholds = new int[][]{{25, 50, 75, 100}, {30, 55, 90, 100}, {50, 60, 80, 100}};
    public boolean actedThisHand;
    /**
     * Output of decidePreflop or decidePostflop, read by act together with action and targetChips.
     * act reads targetChips only when action is 87.
     */
    public int adviceId;
    public int action;
    public int targetChips;
    public static final int[] outsBonus;

    static {
        // Added to equity by out count and grows by 3 or 4 per out; for example, 9 outs give 35.
        outsBonus = new int[]{0, 4, 8, 12, 16, 20, 24, 28, 31, 35, 
       38, 42, 45, 48, 51, 54, 57, 60, 62, 65, 
       68, 70, 73, 76, 80, 83};
    }
    /**
     * Nine entries, one per hand category 0..8, falling as the category rises. It is subtracted
     * from score but not from potential.
     */
    public static final int[] penaltyTable = new int[]{23, 21, 18, 13, 10, 7, 4, 2, 1};
    /**
     * Shared by every instance. simulateHand counts each loop pass here and sleeps 1 ms on every
     * 32nd pass, which gives other threads time during long enumerations.
     */
    public static long workCounter = 0L;
    /**
     * Shared flag polled inside the loops of simulateHand. decidePostflop and act return on it
     * without choosing or taking an action.
     */
    public static boolean stopped = false;

    /**
     * The arrays hold two hole cards, five board cards and nine hand categories, matching the nine
     * entries of penaltyTable.
     */
    public PokerPlayer() {
        this.playerType = 1;
        this.holeCards = new byte[2];
        this.boardCards = new byte[5];
        this.handCounts = new int[9];
        this.outsByCategory = new int[9];
        this.handsPlayed = 0;
        this.bestCards = new byte[5];
        this.waitingToSit = false;
        this.slowPlayed = false;
        this.evaluated = false;
        this.actedThisHand = false;
    }

    /**
     * An empty first board slot means preflop. When simulation is stopped, no action is taken at
     * all. Action 87 bets at least the big blind, 88 and 89 call, 90 folds when owing and otherwise checks, and 95 folds.
     */
    public final void act() {
        if (Game.boardCards[0] == 0) {
            decidePreflop();
        } else {
            decidePostflop();
            // Only the postflop path can stop, because only simulateHand polls the flag. Returning
            // here leaves action as the previous decision set it, without acting on it.
            if (stopped) {
                return;
            }
        }

        switch (action) {
            case 87:
                // The lifted amount still goes through bidChips, which may replace it with the
                // whole stack or check instead.
                bidChips(this.targetChips < Game.bigBlind ? Game.bigBlind : this.targetChips);
                break;
            case 88:
            case 89:
                callOrAllIn();
                break;
            case 90:
                Game.checkOrFold();
                break;
            case 95:
                Game.foldSeat();
                break;
        }
    }

    private void simulateHand() {
        // Clearing the flag on entry means a stop requested before this call is ignored. Only one
        // set while the loops run aborts them, and equity, score and potential then keep their old
        // values.
        stopped = false;
        byte[] simHandCards = new byte[7];
        byte[] handCards = new byte[7];
        byte[] board = new byte[5];
        byte[] handRank = new byte[5];
        // Board slots not yet dealt hold 0 and reach the evaluator unchanged.
        System.arraycopy(Game.boardCards, 0, board, 0, 5);
        
        for (int i = 0; i < 9; i++) {
            this.handCounts[i] = 0;
        }
        
        int[] eqCounts = new int[3];
        
        simHandCards[0] = this.holeCards[0];
        simHandCards[1] = this.holeCards[1];
        System.arraycopy(board, 0, simHandCards, 2, 5);
        // Also seeds bestStrength, so the opponent loop replaces bestCards only with a stronger
        // hand.
        this.handStrength = Game.evaluateHand(simHandCards, this.bestCards);
        this.bestStrength = this.handStrength;
        int myStrength = this.handStrength;
        
        Deck deck = new Deck();
        // The hole cards and the dealt board cards go through drawCard first, and the loops below
        // start from the deck position this leaves.
        deck.drawCard(this.holeCards[0]);
        deck.drawCard(this.holeCards[1]);
        
        for (int i = 0; i < 5; i++) {
            if (board[i] != 0) {
                deck.drawCard(board[i]);
            }
        }
        
        try {
            int saved = deck.position;
            int deckPos = deck.position;
            
            // The outer loop draws the first opponent card at each position up to 51. The inner
            // loop starts at the position after that draw, so each pair of positions is visited
            // once and never in both orders.
            while (deckPos < 52) {
                workCounter++;
                // The static counter spans all instances. The stopped check comes right after the
                // sleep so an abort is seen within one pass.
                if ((workCounter & 31L) == 0L) {
                    Thread.sleep(1L);
                }
                if (stopped) {
                    return;
                }
                deck.position = deckPos;
                byte card1 = deck.draw();
                int nextPos = deck.position;
                
                while (nextPos < 52) {
                    workCounter++;
                    if ((workCounter & 31L) == 0L) {
                        Thread.sleep(1L);
                    }
                    if (stopped) {
                        return;
                    }
                    deck.position = nextPos;
                    byte card2 = deck.draw();
                    handCards[0] = card1;
                    handCards[1] = card2;
                    System.arraycopy(board, 0, handCards, 2, 5);
                    int opStrength = Game.evaluateHand(handCards, handRank);
                    // Tracks the strongest enumerated holding, including ones that the range
                    // filter below leaves out of equity.
                    if (opStrength > this.bestStrength) {
                        System.arraycopy(handRank, 0, this.bestCards, 0, 5);
                        this.bestStrength = opStrength;
                    }
                    // Only opponent holdings with preflopRank 7 or less count toward equity.
                    // eqCounts holds this player's wins, ties and losses in slots 0, 1 and 2.
                    if (PokerPlayer.preflopRank(card1, card2) <= 7) {
                        int ci = myStrength > opStrength ? 0 : (myStrength == opStrength ? 1 : 2);
                        eqCounts[ci]++;
                        deck.position = saved;
                    }
                    nextPos++;
                }
                deckPos++;
            }
        } catch (InterruptedException ie) {}
        
        // Wins plus half the ties, as a percent of counted holdings. For example, 600 wins, 100
        // ties and 300 losses give (600 + 50) * 100 / 1000 = 65.
        this.equity = (eqCounts[0] + eqCounts[1] / 2) * 100 / (eqCounts[0] + eqCounts[1] + eqCounts[2]);
        this.computeOuts();
        // The hand category sits in the hundred-millions digit of the strength value.
        int handCategory = this.handStrength / 100000000;
        // outCount is the count of improving cards set by computeOuts, so it must stay within
        // 0..25 to index outsBonus.
        this.bonus = outsBonus[this.outCount];
        this.penalty = penaltyTable[handCategory];
        // For example, equity 50, 9 outs and category 1 give bonus 35 and penalty 21, so score is
        // 64 and potential is 85.
        this.score = this.equity + this.bonus - this.penalty;
        this.potential = this.equity + this.bonus;
    }

    /**
     * Swaps the cards so card1 has the larger low nibble. Low nibbles must be 1..13 to keep the
     * index within 0..168. With low nibbles 12 and 10, equal high nibbles give 1*13 + 3 = 16, and
     * unequal ones give 3*13 + 1 = 40.
     */
    public static int preflopRank(byte card1, byte card2) {
        if (Game.lowNibble(card2) > Game.lowNibble(card1)) {
            byte tmp = card1;
            card1 = card2;
            card2 = tmp;
        }
        return rankTable[Game.highNibble(card1) == Game.highNibble(card2) ? (13 - Game.lowNibble(card1)) * 13 + (13 - Game.lowNibble(card2)) : (13 - Game.lowNibble(card2)) * 13 + (13 - Game.lowNibble(card1))];
    }

    /**
     * Chooses a preflop action from the hole-card value and the betting so far, measured as
     * Game.currentBet + this.bet against multiples of the big blind.
     */
    public final void decidePreflop() {
        int handRank = preflopRank(this.holeCards[0], this.holeCards[1]) - this.getCallLimit();
        if (handRank < 0) {
            handRank = 0;
        }
        // Game.countLive() minus Game.countActive(); it widens the raise targets below, such as 5
        // + tableSize big blinds.
        int tableSize = Game.countLive() - Game.countActive();
        // With d = handRank - foldLimit, the pass limit out of 1000 is (10 - d) * 100 / 2^max(d,
        // 0), capped at 1000. With foldLimit 6, handRank 8 gives 800 / 4 = 200, about a 20% pass,
        // and any handRank of 6 or less always passes.
        int betSizeLimit = (10 - (handRank - this.getFoldLimit())) * 100 / (1 << (handRank - this.getFoldLimit() < 0 ? 0 : handRank - this.getFoldLimit()));
        if (betSizeLimit > 1000) {
            betSizeLimit = 1000;
        }
        int raiseChance = Math.abs(GameCanvas.random.nextInt() % 1000);
        // Failing the gate folds a stack holding more than 20% of Game.totalChips(). A smaller
        // stack folds when raiseChance % 4 is 2 or 3 and otherwise bets everything.
        if (raiseChance > betSizeLimit) {
            if (this.chips > 20 * Game.totalChips() / 100) {
                this.adviceId = 118;
                this.action = 95;
                return;
            }
            raiseChance %= 4;
            if (raiseChance >= 2) {
                this.adviceId = 118;
                this.action = 95;
                return;
            }
            this.adviceId = 131;
            this.action = 87;
            this.targetChips = this.chips;
            return;
        }
        int smallBetRandom;
        switch (handRank) {
            case 0:
                if (Game.currentBet + this.bet <= Game.bigBlind) {
                    smallBetRandom = Math.abs(GameCanvas.random.nextInt() % 1000);
                    // slowPlayed is set when calling here and cleared when raising, so the 50%
                    // slow-play call cannot happen twice in a row. It needs more than one active
                    // player, and case 1 repeats the rule.
                    if (!this.slowPlayed && Game.countActive() > 1 && smallBetRandom < 500) {
                        this.slowPlayed = true;
                        this.adviceId = 105;
                        this.action = 88;
                        return;
                    }
                    this.slowPlayed = false;
                    this.adviceId = 106;
                    this.action = 87;
                    // With tableSize 2 this raises to 7 big blinds.
                    this.targetChips = Game.bigBlind * (5 + tableSize);
                    return;
                }
                if (Game.currentBet + this.bet >= 20 * Game.bigBlind) {
                    this.adviceId = 107;
                    this.action = 87;
                    this.targetChips = this.chips;
                    return;
                }
                this.adviceId = 108;
                this.action = 87;
                // Asking for totalChips() relies on bidChips, which turns any request that would
                // leave under 30% of the stack into the whole stack.
                this.targetChips = Game.totalChips();
                return;
            case 1:
                if (Game.currentBet + this.bet < Game.bigBlind * (5 + tableSize)) {
                    smallBetRandom = Math.abs(GameCanvas.random.nextInt() % 1000);
                    if (!this.slowPlayed && Game.countActive() > 1 && smallBetRandom < 500) {
                        this.slowPlayed = true;
                        this.adviceId = 105;
                        this.action = 88;
                        return;
                    }
                    this.slowPlayed = false;
                    this.adviceId = 106;
                    this.action = 87;
                    this.targetChips = Game.bigBlind * (5 + tableSize);
                    return;
                }
                if (Game.currentBet + this.bet >= 20 * Game.bigBlind) {
                    // Facing 20 big blinds or more, a stack above 20% of totalChips only calls and
                    // a smaller one shoves.
                    if (this.chips > 20 * Game.totalChips() / 100) {
                        this.adviceId = 109;
                        this.action = 88;
                        return;
                    }
                    this.adviceId = 109;
                    this.action = 87;
                    this.targetChips = this.chips;
                    return;
                }
                this.adviceId = 108;
                this.action = 87;
                this.targetChips = Game.totalChips();
                return;
            case 2:
                if (Game.currentBet + this.bet <= Game.bigBlind * (3 + tableSize)) {
                    this.adviceId = 106;
                    this.action = 87;
                    this.targetChips = Game.bigBlind * (3 + tableSize);
                    return;
                }
                this.adviceId = 109;
                this.action = 88;
                return;
            case 3:
                // Action 90 is chosen only when facing at least 5 big blinds and Game.currentBet
                // exceeds this player's bet.
                if (Game.currentBet + this.bet >= 5 * Game.bigBlind && Game.currentBet > this.bet) {
                    this.adviceId = 110;
                    this.action = 90;
                    return;
                }
                if (Game.currentBet + this.bet <= Game.bigBlind) {
                    this.adviceId = 111;
                    this.action = 87;
                    this.targetChips = Game.bigBlind * (2 + tableSize);
                    return;
                }
                this.adviceId = 112;
                this.action = 88;
                return;
            case 4:
                if (Game.currentBet + this.bet >= 3 * Game.bigBlind) {
                    // While the bet is still under 5 big blinds, 30% of the time re-raises to 5
                    // big blinds instead of backing off.
                    if (Game.currentBet + this.bet < 5 * Game.bigBlind && Math.abs(GameCanvas.random.nextInt() % 1000) < 300) {
                        this.adviceId = 120;
                        this.action = 87;
                        this.targetChips = 5 * Game.bigBlind;
                        return;
                    }
                    this.adviceId = 113;
                    this.action = 90;
                    return;
                }
                if (Game.currentBet + this.bet <= Game.bigBlind) {
                    this.adviceId = 114;
                    this.action = 87;
                    this.targetChips = Game.bigBlind;
                    return;
                }
                this.adviceId = 115;
                this.action = 88;
                return;
            case 5:
            case 6:
                if (Game.currentBet + this.bet > 2 * Game.bigBlind) {
                    // Same as case 4, but with a 20% chance and a trigger above 2 big blinds.
                    if (Game.currentBet + this.bet < 5 * Game.bigBlind && Math.abs(GameCanvas.random.nextInt() % 1000) < 200) {
                        this.adviceId = 120;
                        this.action = 87;
                        this.targetChips = 5 * Game.bigBlind;
                        return;
                    }
                    this.adviceId = 116;
                    this.action = 90;
                    return;
                }
                this.adviceId = 117;
                this.action = 88;
                return;
            default:
                // When Game.currentBet equals this player's bet, nothing is owed and action 88 is
                // taken.
                if (Game.currentBet - this.bet == 0) {
                    this.adviceId = 119;
                    this.action = 88;
                    return;
                }
                if (Game.currentBet + this.bet > Game.bigBlind) {
                    this.adviceId = 118;
                    this.action = 90;
                    return;
                }
                // Otherwise 10% of the time calls, and the rest raise to 5 + tableSize big blinds.
                if (Math.abs(GameCanvas.random.nextInt() % 1000) < 100) {
                    this.adviceId = 119;
                    this.action = 88;
                    return;
                }
                this.adviceId = 120;
                this.action = 87;
                this.targetChips = Game.bigBlind * (5 + tableSize);
        }
    }

    /**
     * Reuses equity, score and potential unless evaluated is false, and weighs them against the
     * style's all-in and showdown columns and Game.strengthPercent().
     */
    public final void decidePostflop() {
        if (!this.evaluated) {
            this.simulateHand();
            if (stopped) {
                return;
            }
        }

        // The all-in column holds 85..95 in both tables, so only a high potential reaches this
        // branch.
        if (this.potential >= this.getAllInLimit()) {
            if (this.bet == 0) {
                // With no bet yet and Game.countActive() above 1, calls 30% of the time and
                // otherwise bets totalChips().
                int smallBetRandom = Math.abs(GameCanvas.random.nextInt() % 1000);
                if (Game.countActive() > 1 && smallBetRandom < 300) {
                    this.adviceId = 121;
                    this.action = 88;
                    return;
                }
                this.adviceId = 122;
                this.action = 87;
                this.targetChips = Game.totalChips();
                return;
            }
            // Once a bet is in, only potential 98 or more pushes the whole stack; otherwise it
            // calls.
            if (this.potential >= 98) {
                this.adviceId = 123;
                this.action = 87;
                this.targetChips = this.chips;
                return;
            }
            this.adviceId = 124;
            this.action = 88;
            return;
        }
        // Falls through when someone has bet and this player has not, which leaves that case to
        // the strengthPercent test below.
        if (this.score >= this.getShowdownLimit()) {
            if (Game.currentBet == 0) {
                this.adviceId = 125;
                this.action = 87;
                this.targetChips = Game.totalChips();
                return;
            }
            if (this.bet != 0) {
                this.adviceId = 126;
                this.action = 88;
                return;
            }
        }

        if (Game.currentBet == 0) {
            // Outside game mode 7, a score of 40 opens the betting. In mode 7 it does so only with
            // exactly one active player.
            if (Game.gameMode != 7 && this.score >= 40 || Game.gameMode == 7 && this.score >= 40 && Game.countActive() == 1) {
                this.adviceId = 127;
                this.action = 87;
                this.targetChips = Game.totalChips();
                return;
            }
            // Reached with score 80 or more only in mode 7 with other than one active player,
            // since every other score of 40 or more has already bet above.
            if (this.score >= 80) {
                this.adviceId = 126;
                this.action = 87;
                this.targetChips = Game.totalChips();
                return;
            }
            this.adviceId = 128;
            this.action = 88;
            return;
        } else {
            // Mode 7 compares raw equity with the threshold and other modes compare score. Falling
            // short folds.
            int equityThreshold = Game.strengthPercent();
            if (Game.gameMode == 7 && this.equity >= equityThreshold) {
                this.adviceId = 129;
                this.action = 88;
                return;
            }
            if (Game.gameMode != 7 && this.score >= equityThreshold) {
                this.adviceId = 129;
                this.action = 88;
                return;
            } else {
                this.adviceId = 130;
                this.action = 95;
                return;
            }
        }
    }

    /**
     * Bets with chance getRaiseLimit()/10, since riskChance is 0..9; a raise limit of 8 bets on
     * 0..7. The bet becomes the whole stack when it would leave under 30% behind, so 1000 chips
     * with an 800 request leave 200, below 300, and 1000 is bet. On a failed roll it shoves if
     * paying currentBet would leave under 30%, and otherwise checks.
     */
    private void bidChips(int chips) {
        int riskChance = Math.abs(GameCanvas.random.nextInt() % 10);
        int safeBalance = this.chips * 30 / 100;
        if (this.getRaiseLimit() > riskChance) {
            if (this.chips - chips < safeBalance) {
                chips = this.chips;
            }
            Game.betSeat(chips);
        } else {
            if (this.chips - Game.currentBet < safeBalance) {
                Game.betSeat(this.chips);
                return;
            }
            Game.checkSeat();
        }
    }

    /**
     * When paying currentBet would leave under 30% of the stack, bidChips(this.chips) always ends
     * in betting the whole stack. Its first branch passes the stack through, and its second
     * repeats this same test.
     */
    private void callOrAllIn() {
        int safeBalance = this.chips * 30 / 100;
        if (this.chips - Game.currentBet < safeBalance) {
            this.bidChips(this.chips);
            return;
        }
        Game.checkSeat();
    }

    /**
     * The table is chosen again on each call, so the limits follow the seated count at the moment
     * each getter runs.
     */
    public final int getFoldLimit() {
        byte[][] table = Game.countSeated() > 3 ? highTable : lowTable;
        return table[this.style][0];
    }

    public final int getCallLimit() {
        byte[][] table = Game.countSeated() > 3 ? highTable : lowTable;
        return table[this.style][1];
    }

    private int getRaiseLimit() {
        byte[][] table = Game.countSeated() > 3 ? highTable : lowTable;
        return table[this.style][2];
    }

    private int getAllInLimit() {
        byte[][] table = Game.countSeated() > 3 ? highTable : lowTable;
        return table[this.style][3];
    }

    private int getShowdownLimit() {
        byte[][] table = Game.countSeated() > 3 ? highTable : lowTable;
        return table[this.style][4];
    }

    /**
     * Counts river or turn cards that lift the hand to a higher category. outCount holds the
     * total and outsByCategory the count per category. The method returns early on a full board,
     * which leaves hitChance and oddsAgainst unchanged.
     */
    private void computeOuts() {
        this.outCount = 0;
        byte[] powerBoard = new byte[7];
        byte[] bestHand = new byte[5];
        byte[] boardCopy = new byte[5];
        System.arraycopy(Game.boardCards, 0, boardCopy, 0, 5);
        
        powerBoard[0] = this.holeCards[0];
        powerBoard[1] = this.holeCards[1];
        System.arraycopy(boardCopy, 0, powerBoard, 2, 5);
        // Passing null fills no best-hand array; only the category is needed as the baseline.
        int currentStrength = Game.evaluateHand(powerBoard, null);
        int currentRank = currentStrength / 100000000;
        
        Deck deck = new Deck();
        deck.drawCard(this.holeCards[0]);
        deck.drawCard(this.holeCards[1]);
        
        for (int i = 0; i < 5; i++) {
            if (boardCopy[i] != 0) {
                deck.drawCard(boardCopy[i]);
            }
        }
        
        // The candidate card fills slot 3 when that slot is empty, and otherwise slot 4.
        int boardIndex = boardCopy[3] == 0 ? 3 : (boardCopy[4] == 0 ? 4 : -1);
        if (boardIndex == -1) {
            return;
        }
        
        // Tries each remaining card in that slot, one draw per pass from the position left after
        // the known cards were removed.
        for (int pos = deck.position; pos < 52; pos++) {
            byte nextCard = deck.draw();
            boardCopy[boardIndex] = nextCard;
            System.arraycopy(boardCopy, 0, powerBoard, 2, 5);
            int newStrength = Game.evaluateHand(powerBoard, bestHand);
            int newRank = newStrength / 100000000;
            
            if (newRank <= currentRank) {
                continue;
            }
            
            int cardRank = Game.lowNibble(nextCard);
            // For the four lowest categories the new card must share a low nibble with a hole
            // card, so a jump made by any other card is not counted.
            if (newRank < 4) {
                if (cardRank == Game.lowNibble(this.holeCards[0]) || cardRank == Game.lowNibble(this.holeCards[1])) {
                    this.outsByCategory[newRank]++;
                    this.outCount++;
                }
                continue;
            }
            
            // From category 4 up, a hole card must be among the five best cards. The break counts
            // the card once even when both hole cards are there.
            for (int j = 0; j < bestHand.length; j++) {
                if (this.holeCards[0] == bestHand[j] || this.holeCards[1] == bestHand[j]) {
                    this.outsByCategory[newRank]++;
                    this.outCount++;
                    break;
                }
            }
        }
        
        if (this.outCount > 0) {
            // 47 unseen cards while slot 3 is empty (52 minus 2 hole cards and 3 board cards), and
            // 46 after it is filled.
            int unseen = Game.boardCards[3] == 0 ? 47 : 46;
            // hitChance is the fixed-point probability of hitting, 1 - (unseen - n)/unseen. For
            // example, 9 outs of 47 gives about 0.19. oddsAgainst is the odds against that,
            // 1/p - 1, about 4.2.
            this.hitChance = TextPager.toFixed(1) - TextPager.fixedDiv(TextPager.toFixed(unseen) - TextPager.toFixed(this.outCount), TextPager.toFixed(unseen));
            this.oddsAgainst = TextPager.fixedDiv(TextPager.toFixed(1), this.hitChance) - TextPager.toFixed(1);
        }
    }

    /**
     * Writes the fields in a fixed order between two marker shorts, and load must read them in the
     * same order. writeByte and writeShort keep only the low bits, so playerType, style and status
     * must fit a signed byte and nameId a short to round-trip.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeShort(-8531);
        out.writeByte(this.playerType);
        out.writeShort(this.nameId);
        out.writeByte(this.holeCards[0]);
        out.writeByte(this.holeCards[1]);
        out.writeInt(this.chips);
        out.writeInt(this.bet);
        out.writeByte(this.style);
        out.writeByte(this.owesTurn ? 1 : 0);
        out.writeByte(this.actedThisHand ? 1 : 0);
        out.writeByte(this.slowPlayed ? 1 : 0);
        out.writeByte(this.status);
        out.writeInt(this.handsPlayed);
        out.writeShort(-16657);
    }

    public final void load(DataInputStream in) throws IOException {
        if (in.readShort() != -8531) {
            throw new IOException("PokerPlayer.Load Error");
        }
        this.playerType = in.readByte();
        this.nameId = in.readShort();
        // An id of -1 takes the name from Game.playerName; any other id is looked up as text
        // through GameCanvas.font.
        if (this.nameId != -1) {
            this.name = GameCanvas.font.getText(this.nameId);
        } else {
            this.name = Game.playerName;
        }
        this.holeCards[0] = in.readByte();
        this.holeCards[1] = in.readByte();
        this.chips = in.readInt();
        this.bet = in.readInt();
        this.style = in.readByte();
        // Only 1 reads back as true, which matches the 1 or 0 that save writes.
        this.owesTurn = in.readByte() == 1;
        this.actedThisHand = in.readByte() == 1;
        this.slowPlayed = in.readByte() == 1;
        this.status = in.readByte();
        this.handsPlayed = in.readInt();
        // Checking the trailing marker rejects data whose field layout differs from what save
        // writes.
        if (in.readShort() != -16657) {
            throw new IOException("PokerPlayer.Load Error");
        }
    }
}

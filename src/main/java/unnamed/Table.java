/*
 * Runs the menus outside the table, the pause menu over it and a one-key dialog, all from static
 * state shared with GameCanvas, Game, TextPager and ScoreSyncThread. Each frame update() reads
 * keys, rebuilds the row list for the current page with buildRows and hands a chosen row id to
 * choose, while paint() rebuilds the same rows to draw them, so both always agree on what is
 * listed. Pages sit on pageStack with depth as the current slot; push, back and goToState all
 * funnel through showPage, which resets the selection, the notice timer and any text entry. Online
 * work goes through startTask, which pushes page 56; that page waits for nextState, which this
 * class only clears, or for a timeout, then shows ScoreSyncThread.resultCode. configure supplies
 * the blink and step periods that paint divides by, so it must run before the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menu: every page outside the table, the in-game pause menu and the one-key dialog. A page
 * shows its title (text 600 + page) and rows of text ids; pageStack[0] is the root and back
 * returns to the page below. Everything is static, like Game.
 */
public final class Table {
    public static int page;
    /**
     * push has no bound check, so page nesting must stay under eight levels.
     */
    public static int[] pageStack = new int[8];
    /**
     * Index in pageStack of the page shown; 0 is the root, which back and the back key treat
     * specially.
     */
    private static int depth;
    /**
     * Set on every page change; the text-entry cursor blinks in phase from this moment.
     */
    public static long lastTime;
    public static int selectedIndex;
    public static int animHeight;
    public static int targetHeight;
    public static boolean running;
    /**
     * -1 means no result yet; page 56 polls it and shows the page it names.
     */
    public static int nextState = -1;
    /**
     * Reply text drawn under a message page; startTask empties it so a task with no reply shows
     * nothing.
     */
    public static StringBuffer buffer = new StringBuffer();
    public static boolean busy;
    public static boolean continuing;
    public static boolean resuming;
    public static boolean dialogOpen;
    /**
     * Whether the table was already paused before the dialog opened, so closing the dialog only
     * unpauses a pause the dialog itself caused.
     */
    private static boolean dialogPaused;
    private static int blinkTime;
    private static int stepTime;
    private static int timeout;
    private static int noticeTime;
    /**
     * 0 means no empty-name notice; otherwise the time it appeared, cleared by update once
     * noticeTime has passed.
     */
    private static long noticeStart;
    /**
     * Ten slots; page 0, the longest, adds at most nine rows.
     */
    private static int[] rows = new int[10];
    private static int rowCount;
    /**
     * Scratch buffer reused by every drawing method, so no text must be kept in it across calls.
     */
    private static StringBuffer line = new StringBuffer();

    /**
     * All four values are milliseconds, as they are compared with differences of
     * System.currentTimeMillis().
     */
    public static void configure(int blink, int step, int netTimeout, int notice) {
        blinkTime = blink;
        stepTime = step;
        timeout = netTimeout;
        noticeTime = notice;
    }

    /**
     * Empties the stack so that p becomes the new root.
     */
    public static void goToState(int p) {
        depth = 0;
        showPage(p);
    }

    private static void showPage(int p) {
        pageStack[depth] = page = p;
        selectedIndex = 0;
        noticeStart = 0;
        lastTime = System.currentTimeMillis();
        // Text entry pages start from the name kept so far.
        if (p == 4 || p == 40) {
            // Name pages refill slot 0 with the kept name only when settings[9] marks a profile;
            // otherwise entry starts empty.
            TextPager.slots[0].setLength(0);
            if (GameCanvas.settings[9] == 1) TextPager.slots[0].append(Game.playerName);
            TextPager.inputMode = 2;
        } else if (p == 7) {
            TextPager.slots[1].setLength(0);
            TextPager.inputMode = 1;
        }
        // Cleared the same way updateEntry clears it when its repeat timer runs out, so no key
        // state carries from one page into the next.
        TextPager.lastKey = -1;
        GameCanvas.needsRepaint = true;
    }

    private static void push(int p) {
        depth++;
        showPage(p);
    }

    private static void back() {
        // At the root this re-shows the root page, which still resets its selection.
        if (depth > 0) depth--;
        showPage(pageStack[depth]);
    }

    /**
     * Sound counts as on only with a player that is active; setSound still records the choice in
     * settings[0] when there is no player.
     */
    private static boolean soundOn() {
        return GameCanvas.soundPlayer != null && GameCanvas.soundPlayer.active;
    }

    private static void setSound(boolean on) {
        if (GameCanvas.soundPlayer != null) GameCanvas.soundPlayer.setActive(on);
        GameCanvas.settings[0] = on ? 1 : 0;
    }

    private static void addRow(int id) {
        rows[rowCount++] = id;
    }

    // Row ids are the texts shown: 660 yes, 661 no, 662-670 main menu, 671-675 options, 676-677
    // pause, 678-683 online, 24-26 tournaments; 1-5 are the ratings.
    private static void buildRows(int p) {
        // Rebuilt on every update and paint, so labels such as 671/672 follow a toggle on the very
        // next frame.
        rowCount = 0;
        switch (p) {
            case 0:
                // settings[3] is set to 1 when a tournament starts, so Continue also appears for a
                // saved tournament with nothing in memory.
                if (resuming || GameCanvas.settings[3] != 0) addRow(662);
                addRow(663);
                addRow(664);
                addRow(665);
                addRow(666);
                addRow(667);
                if (ScoreSyncThread.deployed) addRow(668);
                if (GameCanvas.settings[6] == 1) addRow(669);
                addRow(670);
                break;
            case 1:
                addRow(24);
                addRow(25);
                addRow(26);
                break;
            case 2:
                addRow(soundOn() ? 671 : 672);
                addRow(GameCanvas.settings[16] == 1 ? 673 : 674);
                addRow(675);
                break;
            case 5:
                addRow(678);
                addRow(679);
                if (ScoreSyncThread.isUnregistered()) {
                    addRow(680);
                    addRow(681);
                }
                addRow(682);
                addRow(683);
                break;
            case 6:
                // Ratings 1 to 5 are stored as their own values; drawRows prints ids below 10 as
                // numbers.
                for (int i = 1; i <= 5; i++) addRow(i);
                break;
            case 13:
            // Pages 13, 15 and 47 are yes/no confirmations sharing the same two rows.
            case 15:
            case 47:
                addRow(660);
                addRow(661);
                break;
            case 99: // the pause menu over the table
                addRow(676);
                addRow(soundOn() ? 671 : 672);
                addRow(677);
                break;
        }
    }

    /**
     * Every way into the table except the tutorial passes here, marking the tutorial done and the
     * profile as kept.
     */
    private static void startGame() {
        Game.tutorialDone = true;
        GameCanvas.settings[9] = 1; // a profile starts here
        GameCanvas.setTransition(4);
    }

    private static void startTask(int task, String name, String token, int score) {
        nextState = -1;
        buffer.setLength(0); // tasks without a text reply must not show the last one's
        // Registration is started from the entry pages; its result returns to the online page.
        while (page == 7 || page == 40) page = pageStack[--depth];
        new ScoreSyncThread(task, name, token, score).start();
        push(56);
    }

    private static void choose(int id) {
        switch (id) {
            case 660: // yes
                if (page == 15) {
                    setSound(true);
                } else if (page == 13) {
                    GameCanvas.exitGame();
                    return;
                } else if (page == 47) {
                    // With depth -1, the push in startTask places page 56 at the root, so its
                    // result page also sits at depth 0 and its key leads to goToState(0).
                    depth = -1;
                    startTask(30, null, null, ScoreSyncThread.pendingScore);
                    return;
                }
            // On page 15 a yes falls through to here after turning sound on, and the id check
            // below keeps setSound(false) for no only; a yes on any page other than 13, 15 or 47
            // also falls through to back().
            case 661: // no
                if (page == 15) {
                    if (id == 661) setSound(false);
                    goToState(0);
                    GameCanvas.setTransition(3);
                    if (GameCanvas.soundPlayer != null) GameCanvas.soundPlayer.playOnce(0);
                } else if (page == 47) {
                    goToState(0);
                } else {
                    back();
                }
                return;
            case 662: // continue: the game in memory as it was, else the saved tournament
                if (resuming) {
                    GameCanvas.setTransition(4);
                    return;
                }
                // Marks this start as a continuation before loadData(true) restores the saved
                // game.
                continuing = true;
                GameCanvas.loadData(true);
                startGame();
                return;
            case 663: // cash game
                continuing = resuming = false;
                Game.gameMode = 0;
                startGame();
                return;
            case 664:
                push(1);
                return;
            case 665: // tutorial
                continuing = resuming = false;
                Game.gameMode = 0;
                Game.startTutorial(0);
                GameCanvas.setTransition(4);
                return;
            case 666:
                push(2);
                return;
            case 667:
                push(3);
                return;
            case 668:
                push(5);
                return;
            case 669:
                if (InputBase.openUrl(GameCanvas.unityCatalogUrl) == 2) GameCanvas.exitGame();
                return;
            case 670:
                push(13);
                return;
            case 24:
            case 25:
            case 26: // tournaments
                continuing = resuming = false;
                Game.gameMode = 1;
                // Ids 24 to 26 map to stake levels 0 to 2; for example 25 gives level 1.
                Game.stakeLevel = id - 24;
                Game.levelTitleId = id;
                GameCanvas.settings[3] = 1;
                startGame();
                return;
            case 671:
            case 672:
                setSound(!soundOn());
                return;
            case 673:
            case 674:
                // Row 673 shows while settings[16] is 1 and choosing it stores 0, so the row flips
                // to 674, and choosing 674 stores 1.
                GameCanvas.settings[16] = id == 674 ? 1 : 0;
                return;
            case 675:
                push(4);
                return;
            case 676: // resume
                // Clearing both flags is what ends the pause; updateActionButtons then refreshes
                // the table's keys.
                GameCanvas.wasPaused = GameCanvas.pendingResume = false;
                GameCanvas.updateActionButtons();
                return;
            case 677: // main menu; the game stays in memory for Continue
                // Only tournament games are saved; a cash game survives only in memory through
                // resuming.
                if (Game.gameMode == 1) GameCanvas.saveData(true);
                GameCanvas.wasPaused = GameCanvas.pendingResume = false;
                resuming = true;
                goToState(0);
                GameCanvas.setScreenState(3);
                return;
            case 678:
                startTask(29, null, null, 0);
                return;
            case 679:
                startTask(30, null, null, Game.careerScore);
                return;
            case 680:
                startTask(27, null, null, 0);
                return;
            case 681:
                GameCanvas.startNewGame();
                back();
                return;
            case 682:
                push(6);
                return;
            case 683:
                startTask(28, null, null, 0);
                return;
            default: // a rating, in the registered nickname if there is one (a guest has none)
                boolean named = !ScoreSyncThread.isUnregistered() && !ScoreSyncThread.guest;
                // The rating id 1 to 5 travels as the score argument of task 25.
                startTask(25, named ? ScoreSyncThread.nickname.toString() : Game.playerName, null, id);
        }
    }

    public static void openDialog() {
        dialogOpen = true;
        // Remembered so updateDialog can tell whether to unpause on close.
        dialogPaused = GameCanvas.wasPaused;
        if (GameCanvas.screenState == 4) GameCanvas.wasPaused = true;
        GameCanvas.needsRepaint = true;
    }

    // The dialog's one key returns to the screen under it.
    private static boolean updateDialog() {
        // Returns true for as long as the dialog is open, so callers skip all other input that
        // frame.
        if (!dialogOpen) return false;
        InputBase.clearSoftKeys();
        InputBase.setSoftKey(138, 0);
        // Any of the three masked keys closes the dialog.
        if (InputBase.isKeyDown(262144 | 131072 | 16) != 0) {
            dialogOpen = false;
            if (GameCanvas.screenState == 4 && !dialogPaused) {
                GameCanvas.wasPaused = GameCanvas.pendingResume = false;
                GameCanvas.updateActionButtons();
            }
            GameCanvas.needsRepaint = true;
        }
        return true;
    }

    // Moves the cursor and returns the row chosen, or -1.
    private static int updateRows() {
        // Rows can shrink between frames, for example page 5 loses 680 and 681 once registered, so
        // a stale index falls back to the first row.
        if (selectedIndex < 0 || selectedIndex >= rowCount) selectedIndex = 0;
        if (InputBase.isKeyDown(1) != 0) {
            // Adding rowCount - 1 before the modulo wraps upward without going negative: with
            // three rows, 0 becomes 2.
            selectedIndex = (selectedIndex + rowCount - 1) % rowCount;
            GameCanvas.needsRepaint = true;
        } else if (InputBase.isKeyDown(2) != 0) {
            selectedIndex = (selectedIndex + 1) % rowCount;
            GameCanvas.needsRepaint = true;
        } else if (InputBase.isKeyDown(131072 | 16) != 0) {
            GameCanvas.needsRepaint = true;
            return rows[selectedIndex];
        }
        return -1;
    }

    // Text entry: the slot, letters or digits, until OK; a name must not be empty.
    private static boolean updateEntry(StringBuffer slot) {
        TextPager.handleTextInput(slot);
        // The repeat timer counts down one step per call; reaching zero ends the pending key so
        // the next press starts afresh.
        if (TextPager.repeatTimer > 0 && --TextPager.repeatTimer == 0) TextPager.lastKey = -1;
        if (InputBase.isKeyDown(131072) == 0) return false;
        // An OK on an empty slot starts the notice instead of accepting, and paint shows text 684
        // while noticeStart is set.
        if (slot.length() == 0) {
            noticeStart = System.currentTimeMillis();
            GameCanvas.needsRepaint = true;
            return false;
        }
        return true;
    }

    public static void update() {
        // The dialog takes all input first; nothing below runs while it is open.
        if (updateDialog()) return;
        long now = System.currentTimeMillis();
        InputBase.clearSoftKeys();
        // Page 15 shows no soft key 1, which also matches the back key being ignored there.
        if (page != 15) InputBase.setSoftKey(page == 0 && depth == 0 ? 140 : 134, 1);
        if (page != 56) InputBase.setSoftKey(138, 0);
        // The empty-name notice disappears once noticeTime milliseconds have passed.
        if (noticeStart != 0 && now - noticeStart > noticeTime) {
            noticeStart = 0;
            GameCanvas.needsRepaint = true;
        }
        buildRows(page);
        switch (page) {
            // Page -1 is the start state: it names the player, then asks about sound on page 15.
            case -1:
                // Until a profile is kept, the player has the default name.
                if (GameCanvas.settings[9] == 0) Game.playerName = GameCanvas.font.getText(488);
                GameCanvas.checkDemoMode();
                goToState(15);
                return;
            case 56: // connecting
                if (nextState != -1) {
                    int p = nextState;
                    nextState = -1;
                    // showPage rather than push, so the result replaces page 56 in the same stack
                    // slot.
                    showPage(p);
                } else if (now - ScoreSyncThread.startTime > timeout || InputBase.isKeyDown(262144) != 0) {
                    running = false;
                    showPage(ScoreSyncThread.resultCode);
                }
                return;
            case 4: // player name
                if (updateEntry(TextPager.slots[0])) {
                    Game.playerName = TextPager.slots[0].toString();
                    GameCanvas.settings[9] = 1;
                    back();
                    return;
                }
                break;
            case 40: // nickname to register
                if (updateEntry(TextPager.slots[0])) {
                    // In mode 8 the nickname alone registers; otherwise page 7 asks for the number
                    // token first.
                    if (ScoreSyncThread.mode == 8) {
                        startTask(26, TextPager.slots[0].toString(), null, 0);
                    } else {
                        push(7);
                    }
                    return;
                }
                break;
            case 7: // number token
                if (updateEntry(TextPager.slots[1])) {
                    startTask(26, TextPager.slots[0].toString(), TextPager.slots[1].toString(), 0);
                    return;
                }
                break;
        }
        // Back asks to quit from the root main menu, returns to the menu from any other root page,
        // and saves the options when leaving page 2.
        if (InputBase.isKeyDown(262144) != 0 && page != 15) {
            if (page == 0 && depth == 0) {
                push(13);
            } else if (depth == 0) {
                goToState(0);
            } else {
                if (page == 2) GameCanvas.saveData(false);
                back();
            }
            return;
        }
        if (rowCount > 0) {
            int id = updateRows();
            if (id != -1) choose(id);
        } else if (page >= 37 && page <= 55 && page != 40 && InputBase.isKeyDown(131072 | 16) != 0) {
            // A result page's key returns to the page that started the task; 38 goes on to the
            // name entry.
            if (page == 38) {
                showPage(40);
            } else if (depth == 0) {
                goToState(0);
            } else {
                back();
            }
        }
    }

    public static void paint(Graphics g) {
        BitmapFont font = GameCanvas.font;
        int w = GameCanvas.screenWidth;
        int lh = font.lineHeight;
        g.setClip(0, 0, w, GameCanvas.screenHeight);
        // The panel leaves one line plus margins at the bottom for the soft keys.
        drawPanel(g, 2, 2, w - 4, GameCanvas.screenHeight - lh - 4);
        drawPanelEdge(g, 2, 2, w - 4, GameCanvas.screenHeight - lh - 4);
        // First row sits half a line below the title line.
        int y = 6 + lh + (lh >> 1);
        buildRows(page);
        boolean message = false;
        if (rowCount > 0) {
            drawRows(g, y);
        } else if (page == 3 || page == 45) {
            drawScores(g, y - (lh >> 1) - 2); // ten rows fit above the soft keys
        } else if (page == 4 || page == 40 || page == 7) {
            line.setLength(0);
            line.append(TextPager.slots[page == 7 ? 1 : 0]);
            // The cursor shows on even periods: with blinkTime 500, 1200 ms elapsed gives 2, so
            // the underscore is drawn.
            if ((System.currentTimeMillis() - lastTime) / blinkTime % 2 == 0) line.append('_');
            font.drawBuffer(g, 8, y, line);
            if (noticeStart != 0) font.drawTextAt(g, 8, y + 2 * lh, w - 16, 684, 0);
        } else if (page == 56) {
            line.setLength(0);
            // Draws 0 to 3 dots, one more every stepTime since the task started, then starts
            // again.
            for (long i = (System.currentTimeMillis() - ScoreSyncThread.startTime) / stepTime % 4; i > 0; i--) line.append('.');
            font.setAlignment(1);
            font.drawBuffer(g, w >> 1, y + lh, line);
            font.restoreAlignment();
        } else { // a message has no title: its whole text stands at the top, and buffer below it
            message = true;
            // The message may use every line above the soft keys; visibleLines is set back to 1
            // afterwards because it is shared by all drawing.
            BitmapFont.visibleLines = (GameCanvas.screenHeight - 2 * lh - 8) / lh; // all above the soft keys
            font.drawTextAt(g, 8, 4, w - 16, 600 + page, 0);
            // The first value from measureText is used as the message's line count, placing buffer
            // half a line below the wrapped text.
            y = 4 + font.measureText(false, 600 + page, w - 16, 1, 0)[0] * lh + (lh >> 1);
            if (buffer.length() > 0 && page != 37) font.drawBufferAt(g, 8, y, w - 16, buffer, 0);
            BitmapFont.visibleLines = 1;
        }
        if (!message) {
            font.setAlignment(1);
            // Page -1 uses title 600 rather than an index below it.
            font.drawText(g, w >> 1, 4, 600 + (page < 0 ? 0 : page));
            font.restoreAlignment();
        }
        if (dialogOpen) drawDialog(g);
    }

    private static void drawRows(Graphics g, int y) {
        BitmapFont font = GameCanvas.font;
        int w = GameCanvas.screenWidth;
        int rowHeight = font.lineHeight + 1;
        // Rows that fit between y and the soft key strip; for example screen height 208 and line
        // height 10 give y 21 and (208 - 14 - 21) / 11 = 15 rows.
        int visible = (GameCanvas.screenHeight - font.lineHeight - 4 - y) / rowHeight;
        // Scrolls so the selected row is the last one visible: with 4 visible and row 6 selected,
        // rows 3 to 6 are drawn.
        int first = selectedIndex >= visible ? selectedIndex - visible + 1 : 0;
        for (int i = first; i < rowCount && i < first + visible; i++, y += rowHeight) {
            if (i == selectedIndex) {
                g.setColor(0x3060C0);
                g.fillRect(6, y - 1, w - 12, rowHeight);
            }
            if (rows[i] < 10) {
                line.setLength(0);
                line.append(rows[i]);
                font.drawBuffer(g, 10, y, line);
            } else {
                font.drawText(g, 10, y, rows[i]);
            }
            if (page == 1) {
                line.setLength(0);
                // Stake pages list each level's amount from levelTable at the right, by row index.
                TextPager.appendMoney(line, Game.levelTable[i][0]);
                font.drawBuffer(g, w - 10 - font.measureWidth(line), y, line);
            }
        }
    }

    // The local table (page 3) or the online one (page 45): name, then score at the right.
    private static void drawScores(Graphics g, int y) {
        BitmapFont font = GameCanvas.font;
        int w = GameCanvas.screenWidth;
        // The local table always has ten rows; the online one has as many as were received.
        int n = page == 3 ? 10 : ScoreSyncThread.scoreTable.size;
        for (int i = 0; i < n; i++, y += font.lineHeight) {
            line.setLength(0);
            line.append(i + 1).append(' ');
            Game.appendShortName(line, page == 3 ? GameCanvas.playerNames[i] : ScoreSyncThread.scoreTable.names[i]);
            font.drawBuffer(g, 6, y, line);
            line.setLength(0);
            line.append(page == 3 ? GameCanvas.playerScores[i] : ScoreSyncThread.scoreTable.scores[i]);
            if (page == 45 && ScoreSyncThread.scoreTable.labels[i] != null) line.append(' ').append(ScoreSyncThread.scoreTable.labels[i]);
            font.drawBuffer(g, w - 6 - font.measureWidth(line), y, line);
        }
    }

    private static void drawDialog(Graphics g) {
        BitmapFont font = GameCanvas.font;
        int w = GameCanvas.screenWidth;
        // The dialog is four lines tall and centered vertically.
        int y = (GameCanvas.screenHeight >> 1) - font.lineHeight * 2;
        drawPanel(g, 4, y, w - 8, font.lineHeight * 4);
        drawPanelEdge(g, 4, y, w - 8, font.lineHeight * 4);
        line.setLength(0);
        line.append(Game.message);
        font.drawBufferAt(g, 8, y + font.lineHeight, w - 16, line, 0);
    }

    // The pause menu over the table, run by Game each frame while GameCanvas.wasPaused.
    public static void updatePauseMenu() {
        if (updateDialog()) return;
        InputBase.clearSoftKeys();
        InputBase.setSoftKey(138, 0);
        // Selection resets only when arriving from another page, so it survives across frames
        // while paused.
        if (page != 99) {
            page = 99;
            selectedIndex = 0;
        }
        buildRows(99);
        int id = updateRows();
        if (id != -1) choose(id);
    }

    public static void drawOverlay(Graphics g) {
        if (dialogOpen) {
            drawDialog(g);
            return;
        }
        BitmapFont font = GameCanvas.font;
        // Height for the three pause rows plus padding.
        int h = (font.lineHeight + 1) * 3 + 8;
        // Subtraction binds tighter than the shift, so this centers the box: height 208 and h 41
        // give 83.
        int y = GameCanvas.screenHeight - h >> 1;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawPanel(g, 8, y, GameCanvas.screenWidth - 16, h);
        drawPanelEdge(g, 8, y, GameCanvas.screenWidth - 16, h);
        buildRows(99);
        drawRows(g, y + 4);
    }

    public static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0x102040);
        g.fillRect(x, y, w, h);
        if (TextPager.images[1] != null) {
            // Tiles image 1 across the panel's top edge; the clip keeps the last tile inside, and
            // anchor 20 is TOP | LEFT.
            for (int i = x; i < x + w; i += TextPager.images[1].getWidth()) g.drawImage(TextPager.images[1], i, y, 20);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawPanelEdge(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xFFFFFF);
        // Width and height minus one keep the outline on the panel's own outer pixels.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // A frame that closes in on a newly dealt card as its timer t runs down.
    public static void drawBadge(Graphics g, int x, int y, int w, int h, int t) {
        if (t <= 0) return;
        g.setColor(0xFFFF00);
        // The frame lies t pixels outside on each side: t 3 around an 11x14 card draws a 17x20
        // outline at (x - 3, y - 3).
        g.drawRect(x - t, y - t, w + 2 * t - 1, h + 2 * t - 1);
    }
}

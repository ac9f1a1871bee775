/*
 * Runs the whole game as one canvas: start() launches a thread that, holding frameLock, calls
 * updateGame, repaints and sleeps so each frame takes about 70 ms. screenState picks the work each
 * frame: states 0 and 1 load resources behind a splash image, states 2 and 3 hand update and paint
 * to Table, and state 4 hands them to Game. Other classes read and write the static fields
 * directly, above all the settings array, the fonts, the ten-entry score table and the soft keys.
 * Options and game state are saved to and loaded from two records in one fixed field order. Hiding
 * the canvas freezes updates, and on return some states show a prompt until a key is pressed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends InputBase implements Runnable {
    public static MIDlet midlet;
    public static Thread gameThread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * True only in a frame where paint has just cleared the whole screen; drawBackground tiles the
     * backdrop only then, and paint clears the flag at the end of the frame.
     */
    public static boolean backgroundDrawn;
    public static boolean needsRepaint;
    /**
     * Set when the canvas is hidden during play (state 4 with no pager active); pendingResume is
     * set only if the game was not already paused at that moment.
     */
    public static boolean wasPaused = false;
    public static boolean pendingResume = false;
    public static boolean hidden = false;
    public static boolean showMemory = false;
    private static StringBuffer memoryText = new StringBuffer();
    public static boolean showFps = false;
    /**
     * Wall-clock time of the last one-second FPS sample; frameCounter counts frames since then and
     * fps holds the last published count.
     */
    private long lastFpsTime;
    private int frameCounter;
    private static int fps;
    private int lastFps;
    private static StringBuffer fpsText = new StringBuffer();
    public static BitmapFont font;
    public static BitmapFont currentFont;
    public static BitmapFont[] fonts;
    public static Random random = new Random();
    /**
     * cheatEntering is true between the start key and the fourth digit; cheatCode accumulates the
     * digits in decimal.
     */
    private boolean cheatEntering;
    private int cheatCode;
    public static SoundPlayer soundPlayer;
    public static int soundPosition;
    public static boolean optionsChanged = false;
    public static String unityCatalogUrl;
    public static String appVendorName;
    public static String appName;
    public static String appVersion;
    public static boolean touchEnabled = true;
    /**
     * Score table kept in descending order by insertScore; slot 0 is the best entry, and names and
     * scores share the same index.
     */
    public static String[] playerNames = new String[10];
    public static int[] playerScores = new int[10];
    public static boolean demoMode = false;
    /**
     * stateTicks counts update frames in the loading states and stateDuration is the tick count at
     * which the splash hands over to state 2.
     */
    public static int screenState;
    public static int stateDuration;
    public static int stateTicks;
    /**
     * Shared option and flag slots addressed by fixed indices, for example 5 for demo mode, 2 for
     * the chosen language plus one and 9 for whether career data follows in the options record.
     */
    public static int[] settings = new int[19];
    public static boolean hasSavedState = false;
    public static int languageIndex = 0;
    public static String[] languageNames = null;
    public static String[] languageCodes = null;
    public static boolean stateLoaded = false;
    /**
     * Held for the whole of each frame's update, paint and sleep, so other threads that lock it
     * wait until the frame ends.
     */
    public static Object frameLock;
    /**
     * needsFullPaint asks paint to show the resume prompt; overlayShown records that the prompt is
     * already up; repaintPending cancels the prompt on the next paint.
     */
    public static boolean needsFullPaint = false;
    public static boolean repaintPending = false;
    public static boolean overlayShown = false;
    public static boolean cheatsEnabled = false;
    /**
     * Offset added to the player's advice text id by debug code 7777, cycling through 0 to 26.
     */
    public static int adviceOffset;
    /**
     * Scroll position of the tiled backdrop, kept between minus the tile width and -1 by
     * updateGame.
     */
    private static int backgroundOffset = 0;
    /**
     * Screen state to enter halfway through a transition; transitionState is 0 for none, 1 while
     * the squares grow and 2 while they shrink.
     */
    public static int nextState = -1;
    public static int transitionState = 0;
    /**
     * Edge length in pixels of the transition squares, from 0 up to 20, the size of a grid cell.
     */
    private static int transitionProgress = 0;

    /**
     * Size changes are ignored, so drawing keeps using the 128 by 128 size set in the constructor.
     */
    public final void sizeChanged(int w, int h) {
    }

    /**
     * Reads the JAD properties into settings and then enters state 0, so the first frames of the
     * loop begin loading resources.
     */
    public GameCanvas(MIDlet midlet) {
        GameCanvas.midlet = midlet;
        screenWidth = screenHeight = 128;
        appName = midlet.getAppProperty("MIDlet-Name");
        appVersion = midlet.getAppProperty("MIDlet-Version");
        midlet.getAppProperty("MIDlet-Vendor");
        unityCatalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
        settings[6] = unityCatalogUrl != null ? 1 : 0;
        String demoProperty = midlet.getAppProperty("UNITYDEMOMODE");
        settings[5] = demoProperty != null && demoProperty.equals("Y") ? 1 : 0;
        // Assigns 0 to settings[8] and then compares it with the demo flag. Outside demo mode
        // settings[4] copies ScoreSyncThread.mode, and in demo mode the else branch always matches
        // because settings[5] is 1 only when the property is "Y", so settings[4] becomes 1.
        if ((settings[8] = 0) == settings[5]) {
            settings[4] = ScoreSyncThread.mode;
        } else if (demoProperty != null && demoProperty.equals("Y")) {
            settings[4] = 1;
        }

        settings[7] = 1;

        // Gives each TextPager slot an empty buffer so the pager can append to it without a null
        // check.
        for (int i = 0; i < TextPager.slots.length; ++i) {
            TextPager.slots[i] = new StringBuffer();
        }

        Table.configure(500, 1000, 9000, 6000);
        setScreenState(0);
    }

    /**
     * Synchronized with the null check, so repeated calls never start a second loop thread while
     * one is recorded.
     */
    public final synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    /**
     * Clearing gameThread makes the loop in run leave its inner while and return at the end of the
     * current frame.
     */
    public static synchronized void stopThread() {
        gameThread = null;
        System.gc();
    }

    /**
     * Frame loop: each frame updates, repaints and waits for the paint to finish through
     * serviceRepaints before sleeping. Any Throwable ends the thread silently.
     */
    public final void run() {
        try {
            long frameStart = 0L;

            while (true) {
                while (gameThread != null) {
                    synchronized (frameLock) {
                        frameStart = System.currentTimeMillis();
                        updateGame();
                        repaint();
                        serviceRepaints();
                        // about 70 ms per frame, never less than 2 ms of sleep
                        int delay;
                        // Worked example: if a frame's work took 50 ms the delay is 20 ms; if it
                        // took 80 ms the delay is negative, so the 2 ms floor applies and slower
                        // frames still yield the CPU.
                        if ((delay = (int) (70L - (System.currentTimeMillis() - frameStart))) < 2) {
                            delay = 2;
                        }

                        if (delay > 0) {
                            try {
                                Thread.sleep(delay);
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                }
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops sound and marks the canvas hidden, which makes updateGame do nothing until showNotify
     * clears the flag. During play with no pager open, it also records a pause and forces a full
     * clear on the next paint.
     */
    public final void hideNotify() {
        if (SoundPlayer.enabled && soundPlayer != null) {
            soundPlayer.stopSound();
        }

        hidden = true;
        if (screenState == 4 && TextPager.stackTop < 0) {
            if (!wasPaused) {
                pendingResume = true;
            }

            wasPaused = true;
            needsRepaint = true;
        }

    }

    /**
     * In the splash states, menu page 15, state 3 or while the pager is active, it asks paint to
     * show the resume prompt. If that prompt is already up it returns at once, so hidden and the
     * timers stay as they are until paint calls this method again after the key press.
     */
    public final void showNotify() {
        if (screenState == 2 && Table.page == 15 || screenState == 3 || screenState == 0 || screenState == 1 || TextPager.stackTop >= 0) {
            needsFullPaint = true;
            if (overlayShown) {
                return;
            }
        }

        Table.lastTime = System.currentTimeMillis();
        ScoreSyncThread.startTime = System.currentTimeMillis();
        // Resets Table and ScoreSyncThread timers above so the time spent hidden is not counted
        // as elapsed game time.
        if (hidden) {
            hidden = false;
            needsRepaint = true;
            resetKeys();
            if (screenState == 4 && TextPager.stackTop < 0) {
                wasPaused = true;
            }

            if (!wasPaused) {
                pendingResume = false;
            }

            // Restarts sound 0 from the start when returning to state 3, except when the first
            // entry of Table.pageStack is 37 or 13.
            if (SoundPlayer.enabled && soundPlayer != null && Table.pageStack != null) {
                if (screenState == 3 && Table.pageStack[0] != 37 && Table.pageStack[0] != 13) {
                    soundPosition = 0;
                    soundPlayer.playOnce(0);
                }

            }
        }
    }

    /**
     * Draws in layers: an optional full clear, the optional resume prompt, then the content for
     * the current state, then the transition squares and debug readouts. Returns before the later
     * layers while the prompt is up, while the pager is active or while the splash image is still
     * missing.
     */
    public final void paint(Graphics graphics) {
        if (needsRepaint) {
            graphics.setColor(394270);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            needsRepaint = false;
            backgroundDrawn = true;
        }

        // The resume prompt: it clears the screen and draws text 60 centred. Until a key in mask
        // 4096 is down it sets overlayShown and returns, skipping all other drawing; on the key
        // press it runs showNotify with overlayShown cleared so the timer reset and unhiding take
        // place.
        if ((screenState == 2 && Table.page == 15 || screenState == 3 || screenState == 0 || screenState == 1 || TextPager.stackTop >= 0) && needsFullPaint && !repaintPending) {
            updateKeys();
            graphics.setColor(394270);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);

            try {
                font.setAlignment(1);
                font.drawText(graphics, screenWidth >> 1, screenHeight >> 1, 60);
                font.restoreAlignment();
            } catch (Exception e) {
            }

            if (isKeyDown(4096) == 0) {
                overlayShown = true;
                return;
            }

            overlayShown = false;
            showNotify();
            needsFullPaint = false;
            overlayShown = true;
        }

        // A pending repaint request cancels the prompt for this frame and marks it as handled.
        if (repaintPending) {
            repaintPending = false;
            needsFullPaint = false;
            overlayShown = true;
        }

        if (TextPager.stackTop >= 0) {
            TextPager.drawProgress(graphics);
            return;
        } else {
            int x;
            int y;
            switch (screenState) {
                case 0:
                case 1:
                    if (TextPager.images[0] != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The shift binds after the subtraction, so this centres the image: with a
                        // 128-pixel screen and a 100-pixel image, x is (128 - 100) >> 1 = 14.
                        x = screenWidth - TextPager.images[0].getWidth() >> 1;
                        y = screenHeight - TextPager.images[0].getHeight() >> 1;
                        graphics.drawImage(TextPager.images[0], x, y, 20);
                        TextPager.drawProgress(graphics, stateDuration, stateTicks);
                        break;
                    }
                    return;
                case 2:
                case 3:
                    // Tiles the backdrop before the menu is painted over it; drawBackground does
                    // nothing unless the screen was cleared this frame.
                    drawBackground(graphics);
                    if (screenState == 3) {
                        drawBackground(graphics);
                    }

                    Table.paint(graphics);
                    drawSoftKeys(graphics);
                    break;
                case 4:
                    Game.paint(graphics);
                    drawSoftKeys(graphics);
            }
        }

        drawTransition(graphics);
        if (showFps) {
            drawFps(graphics);
        }

        if (showMemory) {
            drawMemory(graphics);
        }

        // Cleared every frame, so backdrop tiles are drawn again only after another full clear.
        backgroundDrawn = false;
    }

    /**
     * Counts frames and, once more than a second has passed since the last sample, publishes the
     * count to fps and restarts the count at 0.
     */
    private void updateFps() {
        int count = 0;
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            lastFpsTime = System.currentTimeMillis();
            fps = frameCounter;
            count = 0;
        } else {
            count = frameCounter + 1;
        }

        frameCounter = count;
    }

    /**
     * Rebuilds the text only when fps changes, then draws it at the top-left corner on a black box
     * as wide as the text and one line high.
     */
    private void drawFps(Graphics graphics) {
        if (lastFps != fps) {
            lastFps = fps;
            fpsText.setLength(0);
            fpsText.append(fps);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int width = font.measureWidth(fpsText);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, font.lineHeight);
        font.drawBuffer(graphics, 0, 0, fpsText);
    }

    /**
     * Right-aligns two numbers at the top of the screen: used heap (total minus free) on the first
     * line and free heap on the second, each on a black box of the text's width.
     */
    private static void drawMemory(Graphics graphics) {
        long totalMemory = java.lang.Runtime.getRuntime().totalMemory();
        long freeMemory = java.lang.Runtime.getRuntime().freeMemory();
        memoryText.setLength(0);
        memoryText.append((int) (totalMemory - freeMemory));
        int width = font.measureWidth(memoryText);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - width, 0, width, font.lineHeight);
        font.drawBuffer(graphics, screenWidth - width, 0, memoryText);
        memoryText.setLength(0);
        memoryText.append((int) freeMemory);
        width = font.measureWidth(memoryText);
        graphics.fillRect(screenWidth - width, font.lineHeight, width, font.lineHeight);
        font.drawBuffer(graphics, screenWidth - width, font.lineHeight, memoryText);
    }

    // Four-digit debug codes; 1938 toggles the debug mode the other codes require
    private void handleCheatCode() {
        // The key in mask 128 starts a new code; later presses of a key in mask 130880 append
        // getDigitPressed as the next decimal digit.
        if (isKeyDown(128) != 0) {
            cheatEntering = true;
            cheatCode = 0;
        } else if (cheatEntering && isKeyDown(130880) != 0) {
            cheatCode = cheatCode * 10 + getDigitPressed();
            // A code is judged once it reaches four digits. For example, pressing 1, 9, 3 and 8
            // gives 1, 19, 193 and then 1938. A leading zero does not raise the value, so it costs
            // an extra press.
            if (cheatCode >= 1000) {
                cheatEntering = false;
                if (cheatCode == 1938) {
                    cheatsEnabled = !cheatsEnabled;
                } else if (cheatsEnabled) {
                    int i;
                    switch (cheatCode) {
                        case 2005:
                            showFps = !showFps;
                            return;
                        case 2006:
                            showMemory = !showMemory;
                            return;
                        case 2007:
                            System.gc();
                            return;
                        case 2008:
                            settings[15] = settings[15] == 1 ? 0 : 1;
                            needsRepaint = true;
                            return;
                        case 2009:
                            Game.showStyles = !Game.showStyles;
                            needsRepaint = true;
                            return;
                        case 3001:
                            // Empties every occupied opponent seat (status not -1), giving it
                            // status 2 and clearing owesTurn.
                            for (i = 0; i < 6; ++i) {
                                if (i != Game.humanSeat && Game.seats[i].status != -1) {
                                    Game.seats[i].chips = 0;
                                    Game.seats[i].status = 2;
                                    Game.seats[i].owesTurn = false;
                                }
                            }

                            needsRepaint = true;
                            return;
                        case 3002:
                            Game.seats[Game.humanSeat].chips = 0;
                            Game.seats[Game.humanSeat].status = 2;
                            needsRepaint = true;
                            return;
                        case 3003:
                            if (Game.seats != null) {
                                // Doubles the human player's chips; 3004 halves them with a right
                                // shift, rounding down.
                                Game.seats[Game.humanSeat].chips = Game.seats[Game.humanSeat].chips + Game.seats[Game.humanSeat].chips;
                            }

                            needsRepaint = true;
                            return;
                        case 3004:
                            if (Game.seats != null) {
                                Game.seats[Game.humanSeat].chips >>= 1;
                            }

                            needsRepaint = true;
                            return;
                        case 3333:
                            break;
                        case 7771:
                            for (i = 0; i < 6; ++i) {
                                if (i != Game.humanSeat) {
                                    ++Game.seats[i].nameId;
                                    // Cycles each opponent's character id within its own inclusive
                                    // range from nameRanges, wrapping from the upper bound
                                    // back to the lower.
                                    if (Game.seats[i].nameId > Game.nameRanges[i][1]) {
                                        Game.seats[i].nameId = Game.nameRanges[i][0];
                                    }

                                    Game.seats[i].name = font.getText(Game.seats[i].nameId);
                                }
                            }

                            needsRepaint = true;
                            return;
                        case 7773:
                            ++Game.playerTraits;
                            // Masking with 15 keeps the four trait bits, so 15 wraps to 0.
                            Game.playerTraits &= 15;
                            needsRepaint = true;
                            return;
                        case 7777:
                            ++adviceOffset;
                            adviceOffset %= 27;
                            // Text ids above 132 are moved back by 28. For example, an advice id
                            // of 120 with an offset of 20 gives 140, which becomes 112.
                            i = Game.seats[Game.humanSeat].adviceId + adviceOffset;
                            if (i > 132) {
                                i -= 28;
                            }

                            TextPager.startPaging(8, Game.sprites[1].y + Game.sprites[1].marginY + (font.lineHeight << 1) - 2 - 6, screenWidth - 16, font.lineHeight * 6, i, font);
                            needsRepaint = true;
                            return;
                        case 7779:
                            ++Game.handNameOffset;
                            if (Game.handNameOffset >= Game.handNameIds.length) {
                                Game.handNameOffset = 0;
                            }

                            needsRepaint = true;
                            return;
                        case 9999:
                            // Resets the options, career stats and score table to their defaults,
                            // writes both records and then quits the application.
                            settings[3] = 0;
                            settings[2] = 0;
                            settings[16] = 1;
                            settings[0] = 0;
                            settings[9] = 0;
                            resetPlayerState();

                            int slot;
                            for (slot = 0; slot < 10; ++slot) {
                                playerNames[slot] = "DANIEL NEGREANU";
                                playerScores[slot] = 100;
                            }

                            saveData(true);
                            saveData(false);
                            exitGame();
                            return;
                        default:
                            return;
                    }

                }
            }
        }

    }

    /**
     * Stops and drops the sound player before asking the MIDlet to quit.
     */
    public static void exitGame() {
        if (soundPlayer != null) soundPlayer.stopSound();
        soundPlayer = null;
        System.gc();
        ((com.ixtatec.winatholdem.WinAtHoldemMidlet) midlet).quit();
    }

    private void updateGame() {
        // While hidden no input, animation or state logic runs, so the game stays frozen in the
        // background.
        if (!hidden) {
            updateKeys();
            // While the pager is active it only loads queued text and repaints; debug codes,
            // transitions and state updates wait until it closes.
            if (TextPager.stackTop >= 0) {
                TextPager.loadQueued();
                needsRepaint = true;
            } else {
                // backgroundOffset runs from minus the tile width up to 0 and then jumps back, so
                // the tiled background scrolls by one pixel a frame and repeats seamlessly every
                // tile width.
                if (TextPager.images[41] != null && backgroundOffset <= 0) {
                    // For example, with a 16-pixel tile the offset steps -16, -15, …, -1, and the
                    // next step reaches 0 and resets to -16.
                    ++backgroundOffset;
                    needsRepaint = true;
                    if (backgroundOffset >= 0) {
                        backgroundOffset = -TextPager.images[41].getWidth();
                    }
                }

                handleCheatCode();
                // A transition runs alongside the normal state update, so the current state keeps
                // updating while the squares animate.
                if (transitionState == 1 || transitionState == 2) {
                    updateTransition();
                }

                switch (screenState) {
                    case 0:
                        // Loads one group of resources per frame (splash and backdrop images, then
                        // sounds, then saved options, languages and fonts), counting a tick for
                        // each, and moves to state 1 once the font exists.
                        if (TextPager.images[0] == null) {
                            TextPager.loadImage(0);
                            TextPager.loadImage(41);
                            ++stateTicks;
                            return;
                        } else if (SoundPlayer.enabled && soundPlayer == null) {
                            soundPlayer = new SoundPlayer();
                            soundPlayer.resize(3);

                            for (int i = 0; i < 3; ++i) {
                                soundPlayer.loadSound(i, i);
                            }

                            ++stateTicks;
                            return;
                        } else if (font == null) {
                            loadData(false);
                            loadLanguages();
                            loadFonts();
                            ++stateTicks;
                            return;
                        } else {
                            setScreenState(1);
                        }
                        break;
                    case 1:
                        needsRepaint = true;
                        // Continues the tick count left from state 0: it spends a frame, loads the
                        // menu images in one frame, and then waits until stateTicks reaches
                        // stateDuration before entering state 2.
                        if (stateTicks < 1) {
                            ++stateTicks;
                            needsRepaint = true;
                            return;
                        } else if (TextPager.images[4] == null) {
                            TextPager.loadImage(4);
                            TextPager.loadImage(5);
                            TextPager.loadImage(6);
                            TextPager.loadImage(1);
                            TextPager.loadImage(29);
                            ++stateTicks;
                            return;
                        } else if (stateTicks < stateDuration >> 1) {
                            ++stateTicks;
                            return;
                        } else if (stateTicks < stateDuration) {
                            ++stateTicks;
                            return;
                        } else {
                            setScreenState(2);
                        }
                        break;
                    case 2:
                    case 3:
                        Table.update();
                        break;
                    case 4:
                        Game.updateFrame();
                }

                if (showFps) {
                    updateFps();
                }

            }
        }
    }

    /**
     * Serialises either the game state (through Game.saveState) or the options into a byte buffer
     * and stores it under "state.dat" or "options.dat". It returns the result of
     * TextPager.writeRecord, or 0 when an IOException occurs.
     */
    public static int saveData(boolean gameState) {
        // For a guest nothing is written and 0 is returned.
        if (ScoreSyncThread.guest) {
            return 0;
        } else {
            ByteArrayOutputStream bytes = null;
            DataOutputStream out = null;
            int result = 0;

            try {
                String fileName;
                if (gameState) {
                    bytes = new ByteArrayOutputStream();
                    out = new DataOutputStream(bytes);
                    Game.saveState(out);
                } else {
                    bytes = new ByteArrayOutputStream();
                    out = new DataOutputStream(bytes);
                    // Options layout, which loadData reads back in the same order: five bytes
                    // (settings 16, 3, 2, 9, 0), ten int scores, ten UTF names, and then the
                    // career block only when settings[9] is 1.
                    out.writeByte(settings[16]);
                    out.writeByte(settings[3]);
                    out.writeByte(settings[2]);
                    out.writeByte(settings[9]);
                    out.writeByte(settings[0]);

                    int i;
                    for (i = 0; i < 10; ++i) {
                        out.writeInt(playerScores[i]);
                    }

                    for (i = 0; i < 10; ++i) {
                        out.writeUTF(playerNames[i]);
                    }

                    if (settings[9] == 1) {
                        out.writeUTF(Game.playerName);
                        out.writeInt(Game.careerScore);
                        out.writeInt(Game.handsPlayed);
                        out.writeInt(Game.gamesWon);
                        out.writeInt(Game.handsWon);
                        out.writeInt(Game.playerTraits);
                        out.writeInt(Game.confidence);
                        out.writeInt(Game.aggression);
                        out.writeInt(Game.totalProfit);
                    }
                }

                fileName = gameState ? "state.dat" : "options.dat";
                result = TextPager.writeRecord(fileName, bytes);
            } catch (IOException e) {
            }

            // Closes the buffer and then the data stream. Each close has its own catch, so a
            // failure closing the first never skips the second.
            for (int i = 0; i < 2; ++i) {
                try {
                    switch (i) {
                        case 0:
                            if (bytes != null) {
                                bytes.close();
                                bytes = null;
                            }
                            break;
                        case 1:
                            if (out != null) {
                                out.close();
                                out = null;
                            }
                    }
                } catch (IOException e) {
                }
            }

            return result;
        }
    }

    /**
     * Reads the record written by saveData with the same field order. It sets Game.dataLoaded on
     * every path, including read errors and missing records.
     */
    public static void loadData(boolean gameState) {
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;

        try {
            // A missing record leaves hasSavedState false; a missing game state only resets
            // settings 3, 2, 16 and 0, while missing options turn fast fold on (settings[16]) and
            // fill the table with default names and a score of 100.
            hasSavedState = (bytes = TextPager.readRecord(gameState ? "state.dat" : "options.dat")) != null;
            if (hasSavedState) {
                in = new DataInputStream(bytes);
                if (gameState) {
                    // Starts a hand first unless a state was already loaded, so Game.loadState
                    // overwrites a freshly set-up hand.
                    if (!stateLoaded) {
                        Game.startHand();
                    }

                    Game.loadState(in);
                } else {
                    settings[16] = in.readByte();
                    settings[3] = in.readByte();
                    settings[2] = in.readByte();
                    settings[9] = in.readByte();
                    settings[0] = in.readByte();
                    // settings[2] stores the language index plus one, so 0 leaves languageIndex
                    // unchanged; a stored 3 selects index 2.
                    if (settings[2] > 0) {
                        languageIndex = settings[2] - 1;
                    }

                    int i;
                    for (i = 0; i < 10; ++i) {
                        playerScores[i] = in.readInt();
                    }

                    for (i = 0; i < 10; ++i) {
                        playerNames[i] = in.readUTF();
                    }

                    if (settings[9] == 1) {
                        Game.playerName = in.readUTF();
                        Game.careerScore = in.readInt();
                        Game.handsPlayed = in.readInt();
                        Game.gamesWon = in.readInt();
                        Game.handsWon = in.readInt();
                        Game.playerTraits = in.readInt();
                        Game.confidence = in.readInt();
                        Game.aggression = in.readInt();
                        Game.totalProfit = in.readInt();
                    }
                }
            } else if (gameState) {
                settings[3] = 0;
                settings[2] = 0;
                settings[16] = 1;
                settings[0] = 0;
            } else {
                settings[16] = 1;
                for (int i = 0; i < 10; ++i) {
                    playerNames[i] = "DANIEL NEGREANU";
                    playerScores[i] = 100;
                }
            }
        } catch (IOException e) {
        }

        for (int i = 0; i < 2; ++i) {
            try {
                switch (i) {
                    case 0:
                        if (bytes != null) {
                            bytes.close();
                            bytes = null;
                        }
                        break;
                    case 1:
                        if (in != null) {
                            in.close();
                            in = null;
                        }
                }
            } catch (IOException e) {
            }
        }

        Game.dataLoaded = true;
    }

    /**
     * Only arms the transition. The screen state changes in updateTransition when the squares
     * fully cover the screen.
     */
    public static void setTransition(int state) {
        nextState = state;
        transitionState = 1;
    }

    /**
     * Enters a state and does its setup. Entering state 0 makes the splash last 31 ticks, and
     * states 2 and 3 release the splash image. State 4 starts a new hand unless Table is
     * continuing or resuming a game, then loads the game images.
     */
    public static void setScreenState(int state) {
        screenState = state;
        switch (screenState) {
            case 0:
                stateDuration = 30;
                ++stateDuration;
                stateTicks = 0;
                break;
            case 1:
            default:
                break;
            case 2:
                TextPager.images[0] = null;
                Table.goToState(-1);
                break;
            case 3:
                TextPager.images[0] = null;
                System.gc();
                break;
            case 4:
                if (!Table.continuing && !Table.resuming) {
                    Game.startHand();
                }

                Table.resuming = false;
                Game.loadImages();
                Game.setScreen(0);
        }

    }

    /**
     * Grows the squares by 2 per frame. After the step that passes 20, the size is clamped to 20
     * and the new state is entered. The squares then shrink by 2 per frame, and when they reach 0
     * the soft keys are reset. Each half takes 11 frames starting from 0.
     */
    private static void updateTransition() {
        switch (transitionState) {
            case 1:
                transitionProgress += 2;
                if (transitionProgress > 20) {
                    transitionProgress = 20;
                    setScreenState(nextState);
                    transitionState = 2;
                } else {
                    return;
                }
                break;
            case 2:
                transitionProgress -= 2;
                if (transitionProgress < 0) {
                    transitionProgress = 0;
                    transitionState = 0;
                    clearSoftKeys();
                    // After the transition, soft key 0 shows text 138 only when a hand is over,
                    // the pager is closed and there is at least one winner. Soft key 1 always
                    // shows text 137.
                    if (Game.handOver && TextPager.stackTop < 0 && Game.winnerCount != 0) {
                        setSoftKey(138, 0);
                    }

                    setSoftKey(137, 1);
                }
                break;
            default:
                return;
        }

        needsRepaint = true;
    }

    /**
     * Covers the screen with a grid of 20-pixel cells, each holding a black square of size
     * transitionProgress centred in the cell. At 10 each square is offset by 5 in its cell, and at
     * 20 the cells join into a full black screen.
     */
    private static void drawTransition(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (transitionState != 0) {
            graphics.setColor(0);

            for (int x = 0; x < screenWidth; x += 20) {
                for (int y = 0; y < screenHeight; y += 20) {
                    graphics.fillRect(x + (20 - transitionProgress >> 1), y + (20 - transitionProgress >> 1), transitionProgress, transitionProgress);
                }
            }
        }

    }

    /**
     * Loads the single regular font and its text for the chosen language and uses it for both font
     * slots. The code is lower-cased to build the path, so "EN" gives "/en.utf8". Network setup
     * runs only outside demo mode and when ScoreSyncThread.deployed is set.
     */
    public static void loadFonts() {
        fonts = new BitmapFont[2];
        BitmapFont.initVariables();
        font = new BitmapFont(2, "/fontregular.font");
        font.loadText("/" + languageCodes[languageIndex].toLowerCase() + ".utf8", 3);
        fonts[0] = font;
        fonts[1] = currentFont = font;
        if (settings[5] == 0 && ScoreSyncThread.deployed) {
            NetworkUtil.init(midlet, languageCodes[languageIndex]);
        }

    }

    private static void loadLanguages() {
        DataInputStream reader = null;
        InputStream resource = null;

        try {
            resource = midlet.getClass().getResourceAsStream("/langs.utf8");
            reader = new DataInputStream(resource);
            // The leading short counts strings, not languages: each language is a name followed by
            // a code, so a count of 6 yields three languages.
            int length = reader.readShort();
            languageNames = new String[length / 2];
            languageCodes = new String[length / 2];

            for (int i = 0; i < length / 2; ++i) {
                languageNames[i] = reader.readUTF();
                languageCodes[i] = reader.readUTF();
            }

            String property = midlet.getAppProperty("OPERATORCOMMUNITY");
            // settings[1] is 1 only when more than one language exists and the property is either
            // absent or exactly "IPC".
            if (languageNames.length > 1 && property == null) {
                settings[1] = 1;
            } else if (languageNames.length > 1 && property != null && property.equals("IPC")) {
                settings[1] = 1;
            } else {
                settings[1] = 0;
            }
        } catch (IOException ex) {
        }

        try {
            // Closes the reader and then the resource stream, each in its own catch so both are
            // tried.
            for (int i = 0; i < 2; ++i) {
                try {
                    switch (i) {
                        case 0:
                            if (reader != null) {
                                reader.close();
                                reader = null;
                            }
                            break;
                        case 1:
                            if (resource != null) {
                                resource.close();
                                resource = null;
                            }
                    }
                } catch (IOException ex) {
                }
            }
        } catch (Exception ex) {
        }


    }

    /**
     * Returns the slot a score ranks at, or -1 if it beats none of the ten entries. Scanning from
     * 9 down to 0 leaves rank at the first slot whose score is lower. Lower entries shift down one
     * place and the last entry drops off. Only the score is written at rank; that slot's name
     * keeps the copy from the shifted entry. With every score at 100, 150 ranks 0, while 100
     * itself gives -1 because ties do not count.
     */
    public static int insertScore(int score) {
        int rank = 10;

        for (int i = 9; i >= 0; --i) {
            if (score > playerScores[i]) {
                rank = i;
            }
        }

        int i;
        if (rank <= 9) {
            for (i = 9; i > rank; --i) {
                playerScores[i] = playerScores[i - 1];
                playerNames[i] = playerNames[i - 1];
            }

            playerScores[rank] = score;
            return rank;
        } else {
            return -1;
        }
    }

    public static void drawBackground(Graphics graphics) {
        // Starts both axes at the scroll offset, so the backdrop moves diagonally. The loops stop
        // at the screen edge: with offset -10, a 32-pixel tile and a 128-pixel screen, columns
        // start at -10, 22, 54, 86 and 118.
        if (backgroundDrawn) {
            int startX = backgroundOffset;
            int startY = backgroundOffset;
            int width = screenWidth - backgroundOffset;
            int height = screenHeight - backgroundOffset;

            for (int x = startX; x < startX + width; x += TextPager.images[41].getWidth()) {
                for (int y = startY; y < startY + height; y += TextPager.images[41].getHeight()) {
                    graphics.drawImage(TextPager.images[41], x, y, 20);
                }
            }
        }

    }

    /**
     * Resets the career counters and sets aggression and confidence to 50. Career score and player
     * name are left as they are.
     */
    public static void resetPlayerState() {
        Game.totalProfit = 0;
        Game.gamesWon = 0;
        Game.handsWon = 0;
        Game.handsPlayed = 0;
        Game.aggression = 50;
        Game.confidence = 50;
        Game.playerTraits = 0;
    }

    public static void checkDemoMode() {
        String property = midlet.getAppProperty("UNITYDEMOMODE");
        demoMode = property != null && property.equals("Y");
    }

    /**
     * Starts a guest career with the default name from text 488, sets settings 3 and 4, and clears
     * the stats.
     */
    public static void startNewGame() {
        ScoreSyncThread.playAsGuest();
        Game.playerName = font.getText(488);
        settings[3] = 2;
        settings[4] = 1;
        resetPlayerState();
    }

    /**
     * Rebuilds both soft keys from Game's state. Right key 137 appears unless the phase is 8. No
     * other keys are added while softKeysLocked is set. Otherwise it checks in order for screen 1,
     * screen 5, an idle table (with raise mode checked first), and finally the human player's turn
     * from phase 4 with no result pending, which gets text 135.
     */
    public static void updateActionButtons() {
        clearSoftKeys();
        if (Game.phase != 8) {
            setSoftKey(137, 1);
        }

        if (!Game.softKeysLocked) {
            if (Game.screenState == 1) {
                setSoftKey(136, 0);
                setSoftKey(134, 1);
            } else if (Game.screenState == 5) {
                setSoftKey(138, 0);
                setSoftKey(140, 1);
            } else if (!Game.levelPanelShown && !Game.dealing && !Game.handOver && Game.screenState != 6) {
                if (Game.raiseMode) {
                    clearSoftKeys();
                    setSoftKey(138, 0);
                    setSoftKey(134, 1);
                } else if (Game.screenState == 2 || Game.screenState == 4 || Game.screenState == 3) {
                    setSoftKey(134, 1);
                } else if (Game.phase != 8 && Game.currentSeat == Game.humanSeat && Game.phase >= 4 && !Game.resultPending && Game.screenState != 2 && Game.screenState != 4 && Game.screenState != 3) {
                    setSoftKey(135, 0);
                }
            } else {
                setSoftKey(138, 0);
            }
        }

        needsRepaint = true;
    }

    /**
     * Repeated key events are ignored, so holding a key counts as a single press.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    static {
        // Created in the static initialiser so the lock already exists before any thread runs a
        // frame.
        frameLock = new Object();
    }
}

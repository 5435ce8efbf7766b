/*
 * Runs a game canvas's per-frame logic for loading, play and menu screens. Resources load across
 * many frames, one step per call keyed on a shared counter, and a progress bar reads that same
 * counter. During play, queued actors are revived into free grid slots, live actors are updated
 * and drawn clipped to their cell, and the round ends when the first actor is lost or all the
 * others are counted out. The methods share state only through static fields such as counterL,
 * bonusState, lastAction, frame and phase: one call sets a field, and a later call on another
 * frame acts on it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Current level object; cleanup drops it, and the image at its imageIndex, unless flags[7] is
     * set.
     */
    public static Level level = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Shared switches read across methods; for example, showMessage sets flags[18], drawButtons
     * sets flags[23] when it draws an edge arrow, and cleanup keeps the level and sprites while
     * flags[7] is true.
     */
    public static boolean flags[] = new boolean[28];
    public static int mode = 1;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static int[] counterBox = new int[1];
    public static final short[] bandShiftY = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] bandShiftX = {0, 0, 0, 52, 0, 52, 52};
    public static int keysPressed = 0;
    public static int keysHeld = 0;
    public static int coins = 0;
    public static int bonus = 0;
    public static Actor buttonLeft;
    public static Actor buttonRight;
    /**
     * Indexed by actor slot; true means the slot was freed by an actor that ended in state 2 or 5,
     * so the next actor assigned to that slot may be revived.
     */
    public static boolean selected[];
    /**
     * Column x positions, indexed by the column that the draw loop derives from an actor's slot.
     */
    public static short laneX[];
    /**
     * Row y positions, read through getRowY so that the offset cell gets its shift.
     */
    public static short laneY[];
    /**
     * Holds the row of the actor being drawn; updateGame sets it and clipColumn reads it.
     */
    private static byte lastKey = 0;
    /**
     * Holds the column, 0 to 2, of the actor being drawn, paired with lastKey.
     */
    private static byte col = 0;
    /**
     * Number of actors revived and still alive; no new actor is revived while it is 3 or more.
     */
    public static byte activeCount2 = 0;
    /**
     * Counts actors removed in state 2 or 5; when it reaches enemyCount - 1, the round is won.
     */
    public static byte deaths = 0;
    /**
     * Settings and progress bytes; the shown code uses index 8 as the choice from handleInput,
     * index 5 to pick the end-of-level message path, and index 11 to decide on high score setup.
     */
    public static final byte[] saveBuffer = new byte[1151];
    public static InputStream resourceStream = null;
    public static int binCount = 0;
    public static int counterL = 0;
    public static byte phase = 0;
    /**
     * Step counter shared by loadNextResource and the drawHud progress bar; handleInput resets it
     * to 0 to start a new loading run.
     */
    public static short frame = 0;
    /**
     * Divisor for the progress bar width, so it must be non-zero whenever drawHud runs.
     */
    public static byte animPhase = 0;
    public static int stepY;
    public static int targetX;
    public static int targetY;
    public static int absDy = 0;
    public static int absDx = 0;
    public static int lastA = 0;
    public static int lastB = 0;
    public static int imageWidth = 0;
    public static int bonusCount = 0;
    public static boolean[] enabledButtons = new boolean[7];
    public static Image[] images = new Image[51];
    public static byte[] charWidths = null;
    public static byte[] charAdvances = null;
    public static byte[] charWidthsSmall = null;
    public static byte[] charIndex = null;
    public static short[] charOffsetsA = null;
    public static short[] bytePrefix = null;
    public static short[] charOffsetsC = null;
    public static int enemyCount;
    public static int actorCount = 0;
    public static int levelData[] = null;
    public static short[] levelTable = null;
    public static Menu intro;
    public static Actor[] entities = new Actor[25];
    public static Actor[] cells = null;
    public static int[] cellIndexA = null;
    public static int[] cellIndexB = null;
    public static Actor player;
    public static Actor backgroundSprite;
    public static int selectedItem = -1;
    public static byte levelIndex = 0;
    public static Actor boss;
    public static Actor cursor;
    public static int anchorX = 0;
    public static int anchorY = 0;
    public static int blinkTimer = 0;
    public static int textLine = 0;
    public static int counterM = 0;
    public static int textCounter = 0;
    public static int textState;
    public static String message;
    public static String subMessage;
    public static int textX = 0;
    public static int textY = 0;
    public static int textStartX = 0;
    public static int messageId = 0;
    public static byte fade = 0;
    /**
     * Frames left before the round closes; updateGame starts it at 3 only when it is 0, and
     * tickTimers counts it down.
     */
    public static short lastAction = -1;
    /**
     * Total play time in milliseconds, grown by the time since startTime2 when a round ends.
     */
    public static long elapsedMillis2;
    public static long startTime2;
    /**
     * End-of-round score built in tickTimers.
     */
    public static short bonus2;
    public static byte retries = 0;
    public static byte lastMenu;
    public static byte lastSub;
    public static byte[] cheatCode;
    public static int currentScreen;
    public static int frameDelay;
    private static String labelBuffer;
    /**
     * Round outcome: 2 for a win and 4 for losing actor 0; tickTimers also counts down in state 8.
     */
    public static byte bonusState = 0;
    private static int[][] gridA;

    /**
     * Each call takes one frame off lastAction while a round is ending. When it reaches zero, any
     * outcome except 4 adds the time bonus, each surviving actor's score plus 100, and 500 more
     * for a win. It then either shows the level text or leaves the level at once.
     */
    private static void tickTimers(Graphics g) {
        switch (bonusState) {
            case 2:
            case 4:
            case 8:
                lastAction--;
                if (lastAction == 0) {
                    if (bonusState != 4) {
                        // startTime2 must hold when timing last resumed, or this total is off.
                        elapsedMillis2 += System.currentTimeMillis() - startTime2;
                        // time bonus for finishing within 600 seconds
                        int remaining;
                        // With 450 seconds elapsed, remaining is 150 and bonus2 grows by 150; at
                        // 600 seconds or more nothing is added.
                        if ((remaining = 600 - (int) (elapsedMillis2 / 1000L)) > 0) {
                            bonus2 += remaining;
                        }
                        // Actor 0 counts too, so a survivor in that slot adds its score plus 100
                        // like any other.
                        for (int i = 0; i < actorCount; i++) {
                            if (Level.actors[i] != null) {
                                bonus2 += Level.actors[i].score + 100;
                            }
                        }
                        if (bonusState == 2) {
                            bonus2 += 500;
                        }
                    }
                    // Only levels below 6, with saveBuffer[5] equal to 1, get the text screen;
                    // showMessage then leaves the level itself, so this branch returns without a
                    // second leaveLevel.
                    if (levelIndex < 6 && saveBuffer[5] == 1) {
                        showMessage(g, false);
                        return;
                    }
                    leaveLevel(false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the text shown between levels. With keepText false, the id comes from the level and
     * outcome: levelIndex 2 gives 182 for a win and 183 for a loss, and levelIndex 0 starts at 179
     * with no minus one. Ids of 204 and above leave the message empty. The method resets the
     * scroll and text counters, and the fresh path also leaves the level and reloads the intro
     * images.
     */
    private static void showMessage(Graphics g, boolean keepText) {
        if (!keepText) {
            messageId = 179 + 2 * levelIndex + (bonusState != 4 ? 0 : 1) - (levelIndex == 0 ? 0 : 1);
        }
        textLine = 0;
        counterM = 0;
        fade = 0;
        flags[18] = true;
        if (messageId >= 204) {
            message = "";
        } else {
            message = wrapText(g, getString(messageId), 36, (byte) 4, 172);
        }
        subMessage = "";
        textX = 2;
        textY = 177;
        textStartX = textX;
        scrollY = 0;
        scrollX = 0;
        // Text position and counters must be set before prepareMessage runs.
        prepareMessage();
        if (!keepText) {
            // Leaving happens after the message is built, so the text survives the level teardown.
            leaveLevel(true);
            loadIntroImages();
        }
    }

    /**
     * Maps a button index to the next screen step. Most buttons set counterL to 5 or 7 and store a
     * choice byte in saveBuffer[8]; button 3 restarts through initGame instead. frame goes back to
     * 0 so the following load run and its progress bar start from the beginning.
     */
    public static void handleInput(int button) {
        frame = 0;
        flags[11] = true;
        if (button == 2) {
            counterL = 5;
            saveBuffer[8] = 3;
        } else if (button == 4) {
            // Button 4 acts only when no end countdown is running; on level 0 it starts the win
            // countdown instead of changing screens.
            if (lastAction == 0) {
                if (levelIndex == 0) {
                    lastAction = 3;
                    bonusState = 2;
                    return;
                }
                counterL = 5;
                saveBuffer[8] = 0;
            }
        } else if (button == 0) {
            counterL = 7;
            saveBuffer[8] = 1;
        } else if (button == 1) {
            counterL = 7;
            saveBuffer[8] = 2;
            flags[4] = true;
        } else if (button == 6) {
            counterL = 5;
            saveBuffer[8] = 4;
        } else if (button == 3) {
            initGame();
        }
    }

    /**
     * Runs one play frame unless the option or start key took the frame. It checks for the round's
     * end, ticks the end timer, revives at most one queued actor, updates the actors and removes
     * finished ones, and then draws. The layers are drawn in order: back layer, clipped actors,
     * front layer, player and status.
     */
    private static void updateGame(Graphics g) {
        if (!handleOptionKey() && !handleStartKey()) {
            enabledButtons[1] = false;
            handleKeyInput();
            // Losing actor 0 takes priority over the win test and adds a retry; lastAction must be
            // 0 so that later frames do not restart a countdown that is already running.
            if (deaths == enemyCount - 1 || Level.actors[0] == null) {
                if (lastAction == 0) {
                    if (Level.actors[0] == null) {
                        bonusState = 4;
                        retries = (byte) (retries + 1);
                    } else {
                        bonusState = 2;
                    }
                    lastAction = 3;
                }
            }
            tickTimers(g);
            // Only the first actor whose slot is marked gets revived; setting i to enemyCount ends
            // the loop, so at most one revival happens per frame.
            if (activeCount2 < 3 && Level.actors != null) {
                for (int i = 1; i < enemyCount; i++) {
                    if (Level.actors[i] == null) {
                        continue;
                    }
                    if (selected[Level.actors[i].slot]) {
                        selected[Level.actors[i].slot] = false;
                        // A revived actor gets 80 life and waits 15 frames before its first
                        // update.
                        Level.actors[i].life = 80;
                        Level.actors[i].delay = 15;
                        Level.actors[i].active = true;
                        activeCount2 = (byte) (activeCount2 + 1);
                        i = enemyCount;
                    }
                }
            }

            // A counterL of 4 or more means a screen change is pending, so the world is neither
            // updated nor drawn this frame.
            if (counterL >= 4) {
                return;
            }
            if (Level.actors == null) {
                Level.prepareDraw();
                Level.drawLayer(g, true);
                Level.drawLayer(g, false);
                return;
            }
            for (int i = 0; i < enemyCount; i++) {
                if (Level.actors[i] != null) {
                    boolean canUpdate = true;
                    // delay counts down even for inactive actors, and only actor 0 keeps updating
                    // while its delay is positive.
                    if (Level.actors[i].delay > 0) {
                        Level.actors[i].delay--;
                        if (i != 0) {
                            canUpdate = false;
                        }
                    }
                    if (Level.actors[i].active || i == 0) {
                        if (canUpdate) {
                            // An actor is removed only once it is finished and its delay is used
                            // up; until then, update keeps running.
                            if (!Level.actors[i].finished || Level.actors[i].delay != 0) {
                                Level.actors[i].update();
                            } else {
                                if (Level.actors[i].state == 2
                                        || Level.actors[i].state == 5) {
                                    activeCount2 = (byte) (activeCount2 - 1);
                                    deaths++;
                                    selected[Level.actors[i].slot] = true;
                                }
                                Level.actors[i].release(false);
                                Level.actors[i] = null;
                            }
                        }
                    }
                }
            }
            Level.prepareDraw();

            Level.drawLayer(g, true);
            for (int i = 1; i < enemyCount; i++) {
                if (Level.actors[i] != null && Level.actors[i].active) {
                    // split the slot into row and column of a three-wide grid
                    lastKey = (byte) 0;
                    // Slot 7 gives col 1 and lastKey 2, the one cell that getRowY and clipColumn
                    // lower and lengthen.
                    col = (byte) Level.actors[i].slot;
                    while (col >= 3) {
                        col = (byte) (col - 3);
                        lastKey = (byte) (lastKey + 1);
                    }
                    // Actors drawn high (animation y below 83) and not waiting in state 5 use the
                    // wide clip, and only while unfinished; the rest use the narrow clip, even
                    // when finished.
                    if (Level.actors[i].animation.y < 83
                            && (Level.actors[i].delay <= 0
                            || Level.actors[i].state != 5)) {
                        if (!Level.actors[i].finished) {
                            clipColumn(g, false);
                            Level.actors[i].draw(g);
                        }
                    } else {
                        clipColumn(g, true);
                        Level.actors[i].draw(g);
                    }
                }
            }
            Level.drawLayer(g, false);
            // The clip goes back to the play area above the status strip before the player and
            // status are drawn.
            g.setClip(0, 0, 176, 187);

            player.draw(g);
            drawStatus(g);
        }
    }

    /**
     * Clears a black rectangle over the current actor's cell and clips drawing to it. The
     * rectangle is centred on laneX[col] and is 24 wide, or 12 when narrow. It starts 24 above the
     * row's y and is 24 tall, or 36 for column 1 row 2. Depends on col and lastKey being set just
     * before the call.
     */
    private static void clipColumn(Graphics g, boolean narrow) {
        int top;
        g.setClip(0, 0, 176, 187);
        g.setColor(0);
        int height = 24;

        if (col == 1 && lastKey == 2) {
            height += 12;
        }

        // A cell running past y 187 is cut short; a top of 170 with height 24 would end at 194, so
        // the height becomes 17.
        if ((top = getRowY((short) col, (short) lastKey) - 24) + height > 187) {
            height = 187 - top;
        }

        if (narrow) {
            g.fillRect(laneX[col] - 6, getRowY((short) col, (short) lastKey) - 24, 12, height);
            g.setClip(laneX[col] - 6, getRowY((short) col, (short) lastKey) - 24, 12, height);
        } else {
            g.fillRect(laneX[col] - 12, getRowY((short) col, (short) lastKey) - 24, 24, height);
            g.setClip(laneX[col] - 12, getRowY((short) col, (short) lastKey) - 24, 12 << 1, height);
        }
    }

    /**
     * Returns laneY for the row, 18 pixels lower for column 1 row 2, which gives that cell its
     * offset.
     */
    private static short getRowY(short column, short row) {
        return (short) (column == 1 && row == 2 ? laneY[row] + 12 + 6 : laneY[row]);
    }

    /**
     * Builds the two button actors on first use, then draws four frames of the left one at the
     * scroll position, top and y 136. When scrollX is within 30 of either level edge, it also
     * draws an edge arrow and sets flags[23]. The right button is drawn last and its animation
     * advances once per call.
     */
    private static void drawButtons(Graphics g) {
        if (buttonLeft == null) {
            buttonLeft = new Actor(10, 201, 15, 0, (byte) 42, 0, 0);
        }
        if (buttonRight == null) {
            buttonRight = new Actor(10, 202, 16, 0, (byte) 43, 0, 0);
        }

        g.setClip(0, 0, 176, 220);
        buttonLeft.setPosition(scrollX, 0);
        buttonLeft.animation.setAnimation(0, 0);
        buttonLeft.draw(g);
        buttonLeft.setPosition(scrollX, 136);
        buttonLeft.animation.setAnimation(0, 1);
        buttonLeft.draw(g);

        g.setClip(0, 0, 176, 220);
        buttonLeft.setPosition(scrollX, 0);
        buttonLeft.animation.setAnimation(0, 2);
        buttonLeft.draw(g);
        buttonLeft.setPosition(scrollX, 136);
        buttonLeft.animation.setAnimation(0, 3);
        buttonLeft.draw(g);

        flags[23] = false;

        if (scrollX < 30) {
            buttonLeft.setPosition(0, 0);
            buttonLeft.animation.setAnimation(1, 0);
            buttonLeft.draw(g);
            flags[23] = true;
        } else if (scrollX > Level.width - 30) {
            buttonLeft.setPosition(Level.width, 0);
            buttonLeft.animation.setAnimation(2, 0);
            buttonLeft.draw(g);
            flags[23] = true;
        }
        buttonRight.setPosition(scrollX + 44 + 88, 136);
        buttonRight.draw(g);
        buttonRight.animation.advance();
    }

    /**
     * Paints the whole 176 by 220 screen, leaving the clip full and the colour reset to black for
     * the next drawing.
     */
    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0, 0, 0);
    }

    /**
     * Runs one loading step per call, chosen by frame, then increments frame, so loading spreads
     * over many frames. The order matters: steps 7 and 11 build offsets from the tables read in
     * steps 5 and 6. Calls after step 15 do nothing but still advance frame.
     */
    private static void loadNextResource() {
        switch (frame) {
            case 0:
                loadStartupResources();
                labelBuffer = "AAAA";
                // These defaults are written into saveBuffer before the record store call in the
                // same step.
                saveBuffer[3] = -1;
                saveBuffer[9] = (byte) 1;
                saveBuffer[12] = (byte) 100;
                saveBuffer[7] = (byte) 1;
                accessRecordStore(false, false);
                break;
            case 1:
                loadImage(4);
                break;
            case 2:
                loadImage(5);
                break;

            case 3:
                loadBinaryData();
                intro = new Menu(0);
                intro.setFrame(27);
                intro.delay = 50;
                loadImage(50);
                intro.visible = true;
                break;

            case 4:
                cursor = new Actor(17, 0, 31, 0, (byte) 45, 0, 0);
                releaseBinaryData();
                break;
            case 5:
                charWidths = loadResource("/fs");
                charWidthsSmall = loadResource("/fss");
                loadImage(25);
                break;
            case 6:
                charAdvances = loadResource("/fb");
                break;
            case 7:
                // Running sums of glyph widths give each glyph's start offset; widths 5, 3, 4 give
                // offsets 0, 5, 8. Each sum is cast to short, so totals above 32767 wrap.
                charOffsetsA = new short[charWidths.length];
                int i = 1;
                while (i < charWidths.length) {
                    charOffsetsA[i] = (short) (charOffsetsA[i - 1] + charWidths[i - 1]);
                    i++;
                }

                charOffsetsC = new short[charWidthsSmall.length];
                int j = 1;
                while (j < charWidthsSmall.length) {
                    charOffsetsC[j] = (short) (charOffsetsC[j - 1] + charWidthsSmall[j - 1]);
                    j++;
                }
                break;
            case 8:
            case 9:
            case 10:
                // Steps 8 to 10 prepare tracks 0, 1 and 2 in turn.
                prepareTracks(frame - 8);
                break;

            case 11:
                // Same running sum over charAdvances, so the offsets here match those tables.
                bytePrefix = new short[charAdvances.length];
                int k = 1;
                while (k < charAdvances.length) {
                    bytePrefix[k] = (short) (bytePrefix[k - 1] + charAdvances[k - 1]);
                    k++;
                }
                break;
            case 12:
                // glyph index for each character code, -1 where there is none
                charIndex = new byte[256];
                // Every code starts unmapped, so codes not set below keep -1.
                for (int c = 0; c < charIndex.length; c++) {
                    charIndex[c] = (byte) -1;
                }
                // Codes 48 to 57 get glyphs 0 to 9.
                int digit = 48;
                while (digit < 58) {
                    charIndex[digit] = (byte) (digit - 48);
                    digit++;
                }

                // Codes 97 to 122 get glyphs 10 to 35; the explicit entries below then take 36 to
                // 73, all of which fit in a byte.
                int letter = 97;
                while (letter <= 122) {
                    charIndex[letter] = (byte) (10 + (letter - 97));
                    letter++;
                }

                charIndex[47] = 36;
                charIndex[33] = 37;
                charIndex[58] = 38;
                charIndex[63] = 39;
                charIndex[46] = 40;
                charIndex[45] = 41;
                charIndex[39] = 42;
                charIndex[234] = 43;
                charIndex[233] = 44;
                charIndex[232] = 45;
                charIndex[231] = 46;
                charIndex[246] = 47;
                charIndex[34] = 48;
                charIndex[224] = 49;
                charIndex[44] = 50;
                charIndex[250] = 51;
                charIndex[241] = 52;
                charIndex[226] = 53;
                charIndex[243] = 54;
                charIndex[170] = 55;
                charIndex[161] = 56;
                charIndex[237] = 57;
                charIndex[242] = 58;
                charIndex[228] = 59;
                charIndex[252] = 60;
                charIndex[236] = 61;
                charIndex[249] = 62;
                charIndex[191] = 63;
                charIndex[244] = 64;
                charIndex[223] = 65;
                charIndex[156] = 66;
                charIndex[225] = 67;
                charIndex[35] = 68;
                charIndex[42] = 69;
                charIndex[43] = 70;
                charIndex[238] = 71;
                charIndex[169] = 72;
                charIndex[251] = 73;
                break;
            case 13:
                loadTextData(true);
                break;

            case 14:
                // High scores are set up only when saveBuffer[11] is 0.
                if (saveBuffer[11] == 0) {
                    initHighScores();
                }
                break;
            case 15:
                loadImage(37);
                break;
            default:
                break;
        }
        frame++;
    }

    /**
     * Runs one step of a level load. Steps 0 to 5 do fixed setup; steps 2 and 5 save and then
     * restore levelIndex and phase around the load. Every step from 6 upward loads part step - 6
     * of the current layout, so the caller decides how many parts there are.
     */
    private static void runLoadStep(int step) {
        switch (step) {
            case 0:
                cheatCode = new byte[8];
                cheatCode[0] = -3;
                cheatCode[1] = 5;
                cheatCode[2] = -3;
                cheatCode[3] = 5;
                cheatCode[4] = -3;
                cheatCode[5] = 0;
                cheatCode[6] = 3;
                cheatCode[7] = 0;
                break;
            case 1:
                // Passing true skips the record store save and keeps the level-related screen
                // state before a new Level is built.
                cleanup(true);

                level = new Level();
                break;
            case 2:
                lastMenu = levelIndex;
                lastSub = phase;
                levelIndex = (byte) 0;
                phase = (byte) 0;
                int i = 0;
                // Counts the leading false entries of Level.completed, so levelIndex ends at the
                // first completed index.
                while (!Level.completed[i]) {
                    levelIndex = (byte) (levelIndex + 1);
                    i++;
                }
                break;
            case 3:
                level.load();
                break;
            case 4:
                break;
            case 5:
                levelIndex = lastMenu;
                phase = lastSub;
                Level.previewMode = false;
                scrollY = 0;
                scrollX = 0;
                lastSub = 0;
                break;
            default:
                level.loadPart(level.layout, step - 6);
                break;
        }
    }

    /**
     * Requests garbage collection, then sleeps; an interrupted sleep is ignored and the method
     * returns early.
     */
    private static void pause(int millis) {
        System.gc();
        try {
            Thread.sleep((long) millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the loading screen: an optional backdrop, a black panel whose size depends on
     * frameDelay, currentScreen and phase, and then a red progress bar. The bar is frame times its
     * inner width divided by animPhase. With x 4 the width is 168, so frame 8 of 16 fills 84
     * pixels. frame grows by one on each call.
     */
    private static void drawHud(Graphics g) {
        if (flags[6]) {
            fillScreen(g, 9856150);
            g.drawImage(images[2], 0, 0, 20);
        }
        int y = 199;
        int x = 4;
        g.setColor(0);
        if (frameDelay == 5 && currentScreen != 17) {
            // When the smaller box is drawn, the bar moves up to y 151 and is inset 14 more on
            // each side.
            if (saveBuffer[5] != 1 && (phase == 5 || lastSub == 5)) {
                g.fillRect(14, 143, 148, 24);
                y = 151;
                x += 14;
            } else {
                g.fillRect(0, 175, 176, 46);
            }
        } else if (currentScreen == 18) {
            if (phase == 7 && frameDelay != 16) {
                g.fillRect(0, 175, 176, 45);
            } else if (frameDelay == 16) {
                y = 204;
                g.fillRect(0, 188, 176, 32);
            } else {
                g.fillRect(0, 187, 176, 33);
            }
        } else {
            g.fillRect(0, 179, 176, 41);
        }
        // progress bar for the loading steps
        g.setColor(255, 0, 0);
        g.setClip(x, y, (176 - (x << 1)) + 1, 9);
        g.drawRect(x, y, 176 - (x << 1), 8);
        // An animPhase of 0 makes this division throw.
        g.fillRect(x, y, (frame * (176 - (x << 1))) / animPhase, 8);
        frame++;
    }

    /**
     * Creates one group of actors per scene number. Scene 0 creates the player and a
     * phase-specific background, and scenes 1, 2, 3 and 6 fill entities 13-20, 9-12, 0-8 with
     * 22-24, and 21. Together they cover all 25 entries that releaseSprites frees. Scene 4 loads a
     * menu set and an image, and scene 5 does nothing.
     */
    private static void loadScene(int scene) {
        switch (scene) {
            case 0:
                player = new Actor(10, 127, 2, 3, (byte) 48, 100, 285);
                if (phase == 0 || phase == 4) {
                    backgroundSprite = new Actor(10, 200, 12, 0, (byte) 24, 0, 0);
                    return;
                } else if (phase == 3) {
                    backgroundSprite = new Actor(10, 200, 24, 0, (byte) 9, 0, 0);
                    // Variant 2 marks the current level as completed.
                    backgroundSprite.variant = Level.completed[levelIndex] ? 2 : 0;
                    return;
                } else {
                    return;
                }
            case 1:
                for (int i = 13; i < 21; i++) {
                    entities[i] = new Actor(6, 1, 7, 0, (byte) 23, 0, 0);
                }
                return;
            case 2:
                for (int i = 9; i < 13; i++) {
                    entities[i] = new Actor(6, 3, 7, 3, (byte) 23, 0, 0);
                }
                return;
            case 3:
                for (int i = 5; i < 9; i++) {
                    entities[i] = new Actor(6, 2, 7, 1, (byte) 23, 0, 0);
                }
                for (int i = 0; i < 5; i++) {
                    entities[i] = new Actor(6, 0, 7, 4, (byte) 23, 0, 0);
                }
                for (int i = 22; i < 25; i++) {
                    entities[i] = new Actor(6, 8, 7, 7, (byte) 23, 0, 0);
                }
                return;
            case 4:
                Menu.loadSet(11);
                loadImage(36);
                return;
            case 5:
                return;
            case 6:
                entities[21] = new Actor(6, 7, 8, 0, (byte) 26, 0, 0);
                boss = new Actor(11, 0, 13, 0, (byte) 39, 0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Releases every actor reference and nulls it so the objects can be collected. When cells
     * exists, it is expected to hold four non-null entries.
     */
    private static void releaseSprites() {
        for (int i = 0; i < 25; i++) {
            if (entities[i] != null) {
                entities[i].release(true);
                entities[i] = null;
            }
        }
        if (cells != null) {
            for (int i = 0; i < 4; i++) {
                cells[i].release(true);
                cells[i] = null;
            }
            cells = null;
            cellIndexA = null;
            cellIndexB = null;
        }
        if (player != null) {
            player.release(true);
            player = null;
        }
        if (backgroundSprite != null) {
            backgroundSprite.release(true);
            backgroundSprite = null;
        }
        if (boss != null) {
            boss.release(true);
            boss = null;
        }
    }

    /**
     * Phase 3 uses its own image set; other phases load images 24 and 31 and keep image 31's width
     * and height in imageWidth and bonusCount.
     */
    private static void loadLevelImages() {
        if (phase == 3) {
            loadImage(48);
            loadImage(8);
            loadImage(13);
            loadImage(32);
            loadImage(33);
            return;
        }
        loadImage(24);
        loadImage(31);
        imageWidth = images[31].getWidth();
        bonusCount = images[31].getHeight();
    }

    /**
     * Nulls the same slots that loadLevelImages filled, so phase must not change between the two
     * calls.
     */
    private static void unloadLevelImages() {
        if (phase == 3) {
            images[48] = null;
            images[8] = null;
            images[13] = null;
            images[32] = null;
            images[33] = null;
            return;
        }
        images[24] = null;
        images[31] = null;
    }

    /**
     * Frees resources when leaving a screen. The record store save happens only when keepLevel is
     * false and a level and an animated player exist. Menu bins 4, 14, 15, 16, 27 and 31 stay
     * loaded. flags[7] keeps the level, sprites and binary data, while buttons, image 31 and the
     * final release step always run.
     */
    private static void cleanup(boolean keepLevel) {
        if (!keepLevel && level != null && player != null && player.animation != null) {
            accessRecordStore(true, false);
        }
        clearCaches();

        for (int i = 0; i < binCount; i++) {
            if (i != 27 && i != 4 && i != 14 && i != 31 && i != 16 && i != 15) {
                Menu.unload(i);
            }
        }

        if (level != null) {
            Level.stop();
            if (!flags[7]) {
                Level.clear();
                images[level.imageIndex] = null;
                level = null;
            }
        }

        if (!flags[7]) {
            releaseSprites();
            releaseBinaryData();
            levelData = null;
            levelTable = null;
        }

        releaseButtons();
        images[31] = null;
        finishRelease();
    }

    /**
     * Images 2, 22 and 21 are reloaded whenever drawBackdrop finds image 2 missing.
     */
    private static void loadIntroImages() {
        loadImage(2);
        loadImage(22);
        loadImage(21);
    }

    /**
     * Draws per-screen art only when counterL is 3. Screen 17 draws cursor frames: tracks 2 and 3
     * resume from the frames saved in anchorX and anchorY, and both restart when blinkTimer is 0.
     * Once track 2 wraps back to frame 0, blinkTimer resets so the two stay in step. The grid is
     * built lazily before drawLines.
     */
    private static void drawScreenArt(Graphics g) {
        if (counterL == 3 && (currentScreen == 5 || currentScreen == 6 || currentScreen == 18)) {
            g.drawImage(images[37], 0, 0, 20);
            return;
        }
        if (currentScreen == 19 && counterL == 3) {
            g.drawImage(images[44], 0, 0, 20);
            return;
        }
        if (currentScreen == 17 && counterL == 3) {
            g.setClip(0, 0, 176, 220);
            cursor.setPosition(scrollX, scrollY);
            cursor.animation.setAnimation(0, 0);
            cursor.draw(g);
            cursor.setPosition(scrollX, scrollY + Menu.frameSizes[31][0]);
            cursor.animation.setAnimation(1, 0);
            cursor.draw(g);
            cursor.setPosition(scrollX, scrollY);
            if (blinkTimer == 0) {
                cursor.animation.setAnimation(2, 0);
                cursor.animation.restart = true;
                anchorX = 0;
            }
            cursor.animation.setAnimation(2, anchorX);
            cursor.draw(g);
            cursor.animation.advance();
            anchorX = cursor.animation.frame;
            // This part is placed at x 0, not at the scroll position.
            cursor.setPosition(0, (int) Menu.frameSizes[31][2]);
            if (blinkTimer == 0) {
                cursor.animation.setAnimation(3, 0);
                cursor.animation.restart = true;
                anchorY = 0;
            }
            cursor.animation.setAnimation(3, anchorY);
            cursor.draw(g);
            cursor.animation.advance();
            anchorY = cursor.animation.frame;
            blinkTimer++;
            if (anchorX == 0) {
                blinkTimer = 0;
            }
            if (gridA == null) {
                initBonusStage();
            }
            drawLines(g, true);
        }
    }

    /**
     * Clears the screen and draws the screen art. The default grid and image 2 are drawn only when
     * no art screen has already covered the view, meaning counterL 3 on screens 5, 6, 17, 18 or
     * 19.
     */
    private static void drawBackdrop(Graphics g) {
        fillScreen(g, 9856150);
        drawScreenArt(g);
        if (images[2] == null) {
            loadIntroImages();
        }
        if (counterL != 3 || (currentScreen != 5 && currentScreen != 6 && currentScreen != 18 && currentScreen != 19 && currentScreen != 17)) {
            g.setClip(0, 0, 176, 220);
            drawGrid(g, 0, 0, 176, 220);
            g.drawImage(images[2], 0, 0, 20);
        }
    }
}

/*
 * Implements a menu and screen controller for a static canvas. handleCommand takes command ids,
 * keeps only their low seven bits, and acts on them: it moves between screens through enterScreen,
 * edits bytes of saveBuffer, stores them with accessRecordStore, and fills the labels array
 * through wrapText for text screens. drawMenu draws the current screen from currentRow, and
 * drawScrollArrows adds the paging arrows. loadMessage and commands 20, 21 and 24 page through a
 * space-separated index string. drawNameEntry edits a four-letter name that buildName joins for
 * the high score table seeded by initHighScores. Almost all state is shared through static fields,
 * so each call relies on currentScreen, colCount and frameDelay having been set by earlier
 * commands.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static int scrollX = 0;

    /**
     * All flags.
     */
    public static boolean[] flags = new boolean[28];

    public static int mode = 1;

    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    private static int[] playCooldown = new int[1];

    public static final short[] bandMask = {0, 0, 434, 0, 434, 0, 434};
    public static final short[] bandShiftY = {0, 0, 0, 209, 0, 209, 209};

    public static final byte[] directions = { 0, 1, 0, 0, 1, 2, 2};
    /**
     * Indexed by levelIndex (0 to 6) in command 18, whose entry replaces saveBuffer[8] after the
     * old value has been kept in facingDir.
     */
    public static final byte[] directionFlags = { 0, 0, 0, 3, 0, 0, 3};

    /**
     * Index of the last help page.
     */
    public static int keyHeld1 = 0;

    /**
     * The current help page.
     */
    public static int frameCount = 0;

    /**
     * The keys pressed.
     */
    public static int keysPressed = 0;

    public static int keysHeld = 0;

    public static boolean paused = false;

    public static byte gamePhase = 0;

    /**
     * Current save data.
     */
    public static final byte[] saveBuffer = new byte[1151];

    public static InputStream resourceStream = null;

    /**
     * Should we exit?
     */
    public static boolean exitRequested;

    /**
     * Set to 2, 5 or 7 by the commands. drawMenu draws nothing at 6, draws only the backdrop at 5
     * and above, and draws the full list below 5.
     */
    public static int phase2 = 0;

    /**
     * Compared with 4, 5 and 6 in handleCommand; 5 enables the scrambleMessage and introPhase
     * texts, and 6 makes command 28 open a dialog.
     */
    public static byte phase = 0;

    /**
     * Saved copy of saveBuffer[8].
     */
    public static byte facingDir = 0;

    public static short frame = 0;

    public static int targetY;

    public static int animPhase2 = 0;

    public static Image[] images = new Image[51];

    public static short activeIndex = -1;

    public static byte levelIndex = 0;

    public static int anchorX = 0;

    public static int anchorY = 0;

    public static int counterL = 0;

    public static int counterM = 0;

    /**
     * Passed with actionId to openDialog when command 28 runs while phase is 6.
     */
    public static short lastScore = 0;

    public static int actionId;

    public static int animStep = 0;

    public static long elapsedMillis2;

    /**
     * The start time.
     */
    public static long startTime2;
    /**
     * Cleared by command 26 on screen 16 unless frameDelay is 4.
     */
    public static short[] attackTimer = new short[6];

    /**
     * Command 15 adds a high score entry only when this is non-zero, then resets it to 0.
     */
    public static short heroMp;

    public static byte retries = 0;

    /**
     * URL opened through platformRequest.
     */
    public static String message = "";

    /**
     * The graphics object used to draw.
     */
    public static Graphics graphics;

    /**
     * drawMenu reads index 0 and the last two entries every time, so a row needs at least three
     * entries; the entries in between are menu items.
     */
    public static int[] currentRow;
    /**
     * 1-based number of the highlighted menu item; commands derive zero-based indices from it as
     * colCount - 1.
     */
    public static int colCount;
    public static int currentScreen;
    /**
     * Screen number that commands 17, 19 and 27 pass to enterScreen; screen 2 is opened with a
     * second argument of 1, every other screen with 0.
     */
    public static int frameDelay;

    /**
     * The blink counter.
     */
    public static int blinkFrame = 0;

    /**
     * Next free slot in labels; wrapText increments it and the loaders reset it to 0 before
     * refilling.
     */
    public static int lineCount;
    /**
     * First visible label line; drawMenu shows the previous arrow when it is above 0 and the next
     * arrow while lines remain past the visible count.
     */
    public static int pageIndex;

    /**
     * Wrapped text lines.
     */
    private static String[] labels = new String[150];

    /**
     * On screen 0 the menu title comes from mapData[colCount - 1][2] instead of the text table.
     */
    private static byte[][][] mapData;

    /**
     * Characters of the name being entered.
     */
    private static char[] hexBuffer = new char[4];

    /**
     * The cursor position for user input.
     */
    private static int cursorPos = 0;

    /**
     * The entered name.
     */
    private static String labelBuffer;

    /**
     * Reset to 0 by command 7 when screen 20 is entered.
     */
    public static int bonusTimer = 0;

    /**
     * High score names.
     */
    public static String[] recordNames = new String[10];

    /**
     * High score values.
     */
   public static long[] recordTimes = new long[10];

    /**
     * Parallel to recordNames and recordTimes; initHighScores zeroes every entry.
     */
    public static byte[] recordLevels = new byte[10];

    /**
     * Set by command 1 to text 191 + lastPhase2 when returning to screen 8 while phase is 5.
     */
    private static String statusText;

    /**
     * Chooses which text commands 17 and 19 load when phase is 5 and frameDelay is 24: 0 scrambles
     * the message, 1 wraps text 178, and 2 wraps text 191 + lastPhase2.
     */
    private static byte introPhase = 0;

    private static byte lastPhase2 = 0;


    /**
     * Draws one frame of the current menu from yStart down: an optional title, up to ten items 12
     * pixels apart with blinking arrows on the selected one, the wrapped labels, the paging arrows
     * and two soft-key labels at the bottom.
     */
    private static void drawMenu(Graphics g, int yStart) {
        int y = yStart;
        // handleNavigation runs first, and when it returns true nothing is drawn this frame.
        if (!handleNavigation() && phase2 != 6) {
            drawBackdrop(g);
            if (phase2 < 5) {
                int i;
                if (currentRow[0] != 0) {
                    String foo;
                    // The title id keeps only its low seven bits, matching the masking in
                    // handleCommand.
                    foo = getText(currentRow[0] & 0x7F);
                    if (currentScreen == 0) {
                        int boo = colCount;
                        foo = bytesToString(mapData[boo - 1][2]);
                    }

                    drawText(g, foo, 10, y, (byte) 5, 1, 156);
                    // The title takes 23 pixels; screens 1 and 2 reserve the same space without a
                    // title so their items stay in place.
                    y += 23;
                }
                else {
                    if (currentScreen == 2 || currentScreen == 1) {
                        y += 23;
                    }
                }

                int item = 1;
                for (int j = 1; j < currentRow.length - 2 && item <= 10; j++) {
                    // A flagged entry uses up an item number but pulls y up 12, so later items
                    // close the gap. Example: for entries a, b flagged, c, item a is drawn at y,
                    // and c is drawn at (y - 12) + 2 * 12 = y + 12 as item 3, so colCount 3
                    // selects c.
                    if ((currentRow[j] & 128) != 0) {
                        y -= 12;
                        item++;
                    }
                    else {
                        int y2 = y + (item - 1) * 12;
                        if (colCount == item) {
                            drawText(g, getText(currentRow[j]), 10, y2, (byte) (4), 1, 156);

                            // On screens 19 and 3 a selected first entry is drawn without the side
                            // arrows.
                            if ((currentScreen == 19 || currentScreen == 3) && j == 1) {
                                continue;
                            }
                            // The clip is widened again because drawScrollArrows leaves it
                            // narrowed to the bottom band.
                            g.setClip(0,0,176,220);
                            g.drawImage(images[22], 10 + (blinkFrame >> 1), y2, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(images[21], 166 - (blinkFrame >> 1), y2, Graphics.TOP | Graphics.RIGHT);
                            blinkFrame = (blinkFrame + 1) % 8;
                        }
                        else {
                            drawText(g, getText(currentRow[j]), 10, y2, (byte) (4), 1, 156);
                        }

                        item++;
                    }
                }

                // 11 label lines are visible when flags[1] is set, otherwise 13; the same count
                // decides whether the next arrow is needed.
                i = flags[1] ? 11 : 13;
                drawMenuItems(g, y, flags[1] ? 11 : 13);

                drawScrollArrows(g, pageIndex > 0, pageIndex + i < lineCount);

                // A zero in either of the last two entries means no soft-key label on that side;
                // both are drawn at y 212, one aligned left and one aligned right.
                if (currentRow[currentRow.length-2] != 0) {
                    drawText(g, getStageText(currentRow[currentRow.length-2]), 0, 212, (byte) 4, Graphics.LEFT, 176);
                }
                if (currentRow[currentRow.length-1] != 0) {
                    drawText(g, getStageText(currentRow[currentRow.length-1]), 0, 212, (byte) 4, Graphics.RIGHT, 176);
                }
            }
        }
    }

    /**
     * Splits the text at spaces into lines no wider than maxWidth and appends them to the labels.
     */
    private static void wrapText(String text, int maxWidth) {
        int end = 0;
        int lastSpace = 0;
        int lastStart = 0;
        int wordWidth = 0;
        // Each pass measures the word from end up to the next space. If it would push the line
        // past maxWidth, the text from lastStart up to end is stored as a line. Example: for "aa
        // bb cc" with words 60 wide, a space 4 wide and maxWidth 162, the widths go 64, then 128,
        // then 188 > 162, so "aa bb " is stored and "cc" starts a new line.
        while (end <= text.length() - 1) {
            lastSpace = text.indexOf(' ', end);

            if (lastSpace == -1) {
                lastSpace = text.length();
            }

            if (wordWidth + measureText(text.substring(end, lastSpace), (byte) 4) > maxWidth) {
                labels[lineCount++] = text.substring(lastStart, end);
                lastStart = end;
                wordWidth = 0;
            }

            // Words followed by a space are measured with that space, so wordWidth already
            // includes the gap before the next word.
            wordWidth += measureText(text.substring(end, lastSpace == text.length() ? lastSpace : lastSpace + 1), (byte) 4);
            end = lastSpace + 1;
        }

        // After the loop end is one past the text length, so end - 1 stops the last line at the
        // end of the text.
        labels[lineCount++] = text.substring(lastStart, end - 1);
    }

    /**
     * Loads the help page with the given index into the labels.
     */
    private static void loadMessage(int pageIndex2, boolean fullReset) {
        int startIndex;
        // Text 119 is a page index: pages are separated by single spaces. Example: in "ab cd ",
        // page 1 starts after the first space at index 3, stops at the space at index 5, and loads
        // texts 107 and 108.
        String word = getText(119);
        if (pageIndex2 == 0) {
            startIndex = 0;
        }
        else {
            int page = 0;
            startIndex = pageIndex2;
            for (int i = 0; i < word.length(); i++) {
                if (word.charAt(i) == ' ') {
                    page++;
                    if (page == pageIndex2) {
                        startIndex = i + 1;
                        break;
                    }
                }
            }
        }

        int endIndex = word.indexOf(' ', startIndex);
        // Paging restarts at slot 0, so the previous page's lines are overwritten instead of
        // appended to.
        pageIndex = 0;
        lineCount = 0;

        // Each letter of the page selects one text entry.
        for (int i = startIndex; i < endIndex; i++) {
            wrapText(getText(105 + (word.charAt(i) - 97)), 162);
        }
        // Slots of levelLayouts[10] and levelTiles[10] pair a label id with a command number: slot
        // 1 is cleared, and slot 2 is set to label 2 with command 19, the same return used by
        // command 23.
        if (fullReset) {
            levelLayouts[10][1] = 0;
            levelTiles[10][1] = 0;
            levelTiles[10][0] = 0;
            levelLayouts[10][2] = 2;
            levelTiles[10][2] = 19;
        }
    }

    /**
     * Joins the four entered letters in order into labelBuffer; hexBuffer must be filled first, as
     * command 4 does.
     */
    private static void buildName() {
        labelBuffer = "";
        for (int i = 0; i < 4; i++) {
            labelBuffer += hexBuffer[i];
        }
    }

    /**
     * Handles one frame of name entry. One key mask steps the letter under the cursor down,
     * wrapping from 'A' to 'Z'; another steps it up, wrapping from 'Z' to 'A'. Two further masks
     * move the cursor within 0 to 3 without wrapping. The four letters are then drawn 10 pixels
     * apart from x 68, with a box around the letter at the cursor.
     */
    private static void drawNameEntry(Graphics g) {
        if ((keysPressed & 0x8004) != 0) {
            if (hexBuffer[cursorPos] > 'A') {
                hexBuffer[cursorPos]--;
            }
            else {
                hexBuffer[cursorPos] = 'Z';
            }

            flags[2] = true;
        }
        else if ((keysPressed & 0x202) != 0) {
            if (hexBuffer[cursorPos] < 'Z') {
                hexBuffer[cursorPos]++;
            }
            else {
                hexBuffer[cursorPos] = 'A';
            }

            flags[2] = true;
        }

        if ((keysPressed & 0x2010) != 0) {
            if (cursorPos < 3) {
                cursorPos++;
            }

            flags[2] = true;
        }
        else if ((keysPressed & 0x808) != 0) {
            if (cursorPos > 0) {
                cursorPos--;
            }

            flags[2] = true;
        }

        int x = 68;

        for (int i = 0; i < 4; i++) {
            drawText(g, String.valueOf(hexBuffer[i]), x, 95, (byte) 4, 0, 176);

            if (cursorPos == i) {
                g.setColor(0xFF0000);
                g.drawRect(x - 1, 94, 10, 10);
            }

            x += 10;
        }

        drawScrollArrows(g, true, true);
    }

    /**
     * Draws a rounded panel filled with horizontal lines.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height, int borderColor, int middleColor, int bgColor, boolean fill) {
        g.setClip(0,0,176,220);
        // Odd heights are rounded up so the 2-pixel line pattern ends on the bottom inner line;
        // for example, height 9 becomes 10.
        if (height % 2 != 0) {
            height++;
        }
        if (fill) {
            g.setColor(bgColor);
            g.fillRoundRect(x, y, width, height, 8, 8);
        }

        g.setColor(borderColor);
        g.drawRoundRect(x, y, width, height, 8, 8);
        g.setColor(middleColor);
        // The top and bottom inner lines are 2 pixels shorter on each side to stay inside the
        // rounded corners. With y 0 and height 10, the short lines fall at rows 2 and 8, and full
        // lines fill rows 4 and 6.
        g.drawLine(x + 1 + 2, y + 2, x + width - 1 - 2, y + 2);
        int yLine = y + 4;
        while (yLine < y + height - 2) {
            g.drawLine(x + 1, yLine, x + width - 1, yLine);
            yLine += 2;
        }
        g.drawLine(x + 1 + 2, y + height - 2, x + width - 1 - 2, y + height - 2);
    }

    private static void drawScrollArrows(Graphics g, boolean drawLeft, boolean drawRight) {
        // The clip is limited to a bottom band twice the height of image 21 plus one pixel.
        // images[21] must already be loaded, because its height is read here before loadImage
        // runs.
        g.setClip(0, 220 -(images[21].getHeight() << 1) - 1, 176, 220);
        int x = 88;

        if (drawRight) {
            loadImage(21);
            // Image 21 is centred on x 88 against the bottom edge, and image 22 is stacked
            // directly above it, one pixel higher.
            g.drawImage(images[21], x, 220, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (drawLeft) {
            loadImage(22);
            g.drawImage(images[22], x, 219 - images[21].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Handles a menu event stemming from a menu selection
     * @param command The command representing the selected menu event
     */
    private static boolean handleCommand(int command) {
        // Only the low seven bits choose the command, so ids carrying the 128 flag still dispatch.
        // The method returns true only from command 28, from the paths of 12, 17, 19 and 26 that
        // end in it, and from the branches of 26 and 30 that set phase2 without entering a screen.
        command &= 0x7F;
        switch (command) {
            case 1:
                // Text is reloaded and saved only when the choice differs from saveBuffer[2]; for
                // example, colCount 2 stores 1.
                if (saveBuffer[2] != colCount - 1) {
                    saveBuffer[2] = (byte) (colCount - 1);
                    loadTextData(false);
                    accessRecordStore(true, false);
                }
                flags[2] = true;
                // When frameDelay is 8 the command returns to screen 8 and then sets the return
                // target to 14 or 2 according to flags[1]; otherwise it opens screen 1.
                if (frameDelay == 8) {
                    enterScreen(8, 1);
                    if (phase == 5) {
                        statusText = getText(191 + lastPhase2);
                    }
                    frameDelay = flags[1] ? 14 : 2;
                }
                else {
                    enterScreen(1, 1);
                }
            break;
            case 3:
                // With saveBuffer[6] at 0 the run state is reset and saved directly, and command
                // 32 shows the level intro. Otherwise screen 3 is opened, and its command 26
                // performs the same reset.
                if (saveBuffer[6] == 0) {
                    saveBuffer[5] = 1;
                    saveBuffer[6] = 1;
                    heroMp = 0;
                    saveBuffer[10] = 0;
                    saveBuffer[4] = 0;
                    saveBuffer[8] = 0;
                    levelIndex = saveBuffer[3] = 0;
                    accessRecordStore(true, false);
                    handleCommand(32);
                    frameDelay = 2;
                    return false;
                }
                else {
                    enterScreen(3, 0);
                }
            break;
            case 4:
                // On screen 19 this starts name entry on screen 4 with "AAAA" and the cursor on
                // the first letter.
                if (currentScreen == 19) {
                    cursorPos = 0;
                    for (int i = 0; i < 4; i++) {
                        hexBuffer[i] = 'A';
                    }

                    enterScreen(4, 0);
                }
                else {
                    // Level 6 replaces the stored level when slots 5 and 4 are both 1. Each level
                    // has three intro texts starting at 120 + levelIndex * 3; for example, level 6
                    // uses 138 to 140.
                    levelIndex = saveBuffer[3];
                    if (saveBuffer[5] == 1 && saveBuffer[4] == 1) {
                        levelIndex = 6;
                    }

                    saveBuffer[5] = 1;
                    enterScreen(6, 0);

                    for (int i = 0; i < 3; i++) {
                        wrapText(getText(120 + levelIndex * 3 + i), 162);
                    }

                    playTrack(1, true);
                }
            break;
            case 5:
                // Entries past saveBuffer[7] get the 128 flag and the rest lose it. With
                // saveBuffer[7] at 2, entries from 3 on are flagged and enterScreen receives 1 as
                // its second argument.
                for (int i = 1; i <= levelLayouts[7].length - 3; i++) {
                    if (i > saveBuffer[7]) {
                        levelLayouts[7][i] |= 128;
                    }
                    else {
                        levelLayouts[7][i] &= ~128;
                    }
                }

                enterScreen(7, saveBuffer[7] - 1);
                return false;
            case 6:
                // exitRequested is set whether or not platformRequest throws; the exception is
                // only printed.
                try {
                    ((MIDlet) CMIDlet.instance).platformRequest(message);
                    System.out.println("redirect successfuly to " + message);
                }
                catch (Exception e) {
                    System.out.println("error redirect to" + message);
                }

                exitRequested = true;
            break;
            case 7:
                enterScreen(20, 0);
                bonusTimer = 0;
            break;
            case 8:
                levelLayouts[8][1] = saveBuffer[0] == 0 ? 10 : 11;
                levelLayouts[8][2] = saveBuffer[1] == 0 ? 13 : 14;
                enterScreen(8, 0);
                return false;
            case 9:
                enterScreen(9, 0);
                return false;
            case 10:
                enterScreen(12, 0);
                for (int i = 0; i < 7; i++) {
                    if (i == 4) {
                        // Only the fifth text, 102, has the MIDlet-Version application property
                        // appended.
                        wrapText((getText(98 + i)) +  ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version"), 162);
                    }
                    else {
                        wrapText((getText(98 + i)), 162);
                    }
                }
            break;
            case 11:
                enterScreen(13, 0);
                return false;
            case 12:
                // Outside screen 1 this forwards to the command stored in levelTiles for the
                // current screen and selected item, and returns that command's result.
                if (currentScreen == 1) {
                    accessRecordStore(true, false);
                    enterScreen(2, 1);
                }
                else {
                    return handleCommand(levelTiles[currentScreen][colCount]);
                }
            break;
            case 13:
                enterScreen(21, 0);
                return false;
            case 14:
                enterScreen(22, 0);
                return false;
            case 15:
                buildName();
                // The name is built every time, but it is added to the records only when heroMp is
                // non-zero.
                if (heroMp != 0) {
                    addRecord(labelBuffer);
                }

                accessRecordStore(true, false);
                heroMp = 0;
                enterScreen(2, 1);
                return false;
            case 16:
                frame = 0;
                flags[7] = false;
                // saveBuffer[8] selects phase2: 0, 3, 4 or 5 give 5, and 1 or 2 give 7. Value 5 is
                // also reset to 0, and any other value leaves phase2 unchanged.
                if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
                    phase2 = 5;
                }
                else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
                    phase2 = 7;
                }
                else if (saveBuffer[8] == 5) {
                    phase2 = 5;
                    saveBuffer[8] = 0;
                }

                flags[4] = true;
                flags[6] = false;
                elapsedMillis2 = 0L;
                retries = 0;
                return false;
            case 17:
            case 19:
                // Returning from any of the listed screens falls back to screen 2, or to 14 when
                // flags[1] is set; any other frameDelay is kept as the target.
                if (frameDelay == 0 || frameDelay == 10 || frameDelay == 11 || frameDelay == 6 || frameDelay == 5 || frameDelay == 17 || frameDelay == 18 || frameDelay == 19 || frameDelay == 3) {
                    if (flags[1]) {
                        frameDelay = 2 + 12;
                    }
                    else {
                        frameDelay = 2;
                    }
                }

                if (phase == 5 && frameDelay == 24) {
                    if (introPhase == 0) {
                        scrambleMessage();
                    }
                    else if (introPhase == 1) {
                        pageIndex = 0;
                        lineCount = 0;
                        // Intro texts are wrapped at 134 pixels instead of the usual 162.
                        wrapText(getText(178), 134);
                    }
                    else if (introPhase == 2) {
                        pageIndex = 0;
                        lineCount = 0;
                        wrapText(getText(191 + lastPhase2), 134);
                    }
                }

                // On screen 14, or with frameDelay 24, no menu is opened; the command chains into
                // 28 and returns true.
                if (currentScreen != 14 && frameDelay != 24) {
                    enterScreen(frameDelay, frameDelay == 2 ? 1 : 0);
                    return false;
                }
                else {
                    handleCommand(28);
                    return true;
                }
            case 18:
                saveBuffer[5] = 0;
                // The selected item picks the level; for example, colCount 3 gives level 2. The
                // old saveBuffer[8] is kept in facingDir before directionFlags overwrites it.
                levelIndex = (byte) (colCount - 1);
                handleCommand(32);
                facingDir = saveBuffer[8];
                saveBuffer[8] = directionFlags[levelIndex];
            break;
            case 20:
                frameCount++;
                // The page index stops at keyHeld1, and on the last page the next slot is emptied.
                // Slot 2 then becomes label 55 with command 21, which steps back.
                if (frameCount >= keyHeld1) {
                    frameCount = keyHeld1;
                    levelLayouts[10][1] = 0;
                    levelTiles[10][1] = 0;
                }

                loadMessage(frameCount, false);
                levelLayouts[10][2] = 55;
                levelTiles[10][2] = 21;
            break;
            case 21:
                frameCount--;
                // Back on page 0, slot 2 returns to command 19; on any other page the next slot is
                // restored to label 54 with command 20.
                if (frameCount == 0) {
                    levelLayouts[10][2] = 2;
                    levelTiles[10][2] = 19;
                }
                else {
                    levelLayouts[10][1] = 54;
                    levelTiles[10][1] = 20;
                }

                loadMessage(frameCount, false);
            break;
            case 22:
                int slot;
                // The second menu item flips slot 1 and any other item flips slot 0. Each slot's
                // label switches between 10 + 3 * slot and 11 + 3 * slot, the same ids command 8
                // uses.
                slot = (colCount == 2) ? 1 : 0;

                saveBuffer[0 + slot] = (byte) (1 - saveBuffer[0 + slot]);
                levelLayouts[currentScreen][1 + slot] = saveBuffer[0 + slot] == 0 ? 10 + 3 * slot : 11 + 3 * slot;

                if (slot == 1) {
                    // Turning slot 1 to 0 vibrates for 200 milliseconds. Turning slot 0 to 0 plays
                    // track 0 unless flags[1] is set, and turning it to 1 stops the primary
                    // player.
                    if (saveBuffer[1] == 0) {
                        Display.getDisplay(CMIDlet.instance).vibrate(200);
                    }
                }
                else {
                    if (saveBuffer[0] == 0) {
                        if (!flags[1]) {
                            playTrack(0, true);
                        }
                    }
                    else {
                        stopPrimaryPlayer();
                    }
                }
            break;
            case 23:
                // The last slot of screen 0 gets label 2 and command 19, and the selection starts
                // from saveBuffer[2].
                levelLayouts[0][levelLayouts[0].length - 1] = 2;
                levelTiles[0][levelLayouts[0].length - 1] = 19;
                enterScreen(0, saveBuffer[2]);
            break;
            case 24:
                enterScreen(10, 0);

                String foo = getText(119);

                // Starting at -1 makes the space count equal the last page index; for example, "ab
                // cd " has two spaces, giving pages 0 and 1.
                keyHeld1 = -1;
                frameCount = 0;
                for (int i = 0; i < foo.length(); i++) {
                    if (foo.charAt(i) == ' ') {
                        keyHeld1++;
                    }
                }

                loadMessage(0, true);
                levelLayouts[10][1] = 54;
                levelTiles[10][1] = 20;
            break;
            case 25:
                enterScreen(11, 0);
                // The 29 texts from 67 to 95 are wrapped into labels in order.
                for (int i = 0; i < 29; i++) {
                    wrapText(getText(67 + i), 162);
                }

                return false;
            case 26:
                // Command 26 confirms whatever the current screen asked, so its effect depends
                // entirely on currentScreen.
                switch(currentScreen) {
                    case 3:
                        saveBuffer[5] = 1;
                        saveBuffer[6] = 1;
                        heroMp = 0;
                        saveBuffer[10] = 0;
                        saveBuffer[4] = 0;
                        saveBuffer[8] = 0;
                        levelIndex = saveBuffer[3] = 0;
                        accessRecordStore(true, false);
                        handleCommand(32);
                        frameDelay = 2;
                    break;
                    case 13:
                        accessRecordStore(true, false);
                        exitRequested = true;
                    break;
                    case 15:
                        frame = 0;
                        flags[7] = true;
                        if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || phase == 6 || phase == 4) {
                            phase2 = 5;
                        }
                        else if (saveBuffer[8] == 1 || saveBuffer[8] == 2 || saveBuffer[8] == 5) {
                            phase2 = 7;
                        }

                        flags[6] = false;
                        // When saveBuffer[8] is 5, initGame runs and phase2 becomes 2, overriding
                        // the value chosen above.
                        if (saveBuffer[8] == 5) {
                            initGame();
                            phase2 = 2;
                            return true;
                        }

                        elapsedMillis2 = 0L;

                    break;
                    case 16:
                        if (saveBuffer[5] == 0) {
                            saveBuffer[8] = facingDir;
                        }

                        if (frameDelay == 19) {
                            images[44] = null;
                        }

                        flags[1] = false;
                        flags[17] = false;
                        // The short pause comes before screen 2 is opened. Cleanup and the
                        // attackTimer reset are skipped when frameDelay is 4.
                        pause(500);
                        enterScreen(2, 1);

                        if (frameDelay != 4) {
                            cleanup(false);

                            for (int i = 0; i < attackTimer.length; i++) {
                                attackTimer[i] = 0;
                            }
                        }

                    break;
                    case 21:
                        // The level is stored in slot 12 before the save, which is made with the
                        // second argument true; command 26 on screen 22 reads it back.
                        saveBuffer[12] = levelIndex;
                        accessRecordStore(true, true);
                        handleCommand(28);
                    return true;
                    case 22:
                        flags[5] = true;
                        saveBuffer[5] = 1;
                        saveBuffer[8] = 0;
                        accessRecordStore(true, false);
                        // Command 16 sets phase2 again from saveBuffer[8], which is 0 here, so it
                        // stays 5.
                        phase2 = 5;
                        levelIndex = saveBuffer[12];
                        handleCommand(16);
                    break;
                }
                return false;
            case 27:
                if (flags[17]) {
                    onBackPressed();
                    flags[17] = false;
                }
                else {
                    enterScreen(frameDelay, frameDelay == 2 ? 1 : 0);
                }
            break;
            case 28:
                // Command 28 prepares the running phases in a fixed order: flags and dirty slots
                // are reset, phase2 becomes 2, startTime2 is stamped and level images are loaded
                // before input is reset.
                animPhase2 = 0;
                if (activeIndex < 0) {
                    flags[11] = true;
                }

                flags[10] = true;
                resetDirtySlots();
                phase2 = 2;
                setIndicatorVisible(flags[22]);

                if (phase == 5) {
                    scrambleMessage();
                }

                startTime2 = System.currentTimeMillis();
                flags[6] = false;
                loadLevelImages();
                resetInput();
                // In phase 6 one frame is run with the shared graphics before openDialog receives
                // actionId and lastScore.
                if (phase == 6) {
                    runFrame(graphics);
                    openDialog(actionId, lastScore);
                }
                return true;
            case 29:
                frame = 0;
                if (saveBuffer[5] == 1) {
                    // A saved level of -1 sets slot 4, clears slots 5 and 6, lowers slot 10 by
                    // one, saves, and shows screen 19 with image 44 and track 4. Command 26 on
                    // screen 16 drops image 44 when frameDelay is 19.
                    if (saveBuffer[3] == -1) {
                        saveBuffer[4] = 1;
                        saveBuffer[5] = 0;
                        saveBuffer[6] = 0;
                        saveBuffer[10]--;
                        accessRecordStore(true, false);
                        enterScreen(19, 0);
                        loadImage(44);
                        playTrack(4, true);
                    }
                    else {
                        handleCommand(32);
                        frameDelay = 2;
                    }

                }
                else {
                    saveBuffer[8] = facingDir;
                    enterScreen(7, 0);
                }

            break;
            case 30:
                if (currentScreen == 17) {
                    frame = 0;
                    // flags[7] is raised unless saveBuffer[8] is 1; phase2 follows the same choice
                    // as command 16 but without resetting value 5.
                    if (saveBuffer[8] != 1) {
                        flags[7] = true;
                    }

                    if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
                        phase2 = 5;
                    }
                    else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
                        phase2 = 7;
                    }

                    flags[6] = false;
                    elapsedMillis2 = 0L;
                    return true;
                }
                else {
                    enterScreen(15, 0);
                }

            break;
            case 31:
                enterScreen(16, 0);

                // Screen 16 sets flags[1] for every return target except 4.
                if (frameDelay == 4) {
                    flags[1] = false;
                }
                else {
                    flags[1] = true;
                }

            break;
            case 32:
                // Each level has three intro texts starting at 120 + levelIndex * 3, and they are
                // added to labels after screen 5 is entered.
                playTrack(1, true);
                enterScreen(5, 0);
                for (int i = 0; i < 3; i++) {
                    wrapText(getText(120 + levelIndex * 3 + i), 162);
                }
        }
        return false;
    }

    /**
     * Seeds ten default records and sets the record count in saveBuffer[11] to 10. Times rise from
     * 1000 at index 9 to 10000 at index 0, so index 0 holds the largest value.
     */
    private static void initHighScores() {
        saveBuffer[11] = 10;

        recordNames[9] = "Alba";
        recordNames[8] = "Bren";
        recordNames[7] = "Cato";
        recordNames[6] = "Dara";
        recordNames[5] = "Evan";
        recordNames[4] = "Fern";
        recordNames[3] = "Gale";
        recordNames[2] = "Hugo";
        recordNames[1] = "Ivor";
        recordNames[0] = "Juno";

        recordTimes[9] = 1000;
        recordTimes[8] = 2000;
        recordTimes[7] = 3000;
        recordTimes[6] = 4000;
        recordTimes[5] = 5000;
        recordTimes[4] = 6000;
        recordTimes[3] = 7000;
        recordTimes[2] = 8000;
        recordTimes[1] = 9000;
        recordTimes[0] = 10000;

        for (int i = 0; i < recordLevels.length; i++) {
            recordLevels[i] = 0;
        }
    }

}

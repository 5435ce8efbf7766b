/*
 * Holds the game's shared static state and draws several screens on a 176x220 display: a stage
 * summary or high-score panel, a shaded spotlight around the player, and an intro screen with
 * moving sine waves. Targeting starts in updateSelection, which picks the lowest selectable actor
 * in Level.actors and passes it through canAttackUnit or tryMoveToUnit into selectAction.
 * selectAction checks acceptance, uses and a clear path from Level.findPath, then sets the
 * player's animation to the action number; applyMoveResult settles the cases that remain. High
 * scores live in the parallel recordNames, recordScores and recordLevels arrays, and
 * saveBuffer[11] holds how many are filled. Sine and cosine are read from packedTable, which must
 * be loaded before any wave is drawn.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas (176x220 screen).
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int scrollX = 0;
    public static int scrollY = 0;
    /**
     * Each index is a separate switch shared between screens; paintMenu, for example, clears
     * flags[2] once it has drawn, and flags[19] switches targeting into spotlight mode.
     */
    public static boolean[] flags = new boolean[28];
    public static int mode = 1;
    public static String[] supportedMimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    public static final short[] TELEPORT_EFFECT_YS = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] TELEPORT_EFFECT_XS = {0, 0, 0, 52, 0, 52, 52};
    public static int frameCount = 0;
    public static int keyBitmask = 0; // current frame key mask
    public static int prevKeyBitmask = 0; // previous frame key mask
    public static boolean paused = false;
    public static short bootstrapProgress = 0;
    public static Actor objectChasingPlayer;
    public static Actor objectRetreatingFromPlayer;
    public static boolean[] candidateCells;
    public static short[] introXs;
    public static short[] introYs;
    /**
     * Shared game bytes: in this code saveBuffer[11] counts stored records (0..10), saveBuffer[10]
     * is the level saved with a new record, and saveBuffer[5] == 1 adds the score line to the
     * summary.
     */
    public static final byte[] saveBuffer = new byte[1151];
    public static byte uiPhase = 0;
    public static int remHp = 0;
    public static int contAttack = 0;
    public static int absDx = 0;
    /**
     * Eight offsets that trace a small closed loop: step 0 gives (-2,0) and step 2 gives (0,-2),
     * and each axis sums to zero over a full cycle, so the spotlight and player wobble without
     * drifting.
     */
    public static final short[] dirDX = {-2, -1, 0, 1, 2, 1, 0, -1};
    public static final short[] dirDY = {0, -1, -2, -1, 0, 1, 2, 1};
    public static int animFrame = 0;
    public static int spotlightWidth = 0;
    public static int spotlightHeight = 0;
    public static Image[] images = new Image[51];
    /**
     * Index in Level.actors of the actor whose turn it is; updateSelection and the path checks
     * read Level.actors[activeIndex], so it must be set before they run.
     */
    public static byte activeIndex = -1;
    public static Sprite uiSprite;
    public static Actor player;
    /**
     * Id of the actor chosen by the last updateSelection, or -1 if none; ids are used directly as
     * indices into Level.actors.
     */
    public static int lastSelectedObjId = -1;
    public static byte mapNo = 0; // current game map/stage id
    public static int prevSpeed = 0;
    public static int moveBlockTimer = 0;
    public static int tempValue = 0;
    public static short lastAction = -1;
    /**
     * Six values shown on the summary screen with texts 142..147; paintMenu shows entry 4 with a
     * minus sign unless it is zero.
     */
    public static short[] backupSlots = new short[6];
    public static short score;
    public static byte retries = 0;
    public static Random random;
    public static int currentScreen;
    public static int lineCount;
    private static String[] textLines = new String[150];
    public static int recordScroll = 0;
    public static String[] recordNames = new String[10];
    public static long[] recordScores = new long[10];
    public static byte[] recordLevels = new byte[10];
    /**
     * shouldMove and isBlocked carry over between updateSelection calls; isBlocked is refreshed
     * only while flags[14] is set.
     */
    private static boolean shouldMove = true;
    private static boolean isBlocked = false;
    /**
     * bonusCount2 counts actors with groupFlags bit 0 set, bonusProgress counts those that have
     * finished a turn, and bonusState becomes 2 when the two match.
     */
    public static byte bonusCount2 = 0;
    public static byte bonusProgress = 0;
    public static byte bonusState = 0;
    /**
     * Four bytes per entry, big-endian; sinScaled and cosScaled read entries 0..90, so it needs at
     * least 364 bytes.
     */
    private static byte[] packedTable;
    /**
     * The intro draws the current wave against a target wave; initGame rolls both, and these
     * defaults hold only until it runs.
     */
    private static int currentAmplitude = 41;
    private static int currentPeriod = 24;
    private static int targetAmplitude = 0;
    private static int targetPeriod = 0;
    private static long lastTime = 0L;
    private static String message;
    private static byte introPhase = 0;
    private static byte messageVariant = 0;
    /**
     * Horizontal shift of the intro waves in pixels, raised by 7 on each paintIntro call.
     */
    private static int waveOffset = 0;
    private static int blink = 0;

    /**
     * Draws the stage summary when currentScreen is 18, and the ten-entry high-score list
     * otherwise, inside one framed panel.
     */
    private static void paintMenu(Graphics g) {
        // Scrolling is possible only with more than six records, and recordScroll stays within
        // 0..4, so the six-row window never passes entry 9.
        if (6 < saveBuffer[11]) {
            if (recordScroll < 4 && (keyBitmask & 0x8004) != 0) {
                recordScroll++;
                flags[2] = true;
            }
            if (recordScroll > 0 && (keyBitmask & 0x202) != 0) {
                recordScroll--;
                flags[2] = true;
            }
        }
        flags[2] = true;
        if (flags[2]) {
            // Content starts 72 pixels below the top plus the height of image 5.
            int currentY = 72 + images[5].getHeight();
            if (currentScreen == 18 && saveBuffer[5] == 1) {
                if (flags[15]) {
                    drawText(g, getText(163), 7, currentY, (byte) 4, 1, 162);
                }
                currentY += 11;
                uiSprite.setAnimation(7 + saveBuffer[10], 0);
                int spriteTop = currentY + 5;
                // centre the sprite frame horizontally
                int centerX = 176 - (Sprite.frameWidths[27][Sprite.frameIds[27][7][uiSprite.frame]] & 0xff) >> 1;
                // The frame's own offsets are subtracted so that its visible box, not its origin,
                // is what lands at the centred position.
                int drawY = spriteTop - (Sprite.frameOffsetsY[27][Sprite.frameIds[27][7][uiSprite.frame]] & 0xff);
                int drawX = centerX - (Sprite.frameOffsetsX[27][Sprite.frameIds[27][7][uiSprite.frame]] & 0xff);
                uiSprite.x = drawX + scrollX;
                uiSprite.y = drawY + scrollY;
                uiSprite.paint(g, 0);
                // The next row begins 5 pixels below the sprite frame's bottom.
                currentY = spriteTop + (5 + (Sprite.frameHeights[27][Sprite.frameIds[27][7][uiSprite.frame]] & 0xff));
            }
            // The panel starts 3 pixels above the first row; 102 fits six 16-pixel record rows
            // plus 6, and 72 fits six 11-pixel stat lines plus 6.
            int panelY = currentY - 3;
            int panelHeight = 102;
            if (currentScreen == 18) {
                panelHeight = 72;
            }
            drawPanel(g, 4, panelY, 168, panelHeight, 13462801, 5580324, 0, false);
            if (currentScreen == 18) {
                // Entry 4 is passed with top false, so a value such as 12 shows as "-12".
                for (int i = 0; i <= 5; i++) {
                    if (i == 4) {
                        currentY = drawStatLine(g, currentY, getText(i + 142), backupSlots[i], false);
                    } else {
                        currentY = drawStatLine(g, currentY, getText(i + 142), backupSlots[i], true);
                    }
                }
                if (saveBuffer[5] == 1) {
                    currentY += 11;
                    currentY = drawStatLine(g, currentY, getText(148), score, true);
                }
            } else {
                uiSprite.setAnimation(0, 0);
                int rowX = 7 - (Sprite.frameOffsetsX[27][Sprite.frameIds[27][0 + uiSprite.animation][uiSprite.frame]] & 0xff);
                int end;
                // The window ends at the smaller of recordScroll + 6 and 10; with recordScroll 4
                // it shows entries 4..9.
                if ((end = recordScroll + 6) > 10) {
                    end = 10;
                }
                for (int i = recordScroll; i < end; i++) {
                    uiSprite.setAnimation(0 + recordLevels[i], 0);
                    int rowY = currentY - (Sprite.frameOffsetsY[27][Sprite.frameIds[27][0 + uiSprite.animation][uiSprite.frame]] & 0xff);
                    uiSprite.x = rowX + scrollX;
                    uiSprite.y = rowY + scrollY;
                    g.setClip(0, 0, 176, 220);
                    uiSprite.paint(g, 0);
                    // Centres 8-pixel-high text on the frame: a frame 16 pixels high gives textY =
                    // rowY + 4.
                    int textY = rowY + ((Sprite.frameHeights[27][Sprite.frameIds[27][0 + uiSprite.animation][uiSprite.frame]] & 0xff) - 8 >> 1);
                    drawText(g, String.valueOf(i + 1), 0, textY, (byte) 4, 8, 29);
                    drawText(g, recordNames[i], 40, textY, (byte) 4, 4, 176);
                    drawText(g, "" + recordScores[i], 0, textY, (byte) 4, 8, 169);
                    currentY += 16;
                }
                // Arrows show whether there are rows above or below the window.
                drawScrollArrows(g, recordScroll > 0, recordScroll + 6 < 10);
            }
            flags[2] = false;
        }
    }

    /**
     * Draws the label and value at the same x with different alignment arguments, and returns y
     * moved down by one 11-pixel row; a zero value never gets a minus sign.
     */
    private static int drawStatLine(Graphics g, int currentY, String left, int value, boolean top) {
        final int x1 = 7;
        drawText(g, left, x1, currentY, (byte) 4, 4, 162);
        if (top || value == 0) {
            drawText(g, "" + value, x1, currentY, (byte) 4, 8, 162);
        } else {
            drawText(g, "-" + value, x1, currentY, (byte) 4, 8, 162);
        }
        currentY += 11;
        return currentY;
    }

    /**
     * Picks the selectable actor nearest the bottom of the screen as target and
     * sets the player's animation for the resulting action.
     */
    private static void updateSelection(boolean i) {
        Actor yourTurnActor = Level.actors[activeIndex];
        Actor targetedCharacter = null;
        lastSelectedObjId = -1;

        int candiIndex = -1;
        // Skips null, finished, inactive and unselectable actors, plus kind 2 actors playing
        // animations 83..88.
        for (int j = 0; j < Level.actors.length; j++) {
            if (Level.actors[j] == null || Level.actors[j].isDone || !Level.actors[j].active) {
                continue;
            }
            if (Level.actors[j].kind == 2) {
                if (Level.actors[j].state.animation >= 83 && Level.actors[j].state.animation <= 88) {
                    continue;
                }
            }
            if (!Level.actors[j].isSelectable()) {
                continue;
            }

            // A later actor replaces the candidate when it is lower on the map (larger y) or when
            // the candidate is the active actor, so the active actor is kept only if nothing else
            // qualifies.
            if (candiIndex == -1
                    || (Level.actors[candiIndex] != null && Level.actors[j].state.y > Level.actors[candiIndex].state.y)
                    || candiIndex == activeIndex) {
                candiIndex = j;
            }
        }

        // On the first frame with no target after one was held, flags[14] is latched and i is
        // forced false, so the blocked and reachability checks below run.
        if (player.targetIndex != -1 && candiIndex == -1 && !flags[14]) {
            i = false;
            flags[14] = true;
        }
        player.targetIndex = candiIndex;

        // While the active actor has status 12 and a subStatus other than 11, only the target
        // index changes and the player's animation is left alone.
        if (yourTurnActor != null && yourTurnActor.status == 12 && yourTurnActor.subStatus != 11) {
            return;
        }

        if (candiIndex != -1) {
            targetedCharacter = Level.actors[candiIndex];
            lastSelectedObjId = targetedCharacter.id;
            // Kind 16 targets set animation 9 only when findIndexById gives -1 or the active
            // index; with flags[20] set, the animation is reset to 0 instead.
            if (targetedCharacter.kind == 16) {
                if (flags[20]) {
                    player.state.setAnimation(0, 0);
                    return;
                }

                int owner = findIndexById(targetedCharacter.id);
                if (player.state.animation != 9 && (owner == -1 || owner == activeIndex)) {
                    player.state.setAnimation(9, 0);
                    yourTurnActor.targetIndex = targetedCharacter.id;
                }
                return;
            }
            if (targetedCharacter.kind == 7 || targetedCharacter.kind == 15) {
                applyMoveResult(true, targetedCharacter);
                return;
            }
            // These pairings of target kind and the active actor's aiType end in the refused
            // result (animation 1 outside spotlight mode).
            if (targetedCharacter.kind == 5 && targetedCharacter.aiType != 2
                    || yourTurnActor.aiType != 2 && targetedCharacter.kind == 3
                    || yourTurnActor.aiType == 2 && targetedCharacter.kind == 3 && targetedCharacter.state.animation == 3) {
                applyMoveResult(false, targetedCharacter);
                return;
            }
            // An aiType 2 actor tries canAttackUnit, and aiTypes 0 and 1 try tryMoveToUnit; on
            // success selectAction has already set the animation, so the method returns.
            if (yourTurnActor.aiType == 2) {
                if (targetedCharacter.kind != 14 && canAttackUnit(targetedCharacter.id)) {
                    return;
                }
                if (targetedCharacter.kind == 3) {
                    applyMoveResult(false, targetedCharacter);
                    return;
                }
            } else if ((yourTurnActor.aiType == 0 || yourTurnActor.aiType == 1)
                    && (targetedCharacter.kind != 2 || targetedCharacter.aiType != 3)
                    && targetedCharacter.kind != 0
                    && targetedCharacter.kind != 14
                    && tryMoveToUnit(targetedCharacter.id)) {
                return;
            }
        }

        // isBlocked is refreshed from player.isBusy() only while flags[14] is set, and otherwise
        // keeps its old value.
        isBlocked = flags[14] ? player.isBusy() : isBlocked;
        if (isBlocked) {
            shouldMove = false;
            // The null target is guarded by the candiIndex == -1 test, which short-circuits before
            // targetedCharacter is read.
            if (flags[19] && !flags[13] && player.state.animation == 15
                    && (candiIndex == -1 || targetedCharacter.kind != 2)) {
                player.state.animation = 0;
            }
        } else if (!i) {
            shouldMove = Level.canReach((short) yourTurnActor.state.x, (short) yourTurnActor.state.y,
                    (short) player.state.x, (short) player.state.y);
        }
        applyMoveResult(shouldMove, targetedCharacter);
    }

    /**
     * Tries actions in order: action 7 for kind 0 only when currentValue has moved away from
     * initialValue, action 6 for kind 2 with aiType 3, and otherwise action 2 for other kind 2
     * actors, then action 5 for any target except kind 3 with aiType 0.
     */
    private static boolean canAttackUnit(int id) {
        if (Level.actors[id].kind == 0) {
            if (Level.actors[id].currentValue != Level.actors[id].initialValue) {
                if (selectAction(11881, (short) 7, id, Actor.specialAmmo)) {
                    return true;
                }
                return false;
            }
        } else if (Level.actors[id].kind == 2 && Level.actors[id].aiType == 3) {
            if (selectAction(21316, (short) 6, id, (short) 1)) {
                return true;
            }
        } else {
            if (Level.actors[id].kind == 2 && Level.actors[id].aiType != 3
                    && selectAction(1225, (short) 2, id, (short) 1)) {
                return true;
            }
            if ((Level.actors[id].kind != 3 || Level.actors[id].kind == 3 && Level.actors[id].aiType != 0)
                    && selectAction(15376, (short) 5, id, Actor.attackAmmo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries action 2 first, then action 3 or 4 depending on the active actor's aiType, with the
     * stock of its selected slot as the use count; on those two it also nudges the player one
     * pixel.
     */
    private static boolean tryMoveToUnit(int id) {
        if (selectAction(1225, (short) 2, id, (short) 1)) {
            return true;
        } else if (Level.actors[activeIndex].aiType == 0
                && selectAction(10404, (short) 3, id, Actor.firstStock[Actor.selectedSlot[0]])) {
            nudgeTowardUnit(id);
            return true;
        } else if (Level.actors[activeIndex].aiType == 1
                && selectAction(23716, (short) 4, id, Actor.secondStock[Actor.selectedSlot[1]])) {
            nudgeTowardUnit(id);
            return true;
        } else {
            return false;
        }
    }

    // Fills the given area with horizontal lines every third row.
    private static void drawGrid(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(9342368);
        // Starts at the multiple of 3 at or above y, so lines in neighbouring areas line up; for y
        // = 10 the first line is at 9, outside the clip, and the first visible one is at 12.
        for (int i = y - y % 3; i < y + h; i += 3) {
            g.drawLine(x, i, x + w, i);
        }
    }

    private static void drawSpotlight(Graphics g) {
        if (!flags[19]) {
            return;
        }

        // The lit rectangle is 32 pixels smaller than the spotlight size in each direction and is
        // centred on the player in screen coordinates.
        int i = spotlightWidth - 32;
        int j = spotlightHeight - 32;
        final int x = player.state.x - (i >> 1) - scrollX;
        final int y = player.state.y - (j >> 1) - scrollY;

        // shade everything around the lit rectangle
        drawGrid(g, 0, 0, 176, y);
        drawGrid(g, 0, y, x, j);
        drawGrid(g, x + i, y, 176 - (x + i), j);
        // The shaded region stops at row 187, the same height as the clip set below.
        drawGrid(g, 0, y + j, 176, 187 - j - y);
        g.setClip(0, 0, 176, 187);
        // The spotlight image is drawn 16 pixels larger on every side and shifted by the current
        // wobble offset.
        drawImageClipped(g, (byte) 31,
                0, 0, i + 32, j + 32, x + dirDX[animFrame] - 16, y + dirDY[animFrame] - 16, 0, false);

        // animFrame is advanced before the player is repainted, so the player wobbles one step
        // ahead of the light; the offsets are undone at once, so the player's stored position is
        // unchanged.
        animFrame = (animFrame + 1) % 8;
        if (player.state.animation == 14 || player.state.animation == 15) {
            player.state.x += dirDX[animFrame];
            player.state.y += dirDY[animFrame];
            player.paint(g);
            player.state.x -= dirDX[animFrame];
            player.state.y -= dirDY[animFrame];
        }
    }

    /**
     * Clears flags[13] and, if a target was selected, asks Level.findPath for a mode-1 route from
     * the active actor to it, including the end cell.
     */
    private static void clearTarget() {
        flags[13] = false;
        if (lastSelectedObjId != -1) {
            int fromX = 0;
            int fromY = 0;
            int toX = Level.actors[lastSelectedObjId].state.x;
            int toY = Level.actors[lastSelectedObjId].state.y;

            byte mode = 1;
            boolean includeEnd = true;
            Level.findPath(Level.actors[activeIndex].state.x, Level.actors[activeIndex].state.y, toX, toY, mode,
                    includeEnd);
        }
    }

    /**
     * Only a moving kind 2 target counts: negative velocity moves the player up one pixel, and any
     * other velocity moves it down one.
     */
    private static void nudgeTowardUnit(int id) {
        if (Level.actors[id].kind == 2 && Level.actors[id].isMoving()) {
            if (Level.actors[id].velocity < 0) {
                player.state.y--;
                return;
            }
            player.state.y++;
        }
    }

    /**
     * The route ends at the player's position, or at the actor's own position when it is kind 2;
     * it passes only if findPath reaches that exact point and findOccupant reports no occupant
     * there.
     */
    private static boolean hasClearPath(int id, boolean noMovePasser) {
        int fromX = Level.actors[activeIndex].state.x;
        int fromY = Level.actors[activeIndex].state.y;
        int toX = player.state.x;
        int toY = player.state.y;
        if (Level.actors[id].kind == 2) {
            toX = Level.actors[id].state.x;
            toY = Level.actors[id].state.y;
        }

        int[] candi = Level.findPath(fromX, fromY, toX, toY, noMovePasser ? (byte) 0 : (byte) 1, false);
        if (candi[0] == toX && candi[1] == toY) {
            int placeId = Level.findOccupant(fromX, fromY, toX, toY, (byte) 2, (short) -1);
            if (placeId != -1) {
                return false; // destination is occupied
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Refuses kind 2 actors with aiType 6 and status 6, and in normal mode refuses action 2 on
     * kind 5 actors with aiType 2.
     */
    private static boolean selectAction(int tileId, short action, int id, short uses) {
        Actor per = Level.actors[id];
        if (per.kind == 2 && per.aiType == 6 && per.status == 6) {
            return false;
        }
        if (per.kind == 5 && per.aiType == 2 && action == 2 && !flags[19]) {
            return false;
        }

        // Spotlight mode skips the accepts check and uses animations 15 (refused) and 14
        // (allowed); the use and path checks are waived when uiPhase is 4, and the path check
        // alone when flags[13] is set.
        if (flags[19]) {
            if (uiPhase != 4 && (uses <= 0 || !flags[13] && !hasClearPath(id, action == 0))) {
                player.state.setAnimation(15, 0);
                return false;
            }
            player.state.setAnimation(14, 0);
            return true;
        }
        // Actions 5 and 6 need no clear path; action 2 asks hasClearPath for mode 0, and the
        // others for mode 1.
        if (uses > 0 && per.accepts(tileId, action)
                && (action == 5 || action == 6 || hasClearPath(id, action == 2))) {
            // setAnimation is called only on a change, so a repeated selection leaves the running
            // animation alone.
            if (player.state.animation != action) {
                player.state.setAnimation(action, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * In spotlight mode without flags[13], ok is ignored, and 14 or 15 falls back to 1 only when
     * there is no target or it is kind 14; otherwise ok gives animation 0 and refusal gives
     * animation 1.
     */
    private static void applyMoveResult(boolean ok, Actor mypet) {
        if (flags[19] && !flags[13]) {
            if ((mypet == null || mypet.kind == 14)
                    && (player.state.animation == 14 || player.state.animation == 15)) {
                player.state.setAnimation(1, 0);
            }
            return;
        } else {
            if (ok) {
                if (player.state.animation != 0) {
                    player.state.setAnimation(0, 0);
                }
            } else {
                player.state.setAnimation(1, 0);
            }
        }
    }

    /**
     * Skips actors with no groupFlags unless they are kind 0, and does nothing once bonusState is
     * 2 or 8.
     */
    private static void updateTurnState(Actor yourTurnActor) {
        if (yourTurnActor.groupFlags == 0 && yourTurnActor.kind != 0) {
            return;
        }
        if (bonusState == 2 || bonusState == 8) {
            return;
        }
        byte tempi = (byte) (yourTurnActor.groupFlags & 1);
        // The range test holds only when bit 0 of groupFlags is set.
        if (tempi >= 1 && tempi <= 1) {
            bonusProgress++;
        }
        // With bonusCount2 3, the third flagged actor to finish brings bonusProgress to 3 and sets
        // bonusState 2; a kind 0 actor sets bonusState 4 and counts a retry if lastAction was 0.
        if (yourTurnActor.kind == 0) {
            if (lastAction == 0) {
                lastAction = 3;
                retries++;
            }
            bonusState = 4;
        } else if (bonusCount2 > 0 && bonusCount2 == bonusProgress) {
            bonusState = 2;
            lastAction = 3;
        }
    }

    private static void countBonusUnit(Actor yourTurnActor) {
        if (yourTurnActor == null) {
            return;
        }

        byte tempi = (byte) (yourTurnActor.groupFlags & 1);
        if (tempi >= 1 && tempi <= 1) {
            bonusCount2++;
        }
    }

    /**
     * Inserts a high-score entry, keeping the table sorted by score and at
     * most 10 entries long.
     */
    private static void addRecord(String name) {
        int posi = findRecordSlot();
        // A slot equal to the count means the score is not above any stored one, so it is appended
        // only while fewer than 10 are held.
        if (posi == saveBuffer[11]) {
            if (saveBuffer[11] < 10) {
                recordNames[saveBuffer[11]] = new String(name);
                recordScores[saveBuffer[11]] = score;
                recordLevels[saveBuffer[11]] = saveBuffer[10];
                saveBuffer[11]++;
            }
        } else {
            if (saveBuffer[11] < 10) {
                saveBuffer[11]++;
            }
            // shift the entries after the insertion point one slot down
            for (int plusi = saveBuffer[11] - 1; plusi > posi; plusi--) {
                recordNames[plusi] = recordNames[plusi - 1];
                recordScores[plusi] = recordScores[plusi - 1];
                recordLevels[plusi] = recordLevels[plusi - 1];
            }
            recordNames[posi] = name;
            recordScores[posi] = score;
            recordLevels[posi] = saveBuffer[10];
        }
    }

    private static int findRecordSlot() {
        int i = 0;
        // first entry whose score is lower than the current one
        for (; i < saveBuffer[11] && score <= recordScores[i]; i++) {
        }
        return i;
    }

    // Reads the big-endian int stored at the given index of the packed table.
    private static int readPackedInt(int index) {
        // Entry n starts at byte 4n; each byte is masked with 0xff so its sign does not spread
        // into the higher bits.
        int start = index << 2;
        return (packedTable[start] & 0xff) << 24 | (packedTable[start + 1] & 0xff) << 16
                | (packedTable[start + 2] & 0xff) << 8 | packedTable[start + 3] & 0xff;
    }

    /**
     * Rounds a value onto five steps: below 40 gives 0, 54 gives 45, 55 gives 65, 84 gives 80, and
     * 85 or more gives 90.
     */
    private static int bucketLevel(int value) {
        if (value < 40) {
            return 0;
        }
        if (value < 55) {
            return 45;
        }
        if (value < 72) {
            return 65;
        }
        if (value < 85) {
            return 80;
        }
        return 90;
    }

    // Scaled sine of an angle in degrees, from the 0..90 table.
    public static int sinScaled(int angle) {
        // Folds any angle into 0..90 by symmetry: 135 reads entry 45, 200 gives minus entry 20,
        // 300 gives minus entry 60, and angles outside 0..360 are moved by 360 through recursion.
        if (angle < 0) {
            return sinScaled(360 + angle);
        } else if (angle <= 90) {
            return readPackedInt(angle);
        } else if (angle > 90 && angle <= 180) {
            return readPackedInt(180 - angle);
        } else if (angle > 180 && angle <= 270) {
            return -readPackedInt(angle - 180);
        } else if (angle > 270 && angle <= 360) {
            return -readPackedInt(360 - angle);
        } else {
            return sinScaled(angle - 360);
        }
    }

    // Scaled cosine of an angle in degrees, from the 0..90 table.
    public static int cosScaled(int angle) {
        // cos a is read as entry 90 - a on 0..90; 120 gives minus entry 30, and 300 gives entry
        // 30.
        if (angle < 0) {
            return cosScaled(360 + angle);
        } else if (angle <= 90) {
            return readPackedInt(90 - angle);
        } else if (angle > 90 && angle <= 180) {
            return -readPackedInt(angle - 90);
        } else if (angle > 180 && angle <= 270) {
            return -readPackedInt(270 - angle);
        } else if (angle > 270 && angle <= 360) {
            return readPackedInt(angle - 270);
        } else {
            return cosScaled(angle - 360);
        }
    }

    /**
     * Sets uiPhase 5, loads image 20 as the intro background, seeds random from the clock, and
     * picks both wave shapes plus the message text.
     */
    private static void initGame() {
        uiPhase = 5;
        saveBuffer[8] = 5;

        loadImage(20);

        random = new Random(System.currentTimeMillis());
        lastTime = System.currentTimeMillis();
        introPhase = 0;
        // Target ranges are period 15..32 and amplitude 15..27; the starting wave uses the wider
        // ranges 10..45 and 10..36.
        targetPeriod = Math.abs(random.nextInt()) % 18 + 15;
        targetAmplitude = Math.abs(random.nextInt()) % 13 + 15;
        currentPeriod = Math.abs(Math.abs(random.nextInt()) % 36 + 10);
        currentAmplitude = Math.abs(Math.abs(random.nextInt()) % 27 + 10);
        // the starting wave must differ from the target wave
        while (Math.abs(targetAmplitude - currentAmplitude) < 2 && Math.abs(targetPeriod - currentPeriod) < 2) {
            currentPeriod = Math.abs(Math.abs(random.nextInt()) % 36 + 10);
            currentAmplitude = Math.abs(Math.abs(random.nextInt()) % 27 + 10);
        }
        // Map 5 uses text 192 and every other map uses text 191.
        if (mapNo == 5) {
            messageVariant = 1;
        } else {
            messageVariant = 0;
        }

        message = getText(191 + messageVariant);

        layoutMessage();
    }

    private static void paintIntro(Graphics g) {
        // Anchor 20 is TOP|LEFT, so the background fills from the top-left corner.
        g.drawImage(images[20], 0, 0, 20);

        // With introPhase 1, the text band is blanked every other frame as blink toggles, which
        // makes the message flash.
        if (blink == 1 && introPhase == 1) {
            g.setColor(0);
            g.fillRect(14, 143, 146, 24);
        }

        blink = 1 - blink;

        waveOffset += 7;
        // Once the shift reaches 146, whole cycles of 2 * period are removed until it drops below
        // 36: with period 24, 147 becomes 99, 51 and then 3.
        if (waveOffset >= 146) {
            for (int i = 0; i < 20; i++) {
                waveOffset -= 2 * currentPeriod;
                if (waveOffset < 36) {
                    break;
                }
            }
        }
        // Centres the 8-pixel lines in the 24-pixel band at row 143; two lines start at 147.
        int startY = 143 + (24 - 8 * lineCount) / 2;
        for (int j = 0; j < lineCount; j++) {
            drawText(g, textLines[j], 0, 8 * j + startY, (byte) 4, 1, 176);
        }
    }

    /**
     * Draws one sine cycle every 2 * period pixels around row 85, joining each point to the one
     * before with a line segment.
     */
    private static void drawWave(Graphics g, int period, int amplitude, int colorIndex) {
        g.setColor(colorIndex == 0 ? -12137620 : -65536);
        g.setClip(14, 30, 146, 190);
        int oldY = 0;
        // horMax cycles cover the 146-pixel width, and start moves further left by the cycles in
        // waveOffset, so the shifted wave still reaches the left edge.
        int horMax = 146 / (2 * period) + 1;
        int start = -(horMax + waveOffset / (2 * period));
        int end = horMax;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < 2 * period; j++) {
                int x = 14 + 2 * period * i + j + waveOffset;
                if (x < 0) continue;
                if (x - 1 < 0) continue;
                // The angle runs 0..360 across one cycle; with period 24, j = 12 gives 90, the
                // crest.
                int angle = 90 * j * 2 / period;
                // The table value times amplitude is divided by 10000000 to give the pixel height.
                int y = sinScaled(angle) * amplitude / 10000000;
                g.drawLine(x - 1, 85 - oldY, x, 85 - y);
                oldY = y;
            }
        }
    }
}

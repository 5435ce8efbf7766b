/*
 * Drives a party-based turn on a canvas: a cursor actor held in player is moved by the keys, and
 * its animation frame picks which command the confirm key gives to the active member of
 * Level.actors. The slot of that active member is kept in activeActorCount. Almost all state is
 * static and shared: the flags array, the key bit masks, the buttonHeld latches and the
 * lastA/lastB memo of the last order spot. updatePlayerState runs the per-tick input path,
 * latching requests in buttonHeld and resolving them on later ticks once the actor reports health
 * 0. selectActor must run before runActorTurn, since the latter reads activeActorCount to place
 * and animate the cursor.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static int scrollX = 0;
    /**
     * Shared switches read and written by index across the class; index 16 picks the idle hint in
     * updateCursor, 14 marks a fresh turn, and 19/20 are cleared together whenever another member
     * is chosen.
     */
    public static boolean[] flags = new boolean[28];
    public static int mode = 1;
    public static ByteArrayInputStream[] musicData = null;
    public static final short[] frameOffsetX = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] frameOffsetY = {0, 0, 0, 52, 0, 52, 52};
    public static int keyHeld1 = 0;
    public static int keyState = 0;
    public static int keysPressed = 0;
    public static int keysHeld = 0;
    public static int coins = 0;
    public static boolean paused = false;
    public static Actor buttonRight;
    public static boolean[] selected;
    public static short[] laneX;
    public static short[] laneY;
    /**
     * Grid cursor column: handleMoveKeys keeps it within 0..2 and moves player.frameIndex2 by 1
     * per step.
     */
    private static byte pendingTimer = 0;
    public static byte gamePhase = 0;
    public static final byte[] saveBuffer = new byte[1151];
    public static InputStream resourceStream = null;
    public static int binCount = 0;
    public static int[] binValues = null;
    public static byte phase = 0;
    public static long startTime = 0L;
    public static int x;
    public static int y;
    /**
     * Grid cursor row: held within 0..2, and each step moves player.frameIndex2 by 3, so
     * frameIndex2 moves by y + 3*z from where it began.
     */
    public static int z;
    public static short difficulty = 4;
    /**
     * Cursor position at which the last order was given; an equal position blocks repeating the
     * same step or formation order until the cursor moves.
     */
    public static int lastA = 0;
    public static int lastB = 0;
    /**
     * Tells a repeated formation order apart from a single step at the same spot.
     */
    public static byte lastMoveKind = -1;// 0=player-step, 1=formation
    /**
     * Push offset on the dominant axis only, set by queuePush: horizontal is ±2 with vertical 0,
     * or vertical is ±1 with horizontal 0.
     */
    private static int lastMeasuredW;
    private static int lastMeasuredH;
    /**
     * Eight unit steps on a y-down screen, starting straight up and going clockwise; callers shift
     * them left by 1, 2 or 4 to get 2-, 4- or 16-pixel offsets.
     */
    public static final byte[][] directionOffsets = {{0, -1}, {1, -1}, {1, 0},
    {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };
    public static int actionCount;
    public static int animPhase = 0;
    public static int z_tmp;
    public static final short[] dirDY = {0, -1, -2, -1, 0, 1, 2, 1};
    public static int imageWidth = 0;
    public static int bonusCount = 0;
    public static boolean[] enabledButtons = new boolean[7];
    public static boolean[] buttonHeld = new boolean[3];
    public static byte[] charAdvances = null;
    public static short[] charOffsetsA = null;
    public static short npcCount;
    public static int focusIndex = -1;
    public static int lastPhase = -1;
    public static int fadeLevel = 16;
    public static int count;
    /**
     * Slot in Level.actors of the member being controlled; -1 until selectActor sets it.
     */
    public static byte activeActorCount = -1;
    public static int actorCount = 0;
    public static Actor hintActor;
    public static short[] cellFlags = new short[6];
    /**
     * Each row gives the x offsets of a three-member layout, one per member; the row with the same
     * index in cellOffsetsB gives the y offsets, and formationCount matches the four rows.
     */
    public static byte[][] cellOffsetsA = {{0, -8, -8}, {0, 8, 8}, {0, -8, 8}, {0, 0, 0}};
    public static byte[][] cellOffsetsB = {{0, -8, 8}, {0, -8, 8}, {0, 0, 0}, {0, -8, 8}};
    public static byte formationCount = 4;
    public static byte formationIndex = 0;
    public static Actor player, cursorButton, actionCursor;
    public static short lastAction = -1;
    public static byte alertTimer = -1;
    public static short[] attackTimer = new short[6];
    public static short[] facedIndices = new short[6];
    public static final short[] soundIds = {119, 107, 131, 156};
    public static byte enablerIndex = 9;

    /**
     * Places the hint marker at the center of the active actor's current frame box and turns it to
     * face the cursor. The box corner is motion.x minus the frame's offset plus its first anchor;
     * half the width then gives the center. Bytes are masked with 0xff so values above 127 stay
     * positive. When flags[16] is set, the marker only shows the enablerIndex animation.
     */
    public static void updateCursor() {
        if (flags[16]) {
            hintActor.motion.setAnimation(enablerIndex, 0);
            return;
        }
        byte type = (byte) Level.actors[activeActorCount].type;
        short frame = Menu.frameIndex[type][Level.actors[activeActorCount].motion.frame][0];
        int halfW = (Menu.frameWidths[type][Menu.frameRefs[type][frame][0]] & 0xff) >> 1;
        int halfH = (Menu.frameHeights[type][Menu.frameRefs[type][frame][0]] & 0xff) >> 1;
        int posX = Level.actors[activeActorCount].motion.x + -(Menu.offsetX[type][frame] & 0xff) + (Menu.anchorXs[type][frame][0] & 0xff) + halfW;
        int posY = Level.actors[activeActorCount].motion.y + -(Menu.offsetY[type][frame] & 0xff) + (Menu.anchorYs[type][frame][0] & 0xff) + halfH;
        hintActor.moveTo(posX, posY);
        byte dir = Actor.directionTo(player.motion.x - posX, player.motion.y - posY, false);
        // Frames 1..8 map to directions 0..7; the check avoids calling setAnimation again on every
        // tick while the direction stays the same.
        if (hintActor.motion.frame != dir + 1) {
            hintActor.motion.setAnimation(dir + 1, 0);
        }
    }

    /**
     * A negative index walks forward to the next member, wrapping from actorCount-1 to 0. It skips
     * empty slots and type 11 and stops after at most actorCount+1 steps, so a party with no valid
     * member ends on whatever slot it reached. A non-negative index is used as given.
     */
    public static void selectActor(short index) {
        int i = 0;

        clearActiveActor();
        if (index < 0) {
            do {
                if (activeActorCount == actorCount - 1) {
                    activeActorCount = 0;
                } else {
                    activeActorCount++;
                }
                i++;
            } while (((Level.actors[activeActorCount] == null) || !(Level.actors[activeActorCount].type != 11)) && (i <= actorCount));
        } else {
            activeActorCount = (byte) index;
        }

        flags[11] = true;
        Actor.idleCount = 0;
        // Slot 1 is the only selection that keeps flags 19 and 20; every other choice clears both.
        if (activeActorCount != 1) {
            boolean[] localFlags = flags;
            flags[19] = false;
            localFlags[20] = false;
        }
    }

    /**
     * Sets up the cursor for a newly selected member. Unless the member is in state 3, the cursor
     * is placed 16 pixels ahead of it in its facing direction. After clamping, the visibility of
     * team 2 actors in state 3 is toggled, the idle or state-3 animation is set, and planMove gets
     * the final cursor position.
     */
    public static void runActorTurn() {
        if (Level.actors[activeActorCount] == null) {
            return;
        }
        if (Level.actors[activeActorCount].state != 3) {
            player.moveTo(Level.actors[activeActorCount].motion.x + (directionOffsets[Level.actors[activeActorCount].direction][0] << 4),
                    Level.actors[activeActorCount].motion.y + (directionOffsets[Level.actors[activeActorCount].direction][1] << 4));
        }

        // Clamped before planMove so that the ahead-of-actor spot cannot leave the map near an
        // edge.
        clampPlayerPosition();

        // Team 2 actors in state 3 are hidden only while the active member is in state 2 and are
        // shown again for every other state.
        if (Level.actors[activeActorCount].state == 2) {
            for (int i = 0; i < count; i++) {
                if (Level.actors[i] != null && Level.actors[i].team == 2 && Level.actors[i].state == 3) {
                    Level.actors[i].motion.visible = false;
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (Level.actors[i] != null && Level.actors[i].team == 2 && Level.actors[i].state == 3) {
                    Level.actors[i].motion.visible = true;
                }
            }
        }
        if (Level.actors[activeActorCount].state != 3) {
            flags[14] = true;
            player.motion.setAnimation(0, 0);
        } else {
            player.motion.setAnimation(11, 0);
        }

        planMove(player.motion.x, player.motion.y);
    }

    /**
     * In phase 1 the arrows move the cursor freely through movePlayer. In other phases they step a
     * 3x3 grid (y, z) with edge stops, keeping frameIndex2 in step with the grid. For example, a
     * down press at z=1 gives z=2 and adds 3 to frameIndex2. In phase 2 the cursor then snaps to
     * the lane table cell.
     */
    private static void handleMoveKeys() {
        flags[14] = false;
        if (phase == 1) {
            if ((GameCanvas.keyState & 0x2010) != 0) {
                // right
                increaseSpeed();
                movePlayer(1, 0);
            } else if ((GameCanvas.keyState & 0x808) != 0) {
                // left
                increaseSpeed();
                movePlayer(-1, 0);
            } else if ((GameCanvas.keyState & 0x202) != 0) {
                // up
                increaseSpeed();
                movePlayer(0, -1);
            } else if ((GameCanvas.keyState & 0x8004) != 0) {
                // down
                increaseSpeed();
                movePlayer(0, 1);
            }
        } else {
            if ((keysPressed & 0x2010) != 0) {
                // right
                if (y < 2) {
                    y++;
                    player.frameIndex2++;
                }
            } else if ((keysPressed & 0x808) != 0) {
                // left
                if (y > 0) {
                    y--;
                    player.frameIndex2--;
                }
            } else if ((keysPressed & 0x202) != 0) {
                // up
                if (z > 0) {
                    z--;
                    player.frameIndex2 -= 3;
                }
            } else if ((keysPressed & 0x8004) != 0) {
                // down
                if (z < 2) {
                    z++;
                    player.frameIndex2 += 3;
                }
            }
        }
        // Confirm toggles the indicator in phase 1; in any other phase it asks for the first
        // member's action, but only when slot 0 exists and its cooldown is 0.
        if ((keysPressed & (0x1001)) != 0) {
            if (phase == 1) {
                setIndicatorVisible(!flags[21]);
            } else {
                if (Level.actors[0] != null && Level.actors[0].cooldown == 0) {
                    enabledButtons[1] = true;
                    playTrack(9, false);
                }
            }
        }
        if (phase == 2) {
            player.moveTo(laneX[y], laneY[z] - 12);
            // The cell at column 1, row 2 sits 24 pixels lower than its lane entry.
            if (y == 1 && z == 2) {
                player.motion.y += 24;
            }
        }
    }

    /**
     * Does nothing while buttonRight is unset, so flags[21] only changes when there is a button to
     * show it.
     */
    private static void setIndicatorVisible(boolean visible) {
        if (GameCanvas.buttonRight == null) {
            return;
        }
        flags[21] = visible;
        if (flags[21]) {
            GameCanvas.buttonRight.motion.setAnimation(1, 0);
        } else {
            GameCanvas.buttonRight.motion.setAnimation(0, 0);
        }
    }

    /**
     * Records that the event now awaited by Level.idleTimer has had its required action, which
     * triggerTimedEvent may demand.
     */
    public static void markTrigger(byte eventId) {
        if (Level.idleTimer == eventId) {
            Level.axMapMove = true;
        }
    }

    /**
     * Fires only while Level.idleTimer equals eventId. With requireVisited it also needs
     * Level.axMapMove set. It awards addScore(label, 4) when less than delay has passed since
     * Level.triggerTime, then clears idleTimer so it cannot fire twice. Example: triggerTime 1000,
     * startTime 1100, delay 150 gives 100 < 150, so it fires.
     */
    public static void triggerTimedEvent(byte eventId, int delay, short label, boolean requireVisited) {
        if (Level.idleTimer == eventId) {
            if (!(requireVisited && Level.axMapMove) && requireVisited) {
                return;
            }
            if (startTime - Level.triggerTime < delay) {
                addScore(label, (short) 4);
                Level.idleTimer = 0;
            }
        }
    }

    /**
     * Keeps the cursor inside the map using its current frame's offset and box size. Example:
     * mapWidth 0, boxW 16 and minX 8 give an x range of 8..167.
     */
    private static void clampPlayerPosition() {
        short minX = (short) (Menu.offsetX[player.type][Menu.frameIndex[player.type][player.motion.frame][0]] & 0xff);
        short minY = (short) (Menu.offsetY[player.type][Menu.frameIndex[player.type][player.motion.frame][0]] & 0xff);
        short boxW = Menu.boxW[player.type][Menu.frameIndex[player.type][player.motion.frame][0]];
        short boxH = Menu.boxH[player.type][Menu.frameIndex[player.type][player.motion.frame][0]];

        if (player.motion.x < minX) {
            player.motion.x = minX;
        }
        if (player.motion.y < minY) {
            player.motion.y = minY;
        }
        if (player.motion.x >= (176 + Level.mapWidth - boxW) + minX) {
            player.motion.x = ((176 + Level.mapWidth - boxW) + minX) - 1;
        }
        if (player.motion.y >= (220 + (Level.mapHeight - 33) - boxH) + minY) {
            player.motion.y = ((220 + Level.mapHeight - 33 - boxH) + minY) - 1;
        }
    }

    /**
     * One input tick for the active member. First it resolves requests latched in buttonHeld on
     * earlier ticks; then only one key branch runs, in this order of priority: arrows, confirm
     * (ignored while stunned), 0x80 to change member, 0x40000 to form a formation, 0x20 to cycle
     * direction. The cursor animation then advances.
     */
    private static void updatePlayerState() {
        Actor actor = Level.actors[activeActorCount];
        int moveDir = 0;
        // Health 12 on a non-type-11 member counts as stunned: confirm then drops the member
        // instead of issuing a command.
        int stunned = actor != null && actor.health == 12 && actor.type != 11 ? 1 : 0;
        if (player.motion.frame == 7 && !buttonHeld[1]) {
            int found = 0;
            // Only index player.frameIndex2 passes the inner test, so at most the targeted member
            // among the first three is set as followIndex, and only if it is below maxHp.
            for (int i = 0; i < 3; i++) {
                if (Level.actors[i] != null && Level.actors[i].hp < Level.actors[i].maxHp) {
                    if ((i == player.frameIndex2)) {
                        if (found == 0) {
                            found = 1;
                            actor.followIndex = i;
                        } else if (Level.actors[i].motion.y > Level.actors[actor.followIndex].motion.y) {
                            Level.actors[activeActorCount].followIndex = i;
                        }
                    }
                }
            }
        } else if (actorCount == 3 && !buttonHeld[1]) {
            if (Level.actors[2] != null) {
                if (Level.actors[2].followIndex >= 0) {
                    Level.actors[2].followIndex = -1;
                }
            }
        }
        // Leaving frame 6 drops the push request and moves a running pushCooldown to -1; a
        // negative value is what lets a new push be queued.
        if (player.motion.frame != 6) {
            buttonHeld[0] = false;
            if (Actor.pushCooldown > 0) {
                Actor.pushCooldown = -1;
            }
        }
        // While confirm is down, each latch is dropped if the cursor has left the frame that made
        // it: 7 for buttonHeld[1], 2 for buttonHeld[2], 9 for the lock, 6 for a push by slot 2.
        if ((keyState & 0x1001) != 0) {
            if (buttonHeld[1] && player.motion.frame != 7) {
                buttonHeld[1] = false;
            }
            if (buttonHeld[2] && player.motion.frame != 2) {
                buttonHeld[2] = false;
            }
            if (actor.locked && player.motion.frame != 9) {
                actor.locked = false;
            }
            if (activeActorCount == 2 && player.motion.frame != 6) {
                buttonHeld[0] = false;
            }
        }
        if (buttonHeld[1] && Level.actors[2].health == 0) {
            enabledButtons[5] = true;
            buttonHeld[1] = false;
        }
        // The approach ordered through case 2 finishes when the member reports health 0: it faces
        // the leader with animation 68+dir, offset by 8 in state 1 or 16 in state 2. For example,
        // dir 2 in state 1 gives 78. hitCooldown 20 then blocks case 2 until it drops below 1.
        if (buttonHeld[2] && actor.health == 0) {
            if (Level.actors[Actor.leaderIndex] != null) {
                enabledButtons[3] = true;
                alertTimer = 15;
                actor.motion.setAnimation(68 + Actor.directionTo(Level.actors[Actor.leaderIndex].motion.x - actor.motion.x, Level.actors[Actor.leaderIndex].motion.y - actor.motion.y, false),
                        0);
                if (actor.state == 1) {
                    actor.motion.frame += 8;
                } else if (actor.state == 2) {
                    actor.motion.frame += 16;
                }
                actor.motion.moved = false;
                Actor.hitCooldown = 20;
            }
            buttonHeld[2] = false;
        }
        if (buttonHeld[0] && Actor.pushCooldown < 0) {
            if (actor.health == 0 && player.motion.frame == 6) {
                Actor.pushCooldown = 24;
                // Maps the measured offset to a push animation: 1 for right, 2 for down, 3 for
                // left, and 0 when only an upward offset is left.
                int pushDir = 0;
                if (lastMeasuredW > 0) {
                    pushDir = 1;
                } else if (lastMeasuredH > 0) {
                    pushDir = 2;
                } else if (lastMeasuredW < 0) {
                    pushDir = 3;
                }
                if (actor.motion.frame != 64 + pushDir && activeActorCount == 2) {
                    actor.motion.setAnimation(64 + pushDir, 0);
                    playTrack(12, false);
                }
            }
        }
        // Everything below reads actor fields, so it runs only with an active member and outside
        // phase 3.
        if ((actor == null || phase == 3)) {
            return;
        }
        player.health = 0;
        if (flags[8]) {
            return;
        }
        // The frame before updateSelection, kept to spot a frame change in the checks below.
        actionCount = player.motion.frame;
        if (difficulty == 1 && flags[14]) {
            updateSelection(false);
        } else {
            updateSelection(true);
        }
        // While alertTimer counts down, a held confirm resets the input and any other held key
        // ends the countdown.
        if (alertTimer >= 0) {
            --alertTimer;
            if ((keyState & 0x1001) != 0) {
                GameCanvas.resetInput();
            } else if (keysHeld != 0) {
                alertTimer = -1;
            }
        }
        if ((actionCount == 9) && player.motion.frame != 9 && !actor.locked) {
            actor.frameIndex2 = -1;
        }
        if ((actionCount == 3 || actionCount == 4)) {
            if (player.motion.frame == 0) {
                alertTimer = 15;
            }
        }
        if (actionCount != player.motion.frame) {
            if (difficulty <= 1 && (actionCount == 4 || actionCount == 3 || actionCount == 5 || actionCount == 2 || actionCount == 6) && player.motion.frame == 0) {
                GameCanvas.resetInput();
            }
            if (((actionCount == 2) || (player.motion.frame == 2))) {
                flags[10] = true;
            }
        }
        flags[14] = false;
        if ((keyState & 0x2010) != 0) {
            increaseSpeed();
            movePlayer(1, 0);
        } else if ((keyState & 0x808) != 0) {
            increaseSpeed();
            movePlayer(-1, 0);
        } else if ((keyState & 0x202) != 0) {
            increaseSpeed();
            movePlayer(0, -1);
        } else if ((keyState & 0x8004) != 0) {
            increaseSpeed();
            movePlayer(0, 1);
        } else if ((keyState & 0x1001) != 0 && (stunned == 0)) {

            if ((phase != 3) && (player.motion.frame != 2)) {
                flags[9] = true;
            }
            switch (player.motion.frame) {
                case 0:
                    // Orders a step to a spot 2 pixels behind the cursor along the member's
                    // facing. It is skipped when the cursor has not moved since the last order,
                    // and keysPressed is cleared so the press is not counted again.
                    if (keyState == keysPressed && !flags[19] && (lastA != player.motion.x || lastB != player.motion.y)) {
                        if (Level.actors[activeActorCount].canMoveTo((player.motion.x - (directionOffsets[actor.direction][0] << 1)),
                                (player.motion.y - (directionOffsets[actor.direction][1] << 1)))) {
                            lastA = player.motion.x;
                            lastB = player.motion.y;
                            lastMoveKind = 0;
                            triggerTimedEvent((byte) 1, 150, (short) 193, false);
                        }
                        keysPressed = 0;
                    }
                    break;
                case 2:
                    if (keyState == keysPressed && Actor.hitCooldown < 1 && Actor.leaderIndex >= 0) {
                        if (Level.actors[Actor.leaderIndex] != null) {
                            if (actor != null) {
                                byte dir;
                                // Direction from the target to the member, folded toward vertical:
                                // 7, 0 and anything below 1 become 0, and 3..5 become 4.
                                // Directions 1, 2 and 6 stay, and the spot is 4 pixels from the
                                // target that way.
                                if ((dir = Actor.directionTo(actor.motion.x - Level.actors[player.frameIndex2].motion.x, actor.motion.y - Level.actors[player.frameIndex2].motion.y, false)) < 1 || dir == 7) {
                                    dir = 0;
                                } else if (dir == 3 || dir == 4 || dir == 5) {
                                    dir = 4;
                                }
                                if (actor.canMoveTo(Level.actors[player.frameIndex2].motion.x + (directionOffsets[dir][0] << 2),
                                        Level.actors[player.frameIndex2].motion.y + (directionOffsets[dir][1] << 2))) {
                                    buttonHeld[2] = true;
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // Uses one unit of the member's ammo kind and sets cooldown 4. Reaching health
                    // 1 clears lastA/lastB so the same spot can be ordered again.
                    if ((actor.cooldown == 0 && Actor.ammo[Actor.ammoKind[activeActorCount]] > 0)) {
                        actor.direction = Actor.directionTo(player.motion.x - actor.motion.x, player.motion.y - actor.motion.y, false);
                        if (actor.health == 1) {
                            lastA = 0;
                            lastB = 0;
                        }
                        actor.setAction((byte) 2);
                        Actor.ammo[Actor.ammoKind[activeActorCount]]--;
                        Actor.lastUsed = (short) Actor.ammoKind[activeActorCount];
                        enabledButtons[1] = true;
                        markTrigger((byte) 2);
                        if (Actor.ammoKind[activeActorCount] == 0) {
                            playTrack(6, false);
                        }
                        actor.cooldown = 4;
                        setPendingPosition(activeActorCount, 0, 0, 0);
                    }
                    break;
                case 5:
                    // Casts only when spellTimer is exactly -10 and a spell is left; it then uses
                    // one spell and sets the timer to 60.
                    if (Actor.spellTimer != -10 || Actor.spells <= 0) {
                        break;
                    }
                    Actor.spells--;
                    Actor.spellTimer = 60;
                    startMove(actor);
                    break;
                case 4:
                case 14:
                    // Frames 4 and 14 spend a potion of the member's kind and set cooldown 25; in
                    // phase 4 the potion count is not checked and no pending position is set.
                    if (actor.cooldown == 0 && (phase == 4 || Actor.potions[Actor.ammoKind[activeActorCount]] > 0)) {
                        actor.direction = Actor.directionTo(player.motion.x - actor.motion.x, player.motion.y - actor.motion.y, false);
                        if (actor.health == 1) {
                            lastA = 0;
                            lastB = 0;
                        }
                        actor.setAction((byte) 2);
                        Actor.potions[Actor.ammoKind[activeActorCount]]--;
                        Actor.lastUsed = (short) Actor.ammoKind[activeActorCount];
                        enabledButtons[2] = true;
                        if (player.motion.frame == 14) {
                            markTrigger((byte) 8);
                        }
                        if (Actor.ammoKind[activeActorCount] == 0) {
                            playTrack(17, false);
                        }
                        actor.cooldown = 25;
                        if (phase != 4) {
                            setPendingPosition(activeActorCount, 0, 0, 0);
                        }
                    }
                    break;
                case 6:
                    if (keyState == keysPressed && Actor.pushCooldown < 0) {
                        queuePush(actor);
                    }
                    break;
                case 7:
                    if (keyState != keysPressed) {
                        break;
                    }
                    queueAttack(actor);
                    GameCanvas.resetInput();
                    break;
                case 9:
                    // Locks onto the actor whose slot is in actor.frameIndex2, aiming at its
                    // anchor x and at its frame box bottom (y minus offset plus boxH), 2 pixels
                    // over along facing.
                    if ((lastA != player.motion.x || lastB != player.motion.y)) {
                        Actor other = Level.actors[actor.frameIndex2];
                        if (Level.actors[activeActorCount].canMoveTo((other.anchorX(true) - (directionOffsets[actor.direction][0] << 1)),
                                (other.motion.y - (Menu.offsetY[other.type][Menu.frameIndex[other.type][other.motion.frame][other.motion.variant]] & 0xff)
                                + Menu.boxH[other.type][Menu.frameIndex[other.type][other.motion.frame][other.motion.variant]]
                                + (directionOffsets[Level.actors[activeActorCount].direction][1] << 1)))) {
                            actor.locked = true;
                            Actor.dirDY = -1;
                            GameCanvas.resetInput();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if ((keysPressed & 0x80) != 0) {
            // Member change works only when flags[25] is set and outside phase 4; flags 19 and 20
            // are cleared first if the current member is in state 1.
            if (phase != 4 && flags[25]) {
                keysHeld = 0;
                if (actor.state == 1 && flags[20]) {
                    boolean[] localFlags = flags;
                    flags[19] = false;
                    localFlags[20] = false;
                }
                selectActor((short) -1);
                runActorTurn();
            }
        } else if ((keysPressed & 0x40000) != 0 && !flags[20]) {
            switch (player.motion.frame) {
                case 0:
                    /* form formation */
                    if (lastA != player.motion.x || lastB != player.motion.y || lastMoveKind != 1) {
                        int members = 0;
                        for (int i = 0; i < actorCount; i++) {
                            if (Level.actors[i] != null && Level.actors[i].type != 11) {
                                members++;
                            }
                        }
                        int attempts = 0;
                        int placed;
                        do {
                            switch (members) {
                                case 1:
                                    cellFlags[0] = 0;
                                    cellFlags[1] = 0;
                                    break;
                                case 2:
                                    cellFlags[0] = -8;
                                    cellFlags[1] = 0;
                                    cellFlags[2] = 8;
                                    cellFlags[3] = 0;
                                    break;
                                case 3:
                                    for (int k = 0; k < members << 1; k += 2) {
                                        cellFlags[k] = (short) cellOffsetsA[formationIndex][k >> 1];
                                        cellFlags[k + 1] = (short) cellOffsetsB[formationIndex][k >> 1];
                                    }
                                    formationIndex++;
                                    if (formationIndex == formationCount) {
                                        formationIndex = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            placed = 0;
                            attempts++;
                            for (int k = 0; k < actorCount; k++) {
                                if (Level.actors[k] != null && Level.actors[k].type != 11) {
                                    // Slots are taken by placed, not by member index, so a member
                                    // that cannot move leaves its cell to the next member.
                                    if (Level.actors[k].canMoveTo(player.motion.x - (directionOffsets[Level.actors[k].direction][0] << 1) + cellFlags[placed << 1],
                                            player.motion.y - (directionOffsets[Level.actors[k].direction][1] << 1) + cellFlags[(placed << 1) + 1])) {
                                        placed++;
                                    }
                                }
                            }
                        } while (!(placed == members || attempts >= formationCount));
                        // Any partial placement still counts as a formation order at this spot.
                        if (placed > 0) {
                            lastA = player.motion.x;
                            lastB = player.motion.y;
                            lastMoveKind = 1;
                            clearFlags();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if ((keysPressed & 0x20) != 0 && activeActorCount != 2) {
            cycleDirection();
        }
        if (stunned != 0) {
            if ((keysPressed & 0x1001) != 0) {
                clearActiveActor();
                resetInput();
            } else {
                player.setState((byte) 0, (byte) 5, (byte) 4);
                if (player.frameIndex2 >= 0 && Level.actors[player.frameIndex2].team == 2) {
                    enabledButtons[6] = true;
                }
            }
        }
        // While the member is on cooldown, the attack cursor is held at the start of its animation
        // and not advanced.
        if (player.motion.frame == 7 && actor.cooldown > 0) {
            player.motion.setAnimation(player.motion.frame, 0);
            return;
        }
        player.motion.advance();
    }

    /**
     * Latches an attack on the actor at player.frameIndex2 when the member has no cooldown and
     * charges remain. The approach spot is 4 pixels from the target on the member's side, and the
     * request also goes through when isBlocked reports true.
     */
    private static void queueAttack(Actor actor) {
        Actor other = Level.actors[player.frameIndex2];
        if ((actor == null || other == null)) {
            return;
        }
        if (actor.cooldown == 0 && Actor.charges > 0) {
            byte dir = Actor.directionTo(actor.motion.x - other.motion.x, actor.motion.y - other.motion.y, false);
            if (actor.isBlocked() || actor.canMoveTo(other.motion.x + (directionOffsets[dir][0] << 2), other.motion.y + (directionOffsets[dir][1] << 2))) {
                buttonHeld[1] = true;
            }
        }
    }

    /**
     * Keeps only the larger axis of the cursor-to-actor offset; a tie goes to vertical. Example:
     * cursor (100,50) and actor (90,48) give W=10, H=2, which becomes W=2, H=0, later shown as
     * push animation 1.
     */
    private static void queuePush(Actor actor) {
        lastMeasuredW = player.motion.x - actor.motion.x;
        lastMeasuredH = player.motion.y - actor.motion.y;
        if (Math.abs(lastMeasuredW) > Math.abs(lastMeasuredH)) {
            lastMeasuredH = 0;
            if (lastMeasuredW > 0) {
                lastMeasuredW = 2;
            } else {
                lastMeasuredW = -2;
            }
        } else {
            lastMeasuredW = 0;
            if (lastMeasuredH > 0) {
                lastMeasuredH = 1;
            } else {
                lastMeasuredH = -1;
            }
        }
        if (actor.canMoveTo(player.anchorX(true) - lastMeasuredW, player.anchorX(false) - lastMeasuredH)) {
            buttonHeld[0] = true;
        }
    }

    /**
     * Turns the member toward the cursor and stores the cursor as Actor.lastX/lastY before setting
     * the pending position, so the move has a target when it starts.
     */
    private static void startMove(Actor actor) {
        actor.direction = Actor.directionTo(player.motion.x - actor.motion.x, player.motion.y - actor.motion.y, false);
        actor.setAction((byte) 0);
        Actor.lastX = player.motion.x;
        Actor.lastY = player.motion.y;
        setPendingPosition(activeActorCount, 0, 0, 0);
        playTrack(7, false);
    }
}

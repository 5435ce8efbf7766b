/*
 * Runs one frame of gameplay. runFrame reads the key masks, advances any scripted sequence through
 * updateTarget and applyScript, updates every actor in Level.actors and frees finished ones, then
 * scrolls and draws everything through paintScene. All state is static and shared with Level,
 * Actor and the rest of the class. phase and phase2 choose which update and draw paths run;
 * activeIndex, focusIndex and fadeLevel track the running script and its letterbox bars.
 * advanceTurn writes progress into saveBuffer before storing it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

    /**
     * Copied into Level.savedScrollX each frame after updateView, before the scene is painted.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Shared switches indexed by number; the static initializer allocates 28 of them, so indices 0
     * to 27 are valid.
     */
    public static boolean flags[];
    public static int mode;
    public static int pathIds[];
    /**
     * Standard MIME type strings for tone-sequence, WAV and MIDI audio.
     */
    public static String mimeTypes[] = {
        "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    private static int scratchCounts[];
    private static int scratchSizes[];
    /**
     * dirX, dirY, directions and directionFlags each hold seven entries, one per levelIndex 0 to
     * 6.
     */
    public static final short dirX[] = {
        0, 0, 0, 209, 0, 209, 209
    };
    public static final short dirY[] = {
        0, 0, 0, 52, 0, 52, 52
    };
    /**
     * paintScene reads this per level: 1 draws lines, 2 draws snow, 0 draws neither.
     */
    public static final byte directions[] = {
        0, 1, 0, 0, 1, 2, 2
    };
    /**
     * advanceTurn copies the entry for the new level into saveBuffer[8].
     */
    public static final byte directionFlags[] = {
        0, 0, 0, 3, 0, 0, 3
    };
    public static int keyHeld1;
    /**
     * Bit mask of keys pressed this frame. Bit 0x20 skips a script to its end, 0x40 and 0x100 open
     * screens, and 0x20000 toggles flags[20] in phase 0.
     */
    public static int keysPressed;
    public static int keysHeld;
    public static int coins;
    public static int bonus;
    public static boolean paused;
    public static Actor buttonLeft;
    public static boolean selected[];
    public static short laneY[];
    private static byte lastKey;
    public static byte activeCount2;
    public static byte gamePhase;
    public static byte deaths;
    /**
     * Persistent progress bytes. advanceTurn acts only when byte 5 is 1, updates bytes 3, 7, 8, 9
     * and 10, and then stores the buffer through accessRecordStore.
     */
    public static final byte saveBuffer[] = new byte[1151];
    public static InputStream resourceStream;
    public static int binValues[];
    public static boolean exitRequested;
    public static int phase2;
    public static byte phase;
    public static long startTime;
    public static long elapsedMillis;
    public static byte facingDir;
    public static byte animPhase;
    public static Random random;
    public static int cycleCount;
    public static int stepX;
    public static int stepY;
    public static int absDx;
    public static short difficulty;
    /**
     * runFrame resets entry 0 to -1 whenever it holds an actor index below enemyCount.
     */
    public static int cornerOffsets[] = {
        -1, -1, -1, -1
    };
    /**
     * Eight unit steps indexed by facing 0 to 7, going clockwise from (0,-1). Shifting one left by
     * 4 gives a 16-pixel offset.
     */
    public static final byte directionOffsets[][] = {
        {
            0, -1
        }, {
            1, -1
        }, {
            1, 0
        }, {
            1, 1
        }, {
            0, 1
        }, {
            -1, 1
        }, {
            -1, 0
        }, {
            -1, -1
        }
    };
    public static int animFrame;
    public static int bonusCount;
    public static boolean enabledButtons[];
    public static boolean buttonHeld[];
    public static byte charWidthsSmall[] = null;
    public static short enemyCount2;
    /**
     * Index of the running script and its spawn point, or -1 when no script runs. While it is at
     * least 0, updateTarget drives the script instead of scanning spawn points.
     */
    public static short activeIndex = -1;
    /**
     * Current step of the script, -1 before the first step. lastPhase is the last step that ran
     * normally; it starts at -2 so that a skip is detected later.
     */
    public static int focusIndex = -1;
    public static int lastPhase = -1;
    /**
     * Letterbox level: each bar is 7 * fadeLevel pixels high. At 16 each bar is 112 pixels, so
     * both together cover the 220-pixel screen; at 6 each bar is 42 pixels.
     */
    public static int fadeLevel = 16;
    public static int enemyCount;
    public static byte activeIndex2 = -1;
    public static int activeCount = 0;
    /**
     * Indices into Level.actors in drawing order. Entries up to sortedCount are valid.
     */
    public static short sortValues[];
    private static int sortedCount;
    /**
     * Reset to 0 whenever an actor slot is emptied.
     */
    private static byte lastSlot = 0;
    /**
     * Pool of 25 effect actors. Slots 13 to 20 serve one-shot effects; an animPhase of 0 or more
     * marks a slot busy, and -1 marks it free.
     */
    public static Actor entities[] = new Actor[25];
    /**
     * Four effect actors with x positions in cellIndexA and y positions in cellIndexB, built by
     * initEffects and moved by updateEffects.
     */
    public static Actor cells[] = null;
    public static int cellIndexA[] = null;
    public static int cellIndexB[] = null;
    public static byte formationIndex;
    public static Actor player;
    public static byte levelIndex;
    public static int blinkTimer;
    public static short lastAction = -1;
    /**
     * advanceTurn copies the first five entries and bonus2 into backupSlots, then zeroes them all.
     */
    public static short attackTimer[] = new short[6];
    public static short backupSlots[] = new short[6];
    public static short bonus2;
    public static short heroMp;
	/**
	 * Counts timeouts in phase 4. The save counter in saveBuffer[10] only advances when this is 0.
	 */
	public static byte retries;
    public static int frameDelay;
    public static byte bonusState = 0;
    /**
     * Counts up to 5, then restarts at a random value from -375 to -749, because abs(nextInt() %
     * 375) lies between 0 and 374.
     */
    private static int pixelTick;


    /**
     * Runs the active script, or starts one when an actor nears an unclaimed spawn point. A script
     * opens with the bars closing from 16 to 6, one level per call, which takes ten calls. It then
     * advances one step per call up to scriptEnd, and finally opens the bars back to 16 before
     * calling enterLevel.
     */
    private static void updateTarget()
    {
        if(activeIndex >= 0)
        {
            if(activeIndex2 == 1 && flags[19])
                flags[19] = false;
            // Jumping straight to scriptEnd leaves lastPhase behind, so the fade-out branch below
            // applies every command instantly and the actors reach their final state.
            if((keysPressed & 0x20) != 0 && focusIndex < Level.scriptEnd[activeIndex])
            {
                focusIndex = Level.scriptEnd[activeIndex];
                resetInput();
            }
            if(focusIndex == -1 && fadeLevel > 6)
            {
                // fadeLevel is 16 only on the first fade call, so commands whose step is 1111 run
                // once, before step 0.
                if(fadeLevel == 16)
                {
                    Actor unit;
                    for(short unit2 = 0; unit2 < Level.actorGroups[activeIndex].length; unit2++)
                    {
                        if((unit = Level.actorGroups[activeIndex][unit2]).params[1] == 1111)
                            applyScript(unit, false);
                    }

                }
                fadeLevel--;
            } else
            if(focusIndex == Level.scriptEnd[activeIndex])
            {
                if(fadeLevel < 16)
                {
                    fadeLevel++;
                } else
                {
                    // This is true only after a skip. In that case every command in the group is
                    // applied in instant form.
                    if(lastPhase != focusIndex)
                    {
                        Actor unit;
                        for(short unit3 = 0; unit3 < Level.actorGroups[activeIndex].length; unit3++)
                            applyScript(unit = Level.actorGroups[activeIndex][unit3], true);

                    }
                    enterLevel();
                }
            } else
            {
                // Several commands can share a step; all of those whose params[1] equals the new
                // step run in this call.
                focusIndex++;
                lastPhase = focusIndex;
                Actor unit4;
                for(short unit5 = 0; unit5 < Level.actorGroups[activeIndex].length; unit5++)
                    if((unit4 = Level.actorGroups[activeIndex][unit5]).params[1] == focusIndex)
                        applyScript(unit4, false);

            }
        } else
        if(enemyCount2 > 0 && startTime > 0L)
        {
            // Each spawn point fires only once because of Level.claimed. Once one fires,
            // activeIndex is at least 0, so later points are skipped in this pass.
            for(short unit6 = 0; unit6 < enemyCount2; unit6++)
                if(!Level.claimed[unit6] && activeIndex < 0)
                {
                    short unit7 = 0;
                    Actor unit8;
                    do
                    {
                        // Only actor slots below activeCount are tested. The first actor within
                        // range is stored in Level.playerIndex, which resolveSlot returns for slot
                        // 255.
                        if(unit7 >= activeCount)
                            break;
                        // trigger when an actor comes within 44 pixels of the spawn point
                        if((unit8 = Level.actors[unit7]) != null && ((unit8.sprite.x - Level.spawnX[unit6]) * (unit8.sprite.x - Level.spawnX[unit6]) + (unit8.sprite.y - Level.spawnY[unit6]) * (unit8.sprite.y - Level.spawnY[unit6])) < 1936)
                        {
                            activeIndex = unit6;
                            focusIndex = -1;
                            lastPhase = -2;
                            fadeLevel = 16;
                            if(phase == 4)
                                flags[19] = false;
                            Level.claimed[unit6] = true;
                            Level.playerIndex = unit7;
                            break;
                        }
                        unit7++;
                    } while(true);
                }

        }
    }

    /**
     * Draws the letterbox bars and the text line, then narrows the clip to the open band between
     * the bars. Example: fadeLevel 6 gives 42-pixel bars and a clip from y 42 with height 136. At
     * 16 the clip height is 220 - 224, so nothing further shows. When no script runs, the clip
     * leaves out rows 187 to 219.
     */
    private static void paintFrame(Graphics graphics)
    {
        if(activeIndex >= 0)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
            // Values above 16 mirror back down, so 20 draws the same bars as 12.
            int band = 7 * (fadeLevel > 16 ? 32 - fadeLevel : fadeLevel);
            graphics.fillRect(0, 0, 176, band);
            graphics.fillRect(0, 220 - band, 176, band);
            drawHud2(graphics);
            drawText(graphics, getText(60), 0, 212, (byte) 4, 4, 176);
            graphics.setClip(0, band, 176, 220 - (band << 1));
        } else
        {
            graphics.setClip(0, 0, 176, 187);
        }
    }

    /**
     * 255 stands for the actor that triggered the current script.
     */
    private static int resolveSlot(int slot)
    {
        if(slot == 255)
            return Level.playerIndex;
        else
            return slot;
    }

    // instant applies the command's end result at once, without animating it
    private static void applyScript(Actor actor, boolean instant)
    {
        Actor unit;
        // params[0] selects the command and params[2] the target slot. params[8] and params[9]
        // give a range of path points, params[4] a dialog, and params[10] a facing.
        switch(actor.params[0])
        {
        default:
            break;

        case 0: // '\0'
            if((unit = Level.actors[resolveSlot(actor.params[2])]) != null)
                if(instant)
                {
                    // The instant form jumps to the last path point. Type 0 actors use frame base
                    // 24 for subtype 1, 48 for subtype 2, and 0 otherwise.
                    unit.sprite.x = Level.pathX[activeIndex][actor.params[9]];
                    unit.sprite.y = Level.pathY[activeIndex][actor.params[9]];
                    int band = unit.type != 0 ? 0 : unit.subtype == 0 ? 0 : unit.subtype != 1 ? unit.subtype != 2 ? 0 : 48 : 24;
                    unit.sprite.setFrame(0 + band, 0);
                } else
                {
                    unit.dirty = true;
                    // Example: params[8] = 3 and params[9] = 6 give 4 frames, with xs[0..3] taken
                    // from pathX[3..6]. The existing arrays are reused when they are long enough.
                    unit.frameCount = (short) ((actor.params[9] - actor.params[8]) + 1);
                    if(unit.xs == null || unit.xs.length < (actor.params[9] - actor.params[8]) + 1)
                    {
                        unit.xs = new short[(actor.params[9] - actor.params[8]) + 1];
                        unit.ys = new short[(actor.params[9] - actor.params[8]) + 1];
                    }
                    int unitIndex = actor.params[8];
                    do
                    {
                        if(unitIndex > actor.params[9])
                            break;
                        unit.xs[unitIndex - actor.params[8]] = Level.pathX[activeIndex][unitIndex];
                        unit.ys[unitIndex - actor.params[8]] = Level.pathY[activeIndex][unitIndex];
                        unitIndex++;
                    } while(true);
                    unit.frameIndex = 0;
                    unit.setFrame(unit.xs[0], unit.ys[0]);
                }
            break;

        case 1: // '\001'
            Actor unit2 = Level.actors[actor.params[2]];
            Actor unit3 = Level.actors[actor.params[3]];
            // Turning one actor to face another has no lasting result, so the instant form does
            // nothing here.
            if(unit2 != null && unit3 != null && !instant)
            {
                unit2.dirty = true;
                unit2.dirty = true;
                byte dir = Actor.directionOf(unit3.sprite.x - unit2.sprite.x, unit3.sprite.y - unit2.sprite.y, false);
                if(unit2.facing != dir)
                {
                    unit2.facing = dir;
                    unit2.sprite.setFrame(unit2.facing + unit2.facingDir, 0);
                }
                unit2.setState((byte) 2);
            }
            break;

        case 2: // '\002'
            if(!instant)
            {
                openDialog((int) actor.params[4], actor.params[2]);
                // Dialog 83 sets flags 25 and 26. Any other dialog copies flag 25 into 26. The
                // instant form sets the flags the same way, so a skipped script leaves them
                // consistent.
                if(actor.params[4] == 83)
                {
                    flags[25] = true;
                    flags[26] = true;
                } else
                if(flags[25])
                    flags[26] = true;
                else
                    flags[26] = false;
            } else
            if(actor.params[4] == 83)
            {
                flags[25] = true;
                flags[26] = true;
            } else
            if(flags[25])
                flags[26] = true;
            else
                flags[26] = false;
            break;

        case 5: // '\005'
            // This applies only to a type 14, subtype 0 actor.
            if((unit = Level.actors[actor.params[2]]) != null && unit.type == 14 && unit.subtype == 0)
                if(instant)
                {
                    unit.ready = true;
                } else
                {
                    unit.dirty = true;
                    unit.sprite.setFrame(3, 0);
                    unit.sprite.flipped = false;
                }
            break;

        case 6: // '\006'
            int slotIndex = resolveSlot(actor.params[2]);
            if((unit = Level.actors[slotIndex]) != null)
            {
                // The removed actor is parked in releasedActors so that command 7 can bring it
                // back. releasedCount only grows here.
                Level.releasedActors[Level.releasedCount++] = unit;
                Level.actors[slotIndex] = null;
                lastSlot = 0;
            }
            break;

        case 7: // '\007'
            for(int index = 0; index < Level.releasedCount; index++)
            {
                // An actor is restored only if its id equals the slot number in params[2], and it
                // goes back into that slot.
                if((unit = Level.releasedActors[index]) != null && unit.id == actor.params[2])
                {
                    unit.dirty = true;
                    Level.actors[actor.params[2]] = unit;
                    Level.releasedActors[index] = null;
                    break;
                }
            }

            break;

        case 8: // '\b'
            if((unit = Level.actors[resolveSlot(actor.params[2])]) != null)
            {
                unit.sprite.x = Level.pathX[activeIndex][actor.params[9]];
                unit.sprite.y = Level.pathY[activeIndex][actor.params[9]];
                int baseFrame = 0;
                if(unit.type == 0)
                    baseFrame = unit.subtype != 0 ? unit.subtype != 1 ? unit.subtype != 2 ? 0 : 48 : 24 : 0;
                // The low three bits give a facing from 0 to 7; for example, 11 gives 3. This
                // command snaps the actor in both forms.
                unit.facing = (byte) (actor.params[10] & 7);
                unit.sprite.setFrame(baseFrame + unit.facing, 0);
                unit.setState((byte) 0);
            }
            break;

        case 3: // '\003'
            break;

        case 4: // '\004'
            planMove(Level.pathX[activeIndex][actor.params[9]], Level.pathY[activeIndex][actor.params[9]]);
            break;

        case 9: // '\t'
            if(!instant)
            {
                byte slot;
                // Searches for the first free effect slot from 13 to 20. If all are busy, the
                // effect is not shown.
                for(slot = 13; slot < 21 && entities[slot].animPhase >= 0; slot++);
                if(slot < 21)
                {
                    entities[slot].animPhase = 255;
                    entities[slot].moveTo((int) Level.pathX[activeIndex][actor.params[9]], (int) Level.pathY[activeIndex][actor.params[9]]);
                    entities[slot].sprite.frameStep = (short) AnimationData.frameTable[7][0][0];
                }
            }
            break;

        case 10: // '\n'
            // A slot of 255 is passed on as -1.
            selectActor((short) (actor.params[2] != 255 ? actor.params[2] : -1));
            runActorTurn();
            break;
        }
    }

    /**
     * Builds four effect actors only when the controlled actor has subtype 3. Each starts at a
     * fixed offset from that actor; cell 3, for example, starts 58 pixels right and 4000 pixels
     * above.
     */
    private static void initEffects()
    {
        if(Level.actors[activeIndex2].subtype != 3)
            return;
        cells = new Actor[4];
        cellIndexA = new int[4];
        cellIndexB = new int[4];
        for(int index = 0; index < 4; index++)
            cells[index] = new Actor(8, 0, 9, 0, (byte) 27, 0, 0);

        cellIndexA[0] = -80;
        cellIndexB[0] = -810;
        cellIndexA[1] = 30;
        cellIndexB[1] = -1800;
        cellIndexA[2] = 0;
        cellIndexB[2] = -3100;
        cellIndexA[3] = 58;
        cellIndexB[3] = -4000;
        for(int index = 0; index < 4; index++)
        {
            cellIndexA[index] += Level.actors[activeIndex2].sprite.x;
            cellIndexB[index] += Level.actors[activeIndex2].sprite.y;
        }

    }

    /**
     * Each call moves every cell down one pixel. Cell 0 therefore reaches the actor's starting row
     * after 810 calls.
     */
    private static void updateEffects()
    {
        for(int index = 0; index < 4; index++)
            if(cells != null && cells[index] != null && Level.actors[activeIndex2] != null)
            {
                cells[index].moveTo(cellIndexA[index], cellIndexB[index]);
                cellIndexB[index]++;
            }

    }

    /**
     * On levels other than 0, the first type 7 actor passes its subtype to handleInput. Otherwise
     * the same pair of values as a phase 1 clear is set: lastAction 3 and bonusState 2.
     */
    private static void handleGoal()
    {
        if(levelIndex != 0)
        {
            for(int index = 0; index < Level.actors.length; index++)
            {
                Actor actor;
                if((actor = Level.actors[index]) != null && actor.type == 7)
                {
                    handleInput(actor.subtype);
                    return;
                }
            }

        }
        lastAction = 3;
        bonusState = 2;
    }

    /**
     * Returning true makes runFrame skip the rest of the frame.
     */
    private static boolean handleOptionKey()
    {
        if((keysPressed & 0x40) != 0)
        {
            updateTimers();
            enterScreen(14, 0);
            frameDelay = 24;
            return true;
        }
        return false;
    }

    private static boolean handleStartKey()
    {
        if((keysPressed & 0x100) != 0)
        {
            resetInput();
            enterScreen(10, 0);
            // The current flags[21] is saved into flags[22]. The message shown depends on phase
            // and flags[19].
            flags[22] = flags[21];
            setIndicatorVisible(false);
            flags[1] = true;
            flags[11] = true;
            frameDelay = 24;
            if(phase == 0 && !flags[19])
                loadMessage(0, true);
            else
            if(phase == 4 || flags[19] || phase == 2)
                loadMessage(1, true);
            else
            if(phase == 3)
                loadMessage(2, true);
            else
            if(phase == 1)
                loadMessage(4, true);
            return true;
        }
        return false;
    }

    /**
     * Order matters here. Input toggles and script steps run first. Either menu key can end the
     * frame early. Actors are updated and freed, then the view scrolls, and only then is the scene
     * drawn.
     */
    private static void runFrame(Graphics graphics)
    {
        Actor actor = Level.actors[activeIndex2];
        if((keysPressed & 0x20000) != 0 && phase == 0 && actor.subtype == 1 && actor.kind != 12 && activeIndex < 0)
        {
            if(actor.flagged)
                actor.flagged = false;
            flags[20] = !flags[20];
            if(flags[20])
            {
                animFrame = 0;
                actor.rememberPosition(actor.sprite.x, actor.sprite.y);
            } else
            {
                flags[19] = false;
                // Turning the toggle off places the player 16 pixels from the actor in its facing
                // direction; facing 2 puts the player 16 pixels to the right.
                player.moveTo(actor.sprite.x + (directionOffsets[actor.facing][0] << 4), actor.sprite.y + (directionOffsets[actor.facing][1] << 4));
                planMove(player.sprite.x, player.sprite.y);
                flags[14] = true;
                player.sprite.setFrame(0, 0);
            }
            resetInput();
        }
        // While lastAction is positive, key presses are discarded.
        if(lastAction > 0)
            resetInput();
        if(phase == 0 || phase == 3 || phase == 4)
            updateTarget();
        if(handleOptionKey())
            return;
        if(handleStartKey())
            return;
        if(phase == 1)
        {
            enabledButtons[1] = false;
            updatePauseState();
            if(flags[21] && Level.actors[0] != null && Level.actors[0].state == 0)
            {
                Level.actors[0].state = 3;
                player.configure((byte) 0, (byte) 5, (byte) 4);
                enabledButtons[1] = true;
            }
            gamePhase = activeCount2;
            activeCount2 = 0;
        }
        tickTimers(graphics);
        // When phase2 is 3 or 4 or more, nothing is updated or drawn in this frame.
        if(phase2 < 4 && phase2 != 3)
        {
            for(int index = 0; index < enemyCount; index++)
            {
                if(Level.actors[index] == null)
                    continue;
                if(!Level.actors[index].exploding)
                {
                    if(phase == 1)
                        Level.actors[index].updateAlternate();
                    else
                        Level.actors[index].update();
                } else
                {
                    Level.actors[index].updateExploding();
                }
                // The removal steps below run for an actor whose ready flag is set, or whose
                // status is 11. In phase 3, a type 0 subtype 3 actor gets through only once,
                // because flags[16] is set on its first pass.
                if((!Level.actors[index].ready || (phase == 3 && flags[16] && Level.actors[index].type == 0 && Level.actors[index].subtype == 3)) && Level.actors[index].status != 11)
                    continue;
                if(phase == 3 && Level.actors[index].type == 0 && Level.actors[index].subtype == 3)
                    flags[16] = true;
                if(phase != 1)
                    Level.actors[index].onRemoved();
                if(phase == 0 && Level.actors[index].slotIndex >= 0)
                    Level.slots[Level.actors[index].slotIndex] = null;
                updateTurnState(Level.actors[index]);
                if(phase == 3 && Level.actors[index].type == 13)
                {
                    Level.actors[index].reset();
                    continue;
                }
                // A type 2, subtype 4 actor with hp left is switched to exploding instead of being
                // freed; updateExploding runs it from the next frame.
                if(Level.actors[index].type == 2 && Level.actors[index].subtype == 4 && Level.actors[index].hp > 0)
                {
                    Level.actors[index].ready = false;
                    Level.actors[index].exploding = true;
                    Level.actors[index].deathTime = System.currentTimeMillis();
                    continue;
                }
                if((Level.actors[index].type == 0 && Level.actors[index].subtype == 3 && phase == 3) || (Level.actors[index].type == 0 && Level.actors[index].status == 11 && !Level.actors[index].ready))
                    continue;
                Level.actors[index].release(false);
                Level.actors[index] = null;
                lastSlot = 0;
            }

            // Once elapsedMillis reaches 1350 in phase 4, the run ends as a retry. bonusState 4
            // also makes advanceTurn skip its progress update.
            if(phase == 4 && elapsedMillis >= 1350L && bonusState != 2 && bonusState != 4)
            {
                bonusState = 4;
                lastAction = 3;
                retries++;
            }
            if(phase == 0 || phase == 3 || phase == 4)
            {
                // Each of the nine cooldowns counts down to 0 and stops there.
                for(int index = 0; index < 9; index++)
                    if(Actor.cooldowns[index] > 0)
                        Actor.cooldowns[index]--;

            }
            if(phase == 0)
            {
                for(int index = 0; index < Level.slotCount; index++)
                    if(Level.slots[index] != null)
                        Level.slots[index].update();

                for(int index = 0; index < enemyCount; index++)
                    if(cornerOffsets[0] == index)
                        cornerOffsets[0] = -1;

                // Buttons 1 to 6 are switched off every frame in phase 0; button 0 is left as it
                // is.
                for(int index = 1; index < 7; index++)
                    enabledButtons[index] = false;

                if(activeIndex < 0 && Actor.spawnCooldown > 0)
                    Actor.spawnCooldown--;
            }
            if(phase == 4)
                enabledButtons[2] = false;
            if(phase == 0 || phase == 4)
            {
                if(activeIndex < 0)
                    updateLevelState();
            } else
            if(phase == 1 && deaths == 30 && lastAction == 0)
            {
                bonusState = 2;
                lastAction = 3;
            }
            updateSprites();
            updateView();
            Level.savedScrollX = scrollX;
            Level.savedScrollY = scrollY;
            if(phase == 0 || phase == 3)
                updateEffects();
            paintScene(graphics, phase == 0);
            return;
        }
    }

    /**
     * A finished sprite frees its entity in the same pass, so the entity is not updated again.
     */
    private static void updateSprites()
    {
        for(int index = 0; index < 25; index++)
            if(entities[index] != null)
            {
                if(entities[index].sprite.isDone())
                {
                    entities[index].sprite.phase = 0;
                    entities[index].animPhase = -1;
                }
                if(entities[index].animPhase >= 0)
                {
                    Actor actor;
                    // Subtype 7 sprites move 88 left and 110 up while in phase 0, then drift 22
                    // right and 27 down on each update.
                    if((actor = entities[index]).subtype == 7)
                        if(actor.sprite.phase == 0)
                        {
                            actor.sprite.x -= 88;
                            actor.sprite.y -= 110;
                        } else
                        {
                            actor.sprite.x += 22;
                            actor.sprite.y += 27;
                        }
                    actor.sprite.update();
                }
            }

    }

    /**
     * Draws in back-to-front order: background tiles, layer 0, sorted entities, foreground tiles,
     * layer 2 and sprites. Phase 0 actors come next, then weather, the letterbox, the player or
     * buttons, and finally the panel.
     */
    private static void paintScene(Graphics graphics, boolean showFrame)
    {
        Level.refresh();
        Level.drawTiles(graphics, true);
        drawLayer(graphics, (byte) 0);
        drawSortedEntities(graphics);
        if((phase == 3 && activeCount == 1) || phase == 1)
        {
            player.target = -1;
            // The last visible actor in sort order becomes player.target. The target stays -1 if
            // no actor is visible.
            for(int index = sortedCount - 1; index >= 0; index--)
                if(Level.actors[sortValues[index]].isVisible())
                {
                    player.target = sortValues[index];
                    break;
                }

        }
        Level.drawTiles(graphics, false);
        if(phase == 0 && (keysPressed & 0x20000) != 0)
            clearTarget();
        drawLayer(graphics, (byte) 2);
        drawSprites(graphics, showFrame);
        if(phase == 0)
        {
            for(int index = 0; index < Level.drawCount; index++)
                if(Level.actors[Level.drawOrder[index]] != null && (Level.actors[Level.drawOrder[index]].sprite.frame < 83 || Level.actors[Level.drawOrder[index]].sprite.frame > 88))
                    Level.actors[Level.drawOrder[index]].drawActor(graphics);

        }
        if(directions[levelIndex] == 1)
        {
            if(pixelTick < 5)
                pixelTick++;
            else
                pixelTick = -(375 + Math.abs(random.nextInt() % 375));
            drawLines(graphics, false);
        } else
        if(directions[levelIndex] == 2)
            drawSnow(graphics);
        if(phase == 0 || phase == 3 || phase == 4)
            paintFrame(graphics);
        if(phase == 0 || phase == 4)
        {
            if(flags[19])
                clearTarget();
            if(activeIndex < 0 && !flags[19])
                player.draw(graphics);
            drawSpotlight(graphics);
        } else
        if(phase == 1)
        {
            player.draw(graphics);
            drawButtons(graphics);
        } else
        if(phase == 3)
            player.draw(graphics);
        else
        if(phase == 6 && activeIndex >= 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 7 * fadeLevel);
        }
        drawPanel(graphics);
    }

    /**
     * Unless bonusState is 4, the turn's totals are backed up and zeroed, and progress is saved
     * when saveBuffer[5] is 1. Example: finishing level 6 moves levelIndex to 7, which is then
     * changed to -1, sets saveBuffer[7] to 7 and phase to 0. A finish sets phase2 to 4, which
     * stops runFrame's updates.
     */
    private static void advanceTurn(boolean finish)
    {
        if(bonusState != 4)
        {
            backupSlots[5] = bonus2;
            for(int index = 0; index < 5; index++)
                backupSlots[index] = attackTimer[index];

            bonus2 = 0;
            for(int index = 0; index < attackTimer.length; index++)
                attackTimer[index] = 0;

            if(saveBuffer[5] == 1)
            {
                levelIndex++;
                if(levelIndex > saveBuffer[7] - 1)
                    saveBuffer[7] = (byte) (levelIndex + 1);
                if(levelIndex == 7)
                {
                    levelIndex = -1;
                    saveBuffer[7] = 7;
                    phase = 0;
                } else
                {
                    saveBuffer[8] = directionFlags[levelIndex];
                }
                // This counter grows by at most one per call.
                if(levelIndex > saveBuffer[9] - 1)
                    saveBuffer[9]++;
                saveBuffer[3] = levelIndex;
            }
            if(saveBuffer[5] == 1)
            {
                heroMp += backupSlots[5];
                // flags[15] is set only for a clear without retries, and never when the new level
                // is 1.
                if(bonusState == 2 && retries == 0)
                {
                    if(levelIndex != 1)
                        saveBuffer[10]++;
                    flags[15] = levelIndex != 1;
                } else
                {
                    flags[15] = false;
                }
            }
            accessRecordStore(true, false);
        }
        if(finish)
        {
            phase = 7;
            phase2 = 4;
        } else
        {
            onBackPressed();
        }
    }


    /**
     * Sets the starting values: 28 flags, 7 enabled-button entries, 3 held-button entries,
     * difficulty 4, and phase 0.
     */
    static 
    {
        scrollX = 0;
        scrollY = 0;
        flags = new boolean[28];
        mode = 1;
        pathIds = null;
        scratchCounts = new int[1];
        scratchSizes = new int[1];
        keyHeld1 = 0;
        keysPressed = 0;
        keysHeld = 0;
        paused = false;
        lastKey = 0;
        activeCount2 = 0;
        gamePhase = 0;
        deaths = 0;
        resourceStream = null;
        binValues = null;
        phase2 = 0;
        phase = 0;
        startTime = 0L;
        elapsedMillis = 0L;
        facingDir = 0;
        animPhase = 0;
        random = new Random();
        cycleCount = 0;
        difficulty = 4;
        animFrame = 0;
        bonusCount = 0;
        enabledButtons = new boolean[7];
        buttonHeld = new boolean[3];
        sortValues = null;
        sortedCount = 0;
        formationIndex = 0;
        levelIndex = 0;
        blinkTimer = 0;
        frameDelay = 0;
        pixelTick = 0;
    }
}

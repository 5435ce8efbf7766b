/*
 * Keeps the whole game's state in static fields and supplies the helpers that act on it: planning
 * a stepped scroll of the view, saving and restoring an in-progress game, reading packed
 * resources, and driving menu and text screens. Every little-endian read and write helper shares
 * the one cursor dataBaseOffset, so each caller must set it before a run of reads or writes and
 * must not interleave two runs. Persistence flows through saveBuffer: accessRecordStore fills or
 * reads the header part from offset 13, then hands off to transferState, which jumps to offset 151
 * for the game snapshot. Menu screens take a layout row in enterScreen, then handleNavigation
 * moves the selection through it and drawMenuItems draws the paged text lines.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Left edge of the view in level coordinates; planMove measures its step plan from here, and
     * transferState saves and restores it with scrollY.
     */
    public static int scrollX = 0;

    public static int scrollY = 0;

    /**
     * Numbered switches shared across the game; in the code shown, flags[8] marks a pending scroll
     * and flags[0] is set when no save record exists yet.
     */
    public static boolean[] flags = new boolean[28];

    public static int mode = 1;

    public static ByteArrayInputStream[] musicData = null;

    public static int[] pathIds = null;

    public static Player[] players = null;

    public static String[] mimeTypes = new String[] { "audio/x-tone-seq", "audio/x-wav", "audio/midi" };

    public final static short[] BAND_MASK = new short[]
    {
        0, 0, 434, 0, 434, 0, 434
    };

    public final static short[] BAND_SHIFTY = new short[]
    {
        0, 0, 0, 209, 0, 209, 209
    };

    public final static short[] BAND_SHIFTX = new short[]
    {
        0, 0, 0, 52, 0, 52, 52
    };

    public final static byte[] DIRECTIONS = new byte[]
    {
        0, 1, 0, 0, 1, 2, 2
    };

    public final static byte[] FLAGS = new byte[]
    {
        0, 0, 0, 3, 0, 0, 3
    };

    public static int keyHeld1 = 0;

    public static int keysPressed = 0;

    public static int keysHeld = 0;

    public static int bonus = 0;

    public static boolean paused = false;

    public static boolean[] stateFlags;

    public static short[] selectedType;

    public static short[] selectedData;

    public static byte gamePhase = 0;

    public static byte deaths = 0;

    /**
     * Holds the entire stored record. Bytes 0 to 12 are header values read by index, the label and
     * score table start at 13, and the game snapshot starts at 151.
     */
    public static final byte[] saveBuffer = new byte[1151];

    public static InputStream resourceStream = null;

    public static byte[] binData = null;

    public static int binCount = 0;

    public static int[] binValues = null;

    public static int phase2 = 0;

    public static long lastTick = 0L;

    // error term of the scroll line
    public static int cycleCount = 0;

    /**
     * Sign of each scroll axis, always +1 or -1 after planMove.
     */
    public static int stepX;

    public static int stepY;

    public static int targetX;

    public static int targetY;

    /**
     * After planMove these hold twice the absolute distance on each axis, so the error term can be
     * updated with whole numbers.
     */
    public static int absDy = 0;

    public static int absDx = 0;

    public static short scrollSpeed = 4;

    /**
     * Holds actor index, side, x and y, in that order, as written by setPendingPosition.
     */
    public static int[] cornerOffsets = new int[] { -1, -1, -1, -1 };

    // x and y step for each of the eight directions
    public static final byte[][] DIR_OFFSETS = new byte[][]
    {
        { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }
    };

    public static final short[] DIR_SHIFTS = new short[]
    {
        0, -1, -2, -1, 0, 1, 2, 1
    };

    public static int animFrame = 0;

    public static boolean[] enabledButtons = new boolean[7];

    public static boolean[] buttonHeld = new boolean[3];

    public static short enemyCount2;

    /**
     * -1 means no unit is active; enterScreen hides an entry of menu 14 whenever this is zero or
     * more.
     */
    public static short activeIndex = -1;

    public static int focusIndex = -1;

    public static int lastPhase = -1;

    public static int fadeLevel = 16;

    public static int enemyCount;

    /**
     * Index into Level.actors of the actor that the cursor, attack and save code act on.
     */
    public static byte activeIndex2 = -1;

    public static int activeCount = 0;

    public static byte formationCount = 4;

    public static Actor player;

    public static int lastButton = -1;

    public static Actor cursorButton;

    public static Actor cursor;

    public static short lastAction = -1;

    public static long elapsedMillis2;

    public static long startTime2;

    public static short[] attackTimer = new short[6];

    /**
     * Same length as attackTimer; a restore copies each loaded timer into both arrays.
     */
    public static short[] backupSlots = new short[attackTimer.length];

    public static short bonus2;

    public static short heroMp;

    public static byte retries = 0;

    // read and write position in the current data buffer
    public static int dataBaseOffset = 0;

    /**
     * Layout row of the current screen: entry 0 is a header, entries 1 to length-3 are menu items
     * whose bit 0x80 hides them, and the last two slots pair with the soft key commands.
     */
    public static int[] currentRow;

    /**
     * Count of visible items found by enterScreen; zero switches handleNavigation from item
     * selection to line paging.
     */
    public static int remainingCount;

    /**
     * Selected item index, 1-based within currentRow; on screen 0 getStageText also uses it to
     * choose a text block.
     */
    public static int colCount;

    public static int currentScreen;

    /**
     * enterScreen stores the previous currentScreen here before it switches.
     */
    public static int frameDelay;

    public static int lineCount;

    /**
     * First text line drawn by drawMenuItems, kept between 0 and lineCount minus the visible line
     * count.
     */
    public static int pageIndex;

    private static String[] labels = new String[150];

    /**
     * Five blocks of three text entries each, filled only by loadTextData(true) and read by
     * getStageText.
     */
    private static byte[][][] mapData;

    private static byte[][] mapRows;

    private static String labelBuffer;

    /**
     * Ten-entry score table kept as three parallel arrays; saveBuffer[11] says how many entries
     * are in use.
     */
    public static String[] recordNames = new String[10];

    public static long[] recordTimes = new long[10];

    public static byte[] recordLevels = new byte[10];

    public static byte bonusState = 0;

    /**
     * True only while transferState runs runActorTurn during a restore.
     */
    public static boolean dirty = false;

    /**
     * Does nothing when the active slot is empty. Otherwise it clears the actor's target and armed
     * mark, and an actor of type 12 is also set back to state 0 with the player placed on its
     * position.
     */
    private static void clearActiveActor()
    {
        Actor activeActor;
        if ((activeActor = Level.actors[activeIndex2]) != null)
        {
            activeActor.targetIndex = -1;
            activeActor.armed = false;
            if (Level.actors[activeIndex2].actorType == 12)
            {
                activeActor.setState((byte) 0);
                player.position.x = activeActor.position.x;
                player.position.y = activeActor.position.y;
            }
        }
    }

    /**
     * Moves cursorSteps[activeIndex2] to the next step, wrapping at Actor.cursorLength. A step is
     * skipped when its x (actor 0) or y (other actors) is zero, or when it is the starting step.
     * The search gives up after four tries. For example, with start 0, length 3 and cursorXs
     * {5,0,7} for actor 0, step 1 is skipped and step 2 is accepted on try two, so playTrack(19,
     * false) runs.
     */
    public static void cycleDirection()
    {
        int cycles = 0;
        byte start = Actor.cursorSteps[activeIndex2];
        do
        {
            cycles++;
            Actor.cursorSteps[activeIndex2]++;
            if (Actor.cursorSteps[activeIndex2] == Actor.cursorLength)
            {
                Actor.cursorSteps[activeIndex2] = 0;
            }
            if (activeIndex2 == 0)
            {
                if (Actor.cursorXs[Actor.cursorSteps[activeIndex2]] == 0)
                {
                    // In a do-while, continue jumps to the cycles test, so a skipped step still
                    // uses up one of the four tries.
                    continue;
                }
            }
            else
            {
                if (Actor.cursorYs[Actor.cursorSteps[activeIndex2]] == 0)
                {
                    continue;
                }
            }
            if (Actor.cursorSteps[activeIndex2] == start)
            {
                continue;
            }
            break;
        }
        while (cycles < 4);
        // No usable step was found within four tries, so the step falls back to 0.
        if (cycles >= 4)
        {
            Actor.cursorSteps[activeIndex2] = 0;

            // For actor 1 with flags[20] set and a zero y at step 0, the two mode flags are
            // cleared. The player is placed one 16-unit tile ahead of the actor in its facing
            // direction; direction 2 gives an offset of (+16, 0). The view is then planned to
            // centre on that point.
            if (activeIndex2 == 1 && flags[20] && Actor.cursorYs[Actor.cursorSteps[activeIndex2]] == 0)
            {
                flags[19] = false;
                flags[20] = false;
                player.moveTo(
                    Level.actors[activeIndex2].position.x + (DIR_OFFSETS[Level.actors[activeIndex2].direction][0] << 4),
                    Level.actors[activeIndex2].position.y + (DIR_OFFSETS[Level.actors[activeIndex2].direction][1] << 4)
                );
                planMove(player.position.x, player.position.y);

                player.position.translate(0, 0);
                flags[14] = true;
            }
        }
        else
        {
            playTrack(19, false);
        }

        // Set on every path, whether or not a new step was found.
        flags[10] = true;
    }

    /**
     * A positive x takes the given point. Zero or a negative x falls back to the actor's current
     * position, so x = 0 can never be passed as an explicit coordinate.
     */
    public static void setPendingPosition(int actorIndex, int side, int x, int y)
    {
        cornerOffsets[0] = actorIndex;
        cornerOffsets[1] = side;

        if (x > 0)
        {
            cornerOffsets[2] = x;
            cornerOffsets[3] = y;
        }
        else
        {
            cornerOffsets[2] = Level.actors[actorIndex].position.x;
            cornerOffsets[3] = Level.actors[actorIndex].position.y;
        }
    }

    // prepares a line-stepped scroll that centres the view on the given point
    private static void planMove(int x, int y)
    {
        // The view origin is placed 88 left and 93 above the point and then clamped to
        // 0..Level.maxX and 0..Level.maxY. The two axes use different comparisons but give the
        // same result.
        x -= 88;
        if (x < 0)
        {
            x = 0;
        }
        if (x > Level.maxX)
        {
            x = Level.maxX;
        }
        y -= 93;
        if (y <= 0)
        {
            y = 0;
        }
        else if (y >= Level.maxY)
        {
            y = Level.maxY;
        }
        targetX = x;
        targetY = y;
        absDy = targetY - scrollY;
        absDx = targetX - scrollX;
        // Example: scrollX 0 with target x 100 gives absDx 100 and stepX +1; scrollY 50 with
        // target 20 gives absDy 30 and stepY -1.
        if (absDy < 0)
        {
            absDy = -absDy;
            stepY = -1;
        }
        else
        {
            stepY = 1;
        }
        if (absDx < 0)
        {
            absDx = -absDx;
            stepX = -1;
        }
        else
        {
            stepX = 1;
        }
        // With no distance on either axis, flags[8] is cleared so no scroll is run.
        if (absDx == 0 && absDy == 0)
        {
            flags[8] = false;
        }
        else
        {
            // Doubling keeps the half of the major axis exact. The start error is twice the minor
            // distance minus the major one: for 100 and 30 this is 60 - 100 = -40.
            absDy <<= 1;
            absDx <<= 1;
            if (absDx > absDy)
            {
                cycleCount = absDy - (absDx >> 1);
            }
            else
            {
                cycleCount = absDx - (absDy >> 1);
            }
            flags[8] = true;
        }
    }

    /**
     * Returns one byte at dataBaseOffset as 0..255 and advances the cursor by one.
     */
    public static short readUnsignedByte(byte[] b)
    {
        return (short) (b[dataBaseOffset ++] & 0xFF);
    }

    /**
     * Little-endian: the bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come back
     * negative through the short cast. The cursor advances by two.
     */
    public static short readShort(byte[] b)
    {
        int v = (b[dataBaseOffset] & 0xFF) + ((b[dataBaseOffset + 1] & 0xFF) << 8);
        dataBaseOffset += 2;
        return (short) v;
    }

    /**
     * Little-endian four-byte read that advances the cursor by four; it is the reader that
     * writeLong pairs with.
     */
    private static int readInt(byte[] b)
    {
        int v =
            ((b[dataBaseOffset]     & 0xFF)) |
            ((b[dataBaseOffset + 1] & 0xFF) <<  8) |
            ((b[dataBaseOffset + 2] & 0xFF) << 16) |
            ((b[dataBaseOffset + 3] & 0xFF) << 24);
        dataBaseOffset += 4;
        return v;
    }

    /**
     * Only the low 32 bits are stored, as two little-endian shorts, which is the layout readInt
     * reads back.
     */
    private static void writeLong(long l)
    {
        writeShort((int) (l & 0xFFFF));
        writeShort((int) ((l >> 16) & 0xFFFF));
    }

    /**
     * Stores the low 16 bits little-endian at dataBaseOffset and advances by two.
     */
    private static void writeShort(int v)
    {
        saveBuffer[dataBaseOffset ++] = (byte) (v & 0xFF);
        saveBuffer[dataBaseOffset ++] = (byte) ((v >> 8) & 0xFF);
    }

    /**
     * Writes one length byte and then the bytes, which is the layout readString expects.
     */
    private static void writeBytes(byte[] b)
    {
        saveBuffer[dataBaseOffset ++] = (byte) b.length;
        System.arraycopy(b, 0, saveBuffer, dataBaseOffset, b.length);
        dataBaseOffset += b.length;
    }

    /**
     * Reads the length byte at the cursor, builds the String from the bytes that follow with the
     * platform default encoding, and moves past both.
     */
    private static String readString()
    {
        String s = new String(saveBuffer, dataBaseOffset + 1, saveBuffer[dataBaseOffset] );
        dataBaseOffset += saveBuffer[dataBaseOffset] + 1;
        return s;
    }

    // dir: true writes the save record, false reads it
    private static void accessRecordStore(boolean dir, boolean recover)
    {
        // Header bytes 0 to 12 are written exactly as they sit in memory; on a read, getRecord
        // replaces them with the stored values.
        dataBaseOffset = 13;
        RecordStore rs = null;
        try
        {
            // Opens or creates store "DF". Only the first enumerated record is used: setRecord
            // replaces it, and addRecord creates it when the store is empty.
            rs = RecordStore.openRecordStore("DF", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if(dir)
            {
                writeBytes(labelBuffer.getBytes());
                writeShort(heroMp);
                // saveBuffer[11] is the number of score entries in use and must not exceed the 10
                // slots of the table arrays.
                for(int i = 0; i < saveBuffer[11]; i ++)
                {
                    writeBytes(recordNames[i].getBytes());
                    writeLong(recordTimes[i]);
                    saveBuffer[dataBaseOffset ++] = recordLevels[i];
                }

                // The game snapshot is written only when recover is set and saveBuffer[12] is not
                // 100; transferState itself also returns early when saveBuffer[8] is non-zero.
                if (recover && saveBuffer[12] != 100)
                {
                    transferState(dir);
                }

                if(re.hasNextElement())
                {
                    rs.setRecord(re.nextRecordId(), saveBuffer, 0, saveBuffer.length);
                }
                else
                {
                    rs.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
            else
            {
                if(re.hasNextElement())
                {
                    // This overwrites the whole buffer from offset 0, so saveBuffer[11] and
                    // saveBuffer[12] below come from the stored record.
                    rs.getRecord(re.nextRecordId(), saveBuffer, 0);
                    labelBuffer = readString();
                    heroMp = readShort(saveBuffer);
                    for(int i = 0; i < saveBuffer[11]; i ++)
                    {
                        recordNames[i] = readString();
                        recordTimes[i] = readInt(saveBuffer);
                        recordLevels[i] = saveBuffer[dataBaseOffset ++];
                    }

                    if (recover && saveBuffer[12] != 100)
                    {
                        transferState(dir);
                    }
                }
                else
                {
                    // No stored record yet; flags[0] reports this to the caller.
                    flags[0] = true;
                }
            }
            re.destroy();
        }
        catch(Exception re)
        {
            // Any failure is printed and then dropped; the store is still closed in the second try
            // below.
            re.printStackTrace();
        }
        try
        {
            if(rs != null)
            {
                rs.closeRecordStore();
            }
        }
        catch(Exception eee) { }
    }

    // dir: true stores the running game into the save buffer, false restores it
    private static void transferState(boolean dir)
    {
        // Saving and restoring both happen only while saveBuffer[8] is zero.
        if (saveBuffer[8] != 0)
        {
            return;
        }
        // The snapshot always starts at 151, wherever the header part ended, so label and score
        // data must stay below that offset.
        dataBaseOffset = 151;
        if (dir)
        {
            // The write and read branches must move through fields in exactly the same order and
            // widths; a field added to one branch must be added at the same point in the other.
            saveBuffer[dataBaseOffset ++] = saveBuffer[10];
            saveBuffer[dataBaseOffset ++] = retries;
            writeShort(heroMp);
            for (int i = 0; i < enemyCount2; i ++)
            {
                saveBuffer[dataBaseOffset ++] = (byte) ((Level.triggered[i]) ? 1 : 0);
            }
            // The triggered flags always take 20 bytes, padded after enemyCount2 entries, so
            // enemyCount2 must not exceed 20.
            dataBaseOffset += 20 - enemyCount2;
            // Each actor slot gets a presence byte. A present actor then gets 2 bytes of hp,
            // followed by 4 bytes of position for moveKind 0 or 1 byte of charge for moveKind 2
            // with subKind 4.
            for (int i = 0; i < Level.actors.length; i ++)
            {
                Actor actor = Level.actors[i];
                // a slot may be held by an extra actor instead
                for (int n = 0; n < Level.extraCount; n ++)
                {
                    if (Level.extraActors[n] != null && Level.extraActors[n].slot == i)
                    {
                        actor = Level.extraActors[n];
                        break;
                    }
                }
                // A slot counts as present when it holds an actor with hp or charge above zero.
                if (actor != null && (actor == null || actor.hp > 0 || actor.charge > 0))
                {
                    saveBuffer[dataBaseOffset ++] = 1;
                    writeShort(actor.hp);
                    if (actor.moveKind == 0)
                    {
                        writeShort(actor.position.x);
                        writeShort(actor.position.y);
                    }
                    else if (actor.moveKind == 2 && actor.subKind == 4)
                    {
                        saveBuffer[dataBaseOffset ++] = actor.charge;
                    }
                }
                else
                {
                    saveBuffer[dataBaseOffset ++] = 0;
                }
            }

            for(int i = 0; i < attackTimer.length; i ++)
            {
                writeShort(attackTimer[i]);
            }

            writeShort(scrollX);
            writeShort(scrollY);
            writeShort(player.position.x);
            writeShort(player.position.y);

            writeShort(bonus2);

            saveBuffer[dataBaseOffset ++] = activeIndex2;

            // Stored as four bytes; readInt brings it back on restore.
            writeLong(elapsedMillis2);

            saveBuffer[dataBaseOffset ++] = (byte) (buttonHeld[0] ? 1 : 0);
            saveBuffer[dataBaseOffset ++] = (byte) (buttonHeld[2] ? 1 : 0);
            saveBuffer[dataBaseOffset ++] = (byte) (flags[20] ? 1 : 0);
            saveBuffer[dataBaseOffset ++] = (byte) (flags[19] ? 1 : 0);
            saveBuffer[dataBaseOffset ++] = (byte) (flags[5] ? 1 : 0);
            saveBuffer[dataBaseOffset ++] = (byte) player.position.facing;

            saveBuffer[dataBaseOffset ++] = (byte) player.targetIndex;
            saveBuffer[dataBaseOffset ++] = (byte) ((buttonHeld[1]) ? 1 : 0);

            saveBuffer[dataBaseOffset ++] = Actor.cursorSteps2;
            saveBuffer[dataBaseOffset ++] = Actor.stance;
            saveBuffer[dataBaseOffset ++] = Actor.turnDir;

            // Level.actors[activeIndex2] must be non-null here, or the save throws and is dropped
            // by the caller's catch.
            saveBuffer[dataBaseOffset ++] = Level.actors[activeIndex2].actorType;

            saveBuffer[dataBaseOffset ++] = (byte) Level.actors[activeIndex2].targetIndex;

            // Three cursor points of two shorts each, followed by the spawn point.
            for (int i = 0; i <= 2; i ++ )
            {
                writeShort(Actor.cursorXs[i]);
                writeShort(Actor.cursorYs[i]);
            }
            writeShort(Actor.spawnX);
            writeShort(Actor.spawnY);
        }
        else
        {
            saveBuffer[10] = saveBuffer[dataBaseOffset ++];
            retries = saveBuffer[dataBaseOffset ++];
            heroMp = readShort(saveBuffer);
            for(int i = 0; i < enemyCount2; i ++)
            {
                Level.triggered[i] = saveBuffer[dataBaseOffset ++] == 1;
            }

            dataBaseOffset += 20 - enemyCount2;

            if (flags[26])
            {
                flags[25] = true;
            }

            // replay every triggered unit
            for(short s = 0; s < Level.triggered.length; s ++)
            {
                if(Level.triggered[s])
                {
                    // Each triggered unit is made active in turn, with its focus taken from
                    // Level.unitIds and lastPhase set to -2 and fadeLevel to 16, before
                    // updateTarget runs.
                    activeIndex = s;
                    focusIndex = Level.unitIds[activeIndex];
                    lastPhase = -2;
                    fadeLevel = 16;
                    updateTarget();
                }
            }
            for(int i = 0; i < Level.actors.length; i ++)
            {
                Actor actor = Level.actors[i];
                if (saveBuffer[dataBaseOffset ++] == 0)
                {
                    // A slot saved as absent has its current actor passed to updateTurnState and
                    // then cleared.
                    if(Level.actors[i] != null)
                    {
                        updateTurnState(Level.actors[i]);
                        Level.actors[i] = null;
                    }
                }
                else
                {
                    if (actor == null)
                    {
                        // An empty slot is looked up among all extraActors by slot number, where
                        // the save side scanned only extraCount entries.
                        for (int n = 0; n < Level.extraActors.length; n ++)
                        {
                            if (Level.extraActors[n] != null && Level.extraActors[n].slot == i)
                            {
                                actor = Level.extraActors[n];
                                break;
                            }
                        }
                    }
                    actor.hp = readShort(saveBuffer);
                    if (actor.moveKind == 0)
                    {
                        actor.position.x = readShort(saveBuffer);
                        actor.position.y = readShort(saveBuffer);

                        actor.syncPosition();
                    }
                    else if (actor.moveKind == 2 && actor.subKind == 4)
                    {
                        actor.charge = saveBuffer[dataBaseOffset ++];
                        // A restored charge actor with no hp left is marked dying, with its death
                        // time set to the moment of the restore.
                        if (actor.hp <= 0)
                        {
                            actor.alive = false;
                            actor.dying = true;
                            actor.deathTime = System.currentTimeMillis();
                        }
                    }
                }
            }

            for(int i = 0; i < attackTimer.length; i ++)
            {
                attackTimer[i] = readShort(saveBuffer);
                backupSlots[i] = attackTimer[i];
            }

            scrollX = readShort(saveBuffer);
            scrollY = readShort(saveBuffer);
            // The player position is held in locals and applied only after the actor resets and
            // processActorAction, so the saved value is the one that stays.
            short playerX = readShort(saveBuffer);
            short playerY = readShort(saveBuffer);

            bonus2 = readShort(saveBuffer);

            activeIndex2 = saveBuffer[dataBaseOffset ++];
            // The four stored bytes are sign-extended into the long.
            elapsedMillis2 = readInt(saveBuffer);

            for(int i = 0; i < Level.actors.length; i ++)
            {
                if(Level.actors[i] != null)
                {
                    Level.actors[i].reset();
                }
            }
            processActorAction();

            player.position.x = playerX;
            player.position.y = playerY;

            buttonHeld[0] = saveBuffer[dataBaseOffset ++] == 1;
            buttonHeld[2] = saveBuffer[dataBaseOffset ++] == 1;
            flags[20] = saveBuffer[dataBaseOffset ++] == 1;
            flags[19] = saveBuffer[dataBaseOffset ++] == 1;
            flags[5] = saveBuffer[dataBaseOffset ++] == 1;
            player.position.facing = saveBuffer[dataBaseOffset ++];

            player.targetIndex = saveBuffer[dataBaseOffset ++];
            // A saved target whose slot is now empty is dropped to -1.
            if (player.targetIndex != -1 && Level.actors[player.targetIndex] == null)
            {
                player.targetIndex = -1;
            }

            dirty = true;
            runActorTurn();
            dirty = false;

            buttonHeld[1] = saveBuffer[dataBaseOffset ++] == 1;
            Actor.cursorSteps2 = saveBuffer[dataBaseOffset ++];
            Actor.stance = saveBuffer[dataBaseOffset ++];
            Actor.turnDir = saveBuffer[dataBaseOffset ++];

            // Any turnDir other than -10 restarts the active actor's move through startMove.
            if (Actor.turnDir != -10)
            {
                startMove(Level.actors[activeIndex2]);
            }

            if (Actor.cursorSteps2 < 0 && buttonHeld[0])
            {
                if (player.targetIndex != -1 && Level.actors[player.targetIndex].isReady())
                {
                    queuePush(Level.actors[activeIndex2]);
                }
            }

            // The saved type decides only whether the active actor is armed (type 12) and whether
            // an attack may be queued (non-zero type).
            byte actorType = saveBuffer[dataBaseOffset ++];
            Level.actors[activeIndex2].targetIndex = saveBuffer[dataBaseOffset ++];
            if (actorType == 12)
            {
                Level.actors[activeIndex2].armed = true;
            }
            if (buttonHeld[1] && !enabledButtons[5] && actorType != 0)
            {
                queueAttack(Level.actors[activeIndex2]);
            }

            for(int i = 0; i <= 2; i ++ )
            {
                Actor.cursorXs[i] = readShort(saveBuffer);
                Actor.cursorYs[i] = readShort(saveBuffer);
            }

            Actor.spawnX = readShort(saveBuffer);
            Actor.spawnY = readShort(saveBuffer);
        }
    }

    private static void updateTimers()
    {
        // Adds the time since startTime2 to the running total.
        elapsedMillis2 += (System.currentTimeMillis() - startTime2);

        if (saveBuffer[5] == 1 && bonusState == 1)
        {
            // Bit 0x80 hides entry 2 of menu 14. It is shown only when saveBuffer[5] is 1 and
            // bonusState is 1, and hidden otherwise.
            levelLayouts[14][2] &= ~0x80;
        }
        else
        {
            levelLayouts[14][2] |= 0x80;
        }

        if (phase2 == 2)
        {
            flags[1] = true;
        }

        // flags[22] takes the current value of flags[21].
        flags[22] = flags[21];

        setIndicatorVisible(false);
    }

    /**
     * Reads a.bin as a little-endian short count followed by that many four-byte ints; bytes 02 00
     * followed by eight bytes give binCount 2. The shared cursor is reset to 0 first.
     */
    private static void loadBinaryData()
    {
        binData = readResource("/a.bin");
        dataBaseOffset = 0;
        binCount = readShort(binData);

        binValues = new int[binCount];
        for (int i = 0; i < binCount; i ++)
        {
            binValues[i] = readInt(binData);
        }
    }

    private static void releaseBinaryData()
    {
        binData = null;
        binValues = null;
    }

    /**
     * texts.bin holds a short entry count, five int block sizes, and then five blocks of
     * length-prefixed entries. The count from the header is used for every block, so each block
     * must hold that many entries.
     */
    private static void loadTextData(boolean it)
    {
        int p = 0;
        dataBaseOffset = 0;
        try
        {
            int index = 0;

            byte[] all;

            short count;

            mapRows = new byte[count = readShort(all = readResource("/texts.bin"))][];

            // skip the blocks that come before the selected one
            for (int i = 0; i < saveBuffer[2]; i ++)
            {
                // Reads the sizes of the blocks before block saveBuffer[2] and sums them.
                index += readInt(all);
            }

            // Skips the size ints still unread plus the summed sizes. For block 1 with a first
            // size of 300, the cursor goes from 6 to 6 + 300 + 16 = 322, which is 2 + 20 + 300,
            // the start of block 1.
            dataBaseOffset += index + (5 - saveBuffer[2]) * 4;

            for (int i = 0; i < count; i ++)
            {
                short length = readShort(all);

                mapRows[i] = new byte[length];
                System.arraycopy(all, dataBaseOffset, mapRows[i], 0, length);
                dataBaseOffset += length;
            }
            if (it)
            {
                mapData = new byte[5][3][];
                for (int i = 0; i < 5; i ++)
                {
                    // Each block is found again from just after the count short.
                    dataBaseOffset = 2;
                    index = 0;
                    for (int j = 0; j < i; j ++)
                    {
                        index += readInt(all);
                    }

                    dataBaseOffset += index + (5 - i) * 4;

                    // Reads the first four entries of each block; entry 0 is skipped and entries 1
                    // to 3 go to mapData[i][0..2].
                    for(int j = 0; j <= 3; j ++)
                    {
                        short next = readShort(all);

                        if(j != 0)
                        {
                            mapData[i][j - 1] = new byte[next];
                            System.arraycopy(all, dataBaseOffset, mapData[i][j - 1], 0, next);
                        }
                        dataBaseOffset += next;
                    }
                }
            }
        }
        catch(Exception e) { }
    }

    private static String getText(int index)
    {
        return bytesToString(mapRows[index]);
    }

    /**
     * Maps each byte one to one onto a char 0..255, so no multi-byte decoding takes place.
     */
    private static String bytesToString(byte[] t)
    {
        char[] result = new char[t.length];

        for(int i = 0; i < t.length; i ++)
        {
            result[i] = (char) (t[i] & 255);
        }
        return String.valueOf(result);
    }

    private static String getStageText(int id)
    {
        getText(id);
        // On screen 0, ids 1 to 3 read stage block colCount-1; colCount 2 with id 3 gives
        // mapData[1][2]. This needs loadTextData(true) to have run; every other id reads mapRows.
        if(id > 0 && id <= 3 && currentScreen == 0)
        {
            return bytesToString(mapData[colCount - 1][id - 1]);
        }
        else
        {
            return getText(id);
        }
    }

    // bit 0x80 of a menu entry marks it as hidden
    private static void enterScreen(int id, int y)
    {
        // Records the screen being left and resets the selection and paging state for the new one.
        frameDelay = currentScreen;
        currentScreen = id;

        currentRow = levelLayouts[id];
        remainingCount = 0;
        colCount = y;
        pageIndex = 0;
        lineCount = 0;
        phase2 = 3;
        // Entry 4 of menu 14 is hidden whenever saveBuffer[8] is non-zero, saveBuffer[5] is not 1,
        // or a unit is active.
        if (saveBuffer[8] != 0 || saveBuffer[5] != 1 || activeIndex >= 0)
        {
            levelLayouts[14][4] |= 0x80;
        }
        else
        {
            levelLayouts[14][4] &= ~0x80;
        }
        if (id == 2)
        {
            playTrack(0, true);
        }

        // Entry 4 of menu 2 is only ever shown here, never hidden again.
        if (saveBuffer[12] != 100)
        {
            levelLayouts[2][4] &= ~0x80;
        }

        if (saveBuffer[4] != 1 && saveBuffer[6] != 0 && saveBuffer[3] != -1)
        {
            levelLayouts[2][2] &= ~0x80;
        }
        else
        {
            levelLayouts[2][2] |= 0x80;
        }

        // A non-zero header on a row with items moves the starting selection down one, so y = 0
        // becomes item 1.
        if (currentRow[0] != 0 && currentRow.length - 3 > 0)
        {
            colCount ++;
        }

        // Counts only items without the 0x80 hidden bit.
        for (int i = 1; i <= currentRow.length - 3; i ++)
        {
            if ((currentRow[i] & 0x80) == 0)
            {
                remainingCount ++;
            }
        }

        flags[3] = (remainingCount > 10);
    }

    /**
     * Returns what handleCommand returns for the pressed command key, and false when no command
     * key was pressed.
     */
    private static boolean handleNavigation()
    {
        if (remainingCount > 0)
        {
            // Moves the selection back, wrapping from item 1 to the last item and skipping hidden
            // ones. This loop ends because remainingCount > 0 guarantees at least one visible
            // item.
            if ((keysPressed & 0x202) != 0)
            {
                do
                {
                    colCount --;
                    if (colCount <= 0)
                    {
                        colCount = currentRow.length - 3;
                    }
                }
                while ((currentRow[colCount] & 0x80) != 0);
            }
            else if ((keysPressed & 0x8004) != 0)
            {
                // Forward move: a row of length 6 has items 1 to 3, so item 3 wraps to 1, and a
                // hidden item 1 moves the selection on to 2.
                do
                {
                    colCount ++;
                    if (colCount > currentRow.length - 3)
                    {
                        colCount = 1;
                    }

                }
                while ((currentRow[colCount] & 0x80) != 0);
            }
        }
        else
        {
            // Paging through text lines: 11 lines fit when flags[1] is set, otherwise 13. With 20
            // lines and 13 shown, pageIndex runs from 0 to 7, and flags[2] is set on each change.
            int maxItems = (flags[1]) ? 11 : 13;

            if (lineCount > maxItems)
            {
                if (pageIndex < lineCount - maxItems && (keysPressed & 0x8004) != 0)
                {
                    pageIndex ++;

                    flags[2] = true;
                }
                else if (pageIndex > 0 && (keysPressed & 0x202) != 0)
                {
                    pageIndex --;

                    flags[2] = true;
                }
            }
        }

        // the last two entries of a row hold the soft key commands
        if ((keysPressed & 0x20) != 0)
        {
            return handleCommand(levelTiles[currentScreen][currentRow.length - 2]);
        }
        if ((keysPressed & 0x40) != 0)
        {
            return handleCommand(levelTiles[currentScreen][currentRow.length - 1]);
        }
        if ((keysPressed & 0x1001) != 0)
        {
            return handleCommand(levelTiles[currentScreen][colCount]);
        }
        return false;
    }

    /**
     * Draws up to count labels starting at pageIndex. startX advances by 9 per drawn line, or 8
     * when flags[1] is set, and its value after the last line is returned; 20 with three lines
     * gives 47.
     */
    private static int drawMenuItems(Graphics g, int startX, int count)
    {
        int h = 1;
        if (flags[1])
        {
            h --;
        }
        for (int i = 0; i < count; i ++)
        {
            if (pageIndex + i < lineCount)
            {
                drawText(g, labels[pageIndex + i], 7, startX, (byte) 4, 4, 162);
                startX += 8 + h;
            }
        }
        return startX;
    }
}

/*
 * Holds almost all game state in static fields that the rendering, input and level code share, and
 * makes itself the current full-screen display with a thread running it. Images load lazily from
 * numbered resources, and some get a level-specific byte block copied to a fixed offset before
 * they are decoded. Scene drawing goes in order: decorations, entities, optional fallingEffects, actors
 * filtered by layer, and a layer-1 pass sorted by y that is re-sorted only every fourth call.
 * Dialog text appears word by word, with textPos as the read position and flags[18] meaning the
 * page still has text. openDialog sets up this state and the menu and status screens consume it.
 *
 * Runs one frame of gameplay. runFrame reads the key masks, advances any scripted sequence through
 * updateScript and applyScript, updates every actor in Level.actors and frees finished ones, then
 * scrolls and draws everything through paintScene. All state is static and shared with Level,
 * Actor and the rest of the class. phase and appState choose which update and draw paths run;
 * scriptIndex, scriptStep and fadeLevel track the running script and its letterbox bars.
 * finishRound writes progress into saveBuffer before storing it.
 *
 * Runs a game canvas's per-frame logic for loading, play and menu screens. Resources load across
 * many frames, one step per call keyed on a shared counter, and a progress bar reads that same
 * counter. During play, queued actors are revived into free grid slots, live actors are updated
 * and drawn clipped to their cell, and the round ends when the first actor is lost or all the
 * others are counted out. The methods share state only through static fields such as appState,
 * roundOutcome, roundEndTimer, loadStep and phase: one call sets a field, and a later call on another
 * frame acts on it.
 *
 * Drives a MIDP game from one 176x220 canvas, with nearly all of its state held in static fields.
 * Each paint call turns the keys held since the previous paint into newly pressed bits. It then
 * hands control to updateFrame, which branches on appState to splash screens, play, menus, level
 * start or loading. Loading is spread over successive frames, one step per value of loadStep, and
 * ends by switching appState to play. Text is drawn glyph by glyph from font strip images through
 * the char tables, and initLevel builds Level.actors for the two play phases.
 *
 * A MIDP canvas that runs a fixed-rate frame loop for a 176×220 screen and keeps nearly all game
 * state in static fields shared with Actor, Level and Menu. The top 187 rows are the play area and
 * the bottom 33 rows are a status panel. resetState prepares a stage and must run after phase and
 * levelIndex are set. updateView scrolls the view to follow the player or the active actor, or
 * glides it toward a target. movePlayer and constrainAim move the player or an aim cursor within
 * bounds that depend on phase. The drawing helpers clip to either the play area or the panel and
 * restore a clip that depends on phase.
 *
 * Drives a party-based turn on a canvas: a cursor actor held in player is moved by the keys, and
 * its animation frame picks which command the confirm key gives to the active member of
 * Level.actors. The slot of that active member is kept in memberIndex. Almost all state is
 * static and shared: the flags array, the key bit masks, the pendingRequests latches and the
 * lastOrderX/lastOrderY memo of the last order spot. updatePlayerState runs the per-tick input path,
 * latching requests in pendingRequests and resolving them on later ticks once the actor reports health
 * 0. selectActor must run before placeCursor, since the latter reads memberIndex to place
 * and animate the cursor.
 *
 * Keeps the whole game's state in static fields and supplies the helpers that act on it: planning
 * a stepped scroll of the view, saving and restoring an in-progress game, reading packed
 * resources, and driving menu and text screens. Every little-endian read and write helper shares
 * the one cursor dataCursor, so each caller must set it before a run of reads or writes and
 * must not interleave two runs. Persistence flows through saveBuffer: accessRecordStore fills or
 * reads the header part from offset 13, then hands off to transferState, which jumps to offset 151
 * for the game snapshot. Menu screens take a layout row in enterScreen, then handleNavigation
 * moves the selection through it and drawWrappedLines draws the paged text lines.
 *
 * Implements a menu and screen controller for a static canvas. handleCommand takes command ids,
 * keeps only their low seven bits, and acts on them: it moves between screens through enterScreen,
 * edits bytes of saveBuffer, stores them with accessRecordStore, and fills the labels array
 * through wrapText for text screens. drawMenu draws the current screen from screenTextIds, and
 * drawScrollArrows adds the paging arrows. loadHelpPage and commands 20, 21 and 24 page through a
 * space-separated index string. drawNameEntry edits a four-letter name that buildName joins for
 * the high score table seeded by initHighScores. Almost all state is shared through static fields,
 * so each call relies on currentScreen, selectedItem and returnScreen having been set by earlier
 * commands.
 *
 * Holds the game's shared static state and draws several screens on a 176x220 display: a stage
 * summary or high-score panel, a shaded spotlight around the player, and an intro screen with
 * moving sine waves. Targeting starts in updateSelection, which picks the lowest selectable actor
 * in Level.actors and passes it through canAttackUnit or tryMoveToUnit into selectAction.
 * selectAction checks acceptance, uses and a clear path from Level.findPath, then sets the
 * player's animation to the action number; applyMoveResult settles the cases that remain. High
 * scores live in the parallel recordNames, recordScores and recordLevels arrays, and
 * saveBuffer[11] holds how many are filled. Sine and cosine are read from sineTable, which must
 * be loaded before any wave is drawn.
 *
 * Drives a canvas-based game screen whose state lives entirely in static fields: a size-matching
 * puzzle, a falling-snow effect, a bonus stage of streaking lines, and music playback through the
 * Mobile Media API. In the puzzle, updateWavePuzzle steps waveAmplitude and wavePeriod toward the
 * targetAmplitude and targetPeriod on key presses, and scrambleMessage hides more of the status text the
 * farther off they are. Once the target is reached, timed reveal states follow. Music must be
 * loaded by calling prepareTracks with stage 0, then 1, then 2. After that, playTrack routes
 * tracks 0 to 4 to the primary player in slot 0 and higher tracks to prefetched WAV players in
 * slots 1 and up.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Current level object; cleanup drops it, and the image at its imageIndex, unless flags[7] is
     * set.
     */
   public static Level level = null;
    /**
     * Copied into Level.savedScrollX each frame after updateView, before the scene is painted.
     */
    /**
     * Left edge of the view in level coordinates; planScroll measures its step plan from here, and
     * transferState saves and restores it with scrollY.
     */
   public static int scrollX = 0;
   public static int scrollY = 0;
   /**
    * Shared boolean switches. flags[18] stays true while the current text page still has words to
    * reveal, and drawNextWord clears it at a page break or when the bottom limit is reached.
    */
    /**
     * Shared switches indexed by number; the static initializer allocates 28 of them, so indices 0
     * to 27 are valid.
     */
    /**
     * Shared switches read across methods; for example, showStoryText sets flags[18], drawButtons
     * sets flags[23] when it draws an edge arrow, and cleanup keeps the level and sprites while
     * flags[7] is true.
     */
  /**
   * Indexed switches shared across the class; for example, flags[7] makes loading keep the
   * existing level instead of rebuilding it, and the last loading step clears it.
   */
   /**
    * Indexed switches; here 8 marks a glide toward targetX/targetY in progress, 9, 10 and 11
    * request panel redraws, and 19 and 20 change how the view and the player constraint behave.
    */
    /**
     * Shared switches read and written by index across the class; index 16 picks the idle hint in
     * updateCursor, 14 marks a fresh turn, and 19/20 are cleared together whenever another member
     * is chosen.
     */
    /**
     * Numbered switches shared across the game; in the code shown, flags[8] marks a pending scroll
     * and flags[0] is set when no save record exists yet.
     */
    /**
     * All flags.
     */
    /**
     * Each index is a separate switch shared between screens; drawScorePanel, for example, clears
     * flags[2] once it has drawn, and flags[19] switches targeting into spotlight mode.
     */
   public static boolean[] flags = new boolean[28];
    /**
     * Starts at 1; prepareTracks sets it to the resource's entry count minus one, and it bounds
     * the track numbers and the player loops.
     */
   public static int trackCount = 1;
    /**
     * Upper bound on effect players already in the STARTED state; playTrack starts a new one only
     * while the count is at or below this.
     */
   public static byte maxActivePlayers = 3;
   public static ByteArrayInputStream[] musicData = null;
   public static int[] trackOffsets = null;
   public static Player[] players = null;
    /**
     * Standard MIME type strings for tone-sequence, WAV and MIDI audio.
     */
   public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
  /**
   * One-element counters, each incremented once per updateFrame call.
   */
    /**
     * Single-element counters that playTrack and preparePrimaryPlayer reset to 0 on each start and
     * compare against 12 and 300 to throttle restarts.
     */
   private static int[] framesSinceTrack = new int[1];
   private static int[] framesSinceStart = new int[1];
   /**
    * Per-level tables indexed by levelIndex, one entry for each of the seven levels, where zero
    * means no copy. For images 3 and 29, paletteOffset is the source offset and paletteSize gives the
    * length as 3*n+4. For example, levelIndex 2 copies 3*127+4 = 385 bytes from offset 434.
    */
    /**
     * Indexed by levelIndex in drawLines; a nonzero entry selects the second set of three line
     * colours.
     */
   public static final short[] paletteOffset = new short[]{0, 0, 434, 0, 434, 0, 434};
   public static final short[] paletteSize = new short[]{0, 0, 127, 0, 127, 0, 127};
   /**
    * Same scheme for images 10 and 30: altPaletteOffset is the source offset and altPaletteSize the
    * entry count, so levelIndex 6 copies 3*73+4 = 223 bytes from offset 272.
    */
   public static final short[] altPaletteOffset = new short[]{0, 0, 440, 0, 440, 0, 272};
   public static final short[] altPaletteSize = new short[]{0, 0, 129, 0, 129, 0, 73};
   /**
    * For image 7, image7PaletteOffset is the source offset and image7PaletteSize the entry count. Unlike the other
    * tables, this copy ignores saveBuffer[8].
    */
    /**
     * image7PaletteOffset, image7PaletteSize, levelEffects and levelPhases each hold seven entries, one per levelIndex 0 to
     * 6.
     */
   public static final short[] image7PaletteOffset = new short[]{0, 0, 0, 209, 0, 209, 209};
   public static final short[] image7PaletteSize = new short[]{0, 0, 0, 52, 0, 52, 52};
    /**
     * paintScene reads this per level: 1 draws lines, 2 draws snow, 0 draws neither.
     */
   /**
    * One entry per levelIndex; resetState calls initLines when the entry is 1.
    */
   public static final byte[] levelEffects = new byte[]{0, 1, 0, 0, 1, 2, 2};
    /**
     * finishRound copies the entry for the new level into saveBuffer[8].
     */
    /**
     * Indexed by levelIndex (0 to 6) in command 18, whose entry replaces saveBuffer[8] after the
     * old value has been kept in previousPhase.
     */
   public static final byte[] levelPhases = new byte[]{0, 0, 0, 3, 0, 0, 3};
    /**
     * Index of the last help page.
     */
   public static int lastHelpPage = 0;
    /**
     * The current help page.
     */
   public static int helpPageIndex = 0;
  /**
   * keyState is the held mask seen at the previous paint, keysHeld is changed by key events, and
   * keysPressed holds the bits that became held since the previous paint.
   */
   public static int keyState = 0;
    /**
     * Bit mask of keys pressed this frame. Bit 0x20 skips a script to its end, 0x40 and 0x100 open
     * screens, and 0x20000 toggles flags[20] in phase 0.
     */
    /**
     * The keys pressed.
     */
    // current frame key mask
   public static int keysPressed = 0;
   public static int keysHeld = 0;
  /**
   * Collects the bit of any key released while its bit was not held.
   */
   public static int keysReleased = 0;
  /**
   * keyPressed ignores every press while this is above zero.
   */
   public static int keyLockTimer = 0;
   public static boolean playerClamped = false;
   public static short loadProgress = 0;
   public static Actor buttonLeft;
   public static Actor buttonRight;
    /**
     * Indexed by actor slot; true means the slot was freed by an actor that ended in state 2 or 5,
     * so the next actor assigned to that slot may be revived.
     */
   public static boolean[] cellFree;
    /**
     * Column x positions, indexed by the column that the draw loop derives from an actor's slot.
     */
   public static short[] laneX;
    /**
     * Row y positions, read through getRowY so that the offset cell gets its shift.
     */
   public static short[] laneY;
    /**
     * Holds the row of the actor being drawn; updateGame sets it and clipColumn reads it.
     */
   private static byte cellRow = 0;
    /**
     * Holds the column, 0 to 2, of the actor being drawn, paired with cellRow.
     */
   private static byte cellColumn = 0;
    /**
     * Number of actors revived and still alive; no new actor is revived while it is 3 or more.
     */
   public static byte upCount = 0;
   public static byte lastUpCount = 0;
    /**
     * Counts actors removed in state 2 or 5; when it reaches actorCount - 1, the round is won.
     */
   public static byte deaths = 0;
   /**
    * Byte 8 holds the phase to return to after a dialog: openDialog writes it and drawDialogScreen
    * restores it. loadImage also skips the level copies when this byte is 2.
    */
    /**
     * Persistent progress bytes. finishRound acts only when byte 5 is 1, updates bytes 3, 7, 8, 9
     * and 10, and then stores the buffer through accessRecordStore.
     */
    /**
     * Settings and progress bytes; the shown code uses index 8 as the choice from startPhase,
     * index 5 to pick the end-of-level message path, and index 11 to decide on high score setup.
     */
  /**
   * Byte 8 supplies phase at the start of loading, and bytes 0 and 1 pick menuTextIds entries
   * when the menu first opens.
   */
    /**
     * Holds the entire stored record. Bytes 0 to 12 are header values read by index, the label and
     * score table start at 13, and the game snapshot starts at 151.
     */
    /**
     * Current save data.
     */
    /**
     * Shared game bytes: in this code saveBuffer[11] counts stored records (0..10), saveBuffer[10]
     * is the level saved with a new record, and saveBuffer[5] == 1 adds the score line to the
     * summary.
     */
    /**
     * playTrack treats saveBuffer[0] == 1 as a mute switch and returns without playing anything.
     */
   public static final byte[] saveBuffer = new byte[1151];
   public static InputStream resourceStream = null;
   public static byte[] spriteSetData = null;
   public static int spriteSetCount = 0;
   public static int[] spriteSetOffsets = null;
    /**
     * Should we exit?
     */
   public static boolean exitRequested;
   public static boolean loopPaused = false;
    /**
     * Set to 2, 5 or 7 by the commands. drawMenu draws nothing at 6, draws only the backdrop at 5
     * and above, and draws the full list below 5.
     */
   public static int appState = 0;
   /**
    * Chooses the behaviour of drawing, scrolling and movement; 0, 3 and 4 follow the active actor
    * with the action panel, while 1 and 2 are free-move modes.
    */
    /**
     * Compared with 4, 5 and 6 in handleCommand; 5 enables the scrambleMessage and introPhase
     * texts, and 6 makes command 28 open a dialog.
     */
   public static byte phase = 0;
   public static long playFrames = 0L;
   public static long timedFrames = 0L;
    /**
     * Saved copy of saveBuffer[8].
     */
   public static byte previousPhase = 0;
    /**
     * Step counter shared by loadNextResource and the drawLoadingBar progress bar; startPhase resets it
     * to 0 to start a new loading run.
     */
   public static short loadStep = 0;
    /**
     * Divisor for the progress bar width, so it must be non-zero whenever drawLoadingBar runs.
     */
   public static byte progressTotal = 0;
   public static Random random = new Random();
    // error term of the scroll line
   public static int scrollError = 0;
   /**
    * stepX, stepY, targetX, targetY, absDx, absDy and scrollError form the Bresenham state of the
    * view glide; updateView only consumes them, so they must be set before flags[8] is raised.
    */
    /**
     * Sign of each scroll axis, always +1 or -1 after planScroll.
     */
   public static int stepX;
   public static int stepY;
    /**
     * Grid cursor column: handleMoveKeys keeps it within 0..2 and moves player.targetIndex by 1
     * per step.
     */
   public static int targetX;
    /**
     * Grid cursor row: held within 0..2, and each step moves player.targetIndex by 3, so
     * player.targetIndex moves by targetX + 3*targetY from where it began.
     */
   public static int targetY;
    /**
     * After planScroll these hold twice the absolute distance on each axis, so the error term can be
     * updated with whole numbers.
     */
   public static int absDy = 0;
   public static int absDx = 0;
   /**
    * movePlayer steps (moveSpeed >> 2) + 1 pixels per move, so the initial 4 gives 2 pixels.
    */
   public static short moveSpeed = 4;
    /**
     * Cursor position at which the last order was given; an equal position blocks repeating the
     * same step or formation order until the cursor moves.
     */
   public static int lastOrderX = 0;
   public static int lastOrderY = 0;
    /**
     * Tells a repeated formation order apart from a single step at the same spot.
     */
    // 0=player-step, 1=formation
   public static byte lastOrderKind = -1;
    /**
     * Push offset on the dominant axis only, set by queuePush: horizontal is ±2 with vertical 0,
     * or vertical is ±1 with horizontal 0.
     */
   private static int pushOffsetX;
   private static int pushOffsetY;
    /**
     * runFrame resets entry 0 to -1 whenever it holds an actor index below actorCount.
     */
    /**
     * Holds actor index, side, x and y, in that order, as written by setPendingPosition.
     */
   public static int[] pendingPosition = new int[]{-1, -1, -1, -1};
   /**
    * Eight unit steps in screen coordinates (y grows downward), going clockwise from straight up.
    */
    /**
     * Eight unit steps indexed by facing 0 to 7, going clockwise from (0,-1). Shifting one left by
     * 4 gives a 16-pixel offset.
     */
    /**
     * Eight unit steps on a y-down screen, starting straight up and going clockwise; callers shift
     * them left by 1, 2 or 4 to get 2-, 4- or 16-pixel offsets.
     */
    // x and y step for each of the eight directions
   public static final byte[][] directionOffsets = new byte[][]{
      {0, -1},  {1, -1}, {1, 0}, {1, 1},
      {0, 1}, {-1, 1},  {-1, 0}, {-1, -1}
   };
   public static int lastCursorAnim;
   /**
    * One entry per panel slot; true means redraw it, and drawPanel clears an entry after drawing
    * that slot.
    */
   public static boolean[] dirtySlots = new boolean[3];
   public static int popupTimer = 0;
   public static int popupPhase = 0;
   public static int popupLineGap;
   /**
    * Paired with dirDY, these give eight steps going clockwise from left: straight moves use 2 on
    * one axis and diagonals use 1 on each, e.g. index 1 is (-1,-1).
    */
    /**
     * Eight offsets that trace a small closed loop: step 0 gives (-2,0) and step 2 gives (0,-2),
     * and each axis sums to zero over a full cycle, so the spotlight and player wobble without
     * drifting.
     */
   public static final short[] dirDX = new short[]{
         -2, -1, 0, 1, 2, 1, 0, -1
   };
   public static final short[] dirDY = new short[]{
         0, -1, -2, -1, 0, 1, 2, 1
   };
   public static int animFrame = 0;
   public static int spotlightWidth = 0;
   public static int spotlightHeight = 0;
   public static boolean[] actionRequests = new boolean[7];
   public static boolean[] pendingRequests = new boolean[3];
   /**
    * Cache filled by loadImage. A null slot means the image has not loaded yet or its last load
    * failed.
    */
   public static Image[] images = new Image[51];
   public static byte[] charWidths = null;
   public static byte[] charAdvances = null;
   public static byte[] charWidthsSmall = null;
   public static byte[] charIndex = null;
   public static short[] charOffsets = null;
   public static short[] charOffsetsLarge = null;
   public static short[] charOffsetsSmall = null;
   public static short scriptCount;
    /**
     * Index of the running script and its spawn point, or -1 when no script runs. While it is at
     * least 0, updateScript drives the script instead of scanning spawn points.
     */
   /**
    * While scriptIndex is 0 or more, drawPanel and the actor-following view both return early;
    * memberIndex indexes Level.actors for the current actor.
    */
    /**
     * -1 means no unit is active; enterScreen hides an entry of menu 14 whenever this is zero or
     * more.
     */
   public static short scriptIndex = -1;
    /**
     * Current step of the script, -1 before the first step. lastStep is the last step that ran
     * normally; it starts at -2 so that a skip is detected later.
     */
   public static int scriptStep = -1;
   public static int lastStep = -1;
    /**
     * Letterbox level: each bar is 7 * fadeLevel pixels high. At 16 each bar is 112 pixels, so
     * both together cover the 220-pixel screen; at 6 each bar is 42 pixels.
     */
   public static int fadeLevel = 16;
   public static int actorCount;
    /**
     * Slot in Level.actors of the member being controlled; -1 until selectActor sets it.
     */
    /**
     * Index into Level.actors of the actor that the cursor, attack and save code act on.
     */
    /**
     * Index in Level.actors of the actor whose turn it is; updateSelection and the path checks
     * read Level.actors[memberIndex], so it must be set before they run.
     */
   public static byte memberIndex = -1;
   public static int partySize = 0;
   /**
    * Sort keys (actor sprite y) for drawSortedEntities. sortValues holds the matching actor
    * indices, and partition swaps the two arrays in step so each key stays with its actor.
    */
   public static int[] sortKeys = null;
    /**
     * Indices into Level.actors in drawing order. Entries up to sortedCount are valid.
     */
   public static short[] sortValues = null;
   private static int sortCapacity = 0;
   private static int sortedCount = 0;
   /**
    * Output of partition: [0] is where the low cursor stopped and [1] where the high cursor
    * stopped, after they crossed.
    */
   private static int[] partitionBounds = new int[2];
   /**
    * Countdown for drawSortedEntities: the draw order is rebuilt when this reaches 0, then reset
    * to 3, so one sort serves four calls.
    */
    /**
     * Reset to 0 whenever an actor slot is emptied.
     */
   private static byte sortCountdown = 0;
   public static Actor hintActor;
   public static Menu rankSprite;
    /**
     * Pool of 25 effect actors. Slots 13 to 20 serve one-shot effects; an animPhase of 0 or more
     * marks a slot busy, and -1 marks it free.
     */
   public static Actor[] entities = new Actor[25];
    /**
     * Four effect actors with x positions in fallingEffectX and y positions in fallingEffectY, built by
     * initEffects and moved by updateEffects.
     */
   public static Actor[] fallingEffects = null;
   public static int[] fallingEffectX = null;
   public static int[] fallingEffectY = null;
   public static short[] formationOffsets = new short[6];
    /**
     * Each row gives the x offsets of a three-member layout, one per member; the row with the same
     * index in tileOffsets gives the y offsets, and formationCount matches the four rows.
     */
   public static byte[][] levelTiles = new byte[][]{
         {0, -8, -8},
         {0, 8, 8},
         {0, -8, 8},
         {0, 0, 0}
   };
   public static byte[][] tileOffsets = new byte[][]{
         {0, -8, 8},
         {0, -8, 8},
         {0, 0, 0},
         {0, -8, 8}
   };
   public static byte formationCount = 4;
   public static byte formationIndex = 0;
   public static Actor player;
   public static Actor panelSprite;
    /**
     * Id of the actor chosen by the last updateSelection, or -1 if none; ids are used directly as
     * indices into Level.actors.
     */
   public static int lastButton = -1;
    // current game map/stage id
   public static byte levelIndex = 0;
   public static long splashStartTime = 0L;
   public static long hiddenTime = 0L;
   public static Actor portraitActor;
   public static Actor storyActor;
   public static Actor cursor;
   public static int artAnimFrame2 = 0;
   public static int artAnimFrame3 = 0;
   public static int artAnimTicks = 0;
   public static int textPos = 0;
   public static int pageFrame = 0;
   public static int stalledReveals = 0;
    /**
     * Passed with dialogTextId to openDialog when command 28 runs while phase is 6.
     */
   public static short dialogPortrait = 0;
   public static int dialogTextId;
   public static String currentText;
   public static String currentWord;
   public static int wordX = 0;
   public static int wordY = 0;
   public static int lineStartX = 0;
   public static int storyAnimation = 0;
   public static int upperAnimFrame = 0;
   public static int lowerAnimFrame = 0;
   public static short upperAnimTimer = 0;
   public static short lowerAnimTimer = 0;
   public static int messageTextId = 0;
   public static byte pagesLeft = 0;
    /**
     * Frames left before the round closes; updateGame starts it at 3 only when it is 0, and
     * tickRoundEnd counts it down.
     */
   public static short roundEndTimer = -1;
   public static byte confirmLockTimer = -1;
    /**
     * The start time.
     */
   public static long playTimeStart;
    /**
     * Total play time in milliseconds, grown by the time since playTimeStart when a round ends.
     */
   public static long playTimeMillis;
    /**
     * finishRound copies the first five entries and roundScore into savedSlotCounts, then zeroes them all.
     */
    /**
     * Cleared by command 26 on screen 16 unless returnScreen is 4.
     */
   public static short[] slotCounts = new short[6];
    /**
     * Same length as slotCounts; a restore copies each loaded timer into both arrays.
     */
    /**
     * Six values shown on the summary screen with texts 142..147; drawScorePanel shows entry 4 with a
     * minus sign unless it is zero.
     */
   public static short[] savedSlotCounts = new short[6];
    /**
     * End-of-round score built in tickRoundEnd.
     */
   public static short roundScore;
   public static short savedRoundScore;
    /**
     * Command 15 adds a high score entry only when this is non-zero, then resets it to 0.
     */
   public static short totalScore;
	/**
	 * Counts timeouts in phase 4. The save counter in saveBuffer[10] only advances when this is 0.
	 */
   public static byte retries = 0;
   public static Random seededRandom;
   public static final int[] xBase = new int[]{65, 70, 75};
   public static final int[] yBase = new int[]{45, 50, 65};
   public static final short[] panelX = new short[]{119, 107, 131, 156};
   public static final short[] panelY = new short[]{192, 206, 206, 200};
   public static final short[] slotX = new short[]{90, 90, 114};
   public static final short[] slotY = new short[]{189, 201, 201};
   public static final short[] slotWidth = new short[]{48, 24, 24};
   public static final short[] panelMargin = new short[]{14, 6, 6, 8};
   public static final short[] slotOffsets = new short[]{3, 142, 160};
    /**
     * URL opened through platformRequest.
     */
   public static String moreGamesUrl = "";
   public static byte savedLevelIndex;
   public static byte savedPhase;
   public static byte[] cheatCode;
  /**
   * -999 means no key is currently on record as held.
   */
   private static int heldKeyCode = -999;
    /**
     * The graphics object used to draw.
     */
   public static Graphics graphics;
   /**
    * Frame length multiplier: one frame lasts frameLengthScale * 1000 / 15 ms, which is 66 ms at 1 with
    * integer division.
    */
   public int frameLengthScale = 1;
   public static int moveStep = 0;
   public static byte idleHintAnimation = 9;
   public static int scrollOffset = 0;
   /**
    * Each row lists the text ids of one menu's entries.
    */
   public static int[][] menuTextIds = new int[][]{
         {3, 4, 5, 6, 7, 8, 1, 0},
         {0, 10, 13, 54, 56},
         {0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0},
         {32, 33, 52, 53},
         {36, 57, 15},
         {37, 58, 59},
         {37, 58, 59},
         {27, 39, 40, 41, 42, 43, 44, 45, 1, 2},
         {23, 10, 13, 3, 1, 2},
         {24, 31, 30, 1, 2},
         {31, 54, 2},
         {30, 0, 2},
         {25, 0, 2},
         {38, 52, 53},
         {28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2},
         {29, 52, 53},
         {66, 52, 53},
         {96, 29, 15, 1, 0},
         {97, 54, 0},
         {63, 97, 17, 0},
         {22, 0, 2},
         {34, 52, 53},
         {35, 52, 53},
         {0, 54, 15}
   };
   /**
    * Row i goes entry by entry with row i of menuTextIds and gives each entry's item type.
    */
   public static byte[][] menuCommands = new byte[][]{
         {0, 1, 1, 1, 1, 1, 1, 0},
         {0, 12, 12, 12, 22},
         {0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0},
         {0, 26, 26, 27},
         {15, 15, 31},
         {16, 16, 17},
         {16, 16, 17},
         {0, 18, 18, 18, 18, 18, 18, 18, 18, 19},
         {0, 22, 22, 23, 12, 19},
         {0, 24, 25, 12, 19},
         {0, 0, 19},
         {0, 0, 19},
         {0, 0, 19},
         {26, 26, 27},
         {0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19},
         {26, 26, 27},
         {26, 26, 27},
         {0, 30, 31, 12, 0},
         {29, 29, 0},
         {0, 4, 4, 0},
         {0, 0, 19},
         {26, 26, 27},
         {26, 26, 27},
         {26, 26, 31}
   };
    /**
     * Layout row of the current screen: entry 0 is a header, entries 1 to length-3 are menu items
     * whose bit 0x80 hides them, and the last two slots pair with the soft key commands.
     */
    /**
     * drawMenu reads index 0 and the last two entries every time, so a row needs at least three
     * entries; the entries in between are menu items.
     */
   public static int[] screenTextIds;
    /**
     * Count of visible items found by enterScreen; zero switches handleNavigation from item
     * selection to line paging.
     */
   public static int visibleItemCount;
    /**
     * Selected item index, 1-based within screenTextIds; on screen 0 getSoftKeyText also uses it to
     * choose a text block.
     */
    /**
     * 1-based number of the highlighted menu item; commands derive zero-based indices from it as
     * selectedItem - 1.
     */
   public static int selectedItem;
   public static int currentScreen;
    /**
     * enterScreen stores the previous currentScreen here before it switches.
     */
    /**
     * Screen number that commands 17, 19 and 27 pass to enterScreen; screen 2 is opened with a
     * second argument of 1, every other screen with 0.
     */
   public static int returnScreen;
    /**
     * The blink counter.
     */
   public static int arrowFrame = 0;
    /**
     * Next free slot in labels; wrapText increments it and the loaders reset it to 0 before
     * refilling.
     */
   public static int lineCount;
    /**
     * First text line drawn by drawWrappedLines, kept between 0 and lineCount minus the visible line
     * count.
     */
    /**
     * First visible label line; drawMenu shows the previous arrow when it is above 0 and the next
     * arrow while lines remain past the visible count.
     */
   public static int lineScroll;
   /**
    * drawPopup draws the first lineCount entries as the wrapped lines of the current message.
    */
    /**
     * Wrapped text lines.
     */
   private static String[] wrappedLines = new String[150];
    /**
     * Five blocks of three text entries each, filled only by loadTextData(true) and read by
     * getSoftKeyText.
     */
    /**
     * On screen 0 the menu title comes from languageTexts[selectedItem - 1][2] instead of the text table.
     */
   private static byte[][][] languageTexts;
   private static byte[][] textTable;
    /**
     * Characters of the name being entered.
     */
   private static char[] nameLetters = new char[4];
    /**
     * The cursor position for user input.
     */
   private static int cursorPos = 0;
    /**
     * The entered name.
     */
   private static String playerName;
    /**
     * Reset to 0 by command 7 when screen 20 is entered.
     */
   public static int recordScroll = 0;
    /**
     * Ten-entry score table kept as three parallel arrays; saveBuffer[11] says how many entries
     * are in use.
     */
    /**
     * High score names.
     */
   public static String[] recordNames = new String[10];
    /**
     * High score values.
     */
   public static long[] recordScores = new long[10];
    /**
     * Parallel to recordNames and recordScores; initHighScores zeroes every entry.
     */
   public static byte[] recordLevels = new byte[10];
    /**
     * shouldMove and cursorBusy carry over between updateSelection calls; cursorBusy is refreshed
     * only while flags[14] is set.
     */
   private static boolean shouldMove = true;
   private static boolean cursorBusy = false;
    /**
     * targetCount counts actors with groupFlags bit 0 set, targetsCleared counts those that have
     * finished a turn, and roundOutcome becomes 2 when the two match.
     */
   public static byte targetCount = 0;
   public static byte targetsCleared = 0;
    /**
     * Round outcome: 2 for a win and 4 for losing actor 0; tickRoundEnd also counts down in state 8.
     */
   public static byte roundOutcome = 0;
    /**
     * Four bytes per entry, big-endian; sinScaled and cosScaled read entries 0..90, so it needs at
     * least 364 bytes.
     */
   private static byte[] sineTable;
    /**
     * The intro draws the current wave against a target wave; initWavePuzzle rolls both, and these
     * defaults hold only until it runs.
     */
    /**
     * Current puzzle size, clamped by updateWavePuzzle to 10..43 wide and 15..60 high; targetAmplitude and
     * targetPeriod hold the target size it must reach.
     */
   private static int waveAmplitude = 41;
   private static int wavePeriod = 24;
   private static int targetAmplitude = 0;
   private static int targetPeriod = 0;
  /**
   * Times the 20-second reshuffle of the phase 5 marker ranges.
   */
    /**
     * Timestamp for the 3000 ms waits between reveal states.
     */
   private static long lastTime = 0L;
    /**
     * Set by command 1 to text 191 + introTextOffset when returning to screen 8 while phase is 5.
     */
   private static String puzzleText;
    /**
     * Chooses which text commands 17 and 19 load when phase is 5 and returnScreen is 24: 0 scrambles
     * the message, 1 wraps text 178, and 2 wraps text 191 + introTextOffset.
     */
    /**
     * 0 while the player is adjusting the size, 1 for the first 3 s after a match, and 2 while the
     * follow-up text is shown.
     */
   private static byte introPhase = 0;
   private static byte introTextOffset = 0;
    /**
     * Horizontal shift of the intro waves in pixels, raised by 7 on each paintIntro call.
     */
   private static int waveShift = 0;
   private static int flashToggle = 0;
    /**
     * 128 snow particles kept in parallel arrays indexed by particle number.
     */
   private static short[] snowX = new short[128];
   private static short[] snowY = new short[128];
    // high nibble: fall speed, low nibble: 1 = point, otherwise small square
   private static byte[] snowFlags = new byte[128];
   private static boolean firstSnowDraw = true;
    /**
     * Bonus-stage lines indexed [band][column], three bands of 30 lines each, filled by
     * initLines and nulled by releaseLines.
     */
   private static int[][] streakX;
   private static int[][] streakY;
   private static int[][] streakHeight;
    /**
     * Toggles between 0 and 1 on each drawLines call, so the lines advance only on every second
     * frame.
     */
   private static short streakToggle = 0;
    /**
     * Counts up to 5, then restarts at a random value from -375 to -749, because abs(nextInt() %
     * 375) lies between 0 and 374.
     */
    /**
     * Set to a negative countdown by initLines; drawLines picks the line density from it and
     * flashes the background once it is non-negative.
     */
   private static int flashTimer = 0;
   public static byte[] lineSpeeds;
   public static int[] lineColors;
   public static int playingIndex = -1;
   public static byte[] musicFile = null;
    /**
     * True only while transferState runs placeCursor during a restore.
     */
   public static boolean restoringTurn = false;











    // read and write position in the current data buffer
    public static int dataCursor = 0;

   /**
    * Sets this canvas as the current display of CMIDlet.midlet and starts a thread that runs this
    * object's run method. Full-screen mode is switched on only after the thread has started.
    */
   public GameCanvas() {
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
      new Thread(this).start();
      this.setFullScreenMode(true);
   }

   /**
    * Cached load: the resource name is "/i" followed by index+1, so index 3 reads "/i4", and index
    * 49 reads the same resource as index 8 ("/i9"). Any exception returns with images[index] still
    * null, so a later call tries again.
    */
   public static void loadImage(int index) {
    if (images[index] != null) return;
    try {
        byte[] data = loadResource("/i" + ((index == 49 ? 8 : index) + 1));
        switch (index) {
            case 3:
            case 29:
                // System.arraycopy allows the source and target ranges in the same array to
                // overlap, and it copies as if through a temporary buffer.
                if (paletteOffset[levelIndex] != 0) {
                    // With saveBuffer[8] equal to 2, the bytes are decoded unchanged.
                    if (saveBuffer[8] == 2) break;
                    System.arraycopy(data, (int)paletteOffset[levelIndex], data, 41, 3 * paletteSize[levelIndex] + 4);
                }
                break;
            case 7:
                if (image7PaletteOffset[levelIndex] != 0) {
                    System.arraycopy(data, (int)image7PaletteOffset[levelIndex], data, 41, 3 * image7PaletteSize[levelIndex] + 4);
                }
                break;
            case 10:
            case 30:
                if (altPaletteOffset[levelIndex] != 0) {
                    if (saveBuffer[8] == 2) break;
                    System.arraycopy(data, (int)altPaletteOffset[levelIndex], data, 41, 3 * altPaletteSize[levelIndex] + 4);
                }
                break;
            case 49:
                // Index 49 gets 79 bytes from offset 128 copied to offset 41 before decoding, so
                // it differs from image 8, which decodes the same resource without this copy.
                System.arraycopy(data, 128, data, 41, 79);
        }
        images[index] = Image.createImage(data, 0, data.length);
    } catch (Exception exception) {
        return;
    }
}

   /**
    * slot must be 0..5 to fit slotCounts. amount adds to the short roundScore, which wraps on
    * overflow.
    */
   public static void addScore(short slot, short amount) {
      ++slotCounts[slot];
      roundScore += amount;
   }

   /**
    * Clears all key-state words and keysReleased together, so keys already down do not carry into the
    * next screen.
    */
   public static void resetInput() {
      keyState = 0;
      keysPressed = 0;
      keysHeld = 0;
      keysReleased = 0;
   }

   /**
    * Later draws cover earlier ones: decorations first, then entities whose state is not negative
    * (negative state is skipped), then fallingEffects 0..3 on top when includeCells is set. The fallingEffects array
    * itself may be null.
    */
   private static void drawSprites(Graphics graphics, boolean includeCells) {
      int i;
      for(i = 0; i < Level.decorCount; ++i) {
         if (Level.decorations[i] != null) {
            Level.decorations[i].draw(graphics);
         }
      }

      for(i = 0; i < 25; ++i) {
         if (entities[i] != null && entities[i].animPhase >= 0) {
            entities[i].draw(graphics);
         }
      }

      if (includeCells) {
         for(i = 0; i < 4; ++i) {
            if (fallingEffects != null && fallingEffects[i] != null) {
               fallingEffects[i].draw(graphics);
            }
         }
      }

   }

   /**
    * Draws in index order, so among actors of the same layer a higher index appears on top.
    */
   private static void drawLayer(Graphics graphics, byte layer) {
      for(int i = 0; i < actorCount; ++i) {
         if (Level.actors[i] != null && Level.actors[i].sprite.layer == layer && !Level.actors[i].hidden) {
            Level.actors[i].draw(graphics);
         }
      }

   }

   // Partitions sortKeys between low and high around its middle value, swapping sortValues alongside.
   private static void partition(int low, int high) {
      // The pivot is a value, not an index, so swaps do not move it. + binds tighter than >>,
      // giving (low+high)/2, e.g. low 0 and high 4 pick index 2. Each scan stops on an element
      // equal to the pivot, which keeps both cursors inside the range.
      int midpoint = sortKeys[low + high >> 1];

      while(true) {
         while(sortKeys[low] < midpoint) {
            ++low;
         }

         while(sortKeys[high] > midpoint) {
            --high;
         }

         // Equal elements are swapped as well, so both cursors always move and the loop ends once
         // they cross.
         if (low <= high) {
            int temp = sortKeys[low];
            sortKeys[low] = sortKeys[high];
            sortKeys[high] = temp;
            short temp2 = sortValues[low];
            sortValues[low] = sortValues[high];
            sortValues[high] = temp2;
            ++low;
            --high;
         }

         if (low > high) {
            partitionBounds[0] = low;
            partitionBounds[1] = high;
            return;
         }
      }
   }

   /**
    * Sorts sortKeys ascending over [low, high], with sortValues following. Ranges with fewer than
    * two elements return at once.
    */
   private static void quickSort(int low, int high) {
      if (low < high) {
         partition(low, high);
         // partitionBounds is one shared static array and the first recursive call overwrites it,
         // so the right-hand start must be saved first.
         int partitionPoint = partitionBounds[0];
         quickSort(low, partitionBounds[1]);
         quickSort(partitionPoint, high);
      }

   }

   /**
    * Collects actors that are present, not hidden, on layer 1 and visible, then sorts them by
    * sprite y so lower actors are drawn last and appear in front. sortKeys and sortValues need
    * room for actorCount entries. In the three calls between sorts, the cached order is drawn even
    * if actors have moved or hidden.
    */
   private static void drawSortedEntities(Graphics graphics) {
      int count = 0;
      if (sortCountdown == 0) {
         sortedCount = 0;

         for(short i = 0; i < actorCount; ++i) {
            if (Level.actors[i] != null && !Level.actors[i].hidden && Level.actors[i].sprite.layer == 1 && Level.actors[i].visible) {
               sortKeys[count] = Level.actors[i].sprite.y;
               sortValues[count++] = i;
               ++sortedCount;
            }
         }

         // With zero or one candidate, this is quickSort(0,-1) or quickSort(0,0), which does
         // nothing.
         quickSort(0, sortedCount - 1);
         sortCountdown = 3;
      } else {
         --sortCountdown;
      }

      for(int i = 0; i < sortedCount; ++i) {
         Level.actors[sortValues[i]].draw(graphics);
      }

   }

   /**
    * Always clears flags[1]. roundOutcome 4 resets anchor and blink state, enters screen 17 and
    * plays track 3. States 2 and 8 enter screen 18 with track 2. Any other state changes nothing
    * else.
    */
   private static void enterResultScreen() {
      flags[1] = false;
      switch(roundOutcome) {
      case 4:
         artAnimFrame3 = 0;
         artAnimFrame2 = 0;
         artAnimTicks = 0;
         enterScreen(17, 0);

         playTrack(3, true);
         break;
      case 2:
      case 8:
         enterScreen(18, 0);

         playTrack(2, true);
      }

   }

   /**
    * Draws a fixed backdrop: five 12-pixel bands from y 100 to 160, then a bar with lines at 159
    * and 174. One shared storyActor actor serves several animated pieces, so each piece's frame
    * and timer are kept in upperAnimFrame/upperAnimTimer or lowerAnimFrame/lowerAnimTimer between frames.
    */
   private static void drawStoryScreen(Graphics graphics) {
      storyActor.setPosition(0, 0);
      storyActor.sprite.setAnimation(3, 0);
      storyActor.draw(graphics);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(3153984);
      graphics.fillRect(0, 100, 176, 12);
      graphics.setColor(2759736);
      graphics.fillRect(0, 112, 176, 12);
      graphics.setColor(2234157);
      graphics.fillRect(0, 124, 176, 12);
      graphics.setColor(1905702);
      graphics.fillRect(0, 136, 176, 12);
      graphics.setColor(1642785);
      graphics.fillRect(0, 148, 176, 12);
      storyActor.setPosition(0, 24);
      // Only on the first frame of a page (pageFrame 0) with text pending: choose animation 1 if
      // the current level is not completed, else 2. Outside roundOutcome 4, levels 4 and 5 override
      // this with 6 and 5. The -1 check keeps the completed lookup in range.
      if (pageFrame == 0 && flags[18]) {
         if (levelIndex != -1 && !Level.completed[levelIndex]) {
            storyAnimation = 1;
         } else {
            storyAnimation = 2;
         }

         if (roundOutcome != 4) {
            if (levelIndex == 4) {
               storyAnimation = 6;
            } else if (levelIndex == 5) {
               storyAnimation = 5;
            }
         }

         storyActor.sprite.setAnimation(storyAnimation, 0);
         upperAnimFrame = 0;
         storyActor.sprite.playing = true;
      }

      // setAnimation resets the shared sprite, so the saved frame and timer are restored before
      // drawing. After update they are read back for the next frame.
      storyActor.sprite.setAnimation(storyAnimation, upperAnimFrame);
      storyActor.sprite.frameTimer = upperAnimTimer;
      storyActor.draw(graphics);
      storyActor.sprite.update();
      upperAnimFrame = storyActor.sprite.frame;
      upperAnimTimer = storyActor.sprite.frameTimer;
      storyActor.setPosition(2, 32);
      storyActor.sprite.setAnimation(4, 0);
      storyActor.draw(graphics);
      storyActor.setPosition(49, 102);
      if (pageFrame == 0 && flags[18]) {
         storyActor.sprite.setAnimation(0, 0);
         storyActor.sprite.playing = true;
         lowerAnimFrame = 0;
      }

      storyActor.sprite.setAnimation(0, lowerAnimFrame);
      storyActor.sprite.frameTimer = lowerAnimTimer;
      storyActor.draw(graphics);
      storyActor.sprite.update();
      lowerAnimFrame = storyActor.sprite.frame;
      lowerAnimTimer = storyActor.sprite.frameTimer;
      graphics.setColor(11911373);
      graphics.fillRect(0, 160, 176, 14);
      graphics.setColor(8073539);
      graphics.drawLine(0, 159, 176, 159);
      graphics.drawLine(0, 174, 176, 174);
      // The text area is cleared only at page start, and later words are drawn over the earlier
      // frame's picture, so the page builds up word by word.
      if (pageFrame == 0 && flags[18]) {
         graphics.setColor(790);
         graphics.fillRect(0, 175, 176, 46);
      }

      drawText(graphics, getText(202), 3, 163, (byte)5, Graphics.LEFT, 0);
      drawText(graphics, getText(15), 175, 210, (byte)4, Graphics.RIGHT, 0);
      drawText(graphics, getText(54), 1, 210, (byte)4, Graphics.LEFT, 0);
      if (flags[18]) {
         // pageFrame counts frames since page start, so one word appears every 10 frames.
         if (pageFrame % 10 == 0) {
            drawNextWord(graphics, currentText, 205);
         }

         ++pageFrame;
      }

      if ((keysPressed & 4129) != 0) {
         // pagesLeft counts the page breaks left. If any remain, confirm skips to the next page, and
         // pageFrame -1 becomes 0 on the next frame's increment, so the page-start steps run the
         // frame after that. With no pages left, confirm leaves through enterResultScreen.
         if (pagesLeft > 0) {
            int i = textPos;

            // Skip to just past the next page break ('\r').
            for(char cc = currentText.charAt(i); i < currentText.length() && cc != '\r'; cc = currentText.charAt(i)) {
               ++i;
            }

            // textPos now points to the first character after the '\r'.
            textPos = i + 1;
            --pagesLeft;
            pageFrame = -1;
            wordX = lineStartX;
            wordY = 177;
            flags[18] = true;
         } else {
            enterResultScreen();
         }
      } else if ((keysPressed & 64) != 0) {
         resetInput();
         enterScreen(16, 0);
         returnScreen = 24;
         flags[1] = true;
         flags[17] = true;
      }

   }

   // Draws the next word of text from textPos; '\n' moves to a new line, '\r' ends the page.
   private static void drawNextWord(Graphics graphics, String text, int limit) {
      // w builds the pixel width of one word plus a 2-pixel gap, and wordX (x) moves by it.
      // Capital letters are folded to lowercase by adding 32 before the charIndex/charWidths
      // lookup, e.g. 'A' (65) is measured as 'a' (97).
      int w = 0;

      for(int i = textPos; i < text.length(); ++i) {
         int j = i;
         int ch = text.charAt(j);

         // j is incremented after reading each character, so the word taken by substring(i, j)
         // includes its ending space, '\n' or '\r', and textPos lands just past it.
         while(ch != 32 && ch != 10 && ch != 13) {
            if ((ch = text.charAt(j)) >= 65 && ch <= 90) {
               ch += 32;
            }

            if (ch != 32 && ch != 10 && ch != 13) {
               w += charWidths[charIndex[ch]];
            }

            ++j;
            if (j >= text.length()) {
               break;
            }
         }

         // A word that ends in a '\n' not followed by a '\r' is drawn as a word; the '\n' is read
         // on its own in the next call.
         if (ch == 10 && j > i + 1 && text.charAt(j) != '\r') {
            ch = 32;
            --j;
         }

         if (ch != 10) {
            w += 2;
            currentWord = text.substring(i, j);
            textPos = j;
            // wordY is the current line's y. Once it reaches limit, the page stops without
            // drawing this word, and textPos stays on the character before it (or on the '\r'
            // that ends a full page), which the next page steps over.
            if (wordY < limit) {
               drawText(graphics, currentWord, wordX, wordY, (byte)4, Graphics.LEFT, 176);
               wordX += w;
               return;
            }

            textPos = i < j ? i - 1 : j;
            flags[18] = false;
            return;
         }

         // A '\n' directly followed by '\r' ends the page. textPos stays on the '\r', and the
         // status screen steps over it with ++textPos.
         if (text.charAt(j) == '\r') {
            currentWord = text.substring(i, j);
            drawText(graphics, currentWord, wordX, wordY, (byte)4, Graphics.LEFT, 176);
            textPos = j;
            flags[18] = false;
            return;
         }

         // A new line moves down 8 pixels and returns x to lineStartX.
         wordY += 8;
         wordX = lineStartX;
         textPos = j;
      }

   }

   /**
    * The first frame of a page draws the spotlight, black bars, HUD, the portrait (portraitActor with
    * animation dialogPortrait set by openDialog) and a footer label. Words are then revealed every 7th
    * frame. stalledReveals counts reveal calls that did not advance textPos. After two such calls
    * with text still pending, and no option key handled, the dialog closes by restoring the saved
    * phase.
    */
   private static void drawDialogScreen(Graphics graphics) {
      int i;
      if (pageFrame == 0) {
         drawSpotlight(graphics);
         graphics.setClip(0, 0, 176, 220);

         stalledReveals = 0;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 40);
         graphics.fillRect(0, 187, 176, 33);

         drawPanelBackdrop(graphics);

         portraitActor.setPosition(scrollX + 0, scrollY + 171);
         portraitActor.sprite.setAnimation(dialogPortrait, 0);
         portraitActor.draw(graphics);
         drawText(graphics, getText(60), 0, 212, (byte)4, Graphics.LEFT, 176);
      }

      if (!flags[18]) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 40);
         drawText(graphics, getText(161), 0, 16, (byte)4, Graphics.HCENTER | Graphics.VCENTER, 176);
      }

      if (pageFrame % 7 == 0 && flags[18]) {
         i = textPos;
         drawNextWord(graphics, currentText, 206);
         if (i == textPos) {
            ++stalledReveals;
         }
      }

      ++pageFrame;
      // This key mask closes at once: the phase saved by openDialog is restored, and either
      // flags[11] is set (no active target) or scriptStep jumps to Level.scriptEnd.
      if ((keysPressed & 32) != 0) {
         phase = saveBuffer[8];
         if (scriptIndex < 0) {
            flags[11] = true;
         } else {
            scriptStep = Level.scriptEnd[scriptIndex];
         }

      } else {
         // On a finished page, confirm starts the next one. ++textPos steps over the '\r' left by
         // drawNextWord, and x and y go back to 42 and 182.
         if ((keysPressed & 4097) != 0 && !flags[18]) {
            pageFrame = -1;
            wordX = 42;
            wordY = 182;
            ++textPos;
            --pagesLeft;
            flags[18] = true;
         }

         // The automatic close is checked only when handleOptionKey returns false.
         if (!handleOptionKey()) {
            if (stalledReveals >= 2 && flags[18]) {
               phase = saveBuffer[8];
               if (scriptIndex < 0) {
                  flags[11] = true;
               }

            }
         }
      }
   }

   /**
    * type 255 selects Level.defaultPortrait. Text is wrapped to width 131 and starts at x 42, y
    * 182, and lineStartX keeps 42 for each new line.
    */
   private static void openDialog(int id, short type) {
      playTrack(16, false);
      dialogTextId = id;
      dialogPortrait = type == 255 ? Level.defaultPortrait : type;
      // When a dialog opens from inside another, saveBuffer[8] keeps the first phase, so closing
      // still returns there and not to phase 6.
      if (phase != 6) {
         saveBuffer[8] = phase;
      }

      phase = 6;
      textPos = 0;
      pageFrame = 0;
      popupTimer = 0;
      popupPhase = 0;
      currentText = wrapText(graphics, getText(dialogTextId), 24, (byte)4, 131);
      currentWord = "";
      wordX = 42;
      wordY = 182;
      lineStartX = wordX;
      flags[18] = true;
   }

   /**
    * scriptIndex must be non-negative on entry, because it indexes Level.stages and Level.hasGoal.
    * flags[19] is set only when phase is 4 and flags[20] is set. All actor highlights are cleared,
    * then a move is planned toward the position of actor memberIndex.
    */
   private static void endScript() {
      Level.levelStartTime = playFrames;
      Level.currentStage = Level.stages[scriptIndex];
      Level.inProgress = false;
      if (phase == 4 && flags[20]) {
         flags[19] = true;
      }

      if (Level.hasGoal[scriptIndex]) {
         handleGoal();
      }

      // Cleared only after stages and hasGoal have been read. Setting flags[11] marks that nothing
      // is selected.
      scriptIndex = -1;
      flags[11] = true;

      for(int i = 0; i < Level.actors.length; ++i) {
         Actor e;
         if ((e = Level.actors[i]) != null) {
            e.highlighted = false;
         }
      }

      planScroll(Level.actors[memberIndex].sprite.x, Level.actors[memberIndex].sprite.y);
   }



    /**
     * Runs the active script, or starts one when an actor nears an unclaimed spawn point. A script
     * opens with the bars closing from 16 to 6, one level per call, which takes ten calls. It then
     * advances one step per call up to scriptEnd, and finally opens the bars back to 16 before
     * calling endScript.
     */
    private static void updateScript()
    {
        if(scriptIndex >= 0)
        {
            if(memberIndex == 1 && flags[19])
                flags[19] = false;
            // Jumping straight to scriptEnd leaves lastStep behind, so the fade-out branch below
            // applies every command instantly and the actors reach their final state.
            if((keysPressed & 0x20) != 0 && scriptStep < Level.scriptEnd[scriptIndex])
            {
                scriptStep = Level.scriptEnd[scriptIndex];
                resetInput();
            }
            if(scriptStep == -1 && fadeLevel > 6)
            {
                // fadeLevel is 16 only on the first fade call, so commands whose step is 1111 run
                // once, before step 0.
                if(fadeLevel == 16)
                {
                    Actor unit;
                    for(short unit2 = 0; unit2 < Level.actorGroups[scriptIndex].length; unit2++)
                    {
                        if((unit = Level.actorGroups[scriptIndex][unit2]).params[1] == 1111)
                            applyScript(unit, false);
                    }

                }
                fadeLevel--;
            } else
            if(scriptStep == Level.scriptEnd[scriptIndex])
            {
                if(fadeLevel < 16)
                {
                    fadeLevel++;
                } else
                {
                    // This is true only after a skip. In that case every command in the group is
                    // applied in instant form.
                    if(lastStep != scriptStep)
                    {
                        Actor unit;
                        for(short unit3 = 0; unit3 < Level.actorGroups[scriptIndex].length; unit3++)
                            applyScript(unit = Level.actorGroups[scriptIndex][unit3], true);

                    }
                    endScript();
                }
            } else
            {
                // Several commands can share a step; all of those whose params[1] equals the new
                // step run in this call.
                scriptStep++;
                lastStep = scriptStep;
                Actor unit4;
                for(short unit5 = 0; unit5 < Level.actorGroups[scriptIndex].length; unit5++)
                    if((unit4 = Level.actorGroups[scriptIndex][unit5]).params[1] == scriptStep)
                        applyScript(unit4, false);

            }
        } else
        if(scriptCount > 0 && playFrames > 0L)
        {
            // Each spawn point fires only once because of Level.triggered. Once one fires,
            // scriptIndex is at least 0, so later points are skipped in this pass.
            for(short unit6 = 0; unit6 < scriptCount; unit6++)
                if(!Level.triggered[unit6] && scriptIndex < 0)
                {
                    short unit7 = 0;
                    Actor unit8;
                    do
                    {
                        // Only actor slots below partySize are tested. The first actor within
                        // range is stored in Level.triggerActorIndex, which resolveSlot returns for slot
                        // 255.
                        if(unit7 >= partySize)
                            break;
                        // trigger when an actor comes within 44 pixels of the spawn point
                        if((unit8 = Level.actors[unit7]) != null && ((unit8.sprite.x - Level.spawnX[unit6]) * (unit8.sprite.x - Level.spawnX[unit6]) + (unit8.sprite.y - Level.spawnY[unit6]) * (unit8.sprite.y - Level.spawnY[unit6])) < 1936)
                        {
                            scriptIndex = unit6;
                            scriptStep = -1;
                            lastStep = -2;
                            fadeLevel = 16;
                            if(phase == 4)
                                flags[19] = false;
                            Level.triggered[unit6] = true;
                            Level.triggerActorIndex = unit7;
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
    private static void drawLetterbox(Graphics graphics)
    {
        if(scriptIndex >= 0)
        {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 220);
            // Values above 16 mirror back down, so 20 draws the same bars as 12.
            int band = 7 * (fadeLevel > 16 ? 32 - fadeLevel : fadeLevel);
            graphics.fillRect(0, 0, 176, band);
            graphics.fillRect(0, 220 - band, 176, band);
            drawPanelBackdrop(graphics);
            drawText(graphics, getText(60), 0, 212, (byte) 4, Graphics.LEFT, 176);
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
            return Level.triggerActorIndex;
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
                    unit.sprite.x = Level.pathX[scriptIndex][actor.params[9]];
                    unit.sprite.y = Level.pathY[scriptIndex][actor.params[9]];
                    int band = unit.type != 0 ? 0 : unit.subtype == 0 ? 0 : unit.subtype != 1 ? unit.subtype != 2 ? 0 : 48 : 24;
                    unit.sprite.setAnimation(0 + band, 0);
                } else
                {
                    unit.dirty = true;
                    // Example: params[8] = 3 and params[9] = 6 give 4 frames, with xs[0..3] taken
                    // from pathX[3..6]. The existing arrays are reused when they are long enough.
                    unit.pathLength = (short) ((actor.params[9] - actor.params[8]) + 1);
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
                        unit.xs[unitIndex - actor.params[8]] = Level.pathX[scriptIndex][unitIndex];
                        unit.ys[unitIndex - actor.params[8]] = Level.pathY[scriptIndex][unitIndex];
                        unitIndex++;
                    } while(true);
                    unit.pathIndex = 0;
                    unit.startWalk(unit.xs[0], unit.ys[0]);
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
                byte dir = Actor.directionTo(unit3.sprite.x - unit2.sprite.x, unit3.sprite.y - unit2.sprite.y, false);
                if(unit2.direction != dir)
                {
                    unit2.direction = dir;
                    unit2.sprite.setAnimation(unit2.direction + unit2.facingAnimBase, 0);
                }
                unit2.setAction((byte) 2);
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
                    unit.sprite.setAnimation(3, 0);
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
                sortCountdown = 0;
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
                unit.sprite.x = Level.pathX[scriptIndex][actor.params[9]];
                unit.sprite.y = Level.pathY[scriptIndex][actor.params[9]];
                int baseFrame = 0;
                if(unit.type == 0)
                    baseFrame = unit.subtype != 0 ? unit.subtype != 1 ? unit.subtype != 2 ? 0 : 48 : 24 : 0;
                // The low three bits give a facing from 0 to 7; for example, 11 gives 3. This
                // command snaps the actor in both forms.
                unit.direction = (byte) (actor.params[10] & 7);
                unit.sprite.setAnimation(baseFrame + unit.direction, 0);
                unit.setAction((byte) 0);
            }
            break;

        case 3: // '\003'
            break;

        case 4: // '\004'
            planScroll(Level.pathX[scriptIndex][actor.params[9]], Level.pathY[scriptIndex][actor.params[9]]);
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
                    entities[slot].setPosition((int) Level.pathX[scriptIndex][actor.params[9]], (int) Level.pathY[scriptIndex][actor.params[9]]);
                    entities[slot].sprite.frameTimer = Menu.frameDurations[7][0][0];
                }
            }
            break;

        case 10: // '\n'
            // A slot of 255 is passed on as -1.
            selectActor(actor.params[2] != 255 ? actor.params[2] : -1);
            placeCursor();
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
        if(Level.actors[memberIndex].subtype != 3)
            return;
        fallingEffects = new Actor[4];
        fallingEffectX = new int[4];
        fallingEffectY = new int[4];
        for(int index = 0; index < 4; index++)
            fallingEffects[index] = new Actor(8, 0, 9, 0, (byte) 27, 0, 0);

        fallingEffectX[0] = -80;
        fallingEffectY[0] = -810;
        fallingEffectX[1] = 30;
        fallingEffectY[1] = -1800;
        fallingEffectX[2] = 0;
        fallingEffectY[2] = -3100;
        fallingEffectX[3] = 58;
        fallingEffectY[3] = -4000;
        for(int index = 0; index < 4; index++)
        {
            fallingEffectX[index] += Level.actors[memberIndex].sprite.x;
            fallingEffectY[index] += Level.actors[memberIndex].sprite.y;
        }

    }

    /**
     * Each call moves every cell down one pixel. Cell 0 therefore reaches the actor's starting row
     * after 810 calls.
     */
    private static void updateEffects()
    {
        for(int index = 0; index < 4; index++)
            if(fallingEffects != null && fallingEffects[index] != null && Level.actors[memberIndex] != null)
            {
                fallingEffects[index].setPosition(fallingEffectX[index], fallingEffectY[index]);
                fallingEffectY[index]++;
            }

    }

    /**
     * On levels other than 0, the first type 7 actor passes its subtype to startPhase. Otherwise
     * the same pair of values as a phase 1 clear is set: roundEndTimer 3 and roundOutcome 2.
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
                    startPhase(actor.subtype);
                    return;
                }
            }

        }
        roundEndTimer = 3;
        roundOutcome = 2;
    }

    /**
     * Returning true makes runFrame skip the rest of the frame.
     */
    private static boolean handleOptionKey()
    {
        if((keysPressed & 0x40) != 0)
        {
            updateTimers();
            unloadLevelImages();
            enterScreen(14, 0);
            returnScreen = 24;
            return true;
        }
        return false;
    }

    private static boolean handleHelpKey()
    {
        if((keysPressed & 0x100) != 0)
        {
            resetInput();
            unloadLevelImages();
            enterScreen(10, 0);
            // The current flags[21] is saved into flags[22]. The message shown depends on phase
            // and flags[19].
            flags[22] = flags[21];
            setIndicatorVisible(false);
            flags[1] = true;
            flags[11] = true;
            returnScreen = 24;
            if(phase == 0 && !flags[19])
                loadHelpPage(0, true);
            else
            if(phase == 4 || flags[19] || phase == 2)
                loadHelpPage(1, true);
            else
            if(phase == 3)
                loadHelpPage(2, true);
            else
            if(phase == 1)
                loadHelpPage(4, true);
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
        Actor actor = Level.actors[memberIndex];
        if((keysPressed & 0x20000) != 0 && phase == 0 && actor.subtype == 1 && actor.action != 12 && scriptIndex < 0)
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
                player.setPosition(actor.sprite.x + (directionOffsets[actor.direction][0] << 4), actor.sprite.y + (directionOffsets[actor.direction][1] << 4));
                planScroll(player.sprite.x, player.sprite.y);
                flags[14] = true;
                player.sprite.setAnimation(0, 0);
            }
            resetInput();
        }
        // While roundEndTimer is positive, key presses are discarded.
        if(roundEndTimer > 0)
            resetInput();
        if(phase == 0 || phase == 3 || phase == 4)
            updateScript();
        if(handleOptionKey())
            return;
        if(handleHelpKey())
            return;
        if(phase == 1)
        {
            actionRequests[1] = false;
            handleMoveKeys();
            if(flags[21] && Level.actors[0] != null && Level.actors[0].state == 0)
            {
                Level.actors[0].state = 3;
                player.configure((byte) 0, (byte) 5, (byte) 4);
                actionRequests[1] = true;
            }
            lastUpCount = upCount;
            upCount = 0;
        }
        tickRoundEnd(graphics);
        // When appState is 3 or 4 or more, nothing is updated or drawn in this frame.
        if(appState < 4 && appState != 3)
        {
            for(int index = 0; index < actorCount; index++)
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
                if((!Level.actors[index].ready || (phase == 3 && flags[16] && Level.actors[index].type == 0 && Level.actors[index].subtype == 3)) && Level.actors[index].spriteSet != 11)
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
                if((Level.actors[index].type == 0 && Level.actors[index].subtype == 3 && phase == 3) || (Level.actors[index].type == 0 && Level.actors[index].spriteSet == 11 && !Level.actors[index].ready))
                    continue;
                Level.actors[index].release(false);
                Level.actors[index] = null;
                sortCountdown = 0;
            }

            // Once timedFrames reaches 1350 in phase 4, the run ends as a retry. roundOutcome 4
            // also makes finishRound skip its progress update.
            if(phase == 4 && timedFrames >= 1350L && roundOutcome != 2 && roundOutcome != 4)
            {
                roundOutcome = 4;
                roundEndTimer = 3;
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

                for(int index = 0; index < actorCount; index++)
                    if(pendingPosition[0] == index)
                        pendingPosition[0] = -1;

                // Buttons 1 to 6 are switched off every frame in phase 0; button 0 is left as it
                // is.
                for(int index = 1; index < 7; index++)
                    actionRequests[index] = false;

                if(scriptIndex < 0 && Actor.spawnCooldown > 0)
                    Actor.spawnCooldown--;
            }
            if(phase == 4)
                actionRequests[2] = false;
            if(phase == 0 || phase == 4)
            {
                if(scriptIndex < 0)
                    updateLevelState();
            } else
            if(phase == 1 && deaths == 30 && roundEndTimer == 0)
            {
                roundOutcome = 2;
                roundEndTimer = 3;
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
                    entities[index].sprite.updateCount = 0;
                    entities[index].animPhase = -1;
                }
                if(entities[index].animPhase >= 0)
                {
                    Actor actor;
                    // Subtype 7 sprites move 88 left and 110 up while in phase 0, then drift 22
                    // right and 27 down on each update.
                    if((actor = entities[index]).subtype == 7)
                        if(actor.sprite.updateCount == 0)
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
        if((phase == 3 && partySize == 1) || phase == 1)
        {
            player.targetIndex = -1;
            // The last visible actor in sort order becomes player.targetIndex. The target stays -1 if
            // no actor is visible.
            for(int index = sortedCount - 1; index >= 0; index--)
                if(Level.actors[sortValues[index]].isAimedAt())
                {
                    player.targetIndex = sortValues[index];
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
                if(Level.actors[Level.drawOrder[index]] != null && (Level.actors[Level.drawOrder[index]].sprite.animation < 83 || Level.actors[Level.drawOrder[index]].sprite.animation > 88))
                    Level.actors[Level.drawOrder[index]].drawActor(graphics);

        }
        if(levelEffects[levelIndex] == 1)
        {
            if(flashTimer < 5)
                flashTimer++;
            else
                flashTimer = -(375 + Math.abs(random.nextInt() % 375));
            drawLines(graphics, false);
        } else
        if(levelEffects[levelIndex] == 2)
            drawSnow(graphics);
        if(phase == 0 || phase == 3 || phase == 4)
            drawLetterbox(graphics);
        if(phase == 0 || phase == 4)
        {
            if(flags[19])
                clearTarget();
            if(scriptIndex < 0 && !flags[19])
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
        if(phase == 6 && scriptIndex >= 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 7 * fadeLevel);
        }
        drawPanel(graphics);
    }

    /**
     * Unless roundOutcome is 4, the turn's totals are backed up and zeroed, and progress is saved
     * when saveBuffer[5] is 1. Example: finishing level 6 moves levelIndex to 7, which is then
     * changed to -1, sets saveBuffer[7] to 7 and phase to 0. A finish sets appState to 4, which
     * stops runFrame's updates.
     */
    private static void finishRound(boolean finish)
    {
        if(roundOutcome != 4)
        {
            savedSlotCounts[5] = roundScore;
            for(int index = 0; index < 5; index++)
                savedSlotCounts[index] = slotCounts[index];

            roundScore = 0;
            for(int index = 0; index < slotCounts.length; index++)
                slotCounts[index] = 0;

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
                    saveBuffer[8] = levelPhases[levelIndex];
                }
                // This counter grows by at most one per call.
                if(levelIndex > saveBuffer[9] - 1)
                    saveBuffer[9]++;
                saveBuffer[3] = levelIndex;
            }
            if(saveBuffer[5] == 1)
            {
                totalScore += savedSlotCounts[5];
                // flags[15] is set only for a clear without retries, and never when the new level
                // is 1.
                if(roundOutcome == 2 && retries == 0)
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
            appState = 4;
        } else
        {
            enterResultScreen();
        }
    }


    /**
     * Sets the starting values: 28 flags, 7 enabled-button entries, 3 held-button entries,
     * moveSpeed 4, and phase 0.
     */
    static 
    {
        scrollX = 0;
        scrollY = 0;
        flags = new boolean[28];
        trackCount = 1;
        trackOffsets = null;
        framesSinceTrack = new int[1];
        framesSinceStart = new int[1];
        lastHelpPage = 0;
        keysPressed = 0;
        keysHeld = 0;
        playerClamped = false;
        cellRow = 0;
        upCount = 0;
        lastUpCount = 0;
        deaths = 0;
        resourceStream = null;
        spriteSetOffsets = null;
        appState = 0;
        phase = 0;
        playFrames = 0L;
        timedFrames = 0L;
        previousPhase = 0;
        progressTotal = 0;
        random = new Random();
        scrollError = 0;
        moveSpeed = 4;
        animFrame = 0;
        spotlightHeight = 0;
        actionRequests = new boolean[7];
        pendingRequests = new boolean[3];
        sortValues = null;
        sortedCount = 0;
        formationIndex = 0;
        levelIndex = 0;
        artAnimTicks = 0;
        returnScreen = 0;
        flashTimer = 0;
    }


    /**
     * Each call takes one frame off roundEndTimer while a round is ending. When it reaches zero, any
     * outcome except 4 adds the time bonus, each surviving actor's score plus 100, and 500 more
     * for a win. It then either shows the level text or leaves the level at once.
     */
    private static void tickRoundEnd(Graphics g) {
        switch (roundOutcome) {
            case 2:
            case 4:
            case 8:
                roundEndTimer--;
                if (roundEndTimer == 0) {
                    if (roundOutcome != 4) {
                        // playTimeStart must hold when timing last resumed, or this total is off.
                        playTimeMillis += System.currentTimeMillis() - playTimeStart;
                        // time bonus for finishing within 600 seconds
                        int remaining;
                        // With 450 seconds elapsed, remaining is 150 and roundScore grows by 150; at
                        // 600 seconds or more nothing is added.
                        if ((remaining = 600 - (int) (playTimeMillis / 1000L)) > 0) {
                            roundScore += remaining;
                        }
                        // Actor 0 counts too, so a survivor in that slot adds its score plus 100
                        // like any other.
                        for (int i = 0; i < partySize; i++) {
                            if (Level.actors[i] != null) {
                                roundScore += Level.actors[i].score + 100;
                            }
                        }
                        if (roundOutcome == 2) {
                            roundScore += 500;
                        }
                    }
                    // Only levels below 6, with saveBuffer[5] equal to 1, get the text screen;
                    // showStoryText then leaves the level itself, so this branch returns without a
                    // second leaveLevel.
                    if (levelIndex < 6 && saveBuffer[5] == 1) {
                        showStoryText(g, false);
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
     * with no minus one. Ids of 204 and above leave the currentText empty. The method resets the
     * scroll and text counters, and the fresh path also leaves the level and reloads the intro
     * images.
     */
    private static void showStoryText(Graphics g, boolean keepText) {
        if (!keepText) {
            messageTextId = 179 + 2 * levelIndex + (roundOutcome != 4 ? 0 : 1) - (levelIndex == 0 ? 0 : 1);
        }
        textPos = 0;
        pageFrame = 0;
        pagesLeft = 0;
        flags[18] = true;
        if (messageTextId >= 204) {
            currentText = "";
        } else {
            currentText = wrapText(g, getText(messageTextId), 36, (byte) 4, 172);
        }
        currentWord = "";
        wordX = 2;
        wordY = 177;
        lineStartX = wordX;
        scrollY = 0;
        scrollX = 0;
        // Text position and counters must be set before prepareMessage runs.
        prepareMessage();
        if (!keepText) {
            // Leaving happens after the message is built, so the text survives the level teardown.
            leaveLevel(true);
            loadMenuImages();
        }
    }

    /**
     * Maps a button index to the next screen step. Most buttons set appState to 5 or 7 and store a
     * choice byte in saveBuffer[8]; button 3 restarts through initWavePuzzle instead. frame goes back to
     * 0 so the following load run and its progress bar start from the beginning.
     */
    public static void startPhase(int button) {
        loadStep = 0;
        flags[11] = true;
        if (button == 2) {
            appState = 5;
            saveBuffer[8] = 3;
        } else if (button == 4) {
            // Button 4 acts only when no end countdown is running; on level 0 it starts the win
            // countdown instead of changing screens.
            if (roundEndTimer == 0) {
                if (levelIndex == 0) {
                    roundEndTimer = 3;
                    roundOutcome = 2;
                    return;
                }
                appState = 5;
                saveBuffer[8] = 0;
            }
        } else if (button == 0) {
            appState = 7;
            saveBuffer[8] = 1;
        } else if (button == 1) {
            appState = 7;
            saveBuffer[8] = 2;
            flags[4] = true;
        } else if (button == 6) {
            appState = 5;
            saveBuffer[8] = 4;
        } else if (button == 3) {
            initWavePuzzle();
        }
    }

    /**
     * Runs one play frame unless the option or start key took the frame. It checks for the round's
     * end, ticks the end timer, revives at most one queued actor, updates the actors and removes
     * finished ones, and then draws. The layers are drawn in order: back layer, clipped actors,
     * front layer, player and status.
     */
    private static void updateGame(Graphics g) {
        if (!handleOptionKey() && !handleHelpKey()) {
            actionRequests[1] = false;
            handleMoveKeys();
            // Losing actor 0 takes priority over the win test and adds a retry; roundEndTimer must be
            // 0 so that later frames do not restart a countdown that is already running.
            if (Level.actors != null && (deaths == actorCount - 1 || Level.actors[0] == null)) {
                if (roundEndTimer == 0) {
                    if (Level.actors[0] == null) {
                        roundOutcome = 4;
                        retries = (byte) (retries + 1);
                    } else {
                        roundOutcome = 2;
                    }
                    roundEndTimer = 3;
                }
            }
            tickRoundEnd(g);
            // Only the first actor whose slot is marked gets revived; setting i to actorCount ends
            // the loop, so at most one revival happens per frame.
            if (upCount < 3 && Level.actors != null) {
                for (int i = 1; i < actorCount; i++) {
                    if (Level.actors[i] == null) {
                        continue;
                    }
                    if (cellFree[Level.actors[i].slot]) {
                        cellFree[Level.actors[i].slot] = false;
                        // A revived actor gets 80 life and waits 15 frames before its first
                        // update.
                        Level.actors[i].hp = 80;
                        Level.actors[i].delay = 15;
                        Level.actors[i].visible = true;
                        upCount = (byte) (upCount + 1);
                        i = actorCount;
                    }
                }
            }

            // An appState of 4 or more means a screen change is pending, so the world is neither
            // updated nor drawn this frame.
            if (appState >= 4) {
                return;
            }
            if (Level.actors == null) {
                Level.refresh();
                Level.drawTiles(g, true);
                Level.drawTiles(g, false);
                return;
            }
            for (int i = 0; i < actorCount; i++) {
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
                    if (Level.actors[i].visible || i == 0) {
                        if (canUpdate) {
                            // An actor is removed only once it is finished and its delay is used
                            // up; until then, update keeps running.
                            if (!Level.actors[i].finished || Level.actors[i].delay != 0) {
                                Level.actors[i].update();
                            } else {
                                if (Level.actors[i].state == 2
                                        || Level.actors[i].state == 5) {
                                    upCount = (byte) (upCount - 1);
                                    deaths++;
                                    cellFree[Level.actors[i].slot] = true;
                                }
                                Level.actors[i].release(false);
                                Level.actors[i] = null;
                            }
                        }
                    }
                }
            }
            Level.refresh();

            Level.drawTiles(g, true);
            for (int i = 1; i < actorCount; i++) {
                if (Level.actors[i] != null && Level.actors[i].visible) {
                    // split the slot into row and column of a three-wide grid
                    cellRow = (byte) 0;
                    // Slot 7 gives cellColumn 1 and cellRow 2, the one cell that getRowY and clipColumn
                    // lower and lengthen.
                    cellColumn = (byte) Level.actors[i].slot;
                    while (cellColumn >= 3) {
                        cellColumn = (byte) (cellColumn - 3);
                        cellRow = (byte) (cellRow + 1);
                    }
                    // Actors drawn high (animation y below 83) and not waiting in state 5 use the
                    // wide clip, and only while unfinished; the rest use the narrow clip, even
                    // when finished.
                    if (Level.actors[i].sprite.y < 83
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
            Level.drawTiles(g, false);
            // The clip goes back to the play area above the status strip before the player and
            // status are drawn.
            g.setClip(0, 0, 176, 187);

            player.draw(g);
            drawStatus(g);
        }
    }

    /**
     * Clears a black rectangle over the current actor's cell and clips drawing to it. The
     * rectangle is centred on laneX[cellColumn] and is 24 wide, or 12 when narrow. It starts 24 above the
     * row's y and is 24 tall, or 36 for column 1 row 2. Depends on cellColumn and cellRow being set just
     * before the call.
     */
    private static void clipColumn(Graphics g, boolean narrow) {
        int top;
        g.setClip(0, 0, 176, 187);
        g.setColor(0);
        int height = 24;

        if (cellColumn == 1 && cellRow == 2) {
            height += 12;
        }

        // A cell running past y 187 is cut short; a top of 170 with height 24 would end at 194, so
        // the height becomes 17.
        if ((top = getRowY((short) cellColumn, (short) cellRow) - 24) + height > 187) {
            height = 187 - top;
        }

        if (narrow) {
            g.fillRect(laneX[cellColumn] - 6, getRowY((short) cellColumn, (short) cellRow) - 24, 12, height);
            g.setClip(laneX[cellColumn] - 6, getRowY((short) cellColumn, (short) cellRow) - 24, 12, height);
        } else {
            g.fillRect(laneX[cellColumn] - 12, getRowY((short) cellColumn, (short) cellRow) - 24, 24, height);
            g.setClip(laneX[cellColumn] - 12, getRowY((short) cellColumn, (short) cellRow) - 24, 12 << 1, height);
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
        buttonLeft.sprite.setAnimation(0, 0);
        buttonLeft.draw(g);
        buttonLeft.setPosition(scrollX, 136);
        buttonLeft.sprite.setAnimation(0, 1);
        buttonLeft.draw(g);

        g.setClip(0, 0, 176, 220);
        buttonLeft.setPosition(scrollX, 0);
        buttonLeft.sprite.setAnimation(0, 2);
        buttonLeft.draw(g);
        buttonLeft.setPosition(scrollX, 136);
        buttonLeft.sprite.setAnimation(0, 3);
        buttonLeft.draw(g);

        flags[23] = false;

        if (scrollX < 30) {
            buttonLeft.setPosition(0, 0);
            buttonLeft.sprite.setAnimation(1, 0);
            buttonLeft.draw(g);
            flags[23] = true;
        } else if (scrollX > Level.maxScrollX - 30) {
            buttonLeft.setPosition(Level.maxScrollX, 0);
            buttonLeft.sprite.setAnimation(2, 0);
            buttonLeft.draw(g);
            flags[23] = true;
        }
        buttonRight.setPosition(scrollX + 44 + 88, 136);
        buttonRight.draw(g);
        buttonRight.sprite.update();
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
     * Runs one loading step per call, chosen by loadStep, then increments loadStep, so loading spreads
     * over many frames. The order matters: steps 7 and 11 build offsets from the tables read in
     * steps 5 and 6. Calls after step 15 do nothing but still advance loadStep.
     */
    private static void loadNextResource() {
        switch (loadStep) {
            case 0:
                loadGmgResource();
                playerName = "AAAA";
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
                rankSprite = new Menu(0);
                rankSprite.useSet(27);
                rankSprite.delay = 50;
                loadImage(50);
                rankSprite.visible = true;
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
                charOffsets = new short[charWidths.length];
                int i = 1;
                while (i < charWidths.length) {
                    charOffsets[i] = (short) (charOffsets[i - 1] + charWidths[i - 1]);
                    i++;
                }

                charOffsetsSmall = new short[charWidthsSmall.length];
                int j = 1;
                while (j < charWidthsSmall.length) {
                    charOffsetsSmall[j] = (short) (charOffsetsSmall[j - 1] + charWidthsSmall[j - 1]);
                    j++;
                }
                break;
            case 8:
            case 9:
            case 10:
                // Steps 8 to 10 prepare tracks 0, 1 and 2 in turn.
                prepareTracks(loadStep - 8);
                break;

            case 11:
                // Same running sum over charAdvances, so the offsets here match those tables.
                charOffsetsLarge = new short[charAdvances.length];
                int k = 1;
                while (k < charAdvances.length) {
                    charOffsetsLarge[k] = (short) (charOffsetsLarge[k - 1] + charAdvances[k - 1]);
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
        loadStep++;
    }

    /**
     * Runs one step of a level load. Steps 0 to 5 do fixed setup; steps 2 and 5 save and then
     * restore levelIndex and phase around the load. Every step from 6 upward builds part step - 6
     * of the level's decorations, so the caller decides how many parts there are.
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
                savedLevelIndex = levelIndex;
                savedPhase = phase;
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
                levelIndex = savedLevelIndex;
                phase = savedPhase;
                Level.previewMode = false;
                scrollY = 0;
                scrollX = 0;
                savedPhase = 0;
                break;
            default:
                level.spawn(level.decorTotal, step - 6);
                break;
        }
    }

    /**
     * Requests garbage collection, then sleeps; an interrupted sleep is ignored and the method
     * returns early.
     */
    private static void sleepFor(int millis) {
        System.gc();
        try {
            Thread.sleep((long) millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the loading screen: an optional backdrop, a black panel whose size depends on
     * returnScreen, currentScreen and phase, and then a red progress bar. The bar is frame times its
     * inner width divided by progressTotal. With x 4 the width is 168, so loadStep 8 of 16 fills 84
     * pixels. frame grows by one on each call.
     */
    private static void drawLoadingBar(Graphics g) {
        if (flags[6]) {
            fillScreen(g, 9856150);
            g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        int y = 199;
        int x = 4;
        g.setColor(0);
        if (returnScreen == 5 && currentScreen != 17) {
            // When the smaller box is drawn, the bar moves up to y 151 and is inset 14 more on
            // each side.
            if (saveBuffer[5] != 1 && (phase == 5 || savedPhase == 5)) {
                g.fillRect(14, 143, 148, 24);
                y = 151;
                x += 14;
            } else {
                g.fillRect(0, 175, 176, 46);
            }
        } else if (currentScreen == 18) {
            if (phase == 7 && returnScreen != 16) {
                g.fillRect(0, 175, 176, 45);
            } else if (returnScreen == 16) {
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
        // A progressTotal of 0 makes this division throw.
        g.fillRect(x, y, (loadStep * (176 - (x << 1))) / progressTotal, 8);
        loadStep++;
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
                    panelSprite = new Actor(10, 200, 12, 0, (byte) 24, 0, 0);
                    return;
                } else if (phase == 3) {
                    panelSprite = new Actor(10, 200, 24, 0, (byte) 9, 0, 0);
                    // Variant 2 marks the current level as completed.
                    panelSprite.variant = Level.completed[levelIndex] ? 2 : 0;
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
                portraitActor = new Actor(11, 0, 13, 0, (byte) 39, 0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Releases every actor reference and nulls it so the objects can be collected. When fallingEffects
     * exists, it is expected to hold four non-null entries.
     */
    private static void releaseSprites() {
        for (int i = 0; i < 25; i++) {
            if (entities[i] != null) {
                entities[i].release(true);
                entities[i] = null;
            }
        }
        if (fallingEffects != null) {
            for (int i = 0; i < 4; i++) {
                fallingEffects[i].release(true);
                fallingEffects[i] = null;
            }
            fallingEffects = null;
            fallingEffectX = null;
            fallingEffectY = null;
        }
        if (player != null) {
            player.release(true);
            player = null;
        }
        if (panelSprite != null) {
            panelSprite.release(true);
            panelSprite = null;
        }
        if (portraitActor != null) {
            portraitActor.release(true);
            portraitActor = null;
        }
    }

    /**
     * Phase 3 uses its own image set; other phases load images 24 and 31 and keep image 31's width
     * and height in spotlightWidth and spotlightHeight.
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
        spotlightWidth = images[31].getWidth();
        spotlightHeight = images[31].getHeight();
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
        if (!keepLevel && level != null && player != null && player.sprite != null) {
            accessRecordStore(true, false);
        }
        clearCaches();

        for (int i = 0; i < spriteSetCount; i++) {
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
            sortKeys = null;
            sortValues = null;
        }

        releaseButtons();
        images[31] = null;
        finishRelease();
    }

    /**
     * Images 2, 22 and 21 are reloaded whenever drawBackdrop finds image 2 missing.
     */
    private static void loadMenuImages() {
        loadImage(2);
        loadImage(22);
        loadImage(21);
    }

    /**
     * Draws per-screen art only when appState is 3. Screen 17 draws cursor frames: tracks 2 and 3
     * resume from the frames saved in artAnimFrame2 and artAnimFrame3, and both restart when artAnimTicks is 0.
     * Once track 2 wraps back to frame 0, artAnimTicks resets so the two stay in step. The grid is
     * built lazily before drawLines.
     */
    private static void drawScreenArt(Graphics g) {
        if (appState == 3 && (currentScreen == 5 || currentScreen == 6 || currentScreen == 18)) {
            g.drawImage(images[37], 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (currentScreen == 19 && appState == 3) {
            g.drawImage(images[44], 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (currentScreen == 17 && appState == 3) {
            g.setClip(0, 0, 176, 220);
            cursor.setPosition(scrollX, scrollY);
            cursor.sprite.setAnimation(0, 0);
            cursor.draw(g);
            cursor.setPosition(scrollX, scrollY + Menu.frameHeight[31][0]);
            cursor.sprite.setAnimation(1, 0);
            cursor.draw(g);
            cursor.setPosition(scrollX, scrollY);
            if (artAnimTicks == 0) {
                cursor.sprite.setAnimation(2, 0);
                cursor.sprite.playing = true;
                artAnimFrame2 = 0;
            }
            cursor.sprite.setAnimation(2, artAnimFrame2);
            cursor.draw(g);
            cursor.sprite.update();
            artAnimFrame2 = cursor.sprite.frame;
            // This part is placed at x 0, not at the scroll position.
            cursor.setPosition(0, (int) Menu.frameHeight[31][2]);
            if (artAnimTicks == 0) {
                cursor.sprite.setAnimation(3, 0);
                cursor.sprite.playing = true;
                artAnimFrame3 = 0;
            }
            cursor.sprite.setAnimation(3, artAnimFrame3);
            cursor.draw(g);
            cursor.sprite.update();
            artAnimFrame3 = cursor.sprite.frame;
            artAnimTicks++;
            if (artAnimFrame2 == 0) {
                artAnimTicks = 0;
            }
            if (streakX == null) {
                initLines();
            }
            drawLines(g, true);
        }
    }

    /**
     * Clears the screen and draws the screen art. The default grid and image 2 are drawn only when
     * no art screen has already covered the view, meaning appState 3 on screens 5, 6, 17, 18 or
     * 19.
     */
    private static void drawBackdrop(Graphics g) {
        fillScreen(g, 9856150);
        drawScreenArt(g);
        if (images[2] == null) {
            loadMenuImages();
        }
        if (appState != 3 || (currentScreen != 5 && currentScreen != 6 && currentScreen != 18 && currentScreen != 19 && currentScreen != 17)) {
            g.setClip(0, 0, 176, 220);
            drawGrid(g, 0, 0, 176, 220);
            g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

  // Runs one step of level loading per frame, selected by loadStep.
  private static void updateLoading(Graphics g)
  {
    // loadStep is advanced only by the drawLoadingBar call at the end (one step per call); step 23 calls it first, then resets loadStep;
    // value 22, and any value past 23, only redraws the HUD.
    switch (loadStep)
    {
    case 0:
      popupPhase = 0;
      resetView();
      phase = saveBuffer[8];
      if ((phase == 3) || (phase == 0) || (phase == 4))
        prepareMenu();
      if ((flags[4]) || (appState == 7))
      {
        cleanup(true);
        flags[4] = false;
      }
      clearMessages();
      sleepFor(300);
      progressTotal = 23;
      loadImage(2);
      fillScreen(g, 9856150);
      g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
      break;
    case 1:
      // Resources are reloaded for a reload (appState 7) or when flags[7] is clear; otherwise the
      // previous ones are kept.
      if ((!flags[7]) || (appState == 7))
      {
        if ((!flags[7]) && (appState == 5))
        {
          // Only one of images 3 and 29 is dropped, chosen by whether the current level is
          // unlocked.
          if (Level.unlocked[levelIndex])
            images[3] = null;
          else
            images[29] = null;
        }
        if (spriteSetData == null)
          loadBinaryData();
        if (storyActor == null)
          storyActor = new Actor(11, 0, 14, 0, (byte)40, 0, 0);
      }
      sleepFor(300);
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
      // Steps 2 to 8 become level sub-steps 0 to 6.
      loadScene(loadStep - 2);
      break;
    case 9:
      if (!flags[7])
      {
        level = null;
        level = new Level();
        level.load();
      }
      Level.running = false;
      break;
    case 10:
      if (appState == 7)
      {
        level.reset();
        initLevel();
      }
      else
      {
        Level.update();
      }
      break;
    case 11:
      if (appState == 5)
        level.reset();
      if (!flags[7])
      {
        sortCapacity = 0;
        sortedCount = 0;
        sortKeys = null;
        sortValues = null;
        // Counts actors of kind 1 among the first actorCount slots, so sortKeys and sortValues
        // get exactly one entry per such actor; sortCapacity serves as that count.
        for (int i = 0; i < actorCount; i++)
          if ((Level.actors[i] != null) && (Level.actors[i].sprite.layer == 1))
            sortCapacity += 1;
        sortKeys = new int[sortCapacity];
        sortValues = new short[sortCapacity];
        initEffects();
      }
      if (appState == 5)
      {
        refreshPlayer();
        // When the active actor has no move delay, or in phase 4, the view jumps straight to its
        // target instead of scrolling there.
        if ((Level.actors[memberIndex].moveDelay == 0) || (phase == 4))
        {
          scrollX = targetX;
          scrollY = targetY;
        }
      }
      break;
    case 12:
      if ((!flags[7]) && (appState == 5))
        Level.finish();
      break;
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
      if (!flags[7])
        level.spawn(level.decorTotal, loadStep - 13);
      break;
    case 23:
      drawLoadingBar(g);
      // With flags[7] set, savedRoundScore is copied into roundScore and savedSlotCounts into slotCounts;
      // otherwise the copies run the other way.
      if (flags[7])
      {
        roundScore = savedRoundScore;
        for (int j = 0; j < slotCounts.length; j++)
          slotCounts[j] = savedSlotCounts[j];
      }
      else
      {
        savedRoundScore = roundScore;
        for (int j = 0; j < slotCounts.length; j++)
          savedSlotCounts[j] = slotCounts[j];
      }
      flags[7] = false;
      // loadStep returns to 0 so the next frame-driven sequence starts from its first step.
      loadStep = 0;
      targetsCleared = 0;
      targetCount = 0;
      roundOutcome = 0;
      for (int j = 0; j < Level.actors.length; j++)
        countTargetUnit(Level.actors[j]);
      resetInput();
      if (appState == 5)
      {
        if (!flags[7])
          releaseBinaryData();
        finishLoading();
        if (flags[5])
        {
          accessRecordStore(false, true);
          flags[5] = false;
          // After the record-store access, the target is set to the current scroll so the view
          // does not pan.
          targetX = scrollX;
          targetY = scrollY;
        }
      }
      flags[24] = false;
      flags[11] = true;
      // appState 2 hands the following frames to play; this step returns before the trailing
      // drawLoadingBar.
      appState = 2;
      playFrames = 0L;
      timedFrames = 0L;
      clearMessages();
      playTimeStart = System.currentTimeMillis();
      return;
    default:
      break;
    }
    drawLoadingBar(g);
  }

  private static void updateFrame(Graphics g)
  {
    // Input is cleared every frame except in play, menu and level start, so presses made during
    // splash or loading are dropped.
    if ((appState != 3) && (appState != 2) && (appState != 4))
      resetInput();
    framesSinceStart[0] += 1;
    framesSinceTrack[0] += 1;
    switch (appState)
    {
    case 0:
    case 1:
    {
      // splash screens, each shown for two seconds
      int i = appState;
      // Splash 0 loads its image on first entry and starts the two-second timer.
      if ((i == 0) && (images[0] == null))
      {
        splashStartTime = System.currentTimeMillis();
        loadImage(i);
        hiddenTime = 0L;
      }
      fillScreen(g, 16777215);
      // Centres the image on the 176x220 screen; the shift applies to the difference, so a
      // 100-pixel-wide image gets x = (176 - 100) >> 1 = 38.
      drawImageClipped(g, (byte)i, 0, 0, images[i].getWidth(), images[i].getHeight(),
          176 - images[i].getWidth() >> 1, 220 - images[i].getHeight() >> 1, 0, false);
      // Background loading advances only while loadStep is at most 31.
      if (loadStep - 17 <= 14)
        loadNextResource();
      // hiddenTime holds the time spent hidden (see showNotify), so a pause does not count toward
      // the two seconds.
      if (System.currentTimeMillis() - splashStartTime - hiddenTime >= 2000L)
      {
        if (appState == 0)
        {
          try
          {
            images[1] = Image.createImage("/d.png");
          }
          catch (Exception localException)
          {
          }
          appState += 1;
        }
        else if ((appState == 1) && (loadStep > 31))
        {
          // The second splash also waits until loadStep passes 31, which means its background steps
          // have finished before the menu opens.
          loadImage(i + 1);
          if (i + 1 == 2)
            prepareMenu();
          appState += 1;
          sineTable = loadResource("/sin");
          images[0] = null;
          images[1] = null;
          // Overrides the increment above, so the splash leads straight into the menu state.
          appState = 3;
          if (flags[0])
          {
            enterScreen(0, 0);
          }
          else
          {
            enterScreen(1, 1);
            // These menuTextIds entries depend on whether saveBuffer[0] and saveBuffer[1] are
            // zero.
            menuTextIds[1][1] = saveBuffer[0] == 0 ? 10 : 11;
            menuTextIds[1][2] = saveBuffer[1] == 0 ? 13 : 14;
          }
        }
        splashStartTime = System.currentTimeMillis();
        hiddenTime = 0L;
        return;
      }
      break;
    }
    case 2:
      switch (phase)
      {
      case 0:
      case 1:
      case 3:
      case 4:
        runFrame(g);
        break;
      case 2:
        updateGame(g);
        break;
      case 5:
        paintIntro(g);
        drawWave(g, wavePeriod, waveAmplitude, 0);
        drawWave(g, targetPeriod, targetAmplitude, 1);
        g.setClip(0, 0, 176, 220);
        updateWavePuzzle(g);
        // Every 20 seconds the second marker gets new random ranges: targetPeriod from 30 to 47 and
        // targetAmplitude from 20 to 32.
        if (System.currentTimeMillis() - lastTime > 20000L)
        {
          lastTime = System.currentTimeMillis();
          targetPeriod = Math.abs(seededRandom.nextInt()) % 18 + 30;
          targetAmplitude = Math.abs(seededRandom.nextInt()) % 13 + 20;
        }
        // 0x100 is the bit keyCodeToMask gives the '1' key.
        if ((keysPressed & 0x100) != 0)
        {
          enterScreen(10, 0);
          flags[1] = true;
          flags[11] = true;
          returnScreen = 24;
          loadHelpPage(3, true);
        }
        break;
      case 6:
        drawDialogScreen(g);
        break;
      default:
        break;
      }
      if (appState == 2)
      {
        // playFrames counts frames of play, not milliseconds.
        playFrames += 1L;
        return;
      }
      break;
    case 3:
      drawMenu(g, 61);
      if (currentScreen == 4)
      {
        drawNameEntry(g);
        return;
      }
      if ((appState != 6) && ((currentScreen == 20) || (currentScreen == 18)))
      {
        drawScorePanel(g);
        return;
      }
      break;
    case 4:
      drawStoryScreen(g);
      break;
    case 5:
    case 7:
      updateLoading(g);
      return;
    case 6:
      runLoadStep(loadStep);
      drawLoadingBar(g);
      // Load steps run one per frame until loadStep passes 14; control then returns to the menu.
      if (loadStep > 14)
      {
        if (currentScreen == 18)
          playTrack(2, true);
        appState = 3;
        return;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Returns the pixel advance of one glyph and, only when the last argument is true, draws it by
   * clipping a cell of that width out of a font strip image shifted left by the glyph's offset.
   * Upper-case letters are folded to lower case first. Font 4 uses an 8-pixel row of images[4],
   * font 25 a 6-pixel row of images[25] whose indices above 9 share slot 10, and any other font a
   * 10-pixel row of images[5]. The clip is then reset to the full screen so later drawing is not
   * cut off.
   */
  private static int drawGlyph(Graphics g, int ch, int x, int y, byte font, boolean draw)
  {
    int advance = 0;
    if ((ch >= 65) && (ch <= 90))
      ch += 32;
    int glyph = charIndex[ch];
    if (font == 4)
    {
      advance = charWidths[glyph];
      if (draw)
      {
        g.setClip(x, y, advance, 8);
        g.drawImage(images[4], x - charOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if (font == 25)
    {
      glyph = (glyph > 9) ? 10 : glyph;
      advance = charWidthsSmall[glyph];
      if (draw)
      {
        g.setClip(x, y, advance, 6);
        g.drawImage(images[25], x - charOffsetsSmall[glyph], y, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      advance = charAdvances[glyph];
      if (draw)
      {
        g.setClip(x, y, advance, 10);
        g.drawImage(images[5], x - charOffsetsLarge[glyph], y, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (draw)
      g.setClip(0, 0, 176, 220);
    return advance;
  }

  /**
   * Sums advances from the same tables drawGlyph uses, counting 2 pixels per space and skipping
   * characters below 32. The two case steps fold every letter to lower case: 'a' becomes 65 and
   * then 97 again, and 'A' becomes 97. In font 25, index 36 is measured with slot 10.
   */
  private static int measureText(String text, byte font)
  {
    int ch = 0;
    int j = 0;
    int total = 0;
    for (j = 0; j < text.length(); j++)
    {
      ch = text.charAt(j);
      if ((ch >= 97) && (ch <= 122))
        ch -= 32;
      if ((ch >= 65) && (ch <= 90))
        ch += 32;
      if (ch >= 32)
        if (ch == 32)
          total += 2;
        else if (font == 4)
          total += charWidths[charIndex[ch]];
        else if (font == 25)
          if (charIndex[ch] != 36)
            total += charWidthsSmall[charIndex[ch]];
          else
            total += charWidthsSmall[10];
        else
          total += charAdvances[charIndex[ch]];
    }
    return total;
  }

  // Breaks text into lines of the given width; "\n\r" marks the end of a page.
  private static String wrapText(Graphics g, String text, int height, byte font, int width)
  {
    String wrapped = "";
    int linesOnPage = 0;
    int lineWidth = 0;
    // linesPerPage is height divided by the line height, which is 8, or 10
    // for font 5; for example, 40 pixels in font 4 gives 5 lines.
    int linesPerPage = height / 8;
    if (font == 5)
      linesPerPage = height / 10;
    int m;
    // Each pass measures one word together with its trailing space, then n jumps to m, the index
    // just after that space.
    for (int n = 0; n < text.length(); n = m - 1, n++)
    {
      m = n;
      char c = text.charAt(m);
      int wordWidth = 0;
      int wordStart = m;
      for (; (c != ' ') && (m < text.length()); m++)
        if ((c = text.charAt(m)) == ' ')
          wordWidth += 2;
        else
          wordWidth += drawGlyph(g, c, 0, 0, font, false);
      // A space with no word before it (a leading or a second space) is skipped.
      if (m == n)
      {
        m++;
        continue;
      }
      // lineWidth is the width already used on the current line; when the word would reach width on a
      // line that holds a word already, a break is emitted and m is reset to the word's start, so
      // the same word is measured again at the head of the next line. A word wider than a line
      // stays alone on its line.
      if ((lineWidth += wordWidth) >= width && lineWidth > wordWidth)
      {
        // Every linesPerPage-th break is written as "\n\r" and bumps pagesLeft, so pagesLeft counts the page breaks
        // emitted.
        if (++linesOnPage >= linesPerPage)
        {
          wrapped = new StringBuffer().append(wrapped).append("\n\r").toString();
          linesOnPage = 0;
          pagesLeft = (byte)(pagesLeft + 1);
        }
        else
        {
          wrapped = new StringBuffer().append(wrapped).append("\n").toString();
        }
        lineWidth = 0;
        m = wordStart;
      }
      else
      {
        wrapped = new StringBuffer().append(wrapped).append(text.substring(n, m)).toString();
      }
    }
    // The closing "\n\r" ends the last page even when that page is short.
    return new StringBuffer().append(wrapped).append("\n\r").toString();
  }

  /**
   * Draws text from (x, y) and does nothing if the font image is not loaded. Graphics.HCENTER
   * in align centres the text within width pixels and Graphics.RIGHT right-aligns it; for
   * example, a 40-pixel string centred in 176 pixels starts 68 pixels in. The offset applies only
   * to the first line, because a newline resets it to 0.
   */
  public static void drawText(Graphics g, String text, int x, int y, byte font, int align, int width)
  {
    int offsetX = 0;
    int lineHeight = 0;
    int ch = 0;
    if (images[font] == null)
      return;
    if ((align & Graphics.HCENTER) != 0)
    {
      offsetX = width - measureText(text, font) >> 1;
    }
    else if ((align & Graphics.RIGHT) != 0)
    {
      offsetX = width - measureText(text, font);
    }
    if (((align & Graphics.BOTTOM) != 0) && (font == 25))
      y -= 6;
    lineHeight = 8;
    if (font == 5)
      lineHeight = 10;
    for (int j = 0; j < text.length(); j++)
    {
      ch = text.charAt(j);
      if (ch < 32)
      {
        // Only '\n' moves down a line; other control characters, such as the '\r' that wrapText
        // writes, are skipped.
        if (ch != 10)
          continue;
        y += lineHeight;
        offsetX = 0;
      }
      else if (ch == 32)
      {
        offsetX += 2;
      }
      else
      {
        offsetX += drawGlyph(g, ch, x + offsetX, y, font, true);
      }
    }
  }

  /**
   * Only one key is tracked at a time: a key still on record is released first, and keysHeld is
   * replaced rather than or-ed, so it holds just the new key's bit.
   */
  public final void keyPressed(int keyCode)
  {
    if (keyLockTimer > 0)
      return;
    if (heldKeyCode != -999)
      keyReleased(heldKeyCode);
    keysHeld = keyCodeToMask(keyCode);
    heldKeyCode = keyCode;
  }

  public final void keyReleased(int keyCode)
  {
    // A release whose bit is already clear, such as one whose press was ignored under keyLockTimer, is
    // recorded in keysReleased instead; unknown key codes give 0 and change neither mask.
    if ((keysHeld & keyCodeToMask(keyCode)) != 0)
      keysHeld &= ~keyCodeToMask(keyCode);
    else
      keysReleased |= keyCodeToMask(keyCode);
    heldKeyCode = -999;
    moveSpeed = 1;
  }

  // Maps a key code to its bit in the key masks.
  private static int keyCodeToMask(int keyCode)
  {
    // Each direction or soft key accepts its code with either sign; '0' to '9' (48 to 57) take
    // bits 128 to 65536 in order, then '*' takes 131072 and '#' takes 262144.
    switch (keyCode)
    {
    case -5:
    case 5:
      return 1;
    case -1:
    case 1:
      return 2;
    case -2:
    case 2:
      return 4;
    case -3:
    case 3:
      return 8;
    case -4:
    case 4:
      return 16;
    case -6:
    case 6:
      return 32;
    case -7:
    case 7:
      return 64;
    case 48:
      return 128;
    case 49:
      return 256;
    case 50:
      return 512;
    case 51:
      return 1024;
    case 52:
      return 2048;
    case 53:
      return 4096;
    case 54:
      return 8192;
    case 55:
      return 16384;
    case 56:
      return 32768;
    case 57:
      return 65536;
    case 42:
      return 131072;
    case 35:
      return 262144;
    }
    return 0;
  }

  public final void paint(Graphics g)
  {
    // A bit counts as newly pressed when it is held now but was not at the previous paint; for
    // example, keyState 0b01 and keysHeld 0b11 give keysPressed 0b10.
    keysPressed = ~keyState & keysHeld;
    keyState = keysHeld;
    // Kept so showNotify can redraw the level-start screen outside paint.
    graphics = g;
    updateFrame(g);
  }

  public final void show()
  {
    // While paused, the canvas is not brought to the front.
    if (!loopPaused)
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
  }

  public static void pause()
  {
    loopPaused = true;
  }

  public final void showNotify()
  {
    flags[11] = true;
    // hideNotify stored the hide time here; subtracting it gives the time spent hidden, which the
    // splash timer removes.
    hiddenTime = (System.currentTimeMillis() - hiddenTime);
    // Music restarts only for track 0 on menu screen 2, or for track 1 anywhere in the menu, and
    // not on screen 14, with returnScreen 14, or while flags[1] is set.
    if ((currentScreen != 14) && (returnScreen != 14) && (!flags[1]) && (((playingIndex == 0) && (appState == 3) && (currentScreen == 2)) || ((playingIndex == 1) && (appState == 3))))
      playTrack(playingIndex, true);
    flags[2] = true;
    pageFrame = -1;
    popupPhase = 0;
    if (appState == 4)
      showStoryText(graphics, true);
    // With saveBuffer[8] at 5 and introPhase at 2, introPhase drops to 1 and the paging counters
    // and timer restart.
    if ((saveBuffer[8] == 5) && (introPhase == 2))
    {
      lastTime = System.currentTimeMillis();
      introPhase = 1;
      lineScroll = (lineCount = 0);
    }
    heldKeyCode = -999;
    resetInput();
    flags[6] = true;
    loopPaused = false;
  }

  public final void hideNotify()
  {
    clearMessages();
    resetInput();
    // Hiding during play pauses it as the pause key does, on screen 14, which showNotify checks
    // before restarting music.
    // The sprites stay: resuming (command 28) goes on with them.
    if (appState == 2)
    {
      updateTimers();
      unloadLevelImages();
      enterScreen(14, 0);
      returnScreen = 24;
    }
    hiddenTime = System.currentTimeMillis();
    flags[2] = true;
    heldKeyCode = -999;
    loopPaused = true;
  }

  private static void clearCaches()
  {
    Actor.spriteCache = null;
    Actor.imageCache = null;
    Actor.frameCache = null;
  }

  private static void releaseButtons()
  {
    // Each button is released before its reference is dropped.
    if (buttonRight != null)
    {
      buttonRight.release(true);
      buttonRight = null;
    }
    if (buttonLeft != null)
    {
      buttonLeft.release(true);
      buttonLeft = null;
    }
  }

  private static void initLevel()
  {
    if (phase == 1)
    {
      flags[21] = false;
      panelSprite = new Actor(10, 200, 18, 0, (byte)46, 0, 0);
      buttonLeft = new Actor(10, 201, 15, 0, (byte)42, 0, 0);
      buttonRight = new Actor(10, 202, 16, 0, (byte)43, 0, 0);
      flags[23] = true;
      // Centres the player on a span of 176 + Level.maxScrollX pixels.
      player.setPosition(176 + Level.maxScrollX >> 1, 93);
      player.sprite.setAnimation(11, 0);
      // Phase 1 appends 30 actors after the existing actorCount, so Level.actors must already have
      // room for the old count plus 30.
      short s = (short)actorCount;
      actorCount += 30;
      upCount = 0;
      lastUpCount = 30;
      Level.actors[0] = new Actor(0, 0, 0, 0, (byte)6, 0, 187);
      loadProgress = s;
      int i = 0;
      int[] arrayOfInt = { 76, 103, 126 };
      for (i = s; i < actorCount; i++)
      {
        // Even slots enter off the left edge at x -15 and odd slots at 191 + viewWidth, while rows
        // cycle through 76, 103 and 126; for example, slot 10 starts at x -15, y 103.
        Level.actors[i] = new Actor(2, 0, 3, 0, (byte)7, (i & 0x1) == 0 ? -15 : 191 + Level.maxScrollX, arrayOfInt[(i % 3)]);
        Level.actors[i].delay = 0;
        loadProgress += 1;
      }
    }
    if (phase == 2)
    {
      // Phase 2 uses a 3x3 grid, with three column x positions here and three row y values.
      laneX = new short[3];
      laneX[0] = 36;
      laneX[1] = 84;
      laneX[2] = 132;
      laneY = new short[3];
      laneY[0] = 47;
      laneY[1] = 107;
      laneY[2] = 167;
      panelSprite = new Actor(10, 200, 18, 0, (byte)46, 0, 0);
      player.setPosition(88, 93);
      player.sprite.setAnimation(11, 0);
      // The actor array is replaced with 41 slots; slot 0 holds a hidden actor and slots 1 to 40
      // are filled below.
      Level.actors = null;
      Level.actors = new Actor[41];
      actorCount = 41;
      upCount = 0;
      Level.actors[0] = new Actor(0, 0, 0, 0, (byte)6, 0, 187);
      Level.actors[0].visible = false;
      Level.actors[0].setPosition(scrollX + 88, Level.actors[0].sprite.y);
      loadProgress = 1;
      int j = 0;
      int k = 0;
      int m = 0;
      int i1 = 0;
      for (int i = 1; i < actorCount; i++)
      {
        // k counts Actor(5, ...) and i1 counts Actor(2, ...); once one reaches its cap the other
        // kind is forced, so the 40 slots always end as 30 and 10. Before either cap is reached, a
        // random value from 0 to 40 decides, and values 0 to 30 give Actor(2, ...).
        j = (k == 10) ? 30 : (i1 == 30) ? 31 : Math.abs(random.nextInt()) % actorCount;
        // m from 0 to 8 picks a grid cell, column m % 3 and row m / 3; for example, m = 7 gives
        // column 1 (x 84) and row 2.
        m = Math.abs(random.nextInt()) % 9;
        if (j <= 30)
        {
          Level.actors[i] = new Actor(2, 0, 3, 0, (byte)7, laneX[(m % 3)], getRowY((short)(m % 3), (short)(m / 3)) + 5);
          Level.actors[i].delay = 0;
          i1++;
        }
        else
        {
          Level.actors[i] = new Actor(5, 3, 10, 0, (byte)11, laneX[(m % 3)], getRowY((short)(m % 3), (short)(m / 3)) + 5);
          Level.actors[i].sprite.flag = true;
          k++;
        }
        Level.actors[i].slot = (short)m;
        Level.actors[i].visible = false;
        Level.actors[i].state = 4;
        Level.actors[i].setMode((byte)0);
        loadProgress += 1;
        player.id = 0;
        targetY = 0;
        targetX = 0;
      }
      Level.maxScrollX = 0;
      Level.maxScrollY = 0;
      scrollY = 0;
      scrollX = 0;
      upCount = 0;
      slotCounts[4] = 0;
      cellFree = new boolean[9];
      // Every grid cell starts free.
      for (int i = 0; i < 9; i++)
        cellFree[i] = true;
    }
    deaths = 0;
    roundEndTimer = 0;
    // Shared by both phases: resets the death counter and last action and marks slot 0 for redraw.
    flags[10] = (dirtySlots[0] = true);
    flags[20] = false;
    flags[19] = false;
    flags[13] = false;
  }

  private static void clearReadyFlags()
  {
    // Clears ready only in the first partySize slots and skips null ones; later slots keep their
    // value.
    for (int i = 0; i < partySize; i++)
      if (Level.actors[i] != null)
        Level.actors[i].ready = false;
  }

  private static int findIndexById(int id)
  {
    // Linear search over the first partySize slots that returns the first slot whose actorId
    // matches, or -1.
    for (int i = 0; i < partySize; i++)
      if ((Level.actors[i] != null) && (Level.actors[i].id == id))
        return i;
    return -1;
  }

   private static void resetState() {
      if(phase == 3) {
         Actor.countdown = 15;
      }

      // flags[25] is true for every level except index 0.
      flags[25] = levelIndex != 0;
      confirmLockTimer = -1;
      if(levelEffects[levelIndex] == 1) {
         initLines();
      }

      Actor.edgeMargin = -10;
      Actor.boundLeft = -28;
      Actor.boundTop = -21;
      Actor.boundRight = 146;
      Actor.boundBottom = 110;
      Actor.selectedIndex = -1;
      Actor.stateCounter = 0;

      // Restores the three tracked positions from their defaults.
      for(int i = 0; i < 3; ++i) {
         Actor.currentX[i] = Actor.defaultX[i];
         Actor.currentY[i] = Actor.defaultY[i];
      }

      Actor.tokensLeft = 4;
      Actor.tokensTotal = 4;

      for(int i = 0; i < 3; ++i) {
         Actor.slotUsed[i] = false;
      }

      lastCursorAnim = 0;
      flags[9] = phase != 3;
      // A new array is filled with true, so every slot is redrawn on the next panel paint.
      dirtySlots = new boolean[3];
      resetDirtySlots();
      Actor.needsRedraw = true;
      clearReadyFlags();
      actionRequests = new boolean[7];
      pendingRequests = new boolean[3];
      // actionRequests[0] is true only in phase 3.
      if(phase == 3) {
         actionRequests[0] = true;
      } else {
         actionRequests[0] = false;
      }

      Actor.cellTypes = new byte[9];
      Actor.cellX = new short[9];
      Actor.cellY = new short[9];

      for(int i = 0; i < 9; ++i) {
         Actor.cellTypes[i] = 0;
         Actor.cellY[i] = 0;
         Actor.cellX[i] = 0;
      }

      Actor.counters[2] = Actor.counters[1] = Actor.counters[0] = 0;
      flags[20] = false;
      flags[19] = false;
      flags[13] = false;
      flags[16] = false;
      // This overwrites the false set two lines earlier; flags[20] ends true only in phase 4.
      flags[20] = phase == 4;
      roundEndTimer = 0;
      // The remainder is between -374 and 374, so flashTimer starts between -749 and -375.
      flashTimer = -(375 + Math.abs(random.nextInt() % 375));
      flags[11] = true;
      flags[14] = true;
      // -1 in scriptIndex, lastOrderX and lastOrderY means none is set.
      scriptIndex = -1;
      lastOrderY = -1;
      lastOrderX = -1;
   }

   public final void run() {
      // The loop repaints and then yields until the frame budget has passed, about 15 frames per
      // second at frameLengthScale 1. While loopPaused is set it only yields and keyLockTimer stops counting down.
      // It destroys the MIDlet once exitRequested becomes true.
      exitRequested = false;

      long frameStart;
      while(!exitRequested) {
         // Yields on every pass, even while paused, so event threads get to run.
         Thread.yield();
         if(!loopPaused) {
            if(keyLockTimer > 0) {
               --keyLockTimer;
            }

            frameStart = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint returns, so the frame time includes drawing.
            this.serviceRepaints();

            while(System.currentTimeMillis() - frameStart < this.frameLengthScale * 1000 / 15) {
               Thread.yield();
            }
         }
      }

      CMIDlet.midlet.destroyApp(true);
   }

   /**
    * Reads a resource laid out as a four-byte little-endian length followed by the data; for
    * example, header bytes 16, 0, 0, 0 give a 16-byte array.
    */
   public static byte[] loadResource(String name) {
      byte[] data = null;

      // Every exception is swallowed: a failure before allocation returns null, and a failure
      // after allocation returns the array as filled so far, with resourceStream left set.
      try {
         resourceStream = name.getClass().getResourceAsStream(name);
         // 32-bit little-endian length header
         int size = (resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) + ((resourceStream.read() & 255) + ((resourceStream.read() & 255) << 8) << 16);
         data = new byte[size];
         new DataInputStream(resourceStream).readFully(data);
         resourceStream.close();
         resourceStream = null;
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Draws a width×height region of images[imageIndex] at (x, y) by clipping and offsetting the
    * whole image. Regions entirely left of or above the screen, or starting
    * at x 176 or beyond, are skipped. Regions starting at y 220 or below are drawn only when
    * fullScreen is set.
    */
   public static void drawImageClipped(Graphics g, byte imageIndex, int srcX, int srcY, int width, int height, int x, int y, int mirrored, boolean fullScreen) {
      if(x + width >= 0 && y + height >= 0 && x < 176 && (y < 220 || fullScreen)) {
         if(mirrored != 0) {
            // mirrored source: measure the offset from the image's right edge
            srcX = images[imageIndex].getWidth() - srcX;
            // Example: an image 100 wide with srcX 10 and width 20 gives srcX 70, so the region
            // covers columns 70 to 89.
            srcX -= width;
         }

         // clipRect intersects with the clip the caller already had, so the region can be narrower
         // still.
         g.clipRect(x, y, width, height);
         g.drawImage(images[imageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
         // Restores a clip for the next draw. It is the full screen when fullScreen is set or
         // appState is 3, 5 or 7. Phase 1 gets rows 42 to 135. Phase 2 gets a 24-row strip above
         // getRowY, or the whole play area at column 1, row 2. Any other phase gets the whole play
         // area.
         if(!fullScreen) {
            if(appState != 3 && appState != 5 && appState != 7) {
               if(phase == 1) {
                  g.setClip(0, 42, 176, 94);
               } else if(phase == 2) {
                  if(cellColumn == 1 && cellRow == 2) {
                     g.setClip(0, 0, 176, 187);
                  } else {
                     g.setClip(0, getRowY((short)cellColumn, (short)cellRow) - 24, 176, 24);
                  }
               } else {
                  g.setClip(0, 0, 176, 187);
               }
            } else {
               g.setClip(0, 0, 176, 220);
            }
         } else {
            g.setClip(0, 0, 176, 220);
         }

      }
   }

   /**
    * An unknown textId zeroes both counters, so drawPopup draws nothing.
    */
   public static void showMessage(int textId) {
      lineCount = 0;
      String text;
      if((text = getText(textId)) != null) {
         wrapText(text, 170);
         // Spreads the lines evenly over the 33-row panel; two lines give (33 - 16) / 3 = 5 pixels
         // between lines.
         popupLineGap = (33 - lineCount * 8) / (lineCount + 1);
         popupTimer = 7;
         // Makes the phase count even: 6 phases for one line, 8 for two, and each added line adds
         // two more.
         popupPhase = 3 + (lineCount > 1?lineCount - 1:0);
         popupPhase <<= 1;
      } else {
         popupTimer = 0;
         popupPhase = 0;
      }

   }

   /**
    * Returns true while a message is active, painting the panel and, on even phases, the text.
    * Each frame decrements popupTimer; when it drops below 0 the phase advances. An even phase
    * then gets popupTimer 7 (8 frames shown) and an odd phase gets 3 (4 frames hidden). The first
    * phase is even, using the 7 set by showMessage.
    */
   private static boolean drawPopup(Graphics g) {
      if(popupPhase > 0) {
         g.setClip(0, 187, 176, 33);
         g.setColor(0);
         g.fillRect(0, 187, 176, 33);
         drawPanelBackdrop(g);
         // the text blinks: shown on even phases only
         if((popupPhase & 1) == 0) {
            int lineY = 187 + popupLineGap;

            for(int line = 0; line < lineCount; ++line) {
               drawText(g, wrappedLines[line], 0, lineY, (byte)4, Graphics.HCENTER, 176);
               // Each line is 8 pixels tall plus the spacing.
               lineY += 8 + popupLineGap;
            }
         }

         if(--popupTimer < 0) {
            --popupPhase;
            popupTimer = (popupPhase & 1) == 0?7:3;
         }

         if(popupPhase <= 0) {
            // Once the popup ends, flags[11] makes drawPanel repaint the action bar over it.
            flags[11] = true;
         }

         return true;
      } else {
         return false;
      }
   }

   public static void resetDirtySlots() {
      for(int i = 0; i < dirtySlots.length; ++i) {
         dirtySlots[i] = true;
      }

   }

   private static void drawPanelBackdrop(Graphics g) {
      // Places the sprite at the panel top in world coordinates and draws frame 0 of animation 11
      // for kind 12, or 4 for any other kind.
      panelSprite.setPosition(scrollX, scrollY + 220 - 33);
      panelSprite.sprite.setAnimation(panelSprite.spriteSet == 12?11:4, 0);
      panelSprite.sprite.draw(g, 0);
   }

   /**
    * Paints the bottom panel. Phases 1 and 2 draw the strip, slot 0 and counters. The other phases
    * yield to an active popup, return while scriptIndex is set, then pick a full action-bar
    * redraw, a status-bar redraw, or slot redraws through flags 9 to 11 and dirtySlots.
    */
   private static void drawPanel(Graphics g) {
      if(phase != 0 && phase != 3 && phase != 4) {
         if(phase == 1 || phase == 2) {
            if(flags[10]) {
               panelSprite.sprite.animation = phase == 2?1:0;
               g.setClip(0, 187, 176, 33);
               g.setColor(0);
               g.fillRect(0, 187, 176, 33);
               panelSprite.setPosition(scrollX, 187);
               panelSprite.sprite.draw(g, panelSprite.sprite.drawFrame);
               flags[10] = false;
            }

            if(dirtySlots[0]) {
               Actor.drawHpBar(g, (byte)0, (short)13, (short)198, (short)68, (short)5);
               dirtySlots[0] = false;
               panelSprite.sprite.animation = 2;
               panelSprite.setPosition(scrollX, 187);
               panelSprite.sprite.draw(g, panelSprite.sprite.drawFrame);
            }

            panelSprite.sprite.animation = 3;
            panelSprite.setPosition(scrollX, 187);
            panelSprite.sprite.draw(g, panelSprite.sprite.drawFrame);
            // Positions come from Menu's tables for layout 18, item 2; & 255 reads the stored byte
            // x as unsigned.
            drawText(g, slotCounts[0] - savedSlotCounts[0] + "", (Menu.framePartX[18][2][0] & 255) + Menu.partWidths[18][Menu.frameParts[18][2][0]] / 3, 187 + Menu.framePartY[18][2][0], (byte)4, Graphics.LEFT, 20);
            if(phase == 2) {
               drawText(g, slotCounts[4] + "", (Menu.framePartX[18][2][1] & 255) + (Menu.partWidths[18][Menu.frameParts[18][2][1]] >> 1), 187 + Menu.framePartY[18][2][1], (byte)4, Graphics.LEFT, 20);
            }

            // A red border marks actor 0 as hurt in phase 2.
            if(Level.actors[0] != null && phase == 2 && Level.actors[0].hurtTimer > 0) {
               drawBorder(g);
            }
         }
      } else {
         if(drawPopup(g)) {
            return;
         }

         if(scriptIndex >= 0) {
            return;
         }

         Actor current = Level.actors[memberIndex];
         // A frozen or talking actor, a missing or dead one, or lastCursorAnim 7 forces a full panel
         // redraw.
         if(Actor.freezeTimer > 0 || Actor.dialogTimer > 0 || lastCursorAnim == 7 || current == null || current.hp <= 0) {
            flags[12] = true;
            flags[11] = true;
         }

         g.setClip(0, 187, 176, 33);
         // While flags[19] is set, the action bar is redrawn every frame.
         if(flags[19]) {
            flags[11] = true;
         }

         if(flags[11] || flags[10] || phase == 4) {
            g.setColor(0);
            if(current != null) {
               if(phase == 3) {
                  Actor.drawBonusBar(g);
               } else {
                  Actor.drawActionBar(g);
               }
            }

            flags[10] = false;
            flags[11] = false;
         } else if(flags[9] && phase != 4) {
            Actor.drawStatusBar(g);
            flags[9] = false;
         }

         if(current == null) {
            return;
         }

         if(current.hurtTimer > 0) {
            drawBorder(g);
         }

         if(phase == 3) {
            panelSprite.sprite.animation = panelSprite.variant + 1;
            if(dirtySlots[0]) {
               Actor.drawHpBar(g, (byte)0, (short)66, (short)201, (short)66, (short)4);
            }

            current.drawAim();
         } else if(phase == 0 || phase == 4 || flags[19]) {
            panelSprite.sprite.setAnimation(6 + current.state, 0);
            if(phase != 4) {
               for(byte slot = 0; slot < 3; ++slot) {
                  if(dirtySlots[slot]) {
                     Actor.drawSlot(g, slot);
                     dirtySlots[slot] = false;
                  }
               }
            }
         }

         // The clip is widened back to the full screen before the panel sprite is drawn.
         g.setClip(0, 0, 176, 220);
         panelSprite.setPosition(scrollX, scrollY + 220 - 33);
         panelSprite.sprite.draw(g, 0);
      }

   }

   private static void drawBorder(Graphics g) {
      // Draws a 4-pixel red frame around the 176×187 play area.
      g.setClip(0, 0, 176, 220);
      g.setColor(16711680);
      g.fillRect(0, 0, 176, 4);
      g.fillRect(0, 0, 4, 187);
      g.fillRect(0, 187 - 4, 176, 4);
      g.fillRect(176 - 4, 0, 4, 187);
   }

   // keeps the player and the active actor on one screen together
   private static void constrainPlayer() {
      // Bounding boxes come from the first frame of each sprite's current animation. If the boxes
      // would span more than 176 wide or 187 tall, the player is pulled back until the span is
      // exactly that. Example: actor right edge 200, player x 20, width 16, originX 8 gives 188,
      // so x becomes 32.
      int oldX = player.sprite.x;
      int oldY = player.sprite.y;
      short originX = (short)(Menu.frameOriginX[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]] & 255);
      short originY = (short)(Menu.frameOriginY[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]] & 255);
      short width = Menu.frameWidth[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]];
      short height = Menu.frameHeight[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]];
      short left = (short)(Level.actors[memberIndex].sprite.x - (Menu.frameOriginX[Level.actors[memberIndex].spriteSet][Menu.animFrames[Level.actors[memberIndex].spriteSet][Level.actors[memberIndex].sprite.animation][0]] & 255));
      short top = (short)(Level.actors[memberIndex].sprite.y - (Menu.frameOriginY[Level.actors[memberIndex].spriteSet][Menu.animFrames[Level.actors[memberIndex].spriteSet][Level.actors[memberIndex].sprite.animation][0]] & 255));
      short right = (short)(left + Menu.frameWidth[Level.actors[memberIndex].spriteSet][Menu.animFrames[Level.actors[memberIndex].spriteSet][Level.actors[memberIndex].sprite.animation][0]]);
      short bottom = (short)(top + Menu.frameHeight[Level.actors[memberIndex].spriteSet][Menu.animFrames[Level.actors[memberIndex].spriteSet][Level.actors[memberIndex].sprite.animation][0]]);
      if(right - player.sprite.x + width - originX > 176) {
         player.sprite.x = right + width - originX - 176;
      } else if(player.sprite.x - left + width - originX > 176) {
         player.sprite.x = left - width + originX + 176;
      }

      if(bottom - player.sprite.y + height - originY > 187) {
         // 220 - 33 equals 187, so this applies the same rule vertically with the play-area
         // height.
         player.sprite.y = bottom + height - originY - 220 + 33;
      } else if(player.sprite.y - top + height - originY > 187) {
         player.sprite.y = top - height + originY + 220 - 33;
      }

      if(oldX != player.sprite.x || oldY != player.sprite.y) {
         // paused is only ever set to true here.
         playerClamped = true;
      }

   }

   /**
    * Computes scrollX and scrollY. Phase 1 follows the player horizontally with y at 0. Phase 2
    * and other free phases return without changing the scroll. Phases 0, 3 and 4 centre on the
    * actor in state 3, otherwise on the midpoint of the player and the actor, or glide toward the
    * target while flags[8] is set.
    */
   private static void updateView() {
      int x = 0;
      int y = 0;
      Actor current = Level.actors[memberIndex];
      if(phase != 0 && phase != 3 && phase != 4) {
         if(phase != 1) {
            return;
         }

         // 88 centres the player horizontally; the result is clamped to 0 through
         // Level.maxScrollX.
         x = player.sprite.x - 176 / 2;
         if(x < 0) {
            x = 0;
         }

         if(x > Level.maxScrollX) {
            x = Level.maxScrollX;
         }
      } else {
         if(current == null) {
            return;
         }

         x = current.sprite.x;
         y = current.sprite.y;
         if(current.state == 3) {
            x -= 176 / 2;
            if(x < 0) {
               x = 0;
            }

            if(x > Level.maxScrollX) {
               x = Level.maxScrollX;
            }

            // 93 is half of the 187-row play area.
            y -= 93;
            if(y <= 0) {
               y = 0;
            } else if(y >= Level.maxScrollY) {
               y = Level.maxScrollY;
            }
         } else {
            if(!flags[8]) {
               if(scriptIndex >= 0) {
                  return;
               }

               int playerX = player.sprite.x;
               int playerY = player.sprite.y;
               // centre between the player and the active actor
               x = playerX > x?playerX - (playerX - x >> 1):x - (x - playerX >> 1);
               y = playerY > y?playerY - (playerY - y >> 1):y - (y - playerY >> 1);
               if(current.state == 1 && flags[19]) {
                  x = player.sprite.x;
                  y = player.sprite.y;
               }

               x -= 176 / 2;
               y -= 93;
               // x and y are already computed, so this frame's view uses the player position from
               // before any pull-back.
               if(current.state != 1 || !flags[20]) {
                  constrainPlayer();
               }

               if(flags[20]) {
                  flags[19] = true;
               }

               if(x < 0) {
                  x = 0;
               } else if(x > Level.maxScrollX) {
                  x = Level.maxScrollX;
               }

               if(y <= 0) {
                  y = 0;
               } else if(y >= Level.maxScrollY) {
                  y = Level.maxScrollY;
               }
            } else {
               int distY = Math.abs(scrollY - targetY);
               int distX = Math.abs(scrollX - targetX);
               // Within 15 pixels on both axes the glide ends and the scroll stays unchanged this
               // frame.
               if(distY < 15 && distX < 15) {
                  flags[8] = false;
                  return;
               }

               // step the view toward the target along a Bresenham line, at most 15 steps per frame
               int steps = 15;
               x = scrollX;
               y = scrollY;
               // The longer axis steps by one increment each pass, and scrollError decides when the
               // shorter axis also steps. scrollError persists across frames, so the line stays
               // continuous.
               if(absDx > absDy) {
                  while(x != targetX && steps > 0) {
                     if(scrollError >= 0) {
                        y += stepY;
                        scrollError -= absDx;
                     }

                     x += stepX;
                     scrollError += absDy;
                     --steps;
                  }
               } else {
                  while(y != targetY && steps > 0) {
                     if(scrollError >= 0) {
                        x += stepX;
                        scrollError -= absDy;
                     }

                     y += stepY;
                     scrollError += absDx;
                     --steps;
                  }
               }
            }
         }
      }

      scrollX = x;
      scrollY = y;
   }

   private static void increaseSpeed() {
      // Stops at 61, so movePlayer steps at most (61 >> 2) + 1 = 16 pixels.
      if(moveSpeed < 59) {
         moveSpeed += 3;
      }

   }

   /**
    * Works in screen coordinates, since scroll is subtracted from the actor's position. In check
    * mode it returns false for an aim outside 176×187 so the caller can undo the move. It also
    * pushes an aim whose squared distance to the actor is under 1499 away from the actor.
    * Otherwise it clamps the aim to 0..175 by 0..186 and returns true.
    */
   public static boolean constrainAim(boolean checkScreen, int vertical) {
      int actorX = Level.actors[memberIndex].sprite.x - scrollX;
      int actorY = Level.actors[memberIndex].sprite.y - scrollY;
      if(checkScreen) {
         if(player.aimX < 0 || player.aimY < 0 || player.aimX >= 176 || player.aimY >= 187) {
            return false;
         }

         int dx = actorX - player.aimX;
         int dy = actorY - player.aimY;
         int distSq;
         // too close to the active actor: push the aim away from it
         if((distSq = dx * dx + dy * dy) < 1499) {
            if(vertical != 0) {
               if(player.aimY < actorY) {
                  player.aimY -= 6;
               } else {
                  player.aimY += 6;
               }
            } else {
               int animation;
               // Animation 6 or 0 gives a 6-pixel push; any other animation gives 10.
               if((animation = Level.actors[memberIndex].sprite.animation) != 6 && animation != 0) {
                  moveStep = 10;
               } else {
                  moveStep = 6;
               }

               if(player.aimX < actorX) {
                  player.aimX -= moveStep;
               } else {
                  player.aimX += moveStep;
               }
            }
         }
      } else {
         if(player.aimX < 0) {
            player.aimX = 0;
         }

         if(player.aimY < 0) {
            player.aimY = 0;
         }

         if(player.aimX >= 176) {
            player.aimX = 175;
         }

         if(player.aimY >= 187) {
            player.aimY = 186;
         }
      }

      return true;
   }

   /**
    * Maps the angle bucket produced in movePlayer to an animation index; any unlisted value gives
    * 0.
    */
   private static int angleToDirection(int angle) {
      switch(angle) {
      case 45:
         return 4;
      case 65:
         return 3;
      case 80:
         return 2;
      case 90:
         return 1;
      case 100:
         return 7;
      case 115:
         return 6;
      case 135:
         return 5;
      default:
         return 0;
      }
   }

   /**
    * In phase 3 it moves the aim cursor and reverts the move if constrainAim rejects it. Otherwise
    * it steps the player by the speed, or while attached changes the anchor's length with dy and
    * its angle by 5 with dx in the opposite direction. It then applies the bounds for the phase.
    */
   public static void movePlayer(int dx, int dy) {
      Actor current = Level.actors[memberIndex];
      if(phase == 3) {
         player.aimX += dx;
         player.aimY += dy;
         if(!constrainAim(true, dx)) {
            player.aimX -= dx;
            player.aimY -= dy;
         }

         updateCursor();
      } else {
         Actor anchor = null;
         // Attached means the current actor's action is 12 and its kind is not 11; the anchor is
         // Level.actors[current.linkedIndex].
         boolean attached = current != null && current.action == 12 && current.spriteSet != 11;
         flags[14] = true;
         int moveX;
         if(dx > 0) {
            moveX = (moveSpeed >> 2) + 1;
         } else if(dx == 0) {
            moveX = 0;
         } else {
            moveX = -(moveSpeed >> 2) - 1;
         }

         int moveY;
         if(dy > 0) {
            moveY = (moveSpeed >> 2) + 1;
         } else if(dy == 0) {
            moveY = 0;
         } else {
            moveY = -(moveSpeed >> 2) - 1;
         }

         if(attached) {
            anchor = Level.actors[current.linkedIndex];
            anchor.lengths[0] -= moveY;
            // moveX is reused as the angle change: a positive dx lowers the angle by 5.
            moveX = dx == 0?0:(dx > 0?-5:5);
            anchor.angle += moveX;
         } else {
            player.sprite.x += moveX;
            player.sprite.y += moveY;
         }

         if(phase != 4 && phase != 0) {
            if(phase == 1) {
               // In phase 1, x stays between 15 and maxScrollX + 160 and y between 42 and 144;
               // values past an edge are set just inside it.
               if(player.sprite.x >= Level.maxScrollX + 176 - 15) {
                  player.sprite.x = Level.maxScrollX + 176 - 15 - 1;
               }

               if(player.sprite.y >= 145) {
                  player.sprite.y = 144;
               }

               if(player.sprite.x < 15) {
                  player.sprite.x = 16;
               }

               if(player.sprite.y < 42) {
                  player.sprite.y = 43;
               }
            } else if(phase == 2) {
               // In phase 2 the player stays inside the 176×187 play area.
               if(player.sprite.x >= 176) {
                  player.sprite.x = 175;
               }

               if(player.sprite.y >= 187) {
                  player.sprite.y = 186;
               }

               if(player.sprite.x < 0) {
                  player.sprite.x = 1;
               }

               if(player.sprite.y < 0) {
                  player.sprite.y = 1;
               }
            }

         } else {
            if(attached) {
               // undo the change when it leaves the allowed length or angle range
               if(anchor.lengths[0] < 44 || anchor.lengths[0] > 109) {
                  anchor.lengths[0] += moveY;
               }

               if(anchor.angle < 40 || anchor.angle > 140) {
                  anchor.angle -= moveX;
               }

               // The trig helpers' results are divided by 10,000,000, so their output is scaled by
               // that factor; y is subtracted because screen y grows downward.
               player.sprite.x = anchor.sprite.x + cosScaled(anchor.angle) * anchor.lengths[0] / 10000000;
               player.sprite.y = anchor.sprite.y - sinScaled(anchor.angle) * anchor.lengths[0] / 10000000;
               // Angles above 90 are mirrored so snapAngle only sees 0 to 90; for example, 120
               // becomes 180 - snapAngle(60).
               int angle = anchor.angle <= 90?snapAngle(anchor.angle):180 - snapAngle(180 - anchor.angle);
               anchor.sprite.setAnimation(angleToDirection(angle), anchor.sprite.frame);
               // Locks the animation so the chosen direction frame is kept.
               anchor.sprite.animationLocked = true;
            }

            clampPlayerPosition();
            if(!flags[19]) {
               // The pull toward the active actor is skipped while flags[19] is set.
               constrainPlayer();
            }

            // Unless the current actor's action is 1, the player's action becomes 1 and the
            // current actor turns toward the player.
            if(current.action != 1) {
               player.action = 1;
               current.direction = Actor.directionTo(player.sprite.x - current.sprite.x, player.sprite.y - current.sprite.y, false);
            }

         }
      }
   }


    /**
     * Places the hint marker at the center of the active actor's current frame box and turns it to
     * face the cursor. The box corner is motion.x minus the frame's offset plus its first anchor;
     * half the width then gives the center. Bytes are masked with 0xff so values above 127 stay
     * positive. When flags[16] is set, the marker only shows the idleHintAnimation animation.
     */
    public static void updateCursor() {
        if (flags[16]) {
            hintActor.sprite.setAnimation(idleHintAnimation, 0);
            return;
        }
        byte type = (byte) Level.actors[memberIndex].spriteSet;
        short frame = Menu.animFrames[type][Level.actors[memberIndex].sprite.animation][0];
        int halfW = (Menu.partWidths[type][Menu.frameParts[type][frame][0]] & 0xff) >> 1;
        int halfH = (Menu.partHeights[type][Menu.frameParts[type][frame][0]] & 0xff) >> 1;
        int posX = Level.actors[memberIndex].sprite.x + -(Menu.frameOriginX[type][frame] & 0xff) + (Menu.framePartX[type][frame][0] & 0xff) + halfW;
        int posY = Level.actors[memberIndex].sprite.y + -(Menu.frameOriginY[type][frame] & 0xff) + (Menu.framePartY[type][frame][0] & 0xff) + halfH;
        hintActor.setPosition(posX, posY);
        byte dir = Actor.directionTo(player.sprite.x - posX, player.sprite.y - posY, false);
        // Frames 1..8 map to directions 0..7; the check avoids calling setAnimation again on every
        // tick while the direction stays the same.
        if (hintActor.sprite.animation != dir + 1) {
            hintActor.sprite.setAnimation(dir + 1, 0);
        }
    }

    /**
     * A negative index walks forward to the next member, wrapping from partySize-1 to 0. It skips
     * empty slots and type 11 and stops after at most partySize+1 steps, so a party with no valid
     * member ends on whatever slot it reached. A non-negative index is used as given.
     */
    public static void selectActor(short index) {
        int i = 0;

        clearActiveActor();
        if (index < 0) {
            do {
                if (memberIndex == partySize - 1) {
                    memberIndex = 0;
                } else {
                    memberIndex++;
                }
                i++;
            } while (((Level.actors[memberIndex] == null) || !(Level.actors[memberIndex].spriteSet != 11)) && (i <= partySize));
        } else {
            memberIndex = (byte) index;
        }

        flags[11] = true;
        Actor.idleCount = 0;
        // Slot 1 is the only selection that keeps flags 19 and 20; every other choice clears both.
        if (memberIndex != 1) {
            boolean[] localFlags = flags;
            flags[19] = false;
            localFlags[20] = false;
        }
    }

    /**
     * Sets up the cursor for a newly selected member. Unless the member is in state 3, the cursor
     * is placed 16 pixels ahead of it in its facing direction. After clamping, the visibility of
     * team 2 actors in state 3 is toggled, the idle or state-3 animation is set, and planScroll gets
     * the final cursor position.
     */
    public static void placeCursor() {
        if (Level.actors[memberIndex] == null) {
            return;
        }
        if (Level.actors[memberIndex].state != 3) {
            player.setPosition(Level.actors[memberIndex].sprite.x + (directionOffsets[Level.actors[memberIndex].direction][0] << 4),
                    Level.actors[memberIndex].sprite.y + (directionOffsets[Level.actors[memberIndex].direction][1] << 4));
        }

        // Clamped before planScroll so that the ahead-of-actor spot cannot leave the map near an
        // edge.
        clampPlayerPosition();

        // Team 2 actors in state 3 are hidden only while the active member is in state 2 and are
        // shown again for every other state.
        if (Level.actors[memberIndex].state == 2) {
            for (int i = 0; i < actorCount; i++) {
                if (Level.actors[i] != null && Level.actors[i].team == 2 && Level.actors[i].state == 3) {
                    Level.actors[i].sprite.visible = false;
                }
            }
        } else {
            for (int i = 0; i < actorCount; i++) {
                if (Level.actors[i] != null && Level.actors[i].team == 2 && Level.actors[i].state == 3) {
                    Level.actors[i].sprite.visible = true;
                }
            }
        }
        if (Level.actors[memberIndex].state != 3) {
            flags[14] = true;
            player.sprite.setAnimation(0, 0);
        } else {
            player.sprite.setAnimation(11, 0);
        }

        planScroll(player.sprite.x, player.sprite.y);
    }

    /**
     * In phase 1 the arrows move the cursor freely through movePlayer. In other phases they step a
     * 3x3 grid (targetX, targetY) with edge stops, keeping player.targetIndex in step with the grid. For example, a
     * down press at targetY=1 gives targetY=2 and adds 3 to player.targetIndex. In phase 2 the cursor then snaps to
     * the lane table cell.
     */
    private static void handleMoveKeys() {
        flags[14] = false;
        if (phase == 1) {
            if ((keyState & 0x2010) != 0) {
                // right
                increaseSpeed();
                movePlayer(1, 0);
            } else if ((keyState & 0x808) != 0) {
                // left
                increaseSpeed();
                movePlayer(-1, 0);
            } else if ((keyState & 0x202) != 0) {
                // up
                increaseSpeed();
                movePlayer(0, -1);
            } else if ((keyState & 0x8004) != 0) {
                // down
                increaseSpeed();
                movePlayer(0, 1);
            }
        } else {
            if ((keysPressed & 0x2010) != 0) {
                // right
                if (targetX < 2) {
                    targetX++;
                    player.targetIndex++;
                }
            } else if ((keysPressed & 0x808) != 0) {
                // left
                if (targetX > 0) {
                    targetX--;
                    player.targetIndex--;
                }
            } else if ((keysPressed & 0x202) != 0) {
                // up
                if (targetY > 0) {
                    targetY--;
                    player.targetIndex -= 3;
                }
            } else if ((keysPressed & 0x8004) != 0) {
                // down
                if (targetY < 2) {
                    targetY++;
                    player.targetIndex += 3;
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
                    actionRequests[1] = true;
                    playTrack(9, false);
                }
            }
        }
        if (phase == 2) {
            player.setPosition(laneX[targetX], laneY[targetY] - 12);
            // The cell at column 1, row 2 sits 24 pixels lower than its lane entry.
            if (targetX == 1 && targetY == 2) {
                player.sprite.y += 24;
            }
        }
    }

    /**
     * Does nothing while buttonRight is unset, so flags[21] only changes when there is a button to
     * show it.
     */
    private static void setIndicatorVisible(boolean visible) {
        if (buttonRight == null) {
            return;
        }
        flags[21] = visible;
        if (flags[21]) {
            buttonRight.sprite.setAnimation(1, 0);
        } else {
            buttonRight.sprite.setAnimation(0, 0);
        }
    }

    /**
     * Records that the event now awaited by Level.currentStage has had its required action, which
     * triggerTimedEvent may demand.
     */
    public static void markTrigger(byte eventId) {
        if (Level.currentStage == eventId) {
            Level.inProgress = true;
        }
    }

    /**
     * Fires only while Level.currentStage equals eventId. With requireVisited it also needs
     * Level.inProgress set. It awards addScore(label, 4) when less than delay has passed since
     * Level.levelStartTime, then clears currentStage so it cannot fire twice. Example:
     * levelStartTime 1000, playFrames 1100, delay 150 gives 100 < 150, so it fires.
     */
    public static void triggerTimedEvent(byte eventId, int delay, short label, boolean requireVisited) {
        if (Level.currentStage == eventId) {
            if (!(requireVisited && Level.inProgress) && requireVisited) {
                return;
            }
            if (playFrames - Level.levelStartTime < delay) {
                addScore(label, (short) 4);
                Level.currentStage = 0;
            }
        }
    }

    /**
     * Keeps the cursor inside the map using its current frame's offset and box size. Example:
     * mapWidth 0, boxW 16 and minX 8 give an x range of 8..167.
     */
    private static void clampPlayerPosition() {
        short minX = (short) (Menu.frameOriginX[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]] & 0xff);
        short minY = (short) (Menu.frameOriginY[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]] & 0xff);
        short boxW = Menu.frameWidth[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]];
        short boxH = Menu.frameHeight[player.spriteSet][Menu.animFrames[player.spriteSet][player.sprite.animation][0]];

        if (player.sprite.x < minX) {
            player.sprite.x = minX;
        }
        if (player.sprite.y < minY) {
            player.sprite.y = minY;
        }
        if (player.sprite.x >= (176 + Level.maxScrollX - boxW) + minX) {
            player.sprite.x = ((176 + Level.maxScrollX - boxW) + minX) - 1;
        }
        if (player.sprite.y >= (220 + (Level.maxScrollY - 33) - boxH) + minY) {
            player.sprite.y = ((220 + Level.maxScrollY - 33 - boxH) + minY) - 1;
        }
    }

    /**
     * One input tick for the active member. First it resolves requests latched in pendingRequests on
     * earlier ticks; then only one key branch runs, in this order of priority: arrows, confirm
     * (ignored while stunned), 0x80 to change member, 0x40000 to form a formation, 0x20 to cycle
     * direction. The cursor animation then advances.
     */
    private static void updatePlayerState() {
        Actor actor = Level.actors[memberIndex];
        int moveDir = 0;
        // Health 12 on a non-type-11 member counts as stunned: confirm then drops the member
        // instead of issuing a command.
        int stunned = actor != null && actor.action == 12 && actor.spriteSet != 11 ? 1 : 0;
        if (player.sprite.animation == 7 && !pendingRequests[1]) {
            int found = 0;
            // Only index player.targetIndex passes the inner test, so at most the targeted member
            // among the first three is set as healTargetIndex, and only if it is below maxHp.
            for (int i = 0; i < 3; i++) {
                if (Level.actors[i] != null && Level.actors[i].hp < Level.actors[i].maxHp) {
                    if ((i == player.targetIndex)) {
                        if (found == 0) {
                            found = 1;
                            actor.healTargetIndex = i;
                        } else if (Level.actors[i].sprite.y > Level.actors[actor.healTargetIndex].sprite.y) {
                            Level.actors[memberIndex].healTargetIndex = i;
                        }
                    }
                }
            }
        } else if (partySize == 3 && !pendingRequests[1]) {
            if (Level.actors[2] != null) {
                if (Level.actors[2].healTargetIndex >= 0) {
                    Level.actors[2].healTargetIndex = -1;
                }
            }
        }
        // Leaving frame 6 drops the push request and moves a running pushCooldown to -1; a
        // negative value is what lets a new push be queued.
        if (player.sprite.animation != 6) {
            pendingRequests[0] = false;
            if (Actor.pushCooldown > 0) {
                Actor.pushCooldown = -1;
            }
        }
        // While confirm is down, each latch is dropped if the cursor has left the frame that made
        // it: 7 for pendingRequests[1], 2 for pendingRequests[2], 9 for the lock, 6 for a push by slot 2.
        if ((keyState & 0x1001) != 0) {
            if (pendingRequests[1] && player.sprite.animation != 7) {
                pendingRequests[1] = false;
            }
            if (pendingRequests[2] && player.sprite.animation != 2) {
                pendingRequests[2] = false;
            }
            if (actor.locked && player.sprite.animation != 9) {
                actor.locked = false;
            }
            if (memberIndex == 2 && player.sprite.animation != 6) {
                pendingRequests[0] = false;
            }
        }
        if (pendingRequests[1] && Level.actors[2].action == 0) {
            actionRequests[5] = true;
            pendingRequests[1] = false;
        }
        // The approach ordered through case 2 finishes when the member reports health 0: it faces
        // the leader with animation 68+dir, offset by 8 in state 1 or 16 in state 2. For example,
        // dir 2 in state 1 gives 78. hitCooldown 20 then blocks case 2 until it drops below 1.
        if (pendingRequests[2] && actor.action == 0) {
            if (Level.actors[Actor.blowTargetIndex] != null) {
                actionRequests[3] = true;
                confirmLockTimer = 15;
                actor.sprite.setAnimation(68 + Actor.directionTo(Level.actors[Actor.blowTargetIndex].sprite.x - actor.sprite.x, Level.actors[Actor.blowTargetIndex].sprite.y - actor.sprite.y, false),
                        0);
                if (actor.state == 1) {
                    actor.sprite.animation += 8;
                } else if (actor.state == 2) {
                    actor.sprite.animation += 16;
                }
                actor.sprite.moved = false;
                Actor.hitCooldown = 20;
            }
            pendingRequests[2] = false;
        }
        if (pendingRequests[0] && Actor.pushCooldown < 0) {
            if (actor.action == 0 && player.sprite.animation == 6) {
                Actor.pushCooldown = 24;
                // Maps the measured offset to a push animation: 1 for right, 2 for down, 3 for
                // left, and 0 when only an upward offset is left.
                int pushDir = 0;
                if (pushOffsetX > 0) {
                    pushDir = 1;
                } else if (pushOffsetY > 0) {
                    pushDir = 2;
                } else if (pushOffsetX < 0) {
                    pushDir = 3;
                }
                if (actor.sprite.animation != 64 + pushDir && memberIndex == 2) {
                    actor.sprite.setAnimation(64 + pushDir, 0);
                    playTrack(12, false);
                }
            }
        }
        // Everything below reads actor fields, so it runs only with an active member and outside
        // phase 3.
        if ((actor == null || phase == 3)) {
            return;
        }
        player.action = 0;
        if (flags[8]) {
            return;
        }
        // The frame before updateSelection, kept to spot a frame change in the checks below.
        lastCursorAnim = player.sprite.animation;
        if (moveSpeed == 1 && flags[14]) {
            updateSelection(false);
        } else {
            updateSelection(true);
        }
        // While confirmLockTimer counts down, a held confirm resets the input and any other held key
        // ends the countdown.
        if (confirmLockTimer >= 0) {
            --confirmLockTimer;
            if ((keyState & 0x1001) != 0) {
                resetInput();
            } else if (keysHeld != 0) {
                confirmLockTimer = -1;
            }
        }
        if ((lastCursorAnim == 9) && player.sprite.animation != 9 && !actor.locked) {
            actor.targetIndex = -1;
        }
        if ((lastCursorAnim == 3 || lastCursorAnim == 4)) {
            if (player.sprite.animation == 0) {
                confirmLockTimer = 15;
            }
        }
        if (lastCursorAnim != player.sprite.animation) {
            if (moveSpeed <= 1 && (lastCursorAnim == 4 || lastCursorAnim == 3 || lastCursorAnim == 5 || lastCursorAnim == 2 || lastCursorAnim == 6) && player.sprite.animation == 0) {
                resetInput();
            }
            if (((lastCursorAnim == 2) || (player.sprite.animation == 2))) {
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

            if ((phase != 3) && (player.sprite.animation != 2)) {
                flags[9] = true;
            }
            switch (player.sprite.animation) {
                case 0:
                    // Orders a step to a spot 2 pixels behind the cursor along the member's
                    // facing. It is skipped when the cursor has not moved since the last order,
                    // and keysPressed is cleared so the press is not counted again.
                    if (keyState == keysPressed && !flags[19] && (lastOrderX != player.sprite.x || lastOrderY != player.sprite.y)) {
                        if (Level.actors[memberIndex].canMoveTo((player.sprite.x - (directionOffsets[actor.direction][0] << 1)),
                                (player.sprite.y - (directionOffsets[actor.direction][1] << 1)))) {
                            lastOrderX = player.sprite.x;
                            lastOrderY = player.sprite.y;
                            lastOrderKind = 0;
                            triggerTimedEvent((byte) 1, 150, (short) 193, false);
                        }
                        keysPressed = 0;
                    }
                    break;
                case 2:
                    if (keyState == keysPressed && Actor.hitCooldown < 1 && Actor.blowTargetIndex >= 0) {
                        if (Level.actors[Actor.blowTargetIndex] != null) {
                            if (actor != null) {
                                byte dir;
                                // Direction from the target to the member, folded toward vertical:
                                // 7, 0 and anything below 1 become 0, and 3..5 become 4.
                                // Directions 1, 2 and 6 stay, and the spot is 4 pixels from the
                                // target that way.
                                if ((dir = Actor.directionTo(actor.sprite.x - Level.actors[player.targetIndex].sprite.x, actor.sprite.y - Level.actors[player.targetIndex].sprite.y, false)) < 1 || dir == 7) {
                                    dir = 0;
                                } else if (dir == 3 || dir == 4 || dir == 5) {
                                    dir = 4;
                                }
                                if (actor.canMoveTo(Level.actors[player.targetIndex].sprite.x + (directionOffsets[dir][0] << 2),
                                        Level.actors[player.targetIndex].sprite.y + (directionOffsets[dir][1] << 2))) {
                                    pendingRequests[2] = true;
                                }
                            }
                        }
                    }
                    break;
                case 3:
                    // Uses one unit of the member's ammo kind and sets cooldown 4. Reaching health
                    // 1 clears lastOrderX/lastOrderY so the same spot can be ordered again.
                    if ((actor.cooldown == 0 && Actor.ammo[Actor.ammoKind[memberIndex]] > 0)) {
                        actor.direction = Actor.directionTo(player.sprite.x - actor.sprite.x, player.sprite.y - actor.sprite.y, false);
                        if (actor.action == 1) {
                            lastOrderX = 0;
                            lastOrderY = 0;
                        }
                        actor.setAction((byte) 2);
                        Actor.ammo[Actor.ammoKind[memberIndex]]--;
                        Actor.lastUsed = (short) Actor.ammoKind[memberIndex];
                        actionRequests[1] = true;
                        markTrigger((byte) 2);
                        if (Actor.ammoKind[memberIndex] == 0) {
                            playTrack(6, false);
                        }
                        actor.cooldown = 4;
                        setPendingPosition(memberIndex, 0, 0, 0);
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
                    if (actor.cooldown == 0 && (phase == 4 || Actor.potions[Actor.ammoKind[memberIndex]] > 0)) {
                        actor.direction = Actor.directionTo(player.sprite.x - actor.sprite.x, player.sprite.y - actor.sprite.y, false);
                        if (actor.action == 1) {
                            lastOrderX = 0;
                            lastOrderY = 0;
                        }
                        actor.setAction((byte) 2);
                        Actor.potions[Actor.ammoKind[memberIndex]]--;
                        Actor.lastUsed = (short) Actor.ammoKind[memberIndex];
                        actionRequests[2] = true;
                        if (player.sprite.animation == 14) {
                            markTrigger((byte) 8);
                        }
                        if (Actor.ammoKind[memberIndex] == 0) {
                            playTrack(17, false);
                        }
                        actor.cooldown = 25;
                        if (phase != 4) {
                            setPendingPosition(memberIndex, 0, 0, 0);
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
                    resetInput();
                    break;
                case 9:
                    // Locks onto the actor whose slot is in actor.targetIndex, aiming at its
                    // anchor x and at its frame box bottom (y minus offset plus boxH), 2 pixels
                    // over along facing.
                    if ((lastOrderX != player.sprite.x || lastOrderY != player.sprite.y)) {
                        Actor other = Level.actors[actor.targetIndex];
                        if (Level.actors[memberIndex].canMoveTo((other.frameCenter(true) - (directionOffsets[actor.direction][0] << 1)),
                                (other.sprite.y - (Menu.frameOriginY[other.spriteSet][Menu.animFrames[other.spriteSet][other.sprite.animation][other.sprite.frame]] & 0xff)
                                + Menu.frameHeight[other.spriteSet][Menu.animFrames[other.spriteSet][other.sprite.animation][other.sprite.frame]]
                                + (directionOffsets[Level.actors[memberIndex].direction][1] << 1)))) {
                            actor.locked = true;
                            Actor.dirDY = -1;
                            resetInput();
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
                placeCursor();
            }
        } else if ((keysPressed & 0x40000) != 0 && !flags[20]) {
            switch (player.sprite.animation) {
                case 0:
                    /* form formation */
                    if (lastOrderX != player.sprite.x || lastOrderY != player.sprite.y || lastOrderKind != 1) {
                        int members = 0;
                        for (int i = 0; i < partySize; i++) {
                            if (Level.actors[i] != null && Level.actors[i].spriteSet != 11) {
                                members++;
                            }
                        }
                        int attempts = 0;
                        int placed;
                        do {
                            switch (members) {
                                case 1:
                                    formationOffsets[0] = 0;
                                    formationOffsets[1] = 0;
                                    break;
                                case 2:
                                    formationOffsets[0] = -8;
                                    formationOffsets[1] = 0;
                                    formationOffsets[2] = 8;
                                    formationOffsets[3] = 0;
                                    break;
                                case 3:
                                    for (int k = 0; k < members << 1; k += 2) {
                                        formationOffsets[k] = (short) levelTiles[formationIndex][k >> 1];
                                        formationOffsets[k + 1] = (short) tileOffsets[formationIndex][k >> 1];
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
                            for (int k = 0; k < partySize; k++) {
                                if (Level.actors[k] != null && Level.actors[k].spriteSet != 11) {
                                    // Slots are taken by placed, not by member index, so a member
                                    // that cannot move leaves its cell to the next member.
                                    if (Level.actors[k].canMoveTo(player.sprite.x - (directionOffsets[Level.actors[k].direction][0] << 1) + formationOffsets[placed << 1],
                                            player.sprite.y - (directionOffsets[Level.actors[k].direction][1] << 1) + formationOffsets[(placed << 1) + 1])) {
                                        placed++;
                                    }
                                }
                            }
                        } while (!(placed == members || attempts >= formationCount));
                        // Any partial placement still counts as a formation order at this spot.
                        if (placed > 0) {
                            lastOrderX = player.sprite.x;
                            lastOrderY = player.sprite.y;
                            lastOrderKind = 1;
                            clearReadyFlags();
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if ((keysPressed & 0x20) != 0 && memberIndex != 2) {
            cycleAmmoKind();
        }
        if (stunned != 0) {
            if ((keysPressed & 0x1001) != 0) {
                clearActiveActor();
                resetInput();
            } else {
                player.configure((byte) 0, (byte) 5, (byte) 4);
                if (player.targetIndex >= 0 && Level.actors[player.targetIndex].team == 2) {
                    actionRequests[6] = true;
                }
            }
        }
        // While the member is on cooldown, the attack cursor is held at the start of its animation
        // and not advanced.
        if (player.sprite.animation == 7 && actor.cooldown > 0) {
            player.sprite.setAnimation(player.sprite.animation, 0);
            return;
        }
        player.sprite.update();
    }

    /**
     * Latches an attack on the actor at player.targetIndex when the member has no cooldown and
     * charges remain. The approach spot is 4 pixels from the target on the member's side, and the
     * request also goes through when isBlocked reports true.
     */
    private static void queueAttack(Actor actor) {
        Actor other = Level.actors[player.targetIndex];
        if ((actor == null || other == null)) {
            return;
        }
        if (actor.cooldown == 0 && Actor.charges > 0) {
            byte dir = Actor.directionTo(actor.sprite.x - other.sprite.x, actor.sprite.y - other.sprite.y, false);
            if (actor.isBlocked() || actor.canMoveTo(other.sprite.x + (directionOffsets[dir][0] << 2), other.sprite.y + (directionOffsets[dir][1] << 2))) {
                pendingRequests[1] = true;
            }
        }
    }

    /**
     * Keeps only the larger axis of the cursor-to-actor offset; a tie goes to vertical. Example:
     * cursor (100,50) and actor (90,48) give W=10, H=2, which becomes W=2, H=0, later shown as
     * push animation 1.
     */
    private static void queuePush(Actor actor) {
        pushOffsetX = player.sprite.x - actor.sprite.x;
        pushOffsetY = player.sprite.y - actor.sprite.y;
        if (Math.abs(pushOffsetX) > Math.abs(pushOffsetY)) {
            pushOffsetY = 0;
            if (pushOffsetX > 0) {
                pushOffsetX = 2;
            } else {
                pushOffsetX = -2;
            }
        } else {
            pushOffsetX = 0;
            if (pushOffsetY > 0) {
                pushOffsetY = 1;
            } else {
                pushOffsetY = -1;
            }
        }
        if (actor.canMoveTo(player.frameCenter(true) - pushOffsetX, player.frameCenter(false) - pushOffsetY)) {
            pendingRequests[0] = true;
        }
    }

    /**
     * Turns the member toward the cursor and stores the cursor as Actor.lastX/lastY before setting
     * the pending position, so the move has a target when it starts.
     */
    private static void startMove(Actor actor) {
        actor.direction = Actor.directionTo(player.sprite.x - actor.sprite.x, player.sprite.y - actor.sprite.y, false);
        actor.setAction((byte) 0);
        Actor.lastX = player.sprite.x;
        Actor.lastY = player.sprite.y;
        setPendingPosition(memberIndex, 0, 0, 0);
        playTrack(7, false);
    }









    /**
     * Does nothing when the active slot is empty. Otherwise it clears the actor's target and armed
     * mark, and an actor of type 12 is also set back to state 0 with the player placed on its
     * position.
     */
    private static void clearActiveActor()
    {
        Actor activeActor;
        if ((activeActor = Level.actors[memberIndex]) != null)
        {
            activeActor.targetIndex = -1;
            activeActor.armed = false;
            if (Level.actors[memberIndex].action == 12)
            {
                activeActor.setAction((byte) 0);
                player.sprite.x = activeActor.sprite.x;
                player.sprite.y = activeActor.sprite.y;
            }
        }
    }

    /**
     * Moves ammoKind[memberIndex] to the next step, wrapping at Actor.cursorLength. A step is
     * skipped when its x (actor 0) or y (other actors) is zero, or when it is the starting step.
     * The search gives up after four tries. For example, with start 0, length 3 and ammo
     * {5,0,7} for actor 0, step 1 is skipped and step 2 is accepted on try two, so playTrack(19,
     * false) runs.
     */
    public static void cycleAmmoKind()
    {
        int cycles = 0;
        byte start = Actor.ammoKind[memberIndex];
        do
        {
            cycles++;
            Actor.ammoKind[memberIndex]++;
            if (Actor.ammoKind[memberIndex] == Actor.cursorLength)
            {
                Actor.ammoKind[memberIndex] = 0;
            }
            if (memberIndex == 0)
            {
                if (Actor.ammo[Actor.ammoKind[memberIndex]] == 0)
                {
                    // In a do-while, continue jumps to the cycles test, so a skipped step still
                    // uses up one of the four tries.
                    continue;
                }
            }
            else
            {
                if (Actor.potions[Actor.ammoKind[memberIndex]] == 0)
                {
                    continue;
                }
            }
            if (Actor.ammoKind[memberIndex] == start)
            {
                continue;
            }
            break;
        }
        while (cycles < 4);
        // No usable step was found within four tries, so the step falls back to 0.
        if (cycles >= 4)
        {
            Actor.ammoKind[memberIndex] = 0;

            // For actor 1 with flags[20] set and a zero y at step 0, the two mode flags are
            // cleared. The player is placed one 16-unit tile ahead of the actor in its facing
            // direction; direction 2 gives an offset of (+16, 0). The view is then planned to
            // centre on that point.
            if (memberIndex == 1 && flags[20] && Actor.potions[Actor.ammoKind[memberIndex]] == 0)
            {
                flags[19] = false;
                flags[20] = false;
                player.setPosition(
                    Level.actors[memberIndex].sprite.x + (directionOffsets[Level.actors[memberIndex].direction][0] << 4),
                    Level.actors[memberIndex].sprite.y + (directionOffsets[Level.actors[memberIndex].direction][1] << 4)
                );
                planScroll(player.sprite.x, player.sprite.y);

                player.sprite.translate(0, 0);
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
        pendingPosition[0] = actorIndex;
        pendingPosition[1] = side;

        if (x > 0)
        {
            pendingPosition[2] = x;
            pendingPosition[3] = y;
        }
        else
        {
            pendingPosition[2] = Level.actors[actorIndex].sprite.x;
            pendingPosition[3] = Level.actors[actorIndex].sprite.y;
        }
    }

    // prepares a line-stepped scroll that centres the view on the given point
    private static void planScroll(int x, int y)
    {
        // The view origin is placed 88 left and 93 above the point and then clamped to
        // 0..Level.maxScrollX and 0..Level.maxScrollY. The two axes use different comparisons but give the
        // same result.
        x -= 88;
        if (x < 0)
        {
            x = 0;
        }
        if (x > Level.maxScrollX)
        {
            x = Level.maxScrollX;
        }
        y -= 93;
        if (y <= 0)
        {
            y = 0;
        }
        else if (y >= Level.maxScrollY)
        {
            y = Level.maxScrollY;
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
                scrollError = absDy - (absDx >> 1);
            }
            else
            {
                scrollError = absDx - (absDy >> 1);
            }
            flags[8] = true;
        }
    }

    /**
     * Returns one byte at dataCursor as 0..255 and advances the cursor by one.
     */
    public static short readUnsignedByte(byte[] b)
    {
        return (short) (b[dataCursor ++] & 0xFF);
    }

    /**
     * Little-endian: the bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come back
     * negative through the short cast. The cursor advances by two.
     */
    public static short readShort(byte[] b)
    {
        int v = (b[dataCursor] & 0xFF) + ((b[dataCursor + 1] & 0xFF) << 8);
        dataCursor += 2;
        return (short) v;
    }

    /**
     * Little-endian four-byte read that advances the cursor by four; it is the reader that
     * writeLong pairs with.
     */
    private static int readInt(byte[] b)
    {
        int v =
            ((b[dataCursor]     & 0xFF)) |
            ((b[dataCursor + 1] & 0xFF) <<  8) |
            ((b[dataCursor + 2] & 0xFF) << 16) |
            ((b[dataCursor + 3] & 0xFF) << 24);
        dataCursor += 4;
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
     * Stores the low 16 bits little-endian at dataCursor and advances by two.
     */
    private static void writeShort(int v)
    {
        saveBuffer[dataCursor ++] = (byte) (v & 0xFF);
        saveBuffer[dataCursor ++] = (byte) ((v >> 8) & 0xFF);
    }

    /**
     * Writes one length byte and then the bytes, which is the layout readString expects.
     */
    private static void writeBytes(byte[] b)
    {
        saveBuffer[dataCursor ++] = (byte) b.length;
        System.arraycopy(b, 0, saveBuffer, dataCursor, b.length);
        dataCursor += b.length;
    }

    /**
     * Reads the length byte at the cursor, builds the String from the bytes that follow with the
     * platform default encoding, and moves past both.
     */
    private static String readString()
    {
        String s = new String(saveBuffer, dataCursor + 1, saveBuffer[dataCursor] );
        dataCursor += saveBuffer[dataCursor] + 1;
        return s;
    }

    // dir: true writes the save record, false reads it
    private static void accessRecordStore(boolean dir, boolean recover)
    {
        // Header bytes 0 to 12 are written exactly as they sit in memory; on a read, getRecord
        // replaces them with the stored values.
        dataCursor = 13;
        RecordStore rs = null;
        try
        {
            // Opens or creates store "DF". Only the first enumerated record is used: setRecord
            // replaces it, and addRecord creates it when the store is empty.
            rs = RecordStore.openRecordStore("DF", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if(dir)
            {
                writeBytes(playerName.getBytes());
                writeShort(totalScore);
                // saveBuffer[11] is the number of score entries in use and must not exceed the 10
                // slots of the table arrays.
                for(int i = 0; i < saveBuffer[11]; i ++)
                {
                    writeBytes(recordNames[i].getBytes());
                    writeLong(recordScores[i]);
                    saveBuffer[dataCursor ++] = recordLevels[i];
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
                    playerName = readString();
                    totalScore = readShort(saveBuffer);
                    for(int i = 0; i < saveBuffer[11]; i ++)
                    {
                        recordNames[i] = readString();
                        recordScores[i] = readInt(saveBuffer);
                        recordLevels[i] = saveBuffer[dataCursor ++];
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
        dataCursor = 151;
        if (dir)
        {
            // The write and read branches must move through fields in exactly the same order and
            // widths; a field added to one branch must be added at the same point in the other.
            saveBuffer[dataCursor ++] = saveBuffer[10];
            saveBuffer[dataCursor ++] = retries;
            writeShort(totalScore);
            for (int i = 0; i < scriptCount; i ++)
            {
                saveBuffer[dataCursor ++] = (byte) ((Level.triggered[i]) ? 1 : 0);
            }
            // The triggered flags always take 20 bytes, padded after scriptCount entries, so
            // scriptCount must not exceed 20.
            dataCursor += 20 - scriptCount;
            // Each actor slot gets a presence byte. A present actor then gets 2 bytes of hp,
            // followed by 4 bytes of position for moveKind 0 or 1 byte of charge for moveKind 2
            // with subKind 4.
            for (int i = 0; i < Level.actors.length; i ++)
            {
                Actor actor = Level.actors[i];
                // a slot may be held by an actor a script released (command 6) instead
                for (int n = 0; n < Level.releasedCount; n ++)
                {
                    if (Level.releasedActors[n] != null && Level.releasedActors[n].slot == i)
                    {
                        actor = Level.releasedActors[n];
                        break;
                    }
                }
                // A slot counts as present when it holds an actor with hp or charge above zero.
                if (actor != null && (actor == null || actor.hp > 0 || actor.charge > 0))
                {
                    saveBuffer[dataCursor ++] = 1;
                    writeShort(actor.hp);
                    if (actor.type == 0)
                    {
                        writeShort(actor.sprite.x);
                        writeShort(actor.sprite.y);
                    }
                    else if (actor.type == 2 && actor.subtype == 4)
                    {
                        saveBuffer[dataCursor ++] = actor.charge;
                    }
                }
                else
                {
                    saveBuffer[dataCursor ++] = 0;
                }
            }

            for(int i = 0; i < slotCounts.length; i ++)
            {
                writeShort(slotCounts[i]);
            }

            writeShort(scrollX);
            writeShort(scrollY);
            writeShort(player.sprite.x);
            writeShort(player.sprite.y);

            writeShort(roundScore);

            saveBuffer[dataCursor ++] = memberIndex;

            // Stored as four bytes; readInt brings it back on restore.
            writeLong(playTimeMillis);

            saveBuffer[dataCursor ++] = (byte) (pendingRequests[0] ? 1 : 0);
            saveBuffer[dataCursor ++] = (byte) (pendingRequests[2] ? 1 : 0);
            saveBuffer[dataCursor ++] = (byte) (flags[20] ? 1 : 0);
            saveBuffer[dataCursor ++] = (byte) (flags[19] ? 1 : 0);
            saveBuffer[dataCursor ++] = (byte) (flags[5] ? 1 : 0);
            saveBuffer[dataCursor ++] = (byte) player.sprite.facing;

            saveBuffer[dataCursor ++] = (byte) player.targetIndex;
            saveBuffer[dataCursor ++] = (byte) ((pendingRequests[1]) ? 1 : 0);

            saveBuffer[dataCursor ++] = Actor.pushCooldown;
            saveBuffer[dataCursor ++] = Actor.stance;
            saveBuffer[dataCursor ++] = Actor.spellTimer;

            // Level.actors[memberIndex] must be non-null here, or the save throws and is dropped
            // by the caller's catch.
            saveBuffer[dataCursor ++] = Level.actors[memberIndex].action;

            saveBuffer[dataCursor ++] = (byte) Level.actors[memberIndex].targetIndex;

            // Three cursor points of two shorts each, followed by the spawn point.
            for (int i = 0; i <= 2; i ++ )
            {
                writeShort(Actor.ammo[i]);
                writeShort(Actor.potions[i]);
            }
            writeShort(Actor.lastX);
            writeShort(Actor.lastY);
        }
        else
        {
            saveBuffer[10] = saveBuffer[dataCursor ++];
            retries = saveBuffer[dataCursor ++];
            totalScore = readShort(saveBuffer);
            for(int i = 0; i < scriptCount; i ++)
            {
                Level.triggered[i] = saveBuffer[dataCursor ++] == 1;
            }

            dataCursor += 20 - scriptCount;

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
                    // Level.scriptEnd and lastStep set to -2 and fadeLevel to 16, before
                    // updateScript runs.
                    scriptIndex = s;
                    scriptStep = Level.scriptEnd[scriptIndex];
                    lastStep = -2;
                    fadeLevel = 16;
                    updateScript();
                }
            }
            for(int i = 0; i < Level.actors.length; i ++)
            {
                Actor actor = Level.actors[i];
                if (saveBuffer[dataCursor ++] == 0)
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
                        // An empty slot is looked up among all releasedActors by slot number, where
                        // the save side scanned only releasedCount entries.
                        for (int n = 0; n < Level.releasedActors.length; n ++)
                        {
                            if (Level.releasedActors[n] != null && Level.releasedActors[n].slot == i)
                            {
                                actor = Level.releasedActors[n];
                                break;
                            }
                        }
                    }
                    actor.hp = readShort(saveBuffer);
                    if (actor.type == 0)
                    {
                        actor.sprite.x = readShort(saveBuffer);
                        actor.sprite.y = readShort(saveBuffer);

                        actor.syncPosition();
                    }
                    else if (actor.type == 2 && actor.subtype == 4)
                    {
                        actor.charge = saveBuffer[dataCursor ++];
                        // A restored charge actor with no hp left is marked dying, with its death
                        // time set to the moment of the restore.
                        if (actor.hp <= 0)
                        {
                            actor.ready = false;
                            actor.exploding = true;
                            actor.deathTime = System.currentTimeMillis();
                        }
                    }
                }
            }

            for(int i = 0; i < slotCounts.length; i ++)
            {
                slotCounts[i] = readShort(saveBuffer);
                savedSlotCounts[i] = slotCounts[i];
            }

            scrollX = readShort(saveBuffer);
            scrollY = readShort(saveBuffer);
            // The player position is held in locals and applied only after the actor resets and
            // processActorAction, so the saved value is the one that stays.
            short playerX = readShort(saveBuffer);
            short playerY = readShort(saveBuffer);

            roundScore = readShort(saveBuffer);

            memberIndex = saveBuffer[dataCursor ++];
            // The four stored bytes are sign-extended into the long.
            playTimeMillis = readInt(saveBuffer);

            for(int i = 0; i < Level.actors.length; i ++)
            {
                if(Level.actors[i] != null)
                {
                    Level.actors[i].reset();
                }
            }
            processActorAction();

            player.sprite.x = playerX;
            player.sprite.y = playerY;

            pendingRequests[0] = saveBuffer[dataCursor ++] == 1;
            pendingRequests[2] = saveBuffer[dataCursor ++] == 1;
            flags[20] = saveBuffer[dataCursor ++] == 1;
            flags[19] = saveBuffer[dataCursor ++] == 1;
            flags[5] = saveBuffer[dataCursor ++] == 1;
            player.sprite.facing = saveBuffer[dataCursor ++];

            player.targetIndex = saveBuffer[dataCursor ++];
            // A saved target whose slot is now empty is dropped to -1.
            if (player.targetIndex != -1 && Level.actors[player.targetIndex] == null)
            {
                player.targetIndex = -1;
            }

            restoringTurn = true;
            placeCursor();
            restoringTurn = false;

            pendingRequests[1] = saveBuffer[dataCursor ++] == 1;
            Actor.pushCooldown = saveBuffer[dataCursor ++];
            Actor.stance = saveBuffer[dataCursor ++];
            Actor.spellTimer = saveBuffer[dataCursor ++];

            // Any turnDir other than -10 restarts the active actor's move through startMove.
            if (Actor.spellTimer != -10)
            {
                startMove(Level.actors[memberIndex]);
            }

            if (Actor.pushCooldown < 0 && pendingRequests[0])
            {
                if (player.targetIndex != -1 && Level.actors[player.targetIndex].isReady())
                {
                    queuePush(Level.actors[memberIndex]);
                }
            }

            // The saved type decides only whether the active actor is armed (type 12) and whether
            // an attack may be queued (non-zero type).
            byte actorType = saveBuffer[dataCursor ++];
            Level.actors[memberIndex].targetIndex = saveBuffer[dataCursor ++];
            if (actorType == 12)
            {
                Level.actors[memberIndex].armed = true;
            }
            if (pendingRequests[1] && !actionRequests[5] && actorType != 0)
            {
                queueAttack(Level.actors[memberIndex]);
            }

            for(int i = 0; i <= 2; i ++ )
            {
                Actor.ammo[i] = readShort(saveBuffer);
                Actor.potions[i] = readShort(saveBuffer);
            }

            Actor.lastX = readShort(saveBuffer);
            Actor.lastY = readShort(saveBuffer);
        }
    }

    private static void updateTimers()
    {
        // Adds the time since playTimeStart to the running total.
        playTimeMillis += (System.currentTimeMillis() - playTimeStart);

        if (saveBuffer[5] == 1 && roundOutcome == 1)
        {
            // Bit 0x80 hides entry 2 of menu 14. It is shown only when saveBuffer[5] is 1 and
            // roundOutcome is 1, and hidden otherwise.
            menuTextIds[14][2] &= ~0x80;
        }
        else
        {
            menuTextIds[14][2] |= 0x80;
        }

        if (appState == 2)
        {
            flags[1] = true;
        }

        // flags[22] takes the current value of flags[21].
        flags[22] = flags[21];

        setIndicatorVisible(false);
    }

    /**
     * Reads a.bin as a little-endian short count followed by that many four-byte ints; bytes 02 00
     * followed by eight bytes give spriteSetCount 2. The shared cursor is reset to 0 first.
     */
    private static void loadBinaryData()
    {
        spriteSetData = loadResource("/a.bin");
        dataCursor = 0;
        spriteSetCount = readShort(spriteSetData);

        spriteSetOffsets = new int[spriteSetCount];
        for (int i = 0; i < spriteSetCount; i ++)
        {
            spriteSetOffsets[i] = readInt(spriteSetData);
        }
    }

    private static void releaseBinaryData()
    {
        spriteSetData = null;
        spriteSetOffsets = null;
    }

    /**
     * texts.bin holds a short entry count, five int block sizes, and then five blocks of
     * length-prefixed entries. The count from the header is used for every block, so each block
     * must hold that many entries.
     */
    private static void loadTextData(boolean it)
    {
        int p = 0;
        dataCursor = 0;
        try
        {
            int index = 0;

            byte[] all;

            short count;

            textTable = new byte[count = readShort(all = loadResource("/texts.bin"))][];

            // skip the blocks that come before the selected one
            for (int i = 0; i < saveBuffer[2]; i ++)
            {
                // Reads the sizes of the blocks before block saveBuffer[2] and sums them.
                index += readInt(all);
            }

            // Skips the size ints still unread plus the summed sizes. For block 1 with a first
            // size of 300, the cursor goes from 6 to 6 + 300 + 16 = 322, which is 2 + 20 + 300,
            // the start of block 1.
            dataCursor += index + (5 - saveBuffer[2]) * 4;

            for (int i = 0; i < count; i ++)
            {
                short length = readShort(all);

                textTable[i] = new byte[length];
                System.arraycopy(all, dataCursor, textTable[i], 0, length);
                dataCursor += length;
            }
            if (it)
            {
                languageTexts = new byte[5][3][];
                for (int i = 0; i < 5; i ++)
                {
                    // Each block is found again from just after the count short.
                    dataCursor = 2;
                    index = 0;
                    for (int j = 0; j < i; j ++)
                    {
                        index += readInt(all);
                    }

                    dataCursor += index + (5 - i) * 4;

                    // Reads the first four entries of each block; entry 0 is skipped and entries 1
                    // to 3 go to languageTexts[i][0..2].
                    for(int j = 0; j <= 3; j ++)
                    {
                        short next = readShort(all);

                        if(j != 0)
                        {
                            languageTexts[i][j - 1] = new byte[next];
                            System.arraycopy(all, dataCursor, languageTexts[i][j - 1], 0, next);
                        }
                        dataCursor += next;
                    }
                }
            }
        }
        catch(Exception e) { }
    }

    private static String getText(int index)
    {
        return bytesToString(textTable[index]);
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

    private static String getSoftKeyText(int id)
    {
        getText(id);
        // On screen 0, ids 1 to 3 read stage block selectedItem-1; selectedItem 2 with id 3 gives
        // languageTexts[1][2]. This needs loadTextData(true) to have run; every other id reads textTable.
        if(id > 0 && id <= 3 && currentScreen == 0)
        {
            return bytesToString(languageTexts[selectedItem - 1][id - 1]);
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
        returnScreen = currentScreen;
        currentScreen = id;

        screenTextIds = menuTextIds[id];
        visibleItemCount = 0;
        selectedItem = y;
        lineScroll = 0;
        lineCount = 0;
        appState = 3;
        // Entry 4 of menu 14 is hidden whenever saveBuffer[8] is non-zero, saveBuffer[5] is not 1,
        // or a unit is active.
        if (saveBuffer[8] != 0 || saveBuffer[5] != 1 || scriptIndex >= 0)
        {
            menuTextIds[14][4] |= 0x80;
        }
        else
        {
            menuTextIds[14][4] &= ~0x80;
        }
        if (id == 2)
        {
            playTrack(0, true);
        }

        // Entry 4 of menu 2 is only ever shown here, never hidden again.
        if (saveBuffer[12] != 100)
        {
            menuTextIds[2][4] &= ~0x80;
        }

        if (saveBuffer[4] != 1 && saveBuffer[6] != 0 && saveBuffer[3] != -1)
        {
            menuTextIds[2][2] &= ~0x80;
        }
        else
        {
            menuTextIds[2][2] |= 0x80;
        }

        // A non-zero header on a row with items moves the starting selection down one, so y = 0
        // becomes item 1.
        if (screenTextIds[0] != 0 && screenTextIds.length - 3 > 0)
        {
            selectedItem ++;
        }

        // Counts only items without the 0x80 hidden bit.
        for (int i = 1; i <= screenTextIds.length - 3; i ++)
        {
            if ((screenTextIds[i] & 0x80) == 0)
            {
                visibleItemCount ++;
            }
        }

        flags[3] = (visibleItemCount > 10);
    }

    /**
     * Returns what handleCommand returns for the pressed command key, and false when no command
     * key was pressed.
     */
    private static boolean handleNavigation()
    {
        if (visibleItemCount > 0)
        {
            // Moves the selection back, wrapping from item 1 to the last item and skipping hidden
            // ones. This loop ends because visibleItemCount > 0 guarantees at least one visible
            // item.
            if ((keysPressed & 0x202) != 0)
            {
                do
                {
                    selectedItem --;
                    if (selectedItem <= 0)
                    {
                        selectedItem = screenTextIds.length - 3;
                    }
                }
                while ((screenTextIds[selectedItem] & 0x80) != 0);
            }
            else if ((keysPressed & 0x8004) != 0)
            {
                // Forward move: a row of length 6 has items 1 to 3, so item 3 wraps to 1, and a
                // hidden item 1 moves the selection on to 2.
                do
                {
                    selectedItem ++;
                    if (selectedItem > screenTextIds.length - 3)
                    {
                        selectedItem = 1;
                    }

                }
                while ((screenTextIds[selectedItem] & 0x80) != 0);
            }
        }
        else
        {
            // Paging through text lines: 11 lines fit when flags[1] is set, otherwise 13. With 20
            // lines and 13 shown, lineScroll runs from 0 to 7, and flags[2] is set on each change.
            int maxItems = (flags[1]) ? 11 : 13;

            if (lineCount > maxItems)
            {
                if (lineScroll < lineCount - maxItems && (keysPressed & 0x8004) != 0)
                {
                    lineScroll ++;

                    flags[2] = true;
                }
                else if (lineScroll > 0 && (keysPressed & 0x202) != 0)
                {
                    lineScroll --;

                    flags[2] = true;
                }
            }
        }

        // the last two entries of a row hold the soft key commands
        if ((keysPressed & 0x20) != 0)
        {
            return handleCommand(menuCommands[currentScreen][screenTextIds.length - 2]);
        }
        if ((keysPressed & 0x40) != 0)
        {
            return handleCommand(menuCommands[currentScreen][screenTextIds.length - 1]);
        }
        if ((keysPressed & 0x1001) != 0)
        {
            return handleCommand(menuCommands[currentScreen][selectedItem]);
        }
        return false;
    }

    /**
     * Draws up to count labels starting at lineScroll. startX advances by 9 per drawn line, or 8
     * when flags[1] is set, and its value after the last line is returned; 20 with three lines
     * gives 47.
     */
    private static int drawWrappedLines(Graphics g, int startX, int count)
    {
        int h = 1;
        if (flags[1])
        {
            h --;
        }
        for (int i = 0; i < count; i ++)
        {
            if (lineScroll + i < lineCount)
            {
                drawText(g, wrappedLines[lineScroll + i], 7, startX, (byte) 4, Graphics.LEFT, 162);
                startX += 8 + h;
            }
        }
        return startX;
    }






























    /**
     * Draws one frame of the current menu from yStart down: an optional title, up to ten items 12
     * pixels apart with blinking arrows on the selected one, the wrapped labels, the paging arrows
     * and two soft-key labels at the bottom.
     */
    private static void drawMenu(Graphics g, int yStart) {
        int y = yStart;
        // handleNavigation runs first, and when it returns true nothing is drawn this frame.
        if (!handleNavigation() && appState != 6) {
            drawBackdrop(g);
            if (appState < 5) {
                int i;
                if (screenTextIds[0] != 0) {
                    String foo;
                    // The title id keeps only its low seven bits, matching the masking in
                    // handleCommand.
                    foo = getText(screenTextIds[0] & 0x7F);
                    if (currentScreen == 0) {
                        int boo = selectedItem;
                        foo = bytesToString(languageTexts[boo - 1][2]);
                    }

                    drawText(g, foo, 10, y, (byte) 5, Graphics.HCENTER, 156);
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
                for (int j = 1; j < screenTextIds.length - 2 && item <= 10; j++) {
                    // A flagged entry uses up an item number but pulls y up 12, so later items
                    // close the gap. Example: for entries a, b flagged, c, item a is drawn at y,
                    // and c is drawn at (y - 12) + 2 * 12 = y + 12 as item 3, so selectedItem 3
                    // selects c.
                    if ((screenTextIds[j] & 128) != 0) {
                        y -= 12;
                        item++;
                    }
                    else {
                        int y2 = y + (item - 1) * 12;
                        if (selectedItem == item) {
                            drawText(g, getText(screenTextIds[j]), 10, y2, (byte) (4), Graphics.HCENTER, 156);

                            // On screens 19 and 3 a selected first entry is drawn without the side
                            // arrows.
                            if ((currentScreen == 19 || currentScreen == 3) && j == 1) {
                                item++;
                                continue;
                            }
                            // The clip is widened again because drawScrollArrows leaves it
                            // narrowed to the bottom band.
                            g.setClip(0,0,176,220);
                            g.drawImage(images[22], 10 + (arrowFrame >> 1), y2, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(images[21], 166 - (arrowFrame >> 1), y2, Graphics.TOP | Graphics.RIGHT);
                            arrowFrame = (arrowFrame + 1) % 8;
                        }
                        else {
                            drawText(g, getText(screenTextIds[j]), 10, y2, (byte) (4), Graphics.HCENTER, 156);
                        }

                        item++;
                    }
                }

                // 11 label lines are visible when flags[1] is set, otherwise 13; the same count
                // decides whether the next arrow is needed.
                i = flags[1] ? 11 : 13;
                drawWrappedLines(g, y, flags[1] ? 11 : 13);

                drawScrollArrows(g, lineScroll > 0, lineScroll + i < lineCount);

                // A zero in either of the last two entries means no soft-key label on that side;
                // both are drawn at y 212, one aligned left and one aligned right.
                if (screenTextIds[screenTextIds.length-2] != 0) {
                    drawText(g, getSoftKeyText(screenTextIds[screenTextIds.length-2]), 0, 212, (byte) 4, Graphics.LEFT, 176);
                }
                if (screenTextIds[screenTextIds.length-1] != 0) {
                    drawText(g, getSoftKeyText(screenTextIds[screenTextIds.length-1]), 0, 212, (byte) 4, Graphics.RIGHT, 176);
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
                wrappedLines[lineCount++] = text.substring(lastStart, end);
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
        wrappedLines[lineCount++] = text.substring(lastStart, end - 1);
    }

    /**
     * Loads the help page with the given index into the labels.
     */
    private static void loadHelpPage(int pageIndex2, boolean fullReset) {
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
        lineScroll = 0;
        lineCount = 0;

        // Each letter of the page selects one text entry.
        for (int i = startIndex; i < endIndex; i++) {
            wrapText(getText(105 + (word.charAt(i) - 97)), 162);
        }
        // Slots of menuTextIds[10] and menuCommands[10] pair a label id with a command number: slot
        // 1 is cleared, and slot 2 is set to label 2 with command 19, the same return used by
        // command 23.
        if (fullReset) {
            menuTextIds[10][1] = 0;
            menuCommands[10][1] = 0;
            menuCommands[10][0] = 0;
            menuTextIds[10][2] = 2;
            menuCommands[10][2] = 19;
        }
    }

    /**
     * Joins the four entered letters in order into playerName; nameLetters must be filled first, as
     * command 4 does.
     */
    private static void buildName() {
        playerName = "";
        for (int i = 0; i < 4; i++) {
            playerName += nameLetters[i];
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
            if (nameLetters[cursorPos] > 'A') {
                nameLetters[cursorPos]--;
            }
            else {
                nameLetters[cursorPos] = 'Z';
            }

            flags[2] = true;
        }
        else if ((keysPressed & 0x202) != 0) {
            if (nameLetters[cursorPos] < 'Z') {
                nameLetters[cursorPos]++;
            }
            else {
                nameLetters[cursorPos] = 'A';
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
            drawText(g, String.valueOf(nameLetters[i]), x, 95, (byte) 4, 0, 176);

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
    private static void drawRoundPanel(Graphics g, int x, int y, int width, int height, int borderColor, int middleColor, int bgColor, boolean fill) {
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
        // end in it, and from the branches of 26 and 30 that set appState without entering a screen.
        command &= 0x7F;
        switch (command) {
            case 1:
                // Text is reloaded and saved only when the choice differs from saveBuffer[2]; for
                // example, selectedItem 2 stores 1.
                if (saveBuffer[2] != selectedItem - 1) {
                    saveBuffer[2] = (byte) (selectedItem - 1);
                    loadTextData(false);
                    accessRecordStore(true, false);
                }
                flags[2] = true;
                // When returnScreen is 8 the command returns to screen 8 and then sets the return
                // target to 14 or 2 according to flags[1]; otherwise it opens screen 1.
                if (returnScreen == 8) {
                    enterScreen(8, 1);
                    if (phase == 5) {
                        puzzleText = getText(191 + introTextOffset);
                    }
                    returnScreen = flags[1] ? 14 : 2;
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
                    totalScore = 0;
                    saveBuffer[10] = 0;
                    saveBuffer[4] = 0;
                    saveBuffer[8] = 0;
                    levelIndex = saveBuffer[3] = 0;
                    accessRecordStore(true, false);
                    handleCommand(32);
                    returnScreen = 2;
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
                        nameLetters[i] = 'A';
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
                for (int i = 1; i <= menuTextIds[7].length - 3; i++) {
                    if (i > saveBuffer[7]) {
                        menuTextIds[7][i] |= 128;
                    }
                    else {
                        menuTextIds[7][i] &= ~128;
                    }
                }

                enterScreen(7, saveBuffer[7] - 1);
                return false;
            case 6:
                // exitRequested is set whether or not platformRequest throws; the exception is
                // only printed.
                try {
                    ((MIDlet) CMIDlet.midlet).platformRequest(moreGamesUrl);
                    System.out.println("redirect successfuly to " + moreGamesUrl);
                }
                catch (Exception e) {
                    System.out.println("error redirect to" + moreGamesUrl);
                }

                exitRequested = true;
            break;
            case 7:
                enterScreen(20, 0);
                recordScroll = 0;
            break;
            case 8:
                menuTextIds[8][1] = saveBuffer[0] == 0 ? 10 : 11;
                menuTextIds[8][2] = saveBuffer[1] == 0 ? 13 : 14;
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
                        wrapText((getText(98 + i)) +  ((MIDlet) CMIDlet.midlet).getAppProperty("MIDlet-Version"), 162);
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
                // Outside screen 1 this forwards to the command stored in menuCommands for the
                // current screen and selected item, and returns that command's result.
                if (currentScreen == 1) {
                    accessRecordStore(true, false);
                    enterScreen(2, 1);
                }
                else {
                    return handleCommand(menuCommands[currentScreen][selectedItem]);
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
                // The name is built every time, but it is added to the records only when totalScore is
                // non-zero.
                if (totalScore != 0) {
                    addRecord(playerName);
                }

                accessRecordStore(true, false);
                totalScore = 0;
                enterScreen(2, 1);
                return false;
            case 16:
                loadStep = 0;
                flags[7] = false;
                // saveBuffer[8] selects appState: 0, 3, 4 or 5 give 5, and 1 or 2 give 7. Value 5 is
                // also reset to 0, and any other value leaves appState unchanged.
                if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
                    appState = 5;
                }
                else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
                    appState = 7;
                }
                else if (saveBuffer[8] == 5) {
                    appState = 5;
                    saveBuffer[8] = 0;
                }

                flags[4] = true;
                flags[6] = false;
                playTimeMillis = 0L;
                retries = 0;
                return false;
            case 17:
            case 19:
                // Returning from any of the listed screens falls back to screen 2, or to 14 when
                // flags[1] is set; any other returnScreen is kept as the target.
                if (returnScreen == 0 || returnScreen == 10 || returnScreen == 11 || returnScreen == 6 || returnScreen == 5 || returnScreen == 17 || returnScreen == 18 || returnScreen == 19 || returnScreen == 3) {
                    if (flags[1]) {
                        returnScreen = 2 + 12;
                    }
                    else {
                        returnScreen = 2;
                    }
                }

                if (phase == 5 && returnScreen == 24) {
                    if (introPhase == 0) {
                        scrambleMessage();
                    }
                    else if (introPhase == 1) {
                        lineScroll = 0;
                        lineCount = 0;
                        // Intro texts are wrapped at 134 pixels instead of the usual 162.
                        wrapText(getText(178), 134);
                    }
                    else if (introPhase == 2) {
                        lineScroll = 0;
                        lineCount = 0;
                        wrapText(getText(191 + introTextOffset), 134);
                    }
                }

                // On screen 14, or with returnScreen 24, no menu is opened; the command chains into
                // 28 and returns true.
                if (currentScreen != 14 && returnScreen != 24) {
                    enterScreen(returnScreen, returnScreen == 2 ? 1 : 0);
                    return false;
                }
                else {
                    handleCommand(28);
                    return true;
                }
            case 18:
                saveBuffer[5] = 0;
                // The selected item picks the level; for example, selectedItem 3 gives level 2. The
                // old saveBuffer[8] is kept in previousPhase before levelPhases overwrites it.
                levelIndex = (byte) (selectedItem - 1);
                handleCommand(32);
                previousPhase = saveBuffer[8];
                saveBuffer[8] = levelPhases[levelIndex];
            break;
            case 20:
                helpPageIndex++;
                // The page index stops at lastHelpPage, and on the last page the next slot is emptied.
                // Slot 2 then becomes label 55 with command 21, which steps back.
                if (helpPageIndex >= lastHelpPage) {
                    helpPageIndex = lastHelpPage;
                    menuTextIds[10][1] = 0;
                    menuCommands[10][1] = 0;
                }

                loadHelpPage(helpPageIndex, false);
                menuTextIds[10][2] = 55;
                menuCommands[10][2] = 21;
            break;
            case 21:
                helpPageIndex--;
                // Back on page 0, slot 2 returns to command 19; on any other page the next slot is
                // restored to label 54 with command 20.
                if (helpPageIndex == 0) {
                    menuTextIds[10][2] = 2;
                    menuCommands[10][2] = 19;
                }
                else {
                    menuTextIds[10][1] = 54;
                    menuCommands[10][1] = 20;
                }

                loadHelpPage(helpPageIndex, false);
            break;
            case 22:
                int slot;
                // The second menu item flips slot 1 and any other item flips slot 0. Each slot's
                // label switches between 10 + 3 * slot and 11 + 3 * slot, the same ids command 8
                // uses.
                slot = (selectedItem == 2) ? 1 : 0;

                saveBuffer[0 + slot] = (byte) (1 - saveBuffer[0 + slot]);
                menuTextIds[currentScreen][1 + slot] = saveBuffer[0 + slot] == 0 ? 10 + 3 * slot : 11 + 3 * slot;

                if (slot == 1) {
                    // Turning slot 1 to 0 vibrates for 200 milliseconds. Turning slot 0 to 0 plays
                    // track 0 unless flags[1] is set, and turning it to 1 stops the primary
                    // player.
                    if (saveBuffer[1] == 0) {
                        Display.getDisplay(CMIDlet.midlet).vibrate(200);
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
                menuTextIds[0][menuTextIds[0].length - 1] = 2;
                menuCommands[0][menuTextIds[0].length - 1] = 19;
                enterScreen(0, saveBuffer[2]);
            break;
            case 24:
                enterScreen(10, 0);

                String foo = getText(119);

                // Starting at -1 makes the space count equal the last page index; for example, "ab
                // cd " has two spaces, giving pages 0 and 1.
                lastHelpPage = -1;
                helpPageIndex = 0;
                for (int i = 0; i < foo.length(); i++) {
                    if (foo.charAt(i) == ' ') {
                        lastHelpPage++;
                    }
                }

                loadHelpPage(0, true);
                menuTextIds[10][1] = 54;
                menuCommands[10][1] = 20;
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
                        totalScore = 0;
                        saveBuffer[10] = 0;
                        saveBuffer[4] = 0;
                        saveBuffer[8] = 0;
                        levelIndex = saveBuffer[3] = 0;
                        accessRecordStore(true, false);
                        handleCommand(32);
                        returnScreen = 2;
                    break;
                    case 13:
                        accessRecordStore(true, false);
                        exitRequested = true;
                    break;
                    case 15:
                        loadStep = 0;
                        flags[7] = true;
                        if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || phase == 6 || phase == 4) {
                            appState = 5;
                        }
                        else if (saveBuffer[8] == 1 || saveBuffer[8] == 2 || saveBuffer[8] == 5) {
                            appState = 7;
                        }

                        flags[6] = false;
                        // When saveBuffer[8] is 5, initWavePuzzle runs and appState becomes 2, overriding
                        // the value chosen above.
                        if (saveBuffer[8] == 5) {
                            initWavePuzzle();
                            appState = 2;
                            return true;
                        }

                        playTimeMillis = 0L;

                    break;
                    case 16:
                        if (saveBuffer[5] == 0) {
                            saveBuffer[8] = previousPhase;
                        }

                        if (returnScreen == 19) {
                            images[44] = null;
                        }

                        flags[1] = false;
                        flags[17] = false;
                        // The short pause comes before screen 2 is opened. Cleanup and the
                        // slotCounts reset are skipped when returnScreen is 4.
                        sleepFor(500);
                        enterScreen(2, 1);

                        if (returnScreen != 4) {
                            cleanup(false);

                            for (int i = 0; i < slotCounts.length; i++) {
                                slotCounts[i] = 0;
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
                        // Command 16 sets appState again from saveBuffer[8], which is 0 here, so it
                        // stays 5.
                        appState = 5;
                        levelIndex = saveBuffer[12];
                        handleCommand(16);
                    break;
                }
                return false;
            case 27:
                if (flags[17]) {
                    enterResultScreen();
                    flags[17] = false;
                }
                else {
                    enterScreen(returnScreen, returnScreen == 2 ? 1 : 0);
                }
            break;
            case 28:
                // Command 28 prepares the running phases in a fixed order: flags and dirty slots
                // are reset, appState becomes 2, playTimeStart is stamped and level images are loaded
                // before input is reset.
                popupPhase = 0;
                if (scriptIndex < 0) {
                    flags[11] = true;
                }

                flags[10] = true;
                resetDirtySlots();
                appState = 2;
                setIndicatorVisible(flags[22]);

                if (phase == 5) {
                    scrambleMessage();
                }

                playTimeStart = System.currentTimeMillis();
                flags[6] = false;
                loadLevelImages();
                resetInput();
                // In phase 6 one frame is run with the shared graphics before openDialog receives
                // dialogTextId and dialogPortrait.
                if (phase == 6) {
                    runFrame(graphics);
                    openDialog(dialogTextId, dialogPortrait);
                }
                return true;
            case 29:
                loadStep = 0;
                if (saveBuffer[5] == 1) {
                    // A saved level of -1 sets slot 4, clears slots 5 and 6, lowers slot 10 by
                    // one, saves, and shows screen 19 with image 44 and track 4. Command 26 on
                    // screen 16 drops image 44 when returnScreen is 19.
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
                        returnScreen = 2;
                    }

                }
                else {
                    saveBuffer[8] = previousPhase;
                    enterScreen(7, 0);
                }

            break;
            case 30:
                if (currentScreen == 17) {
                    loadStep = 0;
                    // flags[7] is raised unless saveBuffer[8] is 1; appState follows the same choice
                    // as command 16 but without resetting value 5.
                    if (saveBuffer[8] != 1) {
                        flags[7] = true;
                    }

                    if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
                        appState = 5;
                    }
                    else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
                        appState = 7;
                    }

                    flags[6] = false;
                    playTimeMillis = 0L;
                    return true;
                }
                else {
                    enterScreen(15, 0);
                }

            break;
            case 31:
                enterScreen(16, 0);

                // Screen 16 sets flags[1] for every return target except 4.
                if (returnScreen == 4) {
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

        recordScores[9] = 1000;
        recordScores[8] = 2000;
        recordScores[7] = 3000;
        recordScores[6] = 4000;
        recordScores[5] = 5000;
        recordScores[4] = 6000;
        recordScores[3] = 7000;
        recordScores[2] = 8000;
        recordScores[1] = 9000;
        recordScores[0] = 10000;

        for (int i = 0; i < recordLevels.length; i++) {
            recordLevels[i] = 0;
        }
    }

    /**
     * Draws the stage summary when currentScreen is 18, and the ten-entry high-score list
     * otherwise, inside one framed panel.
     */
    private static void drawScorePanel(Graphics g) {
        // Scrolling is possible only with more than six records, and recordScroll stays within
        // 0..4, so the six-row window never passes entry 9.
        if (6 < saveBuffer[11]) {
            if (recordScroll < 4 && (keysPressed & 0x8004) != 0) {
                recordScroll++;
                flags[2] = true;
            }
            if (recordScroll > 0 && (keysPressed & 0x202) != 0) {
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
                    drawText(g, getText(163), 7, currentY, (byte) 4, Graphics.HCENTER, 162);
                }
                currentY += 11;
                rankSprite.setAnimation(7 + saveBuffer[10], 0);
                int spriteTop = currentY + 5;
                // centre the sprite frame horizontally
                int centerX = 176 - (Menu.frameWidth[27][Menu.animFrames[27][7][rankSprite.frame]] & 0xff) >> 1;
                // The frame's own offsets are subtracted so that its visible box, not its origin,
                // is what lands at the centred position.
                int drawY = spriteTop - (Menu.frameOriginY[27][Menu.animFrames[27][7][rankSprite.frame]] & 0xff);
                int drawX = centerX - (Menu.frameOriginX[27][Menu.animFrames[27][7][rankSprite.frame]] & 0xff);
                rankSprite.x = drawX + scrollX;
                rankSprite.y = drawY + scrollY;
                rankSprite.draw(g, 0);
                // The next row begins 5 pixels below the sprite frame's bottom.
                currentY = spriteTop + (5 + (Menu.frameHeight[27][Menu.animFrames[27][7][rankSprite.frame]] & 0xff));
            }
            // The panel starts 3 pixels above the first row; 102 fits six 16-pixel record rows
            // plus 6, and 72 fits six 11-pixel stat lines plus 6.
            int panelY = currentY - 3;
            int panelHeight = 102;
            if (currentScreen == 18) {
                panelHeight = 72;
            }
            drawRoundPanel(g, 4, panelY, 168, panelHeight, 13462801, 5580324, 0, false);
            if (currentScreen == 18) {
                // Entry 4 is passed with top false, so a value such as 12 shows as "-12".
                for (int i = 0; i <= 5; i++) {
                    if (i == 4) {
                        currentY = drawStatLine(g, currentY, getText(i + 142), savedSlotCounts[i], false);
                    } else {
                        currentY = drawStatLine(g, currentY, getText(i + 142), savedSlotCounts[i], true);
                    }
                }
                if (saveBuffer[5] == 1) {
                    currentY += 11;
                    currentY = drawStatLine(g, currentY, getText(148), totalScore, true);
                }
            } else {
                rankSprite.setAnimation(0, 0);
                int rowX = 7 - (Menu.frameOriginX[27][Menu.animFrames[27][0 + rankSprite.animation][rankSprite.frame]] & 0xff);
                int end;
                // The window ends at the smaller of recordScroll + 6 and 10; with recordScroll 4
                // it shows entries 4..9.
                if ((end = recordScroll + 6) > 10) {
                    end = 10;
                }
                for (int i = recordScroll; i < end; i++) {
                    rankSprite.setAnimation(0 + recordLevels[i], 0);
                    int rowY = currentY - (Menu.frameOriginY[27][Menu.animFrames[27][0 + rankSprite.animation][rankSprite.frame]] & 0xff);
                    rankSprite.x = rowX + scrollX;
                    rankSprite.y = rowY + scrollY;
                    g.setClip(0, 0, 176, 220);
                    rankSprite.draw(g, 0);
                    // Centres 8-pixel-high text on the frame: a frame 16 pixels high gives textY =
                    // rowY + 4.
                    int textY = rowY + ((Menu.frameHeight[27][Menu.animFrames[27][0 + rankSprite.animation][rankSprite.frame]] & 0xff) - 8 >> 1);
                    drawText(g, String.valueOf(i + 1), 0, textY, (byte) 4, Graphics.RIGHT, 29);
                    drawText(g, recordNames[i], 40, textY, (byte) 4, Graphics.LEFT, 176);
                    drawText(g, "" + recordScores[i], 0, textY, (byte) 4, Graphics.RIGHT, 169);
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
        drawText(g, left, x1, currentY, (byte) 4, Graphics.LEFT, 162);
        if (top || value == 0) {
            drawText(g, "" + value, x1, currentY, (byte) 4, Graphics.RIGHT, 162);
        } else {
            drawText(g, "-" + value, x1, currentY, (byte) 4, Graphics.RIGHT, 162);
        }
        currentY += 11;
        return currentY;
    }

    /**
     * Picks the selectable actor nearest the bottom of the screen as target and
     * sets the player's animation for the resulting action.
     */
    private static void updateSelection(boolean i) {
        Actor yourTurnActor = Level.actors[memberIndex];
        Actor targetedCharacter = null;
        lastButton = -1;

        int candiIndex = -1;
        // Skips null, finished, inactive and unselectable actors, plus kind 2 actors playing
        // animations 83..88.
        for (int j = 0; j < Level.actors.length; j++) {
            if (Level.actors[j] == null || Level.actors[j].finished || !Level.actors[j].visible) {
                continue;
            }
            if (Level.actors[j].type == 2) {
                if (Level.actors[j].sprite.animation >= 83 && Level.actors[j].sprite.animation <= 88) {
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
                    || (Level.actors[candiIndex] != null && Level.actors[j].sprite.y > Level.actors[candiIndex].sprite.y)
                    || candiIndex == memberIndex) {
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
        if (yourTurnActor != null && yourTurnActor.action == 12 && yourTurnActor.spriteSet != 11) {
            return;
        }

        if (candiIndex != -1) {
            targetedCharacter = Level.actors[candiIndex];
            lastButton = targetedCharacter.id;
            // Kind 16 targets set animation 9 only when findIndexById gives -1 or the active
            // index; with flags[20] set, the animation is reset to 0 instead.
            if (targetedCharacter.type == 16) {
                if (flags[20]) {
                    player.sprite.setAnimation(0, 0);
                    return;
                }

                int owner = findIndexById(targetedCharacter.id);
                if (player.sprite.animation != 9 && (owner == -1 || owner == memberIndex)) {
                    player.sprite.setAnimation(9, 0);
                    yourTurnActor.targetIndex = targetedCharacter.id;
                }
                return;
            }
            if (targetedCharacter.type == 7 || targetedCharacter.type == 15) {
                applyMoveResult(true, targetedCharacter);
                return;
            }
            // These pairings of target kind and the active actor's aiType end in the refused
            // result (animation 1 outside spotlight mode).
            if (targetedCharacter.type == 5 && targetedCharacter.subtype != 2
                    || yourTurnActor.subtype != 2 && targetedCharacter.type == 3
                    || yourTurnActor.subtype == 2 && targetedCharacter.type == 3 && targetedCharacter.sprite.animation == 3) {
                applyMoveResult(false, targetedCharacter);
                return;
            }
            // An aiType 2 actor tries canAttackUnit, and aiTypes 0 and 1 try tryMoveToUnit; on
            // success selectAction has already set the animation, so the method returns.
            if (yourTurnActor.subtype == 2) {
                if (targetedCharacter.type != 14 && canAttackUnit(targetedCharacter.id)) {
                    return;
                }
                if (targetedCharacter.type == 3) {
                    applyMoveResult(false, targetedCharacter);
                    return;
                }
            } else if ((yourTurnActor.subtype == 0 || yourTurnActor.subtype == 1)
                    && (targetedCharacter.type != 2 || targetedCharacter.subtype != 3)
                    && targetedCharacter.type != 0
                    && targetedCharacter.type != 14
                    && tryMoveToUnit(targetedCharacter.id)) {
                return;
            }
        }

        // cursorBusy is refreshed from player.isBusy() only while flags[14] is set, and otherwise
        // keeps its old value.
        cursorBusy = flags[14] ? player.isBusy() : cursorBusy;
        if (cursorBusy) {
            shouldMove = false;
            // The null target is guarded by the candiIndex == -1 test, which short-circuits before
            // targetedCharacter is read.
            if (flags[19] && !flags[13] && player.sprite.animation == 15
                    && (candiIndex == -1 || targetedCharacter.type != 2)) {
                player.sprite.animation = 0;
            }
        } else if (!i) {
            shouldMove = Level.canReach((short) yourTurnActor.sprite.x, (short) yourTurnActor.sprite.y,
                    (short) player.sprite.x, (short) player.sprite.y);
        }
        applyMoveResult(shouldMove, targetedCharacter);
    }

    /**
     * Tries actions in order: action 7 for kind 0 only when lastHp has moved away from
     * lastMaxHp, action 6 for kind 2 with aiType 3, and otherwise action 2 for other kind 2
     * actors, then action 5 for any target except kind 3 with aiType 0.
     */
    private static boolean canAttackUnit(int id) {
        if (Level.actors[id].type == 0) {
            if (Level.actors[id].lastHp != Level.actors[id].lastMaxHp) {
                if (selectAction(11881, (short) 7, id, Actor.charges)) {
                    return true;
                }
                return false;
            }
        } else if (Level.actors[id].type == 2 && Level.actors[id].subtype == 3) {
            if (selectAction(21316, (short) 6, id, (short) 1)) {
                return true;
            }
        } else {
            if (Level.actors[id].type == 2 && Level.actors[id].subtype != 3
                    && selectAction(1225, (short) 2, id, (short) 1)) {
                return true;
            }
            if ((Level.actors[id].type != 3 || Level.actors[id].type == 3 && Level.actors[id].subtype != 0)
                    && selectAction(15376, (short) 5, id, Actor.spells)) {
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
        } else if (Level.actors[memberIndex].subtype == 0
                && selectAction(10404, (short) 3, id, Actor.ammo[Actor.ammoKind[0]])) {
            nudgeTowardUnit(id);
            return true;
        } else if (Level.actors[memberIndex].subtype == 1
                && selectAction(23716, (short) 4, id, Actor.potions[Actor.ammoKind[1]])) {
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
        final int x = player.sprite.x - (i >> 1) - scrollX;
        final int y = player.sprite.y - (j >> 1) - scrollY;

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
        if (player.sprite.animation == 14 || player.sprite.animation == 15) {
            player.sprite.x += dirDX[animFrame];
            player.sprite.y += dirDY[animFrame];
            player.draw(g);
            player.sprite.x -= dirDX[animFrame];
            player.sprite.y -= dirDY[animFrame];
        }
    }

    /**
     * Clears flags[13] and, if a target was selected, asks Level.findPath for a mode-1 route from
     * the active actor to it, including the end cell.
     */
    private static void clearTarget() {
        flags[13] = false;
        if (lastButton != -1) {
            int fromX = 0;
            int fromY = 0;
            int toX = Level.actors[lastButton].sprite.x;
            int toY = Level.actors[lastButton].sprite.y;

            byte mode = 1;
            boolean includeEnd = true;
            Level.findPath(Level.actors[memberIndex].sprite.x, Level.actors[memberIndex].sprite.y, toX, toY, mode,
                    includeEnd);
        }
    }

    /**
     * Only a moving kind 2 target counts: negative velocity moves the player up one pixel, and any
     * other velocity moves it down one.
     */
    private static void nudgeTowardUnit(int id) {
        if (Level.actors[id].type == 2 && Level.actors[id].isMoving()) {
            if (Level.actors[id].velocity < 0) {
                player.sprite.y--;
                return;
            }
            player.sprite.y++;
        }
    }

    /**
     * The route ends at the player's position, or at the actor's own position when it is kind 2;
     * it passes only if findPath reaches that exact point and findOccupant reports no occupant
     * there.
     */
    private static boolean hasClearPath(int id, boolean noMovePasser) {
        int fromX = Level.actors[memberIndex].sprite.x;
        int fromY = Level.actors[memberIndex].sprite.y;
        int toX = player.sprite.x;
        int toY = player.sprite.y;
        if (Level.actors[id].type == 2) {
            toX = Level.actors[id].sprite.x;
            toY = Level.actors[id].sprite.y;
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
        if (per.type == 2 && per.subtype == 6 && per.action == 6) {
            return false;
        }
        if (per.type == 5 && per.subtype == 2 && action == 2 && !flags[19]) {
            return false;
        }

        // Spotlight mode skips the accepts check and uses animations 15 (refused) and 14
        // (allowed); the use and path checks are waived when phase is 4, and the path check
        // alone when flags[13] is set.
        if (flags[19]) {
            if (phase != 4 && (uses <= 0 || !flags[13] && !hasClearPath(id, action == 0))) {
                player.sprite.setAnimation(15, 0);
                return false;
            }
            player.sprite.setAnimation(14, 0);
            return true;
        }
        // Actions 5 and 6 need no clear path; action 2 asks hasClearPath for mode 0, and the
        // others for mode 1.
        if (uses > 0 && per.accepts(tileId, action)
                && (action == 5 || action == 6 || hasClearPath(id, action == 2))) {
            // setAnimation is called only on a change, so a repeated selection leaves the running
            // animation alone.
            if (player.sprite.animation != action) {
                player.sprite.setAnimation(action, 0);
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
            if ((mypet == null || mypet.type == 14)
                    && (player.sprite.animation == 14 || player.sprite.animation == 15)) {
                player.sprite.setAnimation(1, 0);
            }
            return;
        } else {
            if (ok) {
                if (player.sprite.animation != 0) {
                    player.sprite.setAnimation(0, 0);
                }
            } else {
                player.sprite.setAnimation(1, 0);
            }
        }
    }

    /**
     * Skips actors with no groupFlags unless they are kind 0, and does nothing once roundOutcome is
     * 2 or 8.
     */
    private static void updateTurnState(Actor yourTurnActor) {
        if (yourTurnActor.groupFlags == 0 && yourTurnActor.type != 0) {
            return;
        }
        if (roundOutcome == 2 || roundOutcome == 8) {
            return;
        }
        byte tempi = (byte) (yourTurnActor.groupFlags & 1);
        // The range test holds only when bit 0 of groupFlags is set.
        if (tempi >= 1 && tempi <= 1) {
            targetsCleared++;
        }
        // With targetCount 3, the third flagged actor to finish brings targetsCleared to 3 and sets
        // roundOutcome 2; a kind 0 actor sets roundOutcome 4 and counts a retry if roundEndTimer was 0.
        if (yourTurnActor.type == 0) {
            if (roundEndTimer == 0) {
                roundEndTimer = 3;
                retries++;
            }
            roundOutcome = 4;
        } else if (targetCount > 0 && targetCount == targetsCleared) {
            roundOutcome = 2;
            roundEndTimer = 3;
        }
    }

    private static void countTargetUnit(Actor yourTurnActor) {
        if (yourTurnActor == null) {
            return;
        }

        byte tempi = (byte) (yourTurnActor.groupFlags & 1);
        if (tempi >= 1 && tempi <= 1) {
            targetCount++;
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
                recordScores[saveBuffer[11]] = totalScore;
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
            recordScores[posi] = totalScore;
            recordLevels[posi] = saveBuffer[10];
        }
    }

    private static int findRecordSlot() {
        int i = 0;
        // first entry whose score is lower than the current one
        for (; i < saveBuffer[11] && totalScore <= recordScores[i]; i++) {
        }
        return i;
    }

    // Reads the big-endian int stored at the given index of the packed table.
    private static int readPackedInt(int index) {
        // Entry n starts at byte 4n; each byte is masked with 0xff so its sign does not spread
        // into the higher bits.
        int start = index << 2;
        return (sineTable[start] & 0xff) << 24 | (sineTable[start + 1] & 0xff) << 16
                | (sineTable[start + 2] & 0xff) << 8 | sineTable[start + 3] & 0xff;
    }

    /**
     * Rounds a value onto five steps: below 40 gives 0, 54 gives 45, 55 gives 65, 84 gives 80, and
     * 85 or more gives 90.
     */
    private static int snapAngle(int value) {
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
     * Sets phase 5, loads image 20 as the intro background, seeds seededRandom from the clock, and
     * picks both wave shapes plus the message text.
     */
    private static void initWavePuzzle() {
        phase = 5;
        saveBuffer[8] = 5;

        loadImage(20);

        seededRandom = new Random(System.currentTimeMillis());
        lastTime = System.currentTimeMillis();
        introPhase = 0;
        // Target ranges are period 15..32 and amplitude 15..27; the starting wave uses the wider
        // ranges 10..45 and 10..36.
        targetPeriod = Math.abs(seededRandom.nextInt()) % 18 + 15;
        targetAmplitude = Math.abs(seededRandom.nextInt()) % 13 + 15;
        wavePeriod = Math.abs(Math.abs(seededRandom.nextInt()) % 36 + 10);
        waveAmplitude = Math.abs(Math.abs(seededRandom.nextInt()) % 27 + 10);
        // the starting wave must differ from the target wave
        while (Math.abs(targetAmplitude - waveAmplitude) < 2 && Math.abs(targetPeriod - wavePeriod) < 2) {
            wavePeriod = Math.abs(Math.abs(seededRandom.nextInt()) % 36 + 10);
            waveAmplitude = Math.abs(Math.abs(seededRandom.nextInt()) % 27 + 10);
        }
        // Map 5 uses text 192 and every other map uses text 191.
        if (levelIndex == 5) {
            introTextOffset = 1;
        } else {
            introTextOffset = 0;
        }

        puzzleText = getText(191 + introTextOffset);

        scrambleMessage();
    }

    private static void paintIntro(Graphics g) {
        g.drawImage(images[20], 0, 0, Graphics.TOP | Graphics.LEFT);

        // With introPhase 1, the text band is blanked every other frame as flashToggle toggles, which
        // makes the message flash.
        if (flashToggle == 1 && introPhase == 1) {
            g.setColor(0);
            g.fillRect(14, 143, 146, 24);
        }

        flashToggle = 1 - flashToggle;

        waveShift += 7;
        // Once the shift reaches 146, whole cycles of 2 * period are removed until it drops below
        // 36: with period 24, 147 becomes 99, 51 and then 3.
        if (waveShift >= 146) {
            for (int i = 0; i < 20; i++) {
                waveShift -= 2 * wavePeriod;
                if (waveShift < 36) {
                    break;
                }
            }
        }
        // Centres the 8-pixel lines in the 24-pixel band at row 143; two lines start at 147.
        int startY = 143 + (24 - 8 * lineCount) / 2;
        for (int j = 0; j < lineCount; j++) {
            drawText(g, wrappedLines[j], 0, 8 * j + startY, (byte) 4, Graphics.HCENTER, 176);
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
        // waveShift, so the shifted wave still reaches the left edge.
        int horMax = 146 / (2 * period) + 1;
        int start = -(horMax + waveShift / (2 * period));
        int end = horMax;
        for (int i = start; i < end; i++) {
            for (int j = 0; j < 2 * period; j++) {
                int x = 14 + 2 * period * i + j + waveShift;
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









    /**
     * Runs one frame of the puzzle: either it advances the timed reveal, or it applies a size key,
     * or it detects that the target size has been reached.
     */
    private static void updateWavePuzzle(Graphics g)
    {
        if(introPhase != 0)
        {
            // State 1 lasts 3 s, then the text at index 191 + introTextOffset replaces the match text
            // and becomes the new scramble source.
            if(introPhase == 1 && System.currentTimeMillis() - lastTime > 3000L)
            {
                lastTime = System.currentTimeMillis();
                introPhase = 2;
                lineScroll = 0;
                lineCount = 0;
				puzzleText = getText(191 + introTextOffset);
				wrapText(getText(191 + introTextOffset), 134);
            }
            else
            if(System.currentTimeMillis() - lastTime > 3000L)
            {
                scriptIndex = -1;
                roundEndTimer = 1;
                roundOutcome = 2;
                tickRoundEnd(g);
                playFrames = 0L;
                flags[11] = true;
				flags[10] = true;
				resetDirtySlots();
            }
        } else
        if(!handleOptionKey())
        {
            // Keys only act while either axis still differs from the target, and every step
            // re-scrambles the text to show how close the player is.
            if(Math.abs(targetAmplitude - waveAmplitude) != 0 || Math.abs(targetPeriod - wavePeriod) != 0)
            {
                if((keyState & 0x202) != 0)
                {
                    waveAmplitude++;
                    if(waveAmplitude > 43)
                        waveAmplitude = 43;
                    scrambleMessage();
                } else
                if((keyState & 0x8004) != 0)
                {
                    waveAmplitude--;
                    if(waveAmplitude < 10)
                        waveAmplitude = 10;
                    scrambleMessage();
                } else
                if((keyState & 0x2010) != 0)
                {
                    wavePeriod++;
                    if(wavePeriod > 60)
                        wavePeriod = 60;
                    scrambleMessage();
                } else
                if((keyState & 0x808) != 0)
                {
                    wavePeriod--;
                    if(wavePeriod < 15)
                        wavePeriod = 15;
                    scrambleMessage();
                }
            } else
			{
				// Both axes match, so play track 7, start the 3 s timer and show text 178 with an
				// empty scramble source.
				lastTime = System.currentTimeMillis();
				playTrack(7, false);
				introPhase = 1;
				lineScroll = 0;
				lineCount = 0;
				puzzleText = "";
				wrapText(getText(178), 134);
			}
        }
    }

    // Hides characters of the status text; the farther from the target size, the more are hidden
    private static void scrambleMessage()
    {
        // The reveal text sets puzzleText to "", and this check makes key presses leave that text
        // untouched.
        if(puzzleText == "")
            return;
        // Snaps to the target when both axes are within one step, e.g. target 20x30 with current
        // 21x29 becomes 20x30 and nothing is hidden.
        if(Math.abs(targetAmplitude - waveAmplitude) < 2 && Math.abs(targetPeriod - wavePeriod) < 2)
        {
            waveAmplitude = targetAmplitude;
            wavePeriod = targetPeriod;
        }
        byte chars[] = puzzleText.getBytes();
        int dx = Math.abs(targetAmplitude - waveAmplitude);
        int dy = Math.abs(targetPeriod - wavePeriod);
        // Hidden characters grow with the product of the two distances, or with the single
        // distance when one axis matches. For example, dx 3 and dy 4 hide 12 characters, while dx
        // 0 and dy 5 hide 5.
        int hiddenCount = (dx * dy);
        if(dx == 0)
            hiddenCount = dy;
        else
        if(dy == 0)
            hiddenCount = dx;
        // Spaces (32) are kept so the word shapes survive; every other character becomes '.' (46).
        if(hiddenCount > chars.length)
        {
            for(int idx = 0; idx < chars.length; idx++)
                if(chars[idx] != 32)
                    chars[idx] = 46;

        } else
        if(hiddenCount > 0)
        {
            int positions[] = null;
            // When more than half must be hidden, the positions to keep are drawn instead, which
            // is fewer. For example, 20 characters with 15 hidden draws 5 positions to keep.
            if(hiddenCount > chars.length / 2)
                positions = new int[chars.length - hiddenCount];
            else
                positions = new int[hiddenCount];
            for(int idx = 0; idx < positions.length; idx++)
            {
                // Rejection sampling for distinct positions. It always finishes because
                // positions.length never exceeds chars.length. seededRandom has no initialiser in its
                // declaration, so it must be assigned before this runs.
                do
                {
					boolean flag = false;
                    int pos = Math.abs(seededRandom.nextInt()) % chars.length;
                    for(int prev = 0; prev < idx; prev++)
                    {
                        if(positions[prev] != pos)
                            continue;
                        flag = true;
                        break;
                    }

                    if(!flag)
                    {
                        positions[idx] = pos;
                        break;
                    }
                } while(true);
            }

            // Keep mode hides every non-space character whose index was not drawn; otherwise only
            // the drawn indices are hidden.
            if(hiddenCount > chars.length / 2)
            {
                for(int idx = 0; idx < chars.length; idx++)
                {
					boolean flag = false;
                    for(int prev = 0; prev < positions.length; prev++)
                    {
                        if(positions[prev] != idx)
                            continue;
                        flag = true;
                        break;
                    }

                    if(!flag && chars[idx] != 32)
                        chars[idx] = 46;
                }

            } else
            {
                for(int idx = 0; idx < hiddenCount; idx++)
                    if(chars[positions[idx]] != 32)
                        chars[positions[idx]] = 46;

            }
        }
        // Rewraps from the start at width 134 so that the drawing shows the new masked text.
        lineScroll = 0;
        lineCount = 0;
        wrapText(new String(chars), 134);
    }

    /**
     * Reads up to 1000 bytes from the /gmg resource with a single read. If the content starts with
     * 't', CR, LF and the remainder is not "NULL" in any case, bit 0x80 of menuTextIds[2][5] is
     * cleared. An empty read leaves everything unchanged.
     */
    private static void loadGmgResource()
    {
        byte buffer[] = new byte[1000];
        int length = 0;
        try
        {
            InputStream inputstream;
            if((inputstream = "a".getClass().getResourceAsStream("/gmg")) != null)
            {
                length = inputstream.read(buffer, 0, buffer.length);
                inputstream.close();
            }
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Exception = ").append(exception).toString());
        }
        if(length == 0)
            return;
        moreGamesUrl = new String(buffer, 0, 1);
        if(moreGamesUrl.compareTo("t") != 0)
            return;
        if(buffer[1] == 13 && buffer[2] == 10)
        {
            moreGamesUrl = new String(buffer, 3, length - 3);
            if(moreGamesUrl.toUpperCase().compareTo("NULL") == 0)
                return;
            else
                menuTextIds[2][5] &= 0xffffff7f;
        }
    }

    /**
     * Respawns a particle at x 0..175 and y 0..186, with a speed of 0..2 in the high nibble and a
     * shape of 0 or 1 in the low nibble.
     */
    private static void resetSnowParticle(int index)
    {
        snowX[index] = (short)(Math.abs(random.nextInt()) % 176);
        snowY[index] = (short)(Math.abs(random.nextInt()) % 187);
        int speed = Math.abs(random.nextInt()) % 3;
        snowFlags[index] = (byte)(speed << 4);
        int shape = Math.abs(random.nextInt()) % 2;
        snowFlags[index] |= shape;
    }

    /**
     * When appState is 3, snow covers the full 220-pixel height; otherwise it is clipped to the
     * upper 187 rows.
     */
    private static void drawSnow(Graphics g)
    {
        int bottomMargin = 33;
        if(appState == 3)
        {
            g.setClip(0, 0, 176, 220);
            bottomMargin = 0;
        } else
        {
            g.setClip(0, 0, 176, 187);
        }
        // The particles are seeded once, on the first draw, rather than at class load.
        if(firstSnowDraw)
        {
            firstSnowDraw = false;
            for(int n = 0; n < 128; n++)
                resetSnowParticle(n);

        }
        g.setColor(255, 255, 255);
        for(int n = 0; n < 128; n++)
        {
            // Each frame a particle drifts left by its speed and falls one pixel, and it respawns
            // when it leaves the left edge or the bottom bound.
            snowX[n] -= (snowFlags[n] & 0xf0) >> 4;
            snowY[n]++;
            if(snowX[n] < 0 || snowY[n] > 220 - bottomMargin)
                resetSnowParticle(n);
            int roll;
            // With a one-in-four chance (roll 2), the speed becomes (old + 2) % 3, ORed into the
            // old bits. For example, an old speed of 0 becomes 2, and an old speed of 2 gives 0x20
            // | 0x10, which is 3.
            if((roll = Math.abs(random.nextInt()) % 4) == 2)
            {
                int speed = (((snowFlags[n] & 0xf0) >> 4) + roll) % 3;
                snowFlags[n] = (byte)(speed << 4 | snowFlags[n]);
            }
            short x = snowX[n];
            short y = snowY[n];
            // A shape of 1 draws a single pixel; shape 0 draws a 2x2 outline.
            if((snowFlags[n] & 0xf) == 1)
            {
                g.drawLine(x, y, x, y);
                continue;
            }
            g.drawRect(x, y, 1, 1);
        }

    }

    /**
     * Sets up the bonus stage: three bands of 30 slanted lines with random heights and per-band
     * fall speeds. The countdown is set to between -375 and -749, so the flash phase starts later.
     */
    private static void initLines()
    {
        lineSpeeds = new byte[3];
        lineSpeeds[0] = 45;
        lineSpeeds[1] = 36;
        lineSpeeds[2] = 25;
		lineColors = new int[9];
        lineColors[0] = 10462126;
        lineColors[1] = 9871022;
        lineColors[2] = 9342602;
        lineColors[3] = 4277301;
        lineColors[4] = 5598366;
        lineColors[5] = 2838949;
        lineColors[6] = 3484986;
        lineColors[7] = 6442055;
        lineColors[8] = 6375266;
        flashTimer = -(375 + Math.abs(random.nextInt() % 375));
        streakX = new int[3][30];
        streakY = new int[3][30];
        streakHeight = new int[3][30];
        int column = 0;
        int band = 0;
        for(int n = 0; n < 90; n++)
        {
            // Band cycles 0..2 and column increments after each full cycle, so line n lands in [n
            // % 3][n / 3].
            if(band == 3)
            {
                band = 0;
                column++;
            }
            // Spreads 90 x positions from -44 up to about 217. For example, n = 45 gives -44 + 132
            // = 88.
            streakX[band][column] = -44 + (n * 264) / 90;
            streakY[band][column] = Math.abs(random.nextInt()) % 220;
            streakHeight[band][column] = 20 + Math.abs(random.nextInt()) % 25;
            band++;
        }

        streakToggle = 0;
    }

    /**
     * Drops each band's row first and then the arrays themselves; drawLines must not run again
     * until initLines rebuilds them.
     */
    private static void releaseLines()
    {
        for(int band = 0; band < 3; band++)
        {
            if(streakX != null)
                streakX[band] = null;
            if(streakY != null)
                streakY[band] = null;
            if(streakHeight != null)
                streakHeight[band] = null;
        }

        streakX = streakY = streakHeight = null;
    }

    /**
     * Cycles through 5 frames: flashTimer % 5 values of 0 and 1 draw black, 2 and 3 draw the grid,
     * and 4 draws white.
     */
    private static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 176, 187);
        if(flashTimer % 5 < 2)
        {
            g.setColor(0);
            g.fillRect(0, 0, 176, 187);
            return;
        }
        if(flashTimer % 5 < 4)
        {
            drawGrid(g, 0, 0, 176, 187);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 187);
        }
    }

    /**
     * Draws the streaking lines, either over the 187-row play area or across the full 220-row
     * screen.
     */
    private static void drawLines(Graphics g, boolean fullScreen)
    {
        // Only in appState 2 with phase 0 or 3, and only once the countdown is non-negative, does
        // the background flash; track 20 starts on tick 0.
        if(appState == 2 && (phase == 0 || phase == 3) && flashTimer >= 0)
        {
            if(flashTimer == 0)
                playTrack(20, false);
			drawBackground(g);
        }
        if(streakToggle == 1)
            streakToggle = 0;
        else
            streakToggle++;
        int wrapHeight = fullScreen ? 220 : 187;
        // All lines point toward one far-off point below the screen, which makes them look slanted
        // and converging.
        int targetX = 158;
        int targetY = 440;
        if(fullScreen)
        {
            targetX = 352;
            targetY = 1760;
        }
        // fewer lines are skipped as the countdown approaches zero
        int stride = flashTimer <= -187 ? flashTimer <= -375 ? 1 : 2 : 3;
        // For example, flashTimer -500 draws every line, -200 draws every second line, and -100
        // draws every third.
        for(int band = 0; band < 3; band++)
        {
            // The full screen uses colours 6..8, a level with a nonzero paletteOffset uses 3..5, and
            // every other case uses 0..2.
            g.setColor(fullScreen ? lineColors[band + 6] : paletteOffset[levelIndex] != 0 ? lineColors[band + 3] : lineColors[band]);
            for(int line = 0; line < 30; line += stride)
            {
                // Clipping to a horizontal strip shows only a short piece of each long line, and
                // the strip wraps back to the top past wrapHeight.
                g.setClip(0, streakY[band][line], 176, streakHeight[band][line]);
                if(streakToggle == 0)
                    streakY[band][line] += lineSpeeds[band];
                if(streakY[band][line] > wrapHeight)
                    streakY[band][line] -= wrapHeight;
                if(!fullScreen)
                    g.clipRect(0, 0, 176, 187);
                g.drawLine(streakX[band][line], streakY[band][line], targetX, targetY);
            }

        }

        g.setClip(0, 0, 176, 187);
    }

    /**
     * Loads the music in three stages that must run in order. Stage 0 reads /m as a short count
     * followed by that many int offsets, so offsets {0,100,250} give trackCount 2. Stage 1 slices
     * streams of 100 and 150 bytes between consecutive offsets. Stage 2 frees the raw data and
     * prefetches the WAV players.
     */
    private static void prepareTracks(int stage)
    {
        if(stage == 0)
        {
            musicFile = loadResource("/m");
            int n = 0;
            dataCursor = n;
            short count;
            trackOffsets = new int[count = readShort(musicFile)];
            for(n = 0; n < count; n++)
                trackOffsets[n] = readInt(musicFile);

            trackCount = count - 1;
            framesSinceTrack = null;
            framesSinceStart = null;
            framesSinceTrack = new int[1];
            framesSinceStart = new int[1];
            musicData = new ByteArrayInputStream[trackCount];
        } else
        if(stage == 1)
        {
            for(int n = 0; n < trackCount; n++)
                try
                {
                    byte data[] = new byte[trackOffsets[n + 1] - trackOffsets[n]];
                    System.arraycopy(musicFile, trackOffsets[n] + dataCursor, data, 0, data.length);
                    musicData[n] = new ByteArrayInputStream(data);
                }
                catch(Exception exception) { }

        } else
        if(stage == 2)
        {
            musicFile = null;
            trackOffsets = null;
			// Slot n plays stream n + 4, so slots 1..mode-5 are filled and slot 0 is left for the
			// primary player.
			players = new Player[trackCount - 4 + 1];
            for(int n = 1; n < trackCount - 4; n++)
                try
                {
                    musicData[n + 4].reset();
                    players[n] = Manager.createPlayer(musicData[n + 4], mimeTypes[1]);
                    players[n].realize();
                    players[n].prefetch();
                }
                catch(Exception exception1) { }

        }
    }

    /**
     * True when at least one effect player is in state 400 (Player.STARTED); any exception, such
     * as a null slot, counts as false.
     */
    private static boolean anyPlayerStarted()
    {
        try
        {
            int ready = 0;
            for(int n = 1; n < trackCount - 4; n++)
                if(players[n].getState() == Player.STARTED)
                    ready++;

            if(ready < 1)
                return false;
            return true;
        }
        catch(Exception exception)
        {
            return false;
        }
    }

    /**
     * Tracks 0..4 use the primary slot 0, and higher tracks use slot track - 4 with stream track.
     * For example, track 7 plays stream 7 in slot 3.
     */
    public static void playTrack(int track, boolean restart)
    {
        if(restoringTurn)
            return;
        int slot;
		// An effect player is rebuilt from its rewound stream if it is missing, or if it is still
		// STARTED after framesSinceStart has passed 300.
		if((slot = track <= 4 ? 0 : track - 4) > 0 && track < trackCount && (players[slot] == null || players[slot].getState() == Player.STARTED && framesSinceStart[0] > 300))
        {
            try
            {
				musicData[slot + 4].reset();
                players[slot] = null;
				players[slot] = Manager.createPlayer(musicData[slot + 4], mimeTypes[1]);
                players[slot].realize();
                players[slot].prefetch();
            }
            catch(Exception exception1) { }
        }
        // Returns when muted, when the track is out of range, or when this track is already
        // playing in its slot.
        if(saveBuffer[0] == 1 || track < 0 || track >= trackCount || players[slot] != null && playingIndex == track && players[slot].getState() == Player.STARTED)
            return;
        if(restart)
            stopPrimaryPlayer();
        if(slot == 0)
            preparePrimaryPlayer(track);
        else
        if(!restart && anyPlayerStarted() || framesSinceTrack[0] <= 12)
            return;
        try
        {
            // The primary player is created but not realized; JSR-135 start realizes and
            // prefetches it implicitly.
            if(countStartedPlayers() <= maxActivePlayers)
            {
				if (players[slot].getState() != Player.STARTED)
				{
					players[slot].start();
					playingIndex = track;
					framesSinceTrack[0] = 0;
					framesSinceStart[0] = 0;
				}
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Chooses WAV for tracks above 4 and MIDI otherwise. Within the cooldown it changes nothing,
     * and a different track closes the old player so that the same track keeps its existing
     * player.
     */
    private static void preparePrimaryPlayer(int track)
    {
        try
        {
            int mimeIndex = track > 4 ? 1 : 2;
            if(players[0] != null)
            {
                if(framesSinceTrack[0] <= 12)
                    return;
                if(playingIndex != track)
                {
                    players[0].stop();
                    players[0].deallocate();
                    players[0].close();
                    players[0] = null;
                }
            }
            playingIndex = track;
            if(players[0] == null)
            {
                musicData[track].reset();
                players[0] = Manager.createPlayer(musicData[track], mimeTypes[mimeIndex]);
            }
            framesSinceTrack[0] = 0;
        }
        catch(Exception exception) { }
    }

    /**
     * Stops every player and then closes slot 0, so the next preparePrimaryPlayer builds a fresh
     * one.
     */
    private static void stopPrimaryPlayer()
    {
        stopAllPlayers();
        if(players[0] != null)
            try
            {
                players[0].stop();
                players[0].close();
                players[0] = null;
            }
            catch(Exception exception)
            {
                return;
            }
    }

    /**
     * Counts the STARTED effect players in slots 1..mode-5, skipping empty slots.
     */
    private static int countStartedPlayers()
    {
		int ready = 0;
        for(int n = 1; n < trackCount - 4; n++)
            if(players[n] != null && players[n].getState() == Player.STARTED)
                ready++;

        return ready;
    }

    /**
     * Stop failures are swallowed per player, so one null or broken slot does not keep the others
     * playing.
     */
    private static void stopAllPlayers()
    {
        int n;
        try
        {
            players[0].stop();
        }
        catch(Exception exception) { }
        for(n = 1; n < trackCount - 4; n++)
            if(players[n] != null)
                try
                {
                    players[n].stop();
                }
                catch(Exception exception1) { }
    }

   /**
    * Loading step 0: puts the view back at the level origin and makes slot 0 the followed actor.
    * Scrolling starts from (0, 0), so step 11 glides from the origin to the first member (or jumps
    * there). memberIndex must index an actor before any member is selected, because step 11
    * (initEffects) and runFrame (phase 1) read Level.actors[memberIndex], and it starts at -1.
    */
   private static void resetView() {
      scrollX = 0;
      scrollY = 0;
      memberIndex = 0;
   }

   /**
    * Loading step 11 (appState 5), after level.reset(): selects the first usable party member and
    * places the cursor (player) by it. Starting the selectActor walk from the last party slot
    * makes it wrap to slot 0 and skip empty slots and set-11 actors. placeCursor then places the
    * cursor and calls planScroll, which sets targetX and targetY for the view (flags[8] starts the
    * glide). The caller reads both right after this call.
    */
   private static void refreshPlayer() {
      memberIndex = (byte) (partySize - 1);
      selectActor((short) -1);
      placeCursor();
   }

   /**
    * Loading step 23 (appState 5, the party phases 0, 3 and 4): readies the stage once its level is
    * built. resetState resets the turn, panel and Actor state for phase and levelIndex.
    * loadLevelImages loads the images play draws directly: image 31 and its size for the
    * spotlight (phases 0 and 4), or the phase 3 set. A saved game is restored after this call,
    * and the restore overrides that state.
    */
   private static void finishLoading() {
      resetState();
      loadLevelImages();
   }

   /**
    * Party play of phases 0 and 4 while no script runs; runFrame calls it after the actor updates
    * and the per-frame button reset, so the requests made here (actionRequests, pendingRequests) reach
    * the actors on the next frame. Counts the play frames of the phase 4 time limit that runFrame
    * tests (timedFrames >= 1350, about 90 s at 15 frames per second; loading resets it), then
    * runs the active member's input. updatePlayerState reads that member, so an emptied slot
    * (the member is gone and the loss countdown runs) skips the input.
    */
   private static void updateLevelState() {
      timedFrames++;
      if (Level.actors[memberIndex] != null) {
         updatePlayerState();
      }
   }

   /**
    * Status panel of the phase 2 grid. updateGame leaves the clip on the play area, so it is set
    * to the 33-row panel before drawPanel paints its phase 2 strip, slot icon, the hit counter
    * (slotCounts[0] - savedSlotCounts[0]), the grid counter slotCounts[4] and the hurt border.
    */
   private static void drawStatus(Graphics g) {
      g.setClip(0, 187, 176, 33);
      drawPanel(g);
   }

   /**
    * Leaves the level once tickRoundEnd has added the score; finish is true when showStoryText has
    * built an end text to show first. The stage's images are unloaded while phase still matches
    * loadLevelImages (the next stage loads them again). The bonus lines are dropped after a win,
    * since play draws them no more and the next stage's resetState rebuilds them; a loss keeps
    * them, as finishRound keeps the totals: screen 17 draws them and a retry replays the stage.
    * finishRound then stores the progress and opens the end text (phase 7, appState 4) or, without
    * one, the result screen 17 or 18 through enterResultScreen.
    */
   private static void leaveLevel(boolean finish) {
      unloadLevelImages();
      if (roundOutcome != 4) {
         releaseLines();
      }
      finishRound(finish);
   }

   /**
    * Restore step of transferState, after the actors were reset: selects the member saved in
    * memberIndex again. selectActor drops its stale target and armed mark (an attached member
    * goes back to action 0 with the cursor on it), asks for a full panel redraw, zeroes the idle
    * count and clears flags 19 and 20. transferState then writes back the saved cursor position,
    * flags, targets and armed mark, and calls placeCursor, which needs this selection first.
    */
   private static void processActorAction() {
      selectActor(memberIndex);
   }

   /**
    * Last step of cleanup: every released object has been unreferenced, so the memory is
    * reclaimed now, before the caller builds the next level or loads the next screen.
    */
   private static void finishRelease() {
      System.gc();
   }

   /**
    * Gets the menu pointers ready. Images 22 and 21 are the arrows drawMenu puts beside the
    * selected item and drawScrollArrows uses for paging (it reads image 21's height first). The
    * splash loads only image 2, and drawBackdrop reloads 22 and 21 only when image 2 is missing,
    * so both must be loaded here, before the first menu frame. hintActor is the marker
    * updateCursor moves in the party phases. It uses sprite set 4, one of the sets cleanup keeps
    * loaded across levels, so it is built once and kept.
    */
   private static void prepareMenu() {
      loadMenuImages();
      if (hintActor == null) {
         hintActor = new Actor(17, 0, 4, 0, (byte) 41, 0, 0);
      }
   }

   /**
    * Silences the game: stops the music and every effect player, and closes the primary player
    * so the next playTrack builds a fresh one. Runs when a level load starts (the menu or intro
    * music ends) and when it ends (sounds started while loading end). It also runs when the canvas
    * is hidden, and showNotify then restarts the menu music with playTrack(playingIndex, true), so
    * playingIndex is left as it is. players stays null until prepareTracks stage 2 has run.
    */
   private static void clearMessages() {
      if (players != null) {
         stopPrimaryPlayer();
      }
   }

   /**
    * Starts the story music (track 1, as on the level intro screens 5 and 6) for the text shown
    * between levels. Restarting it also stops the level's effect players. showStoryText calls this
    * at the level end, and showNotify calls it again (keepText true) to restart the music that
    * hideNotify stopped. showNotify's own music restart covers only the menu screens (appState 3),
    * not this appState 4 screen.
    */
   private static void prepareMessage() {
      playTrack(1, true);
   }
}

/*
 * Holds almost all game state in static fields that the rendering, input and level code share, and
 * makes itself the current full-screen display with a thread running it. Images load lazily from
 * numbered resources, and some get a level-specific byte block copied to a fixed offset before
 * they are decoded. Scene drawing goes in order: decorations, entities, optional cells, actors
 * filtered by layer, and a layer-1 pass sorted by y that is re-sorted only every fourth call.
 * Dialog text appears word by word, with counterL as the read position and flags[18] meaning the
 * page still has text. openDialog sets up this state and the menu and status screens consume it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static Level level = null;
   public static int scrollX = 0;
   public static int scrollY = 0;
   /**
    * Shared boolean switches. flags[18] stays true while the current text page still has words to
    * reveal, and drawWrappedText clears it at a page break or when the bottom limit is reached.
    */
   public static boolean[] flags = new boolean[28];
   public static int mode = 1;
   public static byte maxActivePlayers = 3;
   public static ByteArrayInputStream[] musicData = null;
   public static int[] pathIds = null;
   public static Player[] players = null;
   public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
   private static int[] intBox = new int[1];
   private static int[] intBox2 = new int[1];
   /**
    * Per-level tables indexed by levelIndex, one entry for each of the seven levels, where zero
    * means no copy. For images 3 and 29, bandMask is the source offset and imageSize gives the
    * length as 3*n+4. For example, levelIndex 2 copies 3*127+4 = 385 bytes from offset 434.
    */
   public static final short[] bandMask = new short[]{0, 0, 434, 0, 434, 0, 434};
   public static final short[] imageSize = new short[]{0, 0, 127, 0, 127, 0, 127};
   /**
    * Same scheme for images 10 and 30: altImageOffset is the source offset and altImageSize the
    * entry count, so levelIndex 6 copies 3*73+4 = 223 bytes from offset 272.
    */
   public static final short[] altImageOffset = new short[]{0, 0, 440, 0, 440, 0, 272};
   public static final short[] altImageSize = new short[]{0, 0, 129, 0, 129, 0, 73};
   /**
    * For image 7, bandShiftY is the source offset and bandShiftX the entry count. Unlike the other
    * tables, this copy ignores saveBuffer[8].
    */
   public static final short[] bandShiftY = new short[]{0, 0, 0, 209, 0, 209, 209};
   public static final short[] bandShiftX = new short[]{0, 0, 0, 52, 0, 52, 52};
   public static final byte[] directions = new byte[]{0, 1, 0, 0, 1, 2, 2};
   public static final byte[] directionFlags = new byte[]{0, 0, 0, 3, 0, 0, 3};
   public static int keyHeld1 = 0;
   public static int frameCount = 0;
   public static int keyState = 0;
   public static int keysPressed = 0;
   public static int keysHeld = 0;
   public static int coins = 0;
   public static int bonus = 0;
   public static boolean paused = false;
   public static short loadProgress = 0;
   public static Actor buttonLeft;
   public static Actor buttonRight;
   public static boolean[] selected;
   public static short[] laneX;
   public static short[] laneY;
   private static byte musicVolume = 0;
   private static byte sfxVolume = 0;
   public static byte activeCount2 = 0;
   public static byte gamePhase = 0;
   public static byte deaths = 0;
   /**
    * Byte 8 holds the phase to return to after a dialog: openDialog writes it and drawStatusScreen
    * restores it. loadImage also skips the level copies when this byte is 2.
    */
   public static final byte[] saveBuffer = new byte[1151];
   public static InputStream resourceStream = null;
   public static byte[] binData = null;
   public static int binCount = 0;
   public static int[] binValues = null;
   public static boolean activeFlag;
   public static boolean paused2 = false;
   public static int phase2 = 0;
   public static byte phase = 0;
   public static long startTime = 0L;
   public static long elapsedMillis = 0L;
   public static byte facingDir = 0;
   public static short frame = 0;
   public static byte animPhase = 0;
   public static Random random = new Random();
   public static int cycleCount = 0;
   public static int stepX;
   public static int stepY;
   public static int targetX;
   public static int targetY;
   public static int absDy = 0;
   public static int absDx = 0;
   public static short difficulty = 4;
   public static int lastA = 0;
   public static int lastB = 0;
   public static byte direction = -1;
   private static int measuredWidth;
   private static int measuredHeight;
   public static int[] cornerOffsets = new int[]{-1, -1, -1, -1};
   /**
    * Eight unit steps in screen coordinates (y grows downward), going clockwise from straight up.
    */
   public static final byte[][] directionOffsets = new byte[][]{
      {0, -1},  {1, -1}, {1, 0}, {1, 1},
      {0, 1}, {-1, 1},  {-1, 0}, {-1, -1}
   };
   public static int actionCount;
   public static boolean[] dirtySlots = new boolean[3];
   public static int menuCursor = 0;
   public static int animPhase2 = 0;
   public static int bonus3;
   /**
    * Paired with dirDY, these give eight steps going clockwise from left: straight moves use 2 on
    * one axis and diagonals use 1 on each, e.g. index 1 is (-1,-1).
    */
   public static final short[] dirDX = new short[]{
         -2, -1, 0, 1, 2, 1, 0, -1
   };
   public static final short[] dirDY = new short[]{
         0, -1, -2, -1, 0, 1, 2, 1
   };
   public static int animFrame = 0;
   public static int imageWidth = 0;
   public static int bonusCount = 0;
   public static boolean[] enabledButtons = new boolean[7];
   public static boolean[] buttonHeld = new boolean[3];
   /**
    * Cache filled by loadImage. A null slot means the image has not loaded yet or its last load
    * failed.
    */
   public static Image[] images = new Image[51];
   public static byte[] charWidths = null;
   public static byte[] charAdvances = null;
   public static byte[] charWidthsSmall = null;
   public static byte[] charIndex = null;
   public static short[] charOffsetsA = null;
   public static short[] bytePrefix = null;
   public static short[] charOffsetsC = null;
   public static short enemyCount2;
   public static short activeIndex = -1;
   public static int focusIndex = -1;
   public static int lastPhase = -1;
   public static int fadeLevel = 16;
   public static int enemyCount;
   public static byte activeIndex2 = -1;
   public static int activeCount = 0;
   /**
    * Sort keys (actor sprite y) for drawSortedEntities. sortValues holds the matching actor
    * indices, and partition swaps the two arrays in step so each key stays with its actor.
    */
   public static int[] levelData = null;
   public static short[] sortValues = null;
   private static int sortSeed = 0;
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
   private static byte lastSlot = 0;
   public static Actor hintActor;
   public static Menu intro;
   public static Actor[] entities = new Actor[25];
   public static Actor[] cells = null;
   public static int[] cellIndexA = null;
   public static int[] cellIndexB = null;
   public static short[] slotValues = new short[6];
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
   public static Actor backgroundSprite;
   public static int lastButton = -1;
   public static byte levelIndex = 0;
   public static long lastUpdate = 0L;
   public static long frameTime = 0L;
   public static Actor boss;
   public static Actor cursorButton;
   public static Actor cursor;
   public static int anchorX = 0;
   public static int anchorY = 0;
   public static int blinkTimer = 0;
   public static int counterL = 0;
   public static int counterM = 0;
   public static int buttonIndex = 0;
   public static short lastScore = 0;
   public static int actionId;
   public static String currentText;
   public static String currentLine;
   public static int scrollStep = 0;
   public static int animStep = 0;
   public static int lineStartX = 0;
   public static int menuState = 0;
   public static int menuAnimA = 0;
   public static int menuAnimB = 0;
   public static short animPosA = 0;
   public static short animPosB = 0;
   public static int introTicks = 0;
   public static byte fade = 0;
   public static short lastAction = -1;
   public static byte alertTimer = -1;
   public static long startTime2;
   public static long elapsedMillis2;
   public static short[] slotCounts = new short[6];
   public static short[] slotExtras = new short[6];
   public static short bonus2;
   public static short heroHp;
   public static short heroMp;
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
   public static String message = "";
   public static byte lastMenu;
   public static byte lastSub;
   public static byte[] cheatCode;
   private static int lastFrame = -999;
   public static Graphics graphics;
   public int fontScale = 1;
   public static int moveStep = 0;
   public static byte visibleRows = 9;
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
   public static byte[][] menuItemTypes = new byte[][]{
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
   public static int[] itemValues;
   public static int remainingCount;
   public static int colCount;
   public static int currentScreen;
   public static int frameDelay;
   public static int blinkFrame = 0;
   public static int lineCount;
   public static int pageIndex;
   private static String[] labels = new String[150];
   private static byte[][][] mapData;
   private static byte[][] mapRows;
   private static char[] hexBuffer = new char[4];
   private static int cursorPos = 0;
   private static String labelBuffer;
   public static int bonusTimer = 0;
   public static String[] recordNames = new String[10];
   public static long[] recordTimes = new long[10];
   public static byte[] recordLevels = new byte[10];
   private static boolean shouldMove = true;
   private static boolean isBlocked = false;
   public static byte bonusCount2 = 0;
   public static byte bonusProgress = 0;
   public static byte bonusState = 0;
   private static byte[] packedTable;
   private static int currentWidth = 41;
   private static int currentHeight = 24;
   private static int rangeC = 0;
   private static int rangeD = 0;
   private static long lastTime = 0L;
   private static String statusText;
   private static byte introPhase = 0;
   private static byte lastPhase2 = 0;
   private static int lapA = 0;
   private static int lapB = 0;
   private static short[] spriteX = new short[128];
   private static short[] spriteY = new short[128];
   private static byte[] lengthFlags = new byte[128];
   private static boolean firstRun = true;
   private static int[][] gridA;
   private static int[][] gridB;
   private static int[][] gridC;
   private static short fontHeight = 0;
   private static int pixelTick = 0;
   public static byte[] lineSpeeds;
   public static int[] lineColors;
   public static int playingIndex = -1;
   public static byte[] nameBuffer = null;
   public static boolean dirty = false;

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
                if (bandMask[levelIndex] != 0) {
                    // With saveBuffer[8] equal to 2, the bytes are decoded unchanged.
                    if (saveBuffer[8] == 2) break;
                    System.arraycopy(data, (int)bandMask[levelIndex], data, 41, 3 * imageSize[levelIndex] + 4);
                }
                break;
            case 7:
                if (bandShiftY[levelIndex] != 0) {
                    System.arraycopy(data, (int)bandShiftY[levelIndex], data, 41, 3 * bandShiftX[levelIndex] + 4);
                }
                break;
            case 10:
            case 30:
                if (altImageOffset[levelIndex] != 0) {
                    if (saveBuffer[8] == 2) break;
                    System.arraycopy(data, (int)altImageOffset[levelIndex], data, 41, 3 * altImageSize[levelIndex] + 4);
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
    * slot must be 0..5 to fit slotCounts. amount adds to the short bonus2, which wraps on
    * overflow.
    */
   public static void addScore(short slot, short amount) {
      ++slotCounts[slot];
      bonus2 += amount;
   }

   /**
    * Clears all key-state words and coins together, so keys already down do not carry into the
    * next screen.
    */
   public static void resetInput() {
      keyState = 0;
      keysPressed = 0;
      keysHeld = 0;
      coins = 0;
   }

   /**
    * Later draws cover earlier ones: decorations first, then entities whose state is not negative
    * (negative state is skipped), then cells 0..3 on top when includeCells is set. The cells array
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
         if (entities[i] != null && entities[i].state >= 0) {
            entities[i].draw(graphics);
         }
      }

      if (includeCells) {
         for(i = 0; i < 4; ++i) {
            if (cells != null && cells[i] != null) {
               cells[i].draw(graphics);
            }
         }
      }

   }

   /**
    * Draws in index order, so among actors of the same layer a higher index appears on top.
    */
   private static void drawLayer(Graphics graphics, byte layer) {
      for(int i = 0; i < enemyCount; ++i) {
         if (Level.actors[i] != null && Level.actors[i].sprite.layer == layer && !Level.actors[i].hidden) {
            Level.actors[i].draw(graphics);
         }
      }

   }

   // Partitions levelData between low and high around its middle value, swapping sortValues alongside.
   private static void partition(int low, int high) {
      // The pivot is a value, not an index, so swaps do not move it. + binds tighter than >>,
      // giving (low+high)/2, e.g. low 0 and high 4 pick index 2. Each scan stops on an element
      // equal to the pivot, which keeps both cursors inside the range.
      int midpoint = levelData[low + high >> 1];

      while(true) {
         while(levelData[low] < midpoint) {
            ++low;
         }

         while(levelData[high] > midpoint) {
            --high;
         }

         // Equal elements are swapped as well, so both cursors always move and the loop ends once
         // they cross.
         if (low <= high) {
            int temp = levelData[low];
            levelData[low] = levelData[high];
            levelData[high] = temp;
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
    * Sorts levelData ascending over [low, high], with sortValues following. Ranges with fewer than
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
    * sprite y so lower actors are drawn last and appear in front. levelData and sortValues need
    * room for enemyCount entries. In the three calls between sorts, the cached order is drawn even
    * if actors have moved or hidden.
    */
   private static void drawSortedEntities(Graphics graphics) {
      int count = 0;
      if (lastSlot == 0) {
         sortedCount = 0;

         for(short i = 0; i < enemyCount; ++i) {
            if (Level.actors[i] != null && !Level.actors[i].hidden && Level.actors[i].sprite.layer == 1 && Level.actors[i].visible) {
               levelData[count] = Level.actors[i].sprite.y;
               sortValues[count++] = i;
               ++sortedCount;
            }
         }

         // With zero or one candidate, this is quickSort(0,-1) or quickSort(0,0), which does
         // nothing.
         quickSort(0, sortedCount - 1);
         lastSlot = 3;
      } else {
         --lastSlot;
      }

      for(int i = 0; i < sortedCount; ++i) {
         Level.actors[sortValues[i]].draw(graphics);
      }

   }

   /**
    * Always clears flags[1]. bonusState 4 resets anchor and blink state, enters screen 17 and
    * plays track 3. States 2 and 8 enter screen 18 with track 2. Any other state changes nothing
    * else.
    */
   private static void onBackPressed() {
      flags[1] = false;
      switch(bonusState) {
      case 4:
         anchorY = 0;
         anchorX = 0;
         blinkTimer = 0;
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
    * and 174. One shared cursorButton actor serves several animated pieces, so each piece's frame
    * and timer are kept in menuAnimA/animPosA or menuAnimB/animPosB between frames.
    */
   private static void drawMenuScreen(Graphics graphics) {
      cursorButton.setPosition(0, 0);
      cursorButton.sprite.setAnimation(3, 0);
      cursorButton.draw(graphics);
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
      cursorButton.setPosition(0, 24);
      // Only on the first frame of a page (counterM 0) with text pending: choose animation 1 if
      // the current level is not completed, else 2. Outside bonusState 4, levels 4 and 5 override
      // this with 6 and 5. The -1 check keeps the completed lookup in range.
      if (counterM == 0 && flags[18]) {
         if (levelIndex != -1 && !Level.completed[levelIndex]) {
            menuState = 1;
         } else {
            menuState = 2;
         }

         if (bonusState != 4) {
            if (levelIndex == 4) {
               menuState = 6;
            } else if (levelIndex == 5) {
               menuState = 5;
            }
         }

         cursorButton.sprite.setAnimation(menuState, 0);
         menuAnimA = 0;
         cursorButton.sprite.playing = true;
      }

      // setAnimation resets the shared sprite, so the saved frame and timer are restored before
      // drawing. After update they are read back for the next frame.
      cursorButton.sprite.setAnimation(menuState, menuAnimA);
      cursorButton.sprite.frameTimer = animPosA;
      cursorButton.draw(graphics);
      cursorButton.sprite.update();
      menuAnimA = cursorButton.sprite.frame;
      animPosA = cursorButton.sprite.frameTimer;
      cursorButton.setPosition(2, 32);
      cursorButton.sprite.setAnimation(4, 0);
      cursorButton.draw(graphics);
      cursorButton.setPosition(49, 102);
      if (counterM == 0 && flags[18]) {
         cursorButton.sprite.setAnimation(0, 0);
         cursorButton.sprite.playing = true;
         menuAnimB = 0;
      }

      cursorButton.sprite.setAnimation(0, menuAnimB);
      cursorButton.sprite.frameTimer = animPosB;
      cursorButton.draw(graphics);
      cursorButton.sprite.update();
      menuAnimB = cursorButton.sprite.frame;
      animPosB = cursorButton.sprite.frameTimer;
      graphics.setColor(11911373);
      graphics.fillRect(0, 160, 176, 14);
      graphics.setColor(8073539);
      graphics.drawLine(0, 159, 176, 159);
      graphics.drawLine(0, 174, 176, 174);
      // The text area is cleared only at page start, and later words are drawn over the earlier
      // frame's picture, so the page builds up word by word.
      if (counterM == 0 && flags[18]) {
         graphics.setColor(790);
         graphics.fillRect(0, 175, 176, 46);
      }

      drawText(graphics, getText(202), 3, 163, (byte)5, 4, 0);
      drawText(graphics, getText(15), 175, 210, (byte)4, 8, 0);
      drawText(graphics, getText(54), 1, 210, (byte)4, 4, 0);
      if (flags[18]) {
         // counterM counts frames since page start, so one word appears every 10 frames.
         if (counterM % 10 == 0) {
            drawWrappedText(graphics, currentText, 205);
         }

         ++counterM;
      }

      if ((keysPressed & 4129) != 0) {
         // fade counts the page breaks left. If any remain, confirm skips to the next page, and
         // counterM -1 becomes 0 on the next frame's increment, so the page-start steps run the
         // frame after that. With no pages left, confirm leaves through onBackPressed.
         if (fade > 0) {
            int i = counterL;

            // Skip to just past the next page break ('\r').
            for(char cc = currentText.charAt(i); i < currentText.length() && cc != '\r'; cc = currentText.charAt(i)) {
               ++i;
            }

            // counterL now points to the first character after the '\r'.
            counterL = i + 1;
            --fade;
            counterM = -1;
            scrollStep = lineStartX;
            animStep = 177;
            flags[18] = true;
         } else {
            onBackPressed();
         }
      } else if ((keysPressed & 64) != 0) {
         resetInput();
         enterScreen(16, 0);
         frameDelay = 24;
         flags[1] = true;
         flags[17] = true;
      }

   }

   // Draws the next word of text from counterL; '\n' moves to a new line, '\r' ends the page.
   private static void drawWrappedText(Graphics graphics, String text, int limit) {
      // w builds the pixel width of one word plus a 2-pixel gap, and scrollStep (x) moves by it.
      // Capital letters are folded to lowercase by adding 32 before the charIndex/charWidths
      // lookup, e.g. 'A' (65) is measured as 'a' (97).
      int w = 0;

      for(int i = counterL; i < text.length(); ++i) {
         int j = i;
         int ch = text.charAt(j);

         // j is incremented after reading each character, so the word taken by substring(i, j)
         // includes its ending space, '\n' or '\r', and counterL lands just past it.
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

         if (ch != 10) {
            w += 2;
            currentLine = text.substring(i, j);
            counterL = j;
            // animStep is the current line's y. Once it reaches limit, the page stops without
            // drawing this word.
            if (animStep < limit) {
               drawText(graphics, currentLine, scrollStep, animStep, (byte)4, 4, 176);
               scrollStep += w;
               return;
            }

            flags[18] = false;
            return;
         }

         // A '\n' directly followed by '\r' ends the page. counterL stays on the '\r', and the
         // status screen steps over it with ++counterL.
         if (text.charAt(j) == '\r') {
            currentLine = text.substring(i, j);
            drawText(graphics, currentLine, scrollStep, animStep, (byte)4, 4, 176);
            counterL = j;
            flags[18] = false;
            return;
         }

         // A new line moves down 8 pixels and returns x to lineStartX.
         animStep += 8;
         scrollStep = lineStartX;
         counterL = j;
      }

   }

   /**
    * The first frame of a page draws the spotlight, black bars, HUD, the portrait (boss with
    * animation lastScore set by openDialog) and a footer label. Words are then revealed every 7th
    * frame. buttonIndex counts reveal calls that did not advance counterL. After two such calls
    * with text still pending, and no option key handled, the dialog closes by restoring the saved
    * phase.
    */
   private static void drawStatusScreen(Graphics graphics) {
      int i;
      if (counterM == 0) {
         drawSpotlight(graphics);
         graphics.setClip(0, 0, 176, 220);

         buttonIndex = 0;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 40);
         graphics.fillRect(0, 187, 176, 33);

         drawHud2(graphics);

         boss.setPosition(scrollX + 0, scrollY + 171);
         boss.sprite.setAnimation(lastScore, 0);
         boss.draw(graphics);
         drawText(graphics, getText(60), 0, 212, (byte)4, 4, 176);
      }

      if (!flags[18]) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 40);
         drawText(graphics, getText(161), 0, 16, (byte)4, 3, 176);
      }

      if (counterM % 7 == 0 && flags[18]) {
         i = counterL;
         drawWrappedText(graphics, currentText, 206);
         if (i == counterL) {
            ++buttonIndex;
         }
      }

      ++counterM;
      // This key mask closes at once: the phase saved by openDialog is restored, and either
      // flags[11] is set (no active target) or focusIndex is taken from Level.focusTargets.
      if ((keysPressed & 32) != 0) {
         phase = saveBuffer[8];
         if (activeIndex < 0) {
            flags[11] = true;
         } else {
            focusIndex = Level.focusTargets[activeIndex];
         }

      } else {
         // On a finished page, confirm starts the next one. ++counterL steps over the '\r' left by
         // drawWrappedText, and x and y go back to 42 and 182.
         if ((keysPressed & 4097) != 0 && !flags[18]) {
            counterM = -1;
            scrollStep = 42;
            animStep = 182;
            ++counterL;
            --fade;
            flags[18] = true;
         }

         // The automatic close is checked only when handleOptionKey returns false.
         if (!handleOptionKey()) {
            if (buttonIndex >= 2 && flags[18]) {
               phase = saveBuffer[8];
               if (activeIndex < 0) {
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
      actionId = id;
      lastScore = type == 255 ? Level.defaultPortrait : type;
      // When a dialog opens from inside another, saveBuffer[8] keeps the first phase, so closing
      // still returns there and not to phase 6.
      if (phase != 6) {
         saveBuffer[8] = phase;
      }

      phase = 6;
      counterL = 0;
      counterM = 0;
      menuCursor = 0;
      animPhase2 = 0;
      currentText = wrapText(graphics, getText(actionId), 24, (byte)4, 131);
      currentLine = "";
      scrollStep = 42;
      animStep = 182;
      lineStartX = scrollStep;
      flags[18] = true;
   }

   /**
    * activeIndex must be non-negative on entry, because it indexes Level.stages and Level.hasGoal.
    * flags[19] is set only when phase is 4 and flags[20] is set. All actor highlights are cleared,
    * then a move is planned toward the position of actor activeIndex2.
    */
   private static void enterLevel() {
      Level.levelStartTime = startTime;
      Level.currentStage = Level.stages[activeIndex];
      Level.inProgress = false;
      if (phase == 4 && flags[20]) {
         flags[19] = true;
      }

      if (Level.hasGoal[activeIndex]) {
         handleGoal();
      }

      // Cleared only after stages and hasGoal have been read. Setting flags[11] marks that nothing
      // is selected.
      activeIndex = -1;
      flags[11] = true;

      for(int i = 0; i < Level.actors.length; ++i) {
         Actor e;
         if ((e = Level.actors[i]) != null) {
            e.highlighted = false;
         }
      }

      planMove(Level.actors[activeIndex2].sprite.x, Level.actors[activeIndex2].sprite.y);
   }

}

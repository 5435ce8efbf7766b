/*
 * Drives a MIDP game from one 176x220 canvas, with nearly all of its state held in static fields.
 * Each paint call turns the keys held since the previous paint into newly pressed bits. It then
 * hands control to updateFrame, which branches on phase2 to splash screens, play, menus, level
 * start or loading. Loading is spread over successive frames, one step per value of frame, and
 * ends by switching phase2 to play. Text is drawn glyph by glyph from font strip images through
 * the char tables, and initLevel builds Level.actors for the two play phases.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static Level level = null;
  public static int scrollX = 0;
  public static int scrollY = 0;
  /**
   * Indexed switches shared across the class; for example, flags[7] makes loading keep the
   * existing level instead of rebuilding it, and the last loading step clears it.
   */
  public static boolean[] flags = new boolean[28];
  public static int mode = 1;
  /**
   * One-element counters, each incremented once per updateFrame call.
   */
  private static int[] ticksA = new int[1];
  private static int[] ticksB = new int[1];
  public static final short[] imageSize = { 0, 0, 127, 0, 127, 0, 127 };
  public static final short[] greenShades = { 0, 0, 0, 209, 0, 209, 209 };
  public static final short[] blueShades = { 0, 0, 0, 52, 0, 52, 52 };
  public static int cursorX = 0;
  public static int cursorY = 0;
  /**
   * keyState is the held mask seen at the previous paint, keysHeld is changed by key events, and
   * keysPressed holds the bits that became held since the previous paint.
   */
  public static int keyState = 0;
  public static int keysPressed = 0;
  public static int keysHeld = 0;
  /**
   * Collects the bit of any key released while its bit was not held.
   */
  public static int coins = 0;
  /**
   * keyPressed ignores every press while this is above zero.
   */
  public static int keyLock = 0;
  public static short loadProgress = 0;
  public static Actor buttonLeft;
  public static Actor buttonRight;
  public static boolean[] selected;
  public static short[] laneX;
  public static short[] laneY;
  private static byte pendingState = 0;
  private static byte pendingMode = 0;
  public static byte activeCount2 = 0;
  public static byte gamePhase = 0;
  public static byte deaths = 0;
  /**
   * Byte 8 supplies phase at the start of loading, and bytes 0 and 1 pick levelLayouts entries
   * when the menu first opens.
   */
  public static final byte[] saveBuffer = new byte[1151];
  public static InputStream resourceStream = null;
  public static byte[] binData = null;
  public static boolean paused2 = false;
  public static int phase2 = 0;
  public static byte phase = 0;
  public static long startTime = 0L;
  public static long elapsedMillis = 0L;
  public static short frame = 0;
  public static byte animPhase = 0;
  public static Random random = new Random();
  public static int cycleCount = 0;
  public static int stepY;
  public static int targetX;
  public static int targetY;
  public static int absDy = 0;
  public static int absDx = 0;
  public static short difficulty = 4;
  public static int auxCounter = 0;
  public static int auxTimer = 0;
  public static boolean[] dirtySlots = new boolean[3];
  public static int refreshStep = 0;
  public static Image[] images = new Image[51];
  public static byte[] charWidths = null;
  public static byte[] charAdvances = null;
  public static byte[] charWidthsSmall = null;
  public static byte[] charIndex = null;
  public static short[] charOffsetsA = null;
  public static short[] bytePrefix = null;
  public static short[] charOffsetsC = null;
  public static int enemyCount;
  public static byte activeIndex2 = -1;
  public static int activeCount = 0;
  public static int[] levelData = null;
  public static short[] sortValues = null;
  private static int sortSeed = 0;
  private static int sortedCount = 0;
  public static Actor player;
  public static Actor backgroundSprite;
  public static int pendingScreen = -1;
  public static byte levelIndex = 0;
  public static long lastUpdate = 0L;
  public static long frameTime = 0L;
  public static Actor cursorButton;
  public static int counterM = 0;
  public static int messageCount = 0;
  public static byte fade = 0;
  public static short lastAction = -1;
  public static long startTime2;
  public static short[] attackTimer = new short[6];
  public static short[] backupSlots = new short[6];
  public static short bonus2;
  public static short heroHp;
  public static Random random2;
  /**
   * -999 means no key is currently on record as held.
   */
  private static int lastKey = -999;
  public static Graphics graphics;
  public static int currentScreen;
  public static int frameDelay;
  public static int lineCount;
  public static int pageIndex;
  public static byte bonusState = 0;
  public static byte bonusCount2 = 0;
  public static byte bonusProgress = 0;
  private static byte[] musicData;
  private static int currentWidth = 41;
  private static int currentHeight = 24;
  private static int rangeC = 0;
  private static int rangeD = 0;
  /**
   * Times the 20-second reshuffle of the phase 5 marker ranges.
   */
  private static long lastTime = 0L;
  private static byte introPhase = 0;
  public static int playingIndex = -1;

  // Runs one step of level loading per frame, selected by frame.
  private static void updateLoading(Graphics paramGraphics)
  {
    // frame is read but never advanced here, so each call performs the step for its current value;
    // value 22, and any value past 23, only redraws the HUD.
    switch (frame)
    {
    case 0:
      refreshStep = 0;
      resetView();
      phase = saveBuffer[8];
      if ((phase == 3) || (phase == 0) || (phase == 4))
        prepareMenu();
      if ((flags[4]) || (phase2 == 7))
      {
        cleanup(true);
        flags[4] = false;
      }
      clearMessages();
      sleepFor(300);
      animPhase = 23;
      loadImage(2);
      fillScreen(paramGraphics, 9856150);
      paramGraphics.drawImage(images[2], 0, 0, 20);
      break;
    case 1:
      // Resources are reloaded for a reload (phase2 7) or when flags[7] is clear; otherwise the
      // previous ones are kept.
      if ((!flags[7]) || (phase2 == 7))
      {
        if ((!flags[7]) && (phase2 == 5))
        {
          // Only one of images 3 and 29 is dropped, chosen by whether the current level is
          // unlocked.
          if (Level.unlocked[levelIndex])
            images[3] = null;
          else
            images[29] = null;
        }
        if (binData == null)
          loadBinaryData();
        if (cursorButton == null)
          cursorButton = new Actor(11, 0, 14, 0, (byte)40, 0, 0);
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
      loadLevelStep(frame - 2);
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
      if (phase2 == 7)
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
      if (phase2 == 5)
        level.reset();
      if (!flags[7])
      {
        sortSeed = 0;
        sortedCount = 0;
        levelData = null;
        sortValues = null;
        // Counts actors of kind 1 among the first enemyCount slots, so levelData and sortValues
        // get exactly one entry per such actor; sortSeed serves as that count.
        for (int i = 0; i < enemyCount; i++)
          if ((Level.actors[i] != null) && (Level.actors[i].def.kind == 1))
            sortSeed += 1;
        levelData = new int[sortSeed];
        sortValues = new short[sortSeed];
        initEffects();
      }
      if (phase2 == 5)
      {
        refreshPlayer();
        // When the active actor has no move delay, or in phase 4, the view jumps straight to its
        // target instead of scrolling there.
        if ((Level.actors[activeIndex2].moveDelay == 0) || (phase == 4))
        {
          scrollX = targetX;
          scrollY = targetY;
        }
      }
      break;
    case 12:
      if ((!flags[7]) && (phase2 == 5))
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
        level.spawn(level.formationCount, frame - 13);
      break;
    case 23:
      drawHud(paramGraphics);
      // With flags[7] set, heroHp is copied into bonus2 and backupSlots into attackTimer;
      // otherwise the copies run the other way.
      if (flags[7])
      {
        bonus2 = heroHp;
        for (int j = 0; j < attackTimer.length; j++)
          attackTimer[j] = backupSlots[j];
      }
      else
      {
        heroHp = bonus2;
        for (int j = 0; j < attackTimer.length; j++)
          backupSlots[j] = attackTimer[j];
      }
      flags[7] = false;
      // frame returns to 0 so the next frame-driven sequence starts from its first step.
      frame = 0;
      bonusProgress = 0;
      bonusCount2 = 0;
      bonusState = 0;
      for (int j = 0; j < Level.actors.length; j++)
        countBonusUnit(Level.actors[j]);
      resetInput();
      if (phase2 == 5)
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
      // phase2 2 hands the following frames to play; this step returns before the trailing
      // drawHud.
      phase2 = 2;
      startTime = 0L;
      elapsedMillis = 0L;
      clearMessages();
      startTime2 = System.currentTimeMillis();
      return;
    default:
      break;
    }
    drawHud(paramGraphics);
  }

  private static void updateFrame(Graphics paramGraphics)
  {
    // Input is cleared every frame except in play, menu and level start, so presses made during
    // splash or loading are dropped.
    if ((phase2 != 3) && (phase2 != 2) && (phase2 != 4))
      resetInput();
    ticksB[0] += 1;
    ticksA[0] += 1;
    switch (phase2)
    {
    case 0:
    case 1:
    {
      // splash screens, each shown for two seconds
      int i = phase2;
      // Splash 0 loads its image on first entry and starts the two-second timer.
      if ((i == 0) && (images[0] == null))
      {
        lastUpdate = System.currentTimeMillis();
        loadImage(i);
        frameTime = 0L;
      }
      fillScreen(paramGraphics, 16777215);
      // Centres the image on the 176x220 screen; the shift applies to the difference, so a
      // 100-pixel-wide image gets x = (176 - 100) >> 1 = 38.
      drawImageRegion(paramGraphics, (byte)i, 0, 0, images[i].getWidth(), images[i].getHeight(),
          176 - images[i].getWidth() >> 1, 220 - images[i].getHeight() >> 1, 0, false);
      // Background loading advances only while frame is at most 31.
      if (frame - 17 <= 14)
        stepLoading();
      // frameTime holds the time spent hidden (see showNotify), so a pause does not count toward
      // the two seconds.
      if (System.currentTimeMillis() - lastUpdate - frameTime >= 2000L)
      {
        if (phase2 == 0)
        {
          try
          {
            images[1] = Image.createImage("/d.png");
          }
          catch (Exception localException)
          {
          }
          phase2 += 1;
        }
        else if ((phase2 == 1) && (frame > 31))
        {
          // The second splash also waits until frame passes 31, which means its background steps
          // have finished before the menu opens.
          loadImage(i + 1);
          if (i + 1 == 2)
            prepareMenu();
          phase2 += 1;
          musicData = readResource("/sin");
          images[0] = null;
          images[1] = null;
          // Overrides the increment above, so the splash leads straight into the menu state.
          phase2 = 3;
          if (flags[0])
          {
            enterScreen(0, 0);
          }
          else
          {
            enterScreen(1, 1);
            // These levelLayouts entries depend on whether saveBuffer[0] and saveBuffer[1] are
            // zero.
            levelLayouts[1][1] = saveBuffer[0] == 0 ? 10 : 11;
            levelLayouts[1][2] = saveBuffer[1] == 0 ? 13 : 14;
          }
        }
        lastUpdate = System.currentTimeMillis();
        frameTime = 0L;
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
        drawActionMode(paramGraphics);
        break;
      case 2:
        drawGridMode(paramGraphics);
        break;
      case 5:
        drawSceneBack(paramGraphics);
        drawMarker(paramGraphics, currentHeight, currentWidth, 0);
        drawMarker(paramGraphics, rangeD, rangeC, 1);
        paramGraphics.setClip(0, 0, 176, 220);
        drawSceneFront(paramGraphics);
        // Every 20 seconds the second marker gets new random ranges: rangeD from 30 to 47 and
        // rangeC from 20 to 32.
        if (System.currentTimeMillis() - lastTime > 20000L)
        {
          lastTime = System.currentTimeMillis();
          rangeD = Math.abs(random2.nextInt()) % 18 + 30;
          rangeC = Math.abs(random2.nextInt()) % 13 + 20;
        }
        // 0x100 is the bit keyCodeToMask gives the '1' key.
        if ((keysPressed & 0x100) != 0)
        {
          enterScreen(10, 0);
          flags[1] = true;
          flags[11] = true;
          frameDelay = 24;
          startTransition(3, true);
        }
        break;
      case 6:
        drawEndMode(paramGraphics);
        break;
      default:
        break;
      }
      if (phase2 == 2)
      {
        // startTime counts frames of play, not milliseconds.
        startTime += 1L;
        return;
      }
      break;
    case 3:
      drawMenuFrame(paramGraphics, 61);
      if (currentScreen == 4)
      {
        drawInfoScreen(paramGraphics);
        return;
      }
      if ((phase2 != 6) && ((currentScreen == 20) || (currentScreen == 18)))
      {
        drawDialogScreen(paramGraphics);
        return;
      }
      break;
    case 4:
      drawLevelStart(paramGraphics);
      break;
    case 5:
    case 7:
      updateLoading(paramGraphics);
      return;
    case 6:
      runLoadStep(frame);
      drawHud(paramGraphics);
      // Load steps run one per frame until frame passes 14; control then returns to the menu.
      if (frame > 14)
      {
        if (currentScreen == 18)
          playTrack(2, true);
        phase2 = 3;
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
  private static int drawGlyph(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, byte paramByte, boolean paramBoolean)
  {
    int i = 0;
    if ((paramInt1 >= 65) && (paramInt1 <= 90))
      paramInt1 += 32;
    int j = 0;
    j = charIndex[paramInt1];
    if (paramByte == 4)
    {
      i = charWidths[j];
      if (paramBoolean)
      {
        paramGraphics.setClip(paramInt2, paramInt3, i, 8);
        paramGraphics.drawImage(images[4], paramInt2 - charOffsetsA[j], paramInt3, 20);
      }
    }
    else if (paramByte == 25)
    {
      j = (j > 9) ? 10 : j;
      i = charWidthsSmall[j];
      if (paramBoolean)
      {
        paramGraphics.setClip(paramInt2, paramInt3, i, 6);
        paramGraphics.drawImage(images[25], paramInt2 - charOffsetsC[j], paramInt3, 20);
      }
    }
    else
    {
      i = charAdvances[j];
      if (paramBoolean)
      {
        paramGraphics.setClip(paramInt2, paramInt3, i, 10);
        paramGraphics.drawImage(images[5], paramInt2 - bytePrefix[j], paramInt3, 20);
      }
    }
    if (paramBoolean)
      paramGraphics.setClip(0, 0, 176, 220);
    return i;
  }

  /**
   * Sums advances from the same tables drawGlyph uses, counting 2 pixels per space and skipping
   * characters below 32. The two case steps fold every letter to lower case: 'a' becomes 65 and
   * then 97 again, and 'A' becomes 97. In font 25, index 36 is measured with slot 10.
   */
  private static int measureText(String paramString, byte paramByte)
  {
    int i = 0;
    int j = 0;
    int k = 0;
    for (j = 0; j < paramString.length(); j++)
    {
      i = paramString.charAt(j);
      if ((i >= 97) && (i <= 122))
        i -= 32;
      if ((i >= 65) && (i <= 90))
        i += 32;
      if (i >= 32)
        if (i == 32)
          k += 2;
        else if (paramByte == 4)
          k += charWidths[charIndex[i]];
        else if (paramByte == 25)
          if (charIndex[i] != 36)
            k += charWidthsSmall[charIndex[i]];
          else
            k += charWidthsSmall[10];
        else
          k += charAdvances[charIndex[i]];
    }
    return k;
  }

  // Breaks text into lines of the given width; "\n\r" marks the end of a page.
  private static String wrapText(Graphics paramGraphics, String paramString1, int paramInt1, byte paramByte, int paramInt2)
  {
    String str = "";
    int i = 0;
    int j = 0;
    // k is the number of lines per page: paramInt1 divided by the line height, which is 8, or 10
    // for font 5; for example, 40 pixels in font 4 gives 5 lines.
    int k = paramInt1 / 8;
    if (paramByte == 5)
      k = paramInt1 / 10;
    int m;
    // Each pass measures one word together with its trailing space, then n jumps to m, the index
    // just after that space.
    for (int n = 0; n < paramString1.length(); n = m - 1, n++)
    {
      m = n;
      char c = paramString1.charAt(m);
      int i1 = 0;
      int i2 = m;
      for (; (c != ' ') && (m < paramString1.length()); m++)
        if ((c = paramString1.charAt(m)) == ' ')
          i1 += 2;
        else
          i1 += drawGlyph(paramGraphics, c, 0, 0, paramByte, false);
      // j is the width already used on the current line; when the word would reach paramInt2, a
      // break is emitted and m is reset to the word's start, so the same word is measured again at
      // the head of the next line.
      if ((j += i1) >= paramInt2)
      {
        // Every k-th break is written as "\n\r" and bumps fade, so fade counts the page breaks
        // emitted.
        if (++i >= k)
        {
          str = new StringBuffer().append(str).append("\n\r").toString();
          i = 0;
          fade = (byte)(fade + 1);
        }
        else
        {
          str = new StringBuffer().append(str).append("\n").toString();
        }
        j = 0;
        m = i2;
      }
      else
      {
        str = new StringBuffer().append(str).append(paramString1.substring(n, m)).toString();
      }
    }
    // The closing "\n\r" ends the last page even when that page is short.
    return new StringBuffer().append(str).append("\n\r").toString();
  }

  /**
   * Draws text from (paramInt1, paramInt2) and does nothing if the font image is not loaded. Bit
   * 0x1 of paramInt3 centres the text within paramInt4 pixels and bit 0x8 right-aligns it; for
   * example, a 40-pixel string centred in 176 pixels starts 68 pixels in. The offset applies only
   * to the first line, because a newline resets it to 0.
   */
  public static void drawText(Graphics paramGraphics, String paramString, int paramInt1, int paramInt2, byte paramByte, int paramInt3, int paramInt4)
  {
    int i = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    if (images[paramByte] == null)
      return;
    if ((paramInt3 & 0x1) != 0)
    {
      i = 1;
      k = paramInt4 - measureText(paramString, paramByte) >> i;
    }
    else if ((paramInt3 & 0x8) != 0)
    {
      k = paramInt4 - measureText(paramString, paramByte);
    }
    if (((paramInt3 & 0x20) != 0) && (paramByte == 25))
      paramInt2 -= 6;
    m = 8;
    if (paramByte == 5)
      m = 10;
    for (int j = 0; j < paramString.length(); j++)
    {
      n = paramString.charAt(j);
      if (n < 32)
      {
        // Only '\n' moves down a line; other control characters, such as the '\r' that wrapText
        // writes, are skipped.
        if (n != 10)
          continue;
        paramInt2 += m;
        k = 0;
      }
      else if (n == 32)
      {
        k += 2;
      }
      else
      {
        k += drawGlyph(paramGraphics, n, paramInt1 + k, paramInt2, paramByte, true);
      }
    }
  }

  /**
   * Only one key is tracked at a time: a key still on record is released first, and keysHeld is
   * replaced rather than or-ed, so it holds just the new key's bit.
   */
  public final void keyPressed(int paramInt)
  {
    if (keyLock > 0)
      return;
    if (lastKey != -999)
      keyReleased(lastKey);
    keysHeld = keyCodeToMask(paramInt);
    lastKey = paramInt;
  }

  public final void keyReleased(int paramInt)
  {
    // A release whose bit is already clear, such as one whose press was ignored under keyLock, is
    // recorded in coins instead; unknown key codes give 0 and change neither mask.
    if ((keysHeld & keyCodeToMask(paramInt)) != 0)
      keysHeld &= (keyCodeToMask(paramInt) ^ 0xFFFFFFFF);
    else
      coins |= keyCodeToMask(paramInt);
    lastKey = -999;
    difficulty = 1;
  }

  // Maps a key code to its bit in the key masks.
  private static int keyCodeToMask(int paramInt)
  {
    // Each direction or soft key accepts its code with either sign; '0' to '9' (48 to 57) take
    // bits 128 to 65536 in order, then '*' takes 131072 and '#' takes 262144.
    switch (paramInt)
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

  public final void paint(Graphics paramGraphics)
  {
    // A bit counts as newly pressed when it is held now but was not at the previous paint; for
    // example, keyState 0b01 and keysHeld 0b11 give keysPressed 0b10.
    keysPressed = (keyState ^ 0xFFFFFFFF) & keysHeld;
    keyState = keysHeld;
    // Kept so showNotify can redraw the level-start screen outside paint.
    graphics = paramGraphics;
    updateFrame(paramGraphics);
  }

  public final void show()
  {
    // While paused, the canvas is not brought to the front.
    if (!paused2)
      Display.getDisplay(CMIDlet.midlet).setCurrent(this);
  }

  public static void pause()
  {
    paused2 = true;
  }

  public final void showNotify()
  {
    flags[11] = true;
    // hideNotify stored the hide time here; subtracting it gives the time spent hidden, which the
    // splash timer removes.
    frameTime = (System.currentTimeMillis() - frameTime);
    // Music restarts only for track 0 on menu screen 2, or for track 1 anywhere in the menu, and
    // not on screen 14, with frameDelay 14, or while flags[1] is set.
    if ((currentScreen != 14) && (frameDelay != 14) && (!flags[1]) && (((playingIndex == 0) && (phase2 == 3) && (currentScreen == 2)) || ((playingIndex == 1) && (phase2 == 3))))
      playTrack(playingIndex, true);
    flags[2] = true;
    counterM = -1;
    refreshStep = 0;
    if (phase2 == 4)
      startLevel(graphics, true);
    // With saveBuffer[8] at 5 and introPhase at 2, introPhase drops to 1 and the paging counters
    // and timer restart.
    if ((saveBuffer[8] == 5) && (introPhase == 2))
    {
      lastTime = System.currentTimeMillis();
      introPhase = 1;
      pageIndex = (lineCount = 0);
    }
    lastKey = -999;
    resetInput();
    flags[6] = true;
    paused2 = false;
  }

  public final void hideNotify()
  {
    clearMessages();
    resetInput();
    // Hiding during play releases sprites and switches to screen 14, which showNotify checks
    // before restarting music.
    if (phase2 == 2)
    {
      releaseSprites();
      enterScreen(14, 0);
    }
    frameTime = System.currentTimeMillis();
    flags[2] = true;
    lastKey = -999;
    paused2 = true;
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
      backgroundSprite = new Actor(10, 200, 18, 0, (byte)46, 0, 0);
      buttonLeft = new Actor(10, 201, 15, 0, (byte)42, 0, 0);
      buttonRight = new Actor(10, 202, 16, 0, (byte)43, 0, 0);
      flags[23] = true;
      // Centres the player on a span of 176 + Level.viewWidth pixels.
      player.place(176 + Level.viewWidth >> 1, 93);
      player.def.setFrame(11, 0);
      // Phase 1 appends 30 actors after the existing enemyCount, so Level.actors must already have
      // room for the old count plus 30.
      short s = (short)enemyCount;
      enemyCount += 30;
      activeCount2 = 0;
      gamePhase = 30;
      Level.actors[0] = new Actor(0, 0, 0, 0, (byte)6, 0, 187);
      loadProgress = s;
      int i = 0;
      int[] arrayOfInt = { 76, 103, 126 };
      for (i = s; i < enemyCount; i++)
      {
        // Even slots enter off the left edge at x -15 and odd slots at 191 + viewWidth, while rows
        // cycle through 76, 103 and 126; for example, slot 10 starts at x -15, y 103.
        Level.actors[i] = new Actor(2, 0, 3, 0, (byte)7, (i & 0x1) == 0 ? -15 : 191 + Level.viewWidth, arrayOfInt[(i % 3)]);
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
      backgroundSprite = new Actor(10, 200, 18, 0, (byte)46, 0, 0);
      player.place(88, 93);
      player.def.setFrame(11, 0);
      // The actor array is replaced with 41 slots; slot 0 holds a hidden actor and slots 1 to 40
      // are filled below.
      Level.actors = null;
      Level.actors = new Actor[41];
      enemyCount = 41;
      activeCount2 = 0;
      Level.actors[0] = new Actor(0, 0, 0, 0, (byte)6, 0, 187);
      Level.actors[0].visible = false;
      Level.actors[0].place(scrollX + 88, Level.actors[0].def.anchorY);
      loadProgress = 1;
      int j = 0;
      int k = 0;
      int m = 0;
      int i1 = 0;
      for (int i = 1; i < enemyCount; i++)
      {
        // k counts Actor(5, ...) and i1 counts Actor(2, ...); once one reaches its cap the other
        // kind is forced, so the 40 slots always end as 30 and 10. Before either cap is reached, a
        // random value from 0 to 40 decides, and values 0 to 30 give Actor(2, ...).
        j = (k == 10) ? 30 : (i1 == 30) ? 31 : Math.abs(random.nextInt()) % enemyCount;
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
          Level.actors[i].def.flag = true;
          k++;
        }
        Level.actors[i].lane = (short)m;
        Level.actors[i].visible = false;
        Level.actors[i].state = 4;
        Level.actors[i].setMode((byte)0);
        loadProgress += 1;
        player.actorId = 0;
        targetY = 0;
        targetX = 0;
      }
      Level.spanX = 0;
      Level.spanY = 0;
      scrollY = 0;
      scrollX = 0;
      activeCount2 = 0;
      attackTimer[4] = 0;
      selected = new boolean[9];
      // Every grid cell starts selected.
      for (int i = 0; i < 9; i++)
        selected[i] = true;
    }
    deaths = 0;
    lastAction = 0;
    // Shared by both phases: resets the death counter and last action and marks slot 0 for redraw.
    flags[10] = (dirtySlots[0] = true);
    flags[20] = false;
    flags[19] = false;
    flags[13] = false;
  }

  private static void clearFlags()
  {
    // Clears ready only in the first activeCount slots and skips null ones; later slots keep their
    // value.
    for (int i = 0; i < activeCount; i++)
      if (Level.actors[i] != null)
        Level.actors[i].ready = false;
  }

  private static int findIndexById(int paramInt)
  {
    // Linear search over the first activeCount slots that returns the first slot whose actorId
    // matches, or -1.
    for (int i = 0; i < activeCount; i++)
      if ((Level.actors[i] != null) && (Level.actors[i].actorId == paramInt))
        return i;
    return -1;
  }
}

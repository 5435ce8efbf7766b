/*
 * A MIDP canvas that runs a fixed-rate frame loop for a 176×220 screen and keeps nearly all game
 * state in static fields shared with Actor, Level and Menu. The top 187 rows are the play area and
 * the bottom 33 rows are a status panel. resetState prepares a stage and must run after phase and
 * levelIndex are set. updateView scrolls the view to follow the player or the active actor, or
 * glides it toward a target. movePlayer and steerPlayer move the player or an aim cursor within
 * bounds that depend on phase. The drawing helpers clip to either the play area or the panel and
 * restore a clip that depends on phase.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game fields are static, so other classes read and write them directly; the instance supplies
 * only the run loop and fontScale.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int scrollX = 0;
   public static int scrollY = 0;
   /**
    * Indexed switches; here 8 marks a glide toward targetX/targetY in progress, 9, 10 and 11
    * request panel redraws, and 19 and 20 change how the view and the player constraint behave.
    */
   public static boolean[] flags = new boolean[28];
   public static int mode = 1;
   public static byte maxActivePlayers = 3;
   public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
   public static final short[] altImageOffset = new short[]{0, 0, 440, 0, 440, 0, 272};
   public static final short[] bandShiftY = new short[]{0, 0, 0, 209, 0, 209, 209};
   /**
    * One entry per levelIndex; resetState calls initBonusStage when the entry is 1.
    */
   public static final byte[] directions = new byte[]{0, 1, 0, 0, 1, 2, 2};
   public static int keyState = 0;
   public static int bonus = 0;
   public static boolean paused = false;
   public static Actor buttonLeft;
   public static boolean[] selected;
   public static short[] laneY;
   private static byte rowIndex = 0;
   private static byte colIndex = 0;
   public static InputStream resourceStream = null;
   public static boolean exitRequested;
   public static boolean paused2 = false;
   public static int phase2 = 0;
   /**
    * Chooses the behaviour of drawing, scrolling and movement; 0, 3 and 4 follow the active actor
    * with the action panel, while 1 and 2 are free-move modes.
    */
   public static byte phase = 0;
   public static Random random = new Random();
   public static int cycleCount = 0;
   /**
    * stepX, stepY, targetX, targetY, absDx, absDy and cycleCount form the Bresenham state of the
    * view glide; updateView only consumes them, so they must be set before flags[8] is raised.
    */
   public static int stepX;
   public static int stepY;
   public static int targetX;
   public static int targetY;
   public static int absDy = 0;
   public static int absDx = 0;
   /**
    * movePlayer steps (difficulty >> 2) + 1 pixels per move, so the initial 4 gives 2 pixels.
    */
   public static short difficulty = 4;
   public static int lastA = 0;
   public static int lastB = 0;
   public static int actionCount;
   /**
    * One entry per panel slot; true means redraw it, and drawPanel clears an entry after drawing
    * that slot.
    */
   public static boolean[] dirtySlots = new boolean[3];
   public static int menuCursor = 0;
   public static int animPhase2 = 0;
   public static int lineSpacing;
   public static int animFrame = 0;
   public static int shakeTimer = 0;
   public static boolean[] enabledButtons = new boolean[7];
   public static boolean[] buttonHeld = new boolean[3];
   public static Image[] images = new Image[51];
   /**
    * While activeIndex is 0 or more, drawPanel and the actor-following view both return early;
    * activeIndex2 indexes Level.actors for the current actor.
    */
   public static short activeIndex = -1;
   public static int focusIndex = -1;
   public static byte activeIndex2 = -1;
   public static Actor player;
   public static Actor backgroundSprite;
   public static byte levelIndex = 0;
   public static int actionId;
   public static short lastAction = -1;
   public static byte alertTimer = -1;
   public static short[] attackTimer = new short[6];
   public static short[] backupSlots = new short[6];
   /**
    * Frame length multiplier: one frame lasts fontScale * 1000 / 15 ms, which is 66 ms at 1 with
    * integer division.
    */
   public int fontScale = 1;
   public static int moveStep = 0;
   public static int lineCount;
   /**
    * drawPopup draws the first lineCount entries as the wrapped lines of the current message.
    */
   private static String[] labels = new String[150];
   private static int pixelTick = 0;

   private static void resetState() {
      if(phase == 3) {
         Actor.countdown = 15;
      }

      // flags[25] is true for every level except index 0.
      flags[25] = levelIndex != 0;
      alertTimer = -1;
      if(directions[levelIndex] == 1) {
         initBonusStage();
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

      actionCount = 0;
      flags[9] = phase != 3;
      // A new array is filled with true, so every slot is redrawn on the next panel paint.
      dirtySlots = new boolean[3];
      resetDirtySlots();
      Actor.needsRedraw = true;
      clearFlags();
      enabledButtons = new boolean[7];
      buttonHeld = new boolean[3];
      // enabledButtons[0] is true only in phase 3.
      if(phase == 3) {
         enabledButtons[0] = true;
      } else {
         enabledButtons[0] = false;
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
      // This overwrites the false set two lines earlier; flags[20] ends true only in phase 4.
      flags[20] = phase == 4;
      lastAction = 0;
      // The remainder is between -374 and 374, so pixelTick starts between -749 and -375.
      pixelTick = -(375 + Math.abs(random.nextInt() % 375));
      flags[11] = true;
      flags[14] = true;
      // -1 in activeIndex, lastA and lastB means none is set.
      activeIndex = -1;
      lastB = -1;
      lastA = -1;
   }

   public final void run() {
      // The loop repaints and then yields until the frame budget has passed, about 15 frames per
      // second at fontScale 1. While paused2 is set it only yields and bonus stops counting down.
      // It destroys the MIDlet once exitRequested becomes true.
      exitRequested = false;

      long frameStart;
      while(!exitRequested) {
         // Yields on every pass, even while paused, so event threads get to run.
         Thread.yield();
         if(!paused2) {
            if(bonus > 0) {
               --bonus;
            }

            frameStart = System.currentTimeMillis();
            this.repaint();
            // serviceRepaints blocks until paint returns, so the frame time includes drawing.
            this.serviceRepaints();

            while(System.currentTimeMillis() - frameStart < this.fontScale * 1000 / 15) {
               Thread.yield();
            }
         }
      }

      CMIDlet.instance.destroyApp(true);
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
         resourceStream.read(data);
         resourceStream.close();
         resourceStream = null;
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Draws a width×height region of images[imageIndex] at (x, y) by clipping and offsetting the
    * whole image; anchor 20 is TOP|LEFT. Regions entirely left of or above the screen, or starting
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
         g.drawImage(images[imageIndex], x - srcX, y - srcY, 20);
         // Restores a clip for the next draw. It is the full screen when fullScreen is set or
         // phase2 is 3, 5 or 7. Phase 1 gets rows 42 to 135. Phase 2 gets a 24-row strip above
         // getRowY, or the whole play area at column 1, row 2. Any other phase gets the whole play
         // area.
         if(!fullScreen) {
            if(phase2 != 3 && phase2 != 5 && phase2 != 7) {
               if(phase == 1) {
                  g.setClip(0, 42, 176, 94);
               } else if(phase == 2) {
                  if(colIndex == 1 && rowIndex == 2) {
                     g.setClip(0, 0, 176, 187);
                  } else {
                     g.setClip(0, getRowY((short)colIndex, (short)rowIndex) - 24, 176, 24);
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
         lineSpacing = (33 - lineCount * 8) / (lineCount + 1);
         menuCursor = 7;
         // Makes the phase count even: 6 phases for one line, 8 for two, and each added line adds
         // two more.
         animPhase2 = 3 + (lineCount > 1?lineCount - 1:0);
         animPhase2 <<= 1;
      } else {
         menuCursor = 0;
         animPhase2 = 0;
      }

   }

   /**
    * Returns true while a message is active, painting the panel and, on even phases, the text.
    * Each frame decrements menuCursor; when it drops below 0 the phase advances. An even phase
    * then gets menuCursor 7 (8 frames shown) and an odd phase gets 3 (4 frames hidden). The first
    * phase is even, using the 7 set by showMessage.
    */
   private static boolean drawPopup(Graphics g) {
      if(animPhase2 > 0) {
         g.setClip(0, 187, 176, 33);
         g.setColor(0);
         g.fillRect(0, 187, 176, 33);
         drawHud2(g);
         // the text blinks: shown on even phases only
         if((animPhase2 & 1) == 0) {
            int lineY = 187 + lineSpacing;

            for(int line = 0; line < lineCount; ++line) {
               drawText(g, labels[line], 0, lineY, (byte)4, 1, 176);
               // Each line is 8 pixels tall plus the spacing.
               lineY += 8 + lineSpacing;
            }
         }

         if(--menuCursor < 0) {
            --animPhase2;
            menuCursor = (animPhase2 & 1) == 0?7:3;
         }

         if(animPhase2 <= 0) {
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

   private static void drawHud2(Graphics g) {
      // Places the sprite at the panel top in world coordinates and draws frame 0 of animation 11
      // for kind 12, or 4 for any other kind.
      backgroundSprite.placeAt(scrollX, scrollY + 220 - 33);
      backgroundSprite.sprite.setAnimation(backgroundSprite.kind == 12?11:4, 0);
      backgroundSprite.sprite.draw(g, 0);
   }

   /**
    * Paints the bottom panel. Phases 1 and 2 draw the strip, slot 0 and counters. The other phases
    * yield to an active popup, return while activeIndex is set, then pick a full action-bar
    * redraw, a status-bar redraw, or slot redraws through flags 9 to 11 and dirtySlots.
    */
   private static void drawPanel(Graphics g) {
      if(phase != 0 && phase != 3 && phase != 4) {
         if(phase == 1 || phase == 2) {
            if(flags[10]) {
               backgroundSprite.sprite.animation = phase == 2?1:0;
               g.setClip(0, 187, 176, 33);
               g.setColor(0);
               g.fillRect(0, 187, 176, 33);
               backgroundSprite.placeAt(scrollX, 187);
               backgroundSprite.sprite.draw(g, backgroundSprite.sprite.drawFrame);
               flags[10] = false;
            }

            if(dirtySlots[0]) {
               Actor.drawIcon(g, (byte)0, (short)13, (short)198, (short)68, (short)5);
               dirtySlots[0] = false;
               backgroundSprite.sprite.animation = 2;
               backgroundSprite.placeAt(scrollX, 187);
               backgroundSprite.sprite.draw(g, backgroundSprite.sprite.drawFrame);
            }

            backgroundSprite.sprite.animation = 3;
            backgroundSprite.placeAt(scrollX, 187);
            backgroundSprite.sprite.draw(g, backgroundSprite.sprite.drawFrame);
            // Positions come from Menu's tables for layout 18, item 2; & 255 reads the stored byte
            // x as unsigned.
            drawText(g, attackTimer[0] - backupSlots[0] + "", (Menu.itemX[18][2][0] & 255) + Menu.partWidths[18][Menu.itemParts[18][2][0]] / 3, 187 + Menu.itemY[18][2][0], (byte)4, 4, 20);
            if(phase == 2) {
               drawText(g, attackTimer[4] + "", (Menu.itemX[18][2][1] & 255) + (Menu.partWidths[18][Menu.itemParts[18][2][1]] >> 1), 187 + Menu.itemY[18][2][1], (byte)4, 4, 20);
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

         if(activeIndex >= 0) {
            return;
         }

         Actor current = Level.actors[activeIndex2];
         // A frozen or talking actor, a missing or dead one, or actionCount 7 forces a full panel
         // redraw.
         if(Actor.freezeTimer > 0 || Actor.dialogTimer > 0 || actionCount == 7 || current == null || current.health <= 0) {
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
            backgroundSprite.sprite.animation = backgroundSprite.variant + 1;
            if(dirtySlots[0]) {
               Actor.drawIcon(g, (byte)0, (short)66, (short)201, (short)66, (short)4);
            }

            current.drawAim();
         } else if(phase == 0 || phase == 4 || flags[19]) {
            backgroundSprite.sprite.setAnimation(6 + current.state, 0);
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
         backgroundSprite.placeAt(scrollX, scrollY + 220 - 33);
         backgroundSprite.sprite.draw(g, 0);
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
      short originX = (short)(Menu.frameOriginX[player.kind][Menu.animFrames[player.kind][player.sprite.animation][0]] & 255);
      short originY = (short)(Menu.frameOriginY[player.kind][Menu.animFrames[player.kind][player.sprite.animation][0]] & 255);
      short width = Menu.frameWidth[player.kind][Menu.animFrames[player.kind][player.sprite.animation][0]];
      short height = Menu.frameHeight[player.kind][Menu.animFrames[player.kind][player.sprite.animation][0]];
      short left = (short)(Level.actors[activeIndex2].sprite.x - (Menu.frameOriginX[Level.actors[activeIndex2].kind][Menu.animFrames[Level.actors[activeIndex2].kind][Level.actors[activeIndex2].sprite.animation][0]] & 255));
      short top = (short)(Level.actors[activeIndex2].sprite.y - (Menu.frameOriginY[Level.actors[activeIndex2].kind][Menu.animFrames[Level.actors[activeIndex2].kind][Level.actors[activeIndex2].sprite.animation][0]] & 255));
      short right = (short)(left + Menu.frameWidth[Level.actors[activeIndex2].kind][Menu.animFrames[Level.actors[activeIndex2].kind][Level.actors[activeIndex2].sprite.animation][0]]);
      short bottom = (short)(top + Menu.frameHeight[Level.actors[activeIndex2].kind][Menu.animFrames[Level.actors[activeIndex2].kind][Level.actors[activeIndex2].sprite.animation][0]]);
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
         paused = true;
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
      Actor current = Level.actors[activeIndex2];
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
               if(activeIndex >= 0) {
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
               // The longer axis steps by one increment each pass, and cycleCount decides when the
               // shorter axis also steps. cycleCount persists across frames, so the line stays
               // continuous.
               if(absDx > absDy) {
                  while(x != targetX && steps > 0) {
                     if(cycleCount >= 0) {
                        y += stepY;
                        cycleCount -= absDx;
                     }

                     x += stepX;
                     cycleCount += absDy;
                     --steps;
                  }
               } else {
                  while(y != targetY && steps > 0) {
                     if(cycleCount >= 0) {
                        x += stepX;
                        cycleCount -= absDy;
                     }

                     y += stepY;
                     cycleCount += absDx;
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
      if(difficulty < 59) {
         difficulty += 3;
      }

   }

   /**
    * Works in screen coordinates, since scroll is subtracted from the actor's position. In check
    * mode it returns false for an aim outside 176×187 so the caller can undo the move. It also
    * pushes an aim whose squared distance to the actor is under 1499 away from the actor.
    * Otherwise it clamps the aim to 0..175 by 0..186 and returns true.
    */
   public static boolean steerPlayer(boolean checkScreen, int vertical) {
      int actorX = Level.actors[activeIndex2].sprite.x - scrollX;
      int actorY = Level.actors[activeIndex2].sprite.y - scrollY;
      if(checkScreen) {
         if(player.aimX < 0 || player.aimY < 0 || player.aimX > 176 || player.aimY > 187) {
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
               if((animation = Level.actors[activeIndex2].sprite.animation) != 6 && animation != 0) {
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
   private static int keyToDirection(int angle) {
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
    * In phase 3 it moves the aim cursor and reverts the move if steerPlayer rejects it. Otherwise
    * it steps the player by the speed, or while attached changes the anchor's length with dy and
    * its angle by 5 with dx in the opposite direction. It then applies the bounds for the phase.
    */
   public static void movePlayer(int dx, int dy) {
      Actor current = Level.actors[activeIndex2];
      if(phase == 3) {
         player.aimX += dx;
         player.aimY += dy;
         if(!steerPlayer(true, dx)) {
            player.aimX -= dx;
            player.aimY -= dy;
         }

         updateCursor();
      } else {
         Actor anchor = null;
         // Attached means the current actor's action is 12 and its kind is not 11; the anchor is
         // Level.actors[current.linkedIndex].
         boolean attached = current != null && current.action == 12 && current.kind != 11;
         flags[14] = true;
         int moveX;
         if(dx > 0) {
            moveX = (difficulty >> 2) + 1;
         } else if(dx == 0) {
            moveX = 0;
         } else {
            moveX = -(difficulty >> 2) - 1;
         }

         int moveY;
         if(dy > 0) {
            moveY = (difficulty >> 2) + 1;
         } else if(dy == 0) {
            moveY = 0;
         } else {
            moveY = -(difficulty >> 2) - 1;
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
               // Angles above 90 are mirrored so bucketLevel only sees 0 to 90; for example, 120
               // becomes 180 - bucketLevel(60).
               int angle = anchor.angle <= 90?bucketLevel(anchor.angle):180 - bucketLevel(180 - anchor.angle);
               anchor.sprite.setAnimation(keyToDirection(angle), anchor.sprite.frame);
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
               current.facing = Actor.directionTo(player.sprite.x - current.sprite.x, player.sprite.y - current.sprite.y, false);
            }

         }
      }
   }
}

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sprite sets of /a.bin and their animation and drawing (Menu), through the game's own
 * drawing code: the game is started to its main menu, its loop is paused (loopPaused), and the
 * screens are drawn into an image of the screen's size.
 */
public class MenuTest {
   private static Image screen;
   private static Graphics g;

   @BeforeClass
   public static void start() throws Exception {
      Emu.toMainMenu();
      Emu.set("GameCanvas", "loopPaused", Boolean.TRUE);
      Thread.sleep(300);
      screen = Image.createImage(176, 220);
      g = screen.getGraphics();
   }

   private static Object[] args(int a, int b, int c, int d, int image) {
      return new Object[]{new Integer(a), new Integer(b), new Integer(c), new Integer(d), new Byte((byte) image), new Integer(0), new Integer(0)};
   }

   /** The colour of a placeholder image, which is one colour all over. */
   private static int colour(int image) throws Exception {
      int[] rgb = new int[1];
      ((Image) Array.get(Emu.get("GameCanvas", "images"), image)).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0];
   }

   private static int at(int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   /**
    * A method without arguments, called often: reflection called more than 15 times defines an
    * accessor class in the caller's loader, which the MIDlet class loader cannot link.
    */
   private static MethodHandle handle(String className, String name) throws Exception {
      Method m = Emu.cls(className).getDeclaredMethod(name, new Class[0]);
      m.setAccessible(true);
      return MethodHandles.lookup().unreflect(m);
   }

   private static void draw(String method) throws Exception {
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      Emu.call("GameCanvas", method, new Object[]{g});
   }

   @Test
   public void introScreenArtAndPanelDrawFromTheirSets() throws Exception {
      // The high-score rows: the start's intro object (set 27, image 50), row 0 at x 7, y 72 + 10.
      Emu.set("GameCanvas", "currentScreen", new Integer(20));
      draw("drawScorePanel");
      assertEquals("intro row", colour(50), at(10, 83));

      // Screen 17: the cursor set 31 (image 45, 176x48 frames) from the top of the screen.
      Emu.set("GameCanvas", "currentScreen", new Integer(17));
      draw("drawScreenArt");
      // drawLines puts random thin lines over the art.
      int[] rgb = new int[176 * 96];
      screen.getRGB(rgb, 0, 176, 0, 0, 176, 96);
      int art = 0;
      int cursor = colour(45);
      for (int i = 0; i < rgb.length; i++) {
         art += rgb[i] == cursor ? 1 : 0;
      }
      assertTrue("screen 17 art: " + art, art > rgb.length * 3 / 4);

      // The story screen: storyActor (set 14, image 40, 32x32 frames), as the level load makes it;
      // animation 0 is drawn at 49, 102 over the bands.
      Emu.set("GameCanvas", "storyActor", Emu.make("Actor", args(11, 0, 14, 0, 40)));
      draw("drawStoryScreen");
      assertEquals("story art at 0, 0", colour(40), at(5, 5));
      assertEquals("story art over the bands", colour(40), at(60, 110));

      // The panel of phase 1: set 18 (image 46, 176x33) at the bottom.
      Emu.set("GameCanvas", "panelSprite", Emu.make("Actor", args(10, 200, 18, 0, 46)));
      Emu.set("Level", "actors", Array.newInstance(Emu.cls("Actor"), 1));
      Emu.set("GameCanvas", "phase", new Byte((byte) 1));
      ((boolean[]) Emu.get("GameCanvas", "flags"))[10] = true;
      ((boolean[]) Emu.get("GameCanvas", "dirtySlots"))[0] = false;
      draw("drawPanel");
      assertEquals("panel", colour(46), at(2, 188));
      assertEquals("above the panel", 0, at(2, 186) & 0xffffff);
   }

   @Test
   public void drawsAtItsPlaceLessTheScrollMirroredAboutTheOrigin() throws Exception {
      // Set 27: 16x16 frames with their origin at the top left corner.
      Object rankSprite = Emu.get("GameCanvas", "rankSprite");
      Emu.call(rankSprite, "setAnimation", new Object[]{new Integer(0), new Integer(0)});
      Emu.set(rankSprite, "x", new Integer(50));
      Emu.set(rankSprite, "y", new Integer(45));
      Emu.set("GameCanvas", "scrollX", new Integer(10));
      Emu.set("GameCanvas", "scrollY", new Integer(5));
      try {
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         Emu.call(rankSprite, "draw", new Object[]{g, new Integer(0)});
         assertEquals(colour(50), at(40, 40));
         assertEquals(colour(50), at(55, 55));
         assertEquals(0, at(39, 40) & 0xffffff);
         assertEquals(0, at(56, 40) & 0xffffff);

         Emu.set(rankSprite, "flipped", Boolean.TRUE);
         g.fillRect(0, 0, 176, 220);
         Emu.call(rankSprite, "draw", new Object[]{g, new Integer(0)});
         assertEquals(colour(50), at(24, 40));
         assertEquals(colour(50), at(39, 55));
         assertEquals(0, at(40, 40) & 0xffffff);
      } finally {
         Emu.set(rankSprite, "flipped", Boolean.FALSE);
         Emu.set("GameCanvas", "scrollX", new Integer(0));
         Emu.set("GameCanvas", "scrollY", new Integer(0));
      }
   }

   @Test
   public void framesStepByDurationsLoopOrEndAndTheEffectPoolStartsThemOver() throws Throwable {
      // Set 15 loops: 4 frames of 3 updates each.
      MethodHandle update = handle("Menu", "update");
      Object loop = Emu.make("Menu", new Object[]{new Integer(0)});
      Emu.call(loop, "useSet", new Object[]{new Integer(15)});
      for (int i = 0; i < 3; i++) {
         update.invoke(loop);
      }
      assertEquals(1, Emu.num(loop, "frame"));
      for (int i = 0; i < 9; i++) {
         update.invoke(loop);
      }
      assertEquals("wraps", 0, Emu.num(loop, "frame"));
      assertFalse(((Boolean) Emu.call(loop, "isDone", new Object[0])).booleanValue());
      Emu.set(loop, "animationLocked", Boolean.TRUE);
      for (int i = 0; i < 3; i++) {
         update.invoke(loop);
      }
      assertEquals("locked keeps its frame", 0, Emu.num(loop, "frame"));

      // The effects of set 7 play once: loadScene 1 makes slots 13..20, and a script's effect
      // takes a free slot as applyScript does it.
      Emu.call("GameCanvas", "loadScene", new Object[]{new Integer(1)});
      MethodHandle updateSprites = handle("GameCanvas", "updateSprites");
      Object effect = Array.get(Emu.get("GameCanvas", "entities"), 13);
      Object sprite = Emu.get(effect, "sprite");
      for (int run = 0; run < 2; run++) {
         Emu.set(effect, "animPhase", new Integer(255));
         Emu.set(sprite, "frameTimer", new Short(((short[][][]) Emu.get("Menu", "frameDurations"))[7][0][0]));
         for (int i = 0; i < 12; i++) {
            updateSprites.invoke();
            assertTrue("run " + run + " update " + i, Emu.num(effect, "animPhase") >= 0);
            assertEquals(Math.min((i + 1) / 3, 3), Emu.num(sprite, "frame"));
         }
         assertTrue("ends on its last frame", ((Boolean) Emu.call(sprite, "isDone", new Object[0])).booleanValue());
         assertEquals(3, Emu.num(sprite, "frame"));
         updateSprites.invoke();
         assertEquals("freed", -1, Emu.num(effect, "animPhase"));
      }
   }
}

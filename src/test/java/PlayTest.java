import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A new game from the main menu, played with keys: the first level's intro and loading, its
 * opening script (letterbox bars, a dialog, a walk), the cursor and the member's walk round the
 * wall with the view following, play paused by hiding the screen and resumed, and the level's
 * end: the goal script's glide, the win countdown, the score, the end text, the progress kept,
 * the next level's intro; then New game's question, and the last level, continued, won: the
 * game's end, whose name entry goes into the high scores. The helpers serve the other Play tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   @BeforeClass
   public static void start() throws Exception {
      Emu.toMainMenu();
   }

   // --- helpers of the Play tests

   public static Object[] actors() throws Exception {
      return (Object[]) Emu.get("Level", "actors");
   }

   public static Object actor(int i) throws Exception {
      return actors()[i];
   }

   public static int x(Object actor) throws Exception {
      return Emu.num(Emu.get(actor, "sprite"), "x");
   }

   public static int y(Object actor) throws Exception {
      return Emu.num(Emu.get(actor, "sprite"), "y");
   }

   public static void place(Object actor, int x, int y) throws Exception {
      Emu.call(actor, "setPosition", new Object[]{new Integer(x), new Integer(y)});
   }

   public static Object player() throws Exception {
      return Emu.get("GameCanvas", "player");
   }

   public static int phase() throws Exception {
      return Emu.num("GameCanvas", "phase");
   }

   public static boolean flag(int i) throws Exception {
      return ((boolean[]) Emu.get("GameCanvas", "flags"))[i];
   }

   /** Waits up to 10 s for the game to be in play (appState 2) in the phase. */
   public static boolean inPlay(int phase) throws Exception {
      for (int i = 0; i < 500; i++) {
         if (Emu.num("GameCanvas", "appState") == 2 && phase() == phase) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /** Waits for a number field to reach a value. */
   public static boolean waitNum(Object owner, String field, int value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (Emu.num(owner, field) != value) {
         if (System.currentTimeMillis() > end) {
            return false;
         }
         Thread.sleep(20);
      }
      return true;
   }

   /** Presses a key briefly: a frame or two see it held. */
   public static void tap(int code) throws Exception {
      hold(code, 90);
   }

   /** Holds a key down for the given time, as a person does. */
   public static void hold(int code, int millis) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      Thread.sleep(millis);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(150);
   }

   /** Presses a key until the game reaches the screen (a press during a slow frame is lost). */
   public static boolean press(int key, int appState, int screen) throws Exception {
      for (int i = 0; i < 3; i++) {
         tap(key);
         if (Emu.reach(appState, screen, 3000)) {
            return true;
         }
      }
      return false;
   }

   /** Moves the menu selection (selectedItem) to an item with the down key. */
   public static void choose(int item) throws Exception {
      for (int i = 0; i < 12 && Emu.num("GameCanvas", "selectedItem") != item; i++) {
         tap(-2);
      }
      assertEquals("menu item", item, Emu.num("GameCanvas", "selectedItem"));
   }

   /** The emulator's screen, as shown. */
   public static BufferedImage screen() throws Exception {
      J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
      return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
   }

   /**
    * Whether the screen shows the colour at x, y within a second: a look may fall in the middle
    * of a frame being drawn.
    */
   public static boolean shows(int x, int y, int colour) throws Exception {
      for (int i = 0; i < 50; i++) {
         if ((screen().getRGB(x, y) & 0xffffff) == colour) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /** The colour of a placeholder image, which is one colour all over. */
   public static int colour(int image) throws Exception {
      int[] rgb = new int[1];
      ((Image) ((Object[]) Emu.get("GameCanvas", "images"))[image]).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * From the main menu or the level list: the level list (command 5) with every level open, then
    * the level's intro and start.
    */
   public static void selectLevel(int level) throws Exception {
      if (Emu.num("GameCanvas", "currentScreen") != 7) {
         ((byte[]) Emu.get("GameCanvas", "saveBuffer"))[7] = 7;
         choose(3);
         assertTrue("level select", press(-5, 3, 7));
      }
      choose(level + 1);
      assertTrue("level intro", press(-5, 3, 5));
      assertTrue("loading", press(-5, 5, -1));
   }

   /** Phase 3: for each target (actors 1..n), the aim is put right by it, the arrows bring it over it, and 5 fires. */
   public static void shootTargets(int n) throws Exception {
      Object player = player();
      for (int k = 1; k <= n; k++) {
         Object target = actor(k);
         Emu.set(player, "aimX", new Integer(x(target) - Emu.num("GameCanvas", "scrollX") - 10));
         Emu.set(player, "aimY", new Integer(y(target) - Emu.num("GameCanvas", "scrollY")));
         hold(-4, 200);
         for (int i = 0; i < 20 && Emu.num(player, "targetIndex") != k; i++) {
            Thread.sleep(20);
         }
         assertEquals("target " + k + " under the aim", k, Emu.num(player, "targetIndex"));
         tap(-5);
         assertTrue("hit", waitNum("GameCanvas", "targetsCleared", k, 2000));
      }
   }

   // --- the jobs

   @Test
   public void a_newGameShowsTheIntroLoadsTheLevelAndPlays() throws Exception {
      assertTrue("level intro", press(-5, 3, 5));
      assertEquals(0, Emu.num("GameCanvas", "levelIndex"));
      assertTrue("the briefing's lines", Emu.num("GameCanvas", "lineCount") >= 3);
      assertEquals("story music", 1, Emu.num("GameCanvas", "playingIndex"));
      assertTrue("loading", press(-5, 5, -1));
      int step = Emu.num("GameCanvas", "loadStep");
      assertTrue("steps", waitNum("GameCanvas", "loadStep", step + 5, 3000));
      assertTrue(inPlay(0));
      assertEquals("member, enemy, goal", 3, Emu.num("GameCanvas", "actorCount"));
      assertEquals(0, Emu.num(actor(0), "type"));
      assertEquals("the member's stock", 6, ((short[]) Emu.get("Actor", "ammo"))[0]);
      assertTrue("the cursor", player() != null);
   }

   @Test
   public void b_theOpeningScriptClosesTheBarsShowsItsDialogAndWalks() throws Exception {
      // member 0 stands on the trigger point of script 0
      assertTrue(waitNum("GameCanvas", "scriptIndex", 0, 3000));
      assertTrue("the bars close", waitNum("GameCanvas", "fadeLevel", 6, 3000));
      assertTrue("a bar over the top", shows(88, 20, 0));
      assertTrue("the dialog", waitNum("GameCanvas", "phase", 6, 3000));
      assertTrue(flag(18));
      // once its page is out, 5 turns it; the dialog closes when no page is left
      for (int i = 0; i < 5 && phase() == 6; i++) {
         Thread.sleep(500);
         tap(-5);
      }
      assertTrue(waitNum("GameCanvas", "phase", 0, 3000));
      assertTrue("the walk", waitNum(actor(0), "action", 1, 2000));
      assertTrue("the bars open", waitNum("GameCanvas", "scriptIndex", -1, 5000));
      assertEquals(16, Emu.num("GameCanvas", "fadeLevel"));
      assertTrue(waitNum(actor(0), "action", 0, 3000));
      assertEquals(72, x(actor(0)));
   }

   @Test
   public void c_theCursorLeadsTheMemberRoundTheWallAndTheViewFollows() throws Exception {
      Object player = player();
      int x0 = x(player);
      hold(-4, 1200);
      assertTrue("the cursor went right", x(player) > x0 + 60);
      assertTrue("the view followed", Emu.num("GameCanvas", "scrollX") > 0);
      // the spot beyond the wall, in the row the member stands in
      place(player, 136, 40);
      Thread.sleep(200);
      tap(-5);
      assertTrue("walks", waitNum(actor(0), "action", 1, 2000));
      boolean throughGap = false;
      for (int i = 0; i < 400 && Emu.num(actor(0), "action") == 1; i++) {
         int col = x(actor(0)) / 16;
         int row = y(actor(0)) / 16;
         assertFalse("in the wall at " + col + ", " + row, col == 6 && row != 7);
         throughGap |= col == 6;
         Thread.sleep(30);
      }
      assertTrue("through the gap", throughGap);
      assertTrue("at " + x(actor(0)) + ", " + y(actor(0)), Math.abs(x(actor(0)) - 136) <= 2 && Math.abs(y(actor(0)) - 40) <= 2);
   }

   @Test
   public void d_hidingTheScreenPausesPlayAndResumingGoesOn() throws Exception {
      Object canvas = Emu.get("CMIDlet", "canvas");
      Emu.call(canvas, "hideNotify", new Object[0]);
      assertEquals("the pause menu", 14, Emu.num("GameCanvas", "currentScreen"));
      Emu.call(canvas, "showNotify", new Object[0]);
      assertTrue(Emu.reach(3, 14, 2000));
      // the right soft key resumes (command 19, then 28)
      assertTrue("resumed", press(-7, 2, -1));
      int x = x(player());
      hold(-3, 300);
      assertTrue("play goes on", x(player()) < x);
   }

   @Test
   public void e_theGoalWinsTheLevelWithItsScoreTextAndProgressThenTheNextLevel() throws Exception {
      place(actor(0), 216 - 40, 216);
      // the goal's script: the view glides to the goal, then its dialog
      boolean glides = false;
      for (int i = 0; i < 100 && !glides; i++) {
         glides = flag(8) && Emu.num("GameCanvas", "scriptIndex") == 1;
         Thread.sleep(10);
      }
      assertTrue("the view glides", glides);
      assertTrue("the goal's dialog", waitNum("GameCanvas", "phase", 6, 5000));
      assertTrue("at the goal", Emu.num("GameCanvas", "scrollX") > 80 - 15 && Emu.num("GameCanvas", "scrollY") > 69 - 15);
      tap(-6);
      assertTrue("the win countdown", waitNum("GameCanvas", "roundOutcome", 2, 3000));
      byte[] save = (byte[]) Emu.get("GameCanvas", "saveBuffer");
      assertTrue("the end text", Emu.reach(4, -1, 5000));
      assertEquals(7, phase());
      // score: 500 for the win, 100 for the member standing, and the time bonus
      int score = ((short[]) Emu.get("GameCanvas", "savedSlotCounts"))[5];
      assertTrue("score " + score, score > 600 && score <= 1200);
      assertEquals("progress", 1, save[3]);
      assertEquals(2, save[7]);
      assertEquals(score, Emu.num("GameCanvas", "totalScore"));
      assertTrue("the score screen", press(-5, 3, 18));
      assertTrue("next level", press(-5, 3, 5));
      assertEquals(1, Emu.num("GameCanvas", "levelIndex"));
   }

   @Test
   public void f_theLastLevelsWinEndsTheGameAndTheNameGoesIntoTheHighScores() throws Exception {
      assertTrue("back to the main menu", press(-7, 3, 2));
      // a game is under way: New game asks first (screen 3); yes starts again from level 0
      byte[] save = (byte[]) Emu.get("GameCanvas", "saveBuffer");
      choose(1);
      assertTrue("new game?", press(-5, 3, 3));
      assertTrue("level 0's intro", press(-5, 3, 5));
      assertEquals(0, save[3]);
      assertTrue(press(-7, 3, 2));
      // the game as stored after level 5 (finishRound): Continue goes on at the last level
      save[3] = 6;
      save[8] = 3;
      int before = Emu.num("GameCanvas", "totalScore");
      choose(2);
      assertTrue("continue: the level's intro", press(-5, 3, 6));
      assertEquals(6, Emu.num("GameCanvas", "levelIndex"));
      assertTrue("loading", press(-5, 5, -1));
      assertTrue(inPlay(3));
      assertTrue(waitNum("GameCanvas", "phase", 6, 3000));
      tap(-6);
      assertTrue(waitNum("GameCanvas", "scriptIndex", -1, 3000));
      shootTargets(4);
      assertTrue("won: the score", Emu.reach(3, 18, 5000));
      assertEquals("the game is through", -1, save[3]);
      int score = Emu.num("GameCanvas", "totalScore");
      assertTrue("score " + score, score > before + 600);
      assertTrue("the game's end", press(-5, 3, 19));
      assertEquals("end music", 4, Emu.num("GameCanvas", "playingIndex"));
      assertTrue("name entry", press(-5, 3, 4));
      // up: the next letter; right: the next place
      tap(-1);
      tap(-4);
      tap(-1);
      tap(-1);
      assertTrue("the high scores", press(-5, 3, 2));
      String[] names = (String[]) Emu.get("GameCanvas", "recordNames");
      long[] scores = (long[]) Emu.get("GameCanvas", "recordScores");
      int at = 0;
      while (at < 10 && !"BCAA".equals(names[at])) {
         at++;
      }
      assertTrue("entered", at < 10);
      assertEquals(score, scores[at]);
      assertTrue("in score order", (at == 0 || scores[at - 1] >= score) && (at == 9 || scores[at + 1] <= score));
   }

   private static String wrap(String text) throws Exception {
      return (String) Emu.call("GameCanvas", "wrapText", new Object[]{null, text, new Integer(24), new Byte((byte) 4), new Integer(131)});
   }

   /** A dialog's text is wrapped as openDialog wraps it: 131 pixels wide, three lines a page. */
   @Test(timeout = 20000)
   public void g_aDialogTextWrapsPastALeadingOrSecondSpaceAndAWordWiderThanALine() throws Exception {
      Emu.set("GameCanvas", "loopPaused", Boolean.TRUE);
      assertEquals("one two\n\r", wrap(" one  two"));
      String wide = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
      assertEquals("one \n" + wide + "\n\r", wrap("one " + wide));
   }
}

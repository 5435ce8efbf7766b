import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The other play modes, each level started from the level list and played with keys: the bonus
 * lines of level 1 and the spotlight toggle, its goal into phase 1 (the free cursor, enemies from
 * both sides); level 2's goal into the 3x3 grid, lost when actor 0 goes and, restarted, won when
 * all but one are counted out; level 3's aim, and its loss when the shots run out; the snow of level 5 and its goal into the wave
 * puzzle, won by matching the waves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayModesTest {
   @BeforeClass
   public static void start() throws Exception {
      Emu.toMainMenu();
   }

   private static Object actor(int i) throws Exception {
      return PlayTest.actor(i);
   }

   /** Whether, within a second, more than min pixels of the play area (176x187) have one of the colours. */
   private static boolean sees(int[] colours, int min) throws Exception {
      for (int look = 0; look < 20; look++) {
         int[] rgb = PlayTest.screen().getRGB(0, 0, 176, 187, null, 0, 176);
         int n = 0;
         for (int i = 0; i < rgb.length; i++) {
            for (int k = 0; k < colours.length; k++) {
               n += (rgb[i] & 0xffffff) == colours[k] ? 1 : 0;
            }
         }
         if (n > min) {
            return true;
         }
         Thread.sleep(50);
      }
      return false;
   }

   /** Starts a level from the level list and waits for its first frames to be shown. */
   private static void play(int level, int phase) throws Exception {
      PlayTest.selectLevel(level);
      assertTrue("level " + level, PlayTest.inPlay(phase));
      Thread.sleep(300);
   }

   /** Member 0 steps by the goal; the goal script's dialog is skipped, and the goal hands over. */
   private static void reachGoal() throws Exception {
      PlayTest.place(actor(0), 216 - 40, 216);
      assertTrue("the goal's dialog", PlayTest.waitNum("GameCanvas", "phase", 6, 5000));
      PlayTest.tap(-6);
   }

   /** The opening script's dialog: the left soft key skips it. */
   private static void skipDialog() throws Exception {
      assertTrue(PlayTest.waitNum("GameCanvas", "phase", 6, 3000));
      PlayTest.tap(-6);
      assertTrue(PlayTest.waitNum("GameCanvas", "scriptIndex", -1, 3000));
   }

   @Test
   public void a_level1HasTheLinesAndTheSpotlightItsGoalLeadsToPhase1() throws Exception {
      play(1, 0);
      assertTrue("the bonus lines", sees(new int[]{0x9fa3ae, 0x969eae, 0x8e8e8a}, 0));
      // * on member 1 switches the view to the spotlight round the cursor
      PlayTest.tap(48);
      assertEquals(1, Emu.num("GameCanvas", "memberIndex"));
      PlayTest.tap(42);
      for (int i = 0; i < 50 && !PlayTest.flag(19); i++) {
         Thread.sleep(20);
      }
      assertTrue("the spotlight", PlayTest.flag(19));
      PlayTest.tap(42);
      assertTrue("off again", !PlayTest.flag(20));

      reachGoal();
      assertTrue(PlayTest.inPlay(1));
      assertEquals("actor 0 and 30 enemies", 31, Emu.num("GameCanvas", "actorCount"));
      Object player = PlayTest.player();
      int x = PlayTest.x(player);
      PlayTest.hold(-4, 1000);
      assertTrue("the cursor moves freely", PlayTest.x(player) > x + 40);
      assertTrue("the view follows it", Emu.num("GameCanvas", "scrollX") > 0);
      // enemies come in from both edges
      boolean left = false;
      boolean right = false;
      for (int i = 0; i < 100 && !(left && right); i++) {
         for (int k = 1; k < 31; k++) {
            Object e = actor(k);
            if (e != null && Emu.num(e, "state") == 1) {
               left |= Emu.num(e, "velocity") > 0;
               right |= Emu.num(e, "velocity") < 0;
            }
         }
         Thread.sleep(20);
      }
      assertTrue("from the left", left);
      assertTrue("from the right", right);
      // 5 shows the marker: actor 0 fires at the enemy under the cursor; the 30th kill wins
      Emu.set("GameCanvas", "deaths", new Byte((byte) 29));
      PlayTest.tap(-5);
      assertTrue(PlayTest.flag(21));
      for (int i = 0; i < 200 && Emu.num("GameCanvas", "deaths") == 29; i++) {
         for (int k = 1; k < 31; k++) {
            Object e = actor(k);
            if (e != null && Emu.num(e, "state") == 1 && Emu.num(e, "ready") == 0) {
               PlayTest.place(player, PlayTest.x(e), PlayTest.y(e));
               break;
            }
         }
         Thread.sleep(20);
      }
      assertEquals("a kill", 30, Emu.num("GameCanvas", "deaths"));
      assertTrue("won: the score", Emu.reach(3, 18, 5000));
      assertTrue("back to the level list", PlayTest.press(-5, 3, 7));
   }

   @Test
   public void b_level2sGoalLeadsToTheGridLostWhenActor0GoesAndWonWhenAllButOneAreOut() throws Exception {
      play(2, 0);
      reachGoal();
      assertTrue(PlayTest.inPlay(2));
      // the arrows step the cursor over the cells
      PlayTest.tap(-4);
      PlayTest.tap(-2);
      assertEquals(1, Emu.num("GameCanvas", "targetX"));
      assertEquals(1, Emu.num("GameCanvas", "targetY"));
      assertEquals(84, PlayTest.x(PlayTest.player()));
      // an actor rises in a cell: the cursor goes there and 5 strikes it until it is shot down
      Object shot = null;
      for (long end = System.currentTimeMillis() + 20000; shot == null && System.currentTimeMillis() < end; ) {
         for (int k = 1; k < 41 && shot == null; k++) {
            Object a = actor(k);
            if (a != null && Emu.num(a, "visible") == 1 && Emu.num(a, "state") == 1 && Emu.num(a, "type") == 2) {
               int slot = Emu.num(a, "slot");
               step(-4, -3, "targetX", slot % 3);
               step(-2, -1, "targetY", slot / 3);
               for (int n = 0; n < 4 && Emu.num(a, "state") != 5 && Emu.num(a, "state") != 2; n++) {
                  PlayTest.tap(-5);
               }
               shot = PlayTest.waitNum(a, "state", 5, 500) ? a : null;
            }
         }
         Thread.sleep(20);
      }
      assertTrue("shot", shot != null);
      assertTrue("counted out", PlayTest.waitNum("GameCanvas", "deaths", 1, 2000) || Emu.num("GameCanvas", "deaths") > 1);
      // actor 0, hidden below the grid, goes at the next strike: the level is lost
      Emu.set(actor(0), "hp", new Integer(1));
      assertTrue("lost", Emu.reach(3, 17, 10000));
      // Restart (command 30): the grid again; with all but one counted out it is won
      assertTrue("restart", PlayTest.press(-5, 7, -1));
      assertTrue(PlayTest.inPlay(2));
      Emu.set("GameCanvas", "deaths", new Byte((byte) 39));
      assertTrue("won: the score", Emu.reach(3, 18, 10000));
      assertTrue("back to the level list", PlayTest.press(-5, 3, 7));
   }

   /** Presses the keys that step a grid coordinate until it has the value. */
   private static void step(int up, int down, String field, int value) throws Exception {
      while (Emu.num("GameCanvas", field) < value) {
         PlayTest.tap(up);
      }
      while (Emu.num("GameCanvas", field) > value) {
         PlayTest.tap(down);
      }
   }

   @Test
   public void c_level3sShooterAimsWithTheArrowsAndWinsWhenEveryTargetIsHit() throws Exception {
      play(3, 3);
      skipDialog();
      Object player = PlayTest.player();
      int aimX = Emu.num(player, "aimX");
      PlayTest.hold(-4, 500);
      assertTrue("the aim moves", Emu.num(player, "aimX") > aimX);
      Object marker = Emu.get("GameCanvas", "hintActor");
      assertEquals("the marker turns to the aim", directionTo(marker, player) + 1, Emu.num(Emu.get(marker, "sprite"), "animation"));
      assertTrue("drawn on the shooter", PlayTest.shows(PlayTest.x(marker) - Emu.num("GameCanvas", "scrollX"),
            PlayTest.y(marker) - Emu.num("GameCanvas", "scrollY"), PlayTest.colour(41)));
      PlayTest.shootTargets(3);
      assertTrue("won: the score", Emu.reach(3, 18, 5000));
      assertTrue("back to the level list", PlayTest.press(-5, 3, 7));
   }

   @Test
   public void c_level3IsLostWhenTheShotsRunOutAndLostAgainAfterARestart() throws Exception {
      for (int round = 0; round < 2; round++) {
         if (round == 0) {
            play(3, 3);
         } else {
            PlayTest.tap(-5);
            assertTrue("restart", PlayTest.inPlay(3));
         }
         skipDialog();
         assertEquals("the shots", 15, Emu.num("Actor", "countdown"));
         if (round == 1) {
            Emu.set("Actor", "countdown", new Integer(1));
         }
         // every shot goes into the empty floor
         Object player = PlayTest.player();
         Emu.set(player, "aimX", new Integer(20));
         Emu.set(player, "aimY", new Integer(150));
         PlayTest.hold(-4, 100);
         for (int i = 0; i < 60 && Emu.num("Actor", "countdown") > 0; i++) {
            PlayTest.tap(-5);
         }
         assertEquals(0, Emu.num("GameCanvas", "targetsCleared"));
         assertTrue("lost", Emu.reach(3, 17, 10000));
      }
      // the second entry asks to quit; yes leads to the main menu
      PlayTest.choose(2);
      assertTrue(PlayTest.press(-5, 3, 16));
      assertTrue("main menu", PlayTest.press(-6, 3, 2));
   }

   @Test
   public void d_level5HasSnowItsGoalLeadsToTheWavePuzzleWonByMatchingTheWaves() throws Exception {
      play(5, 0);
      // the opening script: the left soft key skips it
      assertTrue(PlayTest.waitNum("GameCanvas", "scriptIndex", 0, 3000));
      PlayTest.tap(-6);
      assertTrue(PlayTest.waitNum("GameCanvas", "scriptIndex", -1, 3000));
      assertTrue("snow", sees(new int[]{0xffffff}, 20));
      reachGoal();
      assertTrue(PlayTest.inPlay(5));
      // initWavePuzzle sets phase 5 first and picks the waves before the message
      Object message = Emu.call("GameCanvas", "getText", new Object[]{new Integer(192)});
      for (int i = 0; i < 100 && !message.equals(Emu.get("GameCanvas", "puzzleText")); i++) {
         Thread.sleep(20);
      }
      // far from the target wave, a step still hides every letter of the message
      Emu.set("GameCanvas", "waveAmplitude", new Integer(43));
      Emu.set("GameCanvas", "wavePeriod", new Integer(60));
      PlayTest.tap(-3);
      assertTrue(Emu.num("GameCanvas", "wavePeriod") < 60);
      String[] wrappedLines = (String[]) Emu.get("GameCanvas", "wrappedLines");
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < Emu.num("GameCanvas", "lineCount"); i++) {
         text.append(wrappedLines[i]);
      }
      assertTrue(text.toString(), text.length() > 0 && text.toString().replace('.', ' ').trim().length() == 0);
      // up and down change the wave's height, left and right its length
      steer("waveAmplitude", "targetAmplitude", -1, -2);
      steer("wavePeriod", "targetPeriod", -4, -3);
      assertTrue("matched", PlayTest.waitNum("GameCanvas", "introPhase", 1, 2000));
      assertTrue("the next text", PlayTest.waitNum("GameCanvas", "introPhase", 2, 5000));
      assertTrue("won: the score", Emu.reach(3, 18, 8000));
   }

   /** Holds the key that moves the field toward the target field until they match. */
   private static void steer(String field, String target, int more, int less) throws Exception {
      for (int i = 0; i < 10; i++) {
         int d = Emu.num("GameCanvas", target) - Emu.num("GameCanvas", field);
         if (d == 0) {
            return;
         }
         int key = d > 0 ? more : less;
         org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
         for (int t = 0; t < 1000 && (Emu.num("GameCanvas", target) - Emu.num("GameCanvas", field)) * d > 0; t++) {
            Thread.sleep(5);
         }
         org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
         Thread.sleep(150);
      }
   }

   private static int directionTo(Object from, Object to) throws Exception {
      return ((Byte) Emu.call("Actor", "directionTo", new Object[]{new Integer(PlayTest.x(to) - PlayTest.x(from)),
            new Integer(PlayTest.y(to) - PlayTest.y(from)), Boolean.FALSE})).intValue();
   }
}

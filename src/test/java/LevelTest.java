import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The levels: /l0 .. /l6 read by Level, their routes and trigger points, and each level played
 * from the game's start to its end or, through its goal, into its next mode. The first two tests
 * load level 0 on the test thread while the game waits in the main menu; the others play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
   @BeforeClass
   public static void start() throws Exception {
      Emu.toMainMenu();
   }

   private static boolean waitPhase(int phase, int appState) throws Exception {
      for (int i = 0; i < 300; i++) {
         if (PlayTest.phase() == phase && Emu.num("GameCanvas", "appState") == appState) {
            return true;
         }
         Thread.sleep(50);
      }
      return false;
   }

   /** Waits for a script's dialog (phase 6), skips the rest of the script, waits for its end. */
   private static void skipScript() throws Exception {
      assertTrue("a dialog", waitPhase(6, 2));
      for (int i = 0; i < 3 && PlayTest.phase() == 6; i++) {
         Emu.key(-6);
      }
      for (int i = 0; i < 100 && Emu.num("GameCanvas", "scriptIndex") >= 0; i++) {
         Thread.sleep(50);
      }
   }

   /** Member 0 steps on the goal (216, 216); the goal script's dialog is skipped. */
   private static void reachGoal() throws Exception {
      PlayTest.place(PlayTest.actors()[0], 216, 216);
      skipScript();
   }

   /** As the level list (command 18) and its intro (command 16) start a level, in its phase. */
   private static void startLevel(int level, int phase) throws Exception {
      Emu.set("GameCanvas", "loopPaused", Boolean.TRUE);
      Thread.sleep(300);
      Emu.set("GameCanvas", "levelIndex", new Byte((byte) level));
      byte[] save = (byte[]) Emu.get("GameCanvas", "saveBuffer");
      save[5] = 0;
      save[8] = (byte) phase;
      boolean[] flags = (boolean[]) Emu.get("GameCanvas", "flags");
      flags[4] = true;
      flags[7] = false;
      Emu.set("GameCanvas", "loadStep", new Short((short) 0));
      Emu.set("GameCanvas", "appState", new Integer(5));
      Emu.set("GameCanvas", "loopPaused", Boolean.FALSE);
      assertTrue("level " + level + " in play", waitPhase(phase, 2));
   }

   @Test
   public void enteringTheTriggerRangeStartsTheScript() throws Exception {
      Emu.call(Emu.make("Level", new Object[0]), "load", new Object[0]);
      Emu.set("GameCanvas", "playFrames", new Long(1));
      Object member = PlayTest.actors()[0];
      // level 0's goal script is triggered at 216, 216, within 44 pixels
      PlayTest.place(member, 216 - 45, 216);
      Emu.call("GameCanvas", "updateScript", new Object[0]);
      assertEquals(-1, Emu.num("GameCanvas", "scriptIndex"));
      PlayTest.place(member, 216 - 43, 216);
      Emu.call("GameCanvas", "updateScript", new Object[0]);
      assertEquals(1, Emu.num("GameCanvas", "scriptIndex"));
      assertTrue(((boolean[]) Emu.get("Level", "triggered"))[1]);
      assertEquals(0, Emu.num("Level", "triggerActorIndex"));
   }

   private static int[] findPath(int x1, int y1, int mode) throws Exception {
      return (int[]) Emu.call("Level", "findPath", new Object[]{new Integer(40), new Integer(56), new Integer(x1),
            new Integer(y1), new Byte((byte) mode), Boolean.FALSE});
   }

   private static boolean canReach(int x1, int y1) throws Exception {
      return ((Boolean) Emu.call("Level", "canReach", new Object[]{new Short((short) 40), new Short((short) 56),
            new Short((short) x1), new Short((short) y1)})).booleanValue();
   }

   @Test
   public void findPathGoesRoundTheWallAndFindsNoWayIntoTheSealedChamber() throws Exception {
      Emu.call(Emu.make("Level", new Object[0]), "load", new Object[0]);
      // level 0: the wall down column 6 is open only in the cell whose middle is 104, 120
      int[] way = findPath(136, 40, 0);
      assertEquals(136, way[0]);
      assertEquals(40, way[1]);
      boolean throughGap = false;
      for (int i = 2; i < way.length; i += 2) {
         throughGap |= way[i] == 104 && way[i + 1] == 120;
      }
      assertTrue("through the gap", throughGap);
      assertTrue(canReach(136, 40));
      // the chamber's middle cell (200, 72) is walled in: the route ends short of it
      way = findPath(200, 72, 0);
      assertFalse(way[0] == 200 && way[1] == 72);
      assertFalse(canReach(200, 72));
      // the enemy (actor 1) in the gap closes it for walks round actors (mode 1, canReach)
      PlayTest.place(PlayTest.actors()[1], 104, 120);
      assertFalse(canReach(136, 40));
      assertEquals(136, findPath(136, 40, 0)[0]);
      assertEquals(1, ((Integer) Emu.call("Level", "findOccupant", new Object[]{new Integer(88), new Integer(120),
            new Integer(120), new Integer(120), new Byte((byte) 2), new Short((short) -1)})).intValue());
   }

   @Test
   public void newGameWinsLevelZeroAtItsGoalThenLevelOneHandsOverToPhaseOne() throws Exception {
      assertTrue("level intro", PlayTest.press(-5, 3, 5));
      assertTrue("loading", PlayTest.press(-5, 5, -1));
      assertTrue("level 0 in play", waitPhase(0, 2));
      assertEquals(0, Emu.num("GameCanvas", "levelIndex"));
      assertEquals("member, enemy, goal", 3, Emu.num("GameCanvas", "actorCount"));
      assertEquals(0, Emu.num(PlayTest.actors()[0], "type"));
      assertEquals(7, Emu.num(PlayTest.actors()[2], "type"));
      assertEquals("scripts", 2, Emu.num("GameCanvas", "scriptCount"));
      assertEquals("decorations", 2, Emu.num("Level", "decorCount"));
      assertEquals("map 16 cells wide", 80, Emu.num("Level", "maxScrollX"));
      assertEquals("the enemy to beat", 1, Emu.num("GameCanvas", "targetCount"));
      // member 0 stands on the intro script's trigger point
      skipScript();
      reachGoal();
      assertTrue("won: the end text", Emu.reach(4, -1, 10000));
      assertEquals(1, Emu.num("GameCanvas", "levelIndex"));
      assertTrue("score", PlayTest.press(-5, 3, 18));
      assertTrue("level 1 intro", PlayTest.press(-5, 3, 5));
      assertTrue("loading", PlayTest.press(-5, 5, -1));
      assertTrue("level 1 in play", waitPhase(0, 2));
      assertTrue(((boolean[]) Emu.get("Level", "completed"))[0]);
      assertFalse(((boolean[]) Emu.get("Level", "completed"))[1]);
      assertTrue(((boolean[]) Emu.get("Level", "unlocked"))[1]);
      reachGoal();
      assertTrue("phase 1", waitPhase(1, 2));
      assertEquals("actor 0 and 30 enemies", 31, Emu.num("GameCanvas", "actorCount"));
      assertEquals(176, Emu.num("Level", "maxScrollX"));
   }

   @Test
   public void theOtherLevelsPlayInTheirPhasesAndTheirGoalsHandOver() throws Exception {
      startLevel(2, 0);
      reachGoal();
      assertTrue("level 2: the grid", waitPhase(2, 2));
      assertEquals(41, Emu.num("GameCanvas", "actorCount"));

      startLevel(3, 3);
      skipScript();
      assertEquals("three targets", 3, Emu.num("GameCanvas", "targetCount"));
      for (int i = 1; i <= 3; i++) {
         Emu.set(PlayTest.actors()[i], "ready", Boolean.TRUE);
      }
      assertTrue("level 3 won: the score", Emu.reach(3, 18, 5000));

      startLevel(4, 0);
      skipScript();
      reachGoal();
      assertTrue("level 4: phase 4", waitPhase(4, 2));
      assertEquals(7, Emu.num("GameCanvas", "actorCount"));
      reachGoal();
      assertTrue("level 4: the wave puzzle", waitPhase(5, 2));

      startLevel(5, 0);
      skipScript();
      reachGoal();
      assertTrue("level 5: the wave puzzle", waitPhase(5, 2));

      startLevel(6, 3);
      skipScript();
      Emu.set(PlayTest.actors()[0], "ready", Boolean.TRUE);
      assertTrue("level 6 lost", Emu.reach(3, 17, 5000));
      // Restart level (command 30) keeps the level and resets it: its script runs again
      assertTrue("restart", PlayTest.press(-5, 5, -1));
      assertTrue("level 6 again", waitPhase(3, 2));
      assertEquals(0, Emu.num(PlayTest.actors()[0], "ready"));
      skipScript();
   }
}

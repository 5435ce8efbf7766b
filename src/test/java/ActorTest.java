/*
 * Drives the game's Actor code, as the emulator's MIDlet class loader loaded it, through Emu's
 * reflection helpers. start brings the game to its main menu, pauses its loop and caches method
 * handles for the per-frame calls. Each test first writes the phase and the other GameCanvas and
 * Level statics it uses, fills Level.actors (through actors, grid, loadScene or initLevel), then
 * steps frames with update, updateAlternate or updateGame and reads the fields back. All tests
 * share one running game and its static state.
 */
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The actors of the play field (Actor) through the game's own play code: the game is started to
 * its main menu, its loop is paused (loopPaused), and the play methods run frame by frame on the
 * actors they build (initLevel, loadScene) or on actors placed in Level.actors.
 */
public class ActorTest {
   /**
    * Graphics of an off-screen 176x220 image, passed to updateGame so that frames draw without the
    * device display.
    */
   private static Graphics g;
   /**
    * Cached once in start; the per-frame calls run hundreds of times, so they go through handles
    * rather than Emu.call (see handle).
    */
   private static MethodHandle update;
   private static MethodHandle updateAlternate;
   private static MethodHandle updateGame;

   @BeforeClass
   public static void start() throws Exception {
      Emu.toMainMenu();
      // With the loop paused, only the test thread runs frames; the sleep gives a frame that is
      // already running time to end before the tests write shared state.
      Emu.set("GameCanvas", "loopPaused", Boolean.TRUE);
      Thread.sleep(300);
      g = Image.createImage(176, 220).getGraphics();
      update = handle("Actor", "update", new Class[0]);
      updateAlternate = handle("Actor", "updateAlternate", new Class[0]);
      updateGame = handle("GameCanvas", "updateGame", new Class[]{Graphics.class});
   }

   /**
    * A method called often: reflection called more than 15 times defines an accessor class in the
    * caller's loader, which the MIDlet class loader cannot link.
    */
   private static MethodHandle handle(String className, String name, Class[] params) throws Exception {
      // getDeclaredMethod finds private methods of that class but not inherited ones;
      // setAccessible before unreflect lets the handle skip access checks on each call.
      Method m = Emu.cls(className).getDeclaredMethod(name, params);
      m.setAccessible(true);
      return MethodHandles.lookup().unreflect(m);
   }

   /**
    * Emu.make picks the Actor constructor by its seven arguments: type, subtype, set, a fixed 0,
    * the image as a byte, then x and y.
    */
   private static Object actor(int type, int subtype, int set, int image, int x, int y) throws Exception {
      return Emu.make("Actor", new Object[]{new Integer(type), new Integer(subtype), new Integer(set), new Integer(0),
            new Byte((byte) image), new Integer(x), new Integer(y)});
   }

   private static Object actors(Object[] list) throws Exception {
      // The array's element type is the game's own Actor class, not Object, so the array can be
      // stored in Level.actors; null elements stay as empty slots.
      Object a = Array.newInstance(Emu.cls("Actor"), list.length);
      for (int i = 0; i < list.length; i++) {
         Array.set(a, i, list[i]);
      }
      Emu.set("Level", "actors", a);
      return a;
   }

   /**
    * Positions live on the actor's sprite, not on the actor itself.
    */
   private static int x(Object actor) throws Exception {
      return Emu.num(Emu.get(actor, "sprite"), "x");
   }

   private static int y(Object actor) throws Exception {
      return Emu.num(Emu.get(actor, "sprite"), "y");
   }

   /**
    * Returns the game's live array, so writing an element (requests()[1] = true) posts the request
    * straight to the game.
    */
   private static boolean[] requests() throws Exception {
      return (boolean[]) Emu.get("GameCanvas", "actionRequests");
   }

   /**
    * Phase 2 as the level load builds it: the cursor (loadScene 0), the level's section for the
    * grid (Level.load, in the first level that has one), then the grid (level.reset, initLevel).
    */
   private static void grid() throws Exception {
      Emu.set("GameCanvas", "phase", new Byte((byte) 2));
      Emu.set("GameCanvas", "keysPressed", new Integer(0));
      Emu.set("GameCanvas", "keyState", new Integer(0));
      Emu.set("GameCanvas", "roundOutcome", new Byte((byte) 0));
      Emu.call("GameCanvas", "loadScene", new Object[]{new Integer(0)});
      Object level = Emu.make("Level", new Object[0]);
      // Tries levelIndex 0, 1, 2 and so on until one loads; a failing load arrives wrapped as
      // InvocationTargetException, and the failure at index 6 is rethrown.
      for (int i = 0; ; i++) {
         Emu.set("GameCanvas", "levelIndex", new Byte((byte) i));
         try {
            Emu.call(level, "load", new Object[0]);
            break;
         } catch (InvocationTargetException e) {
            if (i == 6) {
               throw e;
            }
         }
      }
      Emu.set("GameCanvas", "level", level);
      Emu.call(level, "reset", new Object[0]);
      Emu.call("GameCanvas", "initLevel", new Object[0]);
   }

   @Test
   public void walksAScriptPathAndStopsAtItsEnd() throws Throwable {
      Emu.set("GameCanvas", "phase", new Byte((byte) 0));
      Emu.set("GameCanvas", "memberIndex", new Byte((byte) -1));
      Object walker = actor(5, 0, 0, 6, 0, 0);
      actors(new Object[]{null, walker});
      // Path 0 runs (10,10) to (30,10) to (30,40): 20 pixels right, then 30 down.
      Emu.set("Level", "pathX", new short[][]{{10, 30, 30}});
      Emu.set("Level", "pathY", new short[][]{{10, 10, 40}});
      Emu.set("GameCanvas", "scriptIndex", new Short((short) 0));
      // Command 0 walks actor params[2] along path points params[8]..params[9] of the running script.
      Object command = actor(0, 0, 0, -1, 0, 0);
      // params[2] = 1 picks Level.actors[1], the walker, since slot 0 is null; params[8] = 0 and
      // params[9] = 2 span all three points.
      Emu.set(command, "params", new short[]{0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0});
      try {
         Emu.call("GameCanvas", "applyScript", new Object[]{command, Boolean.FALSE});
         assertEquals(10, x(walker));
         assertEquals(10, y(walker));
         assertEquals("walking", 1, Emu.num(walker, "action"));
         for (int i = 0; i < 6; i++) {
            update.invoke(walker);
         }
         assertEquals("2 pixels a frame", 20, x(walker));
         // 46 updates in all cover the 50 pixels of the path at 2 a frame with frames to spare, so
         // the walker must have stopped at the end.
         for (int i = 0; i < 40; i++) {
            update.invoke(walker);
         }
      } finally {
         // Puts scriptIndex back to -1 even when an assertion fails, so no script stays running
         // for the next test.
         Emu.set("GameCanvas", "scriptIndex", new Short((short) -1));
      }
      assertEquals(30, x(walker));
      assertEquals(40, y(walker));
      assertFalse(((Boolean) Emu.call(walker, "isMoving", new Object[0])).booleanValue());
      assertEquals("stands", 0, Emu.num(walker, "action"));
      // The last leg goes from y 10 to 40, so the walker faces down (direction 4, animation 4).
      assertEquals("faces down, where it last went", 4, Emu.num(walker, "direction"));
      assertEquals(4, Emu.num(Emu.get(walker, "sprite"), "animation"));
   }

   @Test
   public void aShotLowersHpAndTheDeadGridActorIsFreed() throws Throwable {
      grid();
      Object[] level = (Object[]) Emu.get("Level", "actors");
      int target = -1;
      // Runs up to 60 frames until some actor from index 1 on is visible in state 1; index 0 is
      // skipped because it is the actor under the grid.
      for (int frame = 0; frame < 60 && target < 0; frame++) {
         updateGame.invoke(g);
         for (int i = 1; i < level.length && target < 0; i++) {
            if (level[i] != null && Emu.num(level[i], "visible") == 1 && Emu.num(level[i], "state") == 1) {
               target = i;
            }
         }
      }
      assertTrue("an actor rose", target > 0);
      Object risen = level[target];
      int slot = Emu.num(risen, "slot");
      // handleMoveKeys asks actor 0 (hidden under the grid) to fire at the cursor's cell.
      Emu.set("GameCanvas", "targetX", new Integer(slot % 3));
      Emu.set("GameCanvas", "targetY", new Integer(slot / 3));
      requests()[1] = true;
      update.invoke(level[0]);
      // Each shot takes 40 hp here; the second one puts the actor into state 5.
      assertEquals(40, Emu.num(risen, "hp"));
      requests()[1] = true;
      update.invoke(level[0]);
      assertEquals("shot", 5, Emu.num(risen, "state"));
      int deaths = Emu.num("GameCanvas", "deaths");
      // Ten more frames must null the dead actor's slot and raise deaths.
      for (int frame = 0; frame < 10; frame++) {
         updateGame.invoke(g);
      }
      assertEquals("freed", null, Array.get(Emu.get("Level", "actors"), target));
      assertTrue("counted out", Emu.num("GameCanvas", "deaths") > deaths);
   }

   @Test
   public void gridActorsRiseStrikeActor0SinkAndFinishInState2Or5() throws Throwable {
      grid();
      Object[] level = (Object[]) Emu.get("Level", "actors");
      // The clone keeps references to the actors, so a removed actor's type can still be read
      // after its slot in level is nulled.
      Object[] all = (Object[]) level.clone();
      // the states each actor has shown since it was revived, in order
      String[] seen = new String[level.length];
      int removed = 0;
      int sankEnemies = 0;
      for (int frame = 0; frame < 150; frame++) {
         for (int i = 1; i < level.length; i++) {
            if (level[i] != null && Emu.num(level[i], "visible") == 1) {
               String state = "" + Emu.num(level[i], "state");
               // Records only changes of state: an actor showing 4, 4, 0, 1, 1, 3, 2 gives
               // "40132".
               seen[i] = seen[i] == null ? state : seen[i].endsWith(state) ? seen[i] : seen[i] + state;
            }
         }
         updateGame.invoke(g);
         assertTrue("at most three up", Emu.num("GameCanvas", "upCount") <= 3);
         for (int i = 1; i < level.length; i++) {
            // Nulling all[i] makes each removed actor count once.
            if (seen[i] != null && level[i] == null && all[i] != null) {
               removed++;
               assertEquals("actor " + i + " rose, stayed, sank and ended", "40132", seen[i]);
               sankEnemies += Emu.num(all[i], "type") == 2 ? 1 : 0;
               all[i] = null;
            }
         }
      }
      assertTrue("some finished", removed > 0);
      assertEquals(removed, Emu.num("GameCanvas", "deaths"));
      // Actor 0 starts this check from 80 hp and must have lost at least 10 for each sunk type-2
      // actor: three of them leave it at 50 hp or less.
      assertTrue("each enemy struck actor 0", 80 - Emu.num(level[0], "hp") >= 10 * sankEnemies);
   }

   @Test
   public void theActiveMemberShootsStrikesAndHealsOnRequest() throws Throwable {
      Emu.set("GameCanvas", "phase", new Byte((byte) 0));
      Object member = actor(0, 2, 0, 6, 50, 50);
      Object enemy = actor(2, 3, 3, 7, 60, 50);
      Object hurt = actor(0, 1, 0, 6, 40, 40);
      Object far = actor(2, 3, 3, 7, 150, 50);
      actors(new Object[]{member, enemy, hurt, far});
      for (int i = 0; i < 4; i++) {
         // The ids match the array positions, which targetIndex, healTargetIndex and
         // blowTargetIndex below refer to.
         Emu.set(Array.get(Emu.get("Level", "actors"), i), "id", new Integer(i));
      }
      Emu.set("GameCanvas", "partySize", new Integer(3));
      Emu.set("GameCanvas", "memberIndex", new Byte((byte) 0));
      Object player = actor(10, 127, 2, 48, 60, 50);
      Emu.set("GameCanvas", "player", player);
      Emu.set(player, "targetIndex", new Integer(1));

      // Request 1 fires at the player's targetIndex (actor 1); handling the request clears the
      // flag.
      requests()[1] = true;
      update.invoke(member);
      assertEquals("shot", 40, Emu.num(enemy, "hp"));
      assertFalse("done", requests()[1]);

      Object[] blow = new Object[]{new Integer(1225), new Short((short) 2)};
      // With the same blow, the far actor at x 150 is refused, while the enemy at x 60 accepts it
      // and becomes blowTargetIndex 1.
      assertFalse("out of reach", ((Boolean) Emu.call(far, "accepts", blow)).booleanValue());
      assertTrue(((Boolean) Emu.call(enemy, "accepts", blow)).booleanValue());
      assertEquals(1, Emu.num("Actor", "blowTargetIndex"));
      requests()[3] = true;
      update.invoke(member);
      assertEquals(0, Emu.num(enemy, "hp"));
      assertTrue("dead: done", Emu.num(enemy, "ready") == 1);
      // Killing the enemy gives the member 10 points.
      assertEquals(10, Emu.num(member, "score"));

      Emu.set(hurt, "hp", new Integer(30));
      Emu.set(member, "healTargetIndex", new Integer(2));
      // One charge: healing raises hp from 30 to 80 and uses up the charge.
      Emu.set("Actor", "charges", new Short((short) 1));
      requests()[5] = true;
      update.invoke(member);
      assertEquals("healed", 80, Emu.num(hurt, "hp"));
      assertEquals(0, Emu.num("Actor", "charges"));
   }

   @Test
   public void chargeActorRunsAtAMemberAndItsBlastHitsWhatIsNear() throws Throwable {
      Emu.set("GameCanvas", "phase", new Byte((byte) 0));
      Emu.set("GameCanvas", "memberIndex", new Byte((byte) -1));
      Emu.set("GameCanvas", "partySize", new Integer(1));
      Object member = actor(0, 0, 0, 6, 50, 50);
      Object charge = actor(2, 4, 3, 7, 80, 50);
      Object far = actor(5, 0, 3, 7, 120, 50);
      actors(new Object[]{member, charge, far});
      // Up to 30 updates, stopping once the charge actor is done; it ends at x 61, 11 pixels from
      // the member at 50.
      for (int i = 0; i < 30 && Emu.num(charge, "ready") == 0; i++) {
         update.invoke(charge);
      }
      assertEquals("beside the member", 61, x(charge));
      // runFrame makes a charge actor that is done with hp left explode.
      Emu.set(charge, "ready", Boolean.FALSE);
      Emu.set(charge, "exploding", Boolean.TRUE);
      MethodHandle exploding = handle("Actor", "updateExploding", new Class[0]);
      exploding.invoke(charge);
      // The first blast frame takes the member at 50 down to 40 hp; the actor at 120, 59 pixels
      // away, keeps its 80.
      assertEquals("blast", 40, Emu.num(member, "hp"));
      assertEquals("out of the blast", 80, Emu.num(far, "hp"));
      // Eleven more frames, twelve in all, burn the charge actor out: it is done and at 0 hp.
      for (int i = 0; i < 11; i++) {
         exploding.invoke(charge);
      }
      assertTrue("burnt out", Emu.num(charge, "ready") == 1 && Emu.num(charge, "hp") == 0);
   }

   @Test
   public void phase1EnemiesEnterFromBothSidesAndAKillCounts() throws Throwable {
      Emu.set("GameCanvas", "phase", new Byte((byte) 1));
      // maxScrollX and actorCount are set before loadScene and initLevel run; the 31 slots start
      // empty.
      Emu.set("Level", "maxScrollX", new Integer(0));
      Emu.set("GameCanvas", "actorCount", new Integer(1));
      actors(new Object[31]);
      Emu.call("GameCanvas", "loadScene", new Object[]{new Integer(0)});
      Emu.call("GameCanvas", "initLevel", new Object[0]);
      Object[] level = (Object[]) Emu.get("Level", "actors");
      for (int frame = 0; frame < 3; frame++) {
         // upCount is reset each frame, so the assertion counts one frame's walkers only.
         Emu.set("GameCanvas", "upCount", new Byte((byte) 0));
         for (int i = 0; i < level.length; i++) {
            updateAlternate.invoke(level[i]);
         }
      }
      assertEquals("three walk", 3, Emu.num("GameCanvas", "upCount"));
      // Odd slots start at 191 and even slots at -15, and each walker moves 2 pixels a frame: 6
      // pixels after three frames, while slot 4 waits at -15.
      assertEquals("odd slots from the right", 191 - 6, x(level[1]));
      assertEquals("even slots from the left", -15 + 6, x(level[2]));
      assertEquals("the rest wait", -15, x(level[4]));

      Object player = Emu.get("GameCanvas", "player");
      // Moving the player onto slot 2 makes that actor, and not slot 1, the one aimed at.
      Emu.call(player, "setPosition", new Object[]{new Integer(x(level[2])), new Integer(y(level[2]))});
      assertTrue("under the cursor", ((Boolean) Emu.call(level[2], "isAimedAt", new Object[0])).booleanValue());
      assertFalse(((Boolean) Emu.call(level[1], "isAimedAt", new Object[0])).booleanValue());
      Emu.set(player, "targetIndex", new Integer(2));
      // Two shots are needed to kill, and the kill raises deaths to 1.
      for (int shot = 0; shot < 2; shot++) {
         requests()[1] = true;
         updateAlternate.invoke(level[0]);
      }
      assertTrue("dead: done", Emu.num(level[2], "ready") == 1);
      assertEquals(1, Emu.num("GameCanvas", "deaths"));
   }
}

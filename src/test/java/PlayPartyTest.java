import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The party turns of level 4 (three members, two enemies, a block), started from the level list
 * and played with keys: choosing a member, a formation, cycling the stock kind, the orders the
 * cursor gives over a target (shot, spell, blow, push, heal), the status panel; then its goal
 * hands play to phase 4, under the spotlight, whose time runs out: the level is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayPartyTest {
   @BeforeClass
   public static void start() throws Exception {
      Emu.toMainMenu();
      PlayTest.selectLevel(4);
      assertTrue(PlayTest.inPlay(0));
      // the opening script: the left soft key skips it; it ends by choosing member 0
      assertTrue(PlayTest.waitNum("GameCanvas", "scriptIndex", 0, 3000));
      PlayTest.tap(-6);
      assertTrue(PlayTest.waitNum("GameCanvas", "scriptIndex", -1, 5000));
   }

   private static Object actor(int i) throws Exception {
      return PlayTest.actor(i);
   }

   private static int active() throws Exception {
      return Emu.num("GameCanvas", "memberIndex");
   }

   private static int order() throws Exception {
      return Emu.num(Emu.get(PlayTest.player(), "sprite"), "animation");
   }

   /** Puts the cursor on x, y and waits for the order it shows there. */
   private static void aimAt(int x, int y, int order) throws Exception {
      PlayTest.place(PlayTest.player(), x, y);
      for (int i = 0; i < 50 && order() != order; i++) {
         Thread.sleep(20);
      }
      assertEquals("the cursor's order", order, order());
      // a blow locks the keys for a while
      assertTrue(PlayTest.waitNum("GameCanvas", "confirmLockTimer", -1, 2000));
   }

   private static void choose(int member) throws Exception {
      for (int i = 0; i < 3 && active() != member; i++) {
         PlayTest.tap(48);
      }
      assertEquals(member, active());
   }

   @Test
   public void a_choosingAMemberFormationAndTheStockKind() throws Exception {
      assertEquals(0, active());
      PlayTest.tap(48);
      assertEquals("key 0: the next member", 1, active());
      Object m1 = actor(1);
      byte[] ahead = ((byte[][]) Emu.get("GameCanvas", "directionOffsets"))[Emu.num(m1, "direction")];
      assertEquals("the cursor ahead of it", PlayTest.x(m1) + 16 * ahead[0], PlayTest.x(PlayTest.player()));
      assertEquals(PlayTest.y(m1) + 16 * ahead[1], PlayTest.y(PlayTest.player()));
      // #: the party walks to the cursor in a formation
      PlayTest.place(PlayTest.player(), 88, 88);
      Thread.sleep(200);
      PlayTest.tap(35);
      for (int i = 0; i < 3; i++) {
         assertTrue("member " + i + " walks", PlayTest.waitNum(actor(i), "action", 1, 1000) || near(actor(i), 88, 88));
      }
      for (int i = 0; i < 3; i++) {
         assertTrue(PlayTest.waitNum(actor(i), "action", 0, 4000));
         assertTrue("member " + i + " by the cursor", near(actor(i), 88, 88));
      }
      // the left soft key: member 0's next ammo kind that has a stock (kinds 0 and 1)
      choose(0);
      byte[] kind = (byte[]) Emu.get("Actor", "ammoKind");
      PlayTest.tap(-6);
      assertEquals(1, kind[0]);
      PlayTest.tap(-6);
      assertEquals("kind 2 has none", 0, kind[0]);
   }

   private static boolean near(Object actor, int x, int y) throws Exception {
      return Math.abs(PlayTest.x(actor) - x) <= 16 && Math.abs(PlayTest.y(actor) - y) <= 16;
   }

   @Test
   public void b_theCursorsOrdersShotSpellBlowPushAndHeal() throws Exception {
      short[] ammo = (short[]) Emu.get("Actor", "ammo");
      Object enemy = actor(3);
      Object other = actor(4);
      // member 0 shoots the enemy under the cursor, out of reach of a blow
      choose(0);
      PlayTest.place(enemy, PlayTest.x(actor(0)) + 60, PlayTest.y(actor(0)));
      aimAt(PlayTest.x(enemy), PlayTest.y(enemy), 3);
      PlayTest.tap(-5);
      assertEquals("a shot used", 5, ammo[0]);
      assertTrue("the shot hit", PlayTest.waitNum(enemy, "hp", 40, 1000));
      // member 2 casts a spell on it (further than a blow reaches): it dies and counts
      choose(2);
      aimAt(PlayTest.x(enemy), PlayTest.y(enemy), 5);
      PlayTest.tap(-5);
      assertEquals("a spell used", 2, Emu.num("Actor", "spells"));
      assertTrue("the spell killed it", PlayTest.waitNum(enemy, "hp", 0, 1000));
      assertTrue(PlayTest.waitNum("GameCanvas", "targetsCleared", 1, 1000));
      assertEquals(null, PlayTest.actors()[3]);
      // a blow: member 2 walks up to the other enemy and strikes it
      PlayTest.place(other, PlayTest.x(actor(2)), PlayTest.y(actor(2)) + 24);
      aimAt(PlayTest.x(other), PlayTest.y(other), 2);
      PlayTest.tap(-5);
      assertTrue("the blow", PlayTest.waitNum(other, "hp", 40, 3000));
      PlayTest.place(other, 216, 40);
      // a push: member 2 walks to the block and pushes it away
      Object block = actor(6);
      int bx = PlayTest.x(block);
      int by = PlayTest.y(block);
      aimAt(bx, by, 6);
      PlayTest.tap(-5);
      for (int i = 0; i < 200 && PlayTest.x(block) == bx && PlayTest.y(block) == by; i++) {
         Thread.sleep(20);
      }
      assertTrue("pushed", PlayTest.x(block) != bx || PlayTest.y(block) != by);
      // member 0 is hurt by the other enemy: its panel slot is redrawn; member 2 heals it
      boolean[] dirty = (boolean[]) Emu.get("GameCanvas", "dirtySlots");
      PlayTest.place(other, PlayTest.x(actor(0)), PlayTest.y(actor(0)));
      assertTrue("hurt", PlayTest.waitNum(actor(0), "hp", 90, 3000));
      PlayTest.place(other, 216, 40);
      for (int i = 0; i < 50 && dirty[0]; i++) {
         Thread.sleep(20);
      }
      assertTrue("slot 0 redrawn", !dirty[0]);
      assertTrue("the panel", PlayTest.shows(1, 200, PlayTest.colour(24)));
      aimAt(PlayTest.x(actor(0)), PlayTest.y(actor(0)), 7);
      PlayTest.tap(-5);
      assertTrue("healed", PlayTest.waitNum(actor(0), "hp", 100, 3000));
      assertEquals(1, Emu.num("Actor", "charges"));
   }

   @Test
   public void c_theGoalLeadsToPhase4UnderTheSpotlightWhereTheTimeRunsOut() throws Exception {
      PlayTest.place(actor(0), 216 - 40, 216);
      assertTrue("the goal's dialog", PlayTest.waitNum("GameCanvas", "phase", 6, 5000));
      PlayTest.tap(-6);
      assertTrue(PlayTest.inPlay(4));
      for (int i = 0; i < 50 && !PlayTest.flag(19); i++) {
         Thread.sleep(20);
      }
      assertTrue("the spotlight", PlayTest.flag(19));
      int count = Emu.num("GameCanvas", "timedFrames");
      assertTrue("the time runs", PlayTest.waitNum("GameCanvas", "timedFrames", count + 10, 2000));
      // shaded round the light: lines of drawGrid's colour every third row, at the sides
      assertTrue("shade", PlayTest.shows(1, 3, 0x8e8da0) && PlayTest.shows(174, 183, 0x8e8da0));
      Emu.set("GameCanvas", "timedFrames", new Long(1340));
      assertTrue("lost", Emu.reach(3, 17, 5000));
      assertEquals(1, Emu.num("GameCanvas", "retries"));
   }
}

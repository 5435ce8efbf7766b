import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Starts the built MIDlet jar in MicroEmulator, headless with an empty in-memory record store, and
 * follows the start: the two splash screens with the loading steps behind them, the language menu
 * of a first run, the sound and vibration choice once a language is chosen, then the main menu.
 * Keys go in through the emulator's display, as the device sends them.
 */
public class StartTest {
   private static Class game;

   @BeforeClass
   public static void start() throws Exception {
      Headless.main(new String[]{System.getProperty("game.jar", "target/game.jar")});
      MIDlet midlet = null;
      for (int i = 0; i < 100 && midlet == null; i++) {
         Thread.sleep(100);
         midlet = MIDletBridge.getCurrentMIDlet();
      }
      game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
   }

   static int get(String name) throws Exception {
      Field f = game.getDeclaredField(name);
      f.setAccessible(true);
      return ((Number) f.get(null)).intValue();
   }

   static void key(int code) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      Thread.sleep(150);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(250);
   }

   /** Waits up to the given time for phase2 and currentScreen to reach the values. */
   static boolean reach(int phase2, int screen, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (get("phase2") == phase2 && (screen < 0 || get("currentScreen") == screen)) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   @Test
   public void startsThroughSplashAndLoadingToLanguageThenMainMenu() throws Exception {
      assertTrue("first splash", reach(0, -1, 5000));
      assertTrue("second splash", reach(1, -1, 5000));
      assertTrue("language menu on a first run", reach(3, 0, 15000));
      assertTrue("the loading steps ran", get("frame") > 31);
      key(-5);
      assertTrue("sound and vibration choice after the language", reach(3, 1, 5000));
      key(-6);
      assertTrue("main menu", reach(3, 2, 5000));
   }
}

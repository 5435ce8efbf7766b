import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * Starts the built MIDlet jar in MicroEmulator and follows the start: the two splash screens with
 * the loading steps behind them, the language menu of a first run, the sound and vibration choice
 * once a language is chosen, then the main menu.
 */
public class StartTest {
   @BeforeClass
   public static void start() throws Exception {
      Emu.start();
   }

   @Test
   public void startsThroughSplashAndLoadingToLanguageThenMainMenu() throws Exception {
      assertTrue("first splash", Emu.reach(0, -1, 5000));
      assertTrue("second splash", Emu.reach(1, -1, 5000));
      assertTrue("language menu on a first run", Emu.reach(3, 0, 15000));
      assertTrue("the loading steps ran", Emu.num("GameCanvas", "loadStep") > 31);
      Emu.key(-5);
      assertTrue("sound and vibration choice after the language", Emu.reach(3, 1, 5000));
      Emu.key(-6);
      assertTrue("main menu", Emu.reach(3, 2, 5000));
   }
}

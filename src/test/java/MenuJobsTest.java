/*
 * Drives the game MIDlet in the emulator through the Emu helper, pressing keys and reading or
 * setting GameCanvas, Level and Actor fields by reflection, to check each job the menus offer.
 * Each test first calls Emu.start or Emu.toMainMenu and then walks screens by number, identified
 * through currentScreen and selectedItem. Settings, progress and scores are read from saveBuffer,
 * and persistence is checked by Emu.restart on the same record store, or by reading the first
 * record of the store "DF" directly. Hidden menu entries are recognised by bit 0x80 in their
 * menuTextIds entry.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The menu jobs, each started from the MIDlet and driven with keys: language, options, help and
 * the text screens, level select, pause, save and load, Continue, high scores, more games and
 * Exit. What a job keeps in the record store is checked after a restart of the MIDlet on the
 * same record store.
 */
public class MenuJobsTest {
   /**
    * Key codes handed to Emu.press, named by what the tests use them for.
    */
   private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

   @Test
   public void languageChoiceReloadsTheTextsAndIsKept() throws Exception {
      Emu.start();
      Emu.skipSplash();
      // Without a kept language the game waits on screen 0, the language list.
      assertTrue("language menu on a first run", Emu.reach(3, 0, 15000));
      String english = text(3);
      String deutsch = stageText(1);
      // The two blocks must differ, or the reload check below would pass even if no texts were
      // reloaded.
      assertFalse(english.equals(deutsch));
      // DOWN moves the highlight to block 1, and FIRE chooses it.
      Emu.press(DOWN);
      Emu.press(FIRE);
      assertTrue(Emu.reach(3, 1, 5000));
      // saveBuffer[2] holds the chosen block index.
      assertEquals(1, saveBuffer()[2]);
      assertEquals("texts of the chosen block", deutsch, text(3));

      // A restart on the same record store must skip screen 0 and show the kept block's texts.
      Emu.restart();
      assertTrue("no language menu once one is kept", Emu.reach(3, 1, 15000));
      assertEquals(1, saveBuffer()[2]);
      assertEquals(deutsch, text(3));

      // another language from the options
      Emu.press(LEFT_SOFT);
      assertTrue(Emu.reach(3, 2, 5000));
      select(7);
      select(3);
      assertEquals(0, n("currentScreen"));
      // Items are one past the block index: kept block 1 is item 2, so the DOWN below picks item
      // 3, which stores block 2.
      assertEquals("the kept language highlighted", 2, n("selectedItem"));
      Emu.press(DOWN);
      Emu.press(FIRE);
      assertEquals("back to the options", 8, n("currentScreen"));
      assertEquals(2, saveBuffer()[2]);
      assertEquals(stageText(2), text(3));
   }

   @Test
   public void optionsSwitchMusicAndVibrationAndAreKept() throws Exception {
      Emu.toMainMenu();
      Emu.recordVibrations();
      // musicPlays polls player slot 0 until its Player is STARTED.
      assertTrue("menu music", musicPlays(5000));
      select(7);
      assertEquals(8, n("currentScreen"));
      // FIRE on the first option toggles sound, and saveBuffer[0] equal to 1 means off.
      Emu.press(FIRE);
      assertEquals("sound off", 1, saveBuffer()[0]);
      assertNull("the music stopped", players()[0]);
      // Entry 1 of screen 8 now carries text id 11, the label also checked on screen 1 after the
      // restart.
      assertEquals(11, menuTextIds()[8][1]);
      Emu.press(FIRE);
      assertEquals(0, saveBuffer()[0]);
      assertTrue("the music started", musicPlays(5000));
      // A third toggle leaves the sound off, so the restart below must see saveBuffer[0] equal to
      // 1.
      Emu.press(FIRE);
      Emu.press(DOWN);
      Emu.press(FIRE);
      assertEquals("vibration off", 1, saveBuffer()[1]);
      assertTrue(Emu.vibrations.isEmpty());
      Emu.press(FIRE);
      assertEquals("vibration on", 0, saveBuffer()[1]);
      // Only switching vibration on vibrates, once, for 200.
      assertEquals("a vibration when turned on", "[200]", Emu.vibrations.toString());
      Emu.press(RIGHT_SOFT);
      assertEquals(2, n("currentScreen"));
      // exitGame confirms Exit, which writes the options to the record store before the restart.
      exitGame();

      Emu.restart();
      assertTrue(Emu.reach(3, 1, 15000));
      assertEquals(1, saveBuffer()[0]);
      assertEquals(0, saveBuffer()[1]);
      assertEquals("sound off shown", 11, menuTextIds()[1][1]);
      assertEquals("vibration on shown", 13, menuTextIds()[1][2]);
      Emu.press(LEFT_SOFT);
      assertTrue(Emu.reach(3, 2, 5000));
      // Gives the music time to start if the game wrongly started it.
      Thread.sleep(500);
      assertNull("no menu music while the sound is off", players()[0]);
   }

   @Test
   public void helpPagesAboutAndStory() throws Exception {
      Emu.toMainMenu();
      select(8);
      // Help is item 8 of the main menu (screen 9), and its pages are item 1 (screen 10).
      select(1);
      assertEquals(10, n("currentScreen"));
      String index = text(119);
      // Pages are the space-separated words of text 119, so for example three words give last page
      // 2.
      int last = index.split(" ").length - 1;
      assertEquals("the last page from the spaces of text 119", last, n("lastHelpPage"));
      assertEquals(helpPage(index, 0), shownText());
      Emu.press(LEFT_SOFT);
      assertEquals(1, n("helpPageIndex"));
      assertEquals(helpPage(index, 1), shownText());
      // Starting on page 1, this presses once more than needed, to show that paging stops at the
      // last page.
      for (int i = 1; i <= last; i++) {
         Emu.press(LEFT_SOFT);
      }
      assertEquals("paging stops at the last page", last, n("helpPageIndex"));
      assertEquals(helpPage(index, last), shownText());
      // Entry 1 of screen 10 set to 0 removes the Next label.
      assertEquals("no Next on the last page", 0, menuTextIds()[10][1]);
      Emu.press(RIGHT_SOFT);
      assertEquals(last - 1, n("helpPageIndex"));
      assertEquals(helpPage(index, last - 1), shownText());
      // last - 1 presses go from page last - 1 back to 0, where one more RIGHT_SOFT leaves to
      // screen 9.
      for (int i = 1; i < last; i++) {
         Emu.press(RIGHT_SOFT);
      }
      assertEquals(0, n("helpPageIndex"));
      Emu.press(RIGHT_SOFT);
      assertEquals("Back on the first page", 9, n("currentScreen"));

      select(2);
      assertEquals(11, n("currentScreen"));
      StringBuffer story = new StringBuffer();
      // The story screen shows texts 67 to 95 in order, wrapped.
      for (int i = 67; i <= 95; i++) {
         story.append(text(i));
      }
      assertEquals(story.toString(), shownText());
      // One press goes back to screen 9, and the next one to the main menu.
      Emu.press(RIGHT_SOFT);
      Emu.press(RIGHT_SOFT);
      assertEquals(2, n("currentScreen"));

      select(9);
      assertEquals(12, n("currentScreen"));
      // The about text inserts the jar manifest's MIDlet-Version between texts 102 and 103.
      String version = new JarFile(jar()).getManifest().getMainAttributes().getValue("MIDlet-Version");
      assertEquals(text(98) + text(99) + text(100) + text(101) + text(102) + version + text(103) + text(104), shownText());
   }

   @Test
   public void levelSelectShowsTheReachedLevelsAndStartsTheChosenOne() throws Exception {
      Emu.toMainMenu();
      // Set before opening the list, as the furthest reached level count.
      saveBuffer()[7] = 3;
      select(3);
      assertEquals(7, n("currentScreen"));
      int[] row = menuTextIds()[7];
      for (int i = 1; i <= 7; i++) {
         // With saveBuffer[7] equal to 3, entries 4 to 7 carry the hidden bit 0x80.
         assertEquals("entry " + i + " hidden past saveBuffer[7]", i > 3, (row[i] & 0x80) != 0);
      }
      assertEquals("starts on the furthest level", 3, n("selectedItem"));
      Emu.press(DOWN);
      // DOWN from item 3 skips the hidden 4 to 7 and wraps to item 1.
      assertEquals("the hidden entries are skipped", 1, n("selectedItem"));
      Emu.press(UP);
      assertEquals(3, n("selectedItem"));
      Emu.press(FIRE);
      assertEquals(5, n("currentScreen"));
      // Item 3 starts level index 2, one less than the item.
      assertEquals(2, n("levelIndex"));
      assertEquals(text(126) + text(127) + text(128), shownText());
      Emu.press(LEFT_SOFT);
      assertTrue("play", Emu.reach(2, -1, 20000));
      assertEquals(2, n("levelIndex"));
      // saveBuffer[5] stays 0 when a level is started from the list.
      assertEquals("a selected level keeps no progress", 0, saveBuffer()[5]);
   }

   @Test
   public void pauseResumeHideAndQuit() throws Exception {
      Emu.toMainMenu();
      newGame();
      // Kept to check that resuming keeps the same actor object and position.
      Object member = ((Object[]) Emu.get("Level", "actors"))[0];
      Emu.press(RIGHT_SOFT);
      assertTrue("menu 14", Emu.reach(3, 14, 1000));
      int frames = n("playFrames");
      int x = Emu.num(Emu.get(member, "sprite"), "x");
      int y = Emu.num(Emu.get(member, "sprite"), "y");
      // Half a second without any change in playFrames shows play is frozen.
      Thread.sleep(500);
      assertEquals("play stands still", frames, n("playFrames"));
      Emu.press(FIRE);
      assertTrue("resumed", playGoesOn(frames));
      assertSame(member, ((Object[]) Emu.get("Level", "actors"))[0]);
      assertEquals(x, Emu.num(Emu.get(member, "sprite"), "x"));
      assertEquals(y, Emu.num(Emu.get(member, "sprite"), "y"));

      long played = ((Long) Emu.get("GameCanvas", "playTimeMillis")).longValue();
      // Sleeps in play before the hide, so the 300 ms must show up in playTimeMillis.
      Thread.sleep(300);
      Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
      Displayable canvas = display.getCurrent();
      // Replacing the canvas with a Form hides it, as an incoming call would.
      display.setCurrent(new Form("call"));
      assertTrue("hiding pauses into menu 14", Emu.reach(3, 14, 2000));
      assertTrue("the play time up to the hide is counted", ((Long) Emu.get("GameCanvas", "playTimeMillis")).longValue() >= played + 300);
      display.setCurrent(canvas);
      Thread.sleep(300);
      frames = n("playFrames");
      Emu.press(FIRE);
      assertTrue("resumed after the hide", playGoesOn(frames));

      Emu.press(RIGHT_SOFT);
      // Item 7 of pause menu 14 asks to quit (screen 16), and LEFT_SOFT answers yes.
      select(7);
      assertEquals("quit to menu?", 16, n("currentScreen"));
      Emu.press(LEFT_SOFT);
      assertTrue("main menu", Emu.reach(3, 2, 3000));
      // Leaving play clears the level and player references.
      assertNull("level cleaned up", Emu.get("GameCanvas", "level"));
      assertNull(Emu.get("GameCanvas", "player"));
   }

   @Test
   public void saveInPlayAndLoadAfterARestart() throws Exception {
      Emu.toMainMenu();
      newGame();
      // Moves and fires so the saved state differs from a fresh start; the second waits for the
      // effects.
      Emu.press(RIGHT);
      Emu.press(RIGHT);
      Emu.press(FIRE);
      Thread.sleep(1000);
      Object member = ((Object[]) Emu.get("Level", "actors"))[0];
      // An hp value of 77 is unlikely at start, so finding it after the load proves it came from
      // the save.
      Emu.set(member, "hp", new Integer(77));
      Emu.press(RIGHT_SOFT);
      // Item 4 of the pause menu is Save; the values below are read while its confirm screen holds
      // play still.
      select(4);
      assertEquals("save game?", 21, n("currentScreen"));
      Object sprite = Emu.get(member, "sprite");
      int x = Emu.num(sprite, "x"), y = Emu.num(sprite, "y");
      long played = ((Long) Emu.get("GameCanvas", "playTimeMillis")).longValue();
      assertTrue(played > 0);
      assertTrue("the start script ran", ((boolean[]) Emu.get("Level", "triggered"))[0]);
      Emu.press(LEFT_SOFT);
      assertTrue("play goes on after the save", Emu.reach(2, -1, 1000));
      assertEquals(0, saveBuffer()[12]);

      Emu.restart();
      assertTrue(Emu.reach(3, 1, 15000));
      Emu.press(LEFT_SOFT);
      assertTrue(Emu.reach(3, 2, 5000));
      // A clear 0x80 bit on main menu entry 4 means Load is offered.
      assertEquals("Load game shown", 0, menuTextIds()[2][4] & 0x80);
      select(4);
      assertEquals("load game?", 22, n("currentScreen"));
      Emu.press(LEFT_SOFT);
      assertTrue("play", Emu.reach(2, -1, 20000));
      assertEquals(0, n("levelIndex"));
      member = ((Object[]) Emu.get("Level", "actors"))[0];
      assertEquals(77, Emu.num(member, "hp"));
      assertEquals(x, Emu.num(Emu.get(member, "sprite"), "x"));
      assertEquals(y, Emu.num(Emu.get(member, "sprite"), "y"));
      assertEquals(played, ((Long) Emu.get("GameCanvas", "playTimeMillis")).longValue());
      assertTrue(((boolean[]) Emu.get("Level", "triggered"))[0]);
      Thread.sleep(1000);
      // After the load, triggered[0] stops the start script from running again, so scriptIndex
      // stays at -1.
      assertEquals("the script that ran does not start again", -1, n("scriptIndex"));
      assertEquals(0, n("phase"));
   }

   @Test
   public void continueResumesTheStoredLevel() throws Exception {
      Emu.toMainMenu();
      // Bit 0x80 on entry 2 hides Continue until a level has been won.
      assertTrue("no Continue on a first run", (menuTextIds()[2][2] & 0x80) != 0);
      newGame();
      // what level 0's goal does (handleGoal): the level is won
      Emu.set("GameCanvas", "roundEndTimer", new Short((short) 3));
      Emu.set("GameCanvas", "roundOutcome", new Byte((byte) 2));
      // Polls screen 18 up to 20 times for 500 ms each, and presses FIRE whenever appState is 4 so
      // the game moves on from that state.
      for (int i = 0; i < 20 && !Emu.reach(3, 18, 500); i++) {
         if (n("appState") == 4) {
            Emu.press(FIRE);
         }
      }
      assertEquals("score screen", 18, n("currentScreen"));
      // saveBuffer[3] now stores level 1 as the level to continue.
      assertEquals(1, saveBuffer()[3]);

      Emu.restart();
      assertTrue(Emu.reach(3, 1, 15000));
      Emu.press(LEFT_SOFT);
      assertTrue(Emu.reach(3, 2, 5000));
      assertEquals("Continue shown", 0, menuTextIds()[2][2] & 0x80);
      select(2);
      assertEquals(6, n("currentScreen"));
      // Continue resumes the level after the won level 0 and shows its intro texts 123 to 125 on
      // screen 6.
      assertEquals(1, n("levelIndex"));
      assertEquals(text(123) + text(124) + text(125), shownText());
      Emu.press(LEFT_SOFT);
      assertTrue("play", Emu.reach(2, -1, 20000));
      assertEquals(1, n("levelIndex"));
   }

   @Test
   public void highScoreNameEntryInsertsInOrderAndIsKept() throws Exception {
      Emu.toMainMenu();
      assertEquals("ten seeded scores", 10, saveBuffer()[11]);
      // a player who has reached the last level with a score
      byte[] save = saveBuffer();
      // Marks level 6 as stored and 7 as reached, so Continue starts the last level.
      save[3] = 6;
      save[6] = 1;
      save[7] = 7;
      save[8] = 3;
      Emu.set("GameCanvas", "totalScore", new Short((short) 8500));
      select(6);
      assertEquals("high score table", 20, n("currentScreen"));
      // DOWN on the table scrolls it instead of moving a highlight.
      Emu.press(DOWN);
      assertEquals("the table scrolls", 1, n("recordScroll"));
      Emu.press(RIGHT_SOFT);
      select(2);
      Emu.press(LEFT_SOFT);
      assertTrue("play the last level", Emu.reach(2, -1, 20000));
      Emu.set("GameCanvas", "roundEndTimer", new Short((short) 3));
      Emu.set("GameCanvas", "roundOutcome", new Byte((byte) 2));
      assertTrue("score screen", Emu.reach(3, 18, 5000));
      Emu.press(LEFT_SOFT);
      assertEquals("game end", 19, n("currentScreen"));
      Emu.press(FIRE);
      assertEquals("name entry", 4, n("currentScreen"));
      // UP raises the letter under the cursor and RIGHT moves to the next, giving the name BCAA
      // checked after the restart.
      Emu.press(UP);
      Emu.press(RIGHT);
      Emu.press(UP);
      Emu.press(UP);
      int score = n("totalScore");
      long[] times = (long[]) Emu.get("GameCanvas", "recordScores");
      // rank is the first entry below the score; for example scores 9000, 8600, 8000 and 8500 give
      // rank 2. An equal score stays above.
      int rank = 0;
      while (times[rank] >= score) {
         rank++;
      }
      // The name now at rank must move down to rank + 1 once the new entry is inserted.
      String below = ((String[]) Emu.get("GameCanvas", "recordNames"))[rank];
      Emu.press(LEFT_SOFT);
      assertEquals(2, n("currentScreen"));

      Emu.restart();
      assertTrue(Emu.reach(3, 1, 15000));
      String[] names = (String[]) Emu.get("GameCanvas", "recordNames");
      times = (long[]) Emu.get("GameCanvas", "recordScores");
      // The table keeps ten entries, so the lowest one drops out.
      assertEquals(10, saveBuffer()[11]);
      assertEquals("BCAA", names[rank]);
      assertEquals(score, times[rank]);
      assertEquals(below, names[rank + 1]);
      for (int i = 1; i < 10; i++) {
         assertTrue("in score order", times[i - 1] >= times[i]);
      }
   }

   @Test
   public void moreGamesOpensTheLinkOrStaysHidden() throws Exception {
      Emu.toMainMenu();
      assertEquals("More games shown", 0, menuTextIds()[2][5] & 0x80);
      final StringBuffer request = new StringBuffer();
      // The emulator reports the platform request as a Message, and the listener keeps its text.
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable throwable) {
            request.append(text);
         }
      });
      // Item 5 is More games, and choosing it ends the MIDlet.
      select(5);
      assertTrue("the MIDlet exits", Emu.ended(3000));
      Thread.sleep(300);
      assertTrue(request.toString(), request.toString().endsWith("http://localhost:8080/more.html"));

      File nullJar = new File(new File(jar()).getParentFile(), "game-gmg-null.jar");
      // A copy of the jar whose entry gmg holds the given bytes, which must hide the entry.
      copyJar(jar(), nullJar.getPath(), "gmg", "t\r\nNULL".getBytes("ISO-8859-1"));
      Emu.restart(nullJar.getPath());
      assertTrue(Emu.reach(3, 1, 15000));
      Emu.press(LEFT_SOFT);
      assertTrue(Emu.reach(3, 2, 5000));
      // With entry 5 hidden, a DOWN from item 3 lands on item 6, since entry 4 is hidden here as
      // well.
      assertTrue("More games hidden", (menuTextIds()[2][5] & 0x80) != 0);
      Emu.press(DOWN);
      assertEquals(3, n("selectedItem"));
      Emu.press(DOWN);
      assertEquals("from Level select past Load and More games to High scores", 6, n("selectedItem"));
   }

   @Test
   public void exitSavesAndEndsTheRunLoop() throws Exception {
      Emu.toMainMenu();
      select(7);
      Emu.press(FIRE);
      Emu.press(RIGHT_SOFT);
      // The option change lives only in saveBuffer until the exit writes it.
      assertEquals("the option is not stored yet", 0, storedRecord()[0]);
      select(10);
      assertEquals("exit game?", 13, n("currentScreen"));
      // RIGHT_SOFT answers No on confirm screen 13, and LEFT_SOFT answers yes.
      Emu.press(RIGHT_SOFT);
      assertEquals("No goes back", 2, n("currentScreen"));
      select(10);
      Emu.press(LEFT_SOFT);
      assertTrue("the run loop ends and destroyApp runs", Emu.ended(3000));
      assertEquals("saved on exit", 1, storedRecord()[0]);
   }

   /**
    * Reads an int field of GameCanvas through Emu.num.
    */
   private static int n(String field) throws Exception {
      return Emu.num("GameCanvas", field);
   }

   private static byte[] saveBuffer() throws Exception {
      return (byte[]) Emu.get("GameCanvas", "saveBuffer");
   }

   private static int[][] menuTextIds() throws Exception {
      return (int[][]) Emu.get("GameCanvas", "menuTextIds");
   }

   private static Object[] players() throws Exception {
      return (Object[]) Emu.get("GameCanvas", "players");
   }

   private static String text(int id) throws Exception {
      // The id is boxed, since the reflective call passes Objects.
      return (String) Emu.call("GameCanvas", "getText", new Object[]{new Integer(id)});
   }

   /** Entry 3 of language block b, which screen 0 shows as its title while b is highlighted. */
   private static String stageText(int block) throws Exception {
      // Converts the raw bytes of entry index 2 of a block with the game's bytesToString, so a
      // block that is not loaded can be read.
      return (String) Emu.call("GameCanvas", "bytesToString", new Object[]{((byte[][][]) Emu.get("GameCanvas", "languageTexts"))[block][2]});
   }

   private static String jar() {
      return System.getProperty("game.jar", "target/game.jar");
   }

   /** The wrapped lines of the current text screen, joined: the texts they were wrapped from. */
   private static String shownText() throws Exception {
      // Only the first lineCount lines count; any later slots in the array are not joined.
      String[] wrappedLines = (String[]) Emu.get("GameCanvas", "wrappedLines");
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < n("lineCount"); i++) {
         b.append(wrappedLines[i]);
      }
      return b.toString();
   }

   /** Page p of the help: the texts 105 + letter of the p-th space-ended word of text 119. */
   private static String helpPage(String index, int page) throws Exception {
      // Each letter c of the word maps to text 105 + (c - 'a'); for example 'c' gives text 107.
      String word = index.split(" ")[page];
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < word.length(); i++) {
         b.append(text(105 + word.charAt(i) - 'a'));
      }
      return b.toString();
   }

   /** Moves the selection down to the given item of the current menu and chooses it. */
   private static void select(int item) throws Exception {
      // Relies on DOWN wrapping round the menu; at most 12 presses, and the assertion fails if the
      // item is never reached, for example when it is hidden.
      for (int i = 0; i < 12 && n("selectedItem") != item; i++) {
         Emu.press(DOWN);
      }
      assertEquals("item " + item + " of screen " + n("currentScreen"), item, n("selectedItem"));
      Emu.press(FIRE);
   }

   private static boolean musicPlays(long millis) throws Exception {
      // Polls every 50 ms until the deadline.
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         Player music = (Player) players()[0];
         if (music != null && music.getState() == Player.STARTED) {
            return true;
         }
         Thread.sleep(50);
      }
      return false;
   }

   private static boolean playGoesOn(int frames) throws Exception {
      long end = System.currentTimeMillis() + 2000;
      while (System.currentTimeMillis() < end) {
         // Needs appState 2 and more than 3 new frames, so that a single stray frame does not
         // count as play going on.
         if (n("appState") == 2 && n("playFrames") > frames + 3) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /** New game from the main menu into play on level 0, past its opening script. */
   private static void newGame() throws Exception {
      // Item 1 is New game, which opens the level intro (screen 5), and LEFT_SOFT starts play.
      select(1);
      assertEquals("level intro", 5, n("currentScreen"));
      Emu.press(LEFT_SOFT);
      assertTrue("play", Emu.reach(2, -1, 20000));
      // the left soft key skips the opening script and its dialog
      int calm = 0;
      // Stops after 5 calm polls in a row (about 750 ms without a dialog or script), capped at 50
      // rounds.
      for (int i = 0; i < 50 && calm < 5; i++) {
         if (n("phase") == 6 || n("scriptIndex") >= 0) {
            calm = 0;
            Emu.press(LEFT_SOFT);
         } else {
            calm++;
            Thread.sleep(150);
         }
      }
      assertEquals(-1, n("scriptIndex"));
   }

   private static void exitGame() throws Exception {
      select(10);
      assertEquals(13, n("currentScreen"));
      Emu.press(LEFT_SOFT);
      assertTrue("the game ends", Emu.ended(3000));
   }

   private static byte[] storedRecord() throws Exception {
      // Opens "DF" without creating it, so a missing store throws instead of returning an empty
      // record.
      RecordStore store = RecordStore.openRecordStore("DF", false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      // Takes the first record from the enumeration, which throws when the store has no records.
      byte[] record = store.getRecord(records.nextRecordId());
      // Frees the enumeration and closes the store, so a later open by the game or a test is not
      // left holding it.
      records.destroy();
      store.closeRecordStore();
      return record;
   }

   /**
    * Copies the jar entry by entry, writing the given bytes in place of the named entry.
    */
   private static void copyJar(String from, String to, String replaced, byte[] content) throws Exception {
      ZipInputStream in = new ZipInputStream(new FileInputStream(from));
      ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to));
      byte[] buffer = new byte[8192];
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
         // A new entry carrying only the name lets the output stream set size and checksum for the
         // changed content.
         out.putNextEntry(new ZipEntry(e.getName()));
         if (e.getName().equals(replaced)) {
            out.write(content);
         } else {
            // Copies until read signals the end of the entry.
            for (int r = in.read(buffer); r > 0; r = in.read(buffer)) {
               out.write(buffer, 0, r);
            }
         }
         out.closeEntry();
      }
      in.close();
      out.close();
   }
}

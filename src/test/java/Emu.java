import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: starts the built MIDlet jar in MicroEmulator (headless, empty in-memory record
 * store), sends keys through the emulator's display as the device does, and reads or calls the
 * game's classes as the emulator's MIDlet class loader loaded them. failsafe gives each test class
 * its own JVM; within it the game can be started again, with the record stores kept (restart) or
 * emptied (start).
 */
public final class Emu {
   private static ClassLoader loader;

   /**
    * Starts the game with an empty record store, as on its first run. The first call starts the
    * emulator; a later one ends the running game (see restart) and empties the emulator's record
    * stores first.
    */
   public static void start() throws Exception {
      if (loader == null) {
         Headless.main(new String[]{System.getProperty("game.jar", "target/game.jar")});
         await(null);
      } else {
         end();
         MIDletBridge.getRecordStoreManager().deleteStores();
         launch(null);
      }
   }

   /** Waits for a MIDlet of the game other than the given one to be the current MIDlet. */
   private static void await(MIDlet old) throws Exception {
      MIDlet midlet = null;
      for (int i = 0; i < 100 && midlet == null; i++) {
         Thread.sleep(100);
         midlet = MIDletBridge.getCurrentMIDlet();
         if (midlet == old || midlet == null || !midlet.getClass().getName().equals("CMIDlet")) {
            midlet = null;
         }
      }
      loader = midlet.getClass().getClassLoader();
   }

   /** Waits up to the given time for the game's run loop to have ended and destroyApp to have run. */
   public static boolean ended(long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet")) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /**
    * Starts the game again in the same emulator, which keeps its record stores as a phone keeps
    * them between two starts, and passes the splash screens. A game still running is first ended
    * the way its run loop ends (exitRequested), without the save that the Exit screen makes.
    */
   public static void restart() throws Exception {
      end();
      launch(null);
      skipSplash();
   }

   /** Ends the game and starts the given jar (a variant of the built game) on the same record store. */
   public static void restart(String jar) throws Exception {
      end();
      launch(jar);
      skipSplash();
   }

   /**
    * Ends each splash screen at once instead of after its two seconds (StartTest follows them);
    * the second still waits for the loading steps behind it.
    */
   public static void skipSplash() throws Exception {
      long end = System.currentTimeMillis() + 15000;
      while (System.currentTimeMillis() < end && num("GameCanvas", "appState") < 2) {
         set("GameCanvas", "splashStartTime", new Long(System.currentTimeMillis() - 2000));
         Thread.sleep(20);
      }
   }

   private static void end() throws Exception {
      MIDlet old = MIDletBridge.getCurrentMIDlet();
      if (old != null && old.getClass().getName().equals("CMIDlet")) {
         set("GameCanvas", "exitRequested", Boolean.TRUE);
         if (!ended(5000)) {
            throw new IllegalStateException("the game did not end");
         }
      }
   }

   private static void launch(String jar) throws Exception {
      Common emulator = (Common) MIDletBridge.getMicroEmulator();
      Field f = Common.class.getDeclaredField("midletClassOrUrl");
      f.setAccessible(true);
      f.set(emulator, jar != null ? jar : System.getProperty("game.jar", "target/game.jar"));
      MIDlet old = MIDletBridge.getCurrentMIDlet();
      emulator.initMIDlet(true);
      await(old);
   }

   /** Durations of the vibrations the game asked the device for since recordVibrations. */
   public static final List vibrations = new Vector();

   /**
    * Puts a device in place that records each vibration and is otherwise the emulator's device
    * (a copy of its fields): the headless device does not vibrate.
    */
   public static void recordVibrations() throws Exception {
      Device device = DeviceFactory.getDevice();
      if (!(device instanceof Recorder)) {
         Recorder recorder = new Recorder();
         for (Class c = device.getClass(); c != Object.class; c = c.getSuperclass()) {
            Field[] fs = c.getDeclaredFields();
            for (int i = 0; i < fs.length; i++) {
               if (!Modifier.isStatic(fs[i].getModifiers())) {
                  fs[i].setAccessible(true);
                  fs[i].set(recorder, fs[i].get(device));
               }
            }
         }
         DeviceFactory.setDevice(recorder);
      }
      vibrations.clear();
   }

   private static final class Recorder extends J2SEDevice {
      public boolean vibrate(int duration) {
         vibrations.add(new Integer(duration));
         return true;
      }
   }

   public static Class cls(String name) throws Exception {
      return loader.loadClass(name);
   }

   private static Field field(Class c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** A static field of GameCanvas, Actor, Level or Menu; or a field of an object. */
   public static Object get(Object classNameOrObject, String name) throws Exception {
      if (classNameOrObject instanceof String) {
         return field(cls((String) classNameOrObject), name).get(null);
      }
      return field(classNameOrObject.getClass(), name).get(classNameOrObject);
   }

   public static int num(Object classNameOrObject, String name) throws Exception {
      Object v = get(classNameOrObject, name);
      return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
   }

   public static void set(Object classNameOrObject, String name, Object value) throws Exception {
      if (classNameOrObject instanceof String) {
         field(cls((String) classNameOrObject), name).set(null, value);
      } else {
         field(classNameOrObject.getClass(), name).set(classNameOrObject, value);
      }
   }

   /** Calls a static method (class name) or an instance method (object), chosen by name and argument count. */
   public static Object call(Object classNameOrObject, String name, Object[] args) throws Exception {
      Class c = classNameOrObject instanceof String ? cls((String) classNameOrObject) : classNameOrObject.getClass();
      Object target = classNameOrObject instanceof String ? null : classNameOrObject;
      Method[] ms = c.getDeclaredMethods();
      for (int i = 0; i < ms.length; i++) {
         if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
            ms[i].setAccessible(true);
            return ms[i].invoke(target, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /** Creates an object of a game class, by argument count. */
   public static Object make(String className, Object[] args) throws Exception {
      java.lang.reflect.Constructor[] cs = cls(className).getDeclaredConstructors();
      for (int i = 0; i < cs.length; i++) {
         if (cs[i].getParameterTypes().length == args.length) {
            cs[i].setAccessible(true);
            return cs[i].newInstance(args);
         }
      }
      throw new NoSuchMethodException(className);
   }

   /** Presses and releases a key as the device does, held 150 ms and followed by 250 ms. */
   public static void key(int code) throws Exception {
      hold(code, 150, 250);
   }

   /** Presses and releases a key, and returns as soon as the game has had the frame that handles it. */
   public static void press(int code) throws Exception {
      hold(code, 0, 0);
   }

   /**
    * The key stays down until a frame has seen it (paint copies the held keys into keyState) or
    * the game dropped it (resetInput) once the emulator delivered it (keyPressed keeps its code in
    * heldKeyCode), and after the release until a frame has seen that too; so the frame that handles
    * the key has ended, and a slow frame (a music player opening) loses no key.
    */
   private static void hold(int code, long down, long after) throws Exception {
      int mask = ((Integer) call("GameCanvas", "keyCodeToMask", new Object[]{new Integer(code)})).intValue();
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      Thread.sleep(down);
      long end = System.currentTimeMillis() + 3000;
      while (System.currentTimeMillis() < end && (num("GameCanvas", "keyState") & mask) == 0
            && (num("GameCanvas", "heldKeyCode") != code || (num("GameCanvas", "keysHeld") & mask) != 0)) {
         Thread.sleep(5);
      }
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(after);
      end = System.currentTimeMillis() + 3000;
      while (System.currentTimeMillis() < end && (num("GameCanvas", "keyState") & mask) != 0) {
         Thread.sleep(5);
      }
   }

   /** Waits up to the given time for appState and currentScreen (-1: any) to reach the values. */
   public static boolean reach(int appState, int screen, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (num("GameCanvas", "appState") == appState && (screen < 0 || num("GameCanvas", "currentScreen") == screen)) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /**
    * Starts the game with an empty record store and takes it through the splash screens and the
    * first-run language and sound screens to the main menu.
    */
   public static void toMainMenu() throws Exception {
      start();
      skipSplash();
      if (!reach(3, 0, 15000)) {
         throw new IllegalStateException("no language menu");
      }
      press(-5);
      reach(3, 1, 5000);
      press(-6);
      if (!reach(3, 2, 5000)) {
         throw new IllegalStateException("no main menu");
      }
   }
}

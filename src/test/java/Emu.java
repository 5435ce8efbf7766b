import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built MIDlet jar in MicroEmulator (headless, empty in-memory record
 * store), sends keys through the emulator's display as the device does, and reads or calls the
 * game's classes as the emulator's MIDlet class loader loaded them. One start per test class:
 * failsafe gives each test class its own JVM.
 */
public final class Emu {
   private static ClassLoader loader;

   public static void start() throws Exception {
      Headless.main(new String[]{System.getProperty("game.jar", "target/game.jar")});
      MIDlet midlet = null;
      for (int i = 0; i < 100 && midlet == null; i++) {
         Thread.sleep(100);
         midlet = MIDletBridge.getCurrentMIDlet();
      }
      loader = midlet.getClass().getClassLoader();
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

   public static void key(int code) throws Exception {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      Thread.sleep(150);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      Thread.sleep(250);
   }

   /** Waits up to the given time for phase2 and currentScreen (-1: any) to reach the values. */
   public static boolean reach(int phase2, int screen, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (num("GameCanvas", "phase2") == phase2 && (screen < 0 || num("GameCanvas", "currentScreen") == screen)) {
            return true;
         }
         Thread.sleep(20);
      }
      return false;
   }

   /** Starts the game and takes it through the first-run language and sound screens to the main menu. */
   public static void toMainMenu() throws Exception {
      start();
      if (!reach(3, 0, 15000)) {
         throw new IllegalStateException("no language menu");
      }
      key(-5);
      reach(3, 1, 5000);
      key(-6);
      if (!reach(3, 2, 5000)) {
         throw new IllegalStateException("no main menu");
      }
   }
}

/*
 * Plays the game's music and effects on a silent Java Sound device and checks them by counting.
 * Bytes written to source data lines, which the synthesizer uses for MIDI, add to played, and each
 * start of a clip, which WAV effects use, adds to clips. start registers Device as a mixer
 * provider through a service file in a fresh temporary directory, and installs a class loader over
 * that directory before Emu.toMainMenu runs. Device serves as the provider and, through dynamic
 * proxies, as each mixer and line, with one Device instance holding the state of one proxy. The
 * test reads the game's player array and compares the counters before and after each step.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Music and sound effects through the MMAPI players the game builds (MIDI for the music, WAV
 * for the effects), heard on a silent sound device that this test gives Java Sound (the machine
 * has none): the main menu's music, the level intro's, and the effect a dialog opens with.
 */
public class PlaySoundTest {
   /** Clips (WAV effects) started, and bytes the synthesizer (MIDI music) has played. */
   private static volatile int clips;
   private static volatile long played;

   @BeforeClass
   public static void start() throws Exception {
      // Java Sound finds the device through the service list of the context class loader, which
      // the emulator's threads take from this one.
      File dir = new File(System.getProperty("java.io.tmpdir"), "play-sound-" + System.nanoTime());
      // The file under META-INF/services is named after MixerProvider and lists Device's class
      // name, which is the form the service lookup reads.
      File services = new File(dir, "META-INF/services");
      services.mkdirs();
      FileWriter w = new FileWriter(new File(services, MixerProvider.class.getName()));
      w.write(Device.class.getName() + "\n");
      w.close();
      // The parent is this class's loader, so Device itself still loads from the test classes; the
      // new loader only adds the service file.
      Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()},
            PlaySoundTest.class.getClassLoader()));
      Emu.toMainMenu();
   }

   @Test
   public void theMenuAndIntroMusicAndADialogsEffectPlay() throws Exception {
      Object[] players = (Object[]) Emu.get("GameCanvas", "players");
      assertEquals("menu music", 0, Emu.num("GameCanvas", "playingIndex"));
      // Polls up to 100 times at 50 ms, 5 s in all, for the menu music's player to appear in slot
      // 0.
      for (int i = 0; i < 100 && players[0] == null; i++) {
         Thread.sleep(50);
      }
      Object menuMusic = players[0];
      assertTrue(menuMusic != null);
      // Over 300 ms the synthesizer must write more bytes to the silent line; each write adds its
      // bytes to played before sleeping.
      long before = played;
      Thread.sleep(300);
      assertTrue("heard", played > before);
      assertTrue("level intro", PlayTest.press(-5, 3, 5));
      assertEquals("intro music", 1, Emu.num("GameCanvas", "playingIndex"));
      // The intro music gets a new player in slot 0 rather than reusing the menu's.
      assertTrue("a new player", players[0] != null && players[0] != menuMusic);
      assertTrue(PlayTest.press(-5, 5, -1));
      assertTrue(PlayTest.inPlay(0));
      // the opening script's dialog opens with effect 16, slot 12's WAV player
      int heard = clips;
      // clips is read before waiting for the dialog phase, so only clips started during the wait
      // count.
      assertTrue(PlayTest.waitNum("GameCanvas", "phase", 6, 5000));
      assertTrue("the dialog's effect", clips > heard);
      assertTrue(players[12] != null);
   }

   /** A sound device that plays nothing, in real time: lines for the synthesizer, clips for WAV. */
   public static class Device extends MixerProvider implements InvocationHandler {
      /**
       * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
       */
      private static final Mixer.Info INFO = new Mixer.Info("Silent", "game tests", "plays nothing", "1") {
      };
      /**
       * The line class this instance answers for; it is Mixer for the provider and for every mixer
       * it hands out.
       */
      private final Class kind;
      /**
       * The default format, 44100 Hz, 16-bit stereo, has 4-byte frames; open replaces it with the
       * format the caller gives.
       */
      private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
      private int buffer = 4096;
      private boolean open;
      private boolean running;
      private final Vector listeners = new Vector();

      /**
       * The public no-argument constructor is the one the service lookup calls.
       */
      public Device() {
         this(Mixer.class);
      }

      private Device(Class kind) {
         this.kind = kind;
      }

      public Mixer.Info[] getMixerInfo() {
         return new Mixer.Info[]{INFO};
      }

      public Mixer getMixer(Mixer.Info info) {
         // Every call returns a new mixer proxy with its own Device, whatever info is asked for.
         return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{Mixer.class}, new Device());
      }

      public Object invoke(Object self, Method m, Object[] a) throws Throwable {
         String n = m.getName();
         if (n.equals("getMixerInfo")) {
            return INFO;
         } else if (n.equals("isLineSupported")) {
            Class c = ((Line.Info) a[0]).getLineClass();
            return Boolean.valueOf(c == SourceDataLine.class || c == Clip.class);
         } else if (n.equals("getLine")) {
            Class c = ((Line.Info) a[0]).getLineClass();
            // Each line gets its own Device, so the open state, format, running flag and listeners
            // are kept per line.
            return Proxy.newProxyInstance(c.getClassLoader(), new Class[]{c}, new Device(c));
         } else if (n.equals("getSourceLineInfo") && (a == null || a.length == 0)) {
            return new Line.Info[]{new DataLine.Info(SourceDataLine.class, format), new DataLine.Info(Clip.class, format)};
         } else if (n.equals("getSourceLineInfo") || n.equals("getTargetLineInfo")) {
            return new Line.Info[0];
         } else if (n.equals("getSourceLines") || n.equals("getTargetLines")) {
            return new Line[0];
         } else if (n.equals("getLineInfo")) {
            return new DataLine.Info(kind, format);
         } else if (n.equals("getControls")) {
            return new Control[0];
         } else if (n.equals("getControl")) {
            throw new IllegalArgumentException("no controls");
         } else if (n.equals("open")) {
            open = true;
            // An AudioInputStream comes from Clip.open, and the clip keeps that stream's format.
            // An AudioFormat comes from a data line's open, and a second argument, when given, is
            // taken as the buffer size.
            if (a != null && a.length > 0 && a[0] instanceof AudioInputStream) {
               format = ((AudioInputStream) a[0]).getFormat();
            } else if (a != null && a.length > 0 && a[0] instanceof AudioFormat) {
               format = (AudioFormat) a[0];
               buffer = a.length > 1 ? ((Integer) a[1]).intValue() : buffer;
            }
         } else if (n.equals("close")) {
            open = false;
         } else if (n.equals("isOpen")) {
            return Boolean.valueOf(open);
         } else if (n.equals("start")) {
            running = true;
            // Only clips count as effects and only clips stop by themselves; a data line runs
            // until stop is called.
            if (kind == Clip.class) {
               clips++;
               stopLater((Line) self);
            }
         } else if (n.equals("stop")) {
            running = false;
         } else if (n.equals("isRunning") || n.equals("isActive")) {
            return Boolean.valueOf(running);
         } else if (n.equals("addLineListener")) {
            listeners.add(a[0]);
         } else if (n.equals("removeLineListener")) {
            listeners.remove(a[0]);
         } else if (n.equals("getFormat")) {
            return format;
         } else if (n.equals("getBufferSize") || n.equals("available")) {
            return new Integer(buffer);
         } else if (n.equals("write")) {
            // as long as the bytes take to play
            int len = ((Integer) a[2]).intValue();
            played += len;
            // Sleeps for as long as the bytes would take to play: 4096 bytes at 4-byte frames and
            // 44100 frames a second is 4096000 / 176400 ≈ 23.2, so 23 ms.
            Thread.sleep((long) (1000L * len / (format.getFrameSize() * format.getFrameRate())));
            return new Integer(len);
         } else if (n.equals("equals")) {
            // Object methods reach the handler too; identity keeps each proxy equal only to
            // itself.
            return Boolean.valueOf(self == a[0]);
         } else if (n.equals("hashCode")) {
            return new Integer(System.identityHashCode(self));
         } else if (n.equals("toString")) {
            return "silent " + kind.getName();
         }
         // Branches that return nothing, and methods not named above, get a default by return
         // type, so void methods such as open, start and close yield null.
         Class r = m.getReturnType();
         if (r == boolean.class) {
            return Boolean.FALSE;
         } else if (r == int.class) {
            // getMaxLines: as many as asked for
            return new Integer(AudioSystem.NOT_SPECIFIED);
         } else if (r == long.class) {
            return new Long(0);
         } else if (r == float.class) {
            return new Float(AudioSystem.NOT_SPECIFIED);
         }
         return null;
      }

      /** A clip's sound (an effect is short) ends a moment later. */
      private void stopLater(final Line line) {
         // The stop comes on its own thread after 150 ms so that start returns at once; an
         // interrupt ends the thread without notifying anyone.
         new Thread() {
            public void run() {
               try {
                  Thread.sleep(150);
               } catch (InterruptedException e) {
                  return;
               }
               running = false;
               // Each listener is told STOP, as when a clip ends on its own, with frame position
               // 0.
               for (int i = 0; i < listeners.size(); i++) {
                  ((LineListener) listeners.get(i)).update(new LineEvent(line, LineEvent.Type.STOP, 0));
               }
            }
         }.start();
      }
   }
}

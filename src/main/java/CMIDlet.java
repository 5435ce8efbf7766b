/*
 * The MIDlet the phone starts. It keeps itself in midlet for the canvas, creates the one
 * GameCanvas on the first startApp (the canvas makes itself current and starts its run thread),
 * pauses the game in pauseApp, and ends when the run loop calls destroyApp.
 */
import javax.microedition.midlet.MIDlet;

public final class CMIDlet extends MIDlet {
   public static CMIDlet midlet;
   private static GameCanvas canvas;

   public CMIDlet() {
      midlet = this;
   }

   protected void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
      }
   }

   protected void pauseApp() {
      GameCanvas.pause();
   }

   protected void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }
}

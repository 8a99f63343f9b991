package app.core;

import javax.microedition.midlet.MIDlet;

/**
 * appState is 0 before the first start and after destroy, 1 while started, and 2 while paused.
 */
public final class NET_Lizard extends MIDlet {
   static NET_Lizard instance = null;

   static int appState = 0;

   static Config game;

   static boolean running = true;

   /**
    * GameUtil and Config are created only when absent, so a later MIDlet instance reuses them.
    */
   public NET_Lizard() {
      instance = this;
      if (GameUtil.instance == null) {
         GameUtil.createInstance();
      }

      if (game == null) {
         game = new Config();
      }
   }

   public void destroyApp(boolean unconditional) {
      if (running) {
         try {
            game.active = false;
         } catch (Exception ignored) {
            ;
         }
      }

      GameUtil.clearInstance();

      // The try blocks absorb the exception thrown when game is already null, as on a second
      // destroy.
      try {
         game.cache = null;
      } catch (Exception ignored) {
         ;
      }

      game = null;
      appState = 0;
      this.notifyDestroyed();
   }

   public void pauseApp() {
      appState = 2;
      this.notifyPaused();
   }

   /**
    * Clears running first, so destroyApp leaves game.active untouched on this path.
    */
   public static void quit() {
      running = false;
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   /**
    * A fresh start (state 0) calls game.start(); resuming from the paused state 2 only marks the
    * app running again.
    */
   public void startApp() {
      if (appState == 0) {
         game.start();
      }

      appState = 1;
      running = true;
   }
}

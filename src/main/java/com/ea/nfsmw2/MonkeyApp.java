package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * Entry point. startApp can run again after pauseApp, so the one-time setup is guarded by started.
 */
public final class MonkeyApp extends MIDlet {

   private GameCanvas canvas;
   private Display display;
   private boolean started ;

   
   public MonkeyApp() {
      this.started = false;

       // Gets the display.
       this.display = Display.getDisplay(this) ;
       unnamed.GameCanvas.create (this) ;
      this.canvas = unnamed.GameCanvas.getInstance();
      
   }
   
   public final void startApp() {
      this.canvas.setFullScreenMode(true);
      this.display.setCurrent(this.canvas); 
      this.canvas.setFullScreenMode(true);
      // Only the first startApp resets the game and starts the timer. Later calls, after a pause,
      // only resume.
      if( !this.started ){
         // The first time is called starts the game.
         
         // Resets the game.
         this.canvas. resetGame ();

         // Sets as started.
         this.started = true;
         // Starts the timer.
         this.canvas. startTimer ();
      }
      
      // If the canvas is paused, unpauses it.
      if (this.canvas. isPaused ())
      {
         this.canvas. resumeGame ();
      }
   }

   public final void pauseApp() {
      // Pauses the canvas.
       if (this.canvas != null) {
         this.canvas. pauseGame ();
       }
   }

   public final void destroyApp(boolean unconditional) {
       if (this.canvas != null) {
         this.canvas. shutdown ();
       }
      // This runs even when canvas is null, so the platform always learns the MIDlet has ended.
      notifyDestroyed();

   }
}

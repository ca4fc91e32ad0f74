package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Holds one Player per sound id. activeIndex is the sound last started, or -1 when none. While it
 * is set, play starts nothing else, so only one sound plays at a time.
 */
public final class SoundManager implements PlayerListener {

   /**
    * Indexed by SoundResources.mimeIndices, so this order must stay in step with that table.
    */
   private static final String mimeTypes[] = new String[] { "audio/amr",
         "audio/mpeg", "audio/vnd.qcelp", "audio/midi", "audio/x-wav" };

   private ResourceLoader source;

   // Whether sounds may be played.
   private boolean enabled;

   private Player players[];

   private int activeIndex;

   private int resumeIndex;

   private int queuedIndex ;

   // This is a delay before playing anything.
   private int delay;

   /**
    * Creates the sound manager, which reads sounds through the given ResourceLoader
    * 
    * @param loader the ResourceLoader sounds are read from
    */
   public SoundManager (ResourceLoader loader) {
      final int count = SoundResources.resourceIds.length;

      this.source = loader;

      this.enabled = false;

      this.delay = 0;

      this.players = new Player[count];

      this.activeIndex = -1;

      this.resumeIndex = -1;

      this.queuedIndex = -1 ;
   }

   public final synchronized void playerUpdate (Player player, String event,
         Object eventData) {

      // Ending, stopping, or stopping at a set time all free the active slot, so the next play can
      // start.
      if (event.equals(PlayerListener.END_OF_MEDIA)) {
         this.activeIndex = -1;
      } else if (event.equals(PlayerListener.STOPPED)) {
         this.activeIndex = -1;
      } else if (event.equals("stoppedAtTime")) {
         this.activeIndex = -1;
      }
   }

   /**
    * Loads the Sound
    * 
    * @param id the id of the sound resource
    * @return false only if loading the player failed (true also for a bad id or a sound already loaded)
    */
   public final boolean load (int id) {

      // This is used to determine if the call was good or not.
      int result = 0;

      // If an invalid index is sent,
      // we do not want to hear about it.
      if (id < 0 || id >= this.players.length)
         result = 1;
      // Already loaded.
      else if (this.players[id] != null) result = 2;

      // See if we should do anything.
      if (result != 0) return true;

      // If anything fails, the partly built player is closed and the slot cleared, so a later load
      // can try again.
      try {
         // Load the resource file.
         int assetId = SoundResources.resourceIds[id];
         int mimeIndex = SoundResources.mimeIndices[id];
         String mimeType = mimeTypes[mimeIndex];
         final InputStream inputStream = this.source.openStream(assetId);

         // create the player using mime type
         this.players[id] = Manager.createPlayer(inputStream, mimeType);

         // add a player listener
         this.players[id].addPlayerListener(this);

         // prefetch the sound
         this.players[id].prefetch();

         this.players[id].realize();

         // Make sure to clean up.
         GameCanvas.collectGarbage();
      } catch (Exception e) {
         // Make sure we are null.
         if (this.players[id] != null) this.players[id].close();
         this.players[id] = null;
         return false;
      }
      return true;
   }

   /**
    * Clears a sound from memory
    * 
    * @param id the index of the resource to unload
    */
   public final void unload (int id) {
      if (this.players == null) return;

      if (id < 0 || id >= this.players.length || this.players[id] == null)
         return;

      // Stop the sound if it is playing.
      stopPlayer(id);

      if (this.players[id] == null) return;

      // Release order: free the resources, drop the listener, close, then empty the slot.
      this.players[id].deallocate();
      this.players[id].removePlayerListener(this);
      this.players[id].close();
      this.players[id] = null;

      GameCanvas.collectGarbage();
   }

   public final void unloadAll () {
      for (int x = 0; x < this.players.length; x++)
         unload(x);
   }

   /**
    * Plays this sound
    * 
    * @param id the id of the resource
    */
   public final synchronized void play (int id) {

      // This is used to determine if the call was good or not.
      int result = 0;

      // See if there is a delay.
      if (this.delay > 0) result |= 1;

      // Sounds are turned off.
      if (!this.enabled) return;

      // Each reason to skip sets its own bit in result, and any bit set means nothing is played. A
      // disabled manager returns before these checks.
      if (id < 0 || id >= this.players.length) result |= 4;
      else if (this.players[id] == null) result |= 8;

      // A new sound is dropped, not waited for, while another is active.
      if (this.activeIndex != -1) result |= 16;

      // See if we should do anything.
      if (result != 0) return;

      try {
         // Marked active before start. playerUpdate synchronizes on this object too, so an event
         // can clear it only after play returns. Any failure clears it here.
         this.activeIndex = id;

         VolumeControl vc = (VolumeControl) this.players[id]
               .getControl("VolumeControl");
         // 100 is the top of the VolumeControl range, set again on every play.
         if (vc != null) vc.setLevel(100);

         this.players[id].start();
      } catch (Throwable e) {
         this.activeIndex = -1;
         return;
      }
   }

   public final synchronized void queue (int id) {
      // Switching to another id first stops the old queued sound if it is playing.
      if (id != this.queuedIndex) stopQueued();

      this.queuedIndex = id ;
   }

   public final synchronized void stopQueued () {
      if (this.queuedIndex == -1) return;

      boolean playing = (this.queuedIndex < 0
            || this.queuedIndex >= this.players.length || this.players[this.queuedIndex] == null) ? false
            : (this.players[this.queuedIndex].getState() == Player.STARTED);

      // The queued id is cleared only when its sound was actually playing. Otherwise it stays
      // queued.
      if (playing) {
         stopPlayer(this.queuedIndex);
         this.queuedIndex = -1 ;
      }
   }

   
   /**
    * Immediately stops playing the specified sound track
    * 
    * @param id sound id
    */
   private synchronized void stopPlayer (int id) {
      if (id < 0 || id >= this.players.length || this.players[id] == null)
         return;

      try {
         this.players[id].stop();
      } catch (Throwable t) {
         // ignore
      }

      // Make sure that we can know what has been set.
      if (id == this.activeIndex) this.activeIndex = -1;
   }

   /**
    * Counts down the delay and plays the queued sound, if any
    */
   public final void tick (int elapsed) {
      // delay may go below zero, and only a value above zero blocks play.
      if (this.delay > 0) this.delay -= elapsed;

      if (!enabled || queuedIndex == -1) return ;
      // The queued sound is retried every tick. play ignores it while another sound is active or a
      // delay remains.
      play(queuedIndex) ;
   }

   public final synchronized void pause () {
      // The active sound is unloaded, not just stopped, and its id is kept for resume.
      if (this.activeIndex != -1) {
         // Keep track of what should be played.
         this.resumeIndex = this.activeIndex;

         unload(this.activeIndex);
      }
      stopAll();
   }

   public final synchronized void resume () {
      // This only reloads the sound and does not start it. resumeIndex is never cleared, and load
      // returns early when that sound is already loaded.
      if (this.resumeIndex != -1) load(this.resumeIndex);
   }

   public final synchronized void stopAll () {
      for (int x = 0; x < this.players.length; x++)
         stopPlayer(x);

      this.activeIndex = -1;
   }

   public final void setEnabled (boolean soundOn) {
      // In case we are turning off.
      if (!soundOn) stopAll();

      this.enabled = soundOn;
   }

   public final boolean isEnabled () {
      return this.enabled;
   }
}

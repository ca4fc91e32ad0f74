package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one AnimationManager animation, tracking its frame and the time spent in it. An animation
 * of -1 means none is set.
 */
public final class Animator {

   public int animation;

   public int frame;

   private int elapsed;

   public boolean playing;

   private boolean looping;

   public Animator () {
      this.animation = -1;
      this.frame = 0;
      this.elapsed = 0;
      this.playing = false;
      this.looping = false;
   }

   /**
    * Advances this animation by the given time
    * 
    * @param time The elapsed time
    */
   public final void advance (int time) {

      // Animation is not playing, or has none yet (paint picks the frame set of some overlays).
      if (!this.playing || this.animation < 0) return;

      this.elapsed += time;

      // The current frame's time is not over yet.
      if (this.elapsed <= AnimationManager.getFrameDuration(this.animation, this.frame)) return;

      // Carry the time past this frame's duration into the next frame.
      this.elapsed -= AnimationManager.getFrameDuration(this.animation, this.frame);
      if (this.elapsed < 0) this.elapsed = 0;

      // At most one frame advances per call, even when the time covers several frame durations.
      this.frame++;

      if (this.frame < AnimationManager.frameCount(this.animation)) return;

      if (this.looping) {
         this.frame = 0;
         return;
      }

      // We have reached the end.
      this.frame = AnimationManager.frameCount(this.animation) - 1;
      this.playing = false;
   }

   /**
    * Plays the given animation
    * 
    * @param id the id of the animation to play
    * @param reset if true restarts the animation
    * @param loop if true loops the animation
    */
   public final void play (int id, boolean reset, boolean loop) {

      // Resetting Animation?
      if (reset || this.animation != id) {
         // A different id always restarts at frame 0. The same id without reset keeps its frame
         // and elapsed time.
         this.animation = id;
         this.frame = 0;
         this.elapsed = 0;

         // Not resetting animation.
         // Just make sure it is in the valid frame range.
      } else if (this.frame >= AnimationManager.frameCount(this.animation))
         this.frame = 0;
      else if (this.frame < 0)
         this.frame = AnimationManager.frameCount(this.animation) - 1;

      this.playing = true;

      // The loop flag is replaced on every call, even when the same animation carries on.
      this.looping = loop;
   }

   /**
    * Draws this animation
    * 
    * @param g graphics context
    * @param x anchor x (the frame's parts are offset from it)
    * @param y anchor y
    */
   public final void draw (Graphics g, int x, int y) {
      // There is nothing to draw.
      if (this.animation < 0) return;

      AnimationManager.drawFrame(g, this.animation, this.frame, x, y);
   }
}

/*
 * Advances the game each timer tick by the milliseconds since the previous tick, and requests one
 * repaint unless one is already pending. Once the canvas stops running, it cancels itself and
 * destroys the application.
 */
package unnamed;

import java.util.TimerTask;

/** Drives the game every tick; ends the MIDlet once the game has stopped. */
final class GameTimerTask extends TimerTask {
    private final GameCanvas canvas;
    private long last = System.currentTimeMillis();

    GameTimerTask(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        if (!GameCanvas.accessRunning(canvas)) {
            cancel();
            GameCanvas.accessApp(canvas).destroyApp(true);
            return;
        }
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - last);
        last = now;
        // last is already updated, so resuming does not count the paused time.
        if (GameCanvas.accessPaused(canvas)) {
            return;
        }
        canvas.updateFrame(elapsed);
        if (!GameCanvas.isRedrawPending()) {
            GameCanvas.markRedrawPending();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }
}

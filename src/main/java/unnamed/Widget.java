/*
 * Base for screens driven by a GameCanvas, which is kept as owner from construction. Each subclass
 * supplies entering with a parameter, pausing, resuming, disposal, painting, key handling and
 * per-step updates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Widget implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds
{
    protected final GameCanvas owner;
    protected int loadingPercent;

    /**
     * Returns true when either mask matches, and then clears all soft keys plus the masked key
     * flags so the press is not seen again; keyMask 4 with keyFlags 6 matches.
     */
    public static boolean consumeKeys(int keyFlags, int softKeyState, int keyMask, int softKeyMask)
    {
        if((softKeyState & softKeyMask) == 0 && (keyFlags & keyMask) == 0)
        {
            return false;
        }
        else
        {
            GameCanvas.clearSoftKeys();
            GameCanvas.clearKeyFlags(keyMask);
            return true;
        }
    }

    protected Widget(GameCanvas canvas)
    {
        owner = canvas;
    }

    public abstract void enter(int param);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();

    public abstract void paint(Graphics g);

    public abstract void handleKeys(int keyFlags, int softKeyState);

    public abstract void update(int step);
}

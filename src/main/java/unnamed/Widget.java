package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Widget implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds
{
    protected final GameCanvas owner;
    protected int flags;

    public static boolean hasFlags(int localFlags, int globalFlags, int hitMask, int gameMask)
    {
        if((globalFlags & gameMask) == 0 && (localFlags & hitMask) == 0)
        {
            return false;
        }
        else
        {
            GameCanvas.handleFlagHit();
            GameCanvas.applyFlagMask(hitMask);
            return true;
        }
    }

    protected Widget(GameCanvas o)
    {
        owner = o;
    }

    public abstract void onUpdate(int i);

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onReset();

    public abstract void onPaint(Graphics g);

    public abstract void onPointer(int state, int pos);

    public abstract void onKey(int event);
}

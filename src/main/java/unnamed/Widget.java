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
            GameCanvas.clearSoftKeys();
            GameCanvas.clearKeyFlags(hitMask);
            return true;
        }
    }

    protected Widget(GameCanvas o)
    {
        owner = o;
    }

    public abstract void enter(int param);

    public abstract void pause();

    public abstract void resume();

    public abstract void dispose();

    public abstract void paint(Graphics g);

    public abstract void handleKeys(int keyFlags, int softKeyState);

    public abstract void update(int step);
}

package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images and streams stored in the JAR by resource ID.
 */

public final class ResourceLoader implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds
{
    public static Image loadImage (int i)
    {
        Image Pic;
        try
        {
            Pic = Image.createImage(assetPaths[i]);
        }
        catch (Throwable ex)
        {
            return null;
        }
        return Pic;
    }

    public final InputStream openStream(int resID)
    {
        Class cls = getClass();
        InputStream in = cls.getResourceAsStream( assetPaths[resID] );
        return in;
    }
}

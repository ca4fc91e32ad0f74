/*
 * Maps asset IDs to JAR resource paths through assetPaths, then either decodes the resource as an
 * Image or opens it as a raw stream.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images and streams stored in the JAR by resource ID.
 */

public final class ResourceLoader implements SymbolTable, Adjustments, SoundResources, PermutationTable, GameAssets, Pausable, Renderable, FrameTables, FrameIds
{
    /**
     * Any failure, such as a missing resource, gives null instead of an exception.
     */
    public static Image loadImage (int assetId)
    {
        Image image;
        try
        {
            image = Image.createImage(assetPaths[assetId]);
        }
        catch (Throwable ex)
        {
            return null;
        }
        return image;
    }

    public final InputStream openStream(int assetId)
    {
        return getClass().getResourceAsStream( assetPaths[assetId] );
    }
}

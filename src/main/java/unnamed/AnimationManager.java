/*
 * Keeps static animation data shared by the whole program: a colour palette, a table of 656 image
 * source rectangles, 324 animations of timed frames, and 170 cached image slots. The load methods
 * each read one asset stream and must run before drawing, because drawFrame and the size queries
 * index the arrays they fill. Each frame is a list of short arrays. Element 0 of each array is an
 * action type, and the other elements are coordinates, a region index or a colour index. drawFrame
 * replays these arrays onto a Graphics, and the measuring methods read the same arrays to find
 * bounds and anchor points.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and draws frame-based animations built from image regions and primitives.
 */

public final class AnimationManager
{
    /**
     * Raw palette bytes, three per colour index in red, green, blue order, filled by loadPalette.
     */
    private static byte[] colors;
    /**
     * Per animation, the duration of each frame as stored in the asset; the inner length is that
     * animation's frame count.
     */
    private static short[][] frameDurations;
    /**
     * Indexed [animation][frame][action][field]; field 0 is the action type and the other fields
     * depend on it, as laid out in loadFrames.
     */
    private static short[][][][] frames;
    /**
     * 656 records of five shorts: [0] is an image slot in images[0], then source x, y, width and
     * height within that image.
     */
    private static short[][] regions;
    /**
     * One row of 170 image slots; a slot's position matches the index of its asset ID in
     * PermutationTable.imageAssetIds, and null means the image is not loaded.
     */
    private static Image[][] images = new Image[1][170];

    static
    {
        for(int slot[] = { 0, 0 }; slot[0] < 1; slot[0]++)
        {
            for(; slot[1] < 170; slot[1]++)
            {
                images[slot[0]][slot[1]] = null;
            }

        }

    }

    private AnimationManager()
    {
    }

    /**
     * Reads asset 73 whole into a fresh array sized from GameAssets.assetSizes. Any exception,
     * including a stream shorter than that size, returns false and leaves colors holding the
     * partly filled array.
     */
    public static final boolean loadPalette(ResourceLoader loader)
    {
        DataInputStream dis = new DataInputStream(loader.openStream(73));
        colors = new byte[GameAssets.assetSizes[73]];
        try
        {
            dis.readFully(colors);
            dis.close();
        }
        catch(Throwable e1)
        {
            return false;
        }
        return true;
    }

    public static final void setColorIndex(Graphics g, int colorIndex)
    {
        // Each entry takes three bytes, so index 2 reads bytes 6, 7 and 8; the & 255 turns Java's
        // signed bytes back into 0 to 255.
        int offset = colorIndex * 3;
        g.setColor(colors[offset] & 255, colors[offset + 1] & 255, colors[offset + 2] & 255);
    }

    public static final boolean loadRegions(ResourceLoader loader)
    {
        // Records go into a local array that is published only after all 656 are read; on an
        // IOException regions is set to null instead.
        short loadedRegions[][] = new short[656][5];

        DataInputStream dis = new DataInputStream(loader.openStream(97));

        try
        {
            for(int i = 0; i < 656; i++)
            {
                loadedRegions[i][0] = dis.readShort();
                loadedRegions[i][1] = dis.readShort();
                loadedRegions[i][2] = dis.readShort();
                loadedRegions[i][3] = dis.readShort();
                loadedRegions[i][4] = dis.readShort();
            }
            dis.close();

            regions = loadedRegions;
            return true;

        }
        catch(IOException ioe)
        {
            regions = null;
        }
        return false;
    }

    /**
     * Parses asset 0 as 324 animations. Each animation starts with a signed byte frame count, each
     * frame with a short duration and a byte action count, and each action with a type byte
     * followed by its fields. Any exception, such as an early end of stream or a negative count,
     * prints the error and returns false. The previous tables stay in place in that case, since
     * both fields are assigned only after the whole stream is parsed.
     */
    public static final boolean loadFrames(ResourceLoader loader)
    {
        boolean loaded;
        try
        {
            short loadedDurations[][] = new short[324][];
            short loadedFrames[][][][] = new short[324][][][];
            DataInputStream dis = new DataInputStream(loader.openStream(0));
            for(int i = 0; i != 324; i++)
            {
                short animationFrames[][][] = new short[dis.readByte()][][];
                short durations[] = new short[animationFrames.length];
                loadedDurations[i] = durations;
                loadedFrames[i] = animationFrames;
                for(int j = 0; j != animationFrames.length; j++)
                {
                    durations[j] = dis.readShort();
                    short actions[][] = new short[dis.readByte()][];
                    animationFrames[j] = actions;
                    for(int k = 0; k != actions.length; k++)
                    {
                        byte type = dis.readByte();
                        short actionData[] = null;
                        switch(type)
                        {
                            case 0: // '\0'
                            case 11: // '\013'
                                // Image actions: the stream holds region index, x, y, stored as
                                // [3], [1], [2] so that, as for the other positional types, [1]
                                // and [2] are the offset drawFrame adds to its origin.
                                actionData = new short[4];
                                actionData[3] = dis.readShort();
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                break;

                            case 1: // '\001'
                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                                // Boxes, ellipses and clip rectangles: x, y, width, height.
                                actionData = new short[5];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                actionData[3] = dis.readShort();
                                actionData[4] = dis.readShort();
                                break;

                            case 7: // '\007'
                            case 9:
                                // Point actions hold only x, y; drawFrame draws nothing for them,
                                // and findAnchor reads the type 7 ones.
                                actionData = new short[3];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                break;

                            case 8: // '\b'
                                // A line from (x1, y1) to (x2, y2).
                                actionData = new short[5];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                actionData[3] = dis.readShort();
                                actionData[4] = dis.readShort();
                                break;

                            case 10: // '\n'
                                actionData = new short[2];
                                // Palette index read unsigned, so 0 to 255.
                                actionData[1] = (short)dis.readUnsignedByte();
                                break;
                            case 12:
                                // Two triangle corners (x1, y1) and (x2, y2); the third corner is
                                // derived when drawing.
                                actionData = new short[5];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                actionData[3] = dis.readShort();
                                actionData[4] = dis.readShort();
                                break;
                        }
                        // A type with no case leaves actionData null, so this line throws and the
                        // catch below makes the whole load return false.
                        actionData[0] = (short)type;
                        actions[k] = actionData;
                    }

                }

            }
            dis.close();
            frameDurations = loadedDurations;
            frames = loadedFrames;
            loaded = true;
        }
        catch(Throwable e1)
        {
            System.out.println(e1);
            loaded = false;
        }
        return loaded;
    }

    /**
     * Finds the slot by a linear search of PermutationTable.imageAssetIds and loads the image only
     * if the slot is empty, so repeat calls reuse the cached Image. Returns false for an ID absent
     * from the table or when ResourceLoader.loadImage yields null.
     */
    public static final boolean loadImage(ResourceLoader loader, int assetId)
    {
        int slot = 0;
        for(; slot < 170; slot++)
        {
            if(assetId == PermutationTable.imageAssetIds[slot])
            {
                break;
            }
        }

        if(170 == slot)
        {
            return false;
        }
        if(images[0][slot] == null)
        {
            images[0][slot] = ResourceLoader.loadImage(assetId);
            if(images[0][slot] == null)
            {
                return false;
            }
        }

        return true;
    }


    /**
     * Clears the reference held in the ID's slot; returns true even when the slot was already
     * empty, and false only when the ID has no slot.
     */
    public static final boolean unloadImage(int assetId)
    {
        int slot = 0;
        for(; slot < 170; slot++)
        {
            if(assetId == PermutationTable.imageAssetIds[slot])
            {
                break;
            }
        }

        if(170 == slot)
        {
            return false;
        }
        images[0][slot] = null;
        return true;
    }

    public static final Animator newAnimator()
    {
        return new Animator();
    }

    /**
     * Replays one frame's actions in order at origin (x, y). Order matters: a colour action sets
     * the colour for every shape after it, and a clip action narrows the clip for every later
     * action. A negative animation index draws nothing.
     */
    public static final void drawFrame(Graphics g, int anim, int frame, int x, int y)
    {
        if(anim < 0)
        {
            return;
        }
        // The clip is saved because type 1 actions intersect it with clipRect; it is restored at
        // the end so later painting is unaffected.
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        short tRegions[][] = regions;
        Image tImages[] = images[0];
        short actions[][] = frames[anim][frame];
        for(int i = 0; i != actions.length; i++)
        {
            short action[] = actions[i];
            switch(action[0])
            {
                case 0: // '\0'
                case 11: // '\013'
                {
                    int dx = x + action[1];
                    int dy = y + action[2];
                    short region[] = tRegions[action[3]];
                    // The slot is read unsigned; an image that is not loaded is skipped rather
                    // than drawn.
                    Image image = tImages[region[0] & 65535];
                    if(image != null)
                    {
                        // Transform 2 is Sprite.TRANS_MIRROR, so type 11 draws the region flipped
                        // horizontally, while 0 is TRANS_NONE; anchor 20 is TOP | LEFT, placing
                        // the region's top-left corner at (dx, dy).
                        int manipulation = (action[0] == 0 ? 0 : 2);
                        g.drawRegion(image,
                                     region[1], region[2], region[3], region[4],
                                     manipulation, dx, dy, 20);
                    }
                    break;
                }
                case 1: // '\001'
                    int clipX = x + action[1];
                    int clipY = y + action[2];
                    int clipWidth = action[3];
                    int clipHeight = action[4];
                    // clipRect intersects with the current clip, so two clip actions in one frame
                    // leave only their overlap.
                    g.clipRect(clipX, clipY, clipWidth, clipHeight);
                    break;

                case 2: // '\002'
                // Both types draw nothing; type 7 marks an anchor point that findAnchor reads.
                case 7: // '\007'
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                {
                    int shapeX = x + action[1];
                    int shapeY = y + action[2];
                    short shapeWidth = action[3];
                    short shapeHeight = action[4];
                    switch(action[0])
                    {
                        case 3: // '\003'
                            // drawRect covers width + 1 pixels, so the - 1 makes the outline
                            // exactly width by height, the same area type 4 fills.
                            g.drawRect(shapeX, shapeY, shapeWidth - 1, shapeHeight - 1);
                            break;

                        case 4: // '\004'
                            g.fillRect(shapeX, shapeY, shapeWidth, shapeHeight);
                            break;

                        case 5: // '\005'
                            // drawArc bounds also span one extra pixel, so the outline ellipse
                            // gets the same - 1; 0 to 360 degrees draws a full ellipse.
                            g.drawArc(shapeX, shapeY, shapeWidth - 1, shapeHeight - 1, 0, 360);
                            break;

                        case 6: // '\006'
                            g.fillArc(shapeX, shapeY, shapeWidth, shapeHeight, 0, 360);
                            break;
                    }
                }
                break;

                case 8: // '\b'
                {
                    int x1 = x + action[1];
                    int y1 = y + action[2];
                    int x2 = x + action[3];
                    int y2 = y + action[4];
                    g.drawLine(x1, y1, x2, y2);
                    break;
                }

                case 10: // '\n'
                    setColorIndex(g, action[1]);
                    break;

                case 12:
                {
                    int x1 = x + action[1];
                    int y1 = y + action[2];
                    int x2 = x + action[3];
                    int y2 = y + action[4];
                    // The third corner takes x1 and y2, giving a right-angled triangle: corners
                    // (0, 0) and (10, 6) add (0, 6).
                    g.fillTriangle(x1, y1, x2, y2, x1, y2);
                    break;
                }

                case 9:
                default:
                    break;
            }
        }
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Draws the primitive actions of frame 0 of anim, with offsets and sizes scaled by the 16.16
     * factors scaleX and scaleY and optionally mirrored about x; image actions are left out. As in
     * drawFrame, colour actions set the colour for the shapes after them.
     */
    public static final void drawFrameScaled(Graphics g, int anim, int frame, int x, int y, int scaleX, int scaleY, boolean flip)
    {
        if(anim < 0)
        {
            return;
        }

        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        short actions[][] = frames[anim][0];
        for(int i = 0; i != actions.length; i++)
        {
            short action[] = actions[i];
            // Image regions are not drawn here.
            if(action[0] != 0 && action[0] != 11)
            {
                if(action[0] == 10)
                {
                    setColorIndex(g, action[1]);
                }
                else
                if(action[0] != 2 && action[0] != 7)
                {
                    // Each value becomes 16.16 by << 16 and is scaled; adding 65535 before >> 16
                    // rounds up to a whole pixel, so a product of 0x18000 (1.5) becomes 2 while
                    // 0x20000 (2.0) stays 2.
                    int dx = FixedMath.mul(getLeft(action) << 16, scaleX) + 65535 >> 16;
                    int dy = FixedMath.mul(getTop(action) << 16, scaleY) + 65535 >> 16;
                    int width = FixedMath.mul(getWidth(action) << 16, scaleX) + 65535 >> 16;
                    int height = FixedMath.mul(getHeight(action) << 16, scaleY) + 65535 >> 16;
                    // Lines and triangles are mirrored by negating their start offset and x
                    // extent. Boxes and ellipses instead move their left edge to -dx - width so
                    // width stays positive: dx 2 with width 5 becomes -7, covering -7 to -2, the
                    // mirror of 2 to 7.
                    if(flip)
                    {
                        if(action[0] == 8 || action[0] == 12)
                        {
                            dx = -dx;
                            width = -width;
                        }
                        else
                        {
                            dx = -dx - width;
                        }
                    }

                    // Types 1 and 9 reach this switch but match no drawing case, so nothing is
                    // drawn for them here.
                    switch(action[0])
                    {
                        case 3: // '\003'
                            g.drawRect(x + dx, y + dy, width, height);
                            break;

                        case 4: // '\004'
                            g.fillRect(x + dx, y + dy, width, height);
                            break;

                        case 5: // '\005'
                            g.drawArc(x + dx, y + dy, width, height, 0, 360);
                            break;

                        case 6: // '\006'
                            g.fillArc(x + dx, y + dy, width, height, 0, 360);
                            break;

                        case 8: // '\b'
                            g.drawLine(x + dx, y + dy, (x + dx) + width, (y + dy) + height);
                            break;

                        case 12:
                            g.fillTriangle(x + dx, y + dy, (x + dx) + width, (y + dy) + height, x + dx, (y + dy) + height);
                            break;

                        case 9:
                        case 10:
                        case 11:
                        default:
                            break;
                    }
                }
            }
        }

        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Frame count, read from the durations table that loadFrames fills in step with frames.
     */
    public static final int frameCount(int anim)
    {
        return frameDurations[anim].length;
    }

    /**
     * Duration of one frame in the units stored in the asset; out-of-range indices throw from the
     * array access.
     */
    public static final short getFrameDuration(int anim, int index)
    {
        return frameDurations[anim][index];
    }

    /**
     * Field 1 holds the x offset for each listed type; type 10 keeps a palette index there, so it
     * and any unlisted type give 0.
     */
    private static final int getLeft(short action[])
    {
        switch(action[0])
        {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 11: // '\013'
            case 12: // '\014'
                return action[1];
        }
        return 0;
    }

    /**
     * Same rule as getLeft, applied to the y offset in field 2.
     */
    private static final int getTop(short action[])
    {
        switch(action[0])
        {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 11: // '\013'
            case 12: // '\014'
                return action[2];
        }
        return 0;
    }

    /**
     * Image actions take their width from the region rectangle they draw, and box types store it
     * directly. Lines and triangles derive it as x2 - x1, which is negative when the end lies left
     * of the start. Points and other types give 0.
     */
    private static final int getWidth(short action[])
    {
        switch(action[0])
        {
            case 0: // '\0'
            case 11: // '\013'
                return regions[action[3] & 65535][3];

            case 7: // '\007'
                return 0;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                return action[3];

            case 8: // '\b'
            case 12: // '\014'
                return action[3] - action[1];

            case 9: // '\t'
                return 0;
        }
        return 0;
    }

    /**
     * Mirrors getWidth on the y axis: region height, stored height, or y2 - y1.
     */
    private static final int getHeight(short action[])
    {
        switch(action[0])
        {
            case 0: // '\0'
            case 11: // '\013'
                return regions[action[3] & 65535][4];

            case 7: // '\007'
                return 0;

            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
                return action[4];

            case 8: // '\b'
            case 12: // '\014'
                return action[4] - action[2];

            case 9: // '\t'
                return 0;
        }
        return 0;
    }

    /**
     * Span of x covered by a frame's actions, skipping colour actions; points add their x with
     * zero width. Actions at left 0 width 10 and left -4 width 6 give min -4 and max 10, so 14. A
     * frame with no actions gives 0.
     */
    public static final int frameWidth(int anim, int frame)
    {
        short actions[][] = frames[anim][frame];
        if(actions.length == 0)
        {
            return 0;
        }
        int minX = 0x7fffffff;
        int maxX = 0x80000000;
        for(int i = 0; i != actions.length; i++)
        {
            if(actions[i][0] != 10)
            {
                int left = getLeft(actions[i]);
                int right = left + getWidth(actions[i]);
                if(left < minX)
                {
                    minX = left;
                }
                if(right > maxX)
                {
                    maxX = right;
                }
            }
        }

        return maxX - minX;
    }

    /**
     * Same bounding computation as frameWidth on the y axis, using getTop and getHeight.
     */
    public static final int frameHeight(int anim, int frame)
    {
        short actions[][] = frames[anim][frame];
        if(actions.length == 0)
        {
            return 0;
        }
        int minY = 0x7fffffff;
        int maxY = 0x80000000;
        for(int i = 0; i != actions.length; i++)
        {
            if(actions[i][0] != 10)
            {
                int top = getTop(actions[i]);
                int bottom = top + getHeight(actions[i]);
                if(top < minY)
                {
                    minY = top;
                }
                if(bottom > maxY)
                {
                    maxY = bottom;
                }
            }
        }

        return maxY - minY;
    }

    /**
     * Writes the offset of the number-th type 7 action, counting from 0, into pos[0] and pos[1]
     * and returns true; with anchors at actions 2 and 5, number 1 picks action 5. If the frame has
     * too few anchors, pos is set to (0, 0) and the method returns false.
     */
    public static final boolean findAnchor(int pos[], int anim, int frame, int number)
    {
        short actions[][] = frames[anim][frame];
        int count = 0;

        for(int i = 0; i != actions.length; i++)
        {
            if(actions[i][0] == 7)
            {
                if(count == number)
                {
                    pos[0] = actions[i][1];
                    pos[1] = actions[i][2];
                    return true;
                }
                count++;
            }
        }

        pos[0] = 0;
        pos[1] = 0;
        return false;
    }
}

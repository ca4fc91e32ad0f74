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
    private static byte[] colors;
    private static short[][] dataTable;
    private static short[][][][] frames;
    private static short[][] regions;
    private static Image[][] images = new Image[1][170];

    static
    {
        for(int glElement[] = { 0, 0 }; glElement[0] < 1; glElement[0]++)
        {
            for(; glElement[1] < 170; glElement[1]++)
            {
                images[glElement[0]][glElement[1]] = null;
            }

        }

    }

    private AnimationManager()
    {
    }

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

    public static final void setColorIndex(Graphics g, int c)
    {
        int c2 = c * 3;
        g.setColor(colors[c2] & 255, colors[c2 + 1] & 255, colors[c2 + 2] & 255);
    }

    public static final boolean loadRegions(ResourceLoader loader)
    {
        short array_regions[][] = new short[656][5];

        DataInputStream dis = new DataInputStream(loader.openStream(97));

        try
        {
            for(int i = 0; i < 656; i++)
            {
                array_regions[i][0] = dis.readShort();
                array_regions[i][1] = dis.readShort();
                array_regions[i][2] = dis.readShort();
                array_regions[i][3] = dis.readShort();
                array_regions[i][4] = dis.readShort();
            }
            dis.close();

            regions = array_regions;
            return true;

        }
        catch(IOException ioe)
        {
            regions = null;
        }
        return false;
    }

    public static final boolean loadFrames(ResourceLoader loader)
    {
        boolean flag;
        try
        {
            short _dataTable[][] = new short[324][];
            short _frames[][][][] = new short[324][][][];
            DataInputStream dis = new DataInputStream(loader.openStream(0));
            for(int i = 0; i != 324; i++)
            {
                short aframes[][][] = new short[dis.readByte()][][];
                short adatatab[] = new short[aframes.length];
                _dataTable[i] = adatatab;
                _frames[i] = aframes;
                for(int j = 0; j != aframes.length; j++)
                {
                    adatatab[j] = dis.readShort();
                    short aactions[][] = new short[dis.readByte()][];
                    aframes[j] = aactions;
                    for(int k = 0; k != aactions.length; k++)
                    {
                        byte type = dis.readByte();
                        short actionData[] = null;
                        switch(type)
                        {
                            case 0: // '\0'
                            case 11: // '\013'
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
                                actionData = new short[5];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                actionData[3] = dis.readShort();
                                actionData[4] = dis.readShort();
                                break;

                            case 7: // '\007'
                            case 9:
                                actionData = new short[3];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                break;

                            case 8: // '\b'
                                actionData = new short[5];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                actionData[3] = dis.readShort();
                                actionData[4] = dis.readShort();
                                break;

                            case 10: // '\n'
                                actionData = new short[2];
                                actionData[1] = (short)dis.readUnsignedByte();
                                break;
                            case 12:
                                actionData = new short[5];
                                actionData[1] = dis.readShort();
                                actionData[2] = dis.readShort();
                                actionData[3] = dis.readShort();
                                actionData[4] = dis.readShort();
                                break;
                        }
                        actionData[0] = (short)type;
                        aactions[k] = actionData;
                    }

                }

            }
            dis.close();
            dataTable = _dataTable;
            frames = _frames;
            flag = true;
        }
        catch(Throwable e1)
        {
            System.out.println(e1);
            flag = false;
        }
        return flag;
    }

    public static final boolean loadImage(ResourceLoader loader, int resID)
    {
        (new StringBuffer()).append("Animmngr.loadImage, resID = ").append(resID).toString();
        int cachedImageIndex = 0;
        for(; cachedImageIndex < 170; cachedImageIndex++)
        {
            if(resID == PermutationTable.permutation[cachedImageIndex])
            {
                break;
            }
        }

        if(170 == cachedImageIndex)
        {
            return false;
        }
        if(images[0][cachedImageIndex] == null)
        {
            images[0][cachedImageIndex] = ResourceLoader.loadImage(resID);
            if(images[0][cachedImageIndex] == null)
            {
                return false;
            }
        }

        return true;
    }


    public static final boolean unloadImage(int resID)
    {
        int cachedImageIndex = 0;
        for(; cachedImageIndex < 170; cachedImageIndex++)
        {
            if(resID == PermutationTable.permutation[cachedImageIndex])
            {
                break;
            }
        }

        if(170 == cachedImageIndex)
        {
            return false;
        }
        images[0][cachedImageIndex] = null;
        return true;
    }

    public static final Animator newState()
    {
        return new Animator();
    }

    public static final void drawFrame(Graphics g, int anim, int frame, int x, int y)
    {
        if(anim < 0)
        {
            return;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        short tRegions[][] = regions;
        Image tImages[] = images[0];
        short fr[][] = frames[anim][frame];
        for(int i = 0; i != fr.length; i++)
        {
            short action[] = fr[i];
            switch(action[0])
            {
                case 0: // '\0'
                case 11: // '\013'
                {
                    int dx = x + action[1];
                    int dy = y + action[2];
                    short region[] = tRegions[action[3]];
                    Image image = tImages[region[0] & 65535];
                    if(image != null)
                    {
                        int manipulation = (action[0] == 0 ? 0 : 2);
                        g.drawRegion(image,
                                     region[1], region[2], region[3], region[4],
                                     manipulation, dx, dy, 20);
                    }
                    break;
                }
                case 1: // '\001'
                    int r1 = x + action[1];
                    int r1b = y + action[2];
                    int r1c = action[3];
                    int r1d = action[4];
                    g.clipRect(r1, r1b, r1c, r1d);
                    break;

                case 2: // '\002'
                case 7: // '\007'
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                {
                    int r1x = x + action[1];
                    int r1y = y + action[2];
                    short r1w = action[3];
                    short r1h = action[4];
                    switch(action[0])
                    {
                        case 3: // '\003'
                            g.drawRect(r1x, r1y, r1w - 1, r1h - 1);
                            break;

                        case 4: // '\004'
                            g.fillRect(r1x, r1y, r1w, r1h);
                            break;

                        case 5: // '\005'
                            g.drawArc(r1x, r1y, r1w - 1, r1h - 1, 0, 360);
                            break;

                        case 6: // '\006'
                            g.fillArc(r1x, r1y, r1w, r1h, 0, 360);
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

    public static final void drawFrameFlipped(Graphics g, int anim, int frame, int x, int y, int scale, int sw, boolean flip)
    {
        if(anim < 0)
        {
            return;
        }

        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        short fr[][] = frames[anim][0];
        for(int i = 0; i != fr.length; i++)
        {
            short action[] = fr[i];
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
                    int dx = FixedMath.multiply(getLeft(action) << 16, scale) + 65535 >> 16;
                    int dy = FixedMath.multiply(getTop(action) << 16, sw) + 65535 >> 16;
                    int width = FixedMath.multiply(getWidth(action) << 16, scale) + 65535 >> 16;
                    int height = FixedMath.multiply(getHeight(action) << 16, sw) + 65535 >> 16;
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

    public static final int frameCount(int anim)
    {
        return dataTable[anim].length;
    }

    public static final short getDataValue(int anim, int index)
    {
        return dataTable[anim][index];
    }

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

    public static final int frameWidth(int anim, int frame)
    {
        short fr[][] = frames[anim][frame];
        if(fr.length == 0)
        {
            return 0;
        }
        int minX = 0x7fffffff;
        int maxX = 0x80000000;
        for(int i = 0; i != fr.length; i++)
        {
            if(fr[i][0] != 10)
            {
                int left = getLeft(fr[i]);
                int right = left + getWidth(fr[i]);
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

    public static final int frameHeight(int anim, int frame)
    {
        short fr[][] = frames[anim][frame];
        if(fr.length == 0)
        {
            return 0;
        }
        int minY = 0x7fffffff;
        int maxY = 0x80000000;
        for(int i = 0; i != fr.length; i++)
        {
            if(fr[i][0] != 10)
            {
                int top = getTop(fr[i]);
                int bottom = top + getHeight(fr[i]);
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

    public static final boolean findAnchor(int pos[], int anim, int frame, int number)
    {
        short fr[][] = frames[anim][frame];
        int count = 0;

        for(int i = 0; i != fr.length; i++)
        {
            if(fr[i][0] == 7)
            {
                if(count == number)
                {
                    pos[0] = fr[i][1];
                    pos[1] = fr[i][2];
                    return true;
                }
                count++;
            }
        }

        pos[0] = 0;
        pos[1] = 0;
        return false;
    }

    public static final void drawState(Graphics g, Animator state, int x, int y)
    {
        drawFrame(g, state.index, state.frame, x, y);
    }
}

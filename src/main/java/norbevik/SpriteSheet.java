package norbevik;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A loaded map: its tile sheet and frames, three layers of (x, y, frame) byte triples, and the
 * 250x160 cache that StoryRenderer.drawScene renders into.
 */
public final class SpriteSheet
{
    public Image atlas;

    public Frame frames[];

    /**
     * Each layer holds three bytes (x, y, frame) for each entry, so its length is always a
     * multiple of 3.
     */
    public byte layerOne[];

    public byte layerTwo[];

    public byte layerThree[];

    public Image image;

    public Graphics buffer;

    public int originX;

    public int originY;

    // Released by GameCanvas.freeImages.
    public Image tileMap;

    public byte tileData[];
}

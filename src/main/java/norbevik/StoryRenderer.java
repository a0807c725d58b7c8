/*
 * Renders story screens and a scrolling tile map on a MIDP Graphics: loadMap fills a SpriteSheet
 * with an atlas image, frame rectangles and three tile layers, and drawScene composes those layers
 * into a 250x160 off-screen image and copies a window of it to the screen. The composed image is
 * reused across calls until the requested window leaves it, so scrolling within the margin costs
 * only a copy. Text is drawn one fixed-width cell per character, with charToGlyphIndex turning
 * Cyrillic letters, digits and a few symbols into glyph frame indexes. The static canvas supplies
 * images, frame tables, screen and clip sizes and character spacing, and must be set before any
 * drawing or loading method runs.
 */
package norbevik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryRenderer {

    public static int[] rotationTable = {
    4096, 0,
    4095, 71,
    4093, 142,
    4090, 214,
    4086, 285,
    4080, 356,
    4073, 428,
    4065, 499,
    4056, 570,
    4045, 640,
    4033, 711,
    4020, 781,
    4006, 851,
    3991, 921,
    3974, 990,
    3956, 1060,
    3937, 1129,
    3917, 1197,
    3895, 1265,
    3872, 1333,
    3848, 1400,
    3823, 1467,
    3797, 1534,
    3770, 1600,
    3741, 1665,
    3712, 1731,
    3681, 1795,
    3649, 1859,
    3616, 1922,
    3582, 1985,
    3547, 2047,
    3510, 2109,
    3473, 2170,
    3435, 2230,
    3395, 2290,
    3355, 2349,
    3313, 2407,
    3271, 2465,
    3227, 2521,
    3183, 2577,
    3137, 2632,
    3091, 2687,
    3043, 2740,
    2995, 2793,
    2946, 2845,
    2896, 2896,
    2845, 2946,
    2793, 2995,
    2740, 3043,
    2687, 3091,
    2632, 3137,
    2577, 3183,
    2521, 3227,
    2465, 3271,
    2407, 3313,
    2349, 3355,
    2290, 3395,
    2230, 3435,
    2170, 3473,
    2109, 3510,
    2048, 3547,
    1985, 3582,
    1922, 3616,
    1859, 3649,
    1795, 3681,
    1731, 3712,
    1665, 3741,
    1600, 3770,
    1534, 3797,
    1467, 3823,
    1400, 3848,
    1333, 3872,
    1265, 3895,
    1197, 3917,
    1129, 3937,
    1060, 3956,
    990, 3974,
    921, 3991,
    851, 4006,
    781, 4020,
    711, 4033,
    640, 4045,
    570, 4056,
    499, 4065,
    428, 4073,
    356, 4080,
    285, 4086,
    214, 4090,
    142, 4093,
    71, 4095,
    0, 4095,
    -71, 4095,
    -142, 4093,
    -214, 4090,
    -285, 4086,
    -356, 4080,
    -428, 4073,
    -499, 4065,
    -570, 4056,
    -640, 4045,
    -711, 4033,
    -781, 4020,
    -851, 4006,
    -921, 3991,
    -990, 3974,
    -1060, 3956,
    -1129, 3937,
    -1197, 3917,
    -1265, 3895,
    -1333, 3872,
    -1400, 3848,
    -1467, 3823,
    -1534, 3797,
    -1600, 3770,
    -1665, 3741,
    -1731, 3712,
    -1795, 3681,
    -1859, 3649,
    -1922, 3616,
    -1985, 3582,
    -2047, 3547,
    -2109, 3510,
    -2170, 3473,
    -2230, 3435,
    -2290, 3395,
    -2349, 3355,
    -2407, 3313,
    -2465, 3271,
    -2521, 3227,
    -2577, 3183,
    -2632, 3137,
    -2687, 3091,
    -2740, 3043,
    -2793, 2995,
    -2845, 2946,
    -2896, 2896,
    -2946, 2845,
    -2995, 2793,
    -3043, 2740,
    -3091, 2687,
    -3137, 2632,
    -3183, 2577,
    -3227, 2521,
    -3271, 2465,
    -3313, 2407,
    -3355, 2349,
    -3395, 2290,
    -3435, 2230,
    -3473, 2170,
    -3510, 2109,
    -3547, 2048,
    -3582, 1985,
    -3616, 1922,
    -3649, 1859,
    -3681, 1795,
    -3712, 1731,
    -3741, 1666,
    -3770, 1600,
    -3797, 1534,
    -3823, 1467,
    -3848, 1400,
    -3872, 1333,
    -3895, 1265,
    -3917, 1197,
    -3937, 1129,
    -3956, 1060,
    -3974, 990,
    -3991, 921,
    -4006, 851,
    -4020, 781,
    -4033, 711,
    -4045, 640,
    -4056, 570,
    -4065, 499,
    -4073, 428,
    -4080, 356,
    -4086, 285,
    -4090, 214,
    -4093, 142,
    -4095, 71,
    -4095, 0,
    -4095, -71,
    -4093, -142,
    -4090, -214,
    -4086, -285,
    -4080, -356,
    -4073, -428,
    -4065, -499,
    -4056, -570,
    -4045, -640,
    -4033, -711,
    -4020, -781,
    -4006, -851,
    -3991, -921,
    -3974, -990,
    -3956, -1060,
    -3937, -1128,
    -3917, -1197,
    -3895, -1265,
    -3872, -1333,
    -3848, -1400,
    -3823, -1467,
    -3797, -1534,
    -3770, -1600,
    -3741, -1665,
    -3712, -1731,
    -3681, -1795,
    -3649, -1859,
    -3616, -1922,
    -3582, -1985,
    -3547, -2047,
    -3510, -2109,
    -3473, -2170,
    -3435, -2230,
    -3395, -2290,
    -3355, -2349,
    -3313, -2407,
    -3271, -2465,
    -3227, -2521,
    -3183, -2577,
    -3137, -2632,
    -3091, -2687,
    -3043, -2740,
    -2995, -2793,
    -2946, -2845,
    -2896, -2896,
    -2845, -2946,
    -2793, -2995,
    -2740, -3043,
    -2687, -3091,
    -2632, -3137,
    -2577, -3183,
    -2521, -3227,
    -2465, -3271,
    -2407, -3313,
    -2349, -3355,
    -2290, -3395,
    -2230, -3435,
    -2170, -3473,
    -2109, -3510,
    -2048, -3547,
    -1985, -3582,
    -1922, -3616,
    -1859, -3649,
    -1795, -3681,
    -1731, -3712,
    -1666, -3741,
    -1600, -3770,
    -1534, -3797,
    -1467, -3823,
    -1400, -3848,
    -1333, -3872,
    -1265, -3895,
    -1197, -3917,
    -1129, -3937,
    -1060, -3956,
    -990, -3974,
    -921, -3991,
    -851, -4006,
    -781, -4020,
    -711, -4033,
    -640, -4045,
    -570, -4056,
    -499, -4065,
    -428, -4073,
    -357, -4080,
    -285, -4086,
    -214, -4090,
    -142, -4093,
    -71, -4095,
    0, -4095,
    71, -4095,
    142, -4093,
    214, -4090,
    285, -4086,
    356, -4080,
    428, -4073,
    499, -4065,
    570, -4056,
    640, -4045,
    711, -4033,
    781, -4020,
    851, -4006,
    921, -3991,
    990, -3974,
    1060, -3956,
    1128, -3937,
    1197, -3917,
    1265, -3895,
    1333, -3872,
    1400, -3848,
    1467, -3823,
    1534, -3797,
    1600, -3770,
    1665, -3741,
    1731, -3712,
    1795, -3681,
    1859, -3649,
    1922, -3616,
    1985, -3582,
    2047, -3547,
    2109, -3510,
    2170, -3473,
    2230, -3435,
    2290, -3395,
    2349, -3355,
    2407, -3313,
    2465, -3271,
    2521, -3227,
    2577, -3183,
    2632, -3137,
    2687, -3091,
    2740, -3043,
    2793, -2995,
    2845, -2946,
    2896, -2896,
    2946, -2845,
    2995, -2793,
    3043, -2740,
    3091, -2687,
    3137, -2632,
    3183, -2577,
    3227, -2521,
    3271, -2465,
    3313, -2407,
    3355, -2349,
    3395, -2290,
    3435, -2230,
    3473, -2170,
    3510, -2109,
    3547, -2048,
    3582, -1985,
    3616, -1922,
    3649, -1859,
    3681, -1795,
    3712, -1731,
    3741, -1666,
    3770, -1600,
    3797, -1534,
    3823, -1467,
    3848, -1400,
    3872, -1333,
    3895, -1265,
    3917, -1197,
    3937, -1129,
    3956, -1060,
    3974, -990,
    3991, -921,
    4006, -851,
    4020, -781,
    4033, -711,
    4045, -640,
    4056, -570,
    4065, -499,
    4073, -428,
    4080, -357,
    4086, -285,
    4090, -214,
    4093, -142,
    4095, -71
    };

    /**
     * Each inner array is one page of text already broken into short lines, most ending in a
     * space; initStrings assigns it, so every new StoryRenderer replaces the shared arrays.
     */
    public static String[][] storyLines = null;
    public static String[][] epilogueLines = null;
    
    /**
     * Shared by every instance; drawRegion, loadFrames, loadMap, drawText and textWidth
     * dereference it, while the constructor never touches it.
     */
    public static GameCanvas canvas = null;

    /**
     * Only fills the static text arrays, so constructing one resets storyLines and epilogueLines
     * for all users.
     */
    public StoryRenderer(){
        initStrings();
    }

	/**
	 * The min test runs last, so when min exceeds max the result is min: clamp(5, 10, 3) lowers 5
	 * to 3, then raises it to 10.
	 */
	public final int clamp (int a, int min, int max)
	{
		if (a > max)
			a = max;

		if (a < min)
			a = min;

		return a;
    }

	/**
	 * Shows the drawW x drawH window whose world top-left is (posX, posY) at screen point (drawX,
	 * drawY), rebuilding the 250x160 buffer only when that window does not fit inside the area the
	 * buffer last covered.
	 */
	public final void drawScene(SpriteSheet map, int posX, int posY,
            int drawX, int drawY, int drawW, int drawH,
            Graphics g)
	{
            //Optimization: Caching
            if(map.image != null &&
            map.originX <= posX &&
            map.originX + 250 >= posX+drawW &&
            map.originY <= posY &&
            map.originY + 160 >= posY + drawH ){
            //Yes, we can use cached one!
            drawRegion(  g,  map.image,   drawX,  drawY,  posX - map.originX,  posY - map.originY,  drawW,  drawH);
            // Cache hit: the window lies inside the buffer, so only a copy at offset (posX -
            // originX, posY - originY) is needed.
            return;
            }
            //No, we need to perform full rendering
                    
            int frame;
                    
            // The buffer and its Graphics are created once and reused; later misses redraw into
            // the same image.
            if(map.image == null)
            {
                    //Create the image on first use
                    map.image = Image.createImage(250, 160);
                    // Layer data are flat byte triples (x, y, frame); the lengths are assumed to
                    // be multiples of three, since each loop reads i + 1 and i + 2.
                    map.buffer = map.image.getGraphics();
            }
            //Let's cache it
            
            Image atlas = map.atlas;
            int ol = map.layerOne.length;
            int ml = map.layerTwo.length;
            int hl = map.layerThree.length;
            
            //make cached coords
            map.originX = posX - ((250 - drawW) >> 1);
            // The buffer is centred horizontally and aligned so the window sits at its bottom
            // edge: with drawW 176 and posX 1000 the origin X is 1000 - 37 = 963, and with drawH
            // 120 and posY 500 the origin Y is 460, leaving 37 pixels of slack left and right and
            // 40 above.
            map.originY = posY - (160 - drawH);
            
            final int offsetX = posX - ((250 - drawW) >> 1);
            final int offsetY = map.originY;
            Graphics g2 = map.buffer;
            // Clearing to black first means any area without tiles shows black rather than the
            // previous frame's pixels.
            g2.setClip(0, 0, 250, 160);
            g2.setColor(0, 0, 0);
            g2.fillRect( 0, 0, 250, 160);
            int dy = 0;
            int dx = 0;
            int sizey = 0;
            int sizex = 0;

            // Layers are drawn one, two, three in order, so tiles in a later layer paint over
            // earlier ones at the same spot.
            for (int i = 0; i < ol; i += 3)
            {
                    int x = map.layerOne[i] ;
                    int y = map.layerOne[i + 1];
                    // Bytes are signed in Java; adding 256 to negative values gives the unsigned
                    // 0..255 grid coordinate, e.g. -56 becomes 200.
                    if(x < 0) x=256 +x;
                    if(y < 0) y=256 +y;

                    // The frame byte is not made unsigned, so it indexes map.frames directly.
                    frame = map.layerOne[i + 2];

                    // Grid units are 8 pixels: coordinate 200 becomes world pixel 1600.
                    x <<= 3;
                    y <<= 3;

                    x -= offsetX;
                    y -= offsetY;

                    // Coarse reject before touching the frame: anything starting at or beyond the
                    // right or bottom edge, or 70 or more pixels left of or above the buffer, is
                    // skipped.
                    if (x <= -70 || x >= 250 || y <= -70 || y >= 160) continue; 

                    Frame frameObject = map.frames[frame];

                    // Exact reject using the frame size for tiles that start off the left or top
                    // edge but end before it.
                    if (y + frameObject.height <= 0 || x+frameObject.width <= 0) continue;

                    //clip to the visible part, but draw at the unclipped position
                    dy = y;
                    dx = x;

                    sizex = frameObject.width;
                    sizey = frameObject.height;

                    // The clip is trimmed to the buffer; e.g. a 32-wide frame at x = -10 gets a
                    // clip from 0 with width 22 while still being drawn at -10.
                    if (x < 0) { sizex += dx; dx = 0; }
                    if (dy < 0) { sizey += dy; dy = 0; }
                    if (dy + sizey >= 160) sizey = 160 - dy;
                    if (dx + sizex >= 250)	sizex = 250 - dx;
                    
                    // The whole atlas is drawn through this clip, so only the frame's own
                    // rectangle reaches the buffer.
                    g2.setClip(dx, dy, sizex, sizey);
                    
                    // Shifting by the frame's atlas position (frame.x, frame.y) makes that
                    // rectangle land exactly at (x, y).
                    g2.drawImage(atlas, x - frameObject.x, y - frameObject.y, Graphics.TOP | Graphics.LEFT);
            }

        // Same steps as the first layer; drawn afterwards so it covers it.
        for (int i = 0; i < ml; i += 3)
            {
                    int x = map.layerTwo[i] ;
                    int y = map.layerTwo[i + 1];
                    if(x < 0) x=256 +x;
                    if(y < 0) y=256 +y;

                    frame = map.layerTwo[i + 2];

                    x <<= 3;
                    y <<= 3;

                    x -= offsetX;
                    y -= offsetY;

                    if (x <= -70 || x >= 250 || y <= -70 || y >= 160) continue; 

                    Frame frameObject = map.frames[frame];

                    if (y + frameObject.height <= 0 || x+frameObject.width <= 0) continue;

                    dy = y;
                    dx = x;

                    sizex = frameObject.width;
                    sizey = frameObject.height;

                    if (x < 0) { sizex += dx; dx = 0; }
                    if (dy < 0) { sizey += dy; dy = 0; }
                    if (dy + sizey >= 160) sizey = 160 - dy;
                    if (dx + sizex >= 250)	sizex = 250 - dx;
                    
                    g2.setClip(dx, dy, sizex, sizey);
                    
                    g2.drawImage(atlas, x - frameObject.x, y - frameObject.y, Graphics.TOP | Graphics.LEFT);
            }

        // Drawn last, so this layer ends up above the other two.
        for (int i = 0; i < hl; i += 3)
            {
                    int x = map.layerThree[i] ;
                    int y = map.layerThree[i + 1];
                    if(x < 0) x=256 +x;
                    if(y < 0) y=256 +y;

                    frame = map.layerThree[i + 2];

                    x <<= 3;
                    y <<= 3;

                    x -= offsetX;
                    y -= offsetY;

                    if (x <= -70 || x >= 250 || y <= -70 || y >= 160) continue; 

                    Frame frameObject = map.frames[frame];

                    if (y + frameObject.height <= 0 || x+frameObject.width <= 0) continue;

                    dy = y;
                    dx = x;

                    sizex = frameObject.width;
                    sizey = frameObject.height;

                    if (x < 0) { sizex += dx; dx = 0; }
                    if (dy < 0) { sizey += dy; dy = 0; }
                    if (dy + sizey >= 160) sizey = 160 - dy;
                    if (dx + sizex >= 250)	sizex = 250 - dx;
                    
                    g2.setClip(dx, dy, sizex, sizey);

                    g2.drawImage(atlas, x - frameObject.x, y - frameObject.y, Graphics.TOP | Graphics.LEFT);
            }

            if(map.image != null)
            {
                    // After a rebuild the window lies at offset (posX - originX, posY - originY)
                    // in the fresh buffer, e.g. (37, 40) in the example above.
                    drawRegion(  g,  map.image,   drawX,  drawY,  posX - map.originX,  posY - map.originY,  drawW,  drawH);
            }
    }
	
	
	
	/**
	 * Copies the frameWidth x frameHeight rectangle at (fromBufferX, fromBufferY) in src to
	 * (toBufferX, toBufferY) on graphics by clipping and drawing the whole source image shifted.
	 */
	public final void drawRegion(Graphics graphics, Image src,
		int toBufferX, int toBufferY,
		int fromBufferX, int fromBufferY,

		int frameWidth, int frameHeight)
	{
		int x = toBufferX;
		int y = toBufferY;
		int width = frameWidth;
		int height = frameHeight;

		// A negative target X shrinks the visible width, e.g. toBufferX -10 with frameWidth 30
		// leaves width 20 starting at 0; nothing is drawn if nothing remains.
		if (toBufferX < 0) 
		{
			width = frameWidth + toBufferX;
			if (width <= 0) return;
			x = 0;
		}

		if (toBufferY < 0) 
		{
			height = frameHeight + toBufferY;
			if (height <= 0) return;
			y = 0;
		}

		// The right and bottom limits come from canvas.clipWidth and clipHeight, not from the
		// screen size.
		if (height + y >= canvas.clipHeight)
		{
			height = canvas.clipHeight - y;
		}

		if (width + x >= canvas.clipWidth)
		{
			width = canvas.clipWidth - x;
		}

		// Starting at or beyond the screen size means nothing would be visible, so the draw is
		// skipped.
		if (x >= canvas.screenWidth) return;
		if (y >= canvas.screenHeight) return;

		graphics.setClip(x, y, width, height);
		// Placing the image at target minus source puts source point (fromBufferX, fromBufferY) on
		// the target point; the clip limits output to the requested rectangle.
		graphics.drawImage(src, toBufferX - fromBufferX,
			toBufferY - fromBufferY, Graphics.TOP | Graphics.LEFT);
		// Resets the clip to the full screen, so callers get an unclipped Graphics back after each
		// call.
		graphics.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
	}
        
        /**
         * Copies every frame of the named sheet into dest at the index given by its Integer key;
         * indexes absent from the table keep their earlier value.
         */
        public final void loadFrames(String sheet, Frame[] dest)
    {
        // canvas.frameTables maps a sheet path to a Hashtable of Integer to Frame; an unknown
        // sheet yields null, and keys() on it throws NullPointerException.
        Hashtable sheetTable = (Hashtable)canvas.frameTables.get(sheet);
        Enumeration enumeration = sheetTable.keys();
        while (enumeration.hasMoreElements())
        {
            Integer id = (Integer)enumeration.nextElement();
            // A key at or beyond dest.length throws ArrayIndexOutOfBoundsException, leaving dest
            // partly filled.
            dest[id.intValue()] = (Frame)sheetTable.get(id);
        }
    }
        
                /**
                 * Reads a little-endian int: DataInputStream.readInt reads big-endian, so the four
                 * bytes are reversed; bytes 10 00 00 00 give raw 0x10000000 and a result of 16.
                 */
                public final int readInt(DataInputStream in) throws IOException{
		        int value = 0;
		        int raw = in.readInt();


		        // raw is shifted arithmetically, but each byte is masked with 255, so sign bits
		        // never leak into the result.
		        value |= (raw & 255) << 24; raw >>= 8;
		        value |= (raw & 255) << 16; raw >>= 8;
		        value |= (raw & 255) << 8; raw >>= 8;
		        value |= (raw & 255);

                return value;
                }

        /**
         * Loads a map resource into map: version byte, three length-prefixed strings, then
         * three length-prefixed layer byte arrays; read errors are printed and leave map partly
         * filled.
         */
        public final void loadMap(String name, SpriteSheet map)
        {
                InputStream in = null;
                try
                {
                    // For any view whose right edge lies beyond -750 the cache test in drawScene
                    // now fails, so the next call rebuilds the buffer from the new layers.
                    map.originX = -1000;
                    map.originY = -1000;
                    
                    in = canvas.getClass().getResourceAsStream( name );
                    DataInputStream ds = new DataInputStream(in);

                    // The version byte and the next two strings are read only to advance the
                    // stream to the sheet name.
                    byte version = ds.readByte();
                    String description = readString(ds);
                    String system = readString( ds);
                    String sheet = readString( ds);

                    // The last four characters of the stored name are replaced with .png under the
                    // resource root, e.g. tiles.bmp becomes /tiles.png; a name shorter than four
                    // characters throws StringIndexOutOfBoundsException, which the IOException
                    // handler does not catch.
                    sheet = "/" + sheet.substring(0, sheet.length() - 4) + ".png";

                    // The same path is used as the key for the atlas image and for the frame
                    // table, so both must be registered under it.
                    map.atlas = canvas.getImage( sheet);

                    // Frame indexes read from the layers must be below 116; entries the sheet's
                    // table does not supply stay null.
                    map.frames = new Frame[116];

                    loadFrames( sheet, map.frames);

                    // Each layer is a little-endian length followed by that many bytes; a short
                    // file ends in EOFException, caught below with earlier layers already stored.
                    int size = readInt( ds);
                    byte[] data = new byte[size];

                    int n = 0;
                    byte b;
                    while(n!=data.length)
                    {
                        b = ds.readByte();
                        data[n] = b;
                        n++;
                    }
                    // Layers are stored in file order one, two, three, the same order drawScene
                    // paints them.
                    map.layerOne=data;
                    
                    size = readInt( ds);
                    data = new byte[size];

                    n = 0;
                    while(n!=data.length)
                    {
                        b = ds.readByte();
                        data[n] = b;
                        n++;
                    }
                    map.layerTwo=data;
                    
                    size = readInt( ds);
                    data = new byte[size];

                    n = 0;
                    while(n!=data.length)
                    {
                        b = ds.readByte();
                        data[n] = b;
                        n++;
                    }
                    map.layerThree=data;
 
                   
               } catch (IOException ex)
               {
                    // Read failures are only printed; the caller gets no signal and map keeps
                    // whatever was set before the error.
                    System.err.println (ex.toString());
               }
               finally
               {
                    // Closing the underlying stream is enough, since the DataInputStream only
                    // wraps it.
                    try { if (in != null) in.close(); } catch (IOException ex) {}
               }
		
	}

	/**
	 * Reads a little-endian byte count followed by that many bytes; a count of 0 gives an empty
	 * string and a negative count throws NegativeArraySizeException.
	 */
	public final String readString(DataInputStream file) throws IOException
    {
        int count = readInt(file);
        byte[] data = new byte[count];
        byte b = 0;
        int n = 0;
        while (n != data.length)
        {
            b = file.readByte();
            data[n] = b;
            n++;
        }
        // The bytes are decoded with the platform's default character encoding.
        String s = new String(data);
        return s;
    }
        
	/**
	 * Draws text left to right from startX in fixed cells, taking each glyph's rectangle in the
	 * glyphs image from frames by the index charToGlyphIndex returns.
	 */
	public final void drawText(Graphics g, Image glyphs,
			int startX, int y,
			Frame[] frames,
			String text)
	{
		char c = 0;
		Frame f = null;
		int x = startX;
		int index = 0;

		if (text.length() > 0)
		{
			for (int i = 0; i != text.length(); i++)
			{
				c = text.charAt(i);
				index = charToGlyphIndex(c);

				// Spaces, unmapped characters and null frames draw nothing but still take a cell,
				// which keeps the width equal to textWidth.
				if (c != ' ' && index != -1)
				{
					f = frames[index];
					if (f != null) drawRegion( g, glyphs, x, y, f.x, f.y, f.width, f.height);
				}

				// With spacing 8 and startX 10, "АБ" draws glyph 27 at 10 and glyph 28 at 18.
				x += canvas.charSpacing;
			}
		}
	}

	/**
	 * Fixed-width measure matching drawText's advance: five characters at spacing 8 give 40.
	 */
	public final int textWidth(String text)
	{
		return text.length() * canvas.charSpacing;
	}

    /**
     * Upper and lower case share one glyph, so the font has no case; every character not listed
     * returns -1.
     */
    public final int charToGlyphIndex(char c)
    {
       if (c == 'а' || c == 'А') return 27;
       if (c == 'б' || c == 'Б') return 28;
       if (c == 'в' || c == 'В') return 29;
       if (c == 'г' || c == 'Г') return 30;
       if (c == 'д' || c == 'Д') return 31;
       if (c == 'е' || c == 'Е') return 32;
       if (c == 'ж' || c == 'Ж') return 33;
       if (c == 'з' || c == 'З') return 34; 
       if (c == 'и' || c == 'И') return 35;
       // 'й' reuses the 'и' glyph, so from 'к' onward each letter's index is one less than its
       // place in the alphabet would suggest.
       if (c == 'й' || c == 'Й') return 35;
       if (c == 'к' || c == 'К') return 36;
       if (c == 'л' || c == 'Л') return 37;
       if (c == 'м' || c == 'М') return 38;
       if (c == 'н' || c == 'Н') return 39;
       if (c == 'о' || c == 'О') return 40;
       if (c == 'п' || c == 'П') return 41;
       if (c == 'р' || c == 'Р') return 42;
       if (c == 'с' || c == 'С') return 43;
       if (c == 'т' || c == 'Т') return 44;
       if (c == 'у' || c == 'У') return 45;
       if (c == 'ф' || c == 'Ф') return 46;
       if (c == 'х' || c == 'Х') return 47;
       if (c == 'ц' || c == 'Ц') return 48;
       if (c == 'ч' || c == 'Ч') return 49;
       if (c == 'ш' || c == 'Ш') return 50;
       if (c == 'щ' || c == 'Щ') return 51; 
       if (c == 'ы' || c == 'Ы') return 52; 
       if (c == 'ъ' || c == 'Ъ') return 53;
       if (c == 'ь' || c == 'Ь') return 54;
       if (c == 'э' || c == 'Э') return 55; 
       if (c == 'ю' || c == 'Ю') return 56;
       if (c == 'я' || c == 'Я') return 57;
       
       
       
       if (c == ':') return 58;
       if (c == '.') return 59;
       // Digits 1 to 9 take 60 to 68 and 0 follows at 69.
       if (c == '1') return 60;
       if (c == '2') return 61;
       if (c == '3') return 62;
       if (c == '4') return 63;
       if (c == '5') return 64;
       if (c == '6') return 65;
       if (c == '7') return 66;
       if (c == '8') return 67;
       if (c == '9') return 68;
       if (c == '0') return 69;
       if (c == '\'') return 74;
       if (c == '-') return 75;
       if (c == '*') return 80;
       if (c == '#') return 79;

       // Anything else, such as a comma, '!' or 'ё', returns -1 and drawText leaves a blank cell.
       return -1;
    }
	
	/**
	 * Replaces both static arrays with new ones; the lines are already broken, so the drawing code
	 * does no wrapping.
	 */
	public final void initStrings(){
	storyLines = new String[][]{
	{
	"Друзья, я хочу ",
	"рассказать вам одну ",
	"занятную историю! ",
	"Меня зовут Рид и я - ",
	"наемник. Я - солдат ",
	"удачи, моя профессия ",
	"- война. В каких ",
	"только передрягах я ",
	"не бывал! Но чаще ",
	"всего я вспоминаю ",
	"свое самое тяжелое ",
	"дело - операцию ",
	"'Орел'!  'Мертвый ",
	"Орел' - так ",
	"называлась ",
	"сверхсекретная ",
	"террористическая ",
	"организация, солдаты ",
	"которой принимали ",
	"специальные ",
	"психотропные ",
	"препараты, ",
	"превращающие их в ",
	"неустрашимых ",
    "полубезумных зомби. ",
    "Уничтожить 'Мертвого ",
    "Орла' и ее главарей ",
    "- это и было целью ",
    "нашей операции.  "
  
	},
        
        {
	"4 августа, 2009." ,
	"Дикая, безлюдная ",
	"сожженная солнцем ",
	"пустыня - здесь я ",
	"впервые увидел ",
	"солдат -зомби, и, ",
	"поверьте, от этой ",
	"встречи у меня ",
	"осталось не самое ",
	"приятное ",
	"воспоминание!"
  
	},
        
        {
	"12 августа, 2009 г." ,
	"Дымящиеся руины, ",
	"разрушенный город... ",
	"Мы атакуем одну из ",
	"секретных химических ",
	"лабораторий ",
	"'Мертвого Орла'. Нам ",
	"противостоит ",
	"практически ",
	"неуязвимая ",
	"бронемашина новейшей ",
	"конструкции, ",
	"купленная ",
	"террористами у ",
	"русских!"
  
	},
        
        {
	"27 августа, 2009 г.",
	"После ",
	"того, как ",
	"лаборатория была ",
	"уничтожена,  нас ",
	"перебросили в ",
	"джунгли - здесь у ",
	"'Мертвого Орла' были ",
	"специальные базы, ",
	"где на похищенных ",
	"людях проводились ",
	"испытания ",
	"психотропных ",
	"препаратов. Ночной ",
	"бой всегда тяжел, ",
	"особенно, когда на ", 
	"тебя наступают ",
	"безумные,  не ",
	"знающие страха ",
	"зомби!"
  
	},
        {
	"27 августа, 2009 г.",
	"Преследуя ",
	"противника, мы ",
	"попали в засаду! Нас ",
	"атаковал тяжелый ",
	"танк, оснащенный ",
	"пушкой и пулеметами! ",
	"Половина моей ",
	"команды и мой лучший ",
	"друг - капитан Ган ",
	"погибли, сам я был ",
	"ранен! Никогда не ",
	"забуду эту кровавую ",
	"ночь! "
  
	},
        {
	"5 сентября, 2009 г.",
	"После ",
	"смерти друзей у меня ",
	"появились личные ",
	"счеты с 'Мертвым ",
	"Орлом'! Мы вновь в ",
	"пустыне. Наша задача ",
	"- уничтожить ",
	"бронепоезд, на ",
	"котором зомби ",
	"перевозят ядовитые ",
	"химикаты, ",
	"необходимые им для ",
	"терактов. Сегодня ",
	"никто не получит ",
	"пощады!"
	},
	{
	"21 сентября, 2009 г.",
	"Опять ",
	"городские бои. ",
	"Наконец, мы ",
	"подбираемся к ",
	"штаб-квартире ",
	"'Мертвого Орла'! У ",
	"нас нехватка ",
	"боеприпасов, и много ",
	"раненых, но мы ",
	"держимся. ",
	"Подкрепление уже ",
	"близко!"
	},
	{
	"24 сентября, 2009 г.",
	"И вот ",
	"наступила решающая ",
	"схватка! Есть ",
	"сведения, что ",
	"главари 'Мертвого ",
	"Орла'попытаются ",
	"скрыться на ",
	"вертолете! Что ж, ",
	"пускай попробуют! "
	}
	
	};
        
        // A single page, in the same one-array-per-page layout as storyLines.
        epilogueLines = new String[][]{
        {
        "'Мертвый Орел' был ",
        "уничтожен. Но до сих ",
        "пор по ночам мне ",
        "иногда снятся ",
        "безумные зомби, ",
        "идущие и идущие ",
        "вперед, несмотря на ",
        "впивающиеся в них ",
        "пули... "
        }
        
        };
	}

}

/*
 * Tests StoryRenderer's stream readers, clamp, text width and glyph lookup on a bare instance, and
 * map loading against a real map resource through a running Phone.
 */
package norbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class StoryRendererTest {
    private final StoryRenderer renderer = new StoryRenderer();

    private static DataInputStream bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            data[i] = (byte) values[i];
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void intsAndStringsAreReadLittleEndian() throws Exception {
        // Lowest byte first: 04 03 02 81 gives 0x81020304, a negative int.
        assertEquals(0x81020304, renderer.readInt(bytes(0x04, 0x03, 0x02, 0x81)));
        // A string is a four-byte little-endian length, 8 here, followed by that many bytes.
        // Length 0 gives the empty string.
        assertEquals("set1.obj", renderer.readString(bytes(8, 0, 0, 0, 's', 'e', 't', '1', '.', 'o', 'b', 'j')));
        assertEquals("", renderer.readString(bytes(0, 0, 0, 0)));
    }

    @Test
    public void loadMapFillsTheLayersTheSheetAndItsFrames() throws Exception {
        Phone phone = new Phone();
        try {
            SpriteSheet map = new SpriteSheet();
            phone.canvas.loader.loadMap("/map2.map", map);
            // map2 yields 26, 4 and 4 triples for its three layers and 116 frames, and its sheet
            // is the image cached under /set2.png.
            assertEquals(26 * 3, map.layerOne.length);
            assertEquals(4 * 3, map.layerTwo.length);
            assertEquals(4 * 3, map.layerThree.length);
            assertEquals(116, map.frames.length);
            assertEquals(80, map.frames[39].width);
            assertSame(phone.canvas.getImage("/set2.png"), map.atlas);
            assertEquals(-1000, map.originX);
        } finally {
            phone.close();
        }
    }

    @Test
    public void clampGivesMinWhenMinExceedsMax() {
        // When min exceeds max, min wins: clamp(5, 3, 1) gives 3, while clamp(9, 0, 3) caps at 3.
        assertEquals(3, renderer.clamp(5, 3, 1));
        assertEquals(3, renderer.clamp(9, 0, 3));
    }

    @Test
    public void textIsOneCellAChar() {
        // Four characters, the space included, give 32, or eight pixels each.
        assertEquals(32, renderer.textWidth("ab c"));
    }

    @Test
    public void glyphsCoverCyrillicDigitsAndSomeSigns() {
        // Capital А maps to glyph 27, Й shares и's glyph, digit 0 is 69 and # is 79. ё, Latin a
        // and space map to -1.
        assertEquals(27, renderer.charToGlyphIndex('А'));
        assertEquals(renderer.charToGlyphIndex('и'), renderer.charToGlyphIndex('Й'));
        assertEquals(69, renderer.charToGlyphIndex('0'));
        assertEquals(79, renderer.charToGlyphIndex('#'));
        assertEquals(-1, renderer.charToGlyphIndex('ё'));
        assertEquals(-1, renderer.charToGlyphIndex('a'));
        assertEquals(-1, renderer.charToGlyphIndex(' '));
    }
}

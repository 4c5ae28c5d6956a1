/*
 * Tests for VCTextBridge's text measurement and glyph rendering. The tests run with native
 * graphics, so Paint measurements in the test agree with those the bridge makes. Setup builds the
 * game screen, which creates the bridge instance the static methods use, then calls initialize(32,
 * 64). A Paint set to text size 32 computes the expected widths, and glyph buffers hold 64 * 64
 * bytes.
 */
package com.ixvetor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import com.ixvetor.myteam2k25.gameactivity;

import hooks.StringDecoder;

import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBridgeTest {
    /**
     * U+1F600 lies outside the Basic Multilingual Plane, so this String holds a surrogate pair of
     * two chars.
     */
    private static final String EMOJI = new String(Character.toChars(0x1F600));
    private Paint paint;

    @Before
    public void startGameAndText() {
        // The game screen creates the bridge instance that the static entry points use.
        Robolectric.buildActivity(gameactivity.class).setup();
        assertTrue(VCTextBridge.initialize(32, 64));
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(32);
    }

    /**
     * The expected tag for an entry is the CRC32 of a hidden prefix, the text and the code point
     * position, cut to an int. The bridge stores it as float bits, so the test compares raw bits.
     */
    private static int signature(String text, int pos) {
        CRC32 crc = new CRC32();
        crc.update((StringDecoder.decode(166) + text + pos).getBytes());
        return (int) crc.getValue();
    }

    @Test
    public void boundsHoldTheCountTheStringBoxAndOneEntryPerCodePoint() {
        // Layout: [0] is the code point count, [3] the rounded advance of the whole string and [4]
        // a positive height. Then come six floats per code point, starting at index 5: the tag, x,
        // two zeros, a width, and the height repeated. For "Hey", the entries start at 5, 11 and
        // 17.
        float[] bounds = VCTextBridge.getAllTextBoundsStatic("Hey");
        // Adding 0.5 before the int cast rounds the advance half up.
        int advance = (int) (paint.measureText("Hey") + 0.5);
        // The per-character width is the string width divided evenly and truncated, so the x of
        // entry i is charWidth * i.
        int charWidth = (int) (paint.measureText("Hey") / 3);
        assertEquals(3f, bounds[0], 0);
        assertEquals(advance, bounds[3], 0);
        assertTrue(bounds[4] > 0);
        for (int i = 0; i < 3; i++) {
            int at = 5 + 6 * i;
            assertEquals(signature("Hey", i), Float.floatToRawIntBits(bounds[at]));
            assertEquals(charWidth * i, bounds[at + 1], 0);
            assertEquals(0f, bounds[at + 2], 0);
            assertEquals(0f, bounds[at + 3], 0);
            assertEquals(bounds[4], bounds[at + 5], 0);
        }
        // The last code point stretches to the string's right edge.
        assertEquals(charWidth, bounds[5 + 4], 0);
        // The last width is the advance minus the x of the last entry, within 1 because of the
        // rounding on both sides.
        assertEquals(bounds[3] - 2 * charWidth, bounds[5 + 12 + 4], 1);
    }

    @Test
    public void codePointHelpersCountSurrogatePairsOnce() {
        VCTextBridge bridge = VCTextBridge.getInstance();
        String text = "a" + EMOJI + "b";
        // The surrogate pair counts as one code point, so "a", the emoji and "b" make 3.
        assertEquals(3, bridge.getCodePointCount(text));
        assertArrayEquals(new int[]{'a', 0x1F600, 'b'}, bridge.getCodePoints(text));
        // Code point 1 starts at char 1 and spans 2 chars, and code point 2 starts at char 3. An
        // index past the end (3) gives {-1, 0}.
        assertArrayEquals(new int[]{1, 2}, bridge.getCharIndexAndCountFromCodePointIndex(text, 1));
        assertArrayEquals(new int[]{3, 1}, bridge.getCharIndexAndCountFromCodePointIndex(text, 2));
        assertArrayEquals(new int[]{-1, 0}, bridge.getCharIndexAndCountFromCodePointIndex(text, 3));
        assertEquals(0x1F600, bridge.getCodePoint(text, 1));
        // A negative index gives 0 instead of throwing.
        assertEquals(0, bridge.getCodePoint(text, -1));
    }

    @Test
    public void glyphPixelsFillTheCanvasBufferForAValidCodePoint() {
        byte[] pixels = VCTextBridge.generateGlyphPixels("W", 0);
        // One byte per pixel of the 64 by 64 canvas.
        assertEquals(64 * 64, pixels.length);
        int lit = 0;
        for (byte pixel : pixels) {
            if (pixel != 0) {
                lit++;
            }
        }
        assertTrue(lit > 0);
        // A negative position or empty text gives null rather than a buffer.
        assertNull(VCTextBridge.generateGlyphPixels("W", -1));
        assertNull(VCTextBridge.generateGlyphPixels("", 0));
    }
}

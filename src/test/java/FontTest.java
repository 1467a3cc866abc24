/*
 * Checks three things the help text depends on: Crc32's rewrite of a PNG chunk checksum,
 * ImageLoader's palette-swapping load, and FontImage.drawString's anchoring and clipping. The
 * class setup starts the game once so that FontImage's private static glyphImages slots are
 * filled. The placement test replaces slot 0 with a solid red strip, so every glyph drawn from it
 * paints red and the pixel checks can read placement by colour.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the help text rests on: the chunk CRC, the palette swap and FontImage's placement. */
public class FontTest {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    @BeforeClass
    public static void startGame() throws Exception {
        GameHarness.start("pt");
    }

    @Test
    public void rewrittenPaletteChunkGetsTheZipCrc() throws Exception {
        // Copies the whole resource into memory one byte at a time.
        InputStream in = FontTest.class.getResourceAsStream("/font8px.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        byte[] png = out.toByteArray();
        // Chunks start after the 8-byte signature. Each chunk is a 4-byte big-endian length, a
        // 4-byte type, the data and a 4-byte CRC, so adding length + 12 moves to the next chunk.
        int chunk = 8;
        while (!new String(png, chunk + 4, 4, "US-ASCII").equals("PLTE")) {
            chunk += 12 + (png[chunk] << 24 | (png[chunk + 1] & 0xff) << 16
                    | (png[chunk + 2] & 0xff) << 8 | png[chunk + 3] & 0xff);
        }
        // Changes the first palette byte so the stored CRC no longer matches the chunk.
        png[chunk + 8] = (byte) 0xAB;
        // updateChunkCrc is given the offset where the chunk's data starts.
        new Crc32().updateChunkCrc(png, chunk + 8);
        CRC32 expected = new CRC32();
        // The expected CRC from java.util.zip covers the 4 type bytes plus the data bytes.
        expected.update(png, chunk + 4, 4 + png[chunk + 3]);
        long crc = expected.getValue();
        // The CRC sits immediately after the data.
        int end = chunk + 8 + png[chunk + 3];
        // The four CRC bytes are compared most significant byte first.
        assertArrayEquals(new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc},
                new byte[] {png[end], png[end + 1], png[end + 2], png[end + 3]});
    }

    @Test
    public void paletteSwapGivesTheSlotsColour() throws Exception {
        // Reflection reads FontImage's private static array of glyph images.
        Image[] slots = (Image[]) staticField("glyphImages");
        for (int slot = 0; slot < 4; slot++) {
            assertNotNull("the game loaded font slot " + slot, slots[slot]);
        }
        // Loading dots.png with slot argument 2 must give its first pixel that slot's colour.
        Image dots = new ImageLoader().loadImage("/dots.png", 2);
        int[] rgb = new int[2];
        // Reads the two pixels of the top row, with a scan length of 2.
        dots.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        assertEquals(0xFFFEE223, rgb[0]);
        // The alpha is the top 8 bits of each ARGB pixel.
        assertEquals("index 0 stays transparent", 0, rgb[1] >>> 24);
    }

    @Test
    public void paletteSwapOfAMissingOrUnindexedPngGivesNoImage() throws Exception {
        // A resource that does not exist and a PNG with no PLTE chunk both yield null instead of
        // throwing.
        assertNull(new ImageLoader().loadImage("/missing.png", 0));
        assertNull("no PLTE chunk", new ImageLoader().loadImage("/rgb.png", 0));
    }

    @Test
    public void anchorsAndClippingPlaceTheGlyphs() throws Exception {
        // The red strip replaces slot 0, so any glyph drawn with that slot shows as red pixels.
        Image red = Image.createImage(960, 17);
        Graphics paint = red.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 960, 17);
        ((Image[]) staticField("glyphImages"))[0] = red;

        Image image = Image.createImage(240, 40);
        Graphics g = image.getGraphics();
        // Each glyph takes 6 pixels plus a 1-pixel gap, so "AB" advances 2 × 7 = 14.
        assertEquals("6-pixel glyphs and one pixel after each", 14,
                FontImage.drawString(g, "AB", 10, 0, TOP_LEFT, 0xfdfdfd, 0, false));
        // At x 10, A covers 10 to 15, the gap is at 16, B covers 17 to 22 and 23 is clear.
        assertRow(image, 5, 9, false, 10, true, 15, true, 16, false, 17, true, 22, true, 23, false);

        image = Image.createImage(240, 40);
        g = image.getGraphics();
        // HCENTER at 120 starts the 14-pixel string at 120 − 7 = 113.
        FontImage.drawString(g, "AB", 120, 0, Graphics.TOP | Graphics.HCENTER, 0xfdfdfd, 0, false);
        // RIGHT at 230 starts it at 230 − 14 = 216. BOTTOM at 40 with 17-pixel glyphs starts it at
        // row 23.
        FontImage.drawString(g, "AB", 230, 40, Graphics.BOTTOM | Graphics.RIGHT, 0xfdfdfd, 0, false);
        assertRow(image, 5, 112, false, 113, true);
        // B ends at 228 and the trailing gap leaves 229 clear.
        assertRow(image, 30, 215, false, 216, true, 228, true, 229, false);
        assertEquals("bottom anchor", false, redAt(image, 216, 22));
        assertEquals(true, redAt(image, 216, 23));

        image = Image.createImage(240, 40);
        g = image.getGraphics();
        // The clip spans x 100 to 159.
        g.setClip(100, 0, 60, 40);
        // A drawn from 97 would cover 97 to 102. Only 100 to 102 fall inside the clip.
        FontImage.drawString(g, "AB", 97, 0, TOP_LEFT, 0xfdfdfd, 0, false);
        // Centred at 160, the string starts at 153. A ends at 158, the gap is at 159 and B, from
        // 160 on, lies outside the clip.
        FontImage.drawString(g, "AB", 160, 20, Graphics.TOP | Graphics.HCENTER, 0xfdfdfd, 0, false);
        assertRow(image, 5, 99, false, 100, true, 102, true, 103, false);
        assertRow(image, 25, 158, true, 159, false, 160, false);
        assertEquals("the caller's clip is restored", 60, g.getClipWidth());
        // A string lying wholly right of the clip draws nothing and returns a width of 0.
        assertEquals("wholly outside the clip", 0,
                FontImage.drawString(g, "AB", 200, 0, TOP_LEFT, 0xfdfdfd, 0, false));
    }

    /** Pairs of x and whether that pixel of the row is red. */
    private static void assertRow(Image image, int y, Object... xAndRed) {
        // The arguments alternate between an Integer x and a Boolean, compared as objects with
        // redAt's result.
        for (int i = 0; i < xAndRed.length; i += 2) {
            int x = (Integer) xAndRed[i];
            assertEquals("pixel " + x + "," + y, xAndRed[i + 1], redAt(image, x, y));
        }
    }

    /**
     * Only the RGB bits are compared, so the alpha of the pixel read back does not matter.
     */
    private static boolean redAt(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xffffff) == 0xff0000;
    }

    /**
     * get(null) reads the field statically, with no instance.
     */
    private static Object staticField(String name) throws Exception {
        Field f = FontImage.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}

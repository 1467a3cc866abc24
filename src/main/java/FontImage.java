/*
 * Draws text from a bitmap font, a single strip image of glyphs recolored through ImageLoader's
 * palettes, plus a char map of per-glyph x offsets and widths read from a data resource.
 * Construction clears the shared image slots, loads the font images and, only if at least one
 * loaded, the char map. All state is static, so drawString and stringWidth work on whatever the
 * last load left. drawString needs both the char map and the image for the chosen color to be
 * loaded first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontImage {
    private static FontImage instance = null;
    /**
     * Six slots indexed by color, but loadFontImage only ever fills slots 0 to 3.
     */
    private static Image[] glyphImages = new Image[6];
    // Pairs of (x offset in the font image, glyph width) for every character
    private static short[] charWidths = null;

    public FontImage() {
        this.loadResources();
    }

    private boolean loadResources() {

        // Clearing the slots is what makes a new instance reload them, since loadFontImage skips a
        // slot that is already filled.
        for (int i = 0; i < glyphImages.length; i++) {
            glyphImages[i] = null;
        }

        // The char map is only attempted when at least one image loaded; a failure in either step
        // is printed and turns into false.
        boolean loaded = loadFonts();

        if (loaded) {
            if (!loadCharMaps()) {
                System.out.println("ERROR @ FontImage:FontImage() - could not load all the charMaps");
                return false;
            }
            return true;
        }
        System.out.println("ERROR @ FontImage:FontImage() - could not load all the fonts");
        return false;

    }

    private boolean loadFonts() {

        boolean anyLoaded = false;

        // Only the four 17-pixel colors 0xfdfdfd, 0x010101, 0xFEE223 and 0x8C161B reach a slot;
        // the other colors and size 23 return false without loading anything, and the OR keeps the
        // result true if any single call succeeded.
        anyLoaded |= loadFontImage(0xfdfdfd, 17, false);
        anyLoaded |= loadFontImage(0x010101, 17, false);
        anyLoaded |= loadFontImage(0xFEE223, 17, false);
        anyLoaded |= loadFontImage(0x8C161B, 17, false);
        anyLoaded |= loadFontImage(0xcccccc, 17, false);
        anyLoaded |= loadFontImage(0xAA964A, 17, false);
        anyLoaded |= loadFontImage(0x6E622E, 17, false);
        anyLoaded |= loadFontImage(0x8C161B, 23, false);
        anyLoaded |= loadFontImage(0xfdfdfd, 23, false);

        return anyLoaded;

    }

    private boolean loadCharMaps() {
        boolean ret = false;
        ret |= loadCharMap(17);
        return ret;
    }

    private boolean loadCharMap(int size) {
        switch (size) {
            case 17: {
                // The resource holds a short count N followed by N pairs of shorts, giving 2N
                // values in all.
                DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream("/font8pxMap.dat"));
                short[] larray = null;
                try {
                    int length = 2 * dataInputStream.readShort();
                    larray = new short[length];
                    for (int i = 0; i < length; ++i) {
                        larray[i] = dataInputStream.readShort();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println(new StringBuffer().append("ERROR @ loadCharMap(").append(size).append("): ").append(e.getMessage()).toString());
                    return false;
                } finally {
                    try {
                        dataInputStream.close();
                    } catch (IOException e) {
                    }
                }
                // Assigned only after the whole read succeeded, so an IOException leaves the
                // previous map in place.
                charWidths = larray;
                return true;
            }
            default:
                System.out.println(new StringBuffer().append("WARNING: Invalid size @ loadCharMap(").append(size)
                        .append("). Not loaded.").toString());
                System.gc();
                return false;
        }
    }

    /**
     * Loads or unloads the font image for the given color and size.
     */
    private static boolean loadFontImage(int color, int size, boolean unload) {
        switch (size) {
            case 17: {
                Image[] images = glyphImages;
                int slot;
                int palette;
                // The slot number doubles as the row index into ImageLoader's palette table, so
                // each color gets its own recolored copy of the same strip.
                switch (color) {
                    case 0x010101:
                        slot = 1;
                        palette = 1;
                        break;
                    case 0x8C161B:
                        slot = 3;
                        palette = 3;
                        break;
                    case 0xfdfdfd:
                        slot = 0;
                        palette = 0;
                        break;
                    case 0xFEE223:
                        slot = 2;
                        palette = 2;
                        break;
                    default:
                        return false;
                }
                // A supported color returns true even when nothing changes, such as loading an
                // already loaded slot.
                if (unload && images[slot] != null) {
                    images[slot] = null;
                } else if (!unload && images[slot] == null) {
                    switch (size) {
                        case 17:
                            images[slot] = new ImageLoader().loadImage("/font8px.png", palette);
                            break;
                        default:
                            return false;
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    public static FontImage getInstance() {
        if (instance == null) {
            instance = new FontImage();
        }
        return instance;
    }

    public static int getFontHeight() {
        return 17;
    }

    /** Maps a character to its index in the char map (skipping an unused range). */
    private static int charIndex(int c) {
        int index;
        // Index example: 'A' (65) gives 33, while code 200 gives 168, which is at least 160 and so
        // becomes 103.
        if ((index = c - 32) >= 160) {
            index -= 65;
        }
        return index;
    }

    public static int stringWidth(String s) {
        int width = 0;
        int length = s.length();
        short[] charMap;
        if ((charMap = charWidths) != null) {
            for (int i = 0; i < length; i++) {
                // Each character adds its glyph width plus one pixel of spacing; with widths 5 and
                // 2 a two-letter string measures 6 + 3 = 9. The map is empty before loading, so
                // the width is then 0.
                width += charMap[2 * charIndex(s.charAt(i)) + 1] + 1;
            }
        }
        return width;
    }

    /**
     * Draws the string with the font image of the given color and returns the drawn width.
     * When bold is set the string is drawn twice, one pixel apart.
     */
    public static int drawString(Graphics g, String s, int x, int y, int anchor, int color, int reserved, boolean bold) {
        Image[] images = glyphImages;
        short[] charMap = charWidths;
        int clipHeightUsed = 17;
        Image image;
        // Any color other than the three named here draws with slot 1.
        switch (color) {
            case 0x8C161B:
                image = images[3];
                break;
            case 0xfdfdfd:
                image = images[0];
                break;
            case 0xFEE223:
                image = images[2];
                break;
            default:
                image = images[1];
                break;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int width = 0;
        // Bold adds one more pixel per character, leaving room for the second pass drawn one pixel
        // to the right.
        int spacing = bold ? 2 : 1;
        for (int i = 0; i < s.length(); i++) {
            width += charMap[2 * charIndex(s.charAt(i)) + 1] + spacing;
        }
        int drawX;
        // LEFT wins over the other horizontal flags; with HCENTER, x = 100 and width 9, drawing
        // starts at 100 - 4 = 96.
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                drawX = x - (width >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                drawX = x - width;
            } else {
                drawX = x;
            }
        } else {
            drawX = x;
        }
        // A string that lies entirely left or right of the clip draws nothing and returns 0.
        if (drawX <= clipX + clipWidth && drawX + width >= clipX) {
            int drawY;
            if ((anchor & Graphics.TOP) == 0) {
                if ((anchor & Graphics.BASELINE) != 0) {
                    // BASELINE is taken as 8 pixels below the top and BOTTOM as the full 17-pixel
                    // height.
                    drawY = y - 8;
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    drawY = y - 17;
                } else {
                    drawY = y;
                }
            } else {
                drawY = y;
            }
            // glyphY keeps the unclamped top so the strip image stays aligned while drawY is moved
            // into the clip.
            if (drawY <= clipY + clipHeight && drawY + 17 >= clipY) {
                int glyphY = drawY;
                if (drawY < clipY) {
                    drawY = clipY;
                }
                if (drawY + 17 > clipY + clipHeight) {
                    clipHeightUsed = clipY + clipHeight - drawY;
                }
                int passes = bold ? 2 : 1;
                while (passes > 0) {
                    passes--;
                    int passStartX = drawX;
                    for (int i = 0; i < s.length(); i++) {
                        int index = charIndex(s.charAt(i));
                        boolean visible = true;
                        int glyphWidth;
                        // advance keeps the full glyph width because glyphWidth may shrink below
                        // when the glyph is cut by the clip.
                        short advance = (short) (glyphWidth = charMap[2 * index + 1]);
                        int charX = drawX;
                        // A glyph that ends left of the clip is skipped but still advances the
                        // pen.
                        if (drawX + glyphWidth < clipX) {
                            visible = false;
                        } else if (drawX < clipX) {
                            glyphWidth -= clipX - drawX;
                            drawX = clipX;
                        }
                        // Once the pen passes the right edge of the clip, no later glyph can be
                        // visible.
                        if (drawX > clipX + clipWidth) {
                            break;
                        }
                        if (drawX + glyphWidth > clipX + clipWidth) {
                            glyphWidth = clipX + clipWidth - drawX;
                        }
                        if (visible) {
                            // Clip to the glyph and draw the whole font image shifted to it
                            g.setClip(drawX, drawY, glyphWidth, clipHeightUsed);
                            // Shifting the strip left by the glyph's offset puts that glyph at
                            // charX; with offset 40 and charX 96, the image is drawn at x = 56.
                            g.drawImage(image, charX - charMap[2 * index], glyphY, Graphics.TOP | Graphics.LEFT);
                        }
                        // The pen moves from the unclipped start, so clipping a glyph never
                        // changes where the next one goes.
                        drawX = charX + advance + spacing;
                    }
                    if (bold) {
                        // The second bold pass restarts one pixel right of the first pass's start.
                        drawX = passStartX + 1;
                    }
                }
                // The caller's clip is restored after the per-glyph clips.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                // The returned width includes the extra bold spacing and the one-pixel shift of
                // the second pass.
                return width + (bold ? 1 : 0);
            }
            return 0;
        }
        return 0;
    }

}

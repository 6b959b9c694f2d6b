/*
 * Loads a string table and up to five bitmap fonts from resources, and draws text glyph by glyph
 * in the selected font with alignment and a clip box. loadFont fills a free slot with
 * per-character lookup tables, and selectFont sets currentFont for every drawing and measuring
 * call. Both '~' and '^' break lines, and wrapText inserts '^' to wrap. drawText leaves the text
 * and line height in static fields that drawGlyphs then reads.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

// Class representing a system for handling game strings and font rendering
public final class TextRenderer {

    /**
     * The per-font arrays below are parallel, all indexed by the same slot number.
     */
    private static final int MAX_FONTS = 5;
    private static String[] stringTable = new String[0];
    private static int currentFont = 0;

    private static String[] fontNames = new String[MAX_FONTS];
    private static SpriteSheet[] glyphSets = new SpriteSheet[MAX_FONTS];
    private static char[][] glyphChars = new char[MAX_FONTS][];
    private static byte[][] glyphAdvances = new byte[MAX_FONTS][];
    private static short[][] glyphIndexes = new short[MAX_FONTS][];
    private static int[] charSpacing = new int[MAX_FONTS];
    private static int[] lineGaps = new int[MAX_FONTS];
    private static int[] fontColors = new int[MAX_FONTS];

    /**
     * Until setClip is called, the first drawText uses the whole screen as its clip.
     */
    private static boolean clipSet = false;
    private static int clipX, clipY, clipRight, clipBottom;
    private static char[] textChars;
    private static int textLength;
    private static int lineHeight;

    public static final String getString(int id) {
        return stringTable[id];
    }

    /**
     * Format: a signed short count followed by that many UTF strings.
     */
    public static final void loadStrings(String fileName) throws Exception {
        DataInputStream dis = GameUtil.openResource(fileName);
        int count = dis.readShort();
        stringTable = new String[count];
        int i = 0;
        while (--count >= 0) {
            stringTable[i++] = dis.readUTF();
        }
        dis.close();
    }

    public static final void loadFont(String baseName) throws Exception {
        // With all five slots taken, slot stays -1 and the first array store throws
        // ArrayIndexOutOfBoundsException; the finally block still closes the stream.
        int slot = -1;
        for (int i = 0; i < MAX_FONTS; i++) {
            if (fontNames[i] == null) {
                slot = i;
                break;
            }
        }

        // Format: a short glyph count, a byte of spacing, a byte of line gap, the glyph
        // characters, and then the sprite sheet data from the same stream.
        DataInputStream dis = GameUtil.openResource(baseName + ".fnt");
        try {
            glyphChars[slot] = new char[dis.readShort()];
            charSpacing[slot] = dis.readByte();
            lineGaps[slot] = dis.readByte();

            for (int i = 0; i < glyphChars[slot].length; i++) {
                glyphChars[slot][i] = dis.readChar();
            }

            glyphSets[slot] = new SpriteSheet(dis);
        } finally {
            dis.close();
        }

        // Lookup tables are indexed by character code, so only codes below 256 can be mapped.
        // Example: a glyph for 'A' stored as frame 3 gives glyphIndexes['A'] = 3 and an advance
        // equal to the width of frame 3.
        glyphAdvances[slot] = new byte[256];
        glyphIndexes[slot] = new short[256];

        for (int i = 0; i < 256; i++) {
            glyphIndexes[slot][i] = -1;
        }

        int count = glyphChars[slot].length;
        while (--count >= 0) {
            glyphAdvances[slot][glyphChars[slot][count]] = (byte) glyphSets[slot].getFrameWidth(count);
            glyphIndexes[slot][glyphChars[slot][count]] = (short) count;
        }

        // A negative colour means glyphs are drawn with no background fill.
        fontColors[slot] = -1;
        fontNames[slot] = baseName;
    }

    /**
     * Clearing the name frees the slot for the next loadFont.
     */
    public static final void unloadFont(String name) {
        for (int i = 0; i < MAX_FONTS; i++) {
            if (fontNames[i] != null && fontNames[i].equals(name)) {
                glyphSets[i].release();
                glyphSets[i] = null;
                glyphChars[i] = null;
                glyphAdvances[i] = null;
                glyphIndexes[i] = null;
                fontNames[i] = null;
                return;
            }
        }
    }

    public static final void selectFont(String name) {
        for (int i = 0; i < MAX_FONTS; i++) {
            if (fontNames[i] != null && fontNames[i].equals(name)) {
                currentFont = i;
                return;
            }
        }
    }

    public static final void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipRight = x + width;
        clipBottom = y + height;
        clipSet = true;
    }

    public static final void resetClip() {
        setClip(0, 0, Screen.width, Screen.height);
    }

    public static final void drawString(Graphics g, int x, int y, int alignFlags, int textId) {
        drawText(g, x, y, alignFlags, getString(textId));
    }

    /**
     * By the code, flag 2 centres the text block on y and flag 32 puts its bottom at y; flag 1
     * centres each line on x and flag 8 ends it at x. Returns at once for empty text or an empty
     * font slot.
     */
    public static final void drawText(Graphics g, int x, int y, int alignFlags, String text) {
        if (text == null || text.length() == 0 || fontNames[currentFont] == null) {
            return;
        }
        if (!clipSet) {
            resetClip();
        }

        textChars = text.toCharArray();
        textLength = textChars.length;
        lineHeight = getFontHeight();

        int startY = y;
        int gap = lineGaps[currentFont];

        if ((alignFlags & 2) == 2 || (alignFlags & 32) == 32) {
            // Counts one line per separator, plus one for a last character that is not a
            // separator. Example: "AB~CD" with line height 10, gap 2 and flag 2 gives 2 lines, so
            // startY moves up 2 * 12 / 2 = 12.
            int lineCount = 0;
            for (int i = 0; i < textLength; i++) {
                if (textChars[i] == '~' || textChars[i] == '^') {
                    lineCount++;
                } else if (i == textLength - 1) {
                    lineCount++;
                }
            }
            if ((alignFlags & 2) == 2) {
                startY -= lineCount * (lineHeight + gap) / 2;
            } else {
                startY -= lineCount * (lineHeight + gap);
            }
        }

        if (fontColors[currentFont] >= 0) {
            g.setColor(fontColors[currentFont]);
        }

        g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);

        int cursor = 0;
        boolean done = false;
        boolean center = (alignFlags & 1) == 1 || (alignFlags & 8) == 8;
        int gap2 = charSpacing[currentFont];

        // Line by line, each scan stops at a separator or the last character; lines are drawn only
        // if they reach below the clip top, and drawing stops below the clip bottom.
        while (startY <= clipBottom) {
            int segmentLength = 0;
            int segmentWidth = 0;
            while (true) {
                char c = textChars[cursor + segmentLength];
                if (cursor + segmentLength == textLength - 1) {
                    done = true;
                }
                if (c == '~' || c == '^') {
                    break;
                }
                if (center) {
                    segmentWidth += glyphAdvances[currentFont][c] + gap2;
                }
                segmentLength++;
                if (done) {
                    break;
                }
            }

            if (segmentLength > 0 && startY + lineHeight >= clipY) {
                int lineX = x;
                // Removes the spacing after the line's last glyph, so centring and right alignment
                // use the visible width.
                segmentWidth -= gap2;
                if ((alignFlags & 1) == 1) {
                    lineX -= segmentWidth / 2;
                } else if ((alignFlags & 8) == 8) {
                    lineX -= segmentWidth;
                }
                drawGlyphs(g, lineX, startY, cursor, segmentLength);
            }

            // The extra 1 skips the separator.
            cursor += segmentLength + 1;
            startY += lineHeight + gap;
            if (done) {
                break;
            }
        }

        // Leaves the Graphics clip at full screen, not at this class's clip box.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    /**
     * Glyphs left of clipX are skipped but still advance the pen; the first glyph that would cross
     * clipRight ends the line. The background fill uses the colour drawText set on g.
     */
    private static final void drawGlyphs(Graphics g, int startX, int startY, int start, int length) {
        SpriteSheet sheet = glyphSets[currentFont];
        int gap = charSpacing[currentFont];
        int color = fontColors[currentFont];
        int height = getFontHeight();

        for (int i = start; i < start + length; i++) {
            char c = textChars[i];
            byte advance = glyphAdvances[currentFont][c];

            if (startX >= clipX) {
                if (startX + advance > clipRight) {
                    return;
                }
                short index;
                if ((index = glyphIndexes[currentFont][c]) >= 0) {
                    if (color >= 0) {
                        g.fillRect(startX, startY, advance, height);
                    }
                    sheet.drawFrame(g, index, startX, startY, 0, 0);
                }
            }
            startX += advance + gap;
        }
    }

    /**
     * Uses the same line count as drawText, times the line height plus the gap.
     */
    public static final int measureHeight(String text) {
        int lineCount = 0;
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char c;
            if ((c = text.charAt(i)) == '~' || c == '^') {
                lineCount++;
            } else if (i == length - 1) {
                lineCount++;
            }
        }
        return lineCount * (getFontHeight() + lineGaps[currentFont]);
    }

    public static final int getFontHeight() {
        return glyphSets[currentFont].getFrameHeight(0);
    }

    /**
     * Adds up glyph widths; once a line is wider than maxWidth, the last space becomes '^' and the
     * scan restarts just after it. Example: 6-pixel glyphs, no spacing and maxWidth 30 on "ab
     * cdef" overflow at 'e', so the text becomes "ab^cdef". A word with no space before it stays
     * unbroken.
     */
    public static final String wrapText(String text, int maxWidth) {
        char[] chars = text.toCharArray();
        int lastSpace = -1;
        int width = 0;
        int gap = charSpacing[currentFont];

        for (int i = 0; i < chars.length; i++) {
            char c;
            if ((c = chars[i]) == '~' || c == '^') {
                width = 0;
                lastSpace = -1;
            } else if (c == ' ') {
                lastSpace = i;
            }

            width += glyphAdvances[currentFont][c] + gap;

            if (width > maxWidth && lastSpace != -1) {
                chars[lastSpace] = '^';
                i = lastSpace;
                lastSpace = -1;
                width = 0;
            }
        }
        return new String(chars);
    }
}

/*
 * Checks the helper classes directly while the Help screen is open: text wrapping and height,
 * sprite decoding and transforms from byte streams built here, the shared pixel buffer's limits,
 * timer slots, record index mapping and rank strings. Private tables are read through Phone.get,
 * so each expected value comes from the same data the code uses. Tests that change shared state
 * (timers, records, counters) restore it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Unit rules of the text, sprite, timer, record store and rank helpers, run while the game shows
// the Help screen: it draws text in one font only (a PNG font, so not through SpriteSheet's shared
// pixel buffer) and creates no timers, so the game's event thread does not disturb these calls.
public class PartsTest {
    /**
     * 24-bit RGB values, as read back from an image once the alpha byte is masked off.
     */
    private static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff;

    @Before
    public void openHelp() {
        Phone.open(2);
        Phone.await(3);
    }

    @After
    public void backToMenu() {
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::atMenu);
    }

    // ---- TextRenderer ----

    // The advance wrapText counts for one character of the current font: glyph advance + spacing.
    private static int w(char c) {
        int font = (Integer) Phone.get(TextRenderer.class, "currentFont");
        byte[] advances = ((byte[][]) Phone.get(TextRenderer.class, "glyphAdvances"))[font];
        // The font index is read on every call, so widths follow whichever font the Help screen
        // left current.
        return advances[c] + ((int[]) Phone.get(TextRenderer.class, "charSpacing"))[font];
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceBeforeTheLimit() {
        assertTrue("font has glyphs for A-D", w('A') > 0 && w('D') > 0);
        // The widths are summed from the font's own tables, so these cases hold for any font with
        // glyphs for A-D.
        int abCd = w('A') + w('B') + w(' ') + w('C') + w('D');
        // The whole text fits exactly: a width equal to the limit does not break.
        assertEquals("AB CD", TextRenderer.wrapText("AB CD", abCd));
        // One pixel less and the space becomes the break.
        assertEquals("AB^CD", TextRenderer.wrapText("AB CD", abCd - 1));
        // Of two spaces before the overflow, the last one breaks.
        int aBC = w('A') + w(' ') + w('B') + w(' ') + w('C');
        // The limit fits "A B C" exactly, so the text overflows at D and the later of the two
        // spaces breaks.
        assertEquals("A B^CD", TextRenderer.wrapText("A B CD", aBC));
        // A single word wider than the limit stays whole.
        assertEquals("ABCD", TextRenderer.wrapText("ABCD", w('A')));
        // '~' starts a new line: its width restarts, so "C D" after it fits the limit...
        int tildeCD = w('~') + w('C') + w(' ') + w('D');
        // The limit includes '~' itself, so the marker's width counts toward the new line.
        assertEquals("AB~C D", TextRenderer.wrapText("AB~C D", tildeCD));
        // ...and the space before it no longer counts, so the word after it, too wide for the
        // limit, is not broken at that space.
        int aBTilde = w('A') + w(' ') + w('B') + w('~');
        assertTrue("ABCD after '~' is wider than the limit", w('C') + w('D') > w(' '));
        assertEquals("A B~ABCD", TextRenderer.wrapText("A B~ABCD", aBTilde));
    }

    @Test
    public void measureHeightGivesLinesTimesHeightPlusGap() {
        int font = (Integer) Phone.get(TextRenderer.class, "currentFont");
        int gap = ((int[]) Phone.get(TextRenderer.class, "lineGaps"))[font];
        // A line's height is the font height plus that font's gap, so n lines measure n times
        // that.
        int line = TextRenderer.getFontHeight() + gap;
        assertTrue("font has a line gap", gap > 0);
        assertEquals(0, TextRenderer.measureHeight(""));
        assertEquals(line, TextRenderer.measureHeight("AB"));
        // '~' and '^' both break; a trailing break is the last line's end, not another line.
        assertEquals(3 * line, TextRenderer.measureHeight("A~B^C"));
        assertEquals(line, TextRenderer.measureHeight("AB~"));
    }

    // ---- SpriteSheet ----

    // Draws the frame onto a black image of the frame's size and returns its RGB pixels, row by row.
    private static int[] draw(SpriteSheet sheet, int frame, int transform, int width, int height) {
        // The black fill makes any pixel the sheet leaves undrawn read back as 0.
        Image target = Image.createImage(width, height);
        Graphics g = target.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        sheet.drawFrame(g, frame, 0, 0, Graphics.TOP | Graphics.LEFT, transform);
        int[] rgb = new int[width * height];
        target.getRGB(rgb, 0, width, 0, 0, width, height);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing with the RGB
        // constants.
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    // A sheet of the format with the given palette, frame sizes (w, h pairs) and frame data, read
    // one byte a call, as a resource stream may hand it out.
    private static DataInputStream sheet(int format, byte[] palette, int[] sizes, byte[]... frames)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header layout: a format byte, the frame count as a short, the palette if any, each
        // frame's width and height as shorts, then the pixel data.
        out.writeByte(format);
        out.writeShort(frames.length);
        if (palette != null) {
            out.write(palette);
        }
        for (int size : sizes) {
            out.writeShort(size);
        }
        for (byte[] frame : frames) {
            out.write(frame);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                // With each read capped at one byte, the sheets decode correctly only if loading
                // keeps reading after short reads.
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    public void sheetsDecodeRawAnd4BitAnd2BitFrames() throws Exception {
        // Format 01: one RGB332 byte a pixel; frame 1 follows frame 0's four bytes.
        SpriteSheet raw = new SpriteSheet(sheet(1, null, new int[] {2, 2, 4, 1},
            new byte[] {(byte) 0xE0, 0x1C, 0x03, (byte) 0xFF},
            new byte[] {0x03, (byte) 0xFF, (byte) 0xE0, 0x1C}));
        try {
            assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, draw(raw, 0, 0, 2, 2));
            assertArrayEquals(new int[] {BLUE, WHITE, RED, GREEN}, draw(raw, 1, 0, 4, 1));
        } finally {
            raw.release();
        }

        // Format 02: 16 palette bytes, two pixels a byte, the first in the high nibble.
        byte[] palette16 = new byte[16];
        palette16[0] = (byte) 0xFF;
        palette16[1] = (byte) 0xE0;
        palette16[2] = 0x1C;
        palette16[3] = 0x03;
        // Palette entries 0-3 hold the format-01 colour bytes; 0x12 and 0x30 give indexes 1, 2, 3,
        // 0, which is red, green, blue, white.
        SpriteSheet indexed4 = new SpriteSheet(sheet(2, palette16, new int[] {4, 1, 2, 2},
            new byte[] {0x12, 0x30}, new byte[] {0x03, 0x21}));
        try {
            assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, draw(indexed4, 0, 0, 4, 1));
            assertArrayEquals(new int[] {WHITE, BLUE, GREEN, RED}, draw(indexed4, 1, 0, 2, 2));
        } finally {
            indexed4.release();
        }

        // Format 03: 4 palette bytes, four pixels a byte, the first in bits 7-6.
        byte[] palette4 = {(byte) 0xFF, (byte) 0xE0, 0x1C, 0x03};
        // 0x6C is 01 10 11 00, giving indexes 1, 2, 3, 0; 0xC6 is 11 00 01 10, giving indexes 3,
        // 0, 1, 2, the order asserted for frame 1.
        SpriteSheet indexed2 = new SpriteSheet(sheet(3, palette4, new int[] {4, 1, 2, 2},
            new byte[] {0x6C}, new byte[] {(byte) 0xC6}));
        try {
            assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, draw(indexed2, 0, 0, 4, 1));
            assertArrayEquals(new int[] {BLUE, WHITE, RED, GREEN}, draw(indexed2, 1, 0, 2, 2));
            // Transform 1 mirrors the frame left to right, so indexes 1, 2, 3, 0 become 0, 3, 2,
            // 1.
            assertArrayEquals("transform 1 flips", new int[] {WHITE, BLUE, GREEN, RED}, draw(indexed2, 0, 1, 4, 1));
        } finally {
            indexed2.release();
        }
    }

    @Test
    public void transformsPickTheirFrameGroup() throws Exception {
        // Transforms 4 and 8 enabled: three groups of one frame each, red, green and blue.
        byte[] palette4 = {(byte) 0xFF, (byte) 0xE0, 0x1C, 0x03};
        // 0x55, 0xAA and 0xFF repeat index 1, 2 and 3 in every 2-bit field, so each frame is a
        // single colour.
        SpriteSheet sheet = new SpriteSheet(sheet(3, palette4, new int[] {4, 1, 4, 1, 4, 1},
            new byte[] {0x55}, new byte[] {(byte) 0xAA}, new byte[] {(byte) 0xFF}), 4 | 8);
        try {
            assertArrayEquals(new int[] {RED, RED, RED, RED}, draw(sheet, 0, 0, 4, 1));
            // Transform 4 draws frame 0 of the second group, and transform 8 draws frame 0 of the
            // third.
            assertArrayEquals(new int[] {GREEN, GREEN, GREEN, GREEN}, draw(sheet, 0, 4, 4, 1));
            assertArrayEquals(new int[] {BLUE, BLUE, BLUE, BLUE}, draw(sheet, 0, 8, 4, 1));
        } finally {
            sheet.release();
        }
    }

    @Test
    public void theSharedBufferFitsEachUnpackedFrameAndFreesItsSlots() throws Exception {
        byte[] palette4 = {(byte) 0xFF, (byte) 0xE0, 0x1C, 0x03};
        // Larger than any sheet of the game's, and 10005 pixels unpack into 10008 bytes.
        SpriteSheet big = new SpriteSheet(sheet(3, palette4, new int[] {5, 2001}, new byte[2502]));
        try {
            assertEquals(WHITE, draw(big, 0, 0, 5, 2001)[10004]);
        } finally {
            big.release();
        }
        // More sheets than the 128 size slots, one after another.
        for (int i = 0; i < 129; i++) {
            // Each sheet is released at once, so 129 loads pass only if release frees its size
            // slot for reuse.
            new SpriteSheet(sheet(3, palette4, new int[] {1, 1}, new byte[1])).release();
        }
    }

    // ---- GameUtil timers ----

    @Test
    public void timersHandOutEachFreeSlotThenMinusOneAndWait() {
        // The snapshot records which slots were already taken, with -1 marking a free one, so the
        // number of slots handed out can be checked against it.
        long[] before = ((long[]) Phone.get(GameUtil.class, "timers")).clone();
        List<Integer> taken = new ArrayList<>();
        try {
            for (int timer; (timer = GameUtil.createTimer()) != -1; taken.add(timer)) {
                assertEquals("slot " + timer + " was free", -1, before[timer]);
                assertTrue("slot " + timer + " handed out twice", !taken.contains(timer));
            }
            assertEquals("every free slot, then -1", Arrays.stream(before).filter(t -> t == -1).count(), taken.size());
            assertTrue("the test needs a free slot", !taken.isEmpty());
            int timer = taken.get(0);
            GameUtil.freeTimer(timer);
            assertEquals("the freed slot is handed out again", timer, GameUtil.createTimer());
            assertEquals(-1, GameUtil.createTimer());

            long start = System.currentTimeMillis();
            GameUtil.startTimer(timer);
            // waitUntil with 40 returns no sooner than 40 ms after startTimer.
            GameUtil.waitUntil(timer, 40);
            assertTrue(System.currentTimeMillis() - start >= 40);
        } finally {
            // Frees every slot taken, including the one freed and taken again, so the game's own
            // timers are left as they were.
            for (int timer : taken) {
                GameUtil.freeTimer(timer);
            }
        }
    }

    // ---- RecordStoreManager ----

    @Test
    public void recordIndexZeroIsRecordIdOne() throws Exception {
        byte[] original = RecordStoreManager.readRecord(0);
        int count = RecordStoreManager.getRecordCount();
        try {
            byte[] data = "4242".getBytes();
            // The stored value must differ from 4242, or the write could not be told from the old
            // data.
            assertNotEquals("4242", new String(original));
            RecordStoreManager.setRecord(0, data);
            int nextId;
            // MicroEmulator hands back the game's own store and keeps no open count, so closing
            // this handle would close the game's: it is left open.
            RecordStore store = RecordStore.openRecordStore("data11", false);
            // Index 0 of RecordStoreManager reads and writes record id 1 of the store named
            // data11.
            assertArrayEquals(data, store.getRecord(1));
            nextId = store.getNextRecordID();
            assertArrayEquals(data, RecordStoreManager.readRecord(0));
            assertEquals(count, RecordStoreManager.getRecordCount());
            // Index nextId - 1 maps to id nextId, which was never added.
            try {
                RecordStoreManager.setRecord(nextId - 1, data);
                fail("setRecord on a record never added");
            } catch (InvalidRecordIDException expected) {
            }
        } finally {
            // The original bytes are written back whether or not the assertions pass.
            RecordStoreManager.setRecord(0, original);
        }
    }

    // ---- CombatScreen.getRankText ----

    @Test
    public void rankDependsOnSpawnsPerHit() {
        // getRankText reads these static counters, so they are saved here and restored afterwards.
        int spawns = CombatScreen.spawnCount, hits = CombatScreen.hitCount;
        try {
            // {spawns, hits, string id}
            int[][] cases = {
                {0, 0, 19}, {5, 5, 19}, {3, 0, 18},
                {3, 2, 15}, {5, 2, 16}, {7, 2, 17}, {9, 2, 18}, {11, 2, 18},
            };
            // With two hits, 1.5, 2.5 and 3.5 spawns per hit give strings 15, 16 and 17, and 4.5
            // or more gives 18. String 18 also covers spawns with no hits, and 19 covers both no
            // spawns and as many spawns as hits.
            for (int[] c : cases) {
                CombatScreen.spawnCount = c[0];
                CombatScreen.hitCount = c[1];
                assertEquals(c[0] + " spawns, " + c[1] + " hits",
                    TextRenderer.getString(c[2]), CombatScreen.getRankText());
            }
        } finally {
            CombatScreen.spawnCount = spawns;
            CombatScreen.hitCount = hits;
        }
    }
}

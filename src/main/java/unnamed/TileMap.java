/*
 * Keeps a rolling grid of tile columns. update shifts it left by speed, moves the leftmost column
 * array to the right end and refills it, and advances distance, section and the wall flags that
 * fillColumn reads. follow clamps the view, isBlocked maps a pixel to a tile, and draw paints the
 * visible rows. The static offsets and counters are reset by each new map.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// The cave: columns of tiles scrolling left, half as tall again as the screen. A new column is
// made on the right as one leaves on the left.
public final class TileMap {
    // Columns a section lasts; the cave reaches its last section, 8, in a run.
    private static final int SECTION_LENGTH = 30;

    public static int tileWidth = 10;
    public static int tileHeight = 10;
    public static int offsetX;
    public static int offsetY;
    public static boolean showStats;
    public static int distance;

    // tiles[col][row]: -1 is empty, else a frame of the tile sheet.
    public int[][] tiles;
    public int cols;
    public int rows;
    public int speed;
    public int tick;
    public int section;
    // The current section's walls: a floor, a ceiling. The opening stretch has neither.
    public boolean hasFloor;
    public boolean hasCeiling;
    public int viewY;

    private int viewX;
    private int screenWidth;
    private int screenHeight;
    private int floor = 1;
    private int ceiling = 1;
    private SpriteSheet tileSheet;
    private CombatScreen combat;

    public TileMap(int width, int height, CombatScreen combat) throws Exception {
        this.combat = combat;
        screenWidth = width;
        screenHeight = height;
        // Two extra columns cover the partial tiles at the edges while scrolling; a 176-pixel
        // width gives 17 + 2 = 19 columns.
        cols = width / tileWidth + 2;
        // A 208-pixel height gives 312 / 10 = 31 rows.
        rows = height * 3 / 2 / tileHeight;
        tiles = new int[cols][rows];
        for (int col = 0; col < cols; col++) {
            // At construction the section is 0 and both wall flags are false, so every starting
            // column is empty.
            fillColumn(col);
        }
        offsetX = 0;
        offsetY = 0;
        showStats = false;
        distance = 0;
        tileSheet = new SpriteSheet("cueva.mbi");
    }

    // distance counts the columns passed.
    public final void update() {
        tick++;
        offsetX -= speed;
        // A loop rather than an if, so a speed above tileWidth still shifts once for each tile
        // passed.
        while (offsetX <= -tileWidth) {
            offsetX += tileWidth;
            int[] first = tiles[0];
            for (int col = 1; col < cols; col++) {
                tiles[col - 1] = tiles[col];
            }
            tiles[cols - 1] = first;
            distance++;
            section = Math.min(distance / SECTION_LENGTH, 8);
            // Section 0 has no walls, section 1 a floor only, section 2 a ceiling only, and
            // section 3 onward both.
            hasFloor = section == 1 || section > 2;
            hasCeiling = section > 1;
            // The column is filled after the flags change, so it already uses the new section.
            fillColumn(cols - 1);
        }
        if (combat.hero.state == 3) {
            showStats = true;
        }
    }

    // Floor and ceiling drift by a row at most, so a way through always stays open.
    private void fillColumn(int col) {
        // Wall depth is capped at 2 rows in sections 0-2, 3 in sections 3-5 and 4 in sections 6-8,
        // and it never goes below 1.
        int most = 2 + section / 3;
        floor = Math.max(1, Math.min(most, floor + GameUtil.randomRange(-1, 1)));
        ceiling = Math.max(1, Math.min(most, ceiling + GameUtil.randomRange(-1, 1)));
        for (int row = 0; row < rows; row++) {
            tiles[col][row] = (hasCeiling && row < ceiling) || (hasFloor && row >= rows - floor) ? 0 : -1;
        }
    }

    // Puts the view's top left at (x, y), kept inside the cave.
    public final void follow(int x, int y) {
        // For a 176-wide screen with 19 columns, the highest viewX is 18 × 10 − 176 = 4.
        viewX = Math.max(0, Math.min(x, (cols - 1) * tileWidth - screenWidth));
        viewY = Math.max(offsetY, Math.min(y, offsetY + rows * tileHeight - screenHeight));
    }

    public final int viewX() {
        return viewX;
    }

    public final boolean isBlocked(int x, int y) {
        // Positions outside the grid count as free; with offsetX at -4, x = 25 falls in column 29
        // / 10 = 2.
        int col = (x - offsetX) / tileWidth;
        int row = (y - offsetY) / tileHeight;
        return col >= 0 && col < cols && row >= 0 && row < rows && tiles[col][row] != -1;
    }

    public final void draw(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int firstRow = (viewY - offsetY) / tileHeight;
        int lastRow = Math.min(rows - 1, firstRow + screenHeight / tileHeight);
        for (int col = 0; col < cols; col++) {
            for (int row = firstRow; row <= lastRow; row++) {
                if (tiles[col][row] != -1) {
                    tileSheet.drawFrame(g, tiles[col][row], col * tileWidth + offsetX - viewX,
                        row * tileHeight + offsetY - viewY, Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
    }

    public final void dispose() {
        tileSheet.release();
        tileSheet = null;
    }
}

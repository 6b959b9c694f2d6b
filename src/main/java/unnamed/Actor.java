/*
 * Holds a position in cave coordinates with a sprite sheet and frame index. paint subtracts
 * CombatScreen's view offset to get screen coordinates, and release drops the sheet.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// What the hero and the enemies share: a place in the cave and a frame of their sprite sheet.
public class Actor {
    public int x;
    public int y;
    public SpriteSheet sprites;
    public int frame;

    // The frame stands with its foot at (x, y), less the view.
    public void paint(Graphics g) {
        sprites.drawFrame(g, frame, x - CombatScreen.viewX, y - CombatScreen.viewY, Graphics.BOTTOM | Graphics.HCENTER, 0);
    }

    public void release() {
        // Calling release again does nothing, because the sheet is nulled the first time.
        if (sprites != null) {
            sprites.release();
            sprites = null;
        }
    }
}

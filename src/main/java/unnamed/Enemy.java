/*
 * Once spawned into a free tile with a kind that also picks its frame, an enemy moves left by the
 * cave's speed on each update. It deactivates once past the left edge or a few updates after being
 * caught, and inactive enemies are not painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// A creature to catch; it stays put in the cave, so it drifts left as the cave scrolls.
public final class Enemy extends WarriorView {
    public static final int kindCount = 3;

    public boolean active;
    public boolean hit;
    public int kind;
    private int shown;

    public Enemy(CombatScreen g) {
        super(g);
        try {
            sprites = new SpriteSheet("enemigos.mbi");
        } catch (Exception e) {
            System.out.println("error load enemy " + e);
        }
    }

    // (x, y) is the top left of a free tile: the enemy stands in the middle of it.
    public final void spawn(int x, int y, int kind) {
        // The foot point becomes the tile's bottom middle: with 10-pixel tiles, a tile at (40, 90)
        // gives (45, 100).
        this.x = x + TileMap.tileWidth / 2;
        this.y = y + TileMap.tileHeight;
        this.kind = kind;
        frame = kind;
        active = true;
        hit = false;
        shown = 4;
    }

    // A caught enemy stays in sight for a few frames.
    public final void update() {
        if (active) {
            x -= game.scroller.speed;
            // Once hit, shown counts down from 4 through 3, 2, 1 and 0 to -1, so a caught enemy is
            // removed on the fifth update.
            if (x < -sprites.getWidth() || (hit && --shown < 0)) {
                active = false;
            }
        }
    }

    public void paint(Graphics g) {
        if (active) {
            super.paint(g);
        }
    }
}

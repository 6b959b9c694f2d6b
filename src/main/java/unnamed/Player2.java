/*
 * Moves the hero vertically with a speed clamped to -6..6: rise subtracts two a frame and fall
 * adds one. The statics mirror the speed, boost and foot position for CombatScreen. A wall hit
 * with no gems switches to state 3, after which the hero falls and the run ends by itself.
 */
package unnamed;

// The hero: a fixed x in the view, rising while a key is held and falling otherwise.
public final class Player2 extends WarriorView {
    public static int heroSpeed;
    public static boolean boosted;
    // The hero's foot in the cave, as CombatScreen tests it against the walls and the view.
    public static int footX;
    public static int footY;

    // 0 in flight, 3 down: no control, and the run ends once that is played out.
    public int state;
    private int boostTimer;
    private int downTimer;

    public Player2(CombatScreen g) {
        super(g);
    }

    public final void init() {
        try {
            sprites = new SpriteSheet("heroe.mbi");
        } catch (Exception e) {
            System.out.println("error init hero " + e);
        }
        x = Screen.width / 3;
        y = game.scroller.rows * TileMap.tileHeight / 2;
        state = 0;
        heroSpeed = 0;
        boosted = false;
        boostTimer = 0;
        footX = x;
        footY = y;
    }

    public final void rise() {
        if (state != 3) {
            heroSpeed = Math.max(heroSpeed - 2, -6);
        }
    }

    public final void fall() {
        heroSpeed = Math.min(heroSpeed + 1, 6);
    }

    public final void move() {
        if (state == 3) {
            fall();
            // The run's end is requested once, 25 moves after jump; later moves count below zero
            // without requesting it again.
            if (--downTimer == 0) {
                game.exitRequested = true;
            }
        }
        y += heroSpeed;
        frame = (frame + 1) % sprites.getFrameCount();
        if (boostTimer > 0 && --boostTimer == 0) {
            boosted = false;
        }
        footX = x;
        footY = y;
    }

    public final boolean hits(Enemy e) {
        // The sprites overlap when the horizontal centres are closer than half the summed widths
        // and the vertical spans overlap strictly. The hero spans from y minus its height to y,
        // and the enemy likewise.
        return Math.abs(x - e.x) < (sprites.getWidth() + e.sprites.getWidth()) / 2
            && y - sprites.getHeight() < e.y && e.y - e.sprites.getHeight() < y;
    }

    // A combo: the boost, for a while.
    public final void boost() {
        boosted = true;
        boostTimer = 40;
    }

    // A wall hit with no gems: a last hop, then the fall.
    public final void jump() {
        state = 3;
        // A speed of -6 lifts the hero, then fall adds 1 each frame, so it peaks after six frames;
        // rise is ignored in this state.
        heroSpeed = -6;
        downTimer = 25;
    }
}

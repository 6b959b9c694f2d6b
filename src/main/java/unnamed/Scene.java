/*
 * Base canvas for each full-screen scene. runScene makes a scene current and runs its blocking
 * loop on the calling thread, then restores the previous scene, so nested scenes stack. Key events
 * are turned into identifiers before the subclass sees them, and painting is gated by
 * paintEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Base of the game's full-screen scenes: each runs its own loop and hears keys by identifier.
public abstract class Scene extends Canvas {
    // The scene whose loop is running; runScene hands the display back to the one before it.
    static Scene current;

    public boolean paintEnabled;

    public Scene() {
        setFullScreenMode(true);
    }

    public final void redraw() {
        repaint();
        // serviceRepaints blocks until the paint has run, so a loop that calls redraw finishes
        // drawing each frame before moving on.
        serviceRepaints();
    }

    public final void runScene() throws Exception {
        javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(AppControl.instance);
        Scene previous = current;
        current = this;
        display.setCurrent(this);
        try {
            runLoop();
        } finally {
            // Restored in finally, so an exception in the loop still gives the display back to the
            // outer scene; for the outermost scene, current becomes null.
            current = previous;
            if (previous != null) {
                display.setCurrent(previous);
            }
        }
    }

    public abstract void runLoop() throws Exception;

    public abstract void paint(Graphics g, boolean forceRedraw);

    // keyIdentifier: 0 up, 1 down, 2 left, 3 right, 8 fire, else the key code itself.
    public abstract void keyPressed(int keyCode, int keyIdentifier);

    public abstract void keyReleased(int keyCode, int keyIdentifier);

    protected void paint(Graphics g) {
        // Until a scene enables painting, system repaints draw nothing.
        if (paintEnabled) {
            paint(g, false);
        }
    }

    protected void keyPressed(int keyCode) {
        keyPressed(keyCode, identify(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyReleased(keyCode, identify(keyCode));
    }

    private int identify(int keyCode) {
        // Game actions are checked first, so a number key that the device maps to an action
        // arrives as that action's identifier.
        switch (getGameAction(keyCode)) {
            case UP: return 0;
            case DOWN: return 1;
            case LEFT: return 2;
            case RIGHT: return 3;
            case FIRE: return 8;
            default: return keyCode;
        }
    }
}

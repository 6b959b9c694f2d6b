/*
 * The MIDlet entry point. startApp records the canvas size and centre in Display, then starts a
 * thread that runs the menu canvas's scene loop. When that loop returns or throws, the MIDlet
 * destroys itself.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

// The MIDlet: runs the menu canvas on a thread of its own and ends when it returns.
public final class AppControl extends MIDlet implements Runnable {
    public static AppControl instance;
    private MainCanvas canvas;

    protected void startApp() {
        // startApp is called again after a pause, and an existing canvas means the game is already
        // running.
        if (canvas != null) {
            return;
        }
        instance = this;
        canvas = new MainCanvas();
        Display.width = canvas.getWidth();
        Display.height = canvas.getHeight();
        Display.centerX = Display.width / 2;
        Display.centerY = Display.height / 2;
        new Thread(this).start();
    }

    public void run() {
        try {
            canvas.runScene();
        } catch (Exception e) {
            System.out.println("Error run " + e);
        }
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

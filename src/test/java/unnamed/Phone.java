/*
 * Drives the game from test code: start launches or relaunches the MIDlet in a headless emulator,
 * menu and open bring it to a menu item, and the run helpers step through pause and question
 * screens. Every step waits on the game's own state, read from private fields by get, through
 * waitFor, which polls every 5 ms and fails after 30 seconds. Presses go straight to the current
 * scene's key callbacks on the caller's thread, so start must come first and each helper expects
 * the scene the previous one left.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs the game in MicroEmulator headless, in this JVM, and presses its keys as the phone would:
// through the current scene's key callbacks, with the key codes of device/siemens.xml.
final class Phone {
    /**
     * Values handed as they are to keyPressed; STAR is the character code of '*'.
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;
    static final int SOFT_LEFT = -1, STAR = 42;

    // Starts the MIDlet: the first time in a new headless emulator, later in the same one, so the
    // record store is kept as a phone keeps it. Returns when the splash shows.
    static void start() {
        // Kept so the wait below can tell the new AppControl instance from the previous run's.
        AppControl before = AppControl.instance;
        if (before == null) {
            // With the system class loader the game's classes are the test's own, so the test
            // reads the same static fields the game writes.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--device", "device/siemens.xml", "unnamed.AppControl"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Waiting for a new instance keeps a stale MainCanvas from the last run from ending the
        // wait early.
        waitFor(() -> AppControl.instance != before && Scene.current instanceof MainCanvas);
    }

    static boolean running() {
        // False before the first start and once the emulator's current MIDlet is no longer the
        // recorded instance.
        return AppControl.instance != null && MIDletBridge.getCurrentMIDlet() == AppControl.instance;
    }

    // A running game at its menu, armed and on item 0; started anew (sound off) if needed.
    static MainCanvas menu() {
        // A running game away from the menu is an error, not a reason to restart; only a game that
        // is not running is started.
        if (!running() || !atMenu()) {
            if (running()) {
                throw new IllegalStateException("not at the menu: " + Scene.current);
            }
            start();
            // The presses and modes that follow walk the first-run screens; LEFT moves the
            // question's shown answer, which answer then takes.
            waitFor(() -> (Integer) get(Scene.current, "menuState") == 101);
            press(SELECT);
            await(11);
            press(SELECT);
            await(6);
            press(LEFT);
            answer();
            waitFor(Phone::atMenu);
        }
        MainCanvas canvas = (MainCanvas) Scene.current;
        if (!(Boolean) get(canvas, "menuReady")) {
            press(DOWN);
            waitFor(() -> (Boolean) get(canvas, "menuReady"));
        }
        // Each press waits for the menu loop, so the cursor moves one item a pass until it reaches
        // 0.
        while ((Integer) get(canvas, "menuState") != 0) {
            press(UP);
        }
        return canvas;
    }

    static boolean atMenu() {
        return Scene.current instanceof MainCanvas && Scene.current.paintEnabled
            && (Integer) get(Scene.current, "menuState") != 101 && !MainCanvas.quitRequested;
    }

    // Moves the menu cursor to the item and opens it.
    static void open(int item) {
        MainCanvas canvas = menu();
        while ((Integer) get(canvas, "menuState") != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    // Takes the shown answer of a yes/no question, skipping the closing wait.
    static void answer() {
        int question = mode();
        // The question writes its answer on each 70 ms frame, so the shown one needs a frame.
        GameUtil.sleep(100);
        press(SELECT);
        press(SELECT);
        waitFor(() -> mode() != question);
    }

    // A press and release of one key; in the menu it waits for the menu loop to take it, which
    // takes one key a pass: a moving key when keyHandled is cleared, select when selectPressed is.
    static void press(int keyCode) {
        Scene scene = Scene.current;
        scene.keyPressed(keyCode);
        scene.keyReleased(keyCode);
        if (scene instanceof MainCanvas) {
            // Example: DOWN waits for keyHandled to clear, SELECT for selectPressed. Outside
            // MainCanvas a press returns at once.
            waitFor(() -> !(Boolean) get(scene, keyCode == SELECT ? "selectPressed" : "keyHandled"));
        }
    }

    // A new start of the MIDlet reaching its menu: the game's first run asks its first question.
    static MainCanvas restart() {
        if (running()) {
            // Item 5 ends the MIDlet; menu then finds nothing running and starts it again.
            open(5);
            waitFor(() -> !running());
        }
        return menu();
    }

    // Puts an enemy of that kind on the hero and waits for the catch; slot 1, since the game
    // spawns only into slot 0.
    static void catchEnemy(CombatScreen run, int kind) {
        long before = CombatScreen.score;
        putEnemyOnHero(run, kind);
        // The catch is seen only as a rise of the static score.
        waitFor(() -> CombatScreen.score > before);
    }

    static void putEnemyOnHero(CombatScreen run, int kind) {
        Player2 hero = run.hero;
        // Half a tile left of the hero and one tile above it.
        run.enemies[1].spawn(hero.x - TileMap.tileWidth / 2, hero.y - TileMap.tileHeight, kind);
    }

    // Ends the run by pause and "continue? no", then "play again? no" and the closing title.
    static void quitRun() {
        press(SOFT_LEFT);
        // Mode 13 shows the continue question that quitPausedRun answers.
        await(13);
        quitPausedRun();
    }

    // From "continue?": no, then "play again? no" and the closing title, back to the menu.
    static void quitPausedRun() {
        // RIGHT moves to "no"; answer takes it and the game goes on to mode 12.
        press(RIGHT);
        answer();
        await(12);
        press(RIGHT);
        answer();
        // Skips the closing title.
        press(SELECT);
        waitFor(Phone::atMenu);
    }

    // Waits for the GameScene to run in that mode; the short sleep lets its loop begin, since the
    // loop clears the keys taken before it.
    static void await(int mode) {
        waitFor(() -> mode() == mode);
        GameUtil.sleep(30);
    }

    static int mode() {
        // -1 for any other scene, so waits on a game mode keep polling.
        return Scene.current == MainCanvas.game ? (Integer) get(MainCanvas.game, "mode") : -1;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current scene " + Scene.current + ", mode " + mode());
            }
            GameUtil.sleep(5);
        }
    }

    // A private field of the object, or a private static one when the owner is a class.
    static Object get(Object owner, String name) {
        try {
            boolean statics = owner instanceof Class;
            // getDeclaredField looks only at the exact runtime class, not its superclasses, so the
            // field must be declared there.
            Field field = (statics ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(statics ? null : owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test.
            throw new AssertionError(e);
        }
    }
}

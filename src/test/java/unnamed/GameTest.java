/*
 * End-to-end tests that drive the running MIDlet with key presses and read private fields through
 * Phone.get to check each screen's state. The tests share one MIDlet, so each one ends at the menu
 * or restarts it. As the tests use them, menu items 0 to 5 open play, music, help, about, rankings
 * and exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// One test a job of the game, driven through its keys as the phone gives them.
public class GameTest {

    @Test
    public void startGoesFromSplashThroughCopyrightAndSoundQuestionToTheMenu() {
        // The splash appears only on a fresh start, so a running MIDlet is exited first.
        if (Phone.running()) {
            Phone.open(5);
            Phone.waitFor(() -> !Phone.running());
        }
        long started = System.currentTimeMillis();
        Phone.start();
        MainCanvas canvas = (MainCanvas) Scene.current;
        // Waiting for menuState 101 makes sure the splash is up before SELECT skips it.
        Phone.waitFor(() -> (Integer) Phone.get(canvas, "menuState") == 101);
        Phone.press(Phone.SELECT);
        Phone.await(11);
        assertTrue("select skips the 3.2 s splash", System.currentTimeMillis() - started < 2500);
        Phone.press(Phone.SELECT);
        Phone.await(6);
        GameScene question = MainCanvas.game;
        // The sound question starts on choice 49; LEFT moves to 50 and RIGHT back, and answering
        // with 50 selected turns music, sound and vibration off.
        assertEquals(49, Phone.get(question, "sel1"));
        Phone.press(Phone.LEFT);
        assertEquals(50, Phone.get(question, "sel1"));
        Phone.press(Phone.RIGHT);
        assertEquals(49, Phone.get(question, "sel1"));
        Phone.press(Phone.LEFT);
        Phone.answer();
        Phone.waitFor(Phone::atMenu);
        assertFalse(MainCanvas.musicOn);
        assertFalse((Boolean) Phone.get(GameUtil.class, "soundEnabled"));
        assertFalse((Boolean) Phone.get(GameUtil.class, "vibrationEnabled"));
        // menuReady starts false, so the first key is spent setting it.
        assertFalse((Boolean) Phone.get(canvas, "menuReady"));
        Phone.press(Phone.DOWN);
        assertTrue((Boolean) Phone.get(canvas, "menuReady"));
        assertEquals("the first key only arms the menu", 0, Phone.get(canvas, "menuState"));
    }

    @Test
    public void menuWrapsAroundAndSelectOpensTheItem() {
        MainCanvas canvas = Phone.menu();
        // There are six items: UP from item 0 wraps to 5, and DOWN from 5 wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.get(canvas, "menuState"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(canvas, "menuState"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get(canvas, "menuState"));
        Phone.open(4);
        Phone.await(5);
        Phone.answer();
        Phone.waitFor(Phone::atMenu);
    }

    @Test
    public void musicFlipsSoundAndVibration() {
        Phone.menu();
        boolean on = MainCanvas.musicOn;
        // Two toggles bring every flag back to its starting value, leaving the settings as they
        // were.
        for (int i = 0; i < 2; i++) {
            Phone.open(1);
            on = !on;
            assertEquals(on, MainCanvas.musicOn);
            assertEquals(on, Phone.get(GameUtil.class, "soundEnabled"));
            assertEquals(on, Phone.get(GameUtil.class, "vibrationEnabled"));
        }
    }

    @Test
    public void helpScrollsWithinItsTextAndSelectLeaves() {
        Phone.open(2);
        Phone.await(3);
        GameScene help = MainCanvas.game;
        int scrollMax = (Integer) Phone.get(help, "scrollMax");
        // The scroll limit is the height of help text 7 wrapped to the screen width less 18
        // pixels.
        assertEquals(TextRenderer.measureHeight(TextRenderer.wrapText(TextRenderer.getString(7), Display.width - 18)), scrollMax);
        help.keyPressed(Phone.DOWN);
        // The test waits until the game drops downHeld and then expects the scroll at its limit;
        // UP likewise ends at 0.
        Phone.waitFor(() -> !(Boolean) Phone.get(help, "downHeld"));
        assertEquals(scrollMax, Phone.get(help, "scroll"));
        help.keyReleased(Phone.DOWN);
        help.keyPressed(Phone.UP);
        Phone.waitFor(() -> !(Boolean) Phone.get(help, "upHeld"));
        assertEquals(0, Phone.get(help, "scroll"));
        help.keyReleased(Phone.UP);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::atMenu);
    }

    @Test
    public void aboutShowsTextTwentyOnlyAfterStarIsHeldLongEnough() {
        Phone.open(3);
        Phone.await(4);
        GameScene about = MainCanvas.game;
        assertEquals(8, Phone.get(about, "aboutString"));
        about.keyPressed(Phone.STAR);
        // Holding for 700 ms is too short: releasing resets the counter to 60, and the text stays
        // 8.
        GameUtil.sleep(700);
        about.keyReleased(Phone.STAR);
        assertEquals("releasing starts the count again", 60, Phone.get(about, "counter"));
        about.keyPressed(Phone.STAR);
        // Held without a break, the counter runs out and goes negative as text 20 appears.
        Phone.waitFor(() -> (Integer) Phone.get(about, "aboutString") == 20);
        assertTrue((Integer) Phone.get(about, "counter") < 0);
        about.keyReleased(Phone.STAR);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::atMenu);
    }

    @Test
    public void rankingsLeftSoftKeyResetsTheSavedBestScore() throws Exception {
        Phone.menu();
        MainCanvas.bestScore = 120;
        // The best score is stored as decimal text in record index 0.
        RecordStoreManager.setRecord(0, "120".getBytes());
        Phone.open(4);
        Phone.await(5);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(0, MainCanvas.bestScore);
        assertEquals("0", new String(RecordStoreManager.readRecord(0)));
        Phone.answer();
        Phone.waitFor(Phone::atMenu);
    }

    @Test
    public void playScoresCatchesEndsSavesTheBestAndAsksToPlayAgain() throws Exception {
        // A fresh start gives a first run, so steps 7 and 9 come before play.
        Phone.restart();
        MainCanvas.bestScore = 0;
        Phone.open(0);
        Phone.await(7);
        Phone.press(Phone.LEFT);
        Phone.answer();
        Phone.await(9);
        assertEquals(53, Phone.get(MainCanvas.game, "slot"));
        GameUtil.sleep(300);
        assertEquals("panel 53 waits for a key", 9, Phone.mode());
        Phone.press(Phone.SELECT);
        // SELECT dismisses panel 53, and slot 9 shows before the run appears.
        Phone.waitFor(() -> Phone.mode() == 9 && (Integer) Phone.get(MainCanvas.game, "slot") == 9);
        Phone.waitFor(() -> Scene.current instanceof CombatScreen);
        CombatScreen run = (CombatScreen) Scene.current;
        Phone.catchEnemy(run, 0);
        assertEquals(10, CombatScreen.score);

        Phone.press(Phone.SOFT_LEFT);
        Phone.await(13);
        // At 13, RIGHT then answer ends the run, and by 12 the 10 points have been saved as the
        // best score.
        Phone.press(Phone.RIGHT);
        Phone.answer();
        Phone.await(12);
        assertEquals(10, MainCanvas.bestScore);
        assertEquals("10", new String(RecordStoreManager.readRecord(0)));

        Phone.answer();
        // Answering at 12 starts another run, which is a new CombatScreen object.
        Phone.waitFor(() -> Scene.current instanceof CombatScreen && Scene.current != run);
        assertFalse(TileMap.showStats);
        // Left alone, the hero falls onto the cave floor with no gems: downed, the run ends with
        // the overlay on.
        Phone.await(12);
        assertTrue(TileMap.showStats);
        // At the end of this run, RIGHT and answer lead to mode 8, and SELECT then returns to the
        // menu.
        Phone.press(Phone.RIGHT);
        Phone.answer();
        assertEquals(8, Phone.mode());
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::atMenu);
    }

    @Test
    public void tipsShowOnTheFirstCatchAndTheFirstComboOnly() {
        Phone.restart();
        Phone.open(0);
        Phone.await(7);
        Phone.answer();
        Phone.await(9);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Scene.current instanceof CombatScreen);
        CombatScreen run = (CombatScreen) Scene.current;
        Phone.catchEnemy(run, 0);
        Phone.await(9);
        assertEquals(54, Phone.get(MainCanvas.game, "slot"));
        Phone.press(Phone.SELECT);
        // A tip panel takes the display from the run, and SELECT gives it back.
        Phone.waitFor(() -> Scene.current == run);
        // A second plain catch shows no tip; the third completes the combo and shows tip 55.
        Phone.catchEnemy(run, 0);
        assertEquals(run, Scene.current);
        Phone.catchEnemy(run, 0);
        Phone.await(9);
        assertEquals(55, Phone.get(MainCanvas.game, "slot"));
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Scene.current == run);
        // Three catches of kind 0 score 10 + 10 + 310 for the combo, 330 in all.
        assertEquals(330, CombatScreen.score);
        Phone.catchEnemy(run, 1);
        GameUtil.sleep(200);
        assertEquals("no second tip in a game", run, Scene.current);
        Phone.quitRun();
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone.open(5);
        Phone.waitFor(() -> !Phone.running());
        // runScene restores the previous scene, and the outermost scene has none, so current is
        // null once the MIDlet ends.
        assertNull(Scene.current);
    }

    @Test
    public void theBestScoreIsReadBackOnTheNextStart() throws Exception {
        Phone.menu();
        RecordStoreManager.setRecord(0, "370".getBytes());
        Phone.open(5);
        Phone.waitFor(() -> !Phone.running());
        // Clearing the in-memory score shows that the 370 comes from the record read on restart.
        MainCanvas.bestScore = 0;
        Phone.menu();
        assertEquals(370, MainCanvas.bestScore);
    }
}

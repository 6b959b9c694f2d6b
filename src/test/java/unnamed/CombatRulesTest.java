/*
 * Drives private CombatScreen steps by reflection on a run left paused, so each test sets slots,
 * tiles or positions, calls one step and checks the result. pauseARun reaches that run from the
 * menu and endTheRun quits it, so every test starts from a fresh run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The run's rules, one frame at a time: the run is paused at "continue?", where the game thread
// waits, and its own steps are called here.
public class CombatRulesTest {
    private CombatScreen run;

    @Before
    public void pauseARun() {
        Phone.menu();
        boolean first = MainCanvas.firstRun;
        Phone.open(0);
        // Only on a first run are steps 7 and 9 passed before the run appears.
        if (first) {
            Phone.await(7);
            Phone.answer();
            Phone.await(9);
            Phone.press(Phone.SELECT);
        }
        Phone.waitFor(() -> Scene.current instanceof CombatScreen);
        run = (CombatScreen) Scene.current;
        Phone.press(Phone.SOFT_LEFT);
        Phone.await(13);
        // No tip panels: they would run on this thread.
        MainCanvas.tipsOn = false;
    }

    @After
    public void endTheRun() {
        Phone.quitPausedRun();
    }

    @Test
    public void threeCatchesOfOneKindInARowMakeAComboButNotWhileBoosted() {
        long score = CombatScreen.score;
        for (int kind : new int[] {0, 1, 1}) {
            catchOne(kind);
        }
        // After catching kinds 0, 1 and 1, each plain catch has added 10, and the slots read
        // newest first.
        assertArrayEquals(new int[] {1, 1, 0}, slots());
        assertEquals(score + 30, CombatScreen.score);
        assertFalse(Player2.boosted);
        catchOne(1);
        // The fourth catch, a third 1 in a row, adds 310, which is 300 more than a plain catch.
        assertEquals(score + 340, CombatScreen.score);
        assertTrue(Player2.boosted);
        assertTrue((Boolean) Phone.get(run, "animating"));
        catchOne(2);
        // While boosted, a catch adds only the plain 10.
        assertEquals(score + 350, CombatScreen.score);
        assertArrayEquals("boosted catches feed no combo", new int[] {1, 1, 1}, slots());
    }

    @Test
    public void aWallHitCostsAllGemsOrDeepInTheCaveOneAndWithNoneDownsTheHero() {
        // Every tile is solid, so the hero's foot is in a wall wherever it stands.
        for (int[] column : run.scroller.tiles) {
            java.util.Arrays.fill(column, 0);
        }
        section(1);
        System.arraycopy(new int[] {0, 1, -1}, 0, slots(), 0, 3);
        hitWall();
        assertArrayEquals(new int[] {-1, -1, -1}, slots());
        assertTrue("a hit makes the hero immune for a while", run.invulnerableTimer > 0);

        section(8);
        System.arraycopy(new int[] {0, 1, -1}, 0, slots(), 0, 3);
        // From section 8, each hit takes one gem: {0, 1, -1} becomes {0, -1, -1}, then empty.
        hitWall();
        assertArrayEquals(new int[] {0, -1, -1}, slots());
        hitWall();
        assertArrayEquals(new int[] {-1, -1, -1}, slots());
        assertEquals(0, run.hero.state);
        // A hit with no gems left downs the hero.
        hitWall();
        assertEquals(3, run.hero.state);
    }

    @Test
    public void enemiesSpawnInAFreeTileOfTheRightmostColumnOnly() {
        TileMap cave = run.scroller;
        int col = cave.cols - 1;
        for (int row = 0; row < cave.rows; row++) {
            // Only row 9 of the rightmost column is free, so that tile is the only place an enemy
            // can spawn.
            cave.tiles[col][row] = row == 9 ? -1 : 0;
        }
        Enemy enemy = run.enemies[0];
        enemy.active = false;
        int spawns = CombatScreen.spawnCount;
        call("spawnEnemy");
        assertTrue(enemy.active);
        assertEquals(col, (enemy.x - TileMap.offsetX) / TileMap.tileWidth);
        // An enemy's y is its tile's bottom edge, which belongs to the next row, so 1 is taken off
        // before dividing.
        assertEquals(9, (enemy.y - 1 - TileMap.offsetY) / TileMap.tileHeight);
        assertTrue(enemy.kind >= 0 && enemy.kind < Enemy.kindCount);
        assertEquals(spawns + 1, CombatScreen.spawnCount);

        cave.tiles[col][9] = 0;
        enemy.active = false;
        call("spawnEnemy");
        assertFalse(enemy.active);
        assertEquals(spawns + 1, CombatScreen.spawnCount);

        cave.tiles[col][9] = -1;
        for (Enemy other : run.enemies) {
            other.active = true;
        }
        call("spawnEnemy");
        assertEquals("no free slot, no spawn", spawns + 1, CombatScreen.spawnCount);
        run.enemies[1].active = false;
        call("spawnEnemy");
        assertTrue("slot 0 busy, slot 1 takes it", run.enemies[1].active);
        assertEquals(spawns + 2, CombatScreen.spawnCount);
    }

    @Test
    public void theTrackedYMovesTowardTheHeroWhateverWayItMoves() {
        // Falling, but pushed back above the tracked y, as at the bottom of the view.
        run.hero.y = 60;
        run.trackedY = 90;
        Player2.heroSpeed = 6;
        run.trackHeroY();
        // The step is the size of the speed, 6, taken toward the hero: 90 − 6 = 84.
        assertEquals(84, run.trackedY);
    }

    private void catchOne(int kind) {
        Phone.putEnemyOnHero(run, kind);
        call("checkCollisions");
    }

    // Puts the cave in that section, whatever columns the next frame makes.
    private void section(int section) {
        // 30 matches TileMap's section length, so update computes this same section until 30 more
        // columns pass.
        TileMap.distance = section * 30;
        run.scroller.section = section;
        run.scroller.hasFloor = true;
        run.scroller.hasCeiling = true;
    }

    // One frame with the hero in mid-view and a wall under it.
    private void hitWall() {
        // Clearing invulnerableTimer lets every call count as a fresh hit; speed 0 keeps the hero
        // at y 60.
        run.invulnerableTimer = 0;
        run.hero.y = 60;
        run.trackedY = 60;
        Player2.heroSpeed = 0;
        run.pauseRequested = false;
        call("update");
    }

    private int[] slots() {
        return (int[]) Phone.get(run, "comboSlots");
    }

    private void call(String name) {
        try {
            // Private methods are reached by reflection. An exception thrown inside the step also
            // ends as an AssertionError, since InvocationTargetException is a
            // ReflectiveOperationException.
            Method method = CombatScreen.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(run);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

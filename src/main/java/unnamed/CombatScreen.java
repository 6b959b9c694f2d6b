/*
 * Runs one play session. The constructor builds the tile map, the hero and a pool of five enemies,
 * then calls runScene; runLoop repeats update and redraw every frame until finished is set, then
 * disposes everything, saves the best score and switches MainCanvas.game to later modes. Each
 * update scrolls the map, spawns enemies, turns hero contacts into score and a three-slot gem
 * combo, and handles wall hits. paint draws the map, hero and enemies, then drawHud draws gems and
 * scores on top. The static fields let other classes read the camera, score and counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Class representing the main gameplay or combat screen in the game
public final class CombatScreen extends Scene {

    /**
     * Static, so these take Screen's size once, when the class is first loaded.
     */
    public static int screenHeight = Screen.height;
    public static int screenWidth = Screen.width;
    
    /**
     * Half the screen, used by updateCamera to put the tracked point at the centre of the view.
     */
    private int halfHeight = screenHeight / 2;
    private int halfWidth = screenWidth / 2;
    
    /**
     * Camera origin in world pixels, copied from the scroller after each follow; drawHud subtracts
     * viewY to turn world y into screen y.
     */
    public static int viewX;
    public static int viewY;
    
    /**
     * Ends the do-while in runLoop; update sets it when exitRequested is true.
     */
    public static boolean finished;
    public TileMap scroller;
    public Player2 hero;
    
    // Enemy array configuration
    public Enemy[] enemies;
    /**
     * Loop bound for the per-frame enemy updates in update, while other loops use enemies.length;
     * the constructor makes both 5.
     */
    public int enemyCount;
    
    /**
     * 0 makes the next checkCollisions call hero.rise() and move to 1; at any other value the hero
     * falls instead.
     */
    private int phase;
    private boolean keyHeld;
    public int spawnDelay = 20;
    
    // Scoring and stats
    public static long score;
    /**
     * The last three caught enemy kinds, newest at index 0, with -1 meaning an empty slot.
     */
    private int[] comboSlots = { -1, -1, -1 };
    /**
     * Orbit angle in degrees for the gems around the hero; it steps 15 per frame while slot 0
     * holds a gem and wraps to 0 once past 360.
     */
    private int orbitAngle = 0;
    
    private SpriteSheet runaIcons;
    private SpriteSheet gemIcons;
    
    // Player tracking variables
    public int trackedX;
    public int trackedY;
    /**
     * Set when a combo completes; drawHud then steps animFrame through the runa frames and clears
     * the combo at the end.
     */
    private boolean animating;
    private int animFrame;
    
    /**
     * 0 means the hero can be hurt; after a wall hit it counts up to 30 and then drops back to 0,
     * and paint hides the hero on odd values so it blinks.
     */
    public int invulnerableTimer;
    /**
     * Counted across the session and compared by getRankText.
     */
    public static int spawnCount;
    public static int hitCount;
    
    public boolean exitRequested;
    public boolean pauseRequested;

    /**
     * paintEnabled stays false until every part has been built, so painting never sees a
     * half-built screen.
     */
    public CombatScreen() {
        paintEnabled = false;
        viewX = screenWidth;
        viewY = screenHeight;
        
        try {
            scroller = new TileMap(Screen.width, Screen.height, this);
        } catch (Exception e) { 
            System.out.println("Error combat constructor scroller " + e); 
        }
        // Frees memory left over from loading the tile map before the hero and enemies are
        // created.
        System.gc();
        
        hero = new Player2(this);
        hero.init();
        
        enemyCount = 5;
        enemies = new Enemy[enemyCount];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy(this);
        }
        
        loadIcons();
        updateCamera();
        phase = 0;
        keyHeld = false;
        score = 0;
        animFrame = 0;
        animating = false;
        exitRequested = false;
        trackedX = hero.x;
        trackedY = hero.y;
        invulnerableTimer = 0;
        // Painting is turned on again only after all state is reset, just before the scene starts.
        paintEnabled = true;
        
        try {
            // An exception from the scene is printed and the constructor still returns normally.
            runScene();
        } catch (Exception e) { 
            System.out.println("Error combat constructor " + e); 
        }
    }

    public final void runLoop() throws Exception {
        finished = false;
        paintEnabled = true;
        
        GameUtil.stopMusic();
        GameUtil.playMusic("moony.mid", true);
        
        // Each frame is bracketed by timer slot 0 with an 80 ms target, so one pass through the
        // loop takes at least about 80 ms.
        do {
            GameUtil.startTimer(0);
            update();
            // The frame that sets finished is not redrawn, since dispose follows at once.
            if (!finished) {
                redraw();
            }
            GameUtil.elapsedSince(0);
            GameUtil.waitUntil(0, 80L);
        } while (!finished);
        
        dispose();
        // The best value is saved as a decimal string into record id 1. This throws out of
        // runLoop if that record was never added.
        RecordStoreManager.setRecord(0, Long.toString(MainCanvas.bestScore).getBytes());
        
        // Modes 12 and then 8 run one after the other, and mode 8 runs only when playAgain is
        // false.
        paintEnabled = false;
        MainCanvas.game.setMode(12);
        MainCanvas.game.runScene();
        paintEnabled = true;
        
        if (!MainCanvas.playAgain) {
            paintEnabled = false;
            MainCanvas.game.setMode(8);
            MainCanvas.game.runScene();
            paintEnabled = true;
        }
    }

    public final void dispose() {
        scroller.dispose();
        scroller = null;
        hero.release();
        hero = null;
        
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].release();
        }
        System.gc();
    }

    /**
     * Example: trackedX 100, trackedY 200 on a 240 by 320 screen asks the map to follow (-20, 40);
     * the view is then read back from the scroller, which may give a different position.
     * trackHeroY runs after the view is set, so the camera lags the hero by one frame.
     */
    public final void updateCamera() {
        int scrollX = trackedX - halfWidth;
        int scrollY = trackedY - halfHeight;
        
        scroller.follow(scrollX, scrollY);
        viewX = scroller.viewX();
        viewY = scroller.viewY;
        trackHeroY();
    }

    public final void trackHeroY() {
        int diff;
        // Moves toward the hero's y by the hero's speed, only when the tracked y and the hero's y
        // differ by more than 5 pixels.
        if (Math.abs(diff = hero.y - trackedY) > 5) {
            // Math.abs makes the sign of heroSpeed irrelevant. Example: hero.y 120, trackedY 100
            // and heroSpeed -4 give diff 20, so trackedY becomes 104.
            trackedY += diff > 0 ? Math.abs(Player2.heroSpeed) : -Math.abs(Player2.heroSpeed);
        }
    }

    /**
     * The null checks let this run again without reloading a sheet; a failed load is printed and
     * leaves that field null.
     */
    public final void loadIcons() {
        try {
            if (runaIcons == null) {
                runaIcons = new SpriteSheet("runa.mbi");
            }
            if (gemIcons == null) {
                gemIcons = new SpriteSheet("gemasPeque.mbi");
            }
        } catch (Exception e) {
            System.out.println("error load loadInterface " + e);
        }
    }

    /**
     * Resolves the hero's vertical motion, then its contacts with enemies, then the combo, in that
     * order.
     */
    private void checkCollisions() {
        if (phase == 0) {
            hero.rise();
            phase++;
        } else if (hero.state != 3) {
            hero.fall();
        }
        
        // Holding a key sends the hero back to phase 0, so rise() runs again next frame unless
        // state is 3.
        if (hero.state != 3 && keyHeld) {
            phase = 0;
        }
        
        boolean enemyKilled = false;
        int hitEnemyKind = 0;
        
        for (int i = 0; i < enemies.length; i++) {
            // Setting hit makes each enemy count only once, however many frames it stays in
            // contact.
            if (enemies[i].active && !enemies[i].hit && hero.hits(enemies[i])) {
                enemies[i].hit = true;
                score += 10L;
                hitCount++;
                
                // While boosted, catches still score but don't feed the combo. If several enemies
                // are caught in one frame, only the last one's kind is recorded and the slots
                // shift once.
                if (!Player2.boosted) {
                    enemyKilled = true;
                    hitEnemyKind = enemies[i].kind;
                }
            }
        }
        
        if (enemyKilled) {
            // The info screen is shown once, since showCatchTip is cleared afterwards.
            if (MainCanvas.showCatchTip && MainCanvas.tipsOn) {
                try {
                    paintEnabled = false;
                    MainCanvas.game.init(9, 54, -1, false);
                    MainCanvas.game.runScene();
                    paintEnabled = true;
                    MainCanvas.showCatchTip = false;
                } catch (Exception e) {
                    System.out.println("error al crear screen " + e);
                }
            }
            
            // Shifts the slots toward the end, dropping the oldest. Example: {2, -1, -1} and a new
            // kind 2 give {2, 2, -1}; another 2 gives {2, 2, 2}.
            for (int i = comboSlots.length - 1; i > 0; i--) {
                comboSlots[i] = comboSlots[i - 1];
            }
            
            comboSlots[0] = hitEnemyKind;
            
            // A match needs all three slots equal and none of them -1.
            boolean matchingCombo = true;
            for (int i = 0; i < comboSlots.length - 1; i++) {
                if (comboSlots[i] != comboSlots[i + 1] || comboSlots[i] == -1) {
                    matchingCombo = false;
                }
            }
            
            if (matchingCombo) {
                if (MainCanvas.showComboTip && MainCanvas.tipsOn) {
                    try {
                        paintEnabled = false;
                        MainCanvas.game.init(9, 55, -1, false);
                        MainCanvas.game.runScene();
                        paintEnabled = true;
                        MainCanvas.showComboTip = false;
                    } catch (Exception e) {
                        System.out.println("error al crear infoScreen " + e);
                    }
                }
                
                // A combo adds 300 on top of the 10 per catch, starts the runa animation and
                // boosts the hero; drawHud clears the slots when the animation ends.
                score += 300L;
                animating = true;
                hero.boost();
            }
        }
    }

    /**
     * Picks a rank text from caught against spawned enemies. All caught, including 0 of 0, gives
     * string 19, and none caught gives 18; otherwise the integer ratio decides. Example: 10
     * spawned and 4 caught give 10 / 4 = 2, so string 16.
     */
    public static final String getRankText() {
        if (spawnCount == hitCount) {
            return TextRenderer.getString(19);
        }
        if (hitCount == 0) {
            return TextRenderer.getString(18);
        }
        
        switch (spawnCount / hitCount) {
            case 1: return TextRenderer.getString(15);
            case 2: return TextRenderer.getString(16);
            case 3: return TextRenderer.getString(17);
            case 4: return TextRenderer.getString(18);
            default: return TextRenderer.getString(18);
        }
    }

    /**
     * Looks only in the map's last column, starting at a random row and scanning downward for an
     * empty tile (-1), so rows above the starting row are never tried.
     */
    private void spawnEnemy() {
        boolean spawned = false;
        int col = scroller.cols - 1;
        
        for (int row = GameUtil.randomRange(0, 6); row < scroller.rows; row++) {
            if (scroller.tiles[col][row] == -1) {
                // The first free slot takes the enemy; with none free, nothing spawns or counts.
                for (int slot = 0; slot < enemies.length && !spawned; slot++) {
                    if (!enemies[slot].active) {
                        // Converts the tile's column and row to pixels with the map's tile size
                        // and offset.
                        enemies[slot].spawn(
                            col * TileMap.tileWidth + TileMap.offsetX,
                            row * TileMap.tileHeight + TileMap.offsetY,
                            GameUtil.randomRange(0, Enemy.kindCount - 1)
                        );
                        spawnCount++;
                        spawned = true;
                    }
                }
            }
            if (spawned) {
                return;
            }
        }
    }

    /**
     * Runs one frame of game logic; any exception is printed and the loop goes on to the next
     * frame.
     */
    private void update() {
        try {
            if (Player2.boosted) {
                // Boosted, the map scrolls twice as fast, 16 against 8.
                scroller.speed = 16;
            } else {
                scroller.speed = 8;
            }
            
            scroller.update();
            
            // One spawn attempt each time scroller.tick is a multiple of 40.
            if (scroller.tick % 40 == 0) {
                spawnEnemy();
            }
            
            // Collisions use the hero's position from before its move, and the camera follows the
            // position after it.
            checkCollisions();
            hero.move();
            updateCamera();
            
            // Screen boundary checks
            if (Player2.footY - scroller.viewY < 0) {
                hero.y += 20;
            } else if (Player2.footY - scroller.viewY > Screen.height) {
                hero.y -= 20;
            } else if (scroller.hasFloor || scroller.hasCeiling) {
                if (hero.state != 3) {
                    // Tests the foot point and a point 10 pixels above it, so thin obstacles are
                    // caught either way.
                    if (scroller.isBlocked(Player2.footX, Player2.footY) || scroller.isBlocked(Player2.footX, Player2.footY - 10)) {
                        // Only a hero that is not already invulnerable is hurt.
                        if (invulnerableTimer == 0) {
                            GameUtil.vibrate(2000);
                            // In cave section 8 a hit removes one gem, oldest slot first.
                            // Otherwise any gems are all lost. With no gems the hero jumps.
                            if (scroller.section == 8 || invulnerableTimer != 0) {
                                invulnerableTimer++;
                                if (comboSlots[2] != -1) {
                                    comboSlots[2] = -1;
                                } else if (comboSlots[1] != -1) {
                                    comboSlots[1] = -1;
                                } else if (comboSlots[0] != -1) {
                                    comboSlots[0] = -1;
                                } else {
                                    hero.jump();
                                }
                            } else if (comboSlots[0] != -1) {
                                for (int i = 0; i < comboSlots.length; i++) {
                                    comboSlots[i] = -1;
                                }
                                invulnerableTimer++;
                            } else {
                                hero.jump();
                            }
                        }
                    }
                }
            }
            
            // A hit sets the timer to 1 and this step makes it 2 in the same frame; it then climbs
            // by one per frame to 30, and the next frame resets it to 0. The jump path leaves it
            // at 0, so the hero can be hit again on the next frame.
            if (invulnerableTimer > 0 && invulnerableTimer < 30) {
                invulnerableTimer++;
            } else {
                invulnerableTimer = 0;
            }
            
            for (int i = 0; i < enemyCount; i++) {
                enemies[i].update();
            }
            
            if (exitRequested) {
                finished = true;
            }
            
            // The pause screen runs to completion inside this frame, and only then is the request
            // cleared.
            if (pauseRequested) {
                paintEnabled = false;
                MainCanvas.game.setMode(13);
                MainCanvas.game.runScene();
                paintEnabled = true;
                pauseRequested = false;
            }
        } catch (Exception e) {
            System.out.println("error update combat " + e);
        }
    }

    /**
     * The right shift takes away 16 fractional bits, so a table value of 65536 places the point
     * exactly radius pixels from center.
     */
    private int orbitX(int angle, int center, int radius) {
        return (radius * TrigTables.cos(angle) >> 16) + center;
    }

    private int orbitY(int angle, int center, int radius) {
        return (radius * TrigTables.sin(angle) >> 16) + center;
    }

    private void drawHud(Graphics graphics) {
        int iconOffsetX = 0;
        int iconOffsetY = 0;
        // Gems circle the hero at half its sprite width.
        int orbitRadius = hero.sprites.getWidth() / 2;
        
        int orbitX = 0;
        int orbitY = 0;
        
        if (orbitAngle > 360) {
            orbitAngle = 0;
        }
        
        orbitX = orbitX(orbitAngle, hero.x, orbitRadius);
        orbitY = orbitY(orbitAngle, hero.y, orbitRadius);
        
        if (comboSlots[0] != -1) {
            // Subtracting viewY converts world y to screen y, and half the sprite height
            // lifts the orbit centre onto the sprite.
            gemIcons.drawFrame(graphics, comboSlots[0], orbitX, orbitY - viewY - hero.sprites.getHeight() / 2, 20, 0);
            // The orbit turns only while slot 0 holds a gem.
            orbitAngle += 15;
        }
        
        // The other two gems trail the first by 120 degrees each
        int secondAngle;
        // Example: orbitAngle 300 gives a second angle of 420 - 360 = 60 and a third of 180.
        if ((secondAngle = orbitAngle + 120) > 360) {
            secondAngle -= 360;
        }
        
        orbitX = orbitX(secondAngle, hero.x, orbitRadius);
        orbitY = orbitY(secondAngle, hero.y, orbitRadius);
        
        if (comboSlots[1] != -1) {
            gemIcons.drawFrame(graphics, comboSlots[1], orbitX, orbitY - viewY - hero.sprites.getHeight() / 2, 20, 0);
        }
        
        int thirdAngle;
        if ((thirdAngle = secondAngle + 120) > 360) {
            thirdAngle -= 360;
        }
        
        orbitX = orbitX(thirdAngle, hero.x, orbitRadius);
        orbitY = orbitY(thirdAngle, hero.y, orbitRadius);
        
        if (comboSlots[2] != -1) {
            gemIcons.drawFrame(graphics, comboSlots[2], orbitX, orbitY - viewY - hero.sprites.getHeight() / 2, 20, 0);
        }
        
        // Bottom-left panel: the runa icon, with the three gems drawn around it in a small
        // triangle.
        runaIcons.drawFrame(graphics, animFrame, 8, Screen.height - 8, 3, 0);
        
        if (comboSlots[0] != -1) {
            gemIcons.drawFrame(graphics, comboSlots[0], 6, Screen.height - 16, 20, 0);
        }
        if (comboSlots[1] != -1) {
            gemIcons.drawFrame(graphics, comboSlots[1], 1, Screen.height - 8, 20, 0);
        }
        if (comboSlots[2] != -1) {
            gemIcons.drawFrame(graphics, comboSlots[2], 11, Screen.height - 8, 20, 0);
        }
        
        if (animating) {
            // One animation frame per paint; after the last frame all combo slots are emptied, so
            // the orbiting gems disappear.
            if (animFrame < runaIcons.getFrameCount() - 1) {
                animFrame++;
            } else {
                animFrame = 0;
                animating = false;
                comboSlots[0] = -1;
                comboSlots[1] = -1;
                comboSlots[2] = -1;
            }
        }
        
        // bestScore tracks the best score seen, and that value is what gets saved.
        if (score > MainCanvas.bestScore) {
            MainCanvas.bestScore = score;
        }
        
        // Current score at the top right, best score at the bottom right.
        TextRenderer.drawText(graphics, Screen.width - 10, 10, Graphics.RIGHT | Graphics.TOP, "" + score);
        TextRenderer.drawText(graphics, Screen.width - 10, Screen.height - 20, Graphics.RIGHT | Graphics.TOP, "" + MainCanvas.bestScore);
    }

    public final void paint(Graphics graphics, boolean forceRedraw) {
        try {
            scroller.draw(graphics);
            
            // Odd timer values skip the hero, making it blink while invulnerable; a boosted hero
            // is always drawn.
            if (invulnerableTimer == 0 || invulnerableTimer % 2 == 0 || Player2.boosted) {
                hero.paint(graphics);
            }
            
            for (int i = 0; i < enemies.length; i++) {
                enemies[i].paint(graphics);
            }
            
            drawHud(graphics);
            
            // With alignment 3, TextRenderer centres each stats line on the screen centre both
            // across and down.
            if (TileMap.showStats) {
                TextRenderer.drawText(graphics, Screen.centerX, Screen.centerY - 40, 3, TextRenderer.getString(12) + TileMap.distance);
                TextRenderer.drawText(graphics, Screen.centerX, Screen.centerY - 25, 3, TextRenderer.getString(13) + spawnCount);
                TextRenderer.drawText(graphics, Screen.centerX, Screen.centerY - 10, 3, TextRenderer.getString(14) + hitCount);
                TextRenderer.drawText(graphics, Screen.centerX, Screen.centerY + 5, 3, getRankText());
            }
        } catch (Exception e) {
            System.out.println("error paint combat " + e);
        }
    }

    /**
     * Any press sets keyHeld, which makes checkCollisions keep restarting the rise.
     */
    public final void keyPressed(int code, int action) {
        keyHeld = true;
        
        // Key codes -1 and -4 request a pause straight away.
        if (code == -1 || code == -4) {
            pauseRequested = true;
            return;
        }
        
        // The listed actions, including KEY_NUM0, do nothing; any other action also requests a
        // pause.
        switch (action) {
            case 0:
            case 2:
            case 5:
                break;
            case 4:
                break;
            case 6:
                break;
            case 1:
            case 3:
            case 7:
            case 8:
                break;
            case KEY_NUM0:
                break;
            default:
                pauseRequested = true;
                break;
        }
    }

    /**
     * Releasing any key ends the hold, so the hero starts falling again.
     */
    public final void keyReleased(int code, int key) {
        keyHeld = false;
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends Scene {
    
	public static GameScene game;
	public static long bestScore;
    private SpriteSheet titleImage; 
    
    private SpriteSheet menuImage;

    
    public static boolean quitRequested; 
    public static boolean musicOn;
    private boolean selectPressed;
    private int frameCount;
    private boolean keyHandled;
    private int menuState;
    private int selected;
    private int firstItem;
    private int lastItem;
	public static boolean tipsOn;
    public static boolean showCatchTip;
    public static boolean showComboTip;
    public static boolean firstRun;
    public static boolean playAgain;
    private boolean menuReady;

  private void loadResources() throws Exception {
		menuReady = false;
        quitRequested = false;
        selectPressed = false;
        keyHandled = false;
        
        firstItem = 0;
        // The menu holds items 0 to 5 inclusive, and keyPressed wraps the selection around inside
        // this range.
        lastItem = 5;
        // While menuState is 101, paint draws the splash, and keyPressed only reacts to the select
        // key, which ends the splash.
        menuState = 101;
		menuImage = new SpriteSheet("logo.mbi");
        titleImage = new SpriteSheet("alten8.mbi");
        
		int timerId = GameUtil.createTimer();
        frameCount = 0;
        GameUtil.startTimer(timerId);
        paintEnabled = false;

        // Redraws about every 8 ms for at most 400 frames. drawLogo switches from the second image
        // to the first after frame 200, and select ends the loop early.
        do {
            GameUtil.waitUntil(timerId, 8);
            paintEnabled = true;
			redraw();
            GameUtil.startTimer(timerId);
			frameCount++;
        } while (!quitRequested && frameCount < 400);
        paintEnabled = false;
        GameUtil.freeTimer(timerId);
		menuImage.release();
		menuImage = null;
		System.gc();
        
        menuState = 0;
        frameCount = 0;
        // Cleared because select during the splash set it; left true, runLoop's menu loop would
        // end after one pass.
        quitRequested = false;
        
        TextRenderer.loadFont("FontSmall");
        TextRenderer.loadFont("FontBig");
        TextRenderer.loadStrings("strings.str");
        TextRenderer.selectFont("FontSmall");
        game = new GameScene(); 
		loadMenu();
        
		RecordStoreManager.openStore();
		// An empty store gets one record holding "0". Later runs parse record 0 back with
		// Long.parseLong, matching what GameScene writes when the score is reset.
		if (RecordStoreManager.getRecordCount() == 0) {
			bestScore = 0;
			RecordStoreManager.addRecord("".getBytes());
			RecordStoreManager.setRecord(0, Long.toString(bestScore).getBytes());
		}
		else {
			byte data[] = RecordStoreManager.readRecord(0);
			bestScore = Long.parseLong(new String(data));
		}

		// The sound question's per-frame update writes musicOn from the player's choice, and the
		// next lines apply that value.
		game.setMode(11);
		game.runScene();
		game.setMode(6);
        game.runScene();     

		// One flag controls both music and vibration here, as it does in the Music menu item.
		GameUtil.setSoundEnabled(musicOn);
        GameUtil.setVibrationEnabled(musicOn);
        firstRun = true; 
        tipsOn = false;
    }

    private void loadMenu() throws Exception {
		try {
			titleImage = new SpriteSheet("portada.mbi");
			menuImage = new SpriteSheet("selector.mbi");
			GameUtil.cacheMusic("moony2.mid");
		} catch (Exception e) {System.out.println("Error load game "+e);}
    }

    private void unloadMenu() {
        titleImage.release();
        titleImage = null;
        menuImage.release();
        menuImage = null;
		System.gc();
    }

    private void shutdown() {
        TextRenderer.unloadFont("FontSmall");
        TextRenderer.unloadFont("FontBig");
		RecordStoreManager.closeStore();
		if (game != null) {
			game.release();
			game = null;
		}
        unloadMenu();
		System.gc();
        
    }

 	public final void runLoop() throws Exception {
		try {
			paintEnabled = false;
			loadResources();
			paintEnabled = true;
			GameUtil.playMusic("moony2.mid", true);
			do {
				// selected mirrors menuState each pass; drawMenu uses it to place the selector.
				selected = menuState;
				if (selectPressed) {
					selectPressed = false;
					switch (selected) {
						case 0: // Game
							// Repeats whole matches while playAgain is true; GameScene's
							// play-again question writes that flag.
							do {
								showCatchTip = true;
								showComboTip = true;
								// Only on the first match: the tips question, then text 53 with
								// timeout -1, which closes only on a key press.
								if (firstRun) {
									paintEnabled = false;
									game.setMode(7);
									game.runScene();
									game.init(9,53,-1,true);
									game.runScene();
									paintEnabled = true;
									firstRun = false;
								}
								// Text 9 with a 5-frame countdown: mode 9 counts 5 down to 0 and
								// stops on the sixth frame (about 420 ms at 70 ms per frame),
								// without the extra exit wait.
								game.init(9,9,5,true);
								game.runScene();
								paintEnabled = false;
								// Menu images and music are released before the CombatScreen
								// constructor runs. The instance is not kept, and loadMenu reloads
								// the menu afterwards.
								unloadMenu();
								GameUtil.stopMusic();
								new CombatScreen();     
								System.gc();
								loadMenu();
								menuState = 0;
								firstItem = 0;
								lastItem = 5;
								paintEnabled = true;
							} while (playAgain);
							GameUtil.stopMusic();
							if (musicOn)
								GameUtil.playMusic("moony2.mid", true);
							break;
						
						
						case 1: // Music
							// Toggling also switches vibration, and music restarts or stops to
							// match the new value.
							musicOn = !musicOn;
							GameUtil.setVibrationEnabled(musicOn);
							GameUtil.setSoundEnabled(musicOn);
							if (!musicOn)
								GameUtil.stopMusic();
							else
								GameUtil.playMusic("moony2.mid", true);
							break;
						case 2: // Help
							paintEnabled = false;
							game.setMode(3);
							game.runScene();
							paintEnabled = true;
							break;
						case 3:
							paintEnabled = false;
							game.setMode(4);
							game.runScene();
							paintEnabled = true;
							break;
						case 4: // Rankings
							paintEnabled = false;
							game.setMode(5);
							game.runScene();
							paintEnabled = true;
							break;
						case 5: // Exit
							quitRequested = true;
							break;
						case 6:
                        case 8:
                        	menuState = 0;
                        	firstItem = 0;
                        	lastItem = 5;
						break;
						
					}
				}
        		
	        	redraw();
	        	// Clearing keyHandled here lets keyPressed accept one navigation key per pass of
	        	// this loop.
	        	keyHandled = false;
        	
			} while (!quitRequested);
			paintEnabled = false;
        	shutdown();
		}catch (Exception exception) {
		}
    }

    public final void drawLogo(Graphics g) {
		if (frameCount > 200) {
			g.setColor(0x00ffffff);
			g.fillRect(0, 0, Display.width, Display.height);
			if (menuImage != null) {
				menuImage.drawFrame(g,0, Display.centerX, Display.centerY,3, 0);
			}
		} else {
			g.setColor(0x00000000);
			g.fillRect(0, 0, Display.width, Display.height);
			if (titleImage != null) {
				titleImage.drawFrame(g,0, Display.centerX, Display.centerY,3, 0);
			}
		}
	}
    public final void drawMenu(Graphics g) {
        g.setColor(0x00222255);
        g.fillRect(0, 0, Display.width, Display.height);
		titleImage.drawFrame(g,0,Display.centerX,20,3,0);
        titleImage.drawFrame(g,1,Display.centerX,Display.height-10,3,0);
	
		if(menuReady) {        
			// Centres the list vertically at 6 px per row; for items 0..5, that is 36 px, so
			// drawing starts at centerY-18.
			int y = Display.centerY - ( ((lastItem+1-firstItem)*6)/2);
			// During the menu, frameCount is reused as the selector's animation frame and wraps at
			// the sheet's frame count.
			frameCount++;
			if (frameCount == menuImage.getFrameCount())
				frameCount = 0;

			int x = Display.centerX - (titleImage.getWidth()/2);
			
			TextRenderer.selectFont("FontBig");
			for(int i=firstItem,j=0; i<lastItem+1; i++,j++) { 
				if (i == selected) {
					menuImage.drawFrame(g,frameCount,x-3,y+(j*6),6,0);
				}
				// Each item index doubles as its string id, except item 1, which shows string 1 or
				// 47 depending on musicOn.
				if (i != 1)
					TextRenderer.drawString(g,x+3,y+(j*6),6,i);
				else {
					if (musicOn)
						TextRenderer.drawString(g,x+3,y+(j*6),6,1);
					else
						TextRenderer.drawString(g,x+3,y+(j*6),6,47);
				}
			}
   			
			TextRenderer.selectFont("FontSmall");
		}
    }
    public final void paint(Graphics g, boolean forceRedraw) {
        if (menuState == 101)
            drawLogo(g);    
        else 
            drawMenu(g);
    }

    public final void keyPressed(int keyCode, int keyIdentifier) {
        // menuReady is false after the splash, so the first key only sets it in the last block.
        // That key reveals the list without moving or selecting.
        if (!keyHandled && !(menuState==101 || menuState==100) && menuReady) {
			menuReady = true;
			keyHandled = true;
            if(keyIdentifier==1) {
                menuState++;
                if (menuState > lastItem) {
                    menuState = firstItem;
                }
            }else if(keyIdentifier==0) {
                menuState--;
                if (menuState < firstItem) {
                    menuState = lastItem;
                }
            } else if(keyIdentifier==8) {
                selectPressed = true;  
            } else {
				// Unrecognised keys release keyHandled, so they don't block the next navigation
				// key in the same pass.
				keyHandled = false;
			}
        } else if (menuState == 101) {
            if(keyIdentifier==8) {
                quitRequested = true;
            }
        }
        
        
        if (!keyHandled && !(menuState==101 || menuState==100))
			menuReady = true;
    }

    public final void keyReleased(int keyCode, int keyIdentifier) {
        
    }
}

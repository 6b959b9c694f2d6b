package unnamed;

import javax.microedition.lcdui.Graphics;

// Generador de escena principal: maneja todos los estados del juego
public final class GameScene extends Scene {
    /**
     * Set by a second select press or by updateCountdown; either one skips the closing wait in
     * runLoop.
     */
    private volatile boolean stopped;   // condicion de salida del bucle principal
    private boolean exitRequested;      // solicitud de salida por tecla
    private boolean upHeld;          // estado del scroll hacia arriba
    private boolean downHeld;         // estado del scroll hacia abajo

    /**
     * Modes 3, 4, 5, 6, 7, 8, 11, 12 and 13 have entry methods in setMode. Mode 9 has none and is
     * started through init.
     */
    private int mode;                   // estado actual
    private int waitTimer;              // timer para pausas
    private int frameTimer;             // timer por fotograma
    private int scroll;                 // scroll vertical de texto
    private boolean fromMenu;

    private int slot;                   // indice de cadena a mostrar
    private int scrollMax;              // limite maximo de scroll
    private int sel1;                   // seleccion opcion de audio
    private int sel2;                   // seleccion opcion de ayuda
    private int sel3;                   // seleccion opciones
    private int sel4;
    private SpriteSheet image;         // imagen
    public boolean transparent;         // flag para redibujar fondo
    /**
     * Counted in frames by updateCountdown. -1 turns the countdown off, so only a key can end the
     * scene.
     */
    private int timeout;                // tiempo de espera, -1 para sin límite
	private int aboutString;
	private int slowDelay;
	private int counter;
    private boolean holdingStar;
	public GameScene() {
		// Holding the * key takes 61 frames to drive counter from 60 down to -1. At 70 ms per
		// frame that is at least 4.27 s.
		slowDelay = 60;
		counter = slowDelay;
	}

    // Bucle principal del juego
    // Mantiene el ciclo hasta que se solicite salida
    // Segun el estado, puede esperar antes de terminar
    public final void runLoop() throws Exception {
        waitTimer  = GameUtil.createTimer();
        frameTimer = GameUtil.createTimer();
        stopped      = false;
        // enterEnd and enterCopyright set exitRequested before the loop. Keeping it makes the
        // do-while run exactly one frame before the 3000 ms wait.
        if (mode != 11 && mode != 8) {
            exitRequested = false;
        }
        upHeld  = false;
        downHeld = false;

        do {
            paintEnabled = true;
            GameUtil.startTimer(frameTimer);
            updateByMode();  // Aplica logica segun estado
            redraw(); // Fuerza repintado
            // Sleeps only for what is left of 70 ms. A frame is never shorter than 70 ms, and a
            // slower frame is not made up.
            GameUtil.waitUntil(frameTimer, 70);  // Espera para mantener FPS
        } while (!stopped && !exitRequested);

        // En los demas estados, espera un tiempo definido antes de salir
        if (mode != 9 && mode != 3 && mode != 4) {
            int duration = 1000;  // tiempo por defecto
            if (mode == 11 || mode == 8) {
                duration = 3000;
            }
            GameUtil.startTimer(waitTimer);
            while (GameUtil.elapsedSince(waitTimer) < duration && !stopped) {
                // espera activa (no ideal)
            }
        }

        // Each run takes two of the ten GameUtil timer slots. Without release, later createTimer
        // calls run out and return -1.
        release();  // Libera timers e imagen
    }
    public final void release() {
        try {
            GameUtil.freeTimer(waitTimer);
            GameUtil.freeTimer(frameTimer);
            // Libera buffer de imagen si existe
            if (image != null){ 
                image.release();
                // Cleared so the next enterCopyright loads the sheet again.
                image = null;
            }
        } catch (Exception exception) {
            // Evita errores si hay problema con timers
        }
    }

    // Cambia el estado actual y delega a su inicializador correspondiente
    public final void setMode(int mode_) {
        mode = mode_;
        switch (mode) {
            case 3:  enterHelp();     break; // Inicializa estado 3
            case 4:  enterAbout();     break; // Inicializa estado 4
            case 5:  enterRankings();       break; // Inicializa estado 5
            case 6:  enterSoundQuestion();      break; // Inicializa estado 6
            case 7:  enterTipsQuestion();      break; // Inicializa estado 7
            case 8:  enterEnd();       break; // Inicializa estado 8
            case 11: enterCopyright();
			break;
			case 12:  enterPlayAgainQuestion(); break;
            case 13: enterContinueQuestion();   break;
        }
    }

    /**
     * Sets the mode without calling an entry method; this is how mode 9, the panel for string
     * slot_, starts. transparent_ true gives a black screen instead of the blue frame.
     */
    public final void init(int mode, int slot_, int timeoutValue, boolean transparent_) {
        this.mode = mode;
        timeout = timeoutValue;
        setSlot(slot_);
        transparent = transparent_;
        
    }
    public final void enterHelp() {
        mode = 3;
        scrollMax = TextRenderer.measureHeight(
                        TextRenderer.wrapText(
                            TextRenderer.getString(7),
                            Display.width-18));
        scroll = 0;
    }
	public final void enterAbout() {
        mode = 4;
		aboutString = 8;
        scrollMax = TextRenderer.measureHeight(
					TextRenderer.wrapText( 
						TextRenderer.getString(aboutString),
							Display.width-18));
        scroll = 0;
    }
	public final void enterRankings() {
        mode = 5; // Inicializa estado 5
    }
	public final void enterEnd() {
        mode = 8;  // Inicializa estado 8
		fromMenu = true;
		exitRequested = true;
    }
	public final void enterPlayAgainQuestion() {
        mode = 12;
		sel3 = 49;
		scrollMax = TextRenderer.measureHeight(
						TextRenderer.getString(57));
		scroll = 0;
    }
	public final void enterContinueQuestion() {
        mode = 13;
		sel4 = 49;
		scrollMax = TextRenderer.measureHeight(
						TextRenderer.getString(58));
		scroll = 0;
    }
    public final void setSlot(int slot_) {
        slot = slot_;
        scrollMax = TextRenderer.measureHeight(
                        TextRenderer.wrapText(
                            TextRenderer.getString(slot),
                            Display.width-4));
    }
	public final void enterSoundQuestion() {
        mode = 6; // Inicializa estado 6
		// 49 and 50 are string indices for the two choices. 49 counts as the "on" choice in the
		// update methods, and every entry resets the choice to 49.
		sel1 = 49;
		scrollMax = TextRenderer.measureHeight(
						TextRenderer.getString(sel1));
		scroll = 0;
    }
	public final void enterTipsQuestion() {
        mode = 7; // Inicializa estado 7
		sel2 = 49;
		scrollMax = TextRenderer.measureHeight(
						TextRenderer.getString(sel2));
		scroll = 0;
    }
	public final void enterCopyright() {
		try {
			// The sheet is kept until release, so repeated entries reuse it.
			if (image == null) {
				image = new SpriteSheet("copyright.mbi");
			}
		} catch (Exception e) {System.out.println("Error copy "+e);}
		// Set before runLoop starts, so this screen shows for one frame plus the 3000 ms wait.
		exitRequested = true;
		mode = 11;
		sel2 = 49;
		scrollMax = TextRenderer.measureHeight(
						TextRenderer.getString(sel2));
		scroll = 0;
    }
	//Ajusta scroll según comando arriba (sube) o abajo (baja)
    private void updateScroll() {
        if (upHeld) {
            scroll -= 3;
            if (scroll < 0) {
                scroll = 0;
                upHeld = false;
            }
        } else if (downHeld) {
            scroll += 3;
            if (scroll > scrollMax) {
                scroll = scrollMax;
                downHeld = false;
            }
        }
    }
    private void updateHelp() {
        updateScroll();
    }
	private void updateAbout() {
        // Counts only while the * key is held. keyReleased refills counter, so the hold must be
        // unbroken.
        if (holdingStar) counter--;
		// Once past zero this runs every frame and stays on string 20 until enterAbout sets
		// aboutString back to 8.
		if (counter < 0) {
			aboutString = 20;
			scrollMax = TextRenderer.measureHeight(
								TextRenderer.wrapText(
										TextRenderer.getString(aboutString), 
										Display.width-18));
        }
		updateScroll();
    }
    private void updateRankings() {
        updateScroll();
    }
	private void updateSoundQuestion() {
		updateScroll();
		// Written every frame, so while this mode runs the shown choice overrides any value set
		// elsewhere.
		if (sel1 == 49) {
			MainCanvas.musicOn = true;
		}
		else {
			MainCanvas.musicOn = false;
		}
	}
	private void updateTipsQuestion() {
		updateScroll();
		if (sel2 == 49) {
			MainCanvas.tipsOn = true;
		}
		else {
			MainCanvas.tipsOn = false;
		}
	}
	private void updatePlayAgainQuestion() {
		updateScroll();
		if (sel3 == 49) {
			MainCanvas.playAgain = true;
		}
		else {
			MainCanvas.playAgain = false;
		}
	}
	private void updateContinueQuestion() {
		updateScroll();
		if (sel4 == 49) {
			CombatScreen.finished = false;
		}
		else {
			CombatScreen.finished = true;
		}
	}
    private void updateWait() {
        updateScroll();
    }
    private void updateCountdown() {
        // A timeout of 5 counts down over five frames and stops on the sixth. init(9,9,5,true)
        // therefore lasts at least 420 ms.
        if (timeout != -1) {
            if (timeout > 0) {
                timeout--;
            } else {
                stopped = true;
            }
        }
        updateScroll();
    }
    private void updateByMode() {
        switch (mode) {
            case 3: updateHelp();      break;
            case 4: updateAbout();     break;
            case 5: updateRankings();      break;
			case 6: updateSoundQuestion();
			break;
			case 7: updateTipsQuestion();
			break;
            case 12: updatePlayAgainQuestion();
			break;
			case 13: updateContinueQuestion();   break;
            case 9: updateCountdown(); break;
            case 11: updateWait();     break;
        }
    }
    private void drawGauge(Graphics g) {
        g.setColor(0x00d66501);
        // Flechas de scroll superior
        if (scroll != 0) {
            g.drawLine(2, 20, 4, 10);
            g.drawLine(3, 20, 5, 10);  
            g.drawLine(4, 10, 6, 20);
            g.drawLine(5, 10, 7, 20);
        } else {
            g.fillRect(2, 12, 6, 10);
        }

        // Lineas laterales
        g.drawLine(2, 25, 2, Display.height-25);
        g.drawLine(7, 25, 7, Display.height-25);

        // Flechas de scroll inferior
        if (scroll != scrollMax) {
            g.drawLine(2, Display.height-20, 4, Display.height-10);
            g.drawLine(3, Display.height-20, 5, Display.height-10);  
            g.drawLine(4, Display.height-10, 6, Display.height-20);
            g.drawLine(5, Display.height-10, 7, Display.height-20);
        } else {
            g.fillRect(2, Display.height-21, 6, 10);
        }

        // Indicador de posicion
        g.fillRect(2, 25+(scroll*(Display.height-54)/scrollMax), 5,5);
    }
	private void drawHelp(Graphics g) {
    // Area de texto con clip
		TextRenderer.setClip(9, 3, Display.width-18, Display.height-6);
		TextRenderer.drawText(
			g, 
			Display.centerX, 
			3-scroll, 
			17, 
			TextRenderer.wrapText(TextRenderer.getString( 7),
				Display.width-18));

		TextRenderer.resetClip();

		// Indicador visual de scroll
		drawGauge(g);
	}
	private void drawAbout(Graphics g) {
    // Area de texto con clip
		TextRenderer.setClip(9, 3, Display.width-18, Display.height-6);
		TextRenderer.drawText(
			g, 
			Display.centerX, 
			(Display.centerY/3)-scroll, 
			17, 
			TextRenderer.wrapText(TextRenderer.getString(aboutString),
				Display.width-18));

		TextRenderer.resetClip();

		// Indicador visual de scroll
		drawGauge(g);
	}
	private void drawResults(Graphics g) {
		TextRenderer.drawText(
			g, 
			Display.centerX, 
			Display.centerY, 
			17, 
			TextRenderer.getString(10)
			+MainCanvas.bestScore);
		TextRenderer.drawText(
			g,
			10,
			Display.height,
			36, 
			TextRenderer.getString(11) );
	}
	private void drawScore(Graphics g) {
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY-5,
			17,
			57);
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY+5,
			17,
			sel3);
		if (CombatScreen.score < MainCanvas.bestScore) {
			TextRenderer.drawText(
				g, 
				Display.centerX, 
				Display.centerY-25, 
				17, 
				TextRenderer.getString(21)
				+CombatScreen.score);
		}
		else {
			TextRenderer.drawText(
				g, 
				Display.centerX, 
				Display.centerY-25, 
				17, 
				TextRenderer.getString(22));
		}
		TextRenderer.drawText(
				g, 
				Display.centerX, 
				Display.centerY-15, 
				17, 
				TextRenderer.getString(10)
				+MainCanvas.bestScore);
	}
	private void drawContinueQuestion(Graphics g) {
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY-10,
			17,
			58);
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY+10,
			17,
			sel4);
	}
	private void drawTitle(Graphics g) {
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY,
			17,
			56);
	}
	private void drawCopyright(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, Display.width, Display.height);
		image.draw(g,Display.centerX, Display.centerY,3, 0);
	}
    private void drawPanel(Graphics g) {
        if (!transparent) {
            // Fondo oscuro con borde azul
            g.setColor(0x000000ff);
            g.fillRect(2, 2, Display.width-4, Display.height-4);
            g.setColor(0x00222255);
            g.fillRect(4, 4, Display.width-8, Display.height-8);
        }

        // Area de texto con clip
        TextRenderer.setClip(4,4,Display.width-8,Display.height-8);

        TextRenderer.drawText(
            g, 
            Display.centerX,  
            Display.centerY, 
            3, 
            TextRenderer.wrapText(TextRenderer.getString(slot),Display.width-8));	

        TextRenderer.resetClip();
    }
	private void drawSoundQuestion(Graphics g) {
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY-10,
			17,
			51);
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY+10,
			17,
			sel1);
	}
	private void drawTipsQuestion(Graphics g) {
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY-10,
			17,
			52);
		TextRenderer.drawString(
			g,
			Display.centerX, 
			Display.centerY+10,
			17,
			sel2);
	}
    public final void paint(Graphics g, boolean forceRedraw) {
        // Mode 9 clears only when transparent. Otherwise drawPanel's own fill covers everything
        // but a 2-pixel border.
        if (mode != 9 || transparent) {
            g.setColor(0x00000000);
            g.fillRect(0, 0, Display.width, Display.height);

        }
        switch (mode) {
            case 3: drawHelp(g); break;
            case 4: drawAbout(g); break;
            case 5: drawResults(g); break;
			case 6: drawSoundQuestion(g); break;
			case 7: drawTipsQuestion(g); break;
			case 12: drawScore(g); break;
			case 13: drawContinueQuestion(g); break;
			case 8: drawTitle(g); break;
            case 9: drawPanel(g); break;
		case 11: drawCopyright(g); break;
        }
    }

    public final void keyPressed(int keyCode, int keyIdentifier) {
		// Tested first, so KEY_STAR never reaches the branches below, in any mode.
		if (keyIdentifier == KEY_STAR) {
			if (mode == 4)
				holdingStar = true;
		} else if (keyCode == -1 && mode == 5) {
			// Record 0 holds bestScore as a decimal string, because MainCanvas reads it back with
			// Long.parseLong.
			MainCanvas.bestScore = 0;
			try {
				RecordStoreManager.setRecord(0, Long.toString(MainCanvas.bestScore).getBytes());
			} catch (Exception e) {
				System.out.println("Error aux keypress "+e);
			}
		} else if (keyIdentifier == 8) {
            // The first press ends the frame loop. A second press during the closing wait sets
            // stopped to end the wait early.
            if (!exitRequested) {
                exitRequested = true;
            } else {
                stopped = true;
            }
        } else if (keyIdentifier == 0) 
                upHeld = true;
         else if (keyIdentifier == 1) 
                downHeld = true;
        else if (keyIdentifier == 2 || keyIdentifier == 3) {
			if (mode == 6) {
				if (sel1 == 49) {
					sel1 = 50;
				} else {
						sel1 = 49;
				}
			} else if (mode == 7) {
				if (sel2 == 49) {
					sel2 = 50;
				} else {
					sel2 = 49;
				}
			}
			else if (mode == 12) {
				if (sel3 == 49) {
					sel3 = 50;
				} else {
					sel3 = 49;
				}
			}
			else if (mode == 13) {
				if (sel4 == 49) {
					sel4 = 50;
				} else {
					sel4 = 49;
				}
			}
		} else {
			// No deja scroll pendiente si se presiona otra tecla
			upHeld = false;
			downHeld = false;
		}
    }

    public final void keyReleased(int keyCode, int keyIdentifier) {
        if (keyIdentifier == 0) 
                upHeld = false;
         else if (keyIdentifier == 1) 
                downHeld = false;
		// Any key release in mode 4 cancels the * hold and refills counter.
		if (mode == 4) {
			holdingStar = false;
			counter = slowDelay;
		}
    }
}

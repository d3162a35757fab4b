/*
 * Main menu canvas where the player picks one of seven games, six single games plus a mixed mode,
 * then Start, Ranking or advanced mode. A first confirm moves from the game list (stage 0) to the
 * button box (stage 1) and unlocks advanced mode when the game's best score in ScoreStore passes a
 * threshold. A second confirm shows that game's screen, at a higher starting level when advanced
 * was chosen, or shows the ranking screen. openScreen takes the screen being left: a paused one is
 * kept in previousScreen and resumed by the next Start, otherwise it is updated and dismissed. The
 * static fields advanceLevel, selectedIndex, inGame and gamePaused carry these choices across
 * screens.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Singleton reached only through getInstance, so the constructor's reset of advanceLevel happens
 * once, when the menu is first built.
 */
public final class MainMenuScreen extends Canvas implements Runnable {
    public static int advanceLevel = 0; // 0=normal, 1=advanced unlocked, 2=advanced chosen
    /**
     * Indices 0-6 hold the 25x19 game icons in menu order; index 7 holds the larger 33x27 cursor
     * frame.
     */
    public static Image[] thumbImages = new Image[8];
    /**
     * Screen handed to openScreen, kept while it may be resumed and cleared by resetState.
     */
    public Displayable previousScreen;
    public static Displayable instance;
    private int cursorIndex = 0; // game selection: 0-6
    private int subCursor = 0; // 0=start, 1=ranking, 2=advanced
    /**
     * selectedIndex and rankingGame both take cursorIndex on the first confirm; rankingGame is
     * also the ScoreStore slot of that game's best score.
     */
    public static int selectedIndex, rankingGame, mixedGame;
    public static boolean inGame;
    public static int[] skillLevels = new int[5];
    public static int[] expLevels = new int[5];
    /**
     * Best score of the selected game, capped at 999 by confirm.
     */
    public static int storedBest;
    private static int lineSpacing = 20; // help text line height
    /**
     * Icon column layout: icon i is drawn at y = menuY - 1 + rowHeight * i, e.g. 161 for game 6.
     */
    public static int menuX = 143, menuY = 6, rowHeight = 26;
    /**
     * Help box and button box geometry; buttonY is the top of the two-row button box.
     */
    public static int boxX = 7, boxY = 1, textY = 23, buttonY = 148;
    public static int boxWidth = 127, boxHeight = 19, boxHeight2 = 34;
    private static boolean gamePaused;
    private int stage = 0; // 0=game select, 1=start/ranking select
    /**
     * While set, paint leaves out the icon highlight, the arrow and the button labels.
     */
    private boolean transitioning;
    public Image thumbsImage;
    public int blinkFrame = 0;

    /**
     * Synchronized so concurrent first calls cannot build two menus.
     */
    public static synchronized Displayable getInstance() {
        if (instance == null) {
            instance = new MainMenuScreen();
        }
        return instance;
    }

    private MainMenuScreen() {
        advanceLevel = 0;
        this.setFullScreenMode(true);
        try {
            thumbsImage = Image.createImage("/images/ui/thumbs.png");
            // Each icon is a 25x19 cell taken at x 0, 25, 50 or 75 and y 0 or 19; the slot index,
            // not the sheet position, decides the menu row it shows in.
            thumbImages[0] = Image.createImage(thumbsImage, 50, 19, 25, 19, 0);
            thumbImages[1] = Image.createImage(thumbsImage, 25, 19, 25, 19, 0);
            thumbImages[2] = Image.createImage(thumbsImage, 25, 0, 25, 19, 0);
            thumbImages[3] = Image.createImage(thumbsImage, 0, 0, 25, 19, 0);
            thumbImages[4] = Image.createImage(thumbsImage, 50, 0, 25, 19, 0);
            thumbImages[5] = Image.createImage(thumbsImage, 75, 0, 25, 19, 0);
            thumbImages[6] = Image.createImage(thumbsImage, 0, 19, 25, 19, 0);
            thumbImages[7] = Image.createImage(thumbsImage, 75, 19, 33, 27, 0);
        } catch (Exception ex) {
        }
    }

    public final void showNotify() {
    }

    /**
     * Flips blinkFrame between 0 and 1 every 40 ms and never returns; nothing in this loop
     * repaints.
     */
    public final void run() {
        while (true) {
            this.blinkFrame ^= 1;
            try { Thread.sleep(40L); } catch (Exception ex) { }
        }
    }

    public final void paint(Graphics g) {
        int lineIndex = 0;
        g.setColor(188, 67, 149);
        // Fills a fixed 176x220 area whatever the canvas size.
        g.fillRect(0, 0, 176, 220);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        for (int i = 0; i < 7; i++) {
            // Anchor 20 is TOP|LEFT (16 + 4).
            g.drawImage(thumbImages[i], menuX - 1, menuY - 1 + rowHeight * i, 20);
        }
        // The cursor frame sits 4 pixels up and left of the selected icon, whose own top-left is 1
        // pixel inside menuX/menuY.
        g.drawImage(thumbImages[7], menuX - 5, menuY + rowHeight * cursorIndex - 5, 20);
        if (this.stage == 0 && !this.transitioning) {
            // Highlights the selected icon in stage 0 by clipping to a 35x34 window over it and
            // drawing the whole sheet 48 pixels higher, so sheet rows 48-81 show through; the clip
            // is then reset to the full canvas.
            g.setClip(menuX - 5, menuY + rowHeight * cursorIndex - 5, 35, 34);
            g.drawImage(this.thumbsImage, menuX - 5, menuY + rowHeight * cursorIndex - 5 - 48, 20);
            g.setClip(0, 0, this.getWidth(), this.getHeight());
        }
        g.setColor(255, 255, 255);
        String[] gameNames = {"悬胆", "明眸", "聚首", "皓齿", "美髯", "惊鸿", "混合模式"};
        // Anchor 17 is TOP|HCENTER, which centres the game name on x 72.
        g.drawString(gameNames[cursorIndex], 72, 4, 17); // current game name
        g.drawRect(boxX, boxY + 1, boxWidth + 1, boxHeight);
        g.drawRect(boxX, buttonY + 2, boxWidth, boxHeight2 + 3);
        StringBuffer lineBuffer = new StringBuffer();
        String helpText = DogForm.helpTexts[cursorIndex];
        // Greedy wrap: characters are added until the line passes 100 pixels, and the line is
        // drawn including the overflowing character, so a line can be slightly wider than 100.
        // Each drawn line moves down lineSpacing (20) pixels, and the remainder is drawn after the
        // loop.
        for (int i = 0; i < helpText.length(); i++) {
            lineBuffer.append(helpText.charAt(i));
            if (font.stringWidth(lineBuffer.toString()) > 100) {
                g.drawString(lineBuffer.toString(), boxX + 6, textY + lineIndex * lineSpacing + 3, 20);
                lineIndex++;
                lineBuffer.delete(0, lineBuffer.length());
            }
        }
        g.drawString(lineBuffer.toString(), boxX + 6, textY + lineIndex * lineSpacing + 3, 20);
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the soft-key labels to the bottom
        // corners.
        g.drawString("确定", 6, 206, 36);
        g.drawString("返回", 170, 206, 40);
        // In stage 0 the button labels are drawn grey because they cannot be chosen yet.
        if (stage == 0) {
            g.setColor(150, 150, 150);
        }
        if (!transitioning) {
            if (stage == 1) {
                if (subCursor != 2) {
                    // The arrow's y is buttonY + 8 for Start and 17 lower for Ranking; advanced
                    // (subCursor 2) puts it on the first row at x boxX + 65, beside 高级.
                    g.drawImage(QDogMIDlet.menuArrowImage, boxX + 3, buttonY + 5 + subCursor * 17 + 3, 20);
                } else {
                    g.drawImage(QDogMIDlet.menuArrowImage, boxX + 73 - 10 + 2, buttonY + 5 + 3, 20);
                }
            }
            // A paused game turns Start into resume and hides the advanced label.
            if (gamePaused) {
                g.drawString("返回游戏", boxX + 16, buttonY + 1 + 3, 20);
            } else {
                g.drawString("开始", boxX + 16, buttonY + 1 + 3, 20);
                if (advanceLevel != 0) {
                    g.drawString("高级", boxX + 78, buttonY + 1 + 3, 20);
                }
            }
            g.drawString("排行榜", boxX + 16, buttonY + 1 + 18 + 3, 20);
        }
    }

    /**
     * Raw key codes are checked first; only keys not handled there go on to their game action.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            default:
                break;
            case KEY_NUM0: // back key
            case -7: // right soft key
                // Backing out always drops advanced mode. From the button box it returns to the
                // game list and discards any paused game through resetState; from the game list it
                // leaves the menu and starts looping background music.
                advanceLevel = 0;
                System.out.println("exit advanced mode");
                if (this.stage == 1) {
                    this.transitioning = true;
                    this.repaint();
                    this.resetState();
                    this.stage = 0;
                    this.transitioning = false;
                    gamePaused = false;
                    this.repaint();
                    return;
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas.getInstance(12));
                QDogMIDlet.instance.playMidi("/music/back.mid", true);
                return;
            case -6: // left soft key
                this.confirm();
                return;
        }
        switch (this.getGameAction(keyCode)) {
            case LEFT:
            case RIGHT:
                // LEFT and RIGHT swap between Start and advanced only in stage 1 with advanced
                // offered and no paused game; on Ranking they do nothing.
                if (advanceLevel != 0 && this.stage != 0) {
                    if (!gamePaused) {
                        if (subCursor == 0) {
                            subCursor = 2;
                        } else if (subCursor == 2) {
                            subCursor = 0;
                        }
                        this.repaint();
                        return;
                    }
                    return;
                }
                return;
            case UP:
                if (this.stage == 0) {
                    // Adding 6 modulo 7 steps back with wrap-around, e.g. 0 becomes 6.
                    cursorIndex = (cursorIndex + 6) % 7;
                } else {
                    // subCursor alternates between 0 and 1; from advanced (2) it goes to Ranking,
                    // since (2 + 1) % 2 is 1.
                    subCursor = (subCursor + 1) % 2;
                }
                this.repaint();
                return;
            case DOWN:
                if (this.stage == 0) {
                    cursorIndex = (cursorIndex + 1) % 7;
                } else if (subCursor == 2) {
                    subCursor = 1;
                } else {
                    subCursor = (subCursor + 1) % 2;
                }
                this.repaint();
                return;
            case FIRE:
                this.confirm();
				break;
        }
    }

    /**
     * The first confirm selects the highlighted game; the second acts on the button under
     * subCursor.
     */
    private void confirm() {
        if (this.stage == 0) {
            this.stage = 1;
            subCursor = 0;
            try {
                // Music stops on entering the button box; the catch also covers player being null.
                if (QDogMIDlet.player.getState() == Player.STARTED) {
                    QDogMIDlet.player.close();
                }
            } catch (Exception ex1) {
            }
            selectedIndex = cursorIndex;
            rankingGame = selectedIndex;
            storedBest = ScoreStore.getScore(rankingGame);
            if (storedBest > 999) {
                storedBest = 999; // cap display at 999
            }
            // Advanced mode unlocks when the best score beats the game's threshold: more than 40
            // for games 1, 2, 3 and 5, more than 30 for games 4 and 6, never for game 0. For
            // example, a best of 41 in game 2 sets advanceLevel to 1; below the threshold
            // advanceLevel keeps its earlier value.
            switch (cursorIndex) {
                case 1:
                case 2:
                case 3:
                case 5:
                    if (storedBest <= 40) break;
                    advanceLevel = 1; // enable advanced mode
                    break;
                case 4:
                case 6:
                    if (storedBest <= 30) break;
                    advanceLevel = 1; // lower threshold for beard/mixed
                    break;
                default:
                    break;
            }
            gamePaused = false;
            this.repaint();
            // serviceRepaints makes the stage change reach the screen before the method returns.
            this.serviceRepaints();
            return;
        }
        // subCursor 2 starts the same game as Start, marked as advanced through advanceLevel 2.
        if (subCursor == 0 || subCursor == 2) {
            if (subCursor == 2) {
                System.out.println("join advanced mode");
                advanceLevel = 2;
            } else if (!gamePaused && advanceLevel == 2) {
                advanceLevel = 1; // 开始 plays the normal rules; 高级 stays offered
            }
            switch (selectedIndex) {
                case 0:
                    // A paused game is shown again as it is; only a fresh start can change its
                    // level.
                    if (gamePaused) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(NoseStopScreen.getInstance());
                    } else {
                        Displayable currentScreen = NoseStopScreen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(currentScreen);
                    }
                    break;
                case 1:
                    if (gamePaused) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(QDogGameScreen.getInstance());
                    } else {
                        Displayable currentScreen = QDogGameScreen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(currentScreen);
                        // An advanced start sets level 25 after the screen is made current.
                        if (subCursor == 2) {
                            ((QDogGameScreen)currentScreen).setLevel(25);
                        }
                    }
                    break;
                case 2:
                    if (gamePaused) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(LevelScreen.getInstance());
                    } else {
                        Displayable currentScreen = LevelScreen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(currentScreen);
                        if (subCursor == 2) {
                            ((LevelScreen)currentScreen).setLevel(25);
                        }
                    }
                    break;
                case 3:
                    if (gamePaused) {
                        TeethGameCanvas canvas = (TeethGameCanvas) TeethGameCanvas.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(canvas);
                    } else {
                        Displayable currentScreen = TeethGameCanvas.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(currentScreen);
                        if (subCursor == 2) {
                            ((TeethGameCanvas)currentScreen).setLevel(25);
                        }
                    }
                    break;
                case 4:
                    if (gamePaused) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(BeardCanvas.getInstance());
                    } else {
                        Displayable currentScreen = BeardCanvas.getInstance();
                        // The beard game's advanced start uses level 20, set before the screen is
                        // shown, unlike the other games.
                        if (subCursor == 2) {
                            ((BeardCanvas)currentScreen).setLevel(20);
                        }
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(currentScreen);
                    }
                    break;
                case 5:
                    if (gamePaused) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(PlayScreen.getInstance());
                    } else {
                        Displayable currentScreen = PlayScreen.getInstance();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(currentScreen);
                        if (subCursor == 2) {
                            ((PlayScreen)currentScreen).setLevel(25);
                        }
                    }
                    break;
                case 6:
                    // inGame marks a mixed-mode run until resetState clears it.
                    inGame = true;
                    if (gamePaused) {
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(SkillCanvas.currentScreen);
                    } else {
                        pickRandomScreen();
                    }
                    break;
            }
            // After a launch the button cursor goes back to Start.
            subCursor = 0;
        } else if (subCursor == 1) {
            // Ranking opens the ranking screen for rankingGame.
            Display.getDisplay(QDogMIDlet.instance).setCurrent(GameCanvas.getInstance(4));
        }
    }

    // Mixed mode (混合模式): pick a random game screen
    private static void pickRandomScreen() {
        Object screen = null;
        // currentScreen is cleared first; the chosen screen is then treated as a SkillCanvas and
        // its levelNumber reset to 0 after it is shown.
        SkillCanvas.currentScreen = null;
        // Math.abs(nextInt()) % 5 is normally 0-4; any other value, such as the remainder -3 when
        // nextInt returns Integer.MIN_VALUE, also falls to the default branch. Each branch starts
        // the chosen game at level 1, or at level 20 when advanced was chosen.
        int choice = Math.abs(new Random().nextInt()) % 5;
        switch (choice) {
            case 0:
                screen = QDogGameScreen.getInstance();
                if (advanceLevel != 2) {
                    ((QDogGameScreen)screen).setLevel(1);
                } else {
                    ((QDogGameScreen)screen).setLevel(20);
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent((Displayable) screen);
                break;
            case 1:
                screen = LevelScreen.getInstance();
                if (advanceLevel != 2) {
                    ((LevelScreen)screen).setLevel(1);
                } else {
                    ((LevelScreen)screen).setLevel(20);
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent((Displayable) screen);
                break;
            case 2:
                screen = TeethGameCanvas.getInstance();
                if (advanceLevel != 2) {
                    ((TeethGameCanvas)screen).setLevel(1);
                } else {
                    ((TeethGameCanvas)screen).setLevel(20);
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent((Displayable) screen);
                break;
            case 3:
                screen = BeardCanvas.getInstance();
                if (advanceLevel != 2) {
                    ((BeardCanvas)screen).setLevel(1);
                } else {
                    ((BeardCanvas)screen).setLevel(20);
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent((Displayable) screen);
                break;
            default:
                screen = PlayScreen.getInstance();
                if (advanceLevel != 2) {
                    ((PlayScreen)screen).setLevel(1);
                } else {
                    ((PlayScreen)screen).setLevel(20);
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent((Displayable) screen);
                break;
        }
        ((SkillCanvas)screen).levelNumber = 0;
    }

    /**
     * Records the screen being left and shows the menu. A paused screen is kept so the next Start
     * resumes it; a running or null screen goes through resetState.
     */
    public final void openScreen(Displayable screen) {
        this.previousScreen = screen;
        // Any non-null screen is cast to SkillCanvas for the paused check.
        boolean screenPaused = screen != null && ((SkillCanvas)screen).paused;
        if (screen != null && screenPaused) {
            gamePaused = true;
        } else if (screen != null && !screenPaused) {
            gamePaused = false;
            this.resetState();
        } else {
            gamePaused = false;
            this.resetState();
        }
        Display.getDisplay(QDogMIDlet.instance).setCurrent(this);
    }

    /**
     * Clears inGame and, when a screen is held, calls its update and then dismiss, in that order,
     * before dropping the reference.
     */
    private void resetState() {
        inGame = false;
        if (this.previousScreen != null) {
            ((SkillCanvas)this.previousScreen).update();
            ((SkillCanvas)this.previousScreen).dismiss();
            this.previousScreen = null;
        }
    }
}

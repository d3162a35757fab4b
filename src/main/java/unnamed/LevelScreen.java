/*
 * Runs a lane-pressing mini game on a 128×128 back buffer. It advances one level each time the
 * current Target scrolls past the right edge, and it ends when a Target reports finished. A thread
 * started in showNotify calls updateLogic and then drawFrame about every 80 ms, and paint copies
 * the back buffer under the level and time labels. phase drives both: 0 is play, 1 is a 1.5 s
 * interlude that credits skill gains, and 2 is the result screen, whose keys restart or leave.
 * releaseResources clears the shared instance and the static images, and leaving tells hideNotify
 * whether this screen started the display change itself.
 */
package unnamed;

import QDog.QDogMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen extends SkillCanvas implements Runnable {
    /**
     * Set just before this screen hands the display elsewhere, so the hideNotify that follows
     * clears it instead of reopening the menu.
     */
    private boolean leaving = false;
    /**
     * Both sizes are set to 128 in resume and are read by drawScene and by the level-clear test in
     * updateLogic.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Loaded once by loadImages in the constructor and set to null by releaseResources, so a
     * screen built after a release loads them again.
     */
    public static Image optionImage = null;
    public static Image headImage = null;
    public static Image mouseImage = null;
    public static Image beardImage = null;
    public static Image hairImage = null;
    public static Image orgenImage = null;
    public static Image stepImage = null;
    private Target target = null;
    /**
     * Start of the current timed wait; updateLogic compares it with the clock for the 1500 ms
     * pauses after a level clear and after a finished Target.
     */
    private long stateStartTime = 0L;
    private boolean running = false;
    /**
     * Written by the display callbacks and read by the game thread, so it is volatile.
     */
    private volatile boolean hidden = false;
    private byte phase = 0;
    public int level = 0;
    /**
     * Starts true, but the constructor's resume calls initLevel, which clears it; it becomes true
     * again once a Target reports finished.
     */
    private boolean gameOver = true;

    public LevelScreen() {
        try {
            loadImages();
            System.gc();
            this.resume();
        } catch (Exception ignored) {
        }

    }

    /**
     * Reuses the screen stored in currentScreen and builds a new one only after releaseResources
     * has set it to null.
     */
    public static synchronized Displayable getInstance() {
        if (currentScreen == null) {
            currentScreen = new LevelScreen();
        }

        return currentScreen;
    }

    /**
     * The game loop returns as soon as running is false (releaseResources, update or resume clear
     * it); while hidden it keeps looping without updating or drawing.
     */
    public final void run() {
        this.stateStartTime = System.currentTimeMillis();

        while(true) {
            while(true) {
                if (this.running) {
                    if (this.hidden) {
                        continue;
                    }

                    long frameStart = System.currentTimeMillis();

                    try {
                        this.updateLogic();
                        this.drawFrame();
                    } catch (Exception ignored) {
                    }

                    // The repaint area starts at y 0 so the labels in paint are redrawn along with
                    // the back buffer copied at (7, 22).
                    this.repaint(7, 0, 128, 150);
                    this.serviceRepaints();
                    int delay;
                    // Keeps a frame at about 80 ms: a frame that took 30 ms sleeps 50 ms, and one
                    // that took 80 ms or more starts the next frame at once.
                    if ((delay = 80 - (int)(System.currentTimeMillis() - frameStart)) <= 0) {
                        continue;
                    }

                    try {
                        Thread.sleep(delay);
                        continue;
                    } catch (Exception ignored) {
                        continue;
                    }
                }

                return;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        switch(this.phase) {
            case 0:
                if (keyCode == -6) {
                    this.stopTimer();
                    this.leaving = true; // so that hideNotify does not open the menu a second time
                    ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
                } else if (!this.gameOver && this.target != null && this.target.active && keyCode < KEY_NUM6 && keyCode > KEY_NUM0) {
                    // The strict bounds admit only KEY_NUM1 to KEY_NUM5, which map to lanes 0 to
                    // 4, and a press counts only while a live Target is active.
                    this.target.pressedLane = keyCode - KEY_NUM1;
                }
                break;
            case 1:
            default:
                break;
            case 2:
                // Result keys are ignored until transitionDone is set, so no key acts on the
                // result screen before its transition ends.
                if (this.transitionDone) {
                    if (keyCode == -7) {
                        this.leaving = true;
                        this.releaseResources();
                        ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
                    } else if (keyCode == -6) {
                        // initLevel sets level back to 1, so the advanced start must be applied
                        // after it: level 25 when played alone and level 20 in a mixed session.
                        this.initLevel();
                        if (MainMenuScreen.advanceLevel == 2) {
                            System.out.println("advanced level up,game2");
                            if (!MainMenuScreen.inGame) {
                                this.level = 25;
                            } else {
                                this.level = 20;
                            }
                        }

                        // A mixed restart reloads the stored experience for all five skills (keys
                        // 26 to 30) and clears every skill gain earned so far.
                        if (MainMenuScreen.inGame) {
                            System.out.println("clear exp");
                            MainMenuScreen.expLevels[0] = ScoreStore.getScore(26);
                            MainMenuScreen.expLevels[1] = ScoreStore.getScore(27);
                            MainMenuScreen.expLevels[2] = ScoreStore.getScore(28);
                            MainMenuScreen.expLevels[3] = ScoreStore.getScore(29);
                            MainMenuScreen.expLevels[4] = ScoreStore.getScore(30);
                            MainMenuScreen.skillLevels[0] = 0;
                            MainMenuScreen.skillLevels[1] = 0;
                            MainMenuScreen.skillLevels[2] = 0;
                            MainMenuScreen.skillLevels[3] = 0;
                            MainMenuScreen.skillLevels[4] = 0;
                        }

                        // Restarting the clock and returning to phase 0 lets the next updateLogic
                        // build the first Target of the new run.
                        this.stateStartTime = System.currentTimeMillis();
                        this.phase = 0;
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
        }

    }

    public final void paint(Graphics g) {
        try {
            drawBackground(g);
            if (this.phase == 2) {
                drawButtons(g);
            }

            g.setFont(smallFont);
            g.setColor(16777215);
            // bestLevel holds the best level read from ScoreStore, using key 2 when played alone
            // and key 6 in a mixed session.
            g.drawString(new StringBuffer("\u5173:").append(this.level).append("/").append(this.bestLevel).toString(), 10, 4, Graphics.TOP | Graphics.LEFT);
            int seconds;
            int tenths;
            if (this.target != null) {
                int timeLeft;
                // timeLeft is shown as seconds.tenths; for example 47 shows "4.7", and -3 gives 0
                // seconds and tenths -3, which is clamped so the label reads "0.0".
                seconds = (timeLeft = this.target.timeLeft) / 10;
                if ((tenths = timeLeft % 10) < 0) {
                    tenths = 0;
                }

                g.drawString(String.valueOf(new StringBuffer(String.valueOf(seconds)).append(".").append(tenths)), 125, 4, 24);
            }

            // backBuffer is null after releaseResources, and then only the background and labels
            // are drawn.
            if (this.backBuffer != null) {
                g.drawImage(this.backBuffer, 7, 22, Graphics.LEFT | Graphics.TOP);
                return;
            }
        } catch (Exception ignored) {
            return;
        }

        return;
    }

    /**
     * Starts the game thread only when the loop is not already running, then resumes drawing and
     * clears the inherited paused flag.
     */
    public final void showNotify() {
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }

        this.hidden = false;
        this.paused = false;
    }

    /**
     * A hide that this screen did not start (leaving false) stops the timer and sends the player
     * to the menu; a hide it did start just consumes the flag.
     */
    public final void hideNotify() {
        if (this.running) {
            this.hidden = true;
        }

        if (!this.leaving) {
            this.stopTimer();
            ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
        } else {
            this.leaving = false;
        }

    }

    /**
     * Levels up the same skills that updateLogic credits: all five in a mixed session, otherwise
     * only skills 1 and 3.
     */
    public final void prepareScreen() {
        int i;
        if (MainMenuScreen.inGame) {
            for(i = 0; i < 5; ++i) {
                super.levelUpSkill(i);
            }
        } else {
            super.levelUpSkill(1);
            super.levelUpSkill(3);
        }

    }

    public final void onExit() {
        this.releaseResources();
    }

    /**
     * Fixes the play area at 128×128 and starts a fresh run at level 1 in phase 0; running stays
     * false until showNotify starts the thread.
     */
    private void resume() {
        this.running = false;
        this.phase = 0;
        screenHeight = 128;
        screenWidth = 128;
        this.initLevel();
        System.gc();
    }

    /**
     * Advances the state machine once per frame; phase 0 ends either with a finished Target (game
     * over) or with the Target leaving the screen (level cleared).
     */
    private void updateLogic() {
        long now = System.currentTimeMillis();
        switch(this.phase) {
            case 0:
                if (!this.gameOver) {
                    // The first frame after initLevel or after a clear finds no Target and builds
                    // one for the current level.
                    if (this.target == null) {
                        this.target = new Target(this.level);
                    }

                    if (this.target == null) {
                        break;
                    }

                    this.target.update();
                    if (this.target.finished) {
                        this.stateStartTime = System.currentTimeMillis();
                        this.gameOver = true;
                        break;
                    }

                    // A level counts as cleared only once the Target's offsetX reaches screenWidth
                    // + 20, that is 148.
                    if (this.target.offsetX < screenWidth + 20) {
                        break;
                    }

                    this.target = null;
                    // level now names the next level, so the count of cleared levels is
                    // level - 1.
                    ++this.level;
                    this.stateStartTime = System.currentTimeMillis();
                    this.phase = 1;
                    playSuccessMusic();
                } else if (now - this.stateStartTime >= 1500L) {
                    this.phase = 2;
                    // The level is written to ScoreStore only when it beats bestLevel, under key 2
                    // when played alone or key 6 in a mixed session.
                    if (this.level > this.bestLevel) {
                        if (!MainMenuScreen.inGame) {
                            ScoreStore.saveScore(2, this.level, "add_orgens");
                        } else {
                            ScoreStore.saveScore(6, this.level, "mix");
                        }
                    }

                    // levelNumber is passed to showResult as the count of cleared levels, one less
                    // than level.
                    this.levelNumber = this.level - 1;
                    this.bufferGraphics.setClip(0, 0, 128, 128);
                    this.showResult(2);
                }
                break;
            case 1:
                if (now - this.stateStartTime >= 1500L) {
                    int cleared;
                    int gain;
                    int total;
                    if (!MainMenuScreen.inGame) {
                        this.phase = 0;
                        // cleared is the number of levels finished in this run; with advanceLevel
                        // 2 the starting offset is subtracted, for example level 27 played alone
                        // gives 26 - 25 = 1.
                        cleared = this.level - 1;
                        if (MainMenuScreen.advanceLevel == 2) {
                            if (!MainMenuScreen.inGame) {
                                cleared -= 25;
                            } else {
                                cleared -= 20;
                            }
                        }

                        // Gain grows with the square of cleared: 1 cleared gives 10 + 0 = 10, and
                        // 5 cleared gives 10 + 25/10 = 12.
                        gain = 10 + cleared * cleared / 10;
                        total = MainMenuScreen.skillLevels[3] + gain * 1;
                        // Each skill total is capped at 300.
                        if (total < 300) {
                            MainMenuScreen.skillLevels[3] = total;
                        } else {
                            MainMenuScreen.skillLevels[3] = 300;
                        }

                        total = MainMenuScreen.skillLevels[1] + gain * 1;
                        if (total < 300) {
                            MainMenuScreen.skillLevels[1] = total;
                        } else {
                            MainMenuScreen.skillLevels[1] = 300;
                        }
                        // Played alone, play resumes in phase 0 with gameOver still false, so
                        // the next Target is built.
                        break;
                    }

                    // A mixed session releases this screen before switching, so the next mini game
                    // starts with currentScreen empty.
                    this.releaseResources();
                    cleared = this.level - 1;
                    if (MainMenuScreen.advanceLevel == 2) {
                        if (!MainMenuScreen.inGame) {
                            cleared -= 25;
                        } else {
                            cleared -= 20;
                        }
                    }

                    gain = 10 + cleared * cleared / 10;

                    for (int skill = 0; skill < 5; ++skill) {
                        if ((total = MainMenuScreen.skillLevels[skill] + gain * 1) < 300) {
                            MainMenuScreen.skillLevels[skill] = total;
                        } else {
                            MainMenuScreen.skillLevels[skill] = 300;
                        }
                    }

                    // In mixed mode the next mini game follows directly
                    Displayable nextScreen = SkillCanvas.createRandomScreen(this.level);
                    // leaving stops the hideNotify caused by setCurrent from reopening the menu.
                    this.leaving = true;
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(nextScreen);
                }
        }

    }

    /**
     * Renders into the back buffer: phase 0 draws the scene and the Target, phase 1 draws the
     * loading view for the new level, and phase 2 leaves the buffer as showResult drew it.
     */
    private void drawFrame() {
        Graphics g = this.bufferGraphics;
        switch(this.phase) {
            case 0:
                g.setClip(0, 0, 128, 128);
                drawScene(g);
                if (this.target != null) {
                    this.target.paint(g);
                }
                break;
            case 1:
                if (g != null) {
                    g.setClip(0, 0, 128, 128);
                    drawLoading(g, this.level);
                }
            case 2:
        }

    }

    /**
     * Fills the play area and draws optionImage centred horizontally against its bottom edge.
     */
    private static void drawScene(Graphics g) {
        g.setColor(825054);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(optionImage, screenWidth - optionImage.getWidth() >> 1, screenHeight - optionImage.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Starting at level 1 resets the stored experience snapshot for all five skills and clears the
     * gains, as a mixed restart does.
     */
    public final void setLevel(int level) {
        this.level = level;
        if (this.level == 1) {
            MainMenuScreen.expLevels[0] = ScoreStore.getScore(26);
            MainMenuScreen.expLevels[1] = ScoreStore.getScore(27);
            MainMenuScreen.expLevels[2] = ScoreStore.getScore(28);
            MainMenuScreen.expLevels[3] = ScoreStore.getScore(29);
            MainMenuScreen.expLevels[4] = ScoreStore.getScore(30);
            MainMenuScreen.skillLevels[0] = 0;
            MainMenuScreen.skillLevels[1] = 0;
            MainMenuScreen.skillLevels[2] = 0;
            MainMenuScreen.skillLevels[3] = 0;
            MainMenuScreen.skillLevels[4] = 0;
        }

    }

    /**
     * Loads every image this screen and its Target draw from the /pic resources, so it must run
     * before drawScene.
     */
    private static void loadImages() {
        try {
            optionImage = Image.createImage("/pic/option.png");
            headImage = Image.createImage("/pic/head.png");
            mouseImage = Image.createImage("/pic/mouse2.png");
            beardImage = Image.createImage("/pic/beard.png");
            hairImage = Image.createImage("/pic/hair.png");
            orgenImage = Image.createImage("/pic/orgen.png");
            stepImage = Image.createImage("/pic/1.png");
        } catch (Exception ignored) {
        }

    }

    /**
     * Played alone, only skills 1 and 3 have their experience reloaded and gains cleared, since
     * only those are credited in that mode.
     */
    private void initLevel() {
        this.leaving = false;
        this.level = 1;
        if (!MainMenuScreen.inGame) {
            this.bestLevel = ScoreStore.getScore(2);
            if (this.level == 1) {
                MainMenuScreen.expLevels[1] = ScoreStore.getScore(27);
                MainMenuScreen.expLevels[3] = ScoreStore.getScore(29);
                MainMenuScreen.skillLevels[1] = 0;
                MainMenuScreen.skillLevels[3] = 0;
            }
        } else {
            MainMenuScreen.mixedGame = 2;
            this.bestLevel = ScoreStore.getScore(6);
        }

        // With gameOver false and target null, the next updateLogic builds the first Target.
        this.gameOver = false;
        this.target = null;
    }

    /**
     * Stops the loop and drops the Target, the images, the back buffer and the shared instance, so
     * getInstance builds a new screen afterwards.
     */
    private void releaseResources() {
        this.running = false;
        this.target = null;
        headImage = null;
        mouseImage = null;
        beardImage = null;
        hairImage = null;
        orgenImage = null;
        stepImage = null;
        optionImage = null;
        this.bufferGraphics = null;
        this.backBuffer = null;
        currentScreen = null;
    }

    /**
     * Clearing running makes run return at its next check; the thread reference is dropped before
     * sleep(100) is called.
     */
    public final void update() {
        this.running = false;
        this.thread = null;
        sleep(100);
    }
}

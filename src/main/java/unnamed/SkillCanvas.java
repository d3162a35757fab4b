/*
 * Shared base for full-screen mini-game canvases: it draws a common frame, shows a 128x128
 * off-screen buffer inside it, animates the end-of-round result table and turns round scores into
 * stored skill levels and stat gains. Subclasses supply run, update, prepareScreen and onExit;
 * showNotify starts run on a new thread, while resume, stopTimer and hideNotify coordinate pausing
 * around the result through paused, bShowResult and bResuming. levelUpSkill fills levelsGained and
 * increased, which showResult displays and then resets to zero, so levelUpSkill has to run first
 * for its gains to appear. Levels, leftover experience, stats, stat caps and score totals live in
 * ScoreStore under fixed integer keys.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SkillCanvas extends Canvas implements Runnable {
    /**
     * Static, so shared by every subclass; dismiss sets it to null before calling onExit.
     */
    public static Displayable currentScreen;
    /**
     * Current level, drawn by paint in the header before the slash and MainMenuScreen.storedBest.
     */
    public int levelNumber;
    public static boolean mapReady = true;
    /**
     * Set by showResult for a nonzero flag and cleared when it finishes; while set, showNotify
     * resumes a paused canvas instead of starting a thread, and hideNotify may stop the timer.
     */
    public boolean bShowResult;
    /**
     * Raised by stopTimer and lowered by resume.
     */
    public boolean paused = false;
    /**
     * False while showResult runs and true once its animation has finished.
     */
    public boolean transitionDone;
    /**
     * Set alongside bShowResult for a nonzero result flag; while true, showNotify starts no new
     * game thread.
     */
    public boolean bResuming = false;
    /**
     * stopTimer cancels it and sets it to null, so code using it afterwards must check for null.
     */
    public Timer timer = new Timer();
    /**
     * showNotify stores and starts a thread here only when none is stored yet.
     */
    public Thread thread = null;
    public int overlay = 0;
    /**
     * Off-screen image that showResult draws the table into and paint copies to screen position
     * (7, 22).
     */
    public Image backBuffer = null;
    public Graphics bufferGraphics = null;
    public static int loadingTicks = 0;
    public int bestLevel = 0;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Text drawn by drawLoading before the level number and the trailing 关.
     */
    public static StringBuffer levelPrefix = new StringBuffer("进入第");
    /**
     * Stat gains, indexed 0..3 to match ScoreStore keys 13..16; levelUpSkill adds to it and
     * showResult shows each entry and resets it to zero.
     */
    public int[] increased = new int[4];
    /**
     * Levels gained per skill 0..4, written by levelUpSkill and read and cleared by showResult.
     */
    public int[] levelsGained = new int[5];
    /**
     * Set at the end of showResult; once true, showNotify no longer starts a thread.
     */
    public boolean mBResultShown = false;

    public SkillCanvas() {
        this.setFullScreenMode(true);
        try {
            // The buffer is fixed at 128x128, the same area showResult and drawLoading clear.
            this.backBuffer = Image.createImage(128, 128);
            Image.createImage("/images/ui/thumbs.png");
        }
        catch (Exception ex) {}
        // bufferGraphics keeps drawing into backBuffer, so whatever showResult draws appears the
        // next time paint copies the buffer.
        this.bufferGraphics = this.backBuffer.getGraphics();
    }

    /**
     * Pauses the calling thread; an interruption or any other exception is swallowed, so the call
     * can return early without notice.
     */
    public static void sleep(final int n) {
        try {
            Thread.sleep(n);
        }
        catch (Exception ex) {}
    }

    /**
     * Synchronized on this canvas, the same monitor resume uses, so the two cannot interleave; the
     * shared screen reference is cleared before the subclass's onExit runs.
     */
    public final synchronized void dismiss() {
        if (SkillCanvas.currentScreen != null) {
            SkillCanvas.currentScreen = null;
        }
        this.onExit();
    }

    /**
     * overlay selects what is drawn at the bottom: 2 draws the replay and exit buttons, 1 draws a
     * plain green block, and any other value draws nothing.
     */
    public void paint(final Graphics graphics) {
        drawBackground(graphics);
        // Anchor 20 is TOP|LEFT, the anchor used for most text here.
        graphics.drawString("关:" + this.levelNumber + "/" + MainMenuScreen.storedBest, MainMenuScreen.boxX + 3, 2, 20);
        // Drawn 7 pixels in and 22 down, the same offset showResult adds to its repaint regions.
        graphics.drawImage(this.backBuffer, 7, 22, 20);
        if (this.overlay == 2) {
            drawButtons(graphics);
        } else if (this.overlay == 1) {
            graphics.setColor(38, 151, 41);
            graphics.fillRect(135, 188, 30, 20);
        }
    }

    public void showNotify() {
        // Outside a result, the game thread is started once, and not while a result has been shown
        // or is being resumed; during a result a paused canvas is woken through resume instead.
        if (!this.bShowResult) {
            if (this.thread == null && !this.mBResultShown && !this.bResuming) {
                (this.thread = new Thread(this)).start();
            }
        } else if (this.paused) {
            this.resume();
        }
    }

    /**
     * Leaving the screen during a result stops the timer and passes this canvas to
     * MainMenuScreen.openScreen. stopTimer sets paused, so a later hide skips this block.
     */
    public void hideNotify() {
        if (this.bShowResult && !this.paused) {
            this.stopTimer();
            ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
        }
    }

    /**
     * Picks one of five singleton screens at random and sets its level before returning it.
     * Remainder 0 chooses TeethGameCanvas, 1 BeardCanvas, 2 PlayScreen, 3 LevelScreen and 4
     * QDogGameScreen; when nextInt returns Integer.MIN_VALUE, Math.abs stays negative, the
     * remainder is negative and the default also picks QDogGameScreen.
     */
    public static Displayable createRandomScreen(final int level) {
        Displayable d = null;
        final Random random = new Random();
        switch (Math.abs(random.nextInt()) % 5) {
            case 1:
                d = BeardCanvas.getInstance();
                ((BeardCanvas) d).setLevel(level);
                break;
            case 0:
                d = TeethGameCanvas.getInstance();
                ((TeethGameCanvas) d).setLevel(level);
                break;
            case 3:
                d = LevelScreen.getInstance();
                ((LevelScreen) d).setLevel(level);
                break;
            case 2:
                d = PlayScreen.getInstance();
                ((PlayScreen) d).setLevel(level);
                break;
            default:
                d = QDogGameScreen.getInstance();
                ((QDogGameScreen) d).setLevel(level);
                break;
        }
        return d;
    }

    /**
     * Logs to the console and plays the success tune through the MIDlet singleton.
     */
    public static void playSuccessMusic() {
        System.out.println("play success music");
        QDogMIDlet.instance.playMidi("/music/success.mid", false);
    }

    /**
     * Played by showResult when it is given a nonzero flag.
     */
    private static void playFailMusic() {
        QDogMIDlet.instance.playMidi("/music/fail.mid", false);
    }

    /**
     * Called by showResult after the empty grid and buttons are on screen and before any row is
     * filled in.
     */
    public abstract void prepareScreen();

    /**
     * paused is raised before cancelling so that showNotify and hideNotify see the pause. A
     * cancelled java.util.Timer cannot schedule again, so it is dropped, and the null check makes
     * a second call harmless.
     */
    public final void stopTimer() {
        this.paused = true;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    public abstract void update();

    /**
     * Must be synchronized, because Object.notify throws IllegalMonitorStateException unless the
     * caller holds this canvas's monitor; it wakes one thread waiting on this canvas, which then
     * finds paused already false.
     */
    private synchronized void resume() {
        this.paused = false;
        this.notify();
    }

    /**
     * Called by dismiss after currentScreen is cleared.
     */
    public abstract void onExit();

    /**
     * Draws the result table into backBuffer and animates it row by row, blocking the calling
     * thread with sleeps. A nonzero flag sets bShowResult and bResuming and plays the fail tune.
     * At the end those flags are cleared, and mBResultShown and transitionDone are set.
     */
    public final void showResult(final int flag) {
        // Lowered at the start so both report an unfinished result until the last steps set them
        // again.
        this.transitionDone = false;
        this.mBResultShown = false;
        if (flag != 0) {
            this.bShowResult = true;
            this.bResuming = true;
            playFailMusic();
        }
        // Blanks the whole buffer to black before the grid is drawn, removing the previous round's
        // table.
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, 128, 128);
        // left x and top y of each table row
        final int[][] rows = { { 2, 10 }, { 2, 28 }, { 2, 46 }, { 2, 64 }, { 2, 82 }, { 2, 100 }, { 2, 118 }, { 2, 123 }, { 2, 137 } };
        // The first five labels pair with levelsGained[0..4]; the last four pair with
        // increased[0..3].
        final String[] labels = { "跑", "跳", "斗", "抓", "寻", "力量", "体质", "敏捷", "智力" };
        this.bufferGraphics.setColor(255, 255, 255);
        // Outer frame from y 10 to 118, that is rows[0] down to the bottom of the 18-pixel row
        // starting at rows[5].
        this.bufferGraphics.drawRect(2, 10, 123, 108);
        // Dividers at y 28, 46, 64, 82 and 100 split the frame into six 18-pixel rows.
        for (int i = 1; i < 6; ++i) {
            this.bufferGraphics.drawLine(rows[i][0], rows[i][1], rows[i][0] + 123, rows[i][1]);
        }
        // Vertical divider at x 70 from y 10 to 118 separates the label and score column from the
        // levels column.
        this.bufferGraphics.drawLine(rows[0][0] + 62 + 6, rows[0][1], rows[0][0] + 6 + 62, rows[5][1] + 18);
        // This full repaint puts the empty grid and the buttons on screen before prepareScreen
        // runs.
        this.overlay = 2;
        this.repaint();
        this.serviceRepaints();
        this.prepareScreen();
        this.bufferGraphics.setFont(smallFont);
        // Rows 0..4 each fill their own table row; rows 5..8 all reuse the sixth table row at
        // rows[5], one after another.
        for (int row = 0; row < 9; ++row) {
            if (row < 5) {
                this.bufferGraphics.drawString(labels[row], 6, rows[row][1] + 2, 20);
                // The +22 on y maps backBuffer coordinates to the screen, because paint draws the
                // buffer at y 22.
                this.repaint(6, rows[row][1] + 2 + 22, 62, 18);
            } else {
                // Blanks the previous stat's label so the next one can be drawn in the same cell.
                this.bufferGraphics.setColor(0, 0, 0);
                this.bufferGraphics.fillRect(rows[5][0] + 2, rows[5][1] + 2, 35, 16);
                this.bufferGraphics.setColor(255, 255, 255);
                this.bufferGraphics.drawString(labels[row], rows[5][0] + 2, rows[5][1] + 2, 20);
                this.repaint(rows[5][0], rows[5][1] + 22, 62, 18);
            }
            // serviceRepaints blocks until the pending repaint is done, so each step is visible
            // before the next one is drawn.
            this.serviceRepaints();
            int score = 0;
            // Unless MainMenuScreen.inGame is set, only the two skills paired with this flag show their
            // score, and the rest show +0. A flag outside 0..5 shows +0 for every skill.
            if (row < 5) {
                if (MainMenuScreen.inGame) {
                    score = MainMenuScreen.skillLevels[row];
                } else {
                    switch (flag) {
                        case 1: {
                            if (row == 2 || row == 4) {
                                score = MainMenuScreen.skillLevels[row];
                                break;
                            }
                            break;
                        }
                        case 0: {
                            if (row == 0 || row == 3) {
                                score = MainMenuScreen.skillLevels[row];
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (row == 1 || row == 3) {
                                score = MainMenuScreen.skillLevels[row];
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (row == 2 || row == 4) {
                                score = MainMenuScreen.skillLevels[row];
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (row == 1 || row == 4) {
                                score = MainMenuScreen.skillLevels[row];
                                break;
                            }
                            break;
                        }
                        case 5: {
                            if (row == 0 || row == 3) {
                                score = MainMenuScreen.skillLevels[row];
                                break;
                            }
                            break;
                        }
                    }
                }
                // Counts up in steps of 5 and clamps the last step to the final value. A score of
                // 12 shows +0, +5, +10, +12; shown then becomes 17 and the loop ends. A score of 0
                // shows +0 once.
                for (int shown = 0; shown < score + 5; shown += 5) {
                    if (shown > score) {
                        shown = score;
                    }
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(rows[row][0] + 20, rows[row][1] + 1, 47, 16);
                    this.bufferGraphics.setColor(255, 255, 255);
                    // Anchor 24 is TOP|RIGHT, so the score ends at x 62, left of the divider at
                    // 70.
                    this.bufferGraphics.drawString("+" + shown, rows[row][0] + 62 - 2, rows[row][1] + 2, 24);
                    this.repaint(rows[row][0] + 20, rows[row][1] + 2 + 22, 47, 16);
                    this.serviceRepaints();
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ex2) {
                    }
                }
                // The levels gained in levelUpSkill are read and then cleared, so the next result starts
                // from zero. The count runs from 0 to gained inclusive, so +0 is always drawn.
                final int gained = this.levelsGained[row];
                this.levelsGained[row] = 0;
                for (int shown = 0; shown <= gained; ++shown) {
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(rows[row][0] + 62 + 10, rows[row][1] + 1, 51, 16);
                    this.bufferGraphics.setColor(255, 255, 255);
                    // Right-aligned at x 119, inside the frame's right edge at 125.
                    this.bufferGraphics.drawString("+" + shown, 119, rows[row][1] + 2, 24);
                    this.repaint(rows[row][0] + 62 + 10, rows[row][1] + 2 + 22, 51, 18);
                    this.serviceRepaints();
                    try {
                        // 30 ms per step, so a gain of 3 takes about 120 ms to count from +0 to
                        // +3.
                        Thread.sleep(30L);
                    } catch (InterruptedException ex3) {
                    }
                }
            } else {
                // Label 5 maps to increased[0] through label 8 to increased[3]. A gain of 2 draws
                // +0, +1, +2 at 200 ms each, then holds 300 ms before the next stat replaces it.
                final int gained = this.increased[row - 5];
                this.increased[row - 5] = 0;
                for (int shown = 0; shown <= gained; ++shown) {
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(rows[5][0] + 62 + 10, rows[5][1] + 1, 51, 16);
                    this.bufferGraphics.setColor(255, 255, 255);
                    this.bufferGraphics.drawString("+" + shown, 119, rows[5][1] + 2, 24);
                    this.repaint(rows[5][0] + 62 + 10, rows[5][1] + 2 + 22, 51, 16);
                    this.serviceRepaints();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex4) {
                    }
                }
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ex5) {
                }
            }
        }
        // With mBResultShown set, showNotify starts no further game thread; transitionDone goes
        // true last, after the flags are cleared.
        this.mBResultShown = true;
        // Overlay 2 again so the final full repaint keeps the replay and exit buttons.
        this.overlay = 2;
        this.repaint();
        this.serviceRepaints();
        this.bResuming = false;
        this.bShowResult = false;
        this.transitionDone = true;
    }

    /**
     * The left button is clipped to a 50x20 strip at y 190; the clip is then widened to 176x208,
     * which also cuts the right button's 26-pixel block off at y 208, and is left that way for the
     * caller.
     */
    public static void drawButtons(final Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setClip(-3, 190, 50, 20);
        graphics.setColor(188, 67, 149);
        graphics.fillRect(-3, 190, 50, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString("重玩", 6, 205, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(188, 67, 149);
        graphics.fillRect(130, 188, 40, 26);
        graphics.setColor(255, 255, 255);
        graphics.drawString("退出", 170, 205, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public static void drawBackground(final Graphics graphics) {
        // Fills the full 176x220 area first so nothing from an earlier frame shows through.
        graphics.setColor(188, 67, 149);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setFont(smallFont);
        // MainMenuScreen.thumbImages needs at least seven entries, one per row at menuY +
        // rowHeight*i, each shifted one pixel up and left.
        for (int i = 0; i < 7; ++i) {
            graphics.drawImage(MainMenuScreen.thumbImages[i], MainMenuScreen.menuX - 1, -1 + MainMenuScreen.menuY + MainMenuScreen.rowHeight * i, 20);
        }
        graphics.setColor(255, 255, 255);
        graphics.drawRect(MainMenuScreen.boxX, MainMenuScreen.boxY, MainMenuScreen.boxWidth, MainMenuScreen.boxHeight);
        // The second box starts two pixels below MainMenuScreen.buttonY and is three pixels taller
        // than boxHeight2.
        graphics.drawRect(MainMenuScreen.boxX, MainMenuScreen.buttonY + 2, MainMenuScreen.boxWidth, MainMenuScreen.boxHeight2 + 3);
        graphics.setColor(255, 255, 255);
        // Anchored bottom-left at y 206, near the bottom edge of the screen.
        graphics.drawString("暂停", 4, 206, Graphics.BOTTOM | Graphics.LEFT);
        // The key hint follows MainMenuScreen.selectedIndex. Any other index falls back to MainMenuScreen.mixedGame, and a
        // counter outside 1..5 draws no hint.
        switch (MainMenuScreen.selectedIndex) {
            case 0: {
                graphics.drawString("按键：5", MainMenuScreen.boxX + 3, 157, 20);
                break;
            }
            case 1: {
                graphics.drawString("按键：4,6", MainMenuScreen.boxX + 3, 157, 20);
                break;
            }
            case 2: {
                graphics.drawString("按键：1,2,3,4,5", MainMenuScreen.boxX + 3, 157, 20);
                break;
            }
            case 3: {
                graphics.drawString("按键：1,2,3,4", MainMenuScreen.boxX + 3, 157, 20);
                break;
            }
            case 4: {
                graphics.drawString("按键：1,4,7,3,6,9", MainMenuScreen.boxX + 3, 157, 20);
                break;
            }
            case 5: {
                graphics.drawString("按键：1,2,3,4,5", MainMenuScreen.boxX + 3, 157, 20);
                break;
            }
            default: {
                switch (MainMenuScreen.mixedGame) {
                    case 1: {
                        graphics.drawString("按键：4,6", MainMenuScreen.boxX + 3, 157, 20);
                        break;
                    }
                    case 2: {
                        graphics.drawString("按键：1,2,3,4,5", MainMenuScreen.boxX + 3, 157, 20);
                        break;
                    }
                    case 3: {
                        graphics.drawString("按键：1,2,3,4", MainMenuScreen.boxX + 3, 157, 20);
                        break;
                    }
                    case 4: {
                        graphics.drawString("按键：1,4,7,3,6,9", MainMenuScreen.boxX + 3, 157, 20);
                        break;
                    }
                    case 5: {
                        graphics.drawString("按键：1,2,3,4,5", MainMenuScreen.boxX + 3, 157, 20);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Turns skill i's score plus carried exp into levels; i must be 0..4. Reads the current level
     * at i+8 and the four stat caps at 39..42. Writes the new level to i+8, and the leftover exp
     * to both i+26 and MainMenuScreen.expLevels[i].
     */
    public final void levelUpSkill(final int i) {
        // point is the skill's stored level before this call.
        final int point = ScoreStore.getScore(i + 8);
        int j = 0;
        // Caps for the four stats, in the same order as increased.
        final int[] maxValues = new int[4];
        maxValues[0] = ScoreStore.getScore(39);
        maxValues[1] = ScoreStore.getScore(40);
        maxValues[2] = ScoreStore.getScore(41);
        maxValues[3] = ScoreStore.getScore(42);
        // k is the experience to spend: this round's score plus what earlier rounds left over.
        int k = MainMenuScreen.skillLevels[i] + MainMenuScreen.expLevels[i];
        // Keeps a running total of every score for this skill at key 31+i, apart from any
        // level-up.
        ScoreStore.saveScore(31 + i, MainMenuScreen.skillLevels[i] + ScoreStore.getScore(31 + i), "skillAdd");
        int n;
        // Each pass spends n for level point+j. Example with point 0 and k 250: level 0 costs 100
        // leaving 150, level 1 costs 120 leaving 30, level 2 would cost 180, so the loop stops
        // with j 2 and k 30. A negative k skips the loop and is stored unchanged.
        for (; k >= 0; k -= n) {
            // experience needed for the next level grows with the square of the level
            n = (j + point) * (j + point) * 20 + 100;
            // Stops before spending when the remainder would go negative, so a nonnegative k ends
            // below the next level's cost.
            if (k - n < 0) {
                break;
            }
            ++j;
            // levelsGained[i] ends up holding the number of levels gained in this call, which
            // showResult displays.
            this.levelsGained[i] = j;
            // Each level gained applies this skill's fixed stat gains once; if no level is gained,
            // levelsGained[i] keeps its previous value.
            switch (i) {
                case 0: {
                    final int strength = ScoreStore.getScore(13);
                    final int constitution = ScoreStore.getScore(14);
                    // increased records every gain for the result screen, even when the stat is
                    // already at its cap and ScoreStore is left unchanged.
                    this.increased[0]++;
                    this.increased[1] += 2;
                    // A +1 gain is saved only while the stat is below its cap, so a stat at or
                    // above its cap is left as stored.
                    if (strength < maxValues[0]) {
                        ScoreStore.saveScore(13, strength + 1, "str");
                    }
                    // A +2 gain is saved only when the stat is at least two below its cap; with
                    // cap 50 and 49 stored it stays 49 rather than rising by one.
                    if (constitution < maxValues[1] - 1) {
                        ScoreStore.saveScore(14, constitution + 2, "val");
                    }
                    break;
                }
                case 1: {
                    final int strength = ScoreStore.getScore(13);
                    final int constitution = ScoreStore.getScore(14);
                    this.increased[0] += 2;
                    this.increased[1]++;
                    if (strength < maxValues[0] - 1) {
                        ScoreStore.saveScore(13, strength + 2, "str");
                    }
                    if (constitution < maxValues[1]) {
                        ScoreStore.saveScore(14, constitution + 1, "val");
                    }
                    break;
                }
                case 2: {
                    final int strength = ScoreStore.getScore(13);
                    final int dexterity = ScoreStore.getScore(15);
                    this.increased[0]++;
                    this.increased[2]++;
                    if (strength < maxValues[0]) {
                        ScoreStore.saveScore(13, strength + 1, "str");
                    }
                    if (dexterity < maxValues[2]) {
                        ScoreStore.saveScore(15, dexterity + 1, "dex");
                    }
                    final int constitution = ScoreStore.getScore(14);
                    this.increased[1]++;
                    if (constitution < maxValues[1]) {
                        ScoreStore.saveScore(14, constitution + 1, "val");
                    }
                    break;
                }
                case 3: {
                    final int dexterity = ScoreStore.getScore(15);
                    final int intelligence = ScoreStore.getScore(16);
                    this.increased[2] += 2;
                    this.increased[3]++;
                    if (dexterity < maxValues[2] - 1) {
                        ScoreStore.saveScore(15, dexterity + 2, "dex");
                    }
                    if (intelligence < maxValues[3]) {
                        ScoreStore.saveScore(16, intelligence + 1, "itl");
                    }
                    break;
                }
                case 4: {
                    final int dexterity = ScoreStore.getScore(15);
                    final int intelligence = ScoreStore.getScore(16);
                    this.increased[2]++;
                    this.increased[3]++;
                    if (dexterity < maxValues[2]) {
                        ScoreStore.saveScore(15, dexterity + 1, "dex");
                    }
                    if (intelligence < maxValues[3]) {
                        ScoreStore.saveScore(16, intelligence + 1, "itl");
                    }
                    final int strength = ScoreStore.getScore(13);
                    this.increased[0]++;
                    if (strength < maxValues[0]) {
                        ScoreStore.saveScore(13, strength + 1, "str");
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The leftover goes to the in-memory array, which the next call adds to the score, and to
        // ScoreStore key i+26.
        MainMenuScreen.expLevels[i] = k;
        // New level is the old level plus the j levels gained.
        ScoreStore.saveScore(i + 8, point + j, "skill" + i);
        ScoreStore.saveScore(i + 26, k, "exp" + i);
        // Console trace reads the value back from ScoreStore.
        System.out.println("result after Level: " + ScoreStore.getScore(i + 26));
    }

    /**
     * Draws on whatever Graphics is passed, clearing a 128x128 area to black; i is the level
     * number placed between levelPrefix and 关.
     */
    public static void drawLoading(final Graphics graphics, final int i) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setFont(SkillCanvas.smallFont);
        graphics.setColor(255, 255, 255);
        final int height = SkillCanvas.smallFont.getHeight();
        final String s = String.valueOf(SkillCanvas.levelPrefix) + String.valueOf(i) + "关";
        // Shift binds looser than minus, so x is (128 - width) / 2: a 60-pixel string starts at
        // 34. The line sits one font height above y 64.
        graphics.drawString(s, 128 - SkillCanvas.smallFont.stringWidth(s) >> 1, 64 - height, 20);
        // Second line at a fixed y of 70, centred the same way.
        graphics.drawString("请等待...", 128 - SkillCanvas.smallFont.stringWidth("请等待...") >> 1, 70, 20);
    }

    /**
     * Body of the thread that showNotify creates and starts.
     */
    public abstract void run();
}

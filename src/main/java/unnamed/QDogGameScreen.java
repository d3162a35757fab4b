/*
 * Runs a timed eyeball-matching round. A worker thread started by showNotify calls updateState and
 * drawFrame about every 80 ms, drawing into the inherited back buffer, and paint copies that
 * buffer to the screen under the level and remaining time. The left eyeball spins at a random
 * speed while keys 4 and 6 set the right one's speed; keeping the frames and speeds matched for a
 * second moves state 0 to 3, then 1, and on to the next level. Running out of time leads to state
 * 2, where key codes -6 and -7 restart or return to the menu. Layout coordinates and most images
 * are static, loaded by loadImages before resume lays them out, and releaseResources drops them
 * and clears the shared instance so getInstance builds a new screen.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends SkillCanvas, whose backBuffer, bufferGraphics, currentScreen, bestLevel and
 * transitionDone fields this class reads and writes; it is Runnable so the screen itself is the
 * body of the game-loop thread.
 */
public final class QDogGameScreen extends SkillCanvas implements Runnable {
    /**
     * Set just before this screen hides itself on purpose, so hideNotify does not open the pause
     * menu; hideNotify clears it again.
     */
    private boolean leaving;
    private static int screenWidth;
    private static int screenHeight;
    private static int headX;
    private static int mouseX;
    private static int hairX;
    private static int beardX;
    private static int handX;
    private static int headY;
    private static int mouseY;
    private static int hairY;
    private static int beardY;
    private static int handY;
    private static int eyeLeftX;
    private static int eyeLeftY;
    private static int eyeRightX;
    private static int eyeRightY;
    private static int leftEyeballX;
    private static int leftEyeballY;
    private static int rightEyeballX;
    private static int rightEyeballY;
    /**
     * Static images shared by the layout and drawing code; releaseResources sets them to null.
     */
    private static Image headImage;
    private static Image mouseImage;
    private static Image beardImage;
    private static Image hairImage;
    private static Image noseImage;
    /**
     * Sprite sheet of face parts; drawScene clips rectangles out of it and both eyeballs draw from
     * it.
     */
    private Image organImage;
    private FrameSprite leftEyeball;
    private FrameSprite rightEyeball;
    /**
     * Closed loop of 38 offsets: it goes down the positive-x side from (0,0) to y 18 and back up
     * the negative-x side to (-1,0).
     */
    public static Point[] ringPath;
    private long lastTickTime;
    private boolean running;
    /**
     * Volatile because showNotify and hideNotify write it on the UI side while the loop thread
     * reads it.
     */
    private volatile boolean hidden;
    // 0 = playing, 1 = level cleared, 2 = time over, 3 = eyeballs slowing down after a match
    private byte state;
    /**
     * Largest allowed difference between the two eyeball frame indices; computeLimits sets it from
     * 5 down to 1 as the level rises.
     */
    private int tolerance;
    /**
     * Remaining time in tenths of a second, so 100 is shown as 10.0; it goes down by one every 100
     * ms in state 0 and may reach -1.
     */
    private int timeLeft;
    private int level;
    /**
     * True while a match is being held; holdStartTime marks when it began.
     */
    private boolean holding;
    private long holdStartTime;
    /**
     * Random speed of the left eyeball, set by randomizeSpeed to a magnitude of 1 to 3 with a
     * random sign.
     */
    private int leftSpeed;
    /**
     * Player-controlled speed of the right eyeball, reset to 0 at each level.
     */
    private int rightSpeed;

    public QDogGameScreen() {
        this.leaving = false;
        this.organImage = null;
        this.leftEyeball = null;
        this.rightEyeball = null;
        this.lastTickTime = 0L;
        this.running = false;
        this.hidden = false;
        this.state = 0;
        this.tolerance = 0;
        this.timeLeft = 0;
        this.level = 0;
        this.holding = false;
        this.holdStartTime = 0L;
        this.leftSpeed = 0;
        this.rightSpeed = 0;

        // Images must load first, because resume measures headImage and builds the eyeballs from
        // organImage.
        try {
            loadImages();

            System.gc();

            resume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Lazily creates the single screen held in the inherited currentScreen; after releaseResources
     * clears that field, the next call builds a fresh screen.
     */
    public static synchronized Displayable getInstance() {
        if (currentScreen == null) {
            currentScreen = new QDogGameScreen();
        }

        return currentScreen;
    }

    public final void run() {
        this.lastTickTime = System.currentTimeMillis();

        // While hidden, the loop skips updating and drawing until showNotify clears the flag;
        // running set to false ends the thread.
        while (this.running) {
            if (!this.hidden) {
                long frameStart = System.currentTimeMillis();
                try {
                    updateState();

                    drawFrame();
                } catch (Exception ignored) {
                }

                // Repaints only the strip from x 7 that holds the back buffer and the header text.
                super.repaint(7, 0, 128, 150);

                serviceRepaints();

                // keep a frame time of about 80 ms
                int delay = 80 - (int) (System.currentTimeMillis() - frameStart);

                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        switch (this.state) {
        case 0:
            // Keys '4' and '6' step the right eyeball's speed by one within -3..3.
            if (keyCode == KEY_NUM4) {
                if (this.rightSpeed > -3) {
                    this.rightSpeed -= 1;
                }
            } else if (keyCode == KEY_NUM6) {
                if (this.rightSpeed < 3) {
                    this.rightSpeed += 1;
                }
            } else if (keyCode == -6) {
                stopTimer();
                this.leaving = true; // so that hideNotify does not open the menu a second time

                ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
            }
            break;
        case 2:
            // In the time-over state keys are ignored until the inherited transition has finished.
            if (super.transitionDone) {
                if (keyCode == -7) {
                    this.leaving = true;

                    releaseResources();

                    ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);

                    break;
                }

                if (keyCode == -6) {
                    // Restarts from the starting level with fresh time and tolerance, keeping the
                    // loaded images.
                    resetLevel(false);

                    // In mixed mode a restart also reloads the stored experience values and clears
                    // all five skill gains.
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

                    // Restarts the 100 ms tick from now, so the first tenth is not lost at once to
                    // the time spent on the result screen.
                    this.lastTickTime = System.currentTimeMillis();

                    this.state = 0;

                    repaint();

                    serviceRepaints();
                }
            }
            break;
        default:
            break;
        }
    }

    public final void paint(Graphics graphics) {
        try {
            drawBackground(graphics);

            switch (this.state) {
            case 2:
                drawButtons(graphics);
                break;
            default:
                break;
            }
            graphics.setFont(smallFont);
            graphics.setColor(255, 255, 255);
            // Header text is the current level over the best stored level, anchored top-left (20);
            // the time on the right is anchored top-right (24).
            graphics.drawString(new StringBuffer("关:")
                    .append(this.level).append("/").append(super.bestLevel).toString(), 10, 4, 20);

            // Example: 57 gives "5.7"; at -1, -1/10 is 0 and -1%10 is -1, which is clamped so the
            // display reads "0.0".
            int seconds = this.timeLeft / 10;
            int tenths = this.timeLeft % 10;

            if (tenths < 0) {
                tenths = 0;
            }
            graphics.drawString(new StringBuffer()
                    .append(seconds).append(".").append(tenths).toString(), 125, 4, 24);

            // The back buffer is filled by the loop thread and copied below the 22-pixel header.
            if (super.backBuffer != null) {
                graphics.drawImage(super.backBuffer, 7, 22, 20);
            }
        } catch (Exception ignored) {
        }
    }

    public final void showNotify() {
        // Starts the loop thread only once; later shows just clear the hidden and paused flags.
        if (!this.running) {
            this.running = true;
            Thread thread = new Thread(this);
            thread.start();
        }
        this.hidden = false;
        super.paused = false;
    }

    public final void hideNotify() {
        if (this.running) {
            this.hidden = true;
        }
        // A deliberate exit or pause sets leaving. The flag is consumed once here, and any other
        // hide pauses the game through the menu.
        if (!this.leaving) {
            stopTimer();

            ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
        } else {
            this.leaving = false;
        }
    }

    /**
     * Mixed mode calls levelUpSkill on all five skill slots; the single game uses only slots 2 and
     * 4, the ones this round raises.
     */
    public final void prepareScreen() {
        if (MainMenuScreen.inGame) {
            for (int i = 0; i < 5; i++) {
                levelUpSkill(i);
            }
        } else {
            levelUpSkill(2);
            levelUpSkill(4);
        }
    }

    public final void onExit() {
        releaseResources();
    }

    private void resume() {
        screenWidth = 128;
        screenHeight = 128;

        initRingPath();

        // Centers the head in the 128 by 128 play area and raises it 12 pixels; every other part
        // is placed relative to this corner.
        headX = (screenWidth - headImage.getWidth()) / 2;
        headY = (screenHeight - headImage.getHeight()) / 2 - 12;

        layoutSprites(headX, headY);

        // Both eyeballs use the same sheet and start at their socket positions computed by
        // layoutSprites.
        this.leftEyeball = new FrameSprite(this.organImage, leftEyeballX, leftEyeballY);
        this.rightEyeball = new FrameSprite(this.organImage, rightEyeballX, rightEyeballY);

        this.state = 0;
        this.running = false;
        // resetLevel reads rightEyeball, so it must run after the sprites exist.
        resetLevel(false);
        System.gc();
    }

    private void updateState() {
        long now = System.currentTimeMillis();

        switch (this.state) {
        case 0:
            // The timer ticks once per 100 ms by comparing with lastTickTime, not with the frame
            // count.
            if (this.timeLeft >= 0) {
                if (now - this.lastTickTime >= 100L) {
                    this.lastTickTime = now;
                    if (this.timeLeft >= 0) {
                        this.timeLeft -= 1;
                    }
                }

                this.leftEyeball.advance(this.leftSpeed);
                this.rightEyeball.advance(this.rightSpeed);

                // A match only starts the hold; the break ends this tick, so the one-second check
                // begins on the next frame.
                if ((!this.holding) && (eyeballsAligned())) {
                    this.holdStartTime = System.currentTimeMillis();
                    this.holding = true;
                    break;
                }
                // the eyeballs must stay aligned for a second
                if ((this.holding) && (now - this.holdStartTime >= 1000L)) {
                    // The match is checked again only after a full second: if it still holds, the
                    // round is won; otherwise the hold is dropped and must start over.
                    if (eyeballsAligned()) {
                        this.state = 3;
                    } else {
                        this.holding = false;
                    }
                }
            } else if (this.holding) {
                this.state = 3;
            } else {
                // lastTickTime no longer moves once time is out, so the result appears 600 ms
                // after the last tick.
                if (now - this.lastTickTime >= 600L) {
                    this.state = 2;

                    // Only a level above the stored best is saved, in slot 1 for the single game
                    // and slot 6 for mixed mode.
                    if (this.level > super.bestLevel) {
                        if (!MainMenuScreen.inGame) {
                            ScoreStore.saveScore(1, this.level, "rotate_eyeball");
                        } else {
                            ScoreStore.saveScore(6, this.level, "mix");
                        }
                    }

                    // The number of levels cleared is one less than the level that was being
                    // played.
                    super.levelNumber = this.level - 1;
                    showResult(1);
                }

                break;
            }
            break;
        case 3:
            // Winning slowdown: leftSpeed moves one step toward 0 per frame, for example 3, 2, 1,
            // 0, and stopped is set on the first frame that finds it already 0.
            boolean stopped = false;

            if (this.leftSpeed > 0) {
                this.leftSpeed -= 1;
            } else if (this.leftSpeed < 0) {
                this.leftSpeed += 1;
            } else {
                stopped = true;
            }

            this.leftEyeball.advance(this.leftSpeed);
            // Both eyeballs use leftSpeed because alignment required equal speeds, so they keep
            // turning together while slowing.
            this.rightEyeball.advance(this.leftSpeed);

            // The 700 ms is measured from the last timer tick, not from the moment the eyeballs
            // stopped.
            if ((stopped) && (now - this.lastTickTime >= 700L)) {
                resetLevel(true);

                this.lastTickTime = System.currentTimeMillis();
                this.state = 1;

                playSuccessMusic();
            }

            break;
        default:
            break;
        }

        // After 1.5 s in state 1, the single game goes on with the next level on this screen,
        // while mixed mode moves to another screen.
        if ((this.state == 1) && (now - this.lastTickTime >= 1500L)) {
            if (!MainMenuScreen.inGame) {
                this.lastTickTime = now;
                this.state = 0;
                // resetLevel(true) has already raised level, so level - 1 is the level just
                // cleared; with advanceLevel 2 this is reduced by 25, the level the single game
                // starts from in that mode.
                int i = this.level - 1;

                if (MainMenuScreen.advanceLevel == 2) {
                    if (!MainMenuScreen.inGame) {
                        i -= 25;
                    } else {
                        i -= 20;
                    }
                }
                // Gain is 10 + i*i/10 with integer division, capped at 300; for example i = 5
                // gives 10 + 2 = 12 points.
                int j = MainMenuScreen.skillLevels[2] + (10 + i * i / 10) * 1;

                System.out.println(new StringBuffer("temp1: ")
                        .append(j).toString());

                if (j < 300) {
                    MainMenuScreen.skillLevels[2] = j;
                } else {
                    MainMenuScreen.skillLevels[2] = 300;
                }

                int k = MainMenuScreen.skillLevels[4] + (10 + i * i / 10) * 1;

                System.out.println(new StringBuffer("temp2: ")
                        .append(k).toString());

                if (k < 300) {
                    MainMenuScreen.skillLevels[4] = k;
                } else {
                    MainMenuScreen.skillLevels[4] = 300;
                }
            } else {
                System.out.println("start");
                int m = 0;

                // Resources are freed before the next screen is shown; this gain uses the new
                // level number n, not n - 1.
                releaseResources();

                int n = this.level;

                if (MainMenuScreen.advanceLevel == 2) {
                    if (!MainMenuScreen.inGame) {
                        n -= 25;
                    } else {
                        n -= 20;
                    }
                }

                for (m = 0; m < 5; m++) {
                    int skill = MainMenuScreen.skillLevels[m] + (10 + n * n / 10) * 1;

                    if (skill < 300) {
                        MainMenuScreen.skillLevels[m] = skill;
                    } else {
                        MainMenuScreen.skillLevels[m] = 300;
                    }
                }
                // leaving is set so the hideNotify caused by setCurrent does not open the pause
                // menu.
                Displayable nextScreen = createRandomScreen(this.level);

                this.leaving = true;

                Display.getDisplay(QDogMIDlet.instance)
                        .setCurrent(nextScreen);
            }
        }
    }

    private void drawFrame() {
        Graphics bufferGraphics = super.bufferGraphics;

        switch (this.state) {
        case 0:
        case 3:
            drawScene(bufferGraphics);
            drawEyeballs(bufferGraphics);
            // Resets the clip that the eyeball drawing left behind, so later drawing into the
            // shared buffer is not cut off.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            bufferGraphics.setFont(smallFont);
            break;
        case 2:
            break;
        case 1:
            // State 1 draws the inherited loading view for the new level; state 2 leaves the
            // buffer unchanged.
            if (bufferGraphics != null) {
                drawLoading(bufferGraphics, this.level);
            }
            break;
        }
    }

    private void drawScene(Graphics graphics) {
        // Repaints the whole play area each frame, so nothing from the last frame remains.
        graphics.setColor(825054);

        graphics.fillRect(0, 0, screenWidth, screenHeight);

        graphics.drawImage(headImage, headX, headY, 20);

        graphics.drawImage(hairImage, hairX, hairY, 20);

        // Each eye is a 16 by 7 clip showing the sheet region that starts at offset (19, 21).
        graphics.setClip(eyeLeftX, eyeLeftY, 16, 7);

        graphics.drawImage(this.organImage, eyeLeftX - 19,
                eyeLeftY - 21, 20);

        graphics.setClip(eyeRightX, eyeRightY, 16, 7);

        graphics.drawImage(this.organImage, eyeRightX - 19,
                eyeRightY - 21, 20);

        // Each socket is a 16 by 29 clip showing the sheet from row 9; the clip keeps the rest of
        // the sheet hidden.
        graphics.setClip(leftEyeballX, leftEyeballY, 16, 29);

        graphics.drawImage(this.organImage, leftEyeballX,
                leftEyeballY - 9, 20);

        graphics.setClip(rightEyeballX, rightEyeballY, 16, 29);

        graphics.drawImage(this.organImage, rightEyeballX,
                rightEyeballY - 9, 20);

        // Clip is reset before the nose, mouth and beard, which are whole images.
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.drawImage(noseImage, mouseX + 8, mouseY + 5, 20);

        graphics.drawImage(mouseImage, mouseX, mouseY, 20);

        graphics.drawImage(beardImage, beardX, beardY, 20);

        // The hand is the 23 by 21 region at x offset 16 in the sheet.
        graphics.setClip(handX, handY, 23, 21);

        graphics.drawImage(this.organImage, handX - 16, handY, 20);
    }

    private void drawEyeballs(Graphics graphics) {
        this.leftEyeball.draw(graphics);
        this.rightEyeball.draw(graphics);
    }

    /**
     * Public entry used to start this round at a given level: it sets time, tolerance and a new
     * left speed, and at level 1 it reloads experience and clears all five skill gains.
     */
    public final void setLevel(int level) {
        this.level = level;

        computeLimits();

        randomizeSpeed();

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

    private void loadImages() {
        try {
            this.organImage = Image.createImage("/pic/orgen.png");
            headImage = Image.createImage("/pic/head.png");
            mouseImage = Image.createImage("/pic/mouse2.png");
            noseImage = Image.createImage("/pic/1.png");
            hairImage = Image.createImage("/pic/hair.png");
            beardImage = Image.createImage("/pic/beard.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Places every part relative to the head corner; the eyes, sockets and hand are chained to the
     * left eye, so moving it moves them all.
     */
    private static void layoutSprites(int baseX, int baseY) {
        hairX = baseX + 15;
        hairY = baseY + 4;

        mouseX = baseX + 13;
        mouseY = baseY + 66;

        beardX = mouseX - 17;
        beardY = mouseY + 8;

        eyeLeftX = baseX + 20;
        eyeLeftY = baseY + 30;

        eyeRightX = eyeLeftX + 27;
        eyeRightY = eyeLeftY;

        leftEyeballX = eyeLeftX + 1;
        leftEyeballY = eyeLeftY + 9;

        rightEyeballX = leftEyeballX + 26;
        rightEyeballY = leftEyeballY;

        handX = eyeLeftX + 10;
        handY = eyeLeftY + 30;
    }

    private static void initRingPath() {
        ringPath = new Point[38];

        ringPath[0] = new Point(0, 0);
        ringPath[1] = new Point(1, 1);

        ringPath[2] = new Point(2, 2);

        ringPath[3] = new Point(2, 3);
        ringPath[4] = new Point(2, 4);
        ringPath[5] = new Point(3, 5);

        ringPath[6] = new Point(3, 6);
        ringPath[7] = new Point(3, 7);
        ringPath[8] = new Point(3, 8);
        ringPath[9] = new Point(3, 9);
        ringPath[10] = new Point(3, 10);
        ringPath[11] = new Point(3, 11);

        ringPath[12] = new Point(3, 12);
        ringPath[13] = new Point(3, 13);
        ringPath[14] = new Point(2, 14);
        ringPath[15] = new Point(2, 15);

        ringPath[16] = new Point(2, 16);
        ringPath[17] = new Point(1, 17);

        ringPath[18] = new Point(0, 18);
        ringPath[19] = new Point(-1, 18);

        ringPath[20] = new Point(-2, 17);
        ringPath[21] = new Point(-3, 16);
        ringPath[22] = new Point(-3, 15);
        ringPath[23] = new Point(-3, 14);

        ringPath[24] = new Point(-4, 13);
        ringPath[25] = new Point(-4, 12);
        ringPath[26] = new Point(-4, 11);
        ringPath[27] = new Point(-4, 10);
        ringPath[28] = new Point(-4, 9);
        ringPath[29] = new Point(-4, 8);
        ringPath[30] = new Point(-4, 7);
        ringPath[31] = new Point(-4, 6);
        ringPath[32] = new Point(-4, 5);

        ringPath[33] = new Point(-3, 4);
        ringPath[34] = new Point(-3, 3);
        ringPath[35] = new Point(-3, 2);

        ringPath[36] = new Point(-2, 1);
        ringPath[37] = new Point(-1, 0);
    }

    /**
     * Example: with tolerance 5, frames 10 and 14 differ by 4 and count as aligned, but only if
     * both speeds are equal.
     */
    private boolean eyeballsAligned() {
        int diff = Math.abs(this.leftEyeball.frame - this.rightEyeball.frame);
        return (diff <= this.tolerance) && (this.leftSpeed == this.rightSpeed);
    }

    private void randomizeSpeed() {
        // Seeded from the clock, so each call gets a new sequence.
        Random random = new Random(System.currentTimeMillis());
        int direction = 1;

        if (Math.abs(random.nextInt() % 2) == 0) {
            direction = -1;
        }
        // Magnitude cycles with the level: level 1 gives 1, level 2 gives 2, level 3 gives 3,
        // level 4 gives 1 again.
        this.leftSpeed = (direction * ((this.level - 1) % 3 + 1));
    }

    private void resetLevel(boolean nextLevel) {
        // Cleared so the next hide opens the pause menu unless a later step sets it again.
        this.leaving = false;

        // Next level uses computeLimits; a restart goes to level 25 or 20 when advanceLevel is 2,
        // otherwise to level 1 with the same 100 and 5 that computeLimits gives for level 1.
        if (nextLevel) {
            this.level += 1;
            computeLimits();
        } else if (MainMenuScreen.advanceLevel == 2) {
            if (!MainMenuScreen.inGame) {
                this.level = 25;
            } else {
                this.level = 20;
            }
            computeLimits();
        } else {
            this.level = 1;
            this.timeLeft = 100;
            this.tolerance = 5;
        }

        // In the single game, reaching a starting level reloads the stored experience for slots 2
        // and 4 and clears their gains.
        if (!MainMenuScreen.inGame) {
            super.bestLevel = ScoreStore.getScore(1);

            if ((this.level == 1) || ((MainMenuScreen.advanceLevel == 2)
                    && (this.level == 25))) {
                MainMenuScreen.expLevels[2] = ScoreStore.getScore(28);

                MainMenuScreen.expLevels[4] = ScoreStore.getScore(30);
                System.out.println(new StringBuffer("exp: ").append(MainMenuScreen.expLevels[2]).append(" ").append(MainMenuScreen.expLevels[4]).toString());

                MainMenuScreen.skillLevels[2] = 0;
                MainMenuScreen.skillLevels[4] = 0;
            }
        } else {
            MainMenuScreen.mixedGame = 1;

            super.bestLevel = ScoreStore.getScore(6);
        }

        // Each level starts with both eyeballs at frame 0, no hold, and the right speed at 0, so
        // the player must match the new left speed again.
        this.holding = false;
        this.rightEyeball.frame = 0;
        this.leftEyeball.frame = 0;
        this.rightSpeed = 0;

        randomizeSpeed();
    }

    private void computeLimits() {
        // Time drops by 0.2 s per level with a floor of 1.5 s: level 1 gives 100, level 43 gives
        // 16, and level 44 gives 14, raised to 15.
        this.timeLeft = (100 - (this.level - 1) * 2);

        if (this.timeLeft < 15) {
            this.timeLeft = 15;
        }

        // Tolerance is 5 up to level 10, 3 up to 20, 2 up to 30, and 1 after that.
        if (this.level <= 10) {
            this.tolerance = 5;
        } else if (this.level <= 20) {
            this.tolerance = 3;
        } else if (this.level <= 30) {
            this.tolerance = 2;
        } else {
            this.tolerance = 1;
        }
    }

    private void releaseResources() {
        // Stops the loop thread after its current frame, then drops every image, sprite and
        // buffer.
        this.running = false;

        this.leftEyeball = null;
        this.rightEyeball = null;

        ringPath = null;

        this.organImage = null;
        headImage = null;
        mouseImage = null;
        hairImage = null;
        beardImage = null;
        noseImage = null;

        super.bufferGraphics = null;

        super.backBuffer = null;

        // Clearing the shared instance makes getInstance build a new screen, which reloads the
        // images.
        currentScreen = null;
    }

    public final void update() {
        // Stops the loop and clears the inherited thread reference, then waits 100 ms so the loop
        // can see running is false.
        this.running = false;

        this.thread = null;

        sleep(100);
    }
}

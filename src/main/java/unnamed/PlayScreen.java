/*
 * Runs a memory game on a 128-pixel board. A face is drawn with one of five features missing and
 * is seen only through a moving slit in a black mask, and the player presses 1 to 5 to name the
 * missing feature within ten seconds. A thread started by showNotify calls updateState and then
 * drawFrame into the shared back buffer about every 30 ms, and paint copies that buffer to the
 * screen under the level and timer text. The byte state drives everything: -1 intro, 0 play, -3
 * success pause, 1 loading, -2 failure pause, 2 result menu. The images and layout fields are
 * static and shared until releaseResources clears them.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayScreen
        extends SkillCanvas
        implements Runnable
{
    /**
     * Set just before this screen hands the display to another screen, so the following hideNotify
     * skips opening the main menu; hideNotify then clears it.
     */
    private boolean leaving = false;

    private static int canvasWidth = 0;
    private static int canvasHeight = 0;
    private static int fontHeight = 0;
    private static int barHeight = 0;

    /**
     * Pixel positions of the head, the mouth and each feature lane, all derived from the head
     * origin by setPositions.
     */
    private static int headX = 0, mouseX = 0, lane0X = 0, lane1X = 0, lane4X = 0;
    private static int headY = 0, mouseY = 0, lane0Y = 0, lane1Y = 0, lane4Y = 0;
    private static int lane2LeftX = 0, lane2Y = 0, lane2RightX = 0;
    private static int lane3LeftX = 0, lane3Y = 0, lane3RightX = 0, lane3RightY = 0;
    private static int lane3LeftInnerX = 0, lane3RightInnerX = 0;

    private static Image headImage = null;
    private static Image mouseImage = null;
    private static Image beardImage = null;
    private static Image hairImage = null;
    private static Image markImage = null;
    private static Image optionImage = null;
    private static Image shadowImage = null;

    /**
     * Time the current state began; each state compares the elapsed time against this to decide
     * when to move on.
     */
    private long stateStart = 0;

    private boolean running = false;
    /**
     * volatile because hideNotify and showNotify write it on the UI thread while run reads it on
     * the game thread.
     */
    private volatile boolean hidden = false;

    private byte state = 0;

    /**
     * Countdown in tenths of a second; startLevel sets it to 100, so a level lasts ten seconds,
     * and paint shows it as seconds.tenths.
     */
    private int remainingTenths = 0;
    private int level = 0;
    /**
     * Pixels the slit advances per frame, and the slit's width; updateSpeed sets both from level.
     */
    private int step = 0;
    private int gap = 0;
    /**
     * Index 0..4 of the missing feature and of the player's pick; chosenKey stays -1 until a digit
     * is pressed during play.
     */
    private int correctKey = 0;
    private int chosenKey = 0;
    private int wipeX = 0;
    /**
     * True while the slit is still crossing the board; digit keys are ignored until it finishes.
     */
    private boolean animating = false;

    /**
     * Loads the images and then resets to level 1; any failure is swallowed, which can leave a
     * screen whose images are null.
     */
    public PlayScreen()
    {
        try
        {
            loadImages();
            resume();
        }
        catch (Exception ex)
        {
        }
    }


    /**
     * Lazily creates the one shared screen; releaseResources nulls currentScreen, so the next call
     * builds a fresh one.
     */
    public static Displayable getInstance()
    {
        if (SkillCanvas.currentScreen == null)
        {
            SkillCanvas.currentScreen = new PlayScreen();
        }
        return SkillCanvas.currentScreen;
    }

    /**
     * Loops until releaseResources or update clears running. While hidden, the loop body is
     * skipped, so the state and the countdown stand still. Each frame then sleeps whatever is left
     * of 30 ms: a frame that took 12 ms sleeps for 18.
     */
    public final void run()
    {
        stateStart = System.currentTimeMillis();


        while (running)
        {
            if (!hidden)
            {
                long frameStart = System.currentTimeMillis();

                try
                {
                    updateState();
                    drawFrame();
                }
                catch (Exception ex)
                {
                }

                // Repaints only the header and board area (the board sits at y 22 to 150) and
                // blocks until paint has run, so drawFrame cannot write the buffer while paint
                // copies it.
                repaint(7, 0, 128, 150);

                serviceRepaints();

                int delay = 30 - (int)(System.currentTimeMillis() - frameStart);

                if (delay > 0)
                {
                    try
                    {
                        Thread.sleep(delay);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
    }

    public final void keyPressed(int keyCode)
    {
        switch (state)
        {
        case 0:
            // KEY_NUM1 to KEY_NUM5 are consecutive key codes, so the subtraction maps '1' to 0 and
            // '5' to 4; updateState compares the result with correctKey on its next pass.
            if ((!animating) && (keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM5))
            {
                chosenKey = keyCode - Canvas.KEY_NUM1;
                return;
            }
            // left soft key
            if (keyCode == -6)
            {
                // Pauses the timer before handing the display to the main menu.
                super.stopTimer();
                this.leaving = true; // so that hideNotify does not open the menu a second time
                ((MainMenuScreen)MainMenuScreen.getInstance()).openScreen(this);
                return;
            }
            break;
        case 2:
            // Keys are ignored until the result transition in SkillCanvas reports that it is done.
            if (super.transitionDone)
            {
                // right soft key
                if (keyCode == -7)
                {
                    this.leaving = true;
                    // Exit path: stops the loop and frees the images and the buffer before the
                    // menu takes over.
                    releaseResources();
                    ((MainMenuScreen)MainMenuScreen.getInstance()).openScreen(this);
                    return;
                }
                // left soft key
                if (keyCode == -6)
                {
                    // Retry path: restarts at level 1, or at 25 standalone or 20 in mixed play
                    // when advanceLevel is 2. In that case updateSpeed must run again, because
                    // startLevel computed the speed for level 1.
                    startLevel(false);
                    if (MainMenuScreen.advanceLevel == 2)
                    {
						System.out.println("advanced level up,game4");
						if (!MainMenuScreen.inGame)
						{
							level = 25;
						}
						else
						{
							level = 20;
						}

						updateSpeed();

                    }

					if(MainMenuScreen.inGame)
					{
						System.out.println("clear exp");

						// In mixed play, reloads stored experience from slots 26 to 30 and zeroes
						// the gains of this run, as setLevel does at level 1.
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

					// Returns to the intro state; the layout and key chosen by startLevel are
					// kept.
					this.stateStart = System.currentTimeMillis();
					this.state = -1;

					repaint();
					serviceRepaints();
				}
			}

        }
    }

    public final void paint(Graphics g)
    {
        try
        {
            SkillCanvas.drawBackground(g);

            if (this.state == 2)
            {
                SkillCanvas.drawButtons(g);
            }


            g.setFont(SkillCanvas.smallFont);
            g.setColor(255, 255, 255);


            g.drawString("关:" + this.level + "/" + super.bestLevel, 10, 4, 20);

            // Splits the tenths into seconds and one digit. At -1, the last value before failure,
            // -1/10 is 0 and -1%10 is -1, so the clamp shows 0.0 instead of 0.-1.
            int i = this.remainingTenths / 10;
            int j = this.remainingTenths % 10;

            if (j < 0)
            {
                j = 0;
            }

            // Anchor 24 is TOP|RIGHT, so the time is right-aligned at x 125; anchor 20 is
            // TOP|LEFT.
            g.drawString("" + i + "." + j, 125, 4, 24);

            if (super.backBuffer != null)
            {
                g.drawImage(super.backBuffer, 7, 22, 20);
            }
        }
        catch (Exception localException)
        {
        }
    }

    public final void showNotify()
    {
        // The first showing starts the game thread; later showings only clear the pause flags.
        if (!this.running)
        {
            this.running = true;

            new Thread(this).start();
        }

        this.hidden = false;
        super.paused = false;
    }

    public final void hideNotify()
    {
        if (this.running)
        {
            this.hidden = true;
        }

        // Any hide not announced through leaving stops the timer and sends the player to the main
        // menu.
        if (!this.leaving)
        {
            super.stopTimer();
            ((MainMenuScreen)MainMenuScreen.getInstance()).openScreen(this);
        }
        else
        {
            this.leaving = false;
        }
    }

    public final void prepareScreen()
    {
        // Standalone play applies skill levels 0 and 3, the two skills that updateState raises
        // after each win; mixed play applies all five.
        if (MainMenuScreen.inGame)
        {
            for (int i = 0; i < 5; i++)
            {
                super.levelUpSkill(i);
            }
        }
        else
        {
            super.levelUpSkill(0);
            super.levelUpSkill(3);
        }
    }

    public final void onExit()
    {
        releaseResources();
    }


    public final void setLevel(int newLevel)
    {
        // Sets the starting level from outside and recomputes the speed; at level 1 it also
        // reloads stored experience and zeroes earned gains.
        this.level = newLevel;
        updateSpeed();

		if(this.level == 1)
		{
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

    private void resume()
    {
        // Needs optionImage to be loaded, since barHeight comes from its height. Leaves running
        // false so that showNotify starts the thread.
        canvasWidth = 128;
        canvasHeight = 128;
        this.state = -1;
        this.running = false;
        fontHeight = smallFont.getHeight();
        barHeight = optionImage.getHeight();

        startLevel(false);

        System.gc();
    }

    private void updateState()
    {
        // Advances the state machine; only the game thread calls it, before each drawFrame.
        long now = System.currentTimeMillis();

        switch (this.state)
        {
        // Success pause: after one second the level goes up and the loading state begins.
        case -3:
            if (now - this.stateStart >= 1000L)
            {
                startLevel(true);
                this.state = 1;
                this.stateStart = now;

                SkillCanvas.playSuccessMusic();
            }

            break;

        // Failure pause: after one second the result state begins, with a new best saved first.
        case -2:
            if (now - this.stateStart >= 1000L)
            {
                this.state = 2;
                this.stateStart = now;

                // A new best is saved only when it beats bestLevel: slot 5 for standalone play,
                // slot 6 for inGame.
                if (this.level > super.bestLevel)
                {
					if(!MainMenuScreen.inGame)
					{
						ScoreStore.saveScore(5, this.level, "scan");
					}else
					{
						ScoreStore.saveScore(6, this.level, "mix");
					}
                }

                // levelNumber gets the last level cleared, one below the level that failed.
                super.levelNumber = (this.level - 1);
                super.showResult(5);
            }
            break;

        case -1:
            if (now - this.stateStart >= 800L)
            {
                this.stateStart = now;
                this.state = 0;
            }

            break;

        case 0:
            // Ticks the countdown every 100 ms. The count runs from 100 down to -1, and failure
            // comes on the tick after it reaches -1.
            if (now - this.stateStart >= 100L)
            {
                this.stateStart = now;

                if (this.remainingTenths < 0)
                {
                    System.out.println("failture,time up");
                    this.state = -2;
                    this.stateStart = System.currentTimeMillis();
                    return;
                }

                this.remainingTenths--;
            }

            // While the slit crosses, only the wipe advances; keyPressed also refuses digits
            // during this time.
            if (this.animating)
            {
                updateWipe();
                return;
            }

            // Any pick ends the level: a right pick leads to success, a wrong one to failure.
            if (this.chosenKey != -1)
            {
                if (this.chosenKey == this.correctKey)
                {
                    this.state = -3;
                    this.stateStart = System.currentTimeMillis();
                }
                else
                {
                    this.state = -2;
                    this.stateStart = System.currentTimeMillis();
                }
            }
            break;

        case 1:
            // After 1.5 s of loading, standalone play goes to the next round's intro, while mixed
            // play hands off to another random game.
            if (now - this.stateStart >= 1500L)
            {
                if (!MainMenuScreen.inGame)
                {
                    this.stateStart = now;
                    this.state = -1;

                    int i = this.level - 1;

                    if (MainMenuScreen.advanceLevel == 2)
                    {
						if(!MainMenuScreen.inGame)
						{
							i -= 25;
						}else
						{
							i -= 20;
						}
                    }

                    // The gain per win is 10 + i*i/10, where i is the level just cleared minus the
                    // advanced start offset. Clearing level 11 gives i = 10 and a gain of 10 +
                    // 100/10 = 20. Each skill is capped at 300.
                    int j = MainMenuScreen.skillLevels[3] + (10 + i * i / 10) * 1;

					if(j < 300)
					{
						MainMenuScreen.skillLevels[3] = j;
					}else
					{
						MainMenuScreen.skillLevels[3] = 300;
					}

					j = MainMenuScreen.skillLevels[0] + (10 + i * i / 10) * 1;

					if(j < 300)
					{
						MainMenuScreen.skillLevels[0] = j;
					}else
					{
						MainMenuScreen.skillLevels[0] = 300;
					}

                }
                else
                {
                    int k = 0;
                    // Frees resources before the next screen is created; leaving keeps hideNotify
                    // from opening the menu when the display switches.
                    releaseResources();

                    int i = this.level - 1;

                    if (MainMenuScreen.advanceLevel == 2)
                    {
						if(!MainMenuScreen.inGame)
						{
							i -= 25;
						}else
						{
							i -= 20;
						}
                    }

                    for (int j = 0; j < 5; j++)
                    {
						k = MainMenuScreen.skillLevels[j] + (10 + i * i / 10) * 1;

						if(k < 300)
						{
							MainMenuScreen.skillLevels[j] = k;
						}else
						{
							MainMenuScreen.skillLevels[j] = 300;
						}
                    }

                    Displayable nextScreen = SkillCanvas.createRandomScreen(this.level);


                    this.leaving = true;
                    Display.getDisplay(QDogMIDlet.instance).setCurrent(nextScreen);
                }
            }
            break;
        }


    }

    /**
     * Moves the slit right by step each frame until it passes canvasWidth. With step 5 it reaches
     * 130 after 26 frames, and the next call ends the animation.
     */
    private void updateWipe()
    {
        if (this.wipeX <= canvasWidth)
        {
            this.wipeX += this.step;
        }
        else
        {
            this.animating = false;
        }
    }

    private void pickKey()
    {

        // Picks the missing feature 0..4; taking abs of the remainder keeps negative nextInt
        // values in range.
        correctKey = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 5);
        System.out.println("key: " + (correctKey + 1));

    }

    private void randomizeLayout()
    {

        // Places the head at a random x from -42 to 85, so it can stick out past either edge. The
        // random y keeps the head below the header text and its bottom above the option bar.
        Random random = new Random(System.currentTimeMillis());

        int i = Math.abs(random.nextInt() % 128) - 42;

        int j = headImage.getHeight();
        int k = canvasHeight - fontHeight - barHeight - j;

        int l = Math.abs(random.nextInt() % k) + fontHeight - 10;

        setPositions(i, l);
    }

    private static void setPositions(int i, int j)
    {

        // Each feature position is a fixed offset from the head origin (i, j); the shared -20 and
        // +10 terms shift them all alike.
        headX = i;
        headY = j;
        mouseX = i + 31 - 20;
        mouseY = j + 55 + 10;
        lane0X = i + 33 - 20;
        lane0Y = j - 8 + 10;
        lane4X = i + 49 - 20;
        lane4Y = j + 48 + 10;
        lane1X = i + 16 - 20;
        lane1Y = j + 64 + 10;
        lane2LeftX = i + 39 - 20;
        lane2Y = j + 18 + 10;
        lane2RightX = i + 66 - 20;
        lane3LeftX = i + 40 - 20;
        lane3Y = j + 27 + 10;
        lane3RightX = i + 66 - 20;
        lane3RightY = j + 27 + 10;
        lane3LeftInnerX = lane3LeftX + 4;
        lane3RightInnerX = lane3RightX + 4;
    }

    private void drawFrame()
    {
        // Renders the current state into the back buffer that paint copies.
        Graphics g = super.bufferGraphics;

        switch (this.state)
        {
        case -3:
        case -2:
            drawBoard(g);
            break;
        case -1:
            // Intro frame: a black board with the option bar at the bottom.
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(255, 0, 128);
            g.fillRect(0, canvasHeight - barHeight, canvasWidth, barHeight);
            g.drawImage(optionImage, canvasWidth - optionImage.getWidth() >> 1, canvasHeight - barHeight, 20);

            break;

        case 0:

            // During play the face is drawn only while the slit moves, and drawWipe then blacks
            // out everything but the slit. Once the slit has passed the right edge, the board
            // stays fully black.
            if (this.animating)
            {
                drawBoard(g);
            }

            drawWipe(g);

            g.setColor(255);

            break;
        case 1:
            if (g != null)
            {
                SkillCanvas.drawLoading(g, this.level);
            }
            break;
        }

    }

    private void drawBoard(Graphics g)
    {
        // Draws the face with every feature except the missing one. In the success or failure
        // states, the missing lane shows the feature the player picked at that lane's height, so a
        // wrong answer is visible.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(825054);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(headImage, headX, headY, 20);
        g.drawImage(shadowImage, mouseX + 8, mouseY + 5, 20);
        g.drawImage(mouseImage, mouseX, mouseY, 20);

        for (int i = 0; i < 5; i++)
        {
            if (i == this.correctKey)
            {
                if ((this.state == -2) || (this.state == -3))
                {
                    drawLane(g, i, this.chosenKey);
                }
            }
            else
            {
                drawLane(g, i, i);
            }
        }

        g.setClip(0, 0, 128, 128);
        g.setColor(255, 0, 128);
        g.fillRect(0, canvasHeight - barHeight, canvasWidth, barHeight);
        g.drawImage(optionImage, canvasWidth - optionImage.getWidth() >> 1, canvasHeight - barHeight, 20);
    }

    private void drawWipe(Graphics g)
    {

        // Blacks out everything left of wipeX and right of wipeX+gap above the bar, leaving a slit
        // gap pixels wide; with wipeX 40 and gap 30, columns 40 to 69 stay visible.
        g.setClip(0, 0, 128, 128);
        int i = canvasHeight - barHeight;
        g.setColor(0);


        g.fillRect(0, 0, this.wipeX, i);

        int j = this.wipeX + this.gap;
        g.fillRect(j, 0, canvasWidth - j, i);
    }

    private static void drawLane(Graphics g, int lane, int feature)
    {
        // lane chooses the vertical position and feature chooses the image and horizontal
        // position; they differ only when the player's pick is drawn in the missing lane.
        int i = 0;

        switch (lane)
        {
        case 0:
            i = lane0Y;
            break;
        case 1:
            i = lane1Y;
            break;
        case 2:
            i = lane2Y;
            break;
        case 3:
            i = lane3Y;
            break;
        case 4:
            i = lane4Y;
        }

        switch (feature)
        {
        case 0:
            g.setClip(0, 0, 128, 128);
            g.drawImage(hairImage, lane0X, i, 20);
            break;
        case 1:
            g.setClip(0, 0, 128, 128);
            g.drawImage(beardImage, lane1X, i, 20);
            break;
        case 2:
            // Each clip window cuts one region out of markImage, and the image is offset so that
            // the wanted part lands inside the clip.
            g.setClip(lane2LeftX, i, 16, 7);
            g.drawImage(markImage, lane2LeftX - 19, i - 21, 20);
            g.setClip(lane2RightX, i, 16, 7);
            g.drawImage(markImage, lane2RightX - 19, i - 21, 20);
            break;
        case 3:
            g.setClip(lane3LeftX, i, 16, 29);
            g.drawImage(markImage, lane3LeftX, i - 9, 20);
            g.setClip(lane3RightX, i, 16, 29);
            g.drawImage(markImage, lane3RightX, i - 9, 20);
            g.setClip(lane3LeftInnerX, i + 2, 9, 9);
            g.drawImage(markImage, lane3LeftInnerX, i + 2, 20);
            g.setClip(lane3RightInnerX, i + 2, 9, 9);
            g.drawImage(markImage, lane3RightInnerX, i + 2, 20);
            break;
        case 4:
            g.setClip(lane4X, i, 23, 21);
            g.drawImage(markImage, lane4X - 16, i, 20);
        }
    }

    private static void loadImages()
    {
        try
        {
            // A failed load is only logged, and the images after it in this list are not loaded.
            markImage = Image.createImage("/pic/orgen.png");
            headImage = Image.createImage("/pic/head.png");
            mouseImage = Image.createImage("/pic/mouse2.png");
            hairImage = Image.createImage("/pic/hair.png");
            beardImage = Image.createImage("/pic/beard.png");
            optionImage = Image.createImage("/pic/option.png");
            shadowImage = Image.createImage("/pic/1.png");
        }
        catch (Exception ex)
        {
            System.out.println("error in load resource !");
        }
    }

    private void releaseResources()
    {
        // Stops the game loop and drops the shared images and the buffer; getInstance then builds
        // a new screen, whose constructor reloads the images.
        this.running = false;

        markImage = null;
        headImage = null;
        mouseImage = null;
        hairImage = null;
        beardImage = null;
        optionImage = null;
        shadowImage = null;

        super.bufferGraphics = null;
        super.backBuffer = null;

        SkillCanvas.currentScreen = null;
    }

    private void updateSpeed()
    {
        // Speed rises with level: step 5 and gap 30 up to level 10, 10 and 25 up to 20, and 15 and
        // 20 up to 30. After that each level is one pixel faster and narrower, so level 40 gives
        // 25 and 10, and 31 and 4 holds from level 46 on.
        if (this.level <= 10)
        {
            this.step = 5;
            this.gap = 30;
        }
        else if (this.level <= 20)
        {
            this.step = 10;
            this.gap = 25;
        }
        else if (this.level <= 30)
        {
            this.step = 15;
            this.gap = 20;
        }
        else if (this.level >= 46)
        {
            this.step = 31;
            this.gap = 4;
        }
        else
        {
            this.step = (15 + (this.level - 30));
            this.gap = (20 - (this.level - 30));
        }
    }

    private void startLevel(boolean nextLevel)
    {
        // Resets the per-level state; nextLevel true advances one level and false restarts at 1.
        // resume, the retry key and each win call it.
        this.leaving = false;

        if (nextLevel)
        {
            this.level += 1;
        }
        else
        {
            this.level = 1;
        }

        updateSpeed();


		if(!MainMenuScreen.inGame)
		{
			// bestLevel holds the stored best for this mode and is shown beside the level.
			super.bestLevel = ScoreStore.getScore(5);
			if(this.level == 1)
			{
				MainMenuScreen.expLevels[0] = ScoreStore.getScore(26);
				MainMenuScreen.expLevels[3] = ScoreStore.getScore(29);
				MainMenuScreen.skillLevels[0] = 0;
				MainMenuScreen.skillLevels[3] = 0;
			}
		}else
		{
			MainMenuScreen.mixedGame = 5;
			super.bestLevel = ScoreStore.getScore(6);
		}


        this.remainingTenths = 100;
        this.wipeX = 0;
        // -1 means no answer yet; updateState judges the level only once this changes.
        this.chosenKey = -1;

        this.animating = true;

        pickKey();
        randomizeLayout();
    }

    public final void update() {
		// Ends the game loop, clears the base class thread reference and waits 100 ms so that run
		// can notice.
		running = false;
		super.thread = null;

		SkillCanvas.sleep(100);
	}
}

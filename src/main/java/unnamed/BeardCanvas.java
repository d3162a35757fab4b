/*
 * A beard-trimming minigame on a 128x128 back buffer. A background thread ticks about every 80 ms:
 * updateState advances a state machine, drawFrame redraws the buffer, and paint copies the buffer
 * to the screen under a level and timer header. The states run in this order: 3 counts down and
 * picks beards to grow, 4 grows them pixel by pixel, and 5 lets number keys trim them against a
 * timer. Trimming all six back to their initial lengths leads through -1 to the next level (state
 * 1). Over-trimming or running out of time leads through -2 to the result screen (state 2).
 * Lengths are kept in units in initialLengths and targetLengths, and in pixels in currentLengths,
 * where pixels = units * (growthRates[k] >> 2).
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BeardCanvas extends SkillCanvas implements Runnable {
    /**
     * Loop condition for run; set before the thread starts in showNotify and cleared by
     * releaseResources and update, which lets run return after its current iteration.
     */
    private boolean running;//运行标志位
    /**
     * Written by the UI callbacks and read by the game thread, hence volatile; while true the loop
     * does no update, draw or sleep work.
     */
    private volatile boolean hidden;
    private int level;//关卡
    /**
     * Values used: -2 failure animation, -1 pass animation, 1 pause after passing, 2 result screen
     * with buttons, 3 waiting to grow, 4 growing, 5 trimming.
     */
    private int state;//状态
    /**
     * Counted in tenths of a second: 37 is shown as "3.7".
     */
    private int countdown;//屏幕右边显示时间,读秒用

    /**
     * Reference time for the 100 ms ticks of states 3 and 5 and the 1500 ms pause of state 1.
     */
    private long stateStartTime;

    /**
     * Units from 1 to 4, drawn at random in createBeards; the level is passed when every target is
     * trimmed back to these.
     */
    private int[] initialLengths = null;//胡子原始长度
    /**
     * Units after growth, filled in state 3; each cut lowers one entry by 1.
     */
    private int[] targetLengths = null;//胡子目标长度

    /**
     * Pixel widths actually drawn; state 4 raises them one pixel per frame, and a cut sets them
     * directly.
     */
    private int[] currentLengths = null;//胡子当前显示长度

    /**
     * Set in startLevel; rate >> 2 is pixels per unit, so 33 >> 2 = 8 and four units are 32 px.
     */
    private int[] growthRates = null;//每根胡子的满长度(像素)
    /**
     * Chosen by chooseChangeCount, then lowered in state 3 if fewer beards can still grow; that
     * lowered value is kept until chooseChangeCount runs again.
     */
    private int changeCount = 1;//一次生长的胡子数量,由关卡决定

    /**
     * Starts at headY + 50; state -2 moves it up 9 px and state -1 moves it down 9 px, and
     * drawHead draws two 9x9 patches at this y.
     */
    private int scissorY = 0;//动画部件的y坐标
    /**
     * 0 means no scissor animation, 1 means the first scissor frame is next, and 2 means the
     * second and last frame is next.
     */
    private int cutStage = 0;//阶段
    /**
     * -1 while no cut is animating; a trim key starts a cut only in that case.
     */
    private int cutIndex = -1;//胡子index

    /**
     * Also cleared at the start of every level in startLevel.
     */
    private boolean skipHide = false;//切换界面时跳过hideNotify的处理

    /**
     * Static, so they are shared by every instance; loadImages fills them and releaseResources
     * drops them.
     */
    private static Image headImage = null;
    private static Image mouseImage = null;
    private static Image handImage = null;
    private static Image beardImage = null;
    private static Image hairImage = null;
    private static Image orgenImage = null;
    private static Image scissorsImage = null;
    private static Image iconImage = null;

    /**
     * Computed in init from the head image size so the head sits centred in the 128-wide buffer;
     * every drawing offset is relative to these.
     */
    private static int headX = 0;
    private static int headY = 0;

    /**
     * loadImages must run before init, because init reads headImage's size; any exception from
     * either is discarded.
     */
    public BeardCanvas() {
        try {
            loadImages();
            init();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the canvas lazily into the shared currentScreen; releaseResources clears that field,
     * so the next call builds a fresh canvas and reloads the images.
     */
    public static Displayable getInstance() {
        if (currentScreen == null) {
            currentScreen = new BeardCanvas();
        }
        return currentScreen;
    }


    public final void run() {
        // Starts the first timed state's clock when the thread starts rather than when the canvas
        // was built.
        stateStartTime = System.currentTimeMillis();
        while (running) {
            if (!hidden) {
                long frameStart = System.currentTimeMillis();
                try {
                    updateState();
                    drawFrame();
                    // The region 7..135 by 0..150 covers the header row and the 128x128 buffer
                    // that paint draws at (7, 22), whose bottom edge is 22 + 128 = 150.
                    super.repaint(7, 0, 128, 150);
                    // Blocks until paint has copied the buffer, so the next updateState/drawFrame
                    // does not draw into it mid-copy.
                    super.serviceRepaints();
                } catch (Exception e) {
                }
                int v;
                // Sleeps the rest of an 80 ms frame: a frame that took 30 ms sleeps 50 ms, and one
                // that took 80 ms or more does not sleep.
                if ((v = 80 - (int) (System.currentTimeMillis() - frameStart)) > 0) {
                    try {
                        Thread.sleep(v);
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }


    /**
     * Draws in this order: background, buttons only on the result screen, the header text, then
     * the buffer, so the buffer lies on top.
     */
    public final void paint(Graphics graphics) {
        try {
            drawBackground(graphics);
            if (state == 2) {  // 显示下一关/退出
                drawButtons(graphics);
            }
            graphics.setFont(smallFont);
            graphics.setColor(255, 255, 255);

            // 显示当前关
            graphics.drawString(new StringBuffer("关:").append(level).append("/").append(bestLevel).toString(), 10, 4, 20);
            int v;
            // Keeps the tenths digit from showing a minus sign.
            if ((v = countdown % 10) < 0) {
                v = 0;
            }

            // 显示读秒
            graphics.drawString(new StringBuffer().append(countdown / 10).append(".").append(v).toString(), 125, 4, 24);
            if (backBuffer != null) {  // 画布buffer不为空,是SkillCanvas成员.从屏幕(7,22)开始画
                graphics.drawImage(backBuffer, 7, 22, 20);
            }
        } catch (Exception E) {
        }
    }


    /**
     * Keys act by state: on the result screen only after transitionDone, in states 3 and 4 only
     * the -6 exit, and in state 5 exit or trim.
     */
    public final void keyPressed(int value) {
        switch (state) {
            case 2:
                if (transitionDone) {
                    if (value == -7) {
                        // Set before leaving so that the hideNotify caused by the screen change
                        // does not open the menu a second time; releaseResources also ends the
                        // game thread.
                        skipHide = true;
                        releaseResources();
                        ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
                    } else if (value == -6) {
                        // Restarts at level 1; in advanced mode the level is then set to 20 and
                        // chooseChangeCount recomputes the values, e.g. countdown 20 - (20 - 19) =
                        // 19 and changeCount 2 or 3.
                        startLevel(false);
                        if (MainMenuScreen.advanceLevel == 2) {
                            System.out.println("advanced level up,game4");
                            level = 20;  //  从21关开始
                            chooseChangeCount();
                        }
                        // In mixed mode a restart reloads all five experience values from score
                        // slots 26 to 30 and zeroes the skill progress gained so far.
                        if (MainMenuScreen.inGame) {
                            System.out.println("clear exp");
                            //   重置经验与技能数据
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

                        repaint();
                        serviceRepaints();

                    }
                }
                break;
            // Growth cannot be interrupted except by the -6 exit to the menu.
            case 3://等待生长
            case 4://胡子生长中
                if (value == -6) {
                    stopTimer();
                    skipHide = true;
                    ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
                    return;
                }
                break;
            // Each number key names one beard and its full pixel length: 1, 4 and 7 are the left
            // beards 0 to 2, and 3, 6 and 9 are the right beards 3 to 5.
            case 5:
                switch (value) {
                    case -6:
                        stopTimer();
                        skipHide = true; // so that hideNotify does not open the menu a second time
                        ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
                        return;
                    // Beard 0, full length 33 px.
                    case KEY_NUM1:
                        int row = 0;
                        int col = 33;
                        // cutIndex returns to -1 only when drawScissors finishes the second frame
                        // of the previous cut.
                        if (row > -1 && cutIndex == -1) {
                            int i = targetLengths[row] - 1;
                            if (i < initialLengths[row]) {
                                state = -2;  //   剪得比初始长度还短,失败
                                stateStartTime = System.currentTimeMillis();
                                return;
                            }
                            cutStage = 1;
                            cutIndex = row;  //  正在修剪的胡子索引
                            // For example, a target of 3 units drops to 2, giving 2 * (33 >> 2) =
                            // 16 px, which drawBeards shows at once with no shrinking animation.
                            targetLengths[row]--;
                            currentLengths[row] = targetLengths[row] * (col >> 2);  // 缩短一格后的像素长度
                            return;
                        }
                    // Beard 1, full length 32 px.
                    case KEY_NUM4:
                        row = 1;
                        col = 32;


                        if (row > -1 && cutIndex == -1) {
                            int i = targetLengths[row] - 1;
                            if (i < initialLengths[row]) {
                                state = -2;  //   剪得比初始长度还短,失败
                                stateStartTime = System.currentTimeMillis();
                                return;
                            }
                            cutStage = 1;
                            cutIndex = row;  //  正在修剪的胡子索引
                            targetLengths[row]--;
                            currentLengths[row] = targetLengths[row] * (col >> 2);  // 缩短一格后的像素长度
                            return;
                        }
                    // Beard 2, full length 24 px.
                    case KEY_NUM7:
                        row = 2;
                        col = 24;


                        if (row > -1 && cutIndex == -1) {
                            int i = targetLengths[row] - 1;
                            if (i < initialLengths[row]) {
                                state = -2;  //   剪得比初始长度还短,失败
                                stateStartTime = System.currentTimeMillis();
                                return;
                            }
                            cutStage = 1;
                            cutIndex = row;  //  正在修剪的胡子索引
                            targetLengths[row]--;
                            currentLengths[row] = targetLengths[row] * (col >> 2);  // 缩短一格后的像素长度
                            return;
                        }
                    // Beard 3, full length 33 px.
                    case KEY_NUM3:
                        row = 3;
                        col = 33;


                        if (row > -1 && cutIndex == -1) {
                            int i = targetLengths[row] - 1;
                            if (i < initialLengths[row]) {
                                state = -2;  //   剪得比初始长度还短,失败
                                stateStartTime = System.currentTimeMillis();
                                return;
                            }
                            cutStage = 1;
                            cutIndex = row;  //  正在修剪的胡子索引
                            targetLengths[row]--;
                            currentLengths[row] = targetLengths[row] * (col >> 2);  // 缩短一格后的像素长度
                            return;
                        }
                    // Beard 4, full length 31 px.
                    case KEY_NUM6:
                        row = 4;
                        col = 31;


                        if (row > -1 && cutIndex == -1) {
                            int i = targetLengths[row] - 1;
                            if (i < initialLengths[row]) {
                                state = -2;  //   剪得比初始长度还短,失败
                                stateStartTime = System.currentTimeMillis();
                                return;
                            }
                            cutStage = 1;
                            cutIndex = row;  //  正在修剪的胡子索引
                            targetLengths[row]--;
                            currentLengths[row] = targetLengths[row] * (col >> 2);  // 缩短一格后的像素长度
                            return;
                        }
                    // Beard 5, full length 24 px.
                    case KEY_NUM9:
                        row = 5;
                        col = 24;


                        if (row > -1 && cutIndex == -1) {
                            int i = targetLengths[row] - 1;
                            if (i < initialLengths[row]) {
                                state = -2;  //   剪得比初始长度还短,失败
                                stateStartTime = System.currentTimeMillis();
                                return;
                            }
                            cutStage = 1;
                            cutIndex = row;  //  正在修剪的胡子索引
                            targetLengths[row]--;
                            currentLengths[row] = targetLengths[row] * (col >> 2);  // 缩短一格后的像素长度
                            return;
                        }
                }
                break;
        }
    }


    public final void showNotify() {
        // The thread starts only once. running stays true until releaseResources or update
        // clears it.
        if (!running) {
            running = true;
            Thread thread = new Thread(this);
            thread.start();
        }
        hidden = false;
        // Clears the inherited paused flag along with hidden so the loop resumes drawing.
        super.paused = false;
    }


    /**
     * A hide caused by anything other than this class's own navigation stops the timer and shows
     * the menu; a hide caused by its own navigation only consumes the one-shot skipHide flag.
     */
    public final void hideNotify() {
        hidden = true;
        if (!skipHide) {
            stopTimer();
            ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
        } else {
            skipHide = false;
        }
    }

    /**
     * In mixed mode all five skills are processed; alone, only skills 1 and 4, the same two that
     * state 1 awards experience to.
     */
    public final void prepareScreen() {
        if (MainMenuScreen.inGame) {
            for (int m = 0; m < 5; m++) {
                levelUpSkill(m);
            }
        } else {
            levelUpSkill(1);
            levelUpSkill(4);
        }
    }


    public final void onExit() {
        releaseResources();
    }

    /**
     * Runs once per frame on the game thread; each case returns after at most one step.
     */
    private void updateState() {
        long sysTime = System.currentTimeMillis();
        switch (state) {
            // Moves up one pixel per frame: from headY + 50 to headY + 41 takes 9 frames, about
            // 0.7 s.
            case -2: // 失败:动画部件上移,结束后显示结果
                if (scissorY > headY + 50 - 9) {
                    scissorY--;
                } else {
                    // Restores the full buffer clip before switching to the result screen.
                    bufferGraphics.setClip(0, 0, 128, 128);
                    state = 2;
                    // bestLevel holds the best record read in startLevel: slot 4 in this game
                    // alone, slot 6 in mixed mode.
                    if (level > bestLevel) {  // 历史记录level超过旧纪录
                        // The record is written to the same slot that startLevel reads bestLevel
                        // from: slot 4 alone, slot 6 in mixed mode.
                        if (!MainMenuScreen.inGame) {
                            ScoreStore.saveScore(4, level, "cut_beard");
                        } else {
                            ScoreStore.saveScore(6, level, "mix");
                        }
                    }
                    levelNumber = level - 1;  //  用于显示本次通关等级
                    showResult(4);
                }
                return;

            case -1:
                // Mirrors the failure animation downward to headY + 59, then starts the next
                // level.
                if (scissorY < headY + 50 + 9) {
                    scissorY++;
                } else {
                    bufferGraphics.setClip(0, 0, 128, 128);
                    startLevel(true);
                }
                return;
            case 1:   //刚过关
                // startLevel(true) has already chosen the countdown and changeCount, so after the
                // 1.5 s pause state 3 can begin directly.
                if (sysTime - stateStartTime >= 1500L) {
                    if (!MainMenuScreen.inGame) {
                        state = 3;
                        // Gain is 10 + exp * exp / 10 with integer division, capped at 300; level
                        // 6 gives exp 5 and a gain of 10 + 25 / 10 = 12.
                        int exp = level - 1;
                        if (MainMenuScreen.advanceLevel == 2) {
                            exp -= 20;
                        }
                        int newExp;
                        if ((newExp = (MainMenuScreen.skillLevels[1] + (10 + exp * exp / 10) * 1)) < 300) {
                            MainMenuScreen.skillLevels[1] = newExp;  //   加技能经验
                        } else {
                            MainMenuScreen.skillLevels[1] = 300;
                        }
                        int otherExp;
                        if ((otherExp = (MainMenuScreen.skillLevels[4] + (10 + exp * exp / 10) * 1)) < 300) {
                            MainMenuScreen.skillLevels[4] = otherExp;
                        } else {
                            MainMenuScreen.skillLevels[4] = 300;
                        }
                    } else {
                        // In mixed mode this canvas is torn down and the next screen, given the
                        // current level, takes over. The state 1 branch of drawFrame checks for a
                        // null buffer because releaseResources clears it here, during the same
                        // frame.
                        int j = 0;
                        releaseResources();
                        int levelIn = level - 1;
                        if (MainMenuScreen.advanceLevel == 2) {
                            levelIn = -20 + levelIn;
                        }
                        int newExp;
                        for (int index = 0; index < 5; index++) {
                            if ((newExp = (MainMenuScreen.skillLevels[index] + (10 + levelIn * levelIn / 10) * 1)) < 300) {
                                MainMenuScreen.skillLevels[index] = newExp;  //   加技能经验
                            } else {
                                MainMenuScreen.skillLevels[index] = 300;
                            }
                        }


                        Displayable screen = SkillCanvas.createRandomScreen(level);
                        // Set so that the hideNotify raised by setCurrent does not open the menu.
                        skipHide = true;
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(screen);
                    }
                }
                return;

            case 3: //  每100毫秒倒数一次,倒计时结束后让部分胡子生长
                if (sysTime - stateStartTime >= 100L) {
                    stateStartTime = sysTime;
                    if (countdown > 0) {
                        countdown--;
                    } else {
                        System.out.println("to grow");
                        if (targetLengths == null) {
                            targetLengths = new int[6];
                        }

                        // Seeded from the clock, like every Random in this class.
                        Random rand = new Random(System.currentTimeMillis());
                        int fullCount = 0;
                        int starIndex = 0;

                        // Beards already at 4 units cannot grow.
                        for (int h = 0; h < 6; h++) {
                            if (initialLengths[h] == 4) {
                                fullCount++;
                            }
                        }

                        int needChange = 6 - fullCount;  //  还能生长的胡子根数
                        if (changeCount > needChange) {
                            // For example, changeCount 3 with four beards at 4 units becomes 2;
                            // with all six full it becomes 0, and state 4 then finishes at once.
                            changeCount = needChange;  //  生长根数不超过可生长根数
                        }

                        System.out.println("changeCount: " + changeCount);
                        int[] changeIndexArr = new int[changeCount];
                        for (int m = 0; m < changeIndexArr.length; m++) {
                            changeIndexArr[m] = -1;
                        }

                        // Draws distinct indices in 0..5 by rejection, redrawing while a pick
                        // repeats an earlier one or names a full beard; this ends because
                        // changeCount never exceeds the number of beards that can still grow.
                        for (int k = 0; k < changeIndexArr.length; k++) {
                            changeIndexArr[k] = Math.abs(rand.nextInt() % 6);
                            while (isDuplicate(k, changeIndexArr) || initialLengths[changeIndexArr[k]] == 4) {
                                changeIndexArr[k] = Math.abs(rand.nextInt() % 6);
                            }
                        }

                        for (int n = 0; n < changeIndexArr.length; n++) {
                            System.out.print(changeIndexArr[n]);
                        }
                        System.out.println();
                        for (int ii = 0; ii < initialLengths.length; ii++) {
                            // 生成新的长度
                            if (initialLengths[ii] < 4) {
                                if (contains(ii, changeIndexArr)) { //需要长的胡子
                                    int room = 4 - initialLengths[ii];  //初始长度不足4的胡子最多还可以长room
                                    // Grows by 1 to room units, never past 4. For example,
                                    // initial 2 gives room 2 and a target of 3 or 4.
                                    targetLengths[ii] = Math.abs(rand.nextInt() % room) + initialLengths[ii] + 1;
                                } else {
                                    targetLengths[ii] = initialLengths[ii];  //原始长度
                                }
                            } else {
                                // Full beards keep 4 units.
                                targetLengths[ii] = 4;
                            }
                            System.out.print(targetLengths[ii] + " ");  //新的长度
                        }

                        System.out.println();
                        System.out.println("grown");
                        state = 4;
                    }
                }
                return;

            // Grows every unfinished beard by one pixel per frame; beard 2 going from 1 to 3 units
            // moves from 6 to 18 px in 12 frames, about 1 s.
            case 4: {
                boolean allGrown = true;
                int count = 0;

                for (int g = 0; g < 6; g++) {
                    int rate = growthRates[g];
                    if (currentLengths[g] < targetLengths[g] * (rate >> 2)) {
                        allGrown = false;
                        currentLengths[g]++; //  胡子变长.
                    }
                }
                if (allGrown) {  //   全为true表示当前没有一根胡子要生长的.即都是生长完成状态
                    stateStartTime = sysTime;
                    state = 5;
                    // The trimming time is 10 s before level 20 and drops 0.1 s per level from
                    // there: level 30 gives 100 - 11 = 89, and the 5 s floor is reached at level
                    // 69.
                    if (level >= 20) {
                        countdown = 100 - (level - 19);
                        if (countdown < 50) {
                            countdown = 50;
                        }
                    } else {
                        countdown = 100;
                    }
                }
                return;
            }

            case 5:  // 读秒
                // Ticks every 100 ms; reaching zero fails the level the same way as over-trimming.
                if (sysTime - stateStartTime >= 100L) {
                    stateStartTime = System.currentTimeMillis();
                    if (countdown > 0) {
                        countdown--;
                    } else {
                        System.out.println("failture,time up");
                        state = -2;
                        stateStartTime = System.currentTimeMillis();
                    }
                }
                return;//读秒中
        }
    }


    private void init() {
        running = false;
        hidden = false;
        // The subtraction binds tighter than the shift, so this is (128 - width) >> 1; a 60 px
        // wide head gives 34.
        headX = 128 - headImage.getWidth() >> 1;

        // A head 80 px tall gives ((128 - 80 - 10) >> 1) - 8 = 11.
        headY = (128 - headImage.getHeight() - 10 >> 1) - 8;
        // Leaves running false so that the first showNotify starts the game thread.
        startLevel(false);
        System.gc();  //方便GC进行回收操作
    }

    /**
     * Loads in a fixed order; if one load throws, the error is printed and the images after it are
     * not loaded.
     */
    private static void loadImages() {
        try {
            orgenImage = Image.createImage("/pic/orgen.png");
            headImage = Image.createImage("/pic/head.png");
            mouseImage = Image.createImage("/pic/mouse2.png");
            hairImage = Image.createImage("/pic/hair.png");
            beardImage = Image.createImage("/pic/beard.png");
            handImage = Image.createImage("/pic/1.png");
            scissorsImage = Image.createImage("/pic/forfex.png");
            iconImage = Image.createImage("/pic/icon.png");
            return;
        } catch (Exception e) {
            System.out.println("error in load resource !");
            e.printStackTrace();
        }
    }


    //   isPass=true表示过关进入下一关,false表示从第1关重新开始.
    private void startLevel(boolean isPass) {
        // Clears any leftover skip so that the next hide of this canvas opens the menu again.
        skipHide = false;
        if (isPass) {  // 通关后进入下一关
            // chooseChangeCount sets the countdown and growth count for the new level before the
            // state 1 pause.
            level++;  // 加关
            chooseChangeCount();
            state = 1;   // 下一关
            playSuccessMusic();
        } else {  // 重新开始
            level = 1;  // 关卡归1
            countdown = 20;  // 2s后胡子才会长
            changeCount = 1;
            state = 3;
        }

        // Alone, the record comes from slot 4, and a start at level 1 reloads experience slots 27
        // and 30 and zeroes the progress of skills 1 and 4. In mixed mode the game marks itself as
        // mixed game 4 and uses slot 6.
        if (!MainMenuScreen.inGame) {
            bestLevel = ScoreStore.getScore(4);  // 历史最好记录
            if (level == 1) {  // 最开始,没过关,或者失败了,重开
                MainMenuScreen.expLevels[1] = ScoreStore.getScore(27);
                MainMenuScreen.expLevels[4] = ScoreStore.getScore(30);
                MainMenuScreen.skillLevels[1] = 0;
                MainMenuScreen.skillLevels[4] = 0;
            }

        } else {
            MainMenuScreen.mixedGame = 4;
            bestLevel = ScoreStore.getScore(6);
        }


        stateStartTime = System.currentTimeMillis();

        // Rebuilt here because releaseResources nulls it; it must be filled before createBeards,
        // which multiplies by these values.
        if (growthRates == null) {
            growthRates = new int[6];  // 每根胡子的满长度
        }
        growthRates[0] = 33;
        growthRates[1] = 32;
        growthRates[2] = 24;
        growthRates[3] = 33;
        growthRates[4] = 31;
        growthRates[5] = 24;


        // The resting position that the -2 and -1 animations move 9 px away from.
        scissorY = headY + 50;  //   动画部件的起始y坐标
        cutStage = 0;
        cutIndex = -1;
        // Every level, passed or restarted, draws fresh initial lengths.
        createBeards();
    }

    /**
     * Stops the loop, drops the arrays, the shared static images and the buffer, and clears
     * currentScreen so that getInstance builds a new canvas.
     */
    private void releaseResources() {
        running = false;
        initialLengths = null;
        targetLengths = null;
        currentLengths = null;
        growthRates = null;
        headImage = null;
        mouseImage = null;
        handImage = null;
        beardImage = null;
        hairImage = null;
        orgenImage = null;
        scissorsImage = null;
        iconImage = null;
        bufferGraphics = null;
        backBuffer = null;
        currentScreen = null;

    }

    /**
     * State 2 draws nothing into the buffer, so the result screen shows the last frame drawn
     * beneath the buttons; exceptions skip the rest of the frame.
     */
    private void drawFrame() {
        try {
            Graphics g = bufferGraphics;
            switch (state) {
                case -2:
                case -1:
                case 3:
                    drawHead(g);  //  背景
                    // Only on failure are the beards that grew marked at their initial ends,
                    // showing where each should have been cut.
                    if (state == -2) {
                        drawGrownMarks(g);  // 标出长过的胡子
                    }

                    g.setClip(0, 0, 128, 128);
                    break;
                case 4:
                    drawHead(g);
                    g.setClip(0, 0, 128, 128);
                    break;
                case 5:
                    drawHead(g);
                    // The scissors are drawn only while a cut is animating.
                    if (cutIndex != -1) {
                        drawScissors(g);
                    }
                    g.setClip(0, 0, 128, 128);
                    break;
                case 1:
                    if (g != null) {
                        drawLoading(g, level);
                    }
                    break;
            }


        } catch (Exception ex) {
        }
    }

    /**
     * Sets the level and picks its countdown and growth count; at level 1 it also reloads all five
     * experience values and zeroes skill progress.
     */
    public final void setLevel(int i) {
        this.level = i;
        chooseChangeCount();

        if (level == 1) {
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

    //绘制背景
    private void drawHead(Graphics g) {
        // Redraws the whole scene every frame. Each orgenImage piece is cut out by setting the
        // clip to the target rectangle and drawing the sheet shifted so that the wanted region
        // lands inside it.
        int x = headX;
        int y = headY;
        g.setClip(0, 0, 128, 128);
        g.setColor(825054);  //0c96de
        g.fillRect(0, 0, 128, 128);
        g.drawImage(headImage, x, y, 20);

        g.drawImage(hairImage, x + 15, y + 4, 20);
        int faceX = x + 20;
        int faceY = y + 30;
        int m;
        int n;

        g.setClip(faceX, faceY, 16, 7);
        m = faceX - 19;
        n = faceY - 21;
        // The sheet is drawn 19 px left of a 16x7 clip, so its columns 19 to 34 appear.
        g.drawImage(orgenImage, m, n, 20);
        g.setClip(faceX + 27, faceY, 16, 7);
        m = faceX + 27 - 19;
        n = faceY - 21;
        g.drawImage(orgenImage, m, n, 20);

        g.setClip(faceX + 1, faceY + 9, 16, 29);
        m = faceX + 1;
        n = faceY + 9 - 9;
        g.drawImage(orgenImage, m, n, 20);

        g.setClip(faceX + 26, faceY + 9, 16, 29);
        m = faceX + 26;
        n = faceY + 9 - 9;
        g.drawImage(orgenImage, m, n, 20);

        // These two 9x9 patches follow scissorY, which makes them move during the -2 and -1
        // animations.
        g.setClip(faceX + 5, scissorY, 9, 9);
        m = faceX + 5;
        n = scissorY;
        g.drawImage(orgenImage, m, n, 20);
        g.setClip(faceX + 30, scissorY, 9, 9);
        m = faceX + 30;
        n = scissorY;
        g.drawImage(orgenImage, m, n, 20);

        //绘制嘴部与胡子
        g.setClip(0, 0, 128, 128);
        m = x + 13 + 8;
        n = y + 66 + 5;
        g.drawImage(handImage, m, n, 20);
        m = x + 13;
        n = y + 66;
        g.drawImage(mouseImage, m, n, 20);
        drawBeards(g);


        // Drawn after the beards, so this patch lies over them where the two overlap.
        g.setClip(x + 30, y + 61, 23, 21);
        m = x + 30 - 16;
        n = y + 61;
        g.drawImage(orgenImage, m, n, 20);
    }

    private void drawScissors(Graphics g) {
        // Places the scissors at the cut beard's current end: left beards 0 to 2 end at offset +
        // full - current, and right beards at offset + current.
        int beardX = headX - 3;
        int beardY = headY + 75;
        int m = 0;
        int n = 0;
        // 根据被剪胡子的当前长度确定剪刀位置

        switch (cutIndex) {
            case 0:
                m = 3 + (33 - currentLengths[cutIndex]);
                break;
            case 1:
                m = 0 + (32 - currentLengths[cutIndex]);
                n = 7;
                break;
            case 2:
                m = 8 + (24 - currentLengths[cutIndex]);
                n = 14;
                break;
            case 3:
                m = 53 + currentLengths[cutIndex];
                break;
            case 4:
                m = 57 + currentLengths[cutIndex];
                n = 7;
                break;
            case 5:
                m = 61 + currentLengths[cutIndex];
                n = 14;
        }
        if ((cutIndex == 2) || (cutIndex == 5)) {
            n += initialLengths[cutIndex] * 2;//下方两根胡子按初始长度下移
        }


        beardX += m;
        beardY += n;
        beardX -= 7;
        beardY -= 3;
        // Frame 1 shows the sheet's left 26 px. Frame 2 shifts the sheet 26 px left inside a 20 px
        // clip, which shows the next region of the sheet.
        if (cutStage == 1) {  // 剪刀第一帧
            g.setClip(beardX, beardY, 26, 42);
            g.drawImage(scissorsImage, beardX, beardY, 20);
            cutStage = 2;  //   马上就要还原
        } else if (cutStage == 2) {
            g.setClip(beardX, beardY, 20, 42);
            g.drawImage(scissorsImage, beardX - 26, beardY, 20);  // 修完了,马上要消失了...
            cutStage = 0;
            cutIndex = -1;

            // The pass check runs here on the game thread after the last scissor frame, so a cut
            // that reaches the goal counts about 160 ms after its key press.
            for (int k = 0; k < 6; k++) {
                // 还有胡子没剪回初始长度
                if (targetLengths[k] != initialLengths[k]) {
                    return;
                }
            }
            state = -1;  //   全部剪回初始长度,过关
            stateStartTime = System.currentTimeMillis();

        }
    }

    private void drawGrownMarks(Graphics g) {
        // Marks each beard whose target differs from its initial length with a 6x8 icon centred on
        // the initial end; for example, initial 2 units at rate 32 is 16 px.
        int beardX = headX - 3;
        int beardY = headY + 75;
        int m = 0;
        int n = 0;
        int p = 0;
        for (int k = 0; k < 6; k++) {
            // 原始长度不等于目标长度,k有生长过
            if (initialLengths[k] != targetLengths[k]) {
                int s = 0;
                int t = 0;
                int i = initialLengths[k] * (growthRates[k] >> 2);  //初始像素长度

                switch (k) {
                    case 0:
                        s = 3 + (33 - i);
                        break;
                    case 1:
                        s = 0 + (32 - i);
                        t = 7;
                        break;
                    case 2:
                        s = 8 + (24 - i);
                        t = 14;
                        break;
                    case 3:
                        s = 53 + i;
                        break;
                    case 4:
                        s = 57 + i;
                        t = 7;
                        break;
                    case 5:
                        s = 61 + i;
                        t = 14;
                }

                if ((k == 2) || (k == 5)) {
                    t += initialLengths[k] * 2;
                }
                g.setClip(beardX + s - 3, beardY + t - 3, 6, 8);
                g.drawImage(iconImage, beardX + s - 3, beardY + t - 3, 20);
            }
        }
    }

    private void drawBeards(Graphics g) {
        // All six beards come from one image drawn at the same origin; each is revealed through a
        // clip currentLengths[k] wide and 7 or 14 px tall at row offset t.
        int beardX = headX - 3;
        int beardY = headY + 75;
        int m = 0;
        int n = 0;
        int p = 0;
        for (int k = 0; k < 6; k++) {
            // 按当前长度裁剪绘制胡子
            int t = 0;
            int s = 7;
            switch (k) {
                case 0:
                    // A left beard's clip ends at a fixed right edge and grows leftward: beard 0
                    // at 16 px gives m = 3 + 17 = 20 and spans 20 to 36.
                    m = 3 + (33 - currentLengths[k]);
                    break;
                case 1:
                    m = 0 + (32 - currentLengths[k]);
                    t = 7;
                    break;
                case 2:
                    m = 8 + (24 - currentLengths[k]);
                    t = 14;
                    s = 14;
                    break;
                case 3:
                    // A right beard's clip starts at a fixed left edge and grows rightward.
                    m = 53;
                    break;
                case 4:
                    m = 57;
                    t = 7;
                    break;
                case 5:
                    m = 61;
                    s = 14;
                    t = 14;
            }
            g.setClip(beardX + m, beardY + t, currentLengths[k], s);
            g.drawImage(beardImage, beardX, beardY, 20);
        }
    }


    private void createBeards() {
        // Initial units are 1 to 4, and pixels follow from growthRates: at rate 31, 31 >> 2 = 7 px
        // per unit, so 3 units is 21 px.
        Random rand = new Random(System.currentTimeMillis());
        if (initialLengths == null) {
            initialLengths = new int[6];
        }

        // 生成6个胡子的初始长度,1-4之间
        for (int k = 0; k < initialLengths.length; k++) {
            initialLengths[k] = Math.abs(rand.nextInt() % 4) + 1;
            System.out.print(initialLengths[k] + " ");
        }

        if (currentLengths == null) {
            currentLengths = new int[6];
        }

        for (int k = 0; k < currentLengths.length; k++) {
            int i = growthRates[k];
            currentLengths[k] = initialLengths[k] * (i >> 2);  //i/4
        }

        System.out.println("created beard");
    }


    /**
     * Compares a[pos] only with the slots before it, so earlier picks stay fixed while a[pos] is
     * redrawn.
     */
    private static boolean isDuplicate(int pos, int[] a) {
        // 检查a[pos]是否与前面的元素重复
        for (int i = 0; i < pos; i++) {
            if (a[pos] == a[i]) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(int value, int[] a) {
        // 检查value是否在数组a中
        for (int m = 0; m < a.length; m++) {
            if (value == a[m]) {
                return true;
            }
        }
        return false;
    }


    /**
     * Before growth, the countdown is 2 s up to level 19, then 0.1 s shorter per level with a 1 s
     * floor reached at level 29. Beards per growth are 1 up to level 5, 1 or 2 up to 10, 2 or 3 up
     * to 20, and 3 to 5 after that.
     */
    private void chooseChangeCount() {

        if (level >= 20) {
            countdown = 20 - (level - 19);
            if (countdown < 10) {
                countdown = 10;
            }
        } else {  // 2s
            countdown = 20;
        }
        Random rand = new Random(System.currentTimeMillis());

        if (level <= 5) {  //1-5关
            changeCount = 1;
        } else if (level <= 10) {
            changeCount = Math.abs(rand.nextInt() % 2) + 1;
        } else if (level <= 20) {
            changeCount = Math.abs(rand.nextInt() % 2) + 2;
        } else {  //  21关之上
            changeCount = Math.abs(rand.nextInt() % 3) + 3;
        }
        System.out.println("level: " + level + ", change: " + changeCount);
    }

    /**
     * Clearing running lets run return after its current iteration.
     */
    public final void update() {
        running = false;
        thread = null;
        sleep(100);
    }


}

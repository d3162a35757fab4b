/*
 * Drives most of the out-of-game menus as one full-screen canvas whose screen is chosen by the
 * static stage field and refined by subState. The screens are the start menu, splash intro, help
 * and about text, a map hub with drifting clouds, dog stats, gems, activation, an online menu,
 * rankings, a mailbox and a dog picker. enterState sets layout and starts background work for a
 * stage, paint draws the current stage and subState, and keyPressed moves cursors or changes
 * stage. Every background thread runs run(), which dispatches on task, so task must be set before
 * each thread starts. Network replies are parsed character by character into StringBuffer arrays
 * that paint reads, and results go back into ScoreStore slots.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Current screen, judged by what paint draws: 0 start menu, 1 activation, 2 online actions, 3
     * stats, 4 ranking, 6 mailbox, 7 dog picker, 8 splash, 9 help or about text, 10 gems, 12 map
     * hub. It is assigned only in enterState. The worker loops in run and animateClouds re-read it
     * to decide when to stop.
     */
    public static int stage;
    /**
     * Set when the help or about screen opens, so that the next entry to the start menu skips
     * restarting the background music; enterState(0) clears it again after checking it.
     */
    public boolean skipMusic = false;
    /**
     * Row of creditsText shown on stage 9: 0 for the help page, 1 for the about page; only page 0
     * can be scrolled.
     */
    public int creditsPage = 0;
    /**
     * Pre-wrapped text pages: page 0 has 18 lines and page 1 has 4, which are the exact counts
     * paint draws, so shortening a page would throw in paint. The width of the first help line
     * also sets the left margin of both pages.
     */
    public String[][] creditsText = {{"通过游乐场里的小游戏",
            "提高小狗的能力。选择",
            "快速开始直接进入游乐",
            "场，选择进入地图可以",
            "在地图界面上使用游戏",
            "中的辅助设施，在地图",
            "界面按右功能键返回主",
            "菜单。小游戏进行过程",
            "中，按左功能键暂停。", "手机访问WAP站:wap.pet",
            "park.example，电脑访问WEB", "站:www.petpark.example可使",
            "用Q狗全部功能，并获",
            "得有关Q狗的详细资料。", "客服：010-00000000,",
            " service@publisher.example ", "发行：示例游戏公司", "(games.publisher.example)"},
            {"关于: 示例游戏公司代理发",
            "行。发行商网站：http://", "games.publisher.example；客服电",
            "话：010-00000000"}};
    /**
     * Splash step on stage 8: 0 draws first.png, 1 draws box.png, and any other value leaves only
     * the white fill.
     */
    public int introPhase = 0;
    /**
     * Selected row, reset to 0 by enterState. In the mailbox lists it is an absolute mail index
     * rather than an on-screen row; paint derives the page and row from it.
     */
    private int cursor;
    /**
     * Sub-screen within a stage, such as menu, waiting, success or failure. Worker threads write
     * it and paint reads it, so each network method sets it before asking for a repaint.
     */
    private int subState;
    /**
     * Which of the three start-screen stars shows its alternate frame; the task 0 loop advances it
     * every 500 ms through 0, 1, 2.
     */
    private int animFrame;
    /**
     * Thread most recently stored for animation or network work; the mailbox, splash, dog download
     * and mail delete start threads without storing them here.
     */
    private Thread worker;
    /**
     * Job for the next thread that enters run: 0 star animation, 1 login, 2 ranking, 3 dog sync, 4
     * mailbox fetch, 5 mail delete, 6 splash, 7 clouds. The value read when run begins decides the
     * job.
     */
    private int task = 0;
    public static String version = "4.3.9";
    /**
     * menuX, menuY and lineHeight are the list origin and row pitch for the current stage;
     * enterState sets them, the help and stats screens scroll by changing menuY, and the mailbox
     * paint overwrites them on every frame.
     */
    private int menuX;
    private int menuY;
    private int lineHeight;
    /**
     * True while the activation or dog-sync worker runs; keys on stages 1 and 2 are ignored until
     * that worker clears it.
     */
    private boolean busy = false;
    /**
     * Reply fields from the last login or ranking request. After login, pageNames[0] and [1] hold
     * the two account strings. After a ranking request, pageNames holds five names and pageValues
     * ten values: the first five are drawn at the right edge, the last five before each name.
     */
    private StringBuffer[] pageNames;
    private StringBuffer[] pageValues;
    /**
     * Static flag set by buildRequest when slot 38 holds no dog id (0 or below), so downloadDog
     * knows to store the id in the reply.
     */
    private static boolean isNewDog;
    /**
     * Fields of the dog-sync reply; downloadDog maps each value index to a storage slot.
     */
    private StringBuffer[] itemNames;
    private StringBuffer[] itemValues;
    /**
     * Number of mails listed. It is set from the count of '|' in the mailbox reply and drops by
     * one each time a mail is marked for deletion.
     */
    private int mailCount = 0;
    /**
     * Parallel arrays indexed by mail position: the subject shown in the lists, the body shown in
     * an alert, and the field after '|' that deleteMail sends back as the mail's id.
     */
    private StringBuffer[] mailSubjects;
    private StringBuffer[] mailBodies;
    private StringBuffer[] mailSenders;
    /**
     * deleteCount and deleteIds form the queue of mail ids to delete; rows picked in mailbox
     * subState 5 fill it, and deleteMail sends it in one request and empties it on success.
     */
    private int deleteCount;
    private StringBuffer[] deleteIds;
    /**
     * Two-way toggle shared by two popups. On the map hub, true picks exit and false picks return.
     * On the gem screen, true picks the lower give button and false the upper use button.
     */
    private boolean exitSelected;
    /**
     * Gem counts copied from slots 19 to 22 when the gem screen opens; useGoods keeps them and
     * those slots in step.
     */
    private int[] gemCounts = new int[4];
    /**
     * Score stored in the slot numbered MainMenuScreen.selectedIndex, printed at the bottom of the
     * ranking screen.
     */
    private int localId;
    /**
     * Account string from slot 17. It is sent in the ranking request, and the ranking row with the
     * same name is drawn in red.
     */
    private String selectedName;
    /**
     * attributes, skillLevels, skillExp and maxAttributes are filled by loadDogStats for the stats
     * screen; attributes are clamped to maxAttributes there, and each skill row shows experience
     * against a threshold computed from its level.
     */
    private int[] attributes;
    private int[] skillLevels;
    private int[] skillExp;
    private int[] maxAttributes;
    /**
     * Copies of stored account and dog fields shown on the stats screen; dogSex 0 is drawn as male
     * and any other value as female.
     */
    private String userId;
    private String password;
    private String dogName;
    private int dogSex;
    private int dogId;
    /**
     * Top-left corners of the three 9x9 star sprites on the start screen.
     */
    private int[][] menuPositions = {{33, 20}, {13, 30}, {108, 130}};
    /**
     * Records supplied through getInstanceWithDogs for the stage 7 picker. The field is static, so
     * it outlives a canvas until releaseResources clears it.
     */
    private static Vector dogList;
    /**
     * Highest picker cursor index: the dog count capped at 5. With 3 dogs the cursor runs 0 to 3,
     * and index 3 is the create-new-dog row.
     */
    private int dogListMax = 0;
    public Image menuBackground;
    public Image postScreen;
    public Image skillImage;
    public Image starsImage;
    public Image babyImage;
    public Image gameStartImage;
    public Image postImage;
    public Image basementImage;
    public Image boxImage;
    public Image firstImage;
    /**
     * Left edge of the use/give button box on the gem screen.
     */
    public int popupX;
    /**
     * Selected map hotspot, 0 to 5. It is static, so the selection is kept when the canvas is
     * rebuilt.
     */
    private static int mainMenuIndex = 0;
    private Image mainMenuImage = null;
    private Image cloudImage;
    private boolean animating = false;
    /**
     * Where the down arrow is drawn for each hotspot index; handleMenuChoice decides what each
     * index does.
     */
    private int[][] mainMenuPositions = {
        {77, 37}, {103, 27}, {155, 66}, {150, 114}, {135, 81}, {103, 78}
    };
    /**
     * 1 while the exit confirmation box is open on the map hub, else 0; stage 12 key handling
     * branches on it.
     */
    private int popupState;
    /**
     * Mutable top-left corners of the three clouds. animateClouds shifts the x values, and paint
     * clips each cloud to its own strip.
     */
    private int[][] cloudPositions = {
        {26, 15}, {74, 152}, {5, 182}
    };
    /**
     * Singleton handed out by the factory methods. The start-screen animation loop also ends once
     * this no longer refers to its own canvas.
     */
    public static Displayable instance;

    /**
     * Loading stops at the first failing image and the exception is swallowed, so any later images
     * stay null; on stage 12, paint checks mainMenuImage and cloudImage for null before drawing
     * them.
     */
    private void loadImages() {
        try {
            this.menuBackground = Image.createImage("/images/ui/menubk.png");
            this.postScreen = Image.createImage("/images/ui/postscreen.png");
            this.skillImage = Image.createImage("/images/ui/skill.png");
            this.starsImage = Image.createImage("/images/ui/stars.png");
            this.babyImage = Image.createImage("/images/ui/baby.png");
            this.gameStartImage = Image.createImage("/images/ui/gamestart.png");
            this.postImage = Image.createImage("/images/ui/post.png");
            this.basementImage = Image.createImage("/images/ui/basement.png");
            this.mainMenuImage = Image.createImage("/images/ui/mainmenu.png");
            this.cloudImage = Image.createImage("/images/ui/cloud.png");
        } catch (Exception ignored) {
        }
    }

    /**
     * Prepares the canvas for hand-off to another Displayable. Clearing instance makes the next
     * getInstance build a new canvas and ends the start-screen loop. Dropping images, reply
     * buffers and the static dogList lets System.gc reclaim them. Anything thrown while handling
     * the worker is swallowed, so the clearing below still runs.
     */
    private void releaseResources() {
        instance = null;
        try {
            if (this.worker != null) {
                this.worker.wait();
            }
            this.worker = null;
        } catch (Exception ignored) {
        }
        this.menuBackground = null;
        this.postScreen = null;
        this.skillImage = null;
        this.starsImage = null;
        this.babyImage = null;
        this.gameStartImage = null;
        this.postImage = null;
        this.basementImage = null;
        this.mainMenuImage = null;
        this.cloudImage = null;
        this.pageNames = null;
        this.pageValues = null;
        this.itemNames = null;
        this.itemValues = null;
        this.mailSubjects = null;
        this.mailBodies = null;
        this.mailSenders = null;
        this.deleteIds = null;
        this.selectedName = null;
        this.userId = null;
        this.password = null;
        this.dogName = null;
        // A fresh canvas on stage 7 then lists only the create-new row, unless getInstanceWithDogs
        // supplies a new list.
        dogList = null;
        System.gc();
    }

    /**
     * Builds the canvas straight into stage i. The splash images are loaded only for stage 8, the
     * only stage that draws them, and run drops them when the intro ends.
     */
    private GameCanvas(int i) {
        setFullScreenMode(true);
        if (i == 8) {
            this.introPhase = 0;
            try {
                this.firstImage = Image.createImage("/images/ui/first.png");
                this.boxImage = Image.createImage("/images/ui/box.png");
            } catch (Exception ignored) {
            }
        }
        this.loadImages();
        this.enterState(i);
    }

    /**
     * Returns the live canvas if one exists and ignores i in that case, so the requested stage
     * applies only on first creation or after releaseResources.
     */
    public static Displayable getInstance(int i) {
        if (instance == null) {
            instance = new GameCanvas(i);
        }
        return instance;
    }

    /**
     * Copies the given records into a new static dogList on every call, even when an existing
     * canvas is returned. The picker's cap dogListMax is computed later, when stage 7 is entered.
     */
    public static Displayable getInstanceWithDogs(int i, Vector vector) {
        dogList = new Vector();
        for (int idx = 0; idx < vector.size(); ++idx) {
            dogList.addElement(vector.elementAt(idx));
        }
        if (instance == null) {
            instance = new GameCanvas(i);
        }
        return instance;
    }

    /**
     * An account counts as present only when both strings in slots 17 and 18 are non-null and
     * non-empty; loginRequest writes them when activation succeeds.
     */
    public static boolean hasAccount() {
        String userId = ScoreStore.getName(17);
        String password = ScoreStore.getName(18);
        return userId != null && password != null && userId.length() > 0 && password.length() > 0;
    }

    /**
     * Entry point for every thread this canvas starts. Task 0 animates the start screen until the
     * stage changes or the canvas is released. Tasks 1 to 5 each make one network request and set
     * subState. Task 6 plays the timed splash, and task 7 moves the clouds.
     */
    public final void run() {
        switch (this.task) {
            case 0:
                // The condition is checked only every 500 ms, so after the stage leaves 0 this
                // thread may repaint once more before it ends.
                while (stage == 0 && instance == this) {
                    this.repaint();
                    sleepMillis(500);
                    this.animFrame = (this.animFrame + 1) % 3;
                }
                return;
            case 1:
                this.loginRequest();
                return;
            case 2:
                this.fetchRanking();
                return;
            case 3:
                this.downloadDog();
                return;
            case 4:
                this.fetchMailbox();
                return;
            case 5:
                this.deleteMail();
                return;
            case 6:
                try {
                    // Each phase is painted and flushed with serviceRepaints before its 2-second
                    // sleep, so each image stays on screen for the whole wait. The images are then
                    // dropped and the start menu is entered from this worker thread.
                    this.introPhase = 0;
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(2000L);
                    this.introPhase = 1;
                    this.repaint();
                    this.serviceRepaints();
                    Thread.sleep(2000L);
                    this.firstImage = null;
                    this.boxImage = null;
                    this.enterState(0);
                } catch (Exception ignored) {
                }
                break;
            case 7:
                this.animateClouds();
                break;
        }
    }

    /**
     * Sleep helper that ignores interruption.
     */
    private static void sleepMillis(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Switches to stage i. It clears subState and cursor, sets the layout for that stage, starts
     * any loader or animation thread the stage needs, and requests a repaint. A stage without a
     * case keeps the previous layout and only repaints.
     */
    private void enterState(int i) {
        stage = i;
        this.subState = 0;
        this.cursor = 0;
        switch (stage) {
            case 0:
                this.menuX = 64;
                this.menuY = 103;
                this.lineHeight = 18;
                this.task = 0;
                this.animFrame = 0;
                // A new animation thread starts on each entry to stage 0; any earlier loop stops
                // once it sees a different stage or a released canvas.
                this.worker = new Thread(this);
                this.worker.start();
                // Music restarts only when the start menu is not being re-entered from the help or
                // about screen.
                if (!skipMusic) {
                    QDogMIDlet.instance.playMidi("/music/back.mid", true);
                }
                skipMusic = false;
                break;
            case 1:
            case 2:
                this.menuX = 60;
                this.menuY = 87;
                this.lineHeight = 20;
                break;
            case 3:
                this.menuX = 25;
                this.menuY = 62;
                this.lineHeight = 20;
                // The arrays are allocated before loadDogStats fills them, and the stage 3 paint
                // reads every element.
                this.attributes = new int[4];
                this.skillLevels = new int[5];
                this.skillExp = new int[5];
                this.maxAttributes = new int[4];
                this.loadDogStats();
                break;
            case 4:
                this.menuY = 95;
                this.lineHeight = 16;
                this.menuX = 30;
                this.localId = ScoreStore.getScore(MainMenuScreen.selectedIndex);
                this.selectedName = ScoreStore.getName(17);
                // Without an account no request is sent, and subState 3 shows the activate-first
                // message.
                if (hasAccount()) {
                    this.task = 2;
                    this.worker = new Thread(this);
                    this.worker.start();
                    break;
                } else {
                    this.subState = 3;
                    break;
                }
            case 6:
                this.menuX = 62;
                this.menuY = 100;
                this.lineHeight = 18;
                // The mail fetch starts as soon as the stage opens; subState stays 0 (downloading)
                // until fetchMailbox changes it.
                this.task = 4;
                new Thread(this).start();
                break;
            case 7:
                this.menuX = 60;
                this.menuY = 46;
                this.lineHeight = 18;
                if (dogList != null) {
                    // Cap on the picker rows: 2 dogs gives 2, 7 dogs gives 5. The value is both
                    // the last cursor index and the index selectDog treats as create new dog.
                    this.dogListMax = dogList.size() < 6 ? dogList.size() : 5;
                }
                break;
            case 8:
                this.task = 6;
                new Thread(this).start();
                break;
            case 9:
                skipMusic = true;
                this.menuY = 30;
                Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                this.lineHeight = f.getHeight() + 3;
                this.menuX = (176 - f.stringWidth(creditsText[0][0])) / 2;
                break;
            case 10:
                this.menuX = 44;
                this.menuY = 43;
                this.lineHeight = 20;
                this.popupX = 130;
                // Counts are re-read on each entry, so gems added by a dog sync appear the next
                // time this screen opens.
                this.gemCounts[0] = ScoreStore.getScore(19);
                this.gemCounts[1] = ScoreStore.getScore(20);
                this.gemCounts[2] = ScoreStore.getScore(21);
                this.gemCounts[3] = ScoreStore.getScore(22);
                this.cursor = 0;
                this.exitSelected = false;
                this.subState = 0;
                break;
            case 12:
                // animating must be true before the cloud thread starts, because animateClouds
                // exits as soon as it reads false.
                this.animating = true;
                this.popupState = 0;
                this.exitSelected = false;
                this.task = 7;
                this.worker = new Thread(this);
                this.worker.start();
                break;
        }
        this.repaint();
    }

    /**
     * Draws the current stage. Every stage except the start screen and the splash first gets the
     * shared menu background. Font and text colour are reset on each call.
     */
    public final void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (stage != 0 && stage != 8) {
            // Anchor 20 is TOP|LEFT; elsewhere 24 is TOP|RIGHT, 17 is TOP|HCENTER and 3 is
            // HCENTER|VCENTER.
            g.drawImage(this.menuBackground, 0, 0, 20);
        }
        g.setColor(137, 110, 54);
        switch (stage) {
            case 0:
                g.setColor(188, 67, 149);
                g.fillRect(0, 0, 176, 220);
                g.drawImage(this.postScreen, 38, 35, 20);
                // Stars that are not animating show the left 9x9 frame of starsImage. The
                // animating star is drawn 9 pixels further left inside the same clip, so its
                // second frame shows instead.
                for (int idx = 0; idx < 3; idx++) {
                    if (idx != this.animFrame) {
                        g.setClip(this.menuPositions[idx][0], this.menuPositions[idx][1], 9, 9);
                        g.drawImage(this.starsImage, this.menuPositions[idx][0], this.menuPositions[idx][1], 20);
                    }
                }
                g.setClip(this.menuPositions[this.animFrame][0], this.menuPositions[this.animFrame][1], 9, 9);
                g.drawImage(this.starsImage, this.menuPositions[this.animFrame][0] - 9, this.menuPositions[this.animFrame][1], 20);
                g.setClip(0, 0, 176, 220);
                // The arrow's right edge sits 5 pixels left of the text on the cursor row: with
                // lineHeight 18 and cursor 2 it is at y = 103 + 36 + 1 = 140.
                g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * this.cursor + 1, 24);
                g.setColor(0xFFFFFF);
                g.drawString("Q狗局部特写", 0, 0, 20);
                String[] menuItems = {"快速开始", "进入地图", "关闭声音", "游戏帮助", "关于游戏", "退出游戏"};
                // The third entry names what the toggle will do: close sound while sound is on,
                // open sound while it is off.
                if (!QDogMIDlet.soundEnabled) {
                    menuItems[2] = "开启声音";
                }
                for (int idx = 0; idx < 6; idx++) {
                    g.drawString(menuItems[idx], this.menuX, this.menuY + this.lineHeight * idx - 2, 20);
                }
                return;
            case 1:
                g.drawImage(this.postImage, 15, 20, 20);
                String[][] regTexts = {{"激活游戏", "取回已有小狗"}, {"正在激活", "请稍候..."}, {"激活成功"}, {"激活失败！", "请稍后再试。"}};
                // How many rows of regTexts each subState shows: 0 the two-option menu, 1 working,
                // 2 success, 3 failure.
                int[] textCounts = {2, 2, 1, 2};
                for (int idx = 0; idx < textCounts[this.subState]; idx++) {
                    g.drawString(regTexts[this.subState][idx], this.menuX, this.menuY + this.lineHeight * idx, 20);
                }
                if (this.subState == 0) {
                    g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * this.cursor + 1, 24);
                }
                if (this.subState == 2) {
                    g.drawString("使用Q狗更多功能：", 88, this.menuY - 3 + 20, 17);
                    g.drawString("wap: wap.petpark.example", 88, this.menuY - 3 + 40, 17);
                    g.drawString("web: www.petpark.example", 88, this.menuY - 3 + 60, 17);
                }
                // The back label is hidden only while the request runs (subState 1); keyPressed
                // ignores keys during that time because busy is set.
                if (this.subState != 1) {
                    g.drawString("返回", 140, 185, 20);
                }
                if (this.subState == 0) {
                    g.drawString("确定", 36, 185, 24);
                }
                return;
            case 2:
                g.drawImage(this.postImage, 15, 20, 20);
                // The five subState 0 rows are the actions activateGameMenu runs, in the same
                // order; the other rows mirror the activation screen's working, success and
                // failure messages.
                String[][] menuTexts = {{"上传成绩", "打开邮箱", "取回小狗", "更改名字", "进入网站"}, {"正在同步", "请稍候..."}, {"同步成功！"}, {"同步失败！", "请稍后再试。"}};
                int[] menuCounts = {5, 2, 1, 2};
                for (int idx = 0; idx < menuCounts[this.subState]; idx++) {
                    g.drawString(menuTexts[this.subState][idx], this.menuX, this.menuY + this.lineHeight * idx, 20);
                }
                if (this.subState == 0) {
                    g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * this.cursor + 1, 24);
                }
                if (this.subState == 2) {
                    g.drawString("使用Q狗更多功能：", 88, this.menuY - 3 + 20, 17);
                    g.drawString("wap: wap.petpark.example", 88, this.menuY - 3 + 40, 17);
                    g.drawString("web: www.petpark.example", 88, this.menuY - 3 + 60, 17);
                }
                if (this.subState != 1) {
                    g.drawString("返回", 140, 185, 20);
                }
                if (this.subState == 0) {
                    g.drawString("确定", 36, 185, 24);
                }
                return;
            case 3:
                g.drawImage(this.skillImage, 109, 4, 20);
                g.drawString("返回", 140, 185, 20);
                // The clip keeps the scrolling list between y 56 and y 181, so rows moved outside
                // that band by scrollList are cut off.
                g.setClip(this.menuX, 56, 176 - this.menuX, 125);
                // Each skill row shows level, experience and a threshold of level * level * 20 +
                // 100: a level 3 skill with 150 experience reads 150/280.
                String[] statTexts = {
                    new StringBuffer("力量:  ").append(this.attributes[0]).toString(),
                    new StringBuffer("体质:  ").append(this.attributes[1]).toString(),
                    new StringBuffer("敏捷:  ").append(this.attributes[2]).toString(),
                    new StringBuffer("智力:  ").append(this.attributes[3]).toString(),
                    new StringBuffer("跑:  ").append(this.skillLevels[0]).append("  ").append(this.skillExp[0]).append("/").append(this.skillLevels[0] * this.skillLevels[0] * 20 + 100).toString(),
                    new StringBuffer("跳:  ").append(this.skillLevels[1]).append("  ").append(this.skillExp[1]).append("/").append(this.skillLevels[1] * this.skillLevels[1] * 20 + 100).toString(),
                    new StringBuffer("斗:  ").append(this.skillLevels[2]).append("  ").append(this.skillExp[2]).append("/").append(this.skillLevels[2] * this.skillLevels[2] * 20 + 100).toString(),
                    new StringBuffer("抓:  ").append(this.skillLevels[3]).append("  ").append(this.skillExp[3]).append("/").append(this.skillLevels[3] * this.skillLevels[3] * 20 + 100).toString(),
                    new StringBuffer("寻:  ").append(this.skillLevels[4]).append("  ").append(this.skillExp[4]).append("/").append(this.skillLevels[4] * this.skillLevels[4] * 20 + 100).toString(),
                    new StringBuffer("狗ID:  ").append(this.dogId).toString(),
                    new StringBuffer("狗名:  ").append(this.dogName).toString(),
                    new StringBuffer("性别:  ").append(this.dogSex == 0 ? "公" : "母").toString(),
                    new StringBuffer("用户ID:").append(this.userId).toString(),
                    new StringBuffer("密码:  ").append(this.password).toString(),
                    "手机访问WAP站:", "wap.petpark.example", "电脑访问WEB站:", "www.petpark.example", "使用Q狗全部功能"
                };
                // All 19 rows are drawn every frame; with lineHeight 20 the list spans 380 pixels,
                // which is why scrollList lets menuY drop to -210.
                for (int idx = 0; idx < 19; idx++) {
                    g.drawString(statTexts[idx], this.menuX, this.menuY + this.lineHeight * idx - 3, 20);
                }
                return;
            case 4:
                g.drawImage(this.gameStartImage, 15, 20, 20);
                // Row idx shows pageValues[idx + 5] and the name on the left and pageValues[idx]
                // right-aligned at x 160; the row whose name equals the stored account string is
                // red. Exceptions are swallowed, so a short or failed parse just stops drawing
                // rows.
                if (this.subState == 1) {
                    try {
                        for (int idx = 0; idx < 5; idx++) {
                            g.setColor(137, 110, 54);
                            if (this.selectedName.equals(this.pageNames[idx].toString())) {
                                g.setColor(0xFF0000);
                            }
                            g.drawString(new StringBuffer().append(this.pageValues[idx + 5].toString()).append("   ").append(this.pageNames[idx].toString()).toString(), this.menuX, this.menuY + this.lineHeight * idx, 20);
                            g.drawString(this.pageValues[idx].toString(), 160, this.menuY + this.lineHeight * idx, 24);
                        }
                    } catch (Exception ignored) {
                    }
                } else if (this.subState == 0) {
                    g.drawString("正在连接", this.menuX + 5, 80, 20);
                    g.drawString("请稍候...", this.menuX + 5, 80 + this.lineHeight, 20);
                } else if (this.subState == 2) {
                    g.drawString("连接失败！", this.menuX + 5, 80, 20);
                } else {
                    g.drawString("请先激活游戏！", this.menuX + 10, 100, 20);
                }
                g.drawString("返回", 140, 185, 20);
                // The local score is shown in every ranking sub-screen.
                g.drawString(new StringBuffer().append("本机:  ").append(this.localId).toString(), 40, 185, 20);
                return;
            case 6:
                g.drawImage(this.postImage, 15, 20, 20);
                // The mailbox layout is reset at the start of every paint, and subState 1 changes
                // it again, so these fields hold the last drawn sub-screen's values rather than
                // those set by enterState.
                this.menuX = 50;
                this.menuY = 100;
                this.lineHeight = 18;
                if (this.subState == 0) {
                    g.drawString("正在下载", this.menuX, this.menuY, 20);
                    g.drawString("请稍候...", this.menuX, this.menuY + this.lineHeight, 20);
                }
                if (this.subState == 1) {
                    this.menuX = 62;
                    this.menuY = 100;
                    this.lineHeight = 20;
                    g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * this.cursor, 24);
                    g.drawString("收件箱", this.menuX, this.menuY + this.lineHeight * 0 - 3, 20);
                    g.drawString("发件箱", this.menuX, this.menuY + this.lineHeight * 1 - 3, 20);
                    g.drawString("管理", this.menuX, this.menuY + this.lineHeight * 2 - 3, 20);
                } else if (this.subState == 2) {
                    // Lists are paged five at a time: cursor 7 gives startIdx 5 and puts the arrow
                    // on row 2; with 8 mails endIdx is 8, so mails 6 to 8 are shown.
                    g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * (this.cursor % 5) - 2, 24);
                    int startIdx = 5 * (this.cursor / 5);
                    int endIdx = (startIdx + 5 > this.mailCount) ? this.mailCount : startIdx + 5;
                    for (int idx = startIdx; idx < endIdx; ++idx) {
                        try {
                            // Subject text is converted to bytes with the platform default
                            // encoding and decoded as UTF-8; a failure skips only that row.
                            String mailTitle = new String(this.mailSubjects[idx].toString().getBytes(), "UTF-8");
                            g.drawString(new StringBuffer().append(idx + 1).append("  ").append(mailTitle).toString(), this.menuX, this.menuY + this.lineHeight * (idx % 5) - 3, 20);
                        } catch (Exception ignored) {
                        }
                    }
                } else if (this.subState == 3) {
                    g.drawString("未发现新邮件！", this.menuX, this.menuY, 20);
                } else if (this.subState == 4) {
                    g.drawString("连接错误！", this.menuX, this.menuY, 20);
                } else if (this.subState == 5) {
                    g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * (this.cursor % 5) - 2, 24);
                    int startIdx = 5 * (this.cursor / 5);
                    int endIdx = (startIdx + 5 > this.mailCount) ? this.mailCount : startIdx + 5;
                    for (int idx = startIdx; idx < endIdx; ++idx) {
                        try {
                            String mailTitle = new String(this.mailSubjects[idx].toString().getBytes(), "UTF-8");
                            g.drawString(new StringBuffer().append(idx + 1).append("  ").append(mailTitle).toString(), this.menuX, this.menuY + this.lineHeight * (idx % 5) - 3, 20);
                        } catch (Exception ignored) {
                        }
                    }
                    // The delete list has one more row after the last mail, at cursor ==
                    // mailCount, which sends the queued deletions. It appears only on the last
                    // page: with 7 mails the test is cursor >= 5, and the row is drawn at row 7 %
                    // 5 = 2.
                    if (this.cursor >= this.mailCount / 5 * 5) {
                        g.drawString("上传全部操作", this.menuX, this.menuY + this.lineHeight * (endIdx % 5) - 3, 20);
                    }
                    g.drawString("删除", 2, 185, 20);
                } else if (this.subState == 6) {
                    g.drawString("正在删除", this.menuX, this.menuY, 20);
                    g.drawString("请稍候...", this.menuX, this.menuY + this.lineHeight, 20);
                } else if (this.subState == 7) {
                    g.drawString("删除成功", this.menuX, this.menuY, 20);
                } else if (this.subState == 8) {
                    g.drawString("删除失败", this.menuX, this.menuY, 20);
                }
                // Confirm shows only on the menu and the read list. Back is hidden only while
                // downloading.
                if (this.subState == 1 || this.subState == 2) {
                    g.drawString("确定", 36, 185, 24);
                }
                if (this.subState != 0) {
                    g.drawString("返回", 140, 185, 20);
                }
                return;
            case 7: {
                g.drawImage(this.babyImage, 0, 0, 20);
                int idx = 0;
                // Each dog in dogList gets a numbered row, followed by the create-new-dog row at
                // the next index; with a null list only that row appears, numbered 1.
                if (this.subState == 0) {
                    g.drawImage(QDogMIDlet.menuArrowImage, this.menuX - 5, this.menuY + this.lineHeight * this.cursor, 24);
                    if (dogList != null) {
                        for (idx = 0; idx < dogList.size(); ++idx) {
                            DogRecord dogRecord = (DogRecord) dogList.elementAt(idx);
                            g.drawString(new StringBuffer().append(idx + 1).append("  ").append(dogRecord.name).toString(), this.menuX, this.menuY + this.lineHeight * idx - 3, 20);
                        }
                    }
                    g.drawString(new StringBuffer().append(idx + 1).append("  ").append("创建新狗").toString(), this.menuX, this.menuY + this.lineHeight * idx - 3, 20);
                    g.drawString("确定", 36, 185, 24);
                } else {
                    g.drawString("设置成功！", this.menuX, 70, 20);
                }
                g.drawString("返回", 140, 185, 20);
                return;
            }
            case 8:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 220);
                if (this.introPhase == 0) {
                    g.drawImage(this.firstImage, 88, 104, 3);
                    return;
                } else if (this.introPhase == 1) {
                    g.drawImage(this.boxImage, 88, 104, 3);
                    return;
                } else {
                    return;
                }
            case 9:
                g.setClip(0, 30, 176, 150);
                // The help page draws 18 lines and the about page 4; the clip hides lines scrolled
                // outside y 30 to 180.
                int textLimit = this.creditsPage == 0 ? 18 : 4;
                for (int idx = 0; idx < textLimit; ++idx) {
                    g.drawString(new StringBuffer().append(this.creditsText[this.creditsPage][idx]).toString(), this.menuX, this.menuY + idx * this.lineHeight, 20);
                }
                g.setClip(0, 0, 176, 220);
                g.drawString("确定", 36, 185, 24);
                g.drawString("返回", 140, 185, 20);
                return;
            case 10:
                g.drawImage(this.menuBackground, 0, 0, 20);
                g.drawImage(this.basementImage, 45, 144, 20);
                g.setColor(137, 110, 54);
                // The arrow marks the cursor gem. Once a gem is chosen (subState not 0),
                // drawGiftButtons adds the use/give box beside the list.
                g.drawImage(QDogMIDlet.menuArrowImage, this.menuX, 8 + this.menuY + this.lineHeight * this.cursor + 2, 20);
                if (this.subState != 0) {
                    this.drawGiftButtons(g);
                }
                g.setColor(137, 110, 54);
                g.drawString(new StringBuffer().append("红宝石 × ").append(this.gemCounts[0]).toString(), this.menuX + 15, 6 + this.menuY, 20);
                g.drawString(new StringBuffer().append("绿宝石 × ").append(this.gemCounts[1]).toString(), this.menuX + 15, 6 + this.menuY + this.lineHeight, 20);
                g.drawString(new StringBuffer().append("蓝宝石 × ").append(this.gemCounts[2]).toString(), this.menuX + 15, 6 + this.menuY + this.lineHeight * 2, 20);
                g.drawString(new StringBuffer().append("钻     石 × ").append(this.gemCounts[3]).toString(), this.menuX + 15, 6 + this.menuY + this.lineHeight * 3, 20);
                g.drawString("确定", 36, 185, 24);
                g.drawString("返回", 140, 185, 20);
                return;
            case 12:
                g.setColor(162, 226, 252);
                g.fillRect(0, 0, 176, 220);
                if (this.mainMenuImage != null) {
                    g.drawImage(this.mainMenuImage, 175, 38, 24);
                }
                // Each cloud is clipped to a 62-pixel-wide strip. The third strip is 20 pixels
                // tall and its image is drawn 14 pixels higher, so a lower part of cloudImage
                // shows there.
                g.setClip(this.cloudPositions[0][0], this.cloudPositions[0][1], 62, 14);
                if (this.cloudImage != null) {
                    g.drawImage(this.cloudImage, this.cloudPositions[0][0], this.cloudPositions[0][1], 20);
                }
                g.setClip(this.cloudPositions[1][0], this.cloudPositions[1][1], 62, 14);
                if (this.cloudImage != null) {
                    g.drawImage(this.cloudImage, this.cloudPositions[1][0], this.cloudPositions[1][1], 20);
                }
                g.setClip(this.cloudPositions[2][0], this.cloudPositions[2][1], 62, 20);
                if (this.cloudImage != null) {
                    g.drawImage(this.cloudImage, this.cloudPositions[2][0], this.cloudPositions[2][1] - 14, 20);
                }
                g.setClip(0, 0, this.getWidth(), this.getHeight());
                // The loading label stays until mapReady is true; animateClouds sets it after two
                // ticks, and any key on the exit popup sets it at once.
                if (!SkillCanvas.mapReady) {
                    g.setColor(0, 0, 0);
                    g.drawString("载入中...", 70, 5, 20);
                }
                g.drawImage(QDogMIDlet.downArrowImage, this.mainMenuPositions[mainMenuIndex][0], this.mainMenuPositions[mainMenuIndex][1], 20);
                // The exit popup is a black shadow offset by 5 pixels under a white box with a
                // grey border; the selected option is black and the other grey.
                if (this.popupState == 1) {
                    g.setColor(0, 0, 0);
                    g.fillRect(29, 88, 127, 59);
                    g.setColor(255, 255, 255);
                    g.fillRect(24, 83, 127, 59);
                    g.setColor(130, 130, 130);
                    g.drawRect(23, 82, 128, 60);
                    g.setColor(255, 98, 4);
                    if (this.exitSelected) {
                        g.setColor(0, 0, 0);
                        g.drawString("退出游戏", 88, 92, 17);
                        g.setColor(180, 180, 180);
                        g.drawString("返回游戏", 88, 116, 17);
                    } else {
                        g.setColor(180, 180, 180);
                        g.drawString("退出游戏", 88, 92, 17);
                        g.setColor(0, 0, 0);
                        g.drawString("返回游戏", 88, 116, 17);
                    }
                }
                break;
        }
    }

    /**
     * Handles keys per stage. Raw code -7 and KEY_NUM0 act as back, matching the right-hand label.
     * In most stages -6 does what FIRE does, matching the left confirm label. Only when no raw
     * code matches is the key mapped through getGameAction.
     */
    public final void keyPressed(int key) {
        switch (stage) {
            case 0:
                switch (key) {
                    case -6:
                        this.activateStartMenu();
                        break;
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                                // Adding 5 modulo 6 steps up with wrap-around: from row 0 it gives
                                // 5, the last entry.
                                this.cursor = (this.cursor + 5) % 6;
                                this.repaint();
                                return;
                            case DOWN:
                                this.cursor = (this.cursor + 1) % 6;
                                this.repaint();
                                return;
                            case FIRE:
                                this.activateStartMenu();
                                this.repaint();
                                return;
                        }
                }
                this.repaint();
                return;
            case 1:
                // Keys are dropped while the login worker runs, so a second request cannot start.
                if (this.busy) {
                    return;
                }
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        this.enterState(12);
                        break;
                    case -6:
                        this.activateMenu();
                        break;
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                            case DOWN:
                                // With two options, up and down both flip the cursor between 0 and
                                // 1.
                                if (this.subState == 0) {
                                    this.cursor = (this.cursor + 1) % 2;
                                }
                                this.repaint();
                                return;
                            case FIRE:
                                this.activateMenu();
                                this.repaint();
                                return;
                        }
                }
                this.repaint();
                return;
            case 2:
                if (this.busy) {
                    return;
                }
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        // From the action list, back leaves for the map hub; from a result message
                        // it only returns to the action list.
                        if (this.subState == 0) {
                            this.enterState(12);
                            break;
                        }
                        this.subState = 0;
                        break;
                    case -6:
                        this.activateGameMenu();
                        break;
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                                if (this.subState == 0) {
                                    this.cursor = (this.cursor + 4) % 5;
                                }
                                this.repaint();
                                return;
                            case DOWN:
                                if (this.subState == 0) {
                                    this.cursor = (this.cursor + 1) % 5;
                                }
                                this.repaint();
                                return;
                            case FIRE:
                                this.activateGameMenu();
                                this.repaint();
                                return;
                        }
                }
                this.repaint();
                return;
            case 3:
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        this.enterState(12);
                        break;
                    default:
                        this.scrollList(key);
                        break;
                }
                this.repaint();
                return;
            case 4:
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        // Ranking exits straight to MainMenuScreen, releasing this canvas first.
                        this.releaseResources();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuScreen.getInstance());
                }
                this.repaint();
                return;
            case 6:
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        // Back is ignored while downloading, after a connection error and while
                        // deleting (subStates 0, 4 and 6). From a list or message (2, 3, 5, 7) it
                        // returns to the three-option mailbox menu. From that menu (1) or after a
                        // failed delete (8) it goes to the online menu.
                        if (this.subState != 0 && this.subState != 4 && this.subState != 6) {
                            if (this.subState == 2 || this.subState == 3 || this.subState == 5 || this.subState == 7) {
                                this.subState = 1;
                                this.cursor = 0;
                                break;
                            } else {
                                this.enterState(2);
                                break;
                            }
                        }
                        return;
                    case -6:
                        this.handleMailSelect();
                        break;
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                                if (this.subState == 1) {
                                    this.cursor = (this.cursor + 2) % 3;
                                }
                                if (this.subState == 2) {
                                    // The read list wraps over mailCount entries. handleMailSelect
                                    // enters it only when mailCount is above 0, and the count does
                                    // not change while it is open, so the modulus is never zero.
                                    this.cursor = (this.cursor + this.mailCount - 1) % this.mailCount;
                                }
                                if (this.subState == 5) {
                                    // The delete list has mailCount + 1 rows, the last being the
                                    // send row: moving up from 0 with 4 mails gives (0 + 4) % 5 =
                                    // 4, that row.
                                    this.cursor = (this.cursor + this.mailCount) % (this.mailCount + 1);
                                }
                                this.repaint();
                                return;
                            case DOWN:
                                if (this.subState == 1) {
                                    this.cursor = (this.cursor + 1) % 3;
                                }
                                if (this.subState == 2) {
                                    this.cursor = (this.cursor + 1) % this.mailCount;
                                }
                                if (this.subState == 5) {
                                    this.cursor = (this.cursor + 1) % (this.mailCount + 1);
                                }
                                this.repaint();
                                return;
                            case FIRE:
                                this.handleMailSelect();
                                this.repaint();
                                return;
                        }
                }
                this.repaint();
                return;
            case 7:
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        this.enterState(12);
                        break;
                    case -6:
                        this.selectDog();
                        break;
                    default:
                        switch (this.getGameAction(key)) {
                            case -6:
                            case FIRE:
                                this.selectDog();
                                this.repaint();
                                return;
                            case UP:
                                if (this.subState == 0) {
                                    // The picker wraps between 0 and dogListMax inclusive.
                                    if (this.cursor <= 0) {
                                        this.cursor = this.dogListMax;
                                    } else {
                                        --this.cursor;
                                    }
                                }
                                this.repaint();
                                return;
                            case DOWN:
                                if (this.subState == 0) {
                                    if (this.cursor >= this.dogListMax) {
                                        this.cursor = 0;
                                    } else {
                                        ++this.cursor;
                                    }
                                }
                                this.repaint();
                                return;
                        }
                }
                this.repaint();
                return;
            case 9:
                switch (key) {
                    case -7:
                    case -6:
                    case KEY_NUM0:
                        this.enterState(0);
                        this.repaint();
                        return;
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                                // Only the help page scrolls, 30 pixels per key. Up stops at the
                                // starting offset 30. Down continues while menuY is above
                                // -(lineHeight * 20 - 180): with lineHeight 16 the bound is -140,
                                // so menuY goes 30, 0, ..., -120, -150 and then stops.
                                if (this.creditsPage == 0 && this.menuY < 30) {
                                    this.menuY += 30;
                                }
                                break;
                            case DOWN:
                                if (this.creditsPage == 0 && this.menuY > -(this.lineHeight * 20 - 150 - 30)) {
                                    this.menuY -= 30;
                                }
                                break;
                        }
                        this.repaint();
                        return;
                }
            case 10:
                switch (key) {
                    // Back goes to the hub. Up and down cycle the four gems, or flip use and give
                    // while the buttons are open. serviceRepaints puts the change on screen before
                    // the handler returns.
                    case -7:
                    case KEY_NUM0:
                        this.enterState(12);
                        return;
                    case -6:
                        this.activateGoods();
                        return;
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                                if (this.subState == 0) {
                                    this.cursor = (this.cursor + 3) % 4;
                                } else {
                                    this.exitSelected = !this.exitSelected;
                                }
                                this.repaint();
                                this.serviceRepaints();
                                return;
                            case DOWN:
                                if (this.subState == 0) {
                                    this.cursor = (this.cursor + 1) % 4;
                                } else {
                                    this.exitSelected = !this.exitSelected;
                                }
                                this.repaint();
                                this.serviceRepaints();
                                return;
                            case FIRE:
                                this.activateGoods();
                                return;
                        }
                }
                return;
            case 12:
                switch (key) {
                    case -7:
                    case KEY_NUM0:
                        // Back closes the exit popup if it is open; otherwise it stops the cloud
                        // thread and returns to the start menu. mapReady is set true whenever a
                        // popup key is handled, which hides the loading label and lets confirm
                        // work immediately afterwards.
                        if (this.popupState == 0) {
                            this.animating = false;
                            this.enterState(0);
                        } else {
                            SkillCanvas.mapReady = true;
                            this.popupState = 0;
                            this.repaint();
                            this.serviceRepaints();
                        }
                        return;
                    case -6:
                        if (this.popupState == 0) {
                            // Hub choices are accepted only once the map is ready; until then
                            // confirm does nothing.
                            if (SkillCanvas.mapReady) {
                                this.handleMenuChoice();
                                return;
                            }
                            return;
                        } else {
                            SkillCanvas.mapReady = true;
                            if (this.exitSelected) {
                                this.animating = false;
                                QDogMIDlet.exit();
                            } else {
                                this.popupState = 0;
                                this.repaint();
                                this.serviceRepaints();
                            }
                            return;
                        }
                    default:
                        switch (this.getGameAction(key)) {
                            case UP:
                            case LEFT:
                                if (this.popupState == 0) {
                                    // UP and LEFT add 1 modulo 6; RIGHT and DOWN add 5, one step
                                    // back, so from hotspot 0 they go to 5.
                                    mainMenuIndex = (mainMenuIndex + 1) % 6;
                                } else {
                                    SkillCanvas.mapReady = true;
                                    this.exitSelected = !this.exitSelected;
                                }
                                this.repaint();
                                this.serviceRepaints();
                                return;
                            case 3:
                            case 4:
                            default:
                                return;
                            case RIGHT:
                            case DOWN:
                                if (this.popupState == 0) {
                                    mainMenuIndex = (mainMenuIndex + 5) % 6;
                                } else {
                                    SkillCanvas.mapReady = true;
                                    this.exitSelected = !this.exitSelected;
                                }
                                this.repaint();
                                this.serviceRepaints();
                                return;
                            case FIRE:
                                if (this.popupState == 0) {
                                    if (SkillCanvas.mapReady) {
                                        this.handleMenuChoice();
                                    }
                                } else {
                                    SkillCanvas.mapReady = true;
                                    if (this.exitSelected) {
                                        this.animating = false;
                                        QDogMIDlet.exit();
                                    } else {
                                        this.popupState = 0;
                                        this.repaint();
                                        this.serviceRepaints();
                                    }
                                }
                                return;
                        }
                }
        }
    }

    /**
     * Held keys keep scrolling the stats list; other stages ignore repeats.
     */
    public final void keyRepeated(int key) {
        if (stage == 3) {
            this.scrollList(key);
        }
    }

    /**
     * Moves the stats list 5 pixels per event, keeping menuY between -210 and 62, its starting
     * value; at a limit it only repaints. serviceRepaints shows each step while a key is held.
     */
    private void scrollList(int key) {
        switch (this.getGameAction(key)) {
            case UP:
                if (this.menuY >= 62) {
                    this.repaint();
                    return;
                }
                this.menuY += 5;
                break;
            case DOWN:
                if (this.menuY <= -210) {
                    this.repaint();
                    return;
                }
                this.menuY -= 5;
                break;
        }
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Confirm on the activation screen. Option 0 sets busy, shows the waiting text and starts the
     * login worker. Option 1 releases this canvas and opens DogForm mode 2. On a result sub-screen
     * confirm does nothing.
     */
    private void activateMenu() {
        switch (this.subState) {
            case 0:
                switch (this.cursor) {
                    case 0:
                        this.busy = true;
                        this.subState = 1;
                        this.repaint();
                        // task is set after the waiting state and before the thread starts, since
                        // run reads it as the thread begins.
                        this.task = 1;
                        this.worker = new Thread(this);
                        this.worker.start();
                        return;
                    case 1:
                        this.subState = 0;
                        this.busy = false;
                        this.releaseResources();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(new DogForm(2, 0));
                }
        }
    }

    /**
     * Runs the chosen start-menu entry. Quick start goes to MainMenuScreen, the map entry opens
     * the hub, and the sound entry flips the flag. Help and about show credits pages 0 and 1, and
     * exit ends the MIDlet.
     */
    private void activateStartMenu() {
        if (this.cursor == 0) {
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuScreen.getInstance());
        } else if (this.cursor == 1) {
            // The star thread is not stopped here; its loop ends by itself once stage becomes 12.
            this.worker = null;
            this.enterState(12);
        } else if (this.cursor == 2) {
            // The running player is closed only if sound was on. playMidi is called after the flag
            // flips, whichever way it went.
            if (QDogMIDlet.soundEnabled) {
                QDogMIDlet.player.close();
            }
            QDogMIDlet.soundEnabled = !QDogMIDlet.soundEnabled;
            QDogMIDlet.instance.playMidi("/music/back.mid", true);
            this.repaint();
        } else if (this.cursor == 3) {
            this.creditsPage = 0;
            this.enterState(9);
        } else if (this.cursor == 4) {
            this.creditsPage = 1;
            this.enterState(9);
        } else if (this.cursor == 5) {
            QDogMIDlet.exit();
        }
    }

    /**
     * Task 1 worker that sends a fixed new-account request. On a parsed reply it stores the first
     * two fields as the account strings in slots 17 and 18 and the current dog type in slot 25. An
     * error reply or any exception gives subState 3. busy is cleared last, so keys stay blocked
     * until subState holds the result.
     */
    private void loginRequest() {
        String encoded = DogForm.scramble("2|1|new$");
        String requestParam = new StringBuffer("param=").append(encoded).toString();
        InputStream input = null;
        try {
            input = QDogMIDlet.fetchResource(requestParam);
            if (this.parseLogin(input)) {
                ScoreStore.saveScore(17, 1, this.pageNames[0].toString());
                ScoreStore.saveScore(18, 1, this.pageNames[1].toString());
                ScoreStore.saveScore(25, QDogMIDlet.dogType, "dogtype");
                this.subState = 2;
            } else {
                this.subState = 3;
            }
        } catch (Exception e) {
            this.subState = 3;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        this.repaint();
        this.busy = false;
    }

    // Reply: fields after '|' until '$'; a '~' marks an error reply.
    private boolean parseLogin(InputStream input) throws Exception {
        // result counts the '|' read, and while state is 1 each character goes to field result -
        // 1. Characters before the first '|' or after a newline are skipped until the next '|'.
        // Example: 0|u7|pw$ gives pageNames[0] = u7 and pageNames[1] = pw and returns true. A
        // reply with no '|' returns false, and reading stops at the first character after a fourth
        // '|'.
        int state = 0;
        int result = 0;
        this.pageNames = new StringBuffer[3];
        for (int idx = 0; idx < 3; idx++) {
            this.pageNames[idx] = new StringBuffer();
        }
        int ch;
        while ((ch = input.read()) != -1) {
            if (ch == '~') {
                return false;
            }
            if (result > 3) break;
            if (state != 0 && ch == '$') break;
            if (ch == '|') {
                result++;
                state = 1;
            } else if (ch == '\n') {
                state = 0;
            } else if (state != 0 && result < 4 && result > 0) {
                this.pageNames[result - 1].append((char) ch);
            }
        }
        return result > 0;
    }

    /**
     * Task 2 worker: asks for the ranking of MainMenuScreen.rankingGame under the stored account
     * name. subState 1 shows the table and 2 the connection failure. It does not touch busy, and
     * stage 4 keys are never blocked.
     */
    private void fetchRanking() {
        InputStream input = null;
        String dataStr = new StringBuffer().append("3|6|").append(MainMenuScreen.rankingGame).append("|").append(this.selectedName).append("$").toString();
        String encoded = DogForm.scramble(dataStr);
        String requestParam = new StringBuffer("param=").append(encoded).toString();
        try {
            input = QDogMIDlet.fetchResource(requestParam);
            if (this.parseRanking(input)) {
                this.subState = 1;
            } else {
                this.subState = 2;
            }
        } catch (Exception e) {
            this.subState = 2;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        this.repaint();
        this.serviceRepaints();
    }

    // '|' starts a name field, '^' starts a value field; '~' marks an error reply.
    private boolean parseRanking(InputStream input) throws Exception {
        // A space or newline ends the current field, so names and values cannot contain spaces,
        // and '$' ends the reply only inside a field. Example: |amy^120^3 fills pageNames[0] =
        // amy, pageValues[0] = 120 and pageValues[1] = 3. Only '~' returns false; an empty or
        // cut-off stream still returns true with empty buffers.
        int pipeCount = 0;
        int valueCount = 0;
        int inName = 0;
        int inValue = 0;
        this.pageNames = new StringBuffer[5];
        this.pageValues = new StringBuffer[10];
        for (int idx = 0; idx < 5; idx++) {
            this.pageNames[idx] = new StringBuffer();
            this.pageValues[idx] = new StringBuffer();
        }
        this.pageValues[5] = new StringBuffer();
        this.pageValues[6] = new StringBuffer();
        this.pageValues[7] = new StringBuffer();
        this.pageValues[8] = new StringBuffer();
        this.pageValues[9] = new StringBuffer();
        int ch;
        while ((ch = input.read()) != -1) {
            if (ch == '~') {
                return false;
            }
            if (pipeCount > 5 || valueCount > 10) break;
            if (ch == '\n' || ch == ' ') {
                inName = 0;
                inValue = 0;
            } else if ((inName != 0 || inValue != 0) && ch == '$') {
                return true;
            } else if (ch == '|') {
                pipeCount++;
                inName = 1;
            } else if (ch == '^') {
                inName = 0;
                valueCount++;
                inValue = 1;
            } else if (inName != 0 && pipeCount < 6 && pipeCount > 0) {
                this.pageNames[pipeCount - 1].append((char) ch);
            } else if (inValue != 0 && valueCount < 11 && valueCount > 0) {
                this.pageValues[valueCount - 1].append((char) ch);
            }
        }
        return true;
    }

    /**
     * Copies stored stats into the display arrays and clamps each attribute into 0 to its maximum:
     * a stored 120 with maximum 100 shows 100, and a stored -5 shows 0.
     */
    private void loadDogStats() {
        this.attributes[0] = ScoreStore.getScore(13);
        this.attributes[1] = ScoreStore.getScore(14);
        this.attributes[2] = ScoreStore.getScore(15);
        this.attributes[3] = ScoreStore.getScore(16);
        this.skillLevels[0] = ScoreStore.getScore(8);
        this.skillLevels[1] = ScoreStore.getScore(9);
        this.skillLevels[2] = ScoreStore.getScore(10);
        this.skillLevels[3] = ScoreStore.getScore(11);
        this.skillLevels[4] = ScoreStore.getScore(12);
        this.skillExp[0] = ScoreStore.getScore(26);
        this.skillExp[1] = ScoreStore.getScore(27);
        this.skillExp[2] = ScoreStore.getScore(28);
        this.skillExp[3] = ScoreStore.getScore(29);
        this.skillExp[4] = ScoreStore.getScore(30);
        this.userId = ScoreStore.getName(17);
        this.password = ScoreStore.getName(18);
        this.dogName = ScoreStore.getName(36);
        this.dogSex = ScoreStore.getScore(37);
        this.dogId = ScoreStore.getScore(38);
        this.maxAttributes[0] = ScoreStore.getScore(39);
        this.maxAttributes[1] = ScoreStore.getScore(40);
        this.maxAttributes[2] = ScoreStore.getScore(41);
        this.maxAttributes[3] = ScoreStore.getScore(42);
        for (int idx = 0; idx < 4; ++idx) {
            if (this.attributes[idx] < 0) {
                this.attributes[idx] = 0;
                continue;
            }
            if (this.attributes[idx] > this.maxAttributes[idx]) {
                this.attributes[idx] = this.maxAttributes[idx];
            }
        }
    }

    /**
     * Online menu actions in list order. 0 starts the dog sync (task 3). 1 opens the mailbox
     * stage. 2 releases this canvas and opens DogForm mode 2. 3 opens DogForm mode 5 without
     * releasing it. 4 asks the MIDlet to open a browser.
     */
    private void activateGameMenu() {
        switch (this.subState) {
            case 0:
                switch (this.cursor) {
                    case 0:
                        this.busy = true;
                        this.subState = 1;
                        this.repaint();
                        this.task = 3;
                        new Thread(this).start();
                        return;
                    case 1:
                        this.subState = 0;
                        this.busy = false;
                        this.enterState(6);
                        return;
                    case 2:
                        this.subState = 0;
                        this.busy = false;
                        this.releaseResources();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(new DogForm(2, 0));
                        return;
                    case 3:
                        this.subState = 0;
                        this.busy = false;
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(new DogForm(5, 0));
                        return;
                    case 4:
                        QDogMIDlet.instance.openBrowser();
                        return;
                }
        }
    }

    /**
     * Task 3 worker: sends buildRequest(3) and writes the reply into storage. Values 0 to 4 are
     * added to slots 19 to 23. Value 6 becomes the dog id only for a new dog. Values 7 to 10
     * overwrite slots 13 to 16, 11 to 15 overwrite slots 8 to 12, and 16 to 20 overwrite slots 26
     * to 30.
     */
    private void downloadDog() {
        InputStream input = null;
        String requestParam = buildRequest(3);
        try {
            input = QDogMIDlet.fetchResource(requestParam);
            if (this.parseDogData(input)) {
                // Integer.parseInt throws on an empty or non-numeric field; the catch then sets
                // subState 3, but slots saved before that field keep their new values.
                ScoreStore.saveScore(19, Integer.parseInt(this.itemValues[0].toString()) + ScoreStore.getScore(19), this.itemNames[0].toString());
                ScoreStore.saveScore(20, Integer.parseInt(this.itemValues[1].toString()) + ScoreStore.getScore(20), this.itemNames[1].toString());
                ScoreStore.saveScore(21, Integer.parseInt(this.itemValues[2].toString()) + ScoreStore.getScore(21), this.itemNames[2].toString());
                ScoreStore.saveScore(22, Integer.parseInt(this.itemValues[3].toString()) + ScoreStore.getScore(22), this.itemNames[3].toString());
                ScoreStore.saveScore(23, Integer.parseInt(this.itemValues[4].toString()) + ScoreStore.getScore(23), this.itemNames[4].toString());
                if (isNewDog) {
                    ScoreStore.saveScore(38, Integer.parseInt(this.itemValues[6].toString()), "dogid");
                }
                for (int idx = 0; idx < 4; ++idx) {
                    ScoreStore.saveScore(13 + idx, Integer.parseInt(this.itemValues[7 + idx].toString()), "attribute");
                }
                for (int idx = 0; idx < 5; ++idx) {
                    ScoreStore.saveScore(8 + idx, Integer.parseInt(this.itemValues[11 + idx].toString()), "skill");
                }
                for (int idx = 0; idx < 5; ++idx) {
                    ScoreStore.saveScore(26 + idx, Integer.parseInt(this.itemValues[16 + idx].toString()), "exp");
                }
                // Slots 31 to 35, which buildRequest uploads, are reset to 0 after a successful
                // reply.
                for (int idx = 31; idx < 36; ++idx) {
                    ScoreStore.saveScore(idx, 0, "skillAdd");
                }
                this.subState = 2;
            } else {
                this.subState = 3;
            }
        } catch (Exception e) {
            this.subState = 3;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
        this.repaint();
        this.serviceRepaints();
        // busy is cleared after the result has been painted, so stage 2 keys resume only once the
        // outcome is on screen.
        this.busy = false;
    }

    // '|' starts an item name, '^' starts a numeric value; '~' marks an error reply.
    private boolean parseDogData(InputStream input) throws Exception {
        // Scans like the ranking parser, but only a newline ends a field, so spaces are kept. It
        // reads up to 5 names and fills itemValues[0] to [20]. Each character read is echoed to
        // standard output. Any stream without '~' returns true, so missing fields surface later as
        // parseInt failures in downloadDog.
        int nameCount = 0;
        int valueCount = 0;
        int inName = 0;
        int inValue = 0;
        this.itemNames = new StringBuffer[5];
        for (int idx = 0; idx < 5; idx++) {
            this.itemNames[idx] = new StringBuffer();
        }
        this.itemValues = new StringBuffer[22];
        for (int idx = 0; idx < 22; idx++) {
            this.itemValues[idx] = new StringBuffer();
        }
        int ch;
        System.out.println("");
        while ((ch = input.read()) != -1) {
            System.out.print(new StringBuffer().append((char) ch).toString());
            if (ch == '~') {
                return false;
            }
            if (nameCount > 5 || valueCount > 21) break;
            if ((inName != 0 || inValue != 0) && ch == '$') break;
            if (ch == '|') {
                nameCount++;
                inName = 1;
            } else if (ch == '\n') {
                inName = 0;
                inValue = 0;
            } else if (ch == '^') {
                inName = 0;
                valueCount++;
                inValue = 1;
            } else if (inName != 0 && nameCount < 6 && nameCount > 0) {
                this.itemNames[nameCount - 1].append((char) ch);
            } else if (inValue != 0 && valueCount < 22 && valueCount > 0) {
                this.itemValues[valueCount - 1].append((char) ch);
            }
        }
        System.out.println("");
        return true;
    }

    /**
     * Task 4 worker: requests the mail for the stored account. Success opens the three-option
     * mailbox menu (subState 1). A '~' reply is turned into an exception, so both failures show
     * the connection error for one second and then return to the online menu from this thread.
     */
    private void fetchMailbox() {
        String userId = ScoreStore.getName(17);
        String password = ScoreStore.getName(18);
        InputStream input = null;
        String dataStr = new StringBuffer().append("3|501|").append(userId).append("|").append(password).append("$").toString();
        String encoded = DogForm.scramble(dataStr);
        String requestParam = new StringBuffer("param=").append(encoded).toString();
        try {
            input = QDogMIDlet.fetchResource(requestParam);
            if (this.parseMailbox(input) == 2) {
                throw new Exception();
            }
            this.subState = 1;
            this.repaint();
            this.serviceRepaints();
        } catch (Exception e) {
            this.subState = 4;
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
            this.enterState(2);
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    // Each mail: '|' id, then '^' body, then '^' subject.
    private int parseMailbox(InputStream input) throws Exception {
        // A '^' after the sender field starts the body, a second '^' starts the subject, and
        // further '^' in the subject are dropped. Example: |17^hi there^Greeting$ gives sender 17,
        // body hi there, subject Greeting and mailCount 1. The buffers and deleteCount are reset
        // on every fetch, so deletions queued earlier are discarded.
        int pipeCount = 0;
        int bodyCount = 0;
        int inSender = 0;
        int inBody = 0;
        int inSubject = 0;
        int subjectCount = 0;
        this.mailSubjects = new StringBuffer[20];
        for (int idx = 0; idx < 20; idx++) {
            this.mailSubjects[idx] = new StringBuffer();
        }
        this.mailBodies = new StringBuffer[20];
        for (int idx = 0; idx < 20; idx++) {
            this.mailBodies[idx] = new StringBuffer();
        }
        this.mailSenders = new StringBuffer[20];
        for (int idx = 0; idx < 20; idx++) {
            this.mailSenders[idx] = new StringBuffer();
        }
        this.deleteIds = new StringBuffer[20];
        for (int idx = 0; idx < 20; idx++) {
            this.deleteIds[idx] = new StringBuffer();
        }
        this.deleteCount = 0;
        int ch;
        while ((ch = input.read()) != -1) {
            if (ch == '~') {
                return 2;
            }
            if (pipeCount > 20 || bodyCount > 20 || subjectCount > 20) break;
            if ((inSender != 0 || inBody != 0 || inSubject != 0) && ch == '$') break;
            if (ch == '|') {
                pipeCount++;
                inSender = 1;
                inBody = 0;
                inSubject = 0;
            } else if (ch == '\n') {
                inSender = 0;
                inBody = 0;
                inSubject = 0;
            } else if (ch == '^') {
                if (inSender != 0 && inBody == 0) {
                    inSender = 0;
                    bodyCount++;
                    inBody = 1;
                } else if (inBody != 0 && inSubject == 0) {
                    inBody = 0;
                    subjectCount++;
                    inSubject = 1;
                }
            } else if (inSender != 0 && pipeCount < 21 && pipeCount > 0) {
                this.mailSenders[pipeCount - 1].append((char) ch);
            } else if (inBody != 0 && bodyCount < 21 && bodyCount > 0) {
                this.mailBodies[bodyCount - 1].append((char) ch);
            } else if (inSubject != 0 && subjectCount < 21 && subjectCount > 0) {
                this.mailSubjects[subjectCount - 1].append((char) ch);
            }
        }
        // mailCount is the number of '|' read, whether or not each mail had a body and subject.
        this.mailCount = pipeCount;
        return 1;
    }

    /**
     * Task 5 worker: sends the account strings followed by each queued id, such as
     * 0|501|user|pass|17|23$ before scrambling. Success gives subState 7 and an empty queue; an
     * error reply gives subState 8. On an exception the error shows for one second, then the
     * delete list returns with the queue kept.
     */
    private void deleteMail() {
        String userId = ScoreStore.getName(17);
        String password = ScoreStore.getName(18);
        InputStream input = null;
        String dataStr = new StringBuffer().append("0|501|").append(userId).append("|").append(password).toString();
        for (int idx = 0; idx < this.deleteCount; ++idx) {
            dataStr = new StringBuffer().append(dataStr).append("|").append(this.deleteIds[idx]).toString();
        }
        String finalStr = new StringBuffer().append(dataStr).append("$").toString();
        String encoded = DogForm.scramble(finalStr);
        String requestParam = new StringBuffer("param=").append(encoded).toString();
        try {
            input = QDogMIDlet.fetchResource(requestParam);
            int response = checkResponse(input);
            if (response == 1) {
                this.deleteCount = 0;
                this.subState = 7;
            } else {
                this.subState = 8;
            }
            this.repaint();
            this.serviceRepaints();
        } catch (Exception e) {
            this.subState = 4;
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
            this.subState = 5;
            this.repaint();
            this.serviceRepaints();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Checks only the first byte: 1 if one exists and is not '~', otherwise 0 for an empty stream
     * or the error marker.
     */
    private static int checkResponse(InputStream input) throws Exception {
        int ch;
        if ((ch = input.read()) != -1 && ch != '~') {
            return 1;
        }
        return 0;
    }

    /**
     * Confirm in the mailbox. On the menu, inbox opens the read list and manage opens the delete
     * list, or either shows no-mail when empty; outbox opens DogForm mode 6. In the read list the
     * body appears in an alert. In the delete list a mail row queues that mail, and the final row
     * starts deleteMail.
     */
    private void handleMailSelect() {
        DogForm form;
        if (this.subState == 1) {
            if (this.cursor == 0) {
                if (this.mailCount == 0) {
                    this.subState = 3;
                } else {
                    this.cursor = 0;
                    this.subState = 2;
                }
            } else if (this.cursor == 1) {
                form = new DogForm(6, 0);
                Display.getDisplay(QDogMIDlet.instance).setCurrent(form);
            } else if (this.cursor == 2) {
                if (this.mailCount == 0) {
                    this.subState = 3;
                } else {
                    this.cursor = 0;
                    this.subState = 5;
                }
            }
        } else {
            Alert alert;
            if (this.subState == 2) {
                alert = new Alert(null);
                alert.setType(AlertType.INFO);
                // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
                alert.setTimeout(-2);
                try {
                    alert.setString(new String(this.mailBodies[this.cursor].toString().getBytes(), "UTF-8"));
                } catch (Exception ignored) {
                }
                Display.getDisplay(QDogMIDlet.instance).setCurrent(alert);
            } else if (this.subState == 5) {
                if (this.cursor == this.mailCount) {
                    // Sending with nothing queued is ignored.
                    if (this.deleteCount == 0) {
                        return;
                    }
                    this.subState = 6;
                    this.repaint();
                    this.task = 5;
                    new Thread(this).start();
                } else {
                    // The sender field is what gets sent as the id. Example: with mails A, B, C
                    // and cursor 1, B's id is queued, the lists become A, C, mailCount drops to 2,
                    // and the cursor now points at C.
                    this.deleteIds[this.deleteCount] = this.mailSenders[this.cursor];
                    ++this.deleteCount;
                    // Shift the remaining mails down over the removed one.
                    for (int idx = this.cursor; idx < this.mailCount - 1; ++idx) {
                        this.mailSubjects[idx] = this.mailSubjects[idx + 1];
                        this.mailBodies[idx] = this.mailBodies[idx + 1];
                        this.mailSenders[idx] = this.mailSenders[idx + 1];
                    }
                    --this.mailCount;
                }
            }
        }
    }

    /**
     * Picker confirm. The last row (cursor == dogListMax) records only the dog type. Any other row
     * copies that record's stats, limits, id, name, sex, skills and experience into their slots.
     * Either way subState 1 shows the success message.
     */
    private void selectDog() {
        if (this.subState == 0) {
            if (this.cursor == this.dogListMax) {
                ScoreStore.saveScore(25, QDogMIDlet.dogType, "dogtype");
            } else if (dogList != null) {
                DogRecord dogRecord = (DogRecord) dogList.elementAt(this.cursor);
                ScoreStore.saveScore(13, dogRecord.strength, "str");
                ScoreStore.saveScore(14, dogRecord.constitution, "val");
                ScoreStore.saveScore(15, dogRecord.dexterity, "dex");
                ScoreStore.saveScore(16, dogRecord.intelligence, "itl");
                ScoreStore.saveScore(25, QDogMIDlet.dogType, "dogtype");
                ScoreStore.saveScore(38, dogRecord.id, "dogid");
                // The name is stored as the string of slot 36 with value 1; handleMenuChoice
                // treats value 1 in slot 36 as a set name.
                ScoreStore.saveScore(36, 1, dogRecord.name);
                ScoreStore.saveScore(37, dogRecord.sex, "dogsex");
                ScoreStore.saveScore(39, dogRecord.maxStrength, "maxstr");
                ScoreStore.saveScore(40, dogRecord.maxConstitution, "maxval");
                ScoreStore.saveScore(41, dogRecord.maxDexterity, "maxdex");
                ScoreStore.saveScore(42, dogRecord.maxIntelligence, "maxitl");
                ScoreStore.saveScore(8, dogRecord.skill0, "skill0");
                ScoreStore.saveScore(9, dogRecord.skill1, "skill1");
                ScoreStore.saveScore(10, dogRecord.skill2, "skill2");
                ScoreStore.saveScore(11, dogRecord.skill3, "skill3");
                ScoreStore.saveScore(12, dogRecord.skill4, "skill4");
                ScoreStore.saveScore(26, dogRecord.exp0, "exp0");
                ScoreStore.saveScore(27, dogRecord.exp1, "exp1");
                ScoreStore.saveScore(28, dogRecord.exp2, "exp2");
                ScoreStore.saveScore(29, dogRecord.exp3, "exp3");
                ScoreStore.saveScore(30, dogRecord.exp4, "exp4");
                ScoreStore.saveScore(26, dogRecord.exp0, "exp0");
                ScoreStore.saveScore(27, dogRecord.exp1, "exp1");
                ScoreStore.saveScore(28, dogRecord.exp2, "exp2");
                ScoreStore.saveScore(29, dogRecord.exp3, "exp3");
                ScoreStore.saveScore(30, dogRecord.exp4, "exp4");
            }
            this.subState = 1;
            this.repaint();
        }
    }

    /**
     * Gem screen confirm. The first press on a gem with a count above 0 opens the use/give
     * buttons. The second press either uses one gem and closes them, or releases the canvas and
     * opens DogForm mode 1 with the gem index and count.
     */
    private void activateGoods() {
        if (this.subState == 0) {
            if (this.gemCounts[this.cursor] <= 0) {
                return;
            }
            this.subState = 1;
            this.repaint();
            this.serviceRepaints();
        } else if (!this.exitSelected) {
            this.useGoods();
            this.subState = 0;
            this.repaint();
            this.serviceRepaints();
        } else {
            this.subState = 0;
            this.releaseResources();
            Display.getDisplay(QDogMIDlet.instance).setCurrent(new DogForm(1, this.cursor, this.gemCounts[this.cursor]));
        }
    }

    /**
     * Spends one gem of the cursor kind and adds 10 to its attribute slot (index 0 to slot 13, 1
     * to 14, 2 to 15, 3 to 16), then saves the new count in slot 19 + cursor. Example: 3 red gems
     * with strength 40 become 2 gems and strength 50. No maximum is applied here; loadDogStats
     * clamps only what the stats screen shows.
     */
    private void useGoods() {
        if (this.gemCounts[this.cursor] > 0) {
            --this.gemCounts[this.cursor];
            switch (this.cursor) {
                case 0:
                    ScoreStore.saveScore(13, ScoreStore.getScore(13) + 10, "str");
                    break;
                case 1:
                    ScoreStore.saveScore(14, ScoreStore.getScore(14) + 10, "val");
                    break;
                case 2:
                    ScoreStore.saveScore(15, ScoreStore.getScore(15) + 10, "dex");
                    break;
                case 3:
                    ScoreStore.saveScore(16, ScoreStore.getScore(16) + 10, "itl");
                    break;
            }
            ScoreStore.saveScore(19 + this.cursor, this.gemCounts[this.cursor], new StringBuffer().append("Goods").append(this.cursor + 1).toString());
        }
    }

    /**
     * Draws the two-button box beside the list. The green bar marks the upper use button when
     * exitSelected is false, and the give button one lineHeight lower when it is true.
     */
    private void drawGiftButtons(Graphics graphics) {
        graphics.drawRoundRect(this.popupX - 5, this.menuY, 26, 42, 8, 8);
        graphics.setColor(141, 198, 63);
        if (this.exitSelected) {
            graphics.fillRect(this.popupX - 4, 4 + (this.menuY + this.lineHeight), 24, 15);
        } else {
            graphics.fillRect(this.popupX - 4, 4 + this.menuY, 24, 15);
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString("使用", this.popupX, 5 + this.menuY, 20);
        graphics.drawString("转赠", this.popupX, 5 + (this.menuY + this.lineHeight), 20);
    }

    /**
     * Task 7 loop: every 200 ms each cloud moves 2 pixels left and jumps to x 176 once past -70,
     * so a crossing takes (176 + 70) / 2 = 123 ticks, about 25 seconds. animating is checked
     * around the sleep, so clearing it stops the loop without another frame. While the map is not
     * ready, mapReady is set after 2 ticks, about 400 ms.
     */
    private void animateClouds() {
        while (stage == 12 && this.animating) {
            if (!this.animating) {
                return;
            }
            this.cloudPositions[0][0] -= 2;
            this.cloudPositions[1][0] -= 2;
            this.cloudPositions[2][0] -= 2;
            if (this.cloudPositions[0][0] < -70) {
                this.cloudPositions[0][0] = 176;
            }
            if (this.cloudPositions[1][0] < -70) {
                this.cloudPositions[1][0] = 176;
            }
            if (this.cloudPositions[2][0] < -70) {
                this.cloudPositions[2][0] = 176;
            }
            if (this.animating) {
                this.repaint();
                try {
                    Thread.sleep(200L);
                } catch (Exception ignored) {
                }
            }
            if (!this.animating) {
                return;
            }
            if (!SkillCanvas.mapReady) {
                ++SkillCanvas.loadingTicks;
                if (SkillCanvas.loadingTicks >= 2) {
                    SkillCanvas.mapReady = true;
                    SkillCanvas.loadingTicks = 0;
                }
            }
        }
    }

    /**
     * Acts on the selected hub hotspot. 0 goes to MainMenuScreen, 1 to stats, and 2 to gems, or to
     * activation without an account. 3 opens the exit popup. 4 opens the online menu and 5 opens
     * DogAdoptionCanvas, but both need an account and a set name (slot 36 value 1); otherwise they
     * open activation or the DogForm mode 3 name form.
     */
    private void handleMenuChoice() {
        if (mainMenuIndex != 3) {
            // Clearing mapReady means the next visit to the hub shows the loading label and
            // ignores confirm until animateClouds sets it again.
            SkillCanvas.mapReady = false;
            this.animating = false;
        }
        int nameStatus;
        switch (mainMenuIndex) {
            case 0:
                this.releaseResources();
                Display.getDisplay(QDogMIDlet.instance).setCurrent(MainMenuScreen.getInstance());
                break;
            case 1:
                this.enterState(3);
                break;
            case 2:
                if (hasAccount()) {
                    this.enterState(10);
                } else {
                    this.enterState(1);
                }
                break;
            case 3:
                this.animating = true;
                this.popupState = 1;
                this.exitSelected = false;
                this.repaint();
                this.serviceRepaints();
                break;
            case 4:
                if (hasAccount()) {
                    nameStatus = ScoreStore.getScore(36);
                    if (nameStatus != 1) {
                        this.releaseResources();
                        DogForm nameForm = new DogForm(3, 0);
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(nameForm);
                    } else {
                        this.enterState(2);
                    }
                } else {
                    this.enterState(1);
                }
                break;
            case 5:
                if (hasAccount()) {
                    nameStatus = ScoreStore.getScore(36);
                    if (nameStatus != 1) {
                        this.releaseResources();
                        DogForm nameForm = new DogForm(3, 0);
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(nameForm);
                    } else {
                        this.releaseResources();
                        DogAdoptionCanvas adoptCanvas = new DogAdoptionCanvas();
                        Display.getDisplay(QDogMIDlet.instance).setCurrent(adoptCanvas);
                    }
                } else {
                    this.enterState(1);
                }
        }
    }

    // Upload request: scrambled stats, then the URL-escaped dog name, then scrambled extra fields.
    public static String buildRequest(int requestType) {
        byte[] utf = null;
        // The 21 numbers are joined in this array order: request type, slots 13, 15, 16 and 14,
        // skills in slots 8 to 12, slots 0 to 5, then slots 31 to 35.
        int[] scores = new int[21];
        scores[0] = requestType;
        scores[1] = ScoreStore.getScore(13);
        scores[2] = ScoreStore.getScore(15);
        scores[3] = ScoreStore.getScore(16);
        scores[4] = ScoreStore.getScore(14);
        scores[5] = ScoreStore.getScore(8);
        scores[6] = ScoreStore.getScore(9);
        scores[7] = ScoreStore.getScore(10);
        scores[8] = ScoreStore.getScore(11);
        scores[9] = ScoreStore.getScore(12);
        scores[10] = ScoreStore.getScore(0);
        scores[11] = ScoreStore.getScore(1);
        scores[12] = ScoreStore.getScore(2);
        scores[13] = ScoreStore.getScore(3);
        scores[14] = ScoreStore.getScore(4);
        scores[15] = ScoreStore.getScore(5);
        scores[16] = ScoreStore.getScore(31);
        scores[17] = ScoreStore.getScore(32);
        scores[18] = ScoreStore.getScore(33);
        scores[19] = ScoreStore.getScore(34);
        scores[20] = ScoreStore.getScore(35);
        String userId = ScoreStore.getName(17);
        String password = ScoreStore.getName(18);
        // Joined as 29|type|v1|...|v20|user|password|dog, with new in place of the dog id when
        // slot 38 is 0 or below; isNewDog records that choice for downloadDog.
        String dataStr = new StringBuffer().append("29|").append(scores[0]).toString();
        for (int idx = 1; idx < 21; ++idx) {
            dataStr = new StringBuffer().append(dataStr).append("|").append(scores[idx]).toString();
        }
        dataStr = new StringBuffer().append(dataStr).append("|").append(userId).toString();
        dataStr = new StringBuffer().append(dataStr).append("|").append(password).toString();
        int dogId = ScoreStore.getScore(38);
        if (dogId <= 0) {
            isNewDog = true;
            dataStr = new StringBuffer().append(dataStr).append("|new").toString();
        } else {
            isNewDog = false;
            dataStr = new StringBuffer().append(dataStr).append("|").append(dogId).toString();
        }
        String encodedStr = DogForm.scramble(dataStr);
        String dogName = ScoreStore.getName(36);
        String encodedName = "";
        // Digits and letters pass through unchanged. Every other character is replaced by
        // DogForm.toHexString of its UTF-8 bytes, which is one byte for ASCII punctuation or a
        // space and three for a CJK character.
        for (int idx = 0; idx < dogName.length(); ++idx) {
            char ch = dogName.charAt(idx);
            if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch)) {
                encodedName = new StringBuffer().append(encodedName).append(ch).toString();
            } else {
                utf = null;
                String chStr = String.valueOf(ch);
                try {
                    utf = chStr.getBytes("UTF-8");
                } catch (Exception ignored) {
                }
                String hexStr = DogForm.toHexString(utf);
                encodedName = new StringBuffer().append(encodedName).append(hexStr).toString();
            }
        }
        // The encoded name sits between the markers yG^O^D and G^O^D, between the two scrambled
        // parts.
        String finalStr = new StringBuffer().append(encodedStr).append("yG^O^D").append(encodedName).append("G^O^D").toString();
        String tempStr = "";
        // Extra fields in order: slot 37, the version string, slots 39, 41, 42 and 40, slot 6 and
        // two zeros, closed by '$' before scrambling.
        tempStr = new StringBuffer().append(tempStr).append("|").append(ScoreStore.getScore(37)).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append(version).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append(ScoreStore.getScore(39)).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append(ScoreStore.getScore(41)).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append(ScoreStore.getScore(42)).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append(ScoreStore.getScore(40)).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append(ScoreStore.getScore(6)).toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append("0").toString();
        tempStr = new StringBuffer().append(tempStr).append("|").append("0").toString();
        String encodedTemp = DogForm.scramble(new StringBuffer().append(tempStr).append("$").toString());
        finalStr = new StringBuffer().append(finalStr).append(encodedTemp).toString();
        finalStr = new StringBuffer().append("param=").append(finalStr).toString();
        return finalStr;
    }

    /**
     * Nothing is restarted when the canvas is shown again.
     */
    public final void showNotify() {
    }

    /**
     * Closes the music player when the canvas is hidden with sound on; exceptions from close are
     * ignored.
     */
    public final void hideNotify() {
        if (QDogMIDlet.soundEnabled) {
            try {
                QDogMIDlet.player.close();
            } catch (Exception ignored) {
            }
        }
    }
}

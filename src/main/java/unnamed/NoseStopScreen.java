/*
 * Runs a timing mini game: a prebuilt face image slides back and forth along one axis, and the
 * player presses 5 to stop it. The score depends on how close the nose lands to a fixed point. run
 * calls resume, then each frame of about 80 ms calls consumeKey and updateState, moving from the
 * init state to the run state. In the run state drawPhase shows the moving head until a random
 * hold ends, after which a prompt is drawn while the head keeps moving unseen. A stop sets phase
 * 1, then a result state credits skills 0 and 3, and the prompt state waits for a restart or an
 * exit. The display callbacks and the game thread share lastKey, phase, holdCounter and the head
 * position.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NoseStopScreen extends SkillCanvas {
  private static final int STATE_RUN = 1;
  /**
   * Entered after applyScore; in this state the key -6 restarts through resume and the key -7
   * releases the screen and returns to the menu.
   */
  private static final int STATE_GAME_OVER_PROMPT = -1;
  private static final int STATE_INIT = 0;
  private static final int STATE_SHOW_RESULT = 3;
  private boolean exitPending = false;
  /**
   * dirAxis 0 moves headX and 1 moves headY; dirSign 0 moves toward the larger bound and 1 toward
   * the smaller.
   */
  private int dirAxis = 0;
  private int dirSign = 0;
  /**
   * Pixels the head moves per frame, from 3 to 8, chosen in resume.
   */
  private int stepCount = 0;
  /**
   * Length in ms of the last frame, used by keyPressed to work out where the head was within the
   * frame at the moment of the press.
   */
  private int frameTime = 0;
  private long frameStart = 0L;
  /**
   * True when moveSlider has already run in the current frame, so a press must undo part of that
   * step rather than add to it.
   */
  private boolean moved = false;
  private int score = 0;
  private volatile boolean hidden = false;
  private boolean running = false;
  private int randomSeed = -1247824127;
  /**
   * Written by the key callbacks and read then cleared by consumeKey on the game thread.
   */
  private int lastKey;
  private int state;
  private int phase;
  /**
   * Frames counted in phase 2; once it passes targetHold (50 to 99 frames) the head is hidden and
   * 5 stops it.
   */
  private int holdCounter;
  private int headX;
  private int headY;
  private int bestScore;
  private int targetHold;
  private Image orgenImage;
  /**
   * 84×100 face composed once in the constructor, so each frame needs a single drawImage.
   */
  private Image headBuffer;

  public static Displayable getInstance() {
    if (SkillCanvas.currentScreen == null)
      SkillCanvas.currentScreen = new NoseStopScreen();
    return SkillCanvas.currentScreen;
  }

  /**
   * Draws the w×h area starting at (srcX, srcY) of img at (x, y) by clipping, then restores the
   * full 128×128 clip for the caller.
   */
  private static void drawClippedImage(int x, int y, int w, int h,
                                       int srcX, int srcY, Graphics g,
                                       Image img) {
    g.setClip(x, y, w, h);
    g.drawImage(img, x - srcX, y - srcY,
                Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 128, 128);
  }

  /**
   * Builds headBuffer from the picture pieces; only orgenImage is kept afterwards, because
   * drawPhase still clips from it.
   */
  private NoseStopScreen() {
    try {
      headBuffer = Image.createImage(84, 100);
      Image beardImage = Image.createImage("/pic/beard.png");
      Image headImage = Image.createImage("/pic/head.png");
      Image mouseImage = Image.createImage("/pic/mouse2.png");
      Image hairImage = Image.createImage("/pic/hair.png");
      Image stepImage = Image.createImage("/pic/1.png");
      orgenImage = Image.createImage("/pic/orgen.png");
      Graphics g = headBuffer.getGraphics();
      g.setColor(0x119fff);
      g.fillRect(0, 0, 84, 100);
      g.drawImage(headImage, 0, 0,
                  Graphics.LEFT | Graphics.TOP);
      g.drawImage(hairImage, 15, 4,
                  Graphics.LEFT | Graphics.TOP);
      drawClippedImage(20, 30, 16, 7, 19, 22, g, orgenImage);
      drawClippedImage(48, 30, 16, 7, 19, 22, g, orgenImage);
      drawClippedImage(21, 39, 16, 29, 0, 9, g, orgenImage);
      drawClippedImage(47, 39, 16, 29, 0, 9, g, orgenImage);
      drawClippedImage(25, 41, 9, 9, 0, 0, g, orgenImage);
      drawClippedImage(51, 41, 9, 9, 0, 0, g, orgenImage);
      g.drawImage(stepImage, 20, 71,
                  Graphics.LEFT | Graphics.TOP);
      g.drawImage(mouseImage, 12, 66,
                  Graphics.LEFT | Graphics.TOP);
      g.drawImage(beardImage, -5, 74,
                  Graphics.LEFT | Graphics.TOP);
    } catch (Exception e) {
    }
    running = false;
  }

  /**
   * Starts a new round: reloads the stored experience for skills 0 and 3, clears their gains,
   * reloads the best score and picks the start side and speed.
   */
  private void resume() {
    exitPending = false;
    MainMenuScreen.expLevels[0] = ScoreStore.getScore(26);
    MainMenuScreen.expLevels[3] = ScoreStore.getScore(29);
    System.out.println(new StringBuffer()
                       .append("init exp: ")
                       .append(MainMenuScreen.expLevels[0])
                       .append(" ")
                       .append(MainMenuScreen.expLevels[3])
                       .toString());
    MainMenuScreen.skillLevels[0] = 0;
    MainMenuScreen.skillLevels[3] = 0;
    running = true;
    // -1 means "not yet scored". applyScore acts only while score is -1, and paint shows 0 for it.
    score = -1;
    super.transitionDone = true;
    hidden = false;
    super.levelNumber = 1;
    holdCounter = 0;
    bestScore = ScoreStore.getScore(0);
    state = STATE_INIT;
    Random random = new Random(System.currentTimeMillis());
    dirAxis = Math.abs(random.nextInt() % 2);
    dirAxis = 1;
    dirSign = Math.abs(random.nextInt() % 2);
    // The head starts at one bound of its travel: -42 or 86 horizontally, -50 or 78 vertically,
    // the same values at which moveSlider reverses.
    if (dirAxis == 0) {
      headY = 14;
      if (dirSign == 0)
        headX = -42;
      else
        headX = 86;
    } else {
      headX = 22;
      if (dirSign == 0)
        headY = -50;
      else
        headY = 78;
    }
    // abs(nextInt % 6) is 0 to 5, so stepCount is 3 to 8.
    stepCount = Math.abs(random.nextInt() % 6) + 3;
    System.out.println(new StringBuffer().append("step: ").append(stepCount).toString());
  }

  /**
   * Levels up the skills this game credits: skills 0 and 3, or all five in a mixed session.
   */
  public final void prepareScreen() {
    if (MainMenuScreen.inGame) {
      for (int i = 0; i < 5; i++)
        super.levelUpSkill(i);
      return;
    } else {
      super.levelUpSkill(0);
      super.levelUpSkill(3);
      return;
    }
  }

  public final void onExit() {
    releaseResources();
  }

  /**
   * Runs once per round, guarded by score being -1. Example: 940 points gives 940/100*10 - 10 =
   * 80. Any gain below 40, which covers every total under 500, becomes 0.
   */
  private void applyScore() {
    if (score != -1)
      return;
    int points = computeScore();
    int gain = points / 100 * 10 - 10;
    if (gain < 40)
      gain = 0;
    int firstTotal = MainMenuScreen.skillLevels[0] + gain;
    if (firstTotal < 300)
      MainMenuScreen.skillLevels[0] = firstTotal;
    else
      MainMenuScreen.skillLevels[0] = 300;
    int secondTotal = MainMenuScreen.skillLevels[3] + gain;
    if (secondTotal < 300)
      MainMenuScreen.skillLevels[3] = secondTotal;
    else
      MainMenuScreen.skillLevels[3] = 300;
    super.levelNumber = points;
    super.showResult(0);
  }

  // The distance of the nose from the target point decides the score
  private int computeScore() {
    // The nose sits at (41, 70) inside headBuffer and the target point is (64, 84); for a vertical
    // run headX is 22, so noseX is 63 and only offsetY matters.
    int noseX = headX + 41;
    int noseY = headY + 70;
    int offsetX = Math.abs(noseX - 64);
    int offsetY = Math.abs(noseY - 84);
    System.out.println(new StringBuffer()
                       .append("offset: ")
                       .append(offsetX)
                       .append(" ")
                       .append(offsetY)
                       .toString());
    int score;
    // Within 15 px the base is 95 minus the offset, and further away it drops sharply; for example
    // headY 16 gives noseY 86, offset 2 and a base of 93.
    if (dirAxis == 0) {
      if (offsetX <= 15)
        score = 95 - offsetX;
      else
        score = 40 - offsetX;
    } else if (offsetY <= 15)
      score = 95 - offsetY;
    else
      score = 30 - offsetY;
    System.out.println(new StringBuffer()
                       .append("score: ")
                       .append(score)
                       .toString());
    // Scaled by 10, with 0 to 49 added only to positive results, so 93 becomes 930 to 979 and a
    // miss stays negative.
    score *= 10;
    if (score > 0) {
      Random rng = new Random(System.currentTimeMillis());
      score += Math.abs(rng.nextInt() % 50);
    }
    // bestScore is not updated here. resume reloads it from ScoreStore key 0.
    if (score > bestScore)
      ScoreStore.saveScore(0, score, "position_nose");
    this.score = score;
    return score;
  }

  /**
   * Owns the round: resume runs on this thread, and the loop ends when running is cleared by
   * releaseResources or update.
   */
  public final void run() {
    resume();
    while (running) {
      if (hidden)
        continue;
      frameStart = System.currentTimeMillis();
      consumeKey();
      if (updateState())
        return;
      super.repaint(7, 0, 128, 150);
      super.serviceRepaints();
      // frameTime records 80 when the frame was padded by sleeping, otherwise the real length of
      // the frame.
      long elapsed = System.currentTimeMillis() - frameStart;
      try {
        if (80L - elapsed > 0L) {
          Thread.sleep(80L - elapsed);
          frameTime = 80;
        } else {
          frameTime = (int) elapsed;
        }
      } catch (InterruptedException ignored) {
      }
    }
  }

  /**
   * The countdown shows whole seconds of frames left in the hold, for example targetHold 73 and
   * holdCounter 20 show 5.
   */
  public final void paint(Graphics g) {
    SkillCanvas.drawBackground(g);
    if (state == STATE_GAME_OVER_PROMPT
        || state == STATE_SHOW_RESULT)
      SkillCanvas.drawButtons(g);
    g.setFont(SkillCanvas.smallFont);
    g.setColor(0xffffff);
    String scoreText = new StringBuffer()
      .append("\u6210\u7ee9:")
      .append(score == -1 ? 0 : score)
      .append("/")
      .append(bestScore)
      .toString();
    g.drawString(scoreText, 10, 4,
                 Graphics.TOP | Graphics.LEFT);
    if (phase == 2 && targetHold >= holdCounter) {
      int seconds = (targetHold - holdCounter) / 10;
      g.drawString(new StringBuffer().append(seconds).toString(),
                   125, 4, 24);
    }
    g.drawImage(super.backBuffer, 7, 22,
                Graphics.LEFT | Graphics.TOP);
  }

  /**
   * A new thread is started whenever the loop is not running; run's call to resume sets running
   * back to true.
   */
  public final void showNotify() {
    if (!running) {
      super.thread = new Thread(this);
      super.thread.start();
    }
    hidden = false;
    super.paused = false;
  }

  public final void hideNotify() {
    hidden = true;
    // exitPending marks a hide caused by the exit or the pause key. In that case the screen must
    // not be reopened, and the flag is consumed here.
    if (!exitPending) {
      super.stopTimer();
      ((MainMenuScreen) MainMenuScreen.getInstance())
        .openScreen(this);
    } else {
      exitPending = false;
    }
  }

  /**
   * Handles KEY_NUM5 from keyRepeated, which only stores lastKey: it stops the head without
   * keyPressed's position correction.
   */
  private void consumeKey() {
    if (lastKey == 0)
      return;
    if (phase == 2
        && lastKey != 0
        && holdCounter > targetHold) {
      switch (lastKey) {
        case Canvas.KEY_NUM5:
          phase = 1;
          holdCounter = 0;
          break;
      }
    }
    lastKey = 0;
  }

  /**
   * Always returns false, so run exits only through running.
   */
  private boolean updateState() {
    moved = false;
    switch (state) {
      case STATE_INIT:
        super.bufferGraphics
          .setFont(Font.getFont(
          Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
        state = STATE_RUN;
        phase = 2;
        nextRandom();
        // The first nextRandom result is discarded; the second gives a hold of 50 to 99 frames,
        // about 4 to 8 seconds at 80 ms per frame.
        targetHold = nextRandom() % 50 + 50;
        holdCounter = 0;
        break;
      case STATE_RUN:
        drawPhase();
        break;
      case STATE_SHOW_RESULT:
        applyScore();
        state = STATE_GAME_OVER_PROMPT;
        break;
    }
    return false;
  }

  /**
   * The head reverses only after passing a bound, so it can overshoot by up to one step; for
   * example vertical travel from headY 76 with step 5 reaches 81, then turns. A negative distance
   * moves it back along its current direction.
   */
  private void moveSlider(int distance) {
    switch (dirAxis) {
      case 0:
        if (dirSign == 0) {
          headX += distance;
          if (headX > 86)
            dirSign = 1;
        } else {
          headX -= distance;
          if (headX < -42)
            dirSign = 0;
        }
        break;
      case 1:
        if (dirSign == 0) {
          headY += distance;
          if (headY > 78)
            dirSign = 1;
        } else {
          headY -= distance;
          if (headY < -50)
            dirSign = 0;
        }
        break;
    }
    moved = true;
  }

  /**
   * Phase 1 shows the stopped head and ends the run; phase 2 shows the head before the hold ends
   * and the prompt screen after it, moving the head every frame in both cases.
   */
  private void drawPhase() {
    switch (phase) {
      case 1:
        super.bufferGraphics.setColor(0x119fff);
        super.bufferGraphics.fillRect(0, 0, 128, 128);
        super.bufferGraphics
          .drawImage(headBuffer, headX, headY,
                     Graphics.LEFT | Graphics.TOP);
        drawClippedImage(52, 80, 23, 21, 16, 0,
                         super.bufferGraphics, orgenImage);
        super.repaint(7, 22, 128, 128);
        super.serviceRepaints();
        try {
          // The final pose is pushed to the screen first, because this sleep blocks the game
          // thread for two seconds before the result state.
          Thread.sleep(2000L);
        } catch (Exception ignored) {
        }
        state = STATE_SHOW_RESULT;
        break;
      case 2:
        ++holdCounter;
        // Once the hold is over, the head is no longer drawn while moveSlider keeps moving it.
        if (holdCounter >= targetHold) {
          super.bufferGraphics.setColor(0);
          super.bufferGraphics.fillRect(0, 0, 128, 128);
          super.bufferGraphics.setColor(0xffffff);
          super.bufferGraphics
            .setFont(Font.getFont(
            Font.FACE_SYSTEM, 0, Font.SIZE_SMALL));
          super.bufferGraphics
            .drawString("\u63095\u952e\u505c\u6b62\u72d7\u5934",
                        63, 124,
                        Graphics.HCENTER | Graphics.BOTTOM);
          drawClippedImage(52, 80, 23, 21, 16, 0,
                           super.bufferGraphics, orgenImage);
        } else {
          super.bufferGraphics.setColor(0x119fff);
          super.bufferGraphics.fillRect(0, 0, 128, 128);
          super.bufferGraphics
            .drawImage(headBuffer, headX, headY,
                       Graphics.LEFT | Graphics.TOP);
        }
        moveSlider(stepCount);
        break;
    }
  }

  // Linear congruential step mixed with the clock
  private int nextRandom() {
    // The long product is narrowed back to int, and the result is 0 to 32766.
    randomSeed *= System.currentTimeMillis();
    randomSeed = 79920567 * randomSeed + 93195199;
    int result = Math.abs(randomSeed % 32767);
    return result;
  }

  /**
   * Keys are ignored until transitionDone is set; resume sets it for each round.
   */
  public final void keyPressed(int keyCode) {
    if (!super.transitionDone)
      return;
    lastKey = keyCode;
    if (state == STATE_GAME_OVER_PROMPT) {
      if (keyCode == -6) {
        resume();
        super.repaint();
        super.serviceRepaints();
      } else if (keyCode == -7) {
        releaseResources();
        exitPending = true;
        ((MainMenuScreen) MainMenuScreen.getInstance())
          .openScreen(this);
      }
      return;
    } else if (state == STATE_RUN) {
      if (phase == 2
          && holdCounter > targetHold
          && keyCode == Canvas.KEY_NUM5) {
        // The press is placed inside the frame. For example, with frameTime 80, 40 ms since the
        // frame began and step 6, ratio is 3: if the head already moved this frame it goes back 3,
        // otherwise it moves forward 3.
        int ratio = (int) ((System.currentTimeMillis() - frameStart)
                           * stepCount / frameTime);
        if (moved)
          moveSlider(-(stepCount - ratio));
        else
          moveSlider(ratio);
        phase = 1;
        holdCounter = 0;
      }
      // During play the key -6 stops the timer and opens the menu.
      if (keyCode == -6) {
        super.stopTimer();
        exitPending = true; // so that hideNotify does not open the menu a second time
        ((MainMenuScreen) MainMenuScreen.getInstance())
          .openScreen(this);
      }
    }
  }

  /**
   * Repeats are only stored, so a held 5 key is handled by consumeKey on the next frame.
   */
  public final void keyRepeated(int keyCode) {
    lastKey = keyCode;
  }

  /**
   * Stops the loop and drops the images, the back buffer and the shared instance, so getInstance
   * builds a new screen afterwards.
   */
  private void releaseResources() {
    running = false;
    orgenImage = null;
    headBuffer = null;
    super.bufferGraphics = null;
    super.backBuffer = null;
    SkillCanvas.currentScreen = null;
  }

  /**
   * Clearing running ends run's loop at its next check; the thread reference is dropped before
   * sleep(100) is called.
   */
  public final void update() {
    running = false;
    super.thread = null;
    SkillCanvas.sleep(100);
  }
}

/*
 * Runs a memory round: a row of six teeth, each one of four kinds, is shown while a mouse sprite
 * rises and waits, and then the player uses keys 1 to 4 to pick which of four rows repeats it. A
 * thread started by showNotify calls updateState and render about every 80 ms; render draws into
 * the inherited back buffer, and paint copies that buffer to the screen under a header with the
 * level and the time. updateState moves through the values of state: 0 for showing and answering,
 * -1 and -2 for short animations after a right or wrong pick, 1 for a loading pause before the
 * next level, and 2 for the result screen. Best levels are kept through ScoreStore, in slot 3 for
 * the solo game and slot 6 for mixed runs, and each cleared level adds to MainMenuScreen's skill
 * levels.
 */
package unnamed;

import QDog.QDogMIDlet;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TeethGameCanvas extends SkillCanvas implements Runnable {
   /**
    * Set before this canvas hands the display to another screen; hideNotify consumes it by
    * resetting it to false.
    */
   private boolean leaving = false;
   private static int screenWidth = 0;
   private static int screenHeight = 0;
   /**
    * Scene layout computed by resume and layoutPositions for a fixed 128 by 128 scene; anchorX and
    * anchorY are where the mouse starts each round.
    */
   private static int headX = 0;
   private static int anchorX = 0;
   private static int hairX = 0;
   private static int headY = 0;
   private static int anchorY = 0;
   private static int hairY = 0;
   private static int leftEyeX = 0;
   private static int leftEyeY = 0;
   private static int rightEyeX = 0;
   private static int rightEyeY = 0;
   private static int leftLegX = 0;
   private static int leftLegY = 0;
   private static int rightLegX = 0;
   private static int rightLegY = 0;
   private static int toothRowX = 0;
   private static int toothRowY = 0;
   /**
    * Shared by all instances: loadImages fills them and releaseResources sets them to null.
    */
   private static Image headImage = null;
   private static Image mouseImage = null;
   private static Image beardImage = null;
   private static Image hairImage = null;
   private static Image organImage = null;
   private static Image teethImage = null;
   private static Image trailImage = null;
   private static Image slotImage = null;
   private static Image alveolusImage = null;
   private int mouseX = 0;
   private int mouseY = 0;
   /**
    * The six kinds, 1 to 4, to memorise; set to null once the mouse is back down, which hides it
    * in drawSequence.
    */
   private int[] sequence = null;
   /**
    * Four candidate rows of six kinds; row answerIndex is a copy of the sequence.
    */
   private int[][] grid = null;
   private boolean running = false;
   /**
    * Written by the display callbacks and read by the game thread.
    */
   private volatile boolean hidden = false;
   private byte state = 0;
   /**
    * -1 means the hold of the current round has not started yet.
    */
   private long stateStartTime = 0L;
   /**
    * Tenths of a second while answering; during the hold it is counted down once per frame
    * instead.
    */
   private int timeLeft = 0;
   private int level = 0;
   /**
    * Starts at 30 each round: 15 frames up, held at 15 until timeLeft runs out, then 14 frames
    * down, so answering starts at 0.
    */
   private int transitionFrames = 0;
   /**
    * -1 until set: answerIndex by generateGrid and pickedIndex by a key from 1 to 4.
    */
   private int answerIndex = -1;
   private int pickedIndex = -1;
   private int choiceCount = -1;
   /**
    * Makes the grid get built only once per round, on the first held frame.
    */
   private boolean gridReady = false;
   /**
    * Frames into the -1 or -2 animation; render blinks the answer on every fourth frame.
    */
   private int frameCount = 0;
   /**
    * Y of the two small pieces drawn in the leg columns; it moves down after a right pick and up
    * after a wrong one.
    */
   private int bounceY = 0;

   /**
    * Any exception from loading or layout is printed rather than thrown.
    */
   public TeethGameCanvas() {
      try {
         loadImages();

         System.gc();
         this.resume();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Builds a canvas only when currentScreen is empty, as it is after releaseResources.
    */
   public static Displayable getInstance() {
      if (currentScreen == null) {
         currentScreen = new TeethGameCanvas();
      }

      return currentScreen;
   }

   /**
    * Loops until running is false; while hidden, the frame work is skipped.
    */
   public final void run() {
      while(this.running) {
         if (!this.hidden) {
            long frameStart = System.currentTimeMillis();

            try {
               this.updateState();
               this.render();
            } catch (Exception e) {
               e.printStackTrace();
            }

            // Covers from x 7 the header at the top down to y 150, which is the bottom of the
            // 128-pixel buffer drawn at y 22.
            this.repaint(7, 0, 128, 150);
            this.serviceRepaints();
            // keep roughly 80 ms per frame
            int sleepTime = 80 - (int)(System.currentTimeMillis() - frameStart);
            // A frame that took 80 ms or more gets no sleep.
            if (sleepTime > 0) {
               try {
                  Thread.sleep(sleepTime);
               } catch (Exception e) {
               }
            }
         }
      }

   }

   /**
    * In state 0, -6 leaves for the menu and number keys pick a row; on the result screen, state 2,
    * -7 frees the canvas for the menu and -6 starts over; every other state ignores keys, so a
    * second pick is never taken.
    */
   public final void keyPressed(int code) {
      switch (this.state) {
         case 0:
            if (code == -6) {
               this.stopTimer();
               this.leaving = true; // so that hideNotify does not open the menu a second time
               ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
               return;
            }

            // keys 1..4 pick one of the four rows
            if (this.transitionFrames <= 0 && code >= KEY_NUM1 && code <= KEY_NUM4) {
               // The keys '1'..'4' give 0..3; they are ignored while the
               // sequence is still shown, and updateState judges the pick on the next frame.
               this.pickedIndex = code - KEY_NUM1;
            }

            return;
         case 1:
         default:
            return;
         case 2:
            // Keys on the result screen wait until transitionDone is set.
            if (!this.transitionDone) {
               return;
            }

            if (code == -7) {
               this.leaving = true;
               // releaseResources clears currentScreen, so the next getInstance builds a fresh
               // canvas.
               this.releaseResources();
               ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
               return;
            }

            if (code == -6) {
               // A restart resets to level 1; in advance mode the level then jumps to 25 solo or
               // 20 mixed, and configureLevel retimes it, e.g. level 25 gives timeLeft 40 - 6 = 34
               // and five kept columns.
               this.startLevel(false);
               if (MainMenuScreen.advanceLevel == 2) {
                  System.out.println("advanced level up,game3");
                  if (!MainMenuScreen.inGame) {
                     this.level = 25;
                  } else {
                     this.level = 20;
                  }

                  this.configureLevel();
               }

               // A mixed restart reloads all five exp values from slots 26 to 30 and sets all five
               // skill gains to zero.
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

               this.repaint();
               this.serviceRepaints();
               return;
            }
      }
   }

   /**
    * Draws the header over the inherited background and copies the back buffer last, at (7, 22).
    */
   public final void paint(Graphics g) {
      try {
         drawBackground(g);
         if (this.state == 2) {
            drawButtons(g);
         }

         g.setFont(smallFont);
         g.setColor(255, 255, 255);
         // bestLevel is the best level stored for this mode.
         g.drawString("关:" + this.level + "/" + this.bestLevel, 10, 4, 20);
         // timeLeft is in tenths, so 37 shows as 3.7; at -1, on the frame that starts the lost
         // state, seconds is 0 and tenths is clamped from -1 to 0, which shows 0.0.
         int seconds = this.timeLeft / 10;
         int tenths;
         if ((tenths = this.timeLeft % 10) < 0) {
            tenths = 0;
         }

         g.drawString(seconds + "." + tenths, 125, 4, 24);
         if (this.backBuffer != null) {
            g.drawImage(this.backBuffer, 7, 22, 20);
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * hideNotify only sets hidden, so the thread keeps running and resumes when hidden is cleared
    * here; a new thread starts only after running was cleared.
    */
   public final void showNotify() {
      if (!this.running) {
         this.running = true;
         new Thread(this).start();
      }

      this.hidden = false;
      this.paused = false;
   }

   public final void hideNotify() {
      if (this.running) {
         this.hidden = true;
      }

      // Being hidden while leaving is false stops the timer and shows the menu.
      if (!this.leaving) {
         this.stopTimer();
         ((MainMenuScreen) MainMenuScreen.getInstance()).openScreen(this);
      } else {
         this.leaving = false;
      }
   }

   public final void prepareScreen() {
      // Mixed runs train all five skills, the solo game only skills 2 and 4, matching the gains in
      // updateState.
      if (MainMenuScreen.inGame) {
         for(int skill = 0; skill < 5; ++skill) {
            this.levelUpSkill(skill);
         }
      } else {
         this.levelUpSkill(2);
         this.levelUpSkill(4);
      }

   }

   public final void onExit() {
      this.releaseResources();
   }

   /**
    * Fixes the scene at 128 by 128 and centres the head, then lifts it 12 pixels; a head 80 wide
    * gives headX (128 - 80) >> 1 = 24, because the subtraction binds before the shift. running is
    * cleared so that showNotify starts the thread.
    */
   private void resume() {
      screenWidth = 128;
      screenHeight = 128;
      headX = screenWidth - headImage.getWidth() >> 1;
      headY = (screenHeight - headImage.getHeight() >> 1) - 12;
      layoutPositions(headX, headY);
      this.running = false;
      this.startLevel(false);
      System.gc();
   }

   private void updateState() {
      long now = System.currentTimeMillis();
      switch (this.state) {
         case -2:
            // Lost: the pieces rise one pixel per frame from leftLegY + 8 until they are below
            // leftLegY + 3, which takes six frames, and then the result screen shows.
            if (this.bounceY < leftLegY + 8 - 5) {
               this.state = 2;
               // The best level is stored only when it is beaten.
               if (this.level > this.bestLevel) {
                  if (!MainMenuScreen.inGame) {
                     ScoreStore.saveScore(3, this.level, "teeth_trail");
                  } else {
                     ScoreStore.saveScore(6, this.level, "mix");
                  }
               }

               this.levelNumber = this.level - 1;
               this.showResult(3);
            } else {
               ++this.frameCount;
               --this.bounceY;
            }
            break;
         case -1:
            // Right: the pieces sink from leftLegY + 8 past leftLegY + 18, which takes eleven
            // frames; startLevel(true) then enters state 1, and the start time is set again here
            // because startLevel sets it to -1.
            if (this.bounceY > leftLegY + 8 + 10) {
               this.startLevel(true);
               this.stateStartTime = System.currentTimeMillis();
            } else {
               ++this.frameCount;
               ++this.bounceY;
            }
            break;
         case 0:
            if (this.transitionFrames == 0) {
               // One tenth goes every 100 ms, and the lost state starts below zero, so a timeLeft
               // of 49 allows about 5 seconds.
               if (now - this.stateStartTime > 100L) {
                  this.stateStartTime = now;
                  --this.timeLeft;
                  if (this.timeLeft < 0) {
                     System.out.println("time up");
                     this.state = -2;
                     this.stateStartTime = System.currentTimeMillis();
                     return;
                  }
               }

               // A pick is judged on the frame after the key press.
               if (this.pickedIndex != -1) {
                  if (this.pickedIndex == this.answerIndex) {
                     System.out.println(this.pickedIndex + " " + this.answerIndex);
                     System.out.println("right");
                     this.state = -1;
                     this.stateStartTime = System.currentTimeMillis();
                  } else {
                     System.out.println("wrong");
                     this.state = -2;
                     this.stateStartTime = System.currentTimeMillis();
                  }

                  return;
               }
            } else {
               // the mouse rises, pauses while the sequence is shown, then drops back
               if (this.transitionFrames > 15) {
                  --this.mouseY;
                  --this.transitionFrames;
                  return;
               }

               if (this.transitionFrames < 15) {
                  ++this.mouseY;
                  if (--this.transitionFrames == 0) {
                     this.sequence = null;
                     // Answer time is 50 - level tenths, at least 10: level 1 gets 49, and level
                     // 40 and beyond get 10.
                     this.timeLeft = 50 - this.level;
                     if (this.timeLeft < 10) {
                        this.timeLeft = 10;
                     }

                     this.stateStartTime = System.currentTimeMillis();
                  }
               } else {
                  if (!this.gridReady) {
                     this.generateGrid();

                     for(int row = 0; row < 4; ++row) {
                        for(int column = 0; column < 6; ++column) {
                           System.out.print(this.grid[row][column] + " ");
                        }

                        System.out.println();
                     }

                     this.gridReady = true;
                  }

                  // The -1 from startLevel marks the first held frame; the countdown begins 100 ms
                  // later.
                  if (this.stateStartTime == -1L) {
                     this.stateStartTime = now;
                  }

                  // stateStartTime is not reset here, so after the first 100 ms timeLeft drops by
                  // one each frame, and the hold lasts about timeLeft frames.
                  if (now - this.stateStartTime > 100L) {
                     --this.timeLeft;
                  }

                  // Dropping below 15 ends the hold, and the next frames take the lowering branch.
                  if (this.timeLeft == 0) {
                     --this.transitionFrames;
                     return;
                  }
               }
            }
            break;
         case 1:
            // The loading pause lasts 1.5 s from the time set in state -1.
            if (now - this.stateStartTime < 1500L) {
               return;
            }

            // Solo: answering resumes on this canvas at the new level, and skills 2 and 4 each
            // gain 10 + cleared * cleared / 10, capped at 300.
            if (!MainMenuScreen.inGame) {
               this.stateStartTime = -1L;
               this.state = 0;
               // level was already raised by startLevel(true), so after clearing level 6 the level
               // is 7, cleared is 6 and the gain is 10 + 36 / 10 = 13; in solo advance mode,
               // starting at 25, the first clear gives cleared 26 - 1 - 25 = 0 and a gain of 10.
               int cleared = this.level - 1;
               if (MainMenuScreen.advanceLevel == 2) {
                  if (!MainMenuScreen.inGame) {
                     cleared -= 25;
                  } else {
                     cleared -= 20;
                  }
               }

               int gain = 10 + cleared * cleared / 10;
               int total;
               if ((total = MainMenuScreen.skillLevels[4] + gain * 1) < 300) {
                  MainMenuScreen.skillLevels[4] = total;
               } else {
                  MainMenuScreen.skillLevels[4] = 300;
               }

               total = MainMenuScreen.skillLevels[2] + gain * 1;
               if (total < 300) {
                  MainMenuScreen.skillLevels[2] = total;
                  return;
               }

               MainMenuScreen.skillLevels[2] = 300;
               return;
            }

            // Mixed: the canvas is freed, all five skills gain, and a screen from
            // createRandomScreen for the reached level takes over; leaving stops hideNotify from
            // opening the menu.
            int gain = 0;
            this.releaseResources();
            int cleared = this.level - 1;
            if (MainMenuScreen.advanceLevel == 2) {
               if (!MainMenuScreen.inGame) {
                  cleared -= 25;
               } else {
                  cleared -= 20;
               }
            }

            gain = 10 + cleared * cleared / 10;

            for(int skill = 0; skill < 5; ++skill) {
               int total;
               if ((total = MainMenuScreen.skillLevels[skill] + gain * 1) < 300) {
                  MainMenuScreen.skillLevels[skill] = total;
               } else {
                  MainMenuScreen.skillLevels[skill] = 300;
               }
            }

            Displayable nextScreen = createRandomScreen(this.level);
            this.leaving = true;
            Display.getDisplay(QDogMIDlet.instance).setCurrent(nextScreen);
            return;
      }

   }

   /**
    * Clip windows cut single frames from the organ sprite sheet: for the left eye, a 16 by 7
    * window with the sheet shifted by (-19, -21) shows the sheet area from (19, 21) to (35, 28).
    * Each clip replaces the one before, so it is reset before whole images are drawn.
    */
   private void drawScene(Graphics g) {
      g.setColor(825054);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(headImage, headX, headY, 20);
      g.drawImage(hairImage, hairX, hairY, 20);
      g.setClip(leftEyeX, leftEyeY, 16, 7);
      g.drawImage(organImage, leftEyeX - 19, leftEyeY - 21, 20);
      g.setClip(rightEyeX, rightEyeY, 16, 7);
      g.drawImage(organImage, rightEyeX - 19, rightEyeY - 21, 20);
      g.setClip(leftLegX, leftLegY, 16, 29);
      g.drawImage(organImage, leftLegX, leftLegY - 9, 20);
      g.setClip(rightLegX, rightLegY, 16, 29);
      g.drawImage(organImage, rightLegX, rightLegY - 9, 20);
      // The two 9 by 9 pieces follow bounceY inside the leg columns.
      g.setClip(leftLegX + 4, this.bounceY, 9, 9);
      g.drawImage(organImage, leftLegX + 4, this.bounceY, 20);
      g.setClip(rightLegX + 4, this.bounceY, 9, 9);
      g.drawImage(organImage, rightLegX + 4, this.bounceY, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(slotImage, toothRowX, toothRowY, 20);
      this.drawSequence(g);
      // drawSequence leaves a tooth-sized clip behind, so the clip is reset before the mouse is
      // drawn.
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(mouseImage, this.mouseX, this.mouseY, 20);
      g.drawImage(beardImage, this.mouseX - 17, this.mouseY + 8, 20);
      g.setClip(this.mouseX + 18, this.mouseY - 7, 23, 21);
      g.drawImage(organImage, this.mouseX + 18 - 16, this.mouseY - 7, 20);
   }

   private void drawSequence(Graphics g) {
      if (this.sequence != null) {
         for(int slot = 0; slot < this.sequence.length; ++slot) {
            drawSlot(g, slot, this.sequence[slot]);
         }

      }
   }

   /**
    * Kind 0 draws nothing; kinds 1 and 4 are 5 pixels high and start 4 rows lower than the 9-pixel
    * kinds 2 and 3, so all teeth end on the same bottom line.
    */
   private static void drawSlot(Graphics g, int slot, int type) {
      if (type != 0) {
         int srcX = 0;
         int srcY = 0;
         int spare = 0;
         int height;
         // pick the tooth frame from the sprite sheet
         switch (type) {
            case 1:
               height = 5;
               srcY = 4;
               break;
            case 2:
               height = 9;
               srcX = 7;
               break;
            case 3:
               height = 9;
               srcX = 14;
               break;
            default:
               height = 5;
               srcX = 21;
               srcY = 4;
         }

         // Slots are 6 pixels apart from toothRowX + 4, so slot 5 sits at toothRowX + 34; slots 0
         // and 5 are lifted 2 and slots 1 and 4 are lifted 1, which forms an arch.
         int x = toothRowX + 4 + slot * 6;
         int y = toothRowY + slotImage.getHeight() - 16 + srcY;
         if (slot != 0 && slot != 5) {
            if (slot == 1 || slot == 4) {
               --y;
            }
         } else {
            y -= 2;
         }

         g.setClip(x, y, 6, height);
         g.drawImage(teethImage, x - srcX, y - srcY, 20);
      }
   }

   /**
    * Lays out the four boxes two by two from (4, 25) with 5-pixel gaps, so for a box w by h option
    * 3 sits at (w + 9, h + 30). With answerOnly, the loop jumps straight to answerIndex and
    * returns after drawing it.
    */
   private void drawOptions(Graphics g, boolean answerOnly) {
      int x = 0;
      int y = 0;

      for(int option = 0; option < 4; ++option) {
         if (answerOnly) {
            option = this.answerIndex;
         }

         x = option % 2 * (alveolusImage.getWidth() + 5) + 4;
         y = option / 2 * (alveolusImage.getHeight() + 5) + 25;
         g.drawImage(alveolusImage, x, y, 20);
         // The teeth start 9 right and 20 down inside a box.
         drawRow(g, x + 9, y + 20, option);
         if (answerOnly) {
            return;
         }
      }

   }

   private void drawRow(Graphics g, int x, int y, int row) {
      if (this.grid == null) {
         return;
      } else {
         for(int column = 0; column < 6; ++column) {
            int type;
            if ((type = this.grid[row][column]) != 0) {
               int srcX = 0;
               int srcY = 0;
               int width;
               // Kinds 1 and 3 use 6-pixel frames from sheet x 0, and kinds 2 and 4 use 4-pixel
               // frames from x 7; kinds 1 and 4 come from the lower frame row at y 6, and every
               // frame is 5 high.
               switch (type) {
                  case 1:
                     srcY = 6;
                     width = 6;
                     break;
                  case 3:
                     width = 6;
                     break;
                  case 4:
                     srcX = 7;
                     srcY = 6;
                     width = 4;
                     break;
                  default:
                     srcX = 7;
                     width = 4;
               }

               // Columns are 7 pixels apart; columns 1 and 4 sit 2 lower and columns 2 and 3 sit 3
               // lower, which forms a curve opposite to the arch of drawSlot.
               int cellX = column * 7 + x;
               int cellY = y;
               if (column != 1 && column != 4) {
                  if (column == 2 || column == 3) {
                     cellY = y + 3;
                  }
               } else {
                  cellY = y + 2;
               }

               g.setClip(cellX, cellY, width, 5);
               g.drawImage(trailImage, cellX - srcX, cellY - srcY, 20);
            }
         }

         g.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Lets a caller start at a given level; level 1 also reloads the five exp values from slots 26
    * to 30 and sets the skills to zero.
    */
   public final void setLevel(int level) {
      this.level = level;
      this.configureLevel();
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
    * A failed load skips the rest and leaves those images null.
    */
   private static void loadImages() {
      try {
         organImage = Image.createImage("/pic/orgen.png");
         headImage = Image.createImage("/pic/head.png");
         mouseImage = Image.createImage("/pic/mouse2.png");
         hairImage = Image.createImage("/pic/hair.png");
         teethImage = Image.createImage("/pic/teeth.png");
         trailImage = Image.createImage("/pic/trail.png");
         slotImage = Image.createImage("/pic/1.png");
         alveolusImage = Image.createImage("/pic/alveolus.png");
         beardImage = Image.createImage("/pic/beard.png");
      } catch (Exception e) {
      }

   }

   /**
    * Places all parts relative to the head after shifting the origin 18 left and 10 down; for a
    * head at (24, 10) the base is (6, 20), the mouse anchor is (37, 75) and the tooth row is (45,
    * 80).
    */
   private static void layoutPositions(int x, int y) {
      x -= 18;
      y += 10;
      anchorX = x + 31;
      anchorY = y + 55;
      hairX = x + 33;
      hairY = y - 8;
      leftEyeX = x + 39;
      leftEyeY = y + 18;
      rightEyeX = x + 66;
      rightEyeY = y + 18;
      leftLegX = x + 40;
      leftLegY = y + 27;
      rightLegX = x + 66;
      rightLegY = y + 27;
      toothRowX = anchorX + 8;
      toothRowY = anchorY + 5;
   }

   private void generateSequence() {
      if (this.sequence == null) {
         this.sequence = new int[6];
      }

      Random random = new Random(System.currentTimeMillis());

      for(int slot = 0; slot < this.sequence.length; ++slot) {
         // nextInt() % 4 lies in -3..3, so its absolute value plus 1 gives kinds 1 to 4, and kinds
         // can repeat.
         this.sequence[slot] = Math.abs(random.nextInt() % 4) + 1;
         System.out.print(this.sequence[slot] + " ");
      }

      System.out.println();
   }

   private void generateGrid() {
      // answerIndex is 0 to 3, the same range that keyPressed derives from KEY_NUM1 to KEY_NUM4.
      this.answerIndex = Math.abs(new Random(System.currentTimeMillis()).nextInt() % 4);
      System.out.println("choice: " + (this.answerIndex + 1));
      if (this.grid == null) {
         this.grid = new int[4][6];
      }

      for(int row = 0; row < 4; ++row) {
         if (row == this.answerIndex) {
            for(int column = 0; column < 6; ++column) {
               this.grid[row][column] = this.sequence[column];
            }
         } else {
            this.fillRow(row);
            // Each decoy is regenerated until it differs from the sequence and every row above it.
            if (this.isDuplicateRow(row)) {
               do {
                  this.fillRow(row);
               } while(this.isDuplicateRow(row));
            }
         }
      }

   }

   // Copies choiceCount random columns of the sequence into the row and fills the rest randomly.
   private void fillRow(int row) {
      Random random = new Random(System.currentTimeMillis());
      // choiceCount must stay below 7 for the distinct draw to end; configureLevel keeps it
      // between 3 and 5.
      int[] keptColumns = new int[this.choiceCount];

      for(int k = 0; k < keptColumns.length; ++k) {
         keptColumns[k] = Math.abs(random.nextInt() % 6);

         // redraw and rescan whenever the column was already taken
         for(int prev = 0; prev < k; ++prev) {
            if (keptColumns[k] == keptColumns[prev]) {
               keptColumns[k] = Math.abs(random.nextInt() % 6);
               // -1 becomes 0 after the loop increment, so the new value is checked again against
               // every earlier pick.
               prev = -1;
            }
         }
      }

      int column = 0;

      nextColumn:
      while(true) {
         if (column < 6) {
            int k = 0;

            while(true) {
               if (k < keptColumns.length) {
                  if (column != keptColumns[k]) {
                     ++k;
                     continue;
                  }

                  this.grid[row][column] = this.sequence[column];
               } else {
                  // A free column gets a random kind; if it equals the sequence it is drawn once
                  // more, and the second value is kept whatever it is, so a decoy matches the
                  // sequence in at least choiceCount columns.
                  this.grid[row][column] = Math.abs(random.nextInt() % 4) + 1;

                  while(this.grid[row][column] != this.sequence[column]) {
                     ++column;
                     continue nextColumn;
                  }

                  this.grid[row][column] = Math.abs(random.nextInt() % 4) + 1;
               }

               ++column;
               continue nextColumn;
            }
         }

         return;
      }
   }

   /**
    * Compares with rows 0..row-1 and, as other == row, with the sequence, which a row above the
    * answer row has not met yet.
    */
   private boolean isDuplicateRow(int row) {
      for(int other = 0; other <= row; ++other) {
         // The empty loop counts the leading equal columns, and a count of 6 means the whole row
         // matches.
         int[] seen = other == row ? this.sequence : this.grid[other];
         int column;
         for(column = 0; column < 6 && this.grid[row][column] == seen[column]; ++column) {
         }

         if (column == 6) {
            return true;
         }
      }

      return false;
   }

   /**
    * advance moves to the next level and shows loading in state 1; otherwise the run restarts at
    * level 1. Both reset the round: a new sequence, the mouse at the anchor, 30 transition frames
    * and no picks.
    */
   private void startLevel(boolean advance) {
      this.leaving = false;
      if (advance) {
         ++this.level;
         this.configureLevel();
         this.state = 1;
         playSuccessMusic();
      } else {
         this.level = 1;
         this.timeLeft = 40;
         this.choiceCount = 3;
         this.state = 0;
      }

      // A solo start at level 1 reloads exp 2 and 4 from slots 28 and 30 and sets skills 2 and 4
      // to zero.
      if (!MainMenuScreen.inGame) {
         // bestLevel holds the best stored level for the mode and is compared with level when a
         // round is lost.
         this.bestLevel = ScoreStore.getScore(3);
         if (this.level == 1) {
            MainMenuScreen.expLevels[2] = ScoreStore.getScore(28);
            MainMenuScreen.expLevels[4] = ScoreStore.getScore(30);
            MainMenuScreen.skillLevels[2] = 0;
            MainMenuScreen.skillLevels[4] = 0;
         }
      } else {
         MainMenuScreen.mixedGame = 3;
         this.bestLevel = ScoreStore.getScore(6);
      }

      this.stateStartTime = -1L;
      this.mouseX = anchorX;
      this.mouseY = anchorY;
      this.transitionFrames = 30;
      this.answerIndex = -1;
      this.pickedIndex = -1;
      this.generateSequence();
      this.gridReady = false;
      this.frameCount = 0;
      // leftLegY + 8 is the origin that states -1 and -2 measure from.
      this.bounceY = leftLegY + 8;
   }

   /**
    * From level 20 the hold shrinks by one per level: level 20 gives 39, level 30 gives 29, and
    * from level 54 on it stays at 5. choiceCount, the number of sequence columns copied into each
    * decoy, is 3 below level 10, 4 up to level 19 and 5 from level 20.
    */
   private void configureLevel() {
      if (this.level >= 20) {
         this.timeLeft = 40 - (this.level - 19);
         if (this.timeLeft < 5) {
            this.timeLeft = 5;
         }
      } else {
         this.timeLeft = 40;
      }

      if (this.level < 10) {
         this.choiceCount = 3;
      } else if (this.level < 20) {
         this.choiceCount = 4;
      } else {
         this.choiceCount = 5;
      }

   }

   /**
    * Stops the loop and drops the static images, so a new instance must reload them. Clearing
    * currentScreen makes getInstance build that instance.
    */
   private void releaseResources() {
      this.running = false;
      organImage = null;
      headImage = null;
      mouseImage = null;
      beardImage = null;
      alveolusImage = null;
      slotImage = null;
      teethImage = null;
      trailImage = null;
      hairImage = null;
      this.grid = null;
      this.sequence = null;
      this.bufferGraphics = null;
      this.backBuffer = null;
      currentScreen = null;
   }

   /**
    * Clearing running makes run leave its loop at its next check, and the inherited thread
    * reference is dropped before sleep(100).
    */
   public final void update() {
      this.running = false;
      this.thread = null;
      sleep(100);
   }

   /**
    * Draws the current frame into the back buffer, which paint copies to the screen.
    */
   private void render() {
      Graphics buffer = this.bufferGraphics;
      switch (this.state) {
         case -2:
         case -1:
            this.drawScene(buffer);
            buffer.setClip(0, 0, screenWidth, screenHeight);
            buffer.setFont(smallFont);
            // blink the correct row
            if (this.transitionFrames <= 0 && this.frameCount % 4 == 0) {
               this.drawOptions(buffer, true);
            }
            break;
         case 0:
            this.drawScene(buffer);
            buffer.setClip(0, 0, screenWidth, screenHeight);
            buffer.setFont(smallFont);
            // The options appear only once the mouse is back down.
            if (this.transitionFrames <= 0) {
               this.drawOptions(buffer, false);
            }
            break;
         case 1:
            if (buffer != null) {
               drawLoading(buffer, this.level);
            }
            break;
         default:
            break;
      }

   }
}

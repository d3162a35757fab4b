/*
 * Models one face in a sliding form of the missing-feature game. The face slides in from the left,
 * stops near the centre and counts down. It then checks the lane the caller stores in pressedLane
 * against one missing lane, or two above difficulty 20. update moves the face and runs the timer
 * and the answer checks, and paint draws it with the LevelScreen images. finished marks failure by
 * timeout or wrong press; active false marks success, after which the face waits half a second and
 * slides off to the right.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Target {

    /**
     * Left edge of the face; it starts one board width off screen.
     */
    public int offsetX = 0;
    private int baseY = 0;

    /**
     * Tenths of a second left, counted only once the face has stopped.
     */
    public int timeLeft = 0;
    public boolean finished = false;

    /**
     * Missing lanes: -2 marks a lane already found, and -1 in secondLane means only one lane is
     * missing.
     */
    private int targetLane = -1;
    private int secondLane = -1;
    public int pressedLane = -1;
    private long lastTick = 0;
    public boolean active = true;
    /**
     * Lane picked once for drawing the player's choice when two lanes are missing.
     */
    private int displayLane = -1;
    private static int boardWidth = 0;


    public Target(int difficulty) {
        boardWidth = LevelScreen.headImage.getWidth();
        offsetX = -boardWidth;
        baseY = (LevelScreen.screenHeight - LevelScreen.headImage.getHeight()) / 2 - 15;

        // Time allowed by difficulty: 100, 50 and 40, then one tenth less per level down to 8.
        // Difficulty 10 gives 33, and 35 or more gives 8.
        switch (difficulty) {
            case 1:
                timeLeft = 100;
                break;
            case 2:
                timeLeft = 50;
                break;
            case 3:
                timeLeft = 40;
                break;
            default:
                timeLeft = 40 - (difficulty - 3);
                if (timeLeft < 8) {
                    timeLeft = 8;
                }
                break;
        }

        Random rnd = new Random(System.currentTimeMillis());
        targetLane = Math.abs(rnd.nextInt() % 5);

        // Two lanes go missing from difficulty 21 on; the loop redraws until the second lane
        // differs from the first.
        if (difficulty > 20) {
            int second;
            while ((second = Math.abs(rnd.nextInt() % 5)) == targetLane) {
            }
            secondLane = second;
        }

        pressedLane = -1;
        finished = false;
        active = true;
    }

    /**
     * Does nothing once finished. While the face moves, only offsetX changes; once stopped (step
     * 0), the timer ticks after each 100 ms and the press is checked.
     */
    public final void update() {
        if (finished) return;

        int step = fitOffset(active);

        if (step == 0) {
            long now = System.currentTimeMillis();
            if (now - lastTick > 100) {
                timeLeft--;
                lastTick = now;
                if (timeLeft < 0) {
                    finished = true;
                }
            }

            if (secondLane == -1) {
                // With one missing lane the press is kept, so paint can draw the pick.
                if (pressedLane != -1) {
                    if (pressedLane == targetLane) {
                        active = false;
                    } else {
                        finished = true;
                    }
                }
            } else {
                if (pressedLane != -1) {
                    // Each right press retires that lane and clears pressedLane for the next
                    // press; when both lanes are retired, the face succeeds.
                    if (pressedLane == targetLane) {
                        targetLane = -2;
                        pressedLane = -1;
                    } else if (pressedLane == secondLane) {
                        secondLane = -2;
                        pressedLane = -1;
                    } else {
                        finished = true;
                    }

                    if (targetLane == -2 && secondLane == -2) {
                        active = false;
                    }
                }
            }

            if (!active) {
                // Starts the 500 ms pause before the face slides off.
                lastTick = System.currentTimeMillis();
            }
        } else {
            if (active) {
                offsetX += step;
            } else if (System.currentTimeMillis() - lastTick >= 500) {
                offsetX += step;
            }
        }
    }

    /**
     * Returns the largest move up to 25 that keeps the left edge at or before the centred position
     * (screenWidth-boardWidth)/2. On a 128 screen with an 80 board the centre is 24, so from 20 it
     * returns 4 and then 0. When not entering, it returns 25.
     */
    private int fitOffset(boolean shouldEnter) {
        int result = 25;

        if (shouldEnter) {
            while ((offsetX + result) * 2 + boardWidth - LevelScreen.screenWidth > 0) {
                result--;
            }
        }

        return result;
    }

    public final void paint(Graphics g) {
        g.drawImage(LevelScreen.headImage, offsetX, baseY, 20);
        g.drawImage(LevelScreen.stepImage, offsetX + 13 + 8, baseY + 65 + 5, 20);
        g.drawImage(LevelScreen.mouseImage, offsetX + 13, baseY + 65, 20);

        // A missing lane stays blank until a press. A retired lane (-2) no longer matches any
        // index, so it is drawn normally.
        for (int i = 0; i < 5; i++) {
            if (i == targetLane || i == secondLane) {
                if (secondLane == -1) {
                    if (pressedLane != -1) {
                        drawLane(g, targetLane, pressedLane);
                    }
                } else {
                    if (pressedLane != -1) {
                        // If one lane is already found, the larger value is the remaining real
                        // lane, since -2 is smaller. Otherwise one of the two is picked at random,
                        // once.
                        if (targetLane == -2 || secondLane == -2) {
                            displayLane = targetLane > secondLane ? targetLane : secondLane;
                        } else if (displayLane == -1) {
                            displayLane = targetLane;
                            Random rnd = new Random(System.currentTimeMillis());
                            if (Math.abs(rnd.nextInt()) % 2 == 0) {
                                displayLane = secondLane;
                            }
                        }
                        drawLane(g, displayLane, pressedLane);
                    }
                }
            } else {
                drawLane(g, i, i);
            }
        }
    }

    private void drawLane(Graphics g, int lane, int type) {
        // targetX starts at the board centre, and each type shifts it left to centre its own
        // image.
        int targetX = offsetX + boardWidth / 2;
        int targetY = 0;

        switch (lane) {
            case 0:
                targetY = baseY - 8 + 12;
                break;
            case 1:
                targetY = baseY + 64 + 12;
                break;
            case 2:
                targetY = baseY + 18 + 12;
                break;
            case 3:
                targetY = baseY + 27 + 12;
                break;
            case 4:
                targetY = baseY + 48 + 12;
                break;
        }

        switch (type) {
            case 0: {
                int tx = targetX - (LevelScreen.hairImage.getWidth() / 2 + 3);
                g.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
                g.drawImage(LevelScreen.hairImage, tx, targetY, 20);
                break;
            }
            case 1: {
                int tx = targetX - (LevelScreen.beardImage.getWidth() / 2 + 2);
                g.setClip(0, 0, LevelScreen.screenWidth, LevelScreen.screenHeight);
                g.drawImage(LevelScreen.beardImage, tx, targetY, 20);
                break;
            }
            case 2:
                targetX -= 22;
                drawPairMarks(g, targetX, targetY);
                break;
            case 3:
                targetX -= 22;
                drawTallMarks(g, targetX, targetY);
                break;
            case 4:
                targetX -= 13;
                drawSingleMark(g, targetX, targetY);
                break;
        }
    }

    /**
     * Each clip window crops one region of orgenImage, and the offsets move the sheet so that
     * region falls inside the clip.
     */
    private static void drawPairMarks(Graphics g, int x, int y) {
        g.setClip(x, y, 16, 7);
        g.drawImage(LevelScreen.orgenImage, x - 19, y - 21, 20);
        g.setClip(x + 27, y, 16, 7);
        g.drawImage(LevelScreen.orgenImage, x + 27 - 19, y - 21, 20);
    }

    private static void drawTallMarks(Graphics g, int x, int y) {
        g.setClip(x, y, 16, 29);
        g.drawImage(LevelScreen.orgenImage, x, y - 9, 20);
        g.setClip(x + 26, y, 16, 29);
        g.drawImage(LevelScreen.orgenImage, x + 26, y - 9, 20);
        g.setClip(x + 4, y + 3, 9, 9);
        g.drawImage(LevelScreen.orgenImage, x + 4, y + 3, 20);
        g.setClip(x + 30, y + 3, 9, 9);
        g.drawImage(LevelScreen.orgenImage, x + 30, y + 3, 20);
    }

    private static void drawSingleMark(Graphics g, int x, int y) {
        g.setClip(x, y, 23, 21);
        g.drawImage(LevelScreen.orgenImage, x - 16, y, 20);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: plays the mini games from the playground as a player would, reading each round's
 * answer from the game's own fields to press the right or the wrong key.
 */
final class Games {
    /** Game 0..5 trains these two skills when played alone. */
    static final int[][] SKILLS = {{0, 3}, {2, 4}, {1, 3}, {2, 4}, {1, 4}, {0, 3}};
    private static final int[] BEARD_KEYS = {'1', '4', '7', '3', '6', '9'};

    private Games() {
    }

    /** From the start menu: stored experience 95 in every skill, then 快速开始 and the game's 开始. */
    static SkillCanvas startFromPlayground(int game) {
        for (int skill = 0; skill < 5; skill++) {
            ScoreStore.saveScore(26 + skill, 95, "exp" + skill);
        }
        Phone.press(Phone.FIRE);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        for (int i = 0; i < game; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE, Phone.FIRE);
        return current();
    }

    static SkillCanvas current() {
        Phone.await("a game", () -> Phone.current() instanceof SkillCanvas);
        return (SkillCanvas) Phone.current();
    }

    static int level(SkillCanvas game) {
        return (Integer) Phone.get(game, "level");
    }

    static int state(SkillCanvas game) {
        return ((Number) Phone.get(game, game instanceof LevelScreen ? "phase" : "state")).intValue();
    }

    private static int field(Object game, String name) {
        return (Integer) Phone.get(game, name);
    }

    private static void key(int digit) {
        Phone.press(digit);
    }

    /** Waits until the round takes an answer; what that is differs between the games. */
    private static void awaitAnswerable(SkillCanvas game) {
        Phone.await("the round to take an answer", () -> {
            if (game instanceof QDogGameScreen || game instanceof PlayScreen) {
                return state(game) == 0 && !(game instanceof PlayScreen && (Boolean) Phone.get(game, "animating"));
            } else if (game instanceof LevelScreen) {
                Object target = Phone.get(game, "target");
                return state(game) == 0 && target != null && (Boolean) Phone.get(target, "active");
            } else if (game instanceof TeethGameCanvas) {
                return state(game) == 0 && field(game, "transitionFrames") == 0 && field(game, "answerIndex") >= 0;
            }
            return state(game) == 5 && field(game, "cutIndex") == -1;
        });
    }

    /** Answers the round rightly. */
    static void solve(SkillCanvas game) {
        awaitAnswerable(game);
        if (game instanceof QDogGameScreen) {
            while (field(game, "rightSpeed") != field(game, "leftSpeed")) {
                key(field(game, "rightSpeed") < field(game, "leftSpeed") ? '6' : '4');
            }
        } else if (game instanceof LevelScreen) {
            Object target = Phone.get(game, "target");
            key('1' + field(target, "targetLane"));
            if (field(target, "secondLane") >= 0) {
                Phone.await("the first lane judged", () -> field(target, "pressedLane") == -1);
                key('1' + field(target, "secondLane"));
            }
        } else if (game instanceof TeethGameCanvas) {
            key('1' + field(game, "answerIndex"));
        } else if (game instanceof PlayScreen) {
            key('1' + field(game, "correctKey"));
        } else {
            int[] initial = (int[]) Phone.get(game, "initialLengths");
            int[] target = (int[]) Phone.get(game, "targetLengths");
            for (int row = 0; row < 6; row++) {
                while (target[row] > initial[row]) {
                    Phone.await("the scissors", () -> field(game, "cutIndex") == -1);
                    key(BEARD_KEYS[row]);
                }
            }
        }
    }

    /** Answers the round wrongly (明眸 has no wrong key: its time runs out). */
    static void fail(SkillCanvas game) {
        awaitAnswerable(game);
        if (game instanceof LevelScreen) {
            key('1' + (field(Phone.get(game, "target"), "targetLane") + 1) % 5);
        } else if (game instanceof TeethGameCanvas) {
            key('1' + (field(game, "answerIndex") + 1) % 4);
        } else if (game instanceof PlayScreen) {
            key('1' + (field(game, "correctKey") + 1) % 5);
        } else if (game instanceof BeardCanvas) {
            int[] initial = (int[]) Phone.get(game, "initialLengths");
            int[] target = (int[]) Phone.get(game, "targetLengths");
            int row = 0;
            while (target[row] != initial[row]) {
                row++;
            }
            key(BEARD_KEYS[row]);
        }
    }

    static void awaitResult(SkillCanvas game) {
        // A former result's flags stay up until the game sets state 2 and starts the new table.
        Phone.await("the result table to start", () -> !game.transitionDone);
        Phone.await("the result table", () -> state(game) == 2 && game.transitionDone && game.mBResultShown);
    }

    /**
     * One game played alone: a cleared level starts the next, a pause returns to the playground
     * and back, a wrong answer ends the run with the result, whose keys play again and leave.
     */
    static void playAlone(int gameIndex) {
        SkillCanvas game = startFromPlayground(gameIndex);
        assertEquals(1, level(game));
        solve(game);
        Phone.await("level 2 and the cleared level's points", () -> level(game) == 2
                && MainMenuScreen.skillLevels[SKILLS[gameIndex][0]] == 10 && MainMenuScreen.skillLevels[SKILLS[gameIndex][1]] == 10);

        awaitAnswerable(game);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        assertTrue("返回游戏", (Boolean) Phone.get(MainMenuScreen.class, "gamePaused"));
        SkillCanvas.sleep(1000); // a while in the list, long enough for the compiler to take the paused loop
        Phone.press(Phone.FIRE);
        assertSame(game, current());
        assertEquals(2, level(game));

        fail(game);
        awaitResult(game);
        assertEquals("the best level", 2, ScoreStore.getScore(gameIndex));
        assertEquals(1, game.levelNumber);
        int attributes = 0;
        for (int skill = 0; skill < 5; skill++) {
            boolean trained = skill == SKILLS[gameIndex][0] || skill == SKILLS[gameIndex][1];
            assertEquals("skill " + skill, trained ? 1 : 0, ScoreStore.getScore(8 + skill));
            assertEquals("experience " + skill, trained ? 5 : 95, ScoreStore.getScore(26 + skill));
            assertEquals("points " + skill, trained ? 10 : 0, ScoreStore.getScore(31 + skill));
            attributes += skill < 4 ? ScoreStore.getScore(13 + skill) : 0;
        }
        assertNotEquals("the attributes rose", 60, attributes);

        Phone.press(Phone.LEFT_SOFT);
        Phone.await("a new run", () -> level(game) == 1 && state(game) != 2);
        assertEquals("the best beside the level", 2, game.bestLevel);
        fail(game);
        awaitResult(game);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.await("the playground", () -> Phone.current() instanceof MainMenuScreen);
        assertNull(SkillCanvas.currentScreen);
    }
}

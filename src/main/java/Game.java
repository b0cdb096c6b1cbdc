import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game on a board of nine cells. A round: phase 0 the intro banner, 1 to 4 the target cell
 * shown twice, 5 and 6 the "go" banner, 7 the player's turn, in which the marker steps over the
 * cells until one is picked, 8 the banner of the hit or miss. Phase 9 waits for a result panel to
 * close, then the game goes through READY to the next round; phase 10 waits for the last banner
 * or panel, then the game is over.
 * Mode 0 plays the campaign, levels 0 to 5, stage after stage; mode 1 endless rounds from level 6,
 * a level won with each hit; mode 2 practice rounds from level 6, with no lives.
 */
public final class Game {
    private static final int SHOW_MS = 500;
    private static final int STEP_MS = 400;

    public static int mode;
    /** The round of the stage in mode 0, the level less Stages.extra in mode 1, the round in mode 2. */
    public static int subIndex;
    public static int levelIndex;
    public static int stageIndex;
    public static int phase;
    public static int soundOn = 1;
    public static boolean pauseRequested;
    public static boolean resumeRequested;

    /**
     * One table for each level file: 0 to 5 the campaign, 6 the rounds of modes 1 and 2.
     */
    private static int[][][] rounds = new int[7][][];
    private static int target;
    private static boolean hit;
    private static int stageScore;
    private static int stageAttempts;

    /**
     * Reads /level<level>.txt: a line for each stage, a digit for each round, the round's target.
     */
    public static void loadLevel(int level) {
        Vector lines = Text.lines("/level" + level + ".txt");
        rounds[level] = new int[lines.size()][];
        for (int stage = 0; stage < lines.size(); stage++) {
            String line = (String) lines.elementAt(stage);
            rounds[level][stage] = new int[line.length()];
            for (int round = 0; round < line.length(); round++) {
                // Each character's digit is a cell, so the line "159" holds targets 1, 5 and 9.
                rounds[level][stage][round] = line.charAt(round) - '0';
            }
        }
    }

    /**
     * Starts a game of GameScreen.gameMode or, when resumeRequested is set, goes on with the one
     * that was paused: its round starts again from the intro.
     */
    public static void start() {
        // A resumed game keeps its mode, counters, lives and phase.
        if (!resumeRequested) {
            mode = GameScreen.gameMode;
            subIndex = 0;
            levelIndex = 0;
            stageIndex = 0;
            stageScore = 0;
            stageAttempts = 0;
            phase = 0;
            GameScreen.lives = 3;
            Stages.extra = 1;
        }
        resumeRequested = false;
        pauseRequested = false;
        // Modes 1 and 2 always play level 6's rounds.
        Stages.levels = rounds[mode == 0 ? levelIndex : 6];
        // A game paused after its end reopens the game-over panel, not a new round.
        if (phase == 10) {
            GameScreen.openMenu(7);
        } else {
            intro();
        }
    }

    private static void intro() {
        Board.clear();
        phase = 0;
        GameScreen.openMenu(0);
    }

    /**
     * Returns true when the game is over.
     */
    public static boolean tick(int ms) {
        Effects.update(ms);
        boolean menuClosed = GameScreen.currentMenu == null;
        switch (phase) {
            case 0:
                if (menuClosed) {
                    int[] stage = Stages.levels[stageIndex];
                    // The rounds cycle: in a stage of 4 digits, round 5 gets the first target
                    // again.
                    target = stage[subIndex % stage.length];
                    Board.shown = target;
                    Timers.start(SHOW_MS);
                    phase = 1;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // The target shows in phases 1 and 3 and is hidden in 2 and 4, SHOW_MS each, so
                // phase 5 starts with a blank board.
                if (Timers.done(ms)) {
                    phase++;
                    Board.shown = phase == 3 ? target : 0;
                    Timers.start(SHOW_MS);
                }
                break;
            case 5:
                // Phase 5 lasts a single tick; phase 6 waits for the banner to close.
                GameScreen.openMenu(2);
                phase = 6;
                break;
            case 6:
                if (menuClosed) {
                    Board.marker = 1;
                    Timers.start(STEP_MS);
                    phase = 7;
                }
                break;
            case 7:
                // A pick is judged before the marker can step again.
                if (Board.picked != 0) {
                    judge();
                } else if (Timers.done(ms)) {
                    // The marker steps 1 to 9 and wraps: 9 % 9 + 1 = 1.
                    Board.marker = Board.marker % 9 + 1;
                    Timers.start(STEP_MS);
                }
                break;
            case 8:
                if (menuClosed) {
                    nextRound();
                }
                break;
            case 9:
                if (menuClosed) {
                    pauseRequested = true;
                }
                break;
            case 10:
                // Only this phase reports the game over, and only once its banner or panel has
                // closed.
                return menuClosed;
        }
        return false;
    }

    /**
     * A miss costs a life, but in mode 2; a hit in mode 1 wins a level and a point of the total.
     */
    private static void judge() {
        hit = Board.picked == target;
        stageAttempts++;
        // Green for a hit, red for a miss.
        Effects.flash(Board.picked, hit ? 0x30C030 : 0xC03030);
        Music.play(hit);
        Board.marker = 0;
        phase = 8;
        // With 3 lives at start, the third miss outside mode 2 ends the game.
        if (!hit && mode != 2 && --GameScreen.lives == 0) {
            phase = 10;
            GameScreen.openMenu(7);
        } else if (hit && mode == 1) {
            // A hit in mode 1 skips phase 8, so nextRound never counts it; subIndex moves here
            // instead.
            subIndex++;
            GameScreen.totalScore++;
            GameScreen.dirty = true;
            phase = 9;
            GameScreen.openMenu(8);
        } else {
            GameScreen.openMenu(hit ? 6 : 5);
        }
    }

    private static void nextRound() {
        if (hit) {
            stageScore++;
        }
        // In mode 1, nextRound is only reached after a miss, which keeps the same level.
        if (mode != 1) {
            subIndex++;
        }
        // Only the campaign ends stages; modes 1 and 2 go on round after round.
        if (mode == 0 && subIndex == Stages.levels[stageIndex].length) {
            endStage();
        } else {
            intro();
        }
    }

    /**
     * Puts the stage's score and attempts into GameScreen's tables, moves on to the next stage and
     * shows the stage's result panel; after the last stage of the campaign the game ends.
     */
    private static void endStage() {
        // Written under the finished stage's indices, before they advance below.
        GameScreen.scores[levelIndex][stageIndex] = stageScore;
        GameScreen.attempts[levelIndex][stageIndex] = stageAttempts;
        GameScreen.totalScore += stageScore;
        GameScreen.dirty = true;
        // Set from the finished stage, before the indices move on.
        GameScreen.difficulty = Levels.stages[levelIndex][stageIndex];
        GameScreen.roundNumber = stageIndex + 1;
        stageScore = 0;
        stageAttempts = 0;
        subIndex = 0;
        phase = 9;
        // Stage first, then level; after stage 5 of level 5, phase 10 waits on panel 3, then the
        // game ends.
        if (stageIndex + 1 < Levels.stages[levelIndex].length) {
            stageIndex++;
        } else if (levelIndex + 1 < Levels.stages.length) {
            levelIndex++;
            stageIndex = 0;
        } else {
            phase = 10;
        }
        GameScreen.openMenu(3);
    }

    public static void onFire() {
        // The marker is 0 outside phase 7, and tick ignores a pick of 0.
        Board.select(Board.marker);
    }

    public static void paint(Graphics g) {
        int width = Text.screenWidth();
        int height = Text.screenHeight();
        // Cells are a quarter of the shorter side: on 240x320, size 60, left 30, top 70.
        int size = Math.min(width, height) / 4;
        int left = (width - 3 * size) >> 1;
        int top = (height - 3 * size) >> 1;
        g.setColor(0x203040);
        g.fillRect(0, 0, width, height);
        for (int cell = 1; cell <= 9; cell++) {
            int colour = 0x405870;
            // The flash wins over the shown target, which wins over the marker.
            if (cell == Effects.cell && Effects.time > 0) {
                colour = Effects.colour;
            } else if (cell == Board.shown) {
                colour = 0xD2AD10;
            } else if (cell == Board.marker) {
                colour = 0x90B0D0;
            }
            g.setColor(colour);
            // Column (cell - 1) % 3, row (cell - 1) / 3; the 2-pixel inset leaves gaps between
            // cells.
            g.fillRect(left + (cell - 1) % 3 * size + 2, top + (cell - 1) / 3 * size + 2, size - 4, size - 4);
        }
        g.setColor(0xC03030);
        // Practice mode shows no lives.
        for (int i = 0; i < GameScreen.lives && mode != 2; i++) {
            g.fillArc(4 + i * 12, 4, 8, 8, 0, 360);
        }
    }

    public static void release() {
        // Seven empty slots remain; a level is filled again only by loadLevel.
        rounds = new int[rounds.length][][];
    }
}

/*
 * Runs a game screen: resources load in steps, a small state machine starts and runs the game,
 * keys are turned into command codes and held-key bits, and overlay menus are drawn over the game.
 * The menus are either timed banners or button cards. update applies any pending nextState in a
 * call of its own, then handles one queued key, then runs the game and the menu animation at a
 * throttled rate. paint draws whatever that call left behind. Most state is static and shared by
 * openMenu, advanceMenu and closeMenu and by the instance's update, paint and onKey. The file also
 * reads, writes and resets the per-stage scores and attempts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Arguments to loadResources; each value runs one slice of the loading work, so loading can be
     * spread over several calls.
     */
    private static final int LOAD_LEVELS = 0;
    private static final int LOAD_SPRITES = 1;
    private static final int LOAD_DATA = 2;

    /**
     * States of the update machine. STATE_LOADING holds only until the pending nextState is
     * applied; update treats it like an unknown state and does nothing.
     */
    private static final int STATE_LOADING = -1;
    private static final int STATE_READY = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_FINISHED = 2;

    /**
     * Bits for held keys, shared by all instances: 1 for NUM4, 2 for NUM6, 4 for NUM2, 8 for NUM8
     * and 16 for NUM5, as mapped in onKey. update tests bit 16 to pause from banner 0.
     */
    private static int keyMask;

    /**
     * Set from the third constructor argument; every menu bar height is measured in this layout's
     * line height.
     */
    public static Layout font;
    private static Layout mainLayout;
    private static Layout subLayout;

    private static int screenWidth;
    private static int screenHeight;

    public static boolean finished;
    public static boolean suspended;
    public static boolean transitioning;
    public static int gameMode;
    public static int roundNumber;
    public static int difficulty;
    public static int totalScore;
    public static boolean dirty;
    /**
     * One row per level, sized by the constructor to that level's entry in Levels.names;
     * readState, writeState and resetStats walk them in the same order.
     */
    public static int[][] scores = new int[Levels.names.length][];
    public static int[][] attempts = new int[Levels.names.length][];
    /**
     * Set whenever the menu or state changes, so the next update rebinds the soft keys through
     * applyMenuState.
     */
    private static boolean needsRebuild;
    public static Menu currentMenu;
    /**
     * openMenu sets 1 for a timed banner that advances itself after timeoutMs and 2 for the button
     * cards of menus 3 and 8. update lets the game run beneath a menu unless this is 0.
     */
    private static int menuType;
    private static int menuId;
    private static int timeoutMs;
    /**
     * Countdown for a timed banner, copied from timeoutMs by openMenu and reduced only while the
     * bar is fully open.
     */
    private static int remainingMs;
    private static String[][] cardNames;
    private static String[] labels;
    public static Sprite[] scoreSprites;
    private static Sprite[] roundSprites;
    private static Sprite[] buttonSprites;
    private static Sprite[] numberSprites;
    private static Sprite titleSprite;
    /**
     * Indexes into buttonSprites for the left and right corner buttons of a card menu.
     */
    private static int leftIndex;
    private static int rightIndex;
    /**
     * Menu bar phase: 0 growing, 1 fully open, 2 shrinking before close.
     */
    private static int animPhase;
    private static int animDuration = 600;
    /**
     * Current height in pixels of the menu backdrop, recomputed each logic step from the full
     * height and the animation progress.
     */
    private static int barHeight;
    private static int elapsedAnim;
    private static Animator slideAnimator = new Animator();
    private static Animator barAnimator = new Animator();
    private static int slideOffset;
    public static int soundOn;
    /**
     * Every sprite built by createSprite, including one that no other field keeps.
     */
    private static Vector pendingSprites;
    /**
     * Key code that a NUM5 event replays as lastKey, so the select key acts like the bound soft
     * key; -1 when none is bound.
     */
    private static int menuAction = -1;
    private int keyState;
    /**
     * Last command key waiting for update, or -1 for none.
     */
    private int lastKey = -1;
    private int state;
    /**
     * State to switch to at the start of the next update, or -1 for none. The switch uses a whole
     * update call, so setup and game logic never share a call.
     */
    private int nextState;
    private int elapsedTicks;
    private boolean showingHelp;
    public static int levelCount;
    public static int bonusCount;
    public static int lives;
    public static int hintCount;

    /**
     * Allocates the score and attempt rows up front, because readState and resetStats index them
     * without checks. The third layout becomes font, which is used for bar heights and titles.
     */
    public GameScreen(Layout mainFont, Layout smallFont, Layout timerFont) {
        for (int i = 0; i < scores.length; i++) {
            scores[i] = new int[Levels.names[i].length];
        }
        for (int i = 0; i < attempts.length; i++) {
            attempts[i] = new int[Levels.names[i].length];
        }
        mainLayout = mainFont;
        font = timerFont;
        subLayout = smallFont;
    }

    public final void loadResources(int step) {
        if (step == LOAD_LEVELS) {
            // Step 0 loads levels 0 to 6 through Game.loadLevel.
            for (int i = 0; i < 7; i++) {
                Game.loadLevel(i);
            }
        } else if (step == LOAD_SPRITES) {
            // Stage titles read as cardNames[levelIndex][stageIndex] by openMenu for banner 0.
            cardNames = new String[6][6];
            cardNames[0][0] = Text.get(136);
            cardNames[0][1] = Text.get(137);
            cardNames[0][2] = Text.get(138);
            cardNames[0][3] = Text.get(139);
            cardNames[0][4] = Text.get(140);
            cardNames[0][5] = Text.get(141);
            cardNames[1][0] = Text.get(142);
            cardNames[1][1] = Text.get(143);
            cardNames[1][2] = Text.get(144);
            cardNames[1][3] = Text.get(145);
            cardNames[1][4] = Text.get(146);
            cardNames[1][5] = Text.get(147);
            cardNames[2][0] = Text.get(148);
            cardNames[2][1] = Text.get(149);
            cardNames[2][2] = Text.get(150);
            cardNames[2][3] = Text.get(151);
            cardNames[2][4] = Text.get(152);
            cardNames[2][5] = Text.get(153);
            cardNames[3][0] = Text.get(154);
            cardNames[3][1] = Text.get(155);
            cardNames[3][2] = Text.get(156);
            cardNames[3][3] = Text.get(157);
            cardNames[3][4] = Text.get(158);
            cardNames[3][5] = Text.get(159);
            cardNames[4][0] = Text.get(160);
            cardNames[4][1] = Text.get(161);
            cardNames[4][2] = Text.get(162);
            cardNames[4][3] = Text.get(163);
            cardNames[4][4] = Text.get(164);
            cardNames[4][5] = Text.get(165);
            cardNames[5][0] = Text.get(166);
            cardNames[5][1] = Text.get(167);
            cardNames[5][2] = Text.get(168);
            cardNames[5][3] = Text.get(169);
            cardNames[5][4] = Text.get(170);
            cardNames[5][5] = Text.get(171);
            // Indexes 6 and 12 to 17 are left null.
            labels = new String[23];
            labels[0] = Text.get(173);
            labels[1] = Text.get(172);
            labels[2] = Text.get(111);
            labels[3] = Text.get(112);
            labels[4] = Text.get(113);
            labels[5] = Text.get(114);
            labels[7] = Text.get(181);
            labels[8] = Text.get(115);
            labels[9] = Text.get(116);
            labels[10] = " stars";
            labels[11] = Text.get(116);
            labels[18] = Text.get(115);
            labels[19] = Text.get(175);
            labels[20] = Text.get(174);
            labels[21] = Text.get(117);
            labels[22] = Text.get(118);
            // Each sprite is built from one frame resource and also recorded in pendingSprites by
            // createSprite.
            scoreSprites = new Sprite[9];
            scoreSprites[0] = createSprite(65737, true);
            scoreSprites[1] = createSprite(65739, true);
            scoreSprites[2] = createSprite(65730, true);
            scoreSprites[3] = createSprite(65740, true);
            scoreSprites[4] = createSprite(65748, true);
            scoreSprites[5] = createSprite(65732, true);
            scoreSprites[6] = createSprite(65735, true);
            scoreSprites[7] = createSprite(65734, true);
            scoreSprites[8] = createSprite(65731, true);
            roundSprites = new Sprite[3];
            roundSprites[0] = createSprite(65722, true);
            roundSprites[1] = createSprite(65723, true);
            roundSprites[2] = createSprite(65724, true);
            buttonSprites = new Sprite[5];
            buttonSprites[0] = createSprite(-1, true);
            buttonSprites[1] = createSprite(65738, true);
            buttonSprites[2] = createSprite(65721, true);
            buttonSprites[3] = createSprite(65720, true);
            buttonSprites[4] = createSprite(65736, true);
            numberSprites = new Sprite[9];
            numberSprites[0] = createSprite(65671, true);
            numberSprites[1] = createSprite(65672, true);
            numberSprites[2] = createSprite(65673, true);
            numberSprites[3] = createSprite(65669, true);
            numberSprites[4] = createSprite(65674, true);
            numberSprites[5] = createSprite(65675, true);
            numberSprites[6] = createSprite(65678, true);
            numberSprites[7] = createSprite(65677, true);
            numberSprites[8] = createSprite(65676, true);
            // The reference to this sprite is kept only in pendingSprites.
            createSprite(65670, true);
            titleSprite = createSprite(65733, true);
        } else if (step == LOAD_DATA) {
            // The pending READY state makes the next update call Game.start and then switch state.
            this.state = STATE_LOADING;
            this.nextState = STATE_READY;
        }
    }

    /**
     * Clears the game, the board and several static stores, then asks the VM to collect garbage;
     * the sprite fields here are left as they are.
     */
    public static void releaseAll() {
        Game.release();
        Board.clear();
        Cache.clear();
        Stages.clear();
        Effects.clear();
        Timers.clear();
        Music.clear();
        System.gc();
    }

    /**
     * Returns 0 for an ordinary call and 1 when soft key 9 is taken. It returns 2 when soft key 14
     * is taken in mode 2 or while a finished round is pending, and 3 when a card is confirmed with
     * key 23.
     */
    public final int update(int deltaMs) {
        screenWidth = Text.screenWidth();
        screenHeight = Text.screenHeight();

        // A pending state is applied alone: this call does setup, rebinds keys and skips input and
        // logic. Entering READY restarts the game through Game.start, and entering PLAYING lifts
        // the black screen set by transitioning.
        if (this.nextState != -1) {
            switch (this.nextState) {
                case STATE_READY:
                    Game.start();
                    break;
                case STATE_PLAYING:
                    transitioning = false;
                    break;
            }
            this.state = this.nextState;
            this.nextState = -1;
            // Keys queued before the switch are dropped so they don't act on the new state.
            clearKeys();
            applyMenuState();
            return 0;
        }

        if (needsRebuild) {
            applyMenuState();
            needsRebuild = false;
        }

        // lastKey is read once and cleared before dispatch, so each command acts a single time.
        if (this.lastKey != -1) {
            int key = this.lastKey;
            clearKeys();
            if (key == 9) {
                return 1;
            }
            if (Game.mode == 2 && key == 14) {
                closeMenu();
                return 2;
            }

            boolean suppressKey = false;
            if (currentMenu != null) {
                switch (menuId) {
                    case 0:
                        // Banner 0 becomes a pause request either through soft key 14 on the first
                        // sub-stage of mode 0 or, in any mode, while NUM5 is held (bit 16 of
                        // keyMask).
                        if ((Game.mode == 0 && Game.subIndex == 0 && key == 14) || (keyMask & 0x10) != 0) {
                            Game.pauseRequested = true;
                        }
                        break;
                    case 6:
                        if (key == 1) {
                            advanceMenu();
                        }
                        break;
                    case 7:
                        if (key == 14) {
                            advanceMenu();
                        }
                        break;
                    // Card menus: key 1 confirms, and key 23 does the same but also makes update
                    // return 3. Both set transitioning, which blanks the screen until PLAYING is
                    // next applied, and advanceMenu closes a type 8 menu at once.
                    case 3:
                    case 8:
                        if (key == 1) {
                            transitioning = true;
                            Text.clearSoftKeys();
                            advanceMenu();
                            break;
                        }
                        if (key == 23) {
                            suppressKey = true;
                            transitioning = true;
                            Text.clearSoftKeys();
                            advanceMenu();
                        }
                        break;
                }
            }

            if (suppressKey) {
                return 3;
            }
        }

        // run the logic at most every 16 ms, capping a single step at 333 ms
        this.elapsedTicks += deltaMs;
        // Example: calls with 10 ms and then 10 ms run the logic once with 20; a single 1000 ms
        // stall runs it once with 333.
        if (this.elapsedTicks < 16) {
            return 0;
        }

        int ticks = this.elapsedTicks;
        if (ticks > 333) {
            ticks = 333;
        }
        this.elapsedTicks = 0;
        deltaMs = ticks;

        if (menuId == 3) {
            // difficulty is 1 to 3 here, indexing roundSprites; only the round card animates its
            // badge.
            roundSprites[difficulty - 1].update(deltaMs);
        } else if (menuId == 9 || menuId == 10) {
            return 0;
        }

        // a banner menu without a timeout holds the game back
        boolean menuBlocks = false;
        if (currentMenu != null) {
            currentMenu.update(deltaMs);
            if (currentMenu.type != 8) {
                // The full bar is one font line per menu row plus one; with 2 rows and 20 px
                // lines, 60 px.
                barHeight = (currentMenu.items.length + 1) * font.height();
                switch (animPhase) {
                    case 0:
                        elapsedAnim += deltaMs;
                        if (elapsedAnim >= animDuration) {
                            animPhase = 1;
                        } else {
                            // Linear growth: with a full height of 60 and 300 of 600 ms gone, 30
                            // px. On the step where the duration is reached, barHeight stays at
                            // full.
                            barHeight = (elapsedAnim * barHeight) / animDuration;
                        }
                        slideOffset = slideAnimator.value();
                        barAnimator.value();
                        break;
                    case 1:
                        slideOffset = 0;
                        // Only timed banners count down; card menus stay open until a key advances
                        // them.
                        if (menuType == 1) {
                            remainingMs -= deltaMs;
                            if (remainingMs < 0) {
                                // advanceMenu switches to phase 2, so the bar then shrinks and the
                                // menu closes.
                                advanceMenu();
                            }
                        }
                        break;
                    case 2:
                        elapsedAnim += deltaMs;
                        if (elapsedAnim > animDuration) {
                            // Returning here skips the game step on the call where the menu
                            // closes.
                            closeMenu();
                            return 0;
                        }
                        // barHeight was just reset to the full height above, so this leaves full ×
                        // (1 − elapsed/duration); with a full height of 60 and 450 of 600 ms gone,
                        // 60 − 45 = 15.
                        barHeight -= (elapsedAnim * barHeight) / animDuration;
                        slideOffset = slideAnimator.value();
                        barAnimator.value();
                        break;
                }
                // Menus of type 8 never block; others block only when menuType is 0.
                menuBlocks = menuType == 0;
            }
        }

        if (menuBlocks) {
            return 0;
        }

        // READY lasts a single logic step and then moves on to PLAYING.
        switch (this.state) {
            case STATE_READY:
                this.nextState = STATE_PLAYING;
                return 0;
            case STATE_PLAYING:
                // Game.tick gets the capped step, not the raw delta. A true result ends the round
                // and falls through to return 2.
                if (Game.tick(ticks)) {
                    this.nextState = STATE_FINISHED;
                    break;
                }
                // A pause request goes back through READY, so Game.start runs again with
                // resumeRequested set.
                if (Game.pauseRequested) {
                    Game.resumeRequested = true;
                    Game.pauseRequested = false;
                    this.nextState = STATE_READY;
                }
                return 0;
            case STATE_FINISHED:
                break;
            default:
                return 0;
        }

        // With finished set, the game re-enters PLAYING on the next call. Otherwise it stays in
        // FINISHED and each logic step returns 2 again.
        if (finished) {
            this.nextState = STATE_PLAYING;
        }
        return 2;
    }

    public final void paint(Graphics g) {
        // Outside PLAYING, or while a card confirm is pending, the whole screen is filled black
        // and nothing else is drawn.
        if (this.state != STATE_PLAYING || transitioning) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }

        Game.paint(g);

        if (currentMenu != null) {
            int graphicsWidth = Text.screenWidth();
            int graphicsHeight = Text.screenHeight();
            int menuWidth = currentMenu.width;
            int menuHeight = currentMenu.height;

            // Card menus span the full width and are centered vertically; other menus draw the
            // animated bar instead.
            if (currentMenu.type == 8) {
                int menuTop = (graphicsHeight - menuHeight) >> 1;
                currentMenu.setBounds(0, menuTop, graphicsWidth, menuHeight);
                currentMenu.paint(g);

                if (menuId == 3) {
                    // The gauge is the title width plus two digit-sprite widths, raised to two
                    // thirds of the screen and capped at the full width. With a 240 px screen, a
                    // 100 px title and 16 px sprites, 132 is raised to 160.
                    int barWidth = font.stringWidth(currentMenu.items[0][0]) + (numberSprites[0].getWidth() << 1);
                    int maxWidth = (graphicsWidth << 2) / 6;
                    if (barWidth < maxWidth) {
                        barWidth = maxWidth;
                    }
                    if (barWidth > graphicsWidth) {
                        barWidth = graphicsWidth;
                    }

                    // The gauge is two font lines tall and starts at the menu's top edge.
                    Gauge.draw(g, numberSprites, (graphicsWidth >> 1) - (barWidth >> 1), menuTop + currentMenu.top, barWidth, font.height() << 1, 0xD2AD10, 0x8C6A0A);
                    // titleSprite goes at the right end of the gauge, two digit-sprite widths in
                    // from its edge and one digit-sprite height above its bottom.
                    titleSprite.draw(g, (graphicsWidth >> 1) + (barWidth >> 1) - (numberSprites[0].getWidth() << 1), menuTop + currentMenu.top + (font.height() << 1) - numberSprites[0].getHeight());
                    font.draw(g, currentMenu.items[0][0], graphicsWidth >> 1, menuTop + currentMenu.top + (font.height() >> 1), Graphics.HCENTER | Graphics.TOP);

                    if (currentMenu.items.length > 1) {
                        for (int i = 1; i < currentMenu.items.length; i++) {
                            // Extra rows sit below the title sprite at odd half-line steps: row 1
                            // half a small line down, row 2 one and a half lines, and so on.
                            subLayout.draw(g, currentMenu.items[i][0], graphicsWidth >> 1, menuTop + currentMenu.top + titleSprite.getHeight() + font.height() + ((subLayout.height() * ((i << 1) - 1)) / 2), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                } else {
                    // Menu 8 shows its first item in font and its second in subLayout, so this
                    // branch needs at least two items.
                    font.draw(g, currentMenu.items[0][0], graphicsWidth >> 1, menuTop + currentMenu.top + (font.height() >> 1), Graphics.HCENTER | Graphics.TOP);
                    subLayout.draw(g, currentMenu.items[1][0], graphicsWidth >> 1, menuTop + currentMenu.top + (subLayout.height() << 1), Graphics.HCENTER | Graphics.TOP);
                }

                // The left button is drawn at x 0 and the right one at the full width, both at the
                // card's bottom edge.
                buttonSprites[leftIndex].draw(g, 0, menuTop + menuHeight);
                buttonSprites[rightIndex].draw(g, graphicsWidth, menuTop + menuHeight);
                if (menuId == 3) {
                    // The round badge is drawn at the horizontal middle, raised by half its height
                    // from the card's bottom edge.
                    roundSprites[difficulty - 1].draw(g, graphicsWidth >> 1, menuTop + menuHeight - (roundSprites[difficulty - 1].getHeight() >> 1));
                }
                return;
            }

            int menuX = (graphicsWidth - menuWidth) >> 1;
            int menuY = (graphicsHeight - menuHeight) >> 1;
            int itemHeight = currentMenu.items.length * font.height();

            // The bar spans the whole width and is centered on the screen's middle, shifted by
            // slideOffset.
            Gauge.draw(g, scoreSprites, 0, (graphicsHeight >> 1) - (barHeight >> 1) + slideOffset, graphicsWidth, barHeight, 0xD2AD10, 0x8C6A0A);
            // Text appears only once the bar is taller than one line per row. With 1 row and 20 px
            // lines the full bar is 40, so text shows only while the bar is more than half open,
            // in growth and in shrinking.
            if (barHeight > itemHeight) {
                currentMenu.paint(g, menuX, menuY + slideOffset);
            }
        }
    }

    /**
     * The menu sees every event first; the same event can then also act on the game.
     */
    public final void onKey(int keyCode, int action) {
        if (currentMenu != null) {
            currentMenu.onKey(keyCode, action);
        }

        // Action 0 sets and action 1 clears the same bit in both the instance keyState and the
        // static keyMask.
        if (action == 0 || action == 1) {
            int gameKeyMask = 0;
            switch (Text.keyAction(keyCode)) {
                case Canvas.KEY_NUM2:
                    gameKeyMask = 4;
                    break;
                case Canvas.KEY_NUM4:
                    gameKeyMask = 1;
                    break;
                case Canvas.KEY_NUM5:
                    // NUM5 copies menuAction into lastKey on both action 0 and action 1, so the
                    // select key triggers the bound soft key; with no binding this is -1 and
                    // nothing is queued.
                    this.lastKey = menuAction;
                    gameKeyMask = 16;
                    break;
                case Canvas.KEY_NUM6:
                    gameKeyMask = 2;
                    break;
                case Canvas.KEY_NUM8:
                    gameKeyMask = 8;
                    break;
            }

            if (action == 0) {
                this.keyState |= gameKeyMask;
                keyMask |= gameKeyMask;
            } else {
                this.keyState &= ~gameKeyMask;
                keyMask &= ~gameKeyMask;
            }
        } else if (action == 3) {
            // Action 3 queues the raw key code as a command for update.
            this.lastKey = keyCode;
        }

        // In phase 7, NUM5 fires. With help on, the raw digit and pound key codes pick a Board
        // entry and NUM0 sets Game.soundOn to 0. Keypad order doesn't match the Board indexes: 1
        // picks 5, 6 picks 1, 9 picks 6.
        if (this.state == STATE_PLAYING && Game.phase == 7) {
            if (action == 0) {
                if (Text.keyAction(keyCode) == Canvas.KEY_NUM5) {
                    Game.onFire();
                }
                // showingHelp is set only by enableHelp and never cleared here.
                if (this.showingHelp) {
                    if (keyCode == Canvas.KEY_NUM0) {
                        Game.soundOn = 0;
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM1) {
                        Board.select(5);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM2) {
                        Board.select(2);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM3) {
                        Board.select(3);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM4) {
                        Board.select(4);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM6) {
                        Board.select(1);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM7) {
                        Board.select(7);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM8) {
                        Board.select(8);
                        return;
                    }
                    if (keyCode == Canvas.KEY_NUM9) {
                        Board.select(6);
                        return;
                    }
                    if (keyCode == Canvas.KEY_POUND) {
                        Board.select(9);
                        return;
                    }
                }
            }
        } else if (keyCode == 14 && action == 3 && this.state == STATE_PLAYING && Game.mode == 0 && Game.subIndex == 0 && Game.phase <= 4) {
            Game.pauseRequested = true;
        }
    }

    public final void enableHelp() {
        this.showingHelp = true;
    }

    /**
     * Drops queued keys and makes the next update rebind the soft keys.
     */
    public final void reset() {
        clearKeys();
        needsRebuild = true;
        Display.renderer.refresh();
    }

    /**
     * Makes the next update restart the game through Game.start, as a pause does.
     */
    public final void stop() {
        needsRebuild = true;
        this.nextState = STATE_READY;
    }

    /**
     * keyState is cleared but the static keyMask is not, so held-key bits survive.
     */
    private void clearKeys() {
        this.lastKey = -1;
        menuAction = -1;
        this.keyState = 0;
    }

    /**
     * Rebinds the soft keys for the current menu or, with no menu, for the playing phase, and sets
     * menuAction to the key that NUM5 replays. Called on every state switch and whenever
     * needsRebuild is set.
     */
    private void applyMenuState() {
        Text.clearSoftKeys();
        menuAction = -1;

        boolean handled = false;
        if (currentMenu != null || menuId == 9 || menuId == 10) {
            handled = true;
            switch (menuId) {
                case 0:
                    // Banner 0 binds soft key 14 in mode 2 or on the first sub-stage of mode 0;
                    // update reads 14 as a pause in mode 0 and as a leave in mode 2.
                    if (Game.mode == 2 || (Game.mode == 0 && Game.subIndex == 0)) {
                        menuAction = 14;
                        Text.setSoftKey(14, 0);
                    }
                    break;
                case 3:
                case 8:
                    // Cards show soft keys 23 and 1, and NUM5 replays key 1, which update takes as
                    // confirm.
                    menuAction = 1;
                    Text.setSoftKey(23, 0);
                    Text.setSoftKey(menuAction, 0);
                    break;
                case 7:
                    menuAction = 14;
                    Text.setSoftKey(14, 0);
                    break;
                case 9:
                case 10:
                    // Menus 9 and 10 bind keys 15 and 14 and route NUM5 to 15.
                    Text.clearSoftKeys();
                    Text.setSoftKey(15, 0);
                    Text.setSoftKey(14, 0);
                    menuAction = 15;
                    break;
            }
        }

        if (handled) {
            return;
        }

        // With no menu, keys are bound only in PLAYING once Game.phase is above 0. The checks run
        // in order, so mode 2 wins over phase 7.
        switch (this.state) {
            case STATE_PLAYING:
                if (Game.phase > 0) {
                    if (Game.mode == 2) {
                        Text.setSoftKey(14, 0);
                        Text.setSoftKey(9, 0);
                        return;
                    }
                    if (Game.phase == 7) {
                        Text.setSoftKey(9, 0);
                        return;
                    }
                    if (Game.mode == 0 && Game.subIndex == 0 && Game.phase <= 4) {
                        Text.setSoftKey(14, 0);
                        return;
                    }
                }
                break;
        }
    }

    public static void openMenu(int id) {
        // Closes any open menu first, so only one menu exists at a time.
        closeMenu();
        menuId = id;

        String[] items = null;
        String title = null;

        switch (id) {
            case 0:
                // Banner 0 text depends on Game.mode: the stage name plus a sub-stage counter on
                // the first sub-stage of mode 0, the counter alone later, a numbered label in mode
                // 1 and a fixed label in mode 2.
                if (Game.mode == 0) {
                    if (Game.subIndex == 0) {
                        // Requires levelIndex and stageIndex in 0..5, the bounds of cardNames.
                        items = new String[]{
                                cardNames[Game.levelIndex][Game.stageIndex],
                                Text.format(labels[0], new String[]{String.valueOf(Game.subIndex + 1), String.valueOf(Stages.levels[Game.stageIndex].length)})
                        };
                    } else {
                        items = new String[]{Text.format(labels[0], new String[]{String.valueOf(Game.subIndex + 1), String.valueOf(Stages.levels[Game.stageIndex].length)})};
                    }
                } else if (Game.mode == 1) {
                    items = new String[]{Text.format(labels[7], new String[]{String.valueOf(Game.subIndex + Stages.extra)})};
                } else if (Game.mode == 2) {
                    items = new String[]{labels[21]};
                }
                // Timed banners close after timeoutMs spent fully open, which doesn't count the
                // 600 ms of growth.
                menuType = 1;
                timeoutMs = 1000;
                break;
            case 2:
                items = new String[]{labels[1]};
                menuType = 1;
                timeoutMs = 750;
                break;
            case 3:
                title = labels[2];
                // difficulty 1 to 3 picks the difficulty label; the second item is the round
                // number.
                items = new String[]{
                        new String[]{labels[3], labels[4], labels[5]}[difficulty - 1],
                        labels[8] + " " + roundNumber
                };
                menuType = 2;
                leftIndex = 3;
                rightIndex = 2;
                Text.setMenuAction(65547, -1);
                break;
            case 5:
                items = new String[]{labels[19]};
                menuType = 1;
                timeoutMs = 2500;
                break;
            case 6:
                items = new String[]{labels[20]};
                menuType = 1;
                timeoutMs = 2500;
                break;
            case 7:
                items = new String[]{labels[22]};
                menuType = 1;
                timeoutMs = 5000;
                break;
            case 8:
                title = labels[2];
                items = new String[]{
                        Text.format(labels[7], new String[]{String.valueOf(Game.subIndex + Stages.extra)}),
                        labels[11] + " " + totalScore
                };
                menuType = 2;
                leftIndex = 1;
                rightIndex = 4;
                Text.setMenuAction(65547, -1);
                break;
            case 9:
                // Menus 9 and 10 record only menuId and build no Menu; update and applyMenuState
                // handle them by id.
                return;
            case 10:
                return;
        }

        // For card menus remainingMs takes the previous timeout, but it is read only when menuType
        // is 1.
        remainingMs = timeoutMs;
        currentMenu = new Menu();

        // Cards get one row per item in style 8; other menus get a spare row in style 2.
        if (menuId == 3 || menuId == 8) {
            currentMenu.init(1, items.length, 1);
            currentMenu.setStyle(8);
        } else {
            currentMenu.init(1, items.length + 1, 1);
            currentMenu.setStyle(2);
        }

        if (title != null) {
            currentMenu.addHeader(title, null, 3);
        }

        for (int i = 0; i < items.length; i++) {
            currentMenu.addItem(i, 1, items[i], null, 0);
        }

        int screenWidth = Text.screenWidth();

        // Only menu 8 passes mainLayout as its first layout.
        if (menuId == 8) {
            currentMenu.setLayouts(mainLayout, subLayout, font);
        } else {
            currentMenu.setLayouts(subLayout, subLayout, font);
        }

        // computeTop's result is used as the x position and measure's result as the y position.
        int menuX = currentMenu.computeTop(screenWidth);
        int menuY = currentMenu.measure(menuX, (items.length + 1) * font.height());
        int positionY;

        // Cards are placed twice: first to learn their height, then at a y of that height plus the
        // taller corner button, plus one line for the round card's badge.
        if (menuId == 3 || menuId == 8) {
            currentMenu.setPosition(menuX, menuY, false);
            Display.renderer.refresh();
            positionY = currentMenu.height + Math.max(buttonSprites[leftIndex].getHeight(), buttonSprites[rightIndex].getHeight());
            if (menuId == 3) {
                positionY += font.height();
            }
        } else {
            positionY = menuY + font.height();
        }

        currentMenu.setPosition(menuX, positionY, false);
        Display.renderer.refresh();
        needsRebuild = true;
        // Each new menu restarts the grow animation from a zero bar and zero slide; needsRebuild
        // makes the next update bind its soft keys.
        animPhase = 0;
        barHeight = 0;
        elapsedAnim = 0;
        slideAnimator.start(screenHeight >> 2, animDuration, false, 2);
        slideAnimator.value = 0;
        barAnimator.start((currentMenu.items.length + 1) * font.height(), animDuration, false, 3);
    }

    /**
     * Always forgets menuId, but requests a soft-key rebuild only if a menu was open.
     */
    private static void closeMenu() {
        menuId = -1;
        if (currentMenu != null) {
            currentMenu = null;
            needsRebuild = true;
        }
    }

    /**
     * Card menus close at once. Other menus start the 600 ms shrink with slideAnimator.value set
     * to a quarter of the screen height. With no menu open, menuId is still reset.
     */
    private static void advanceMenu() {
        if (currentMenu != null) {
            if (currentMenu.type == 8) {
                closeMenu();
                return;
            }
            slideAnimator.start(-(screenHeight >> 2), animDuration, false, 1);
            barAnimator.start((currentMenu.items.length + 1) * font.height(), animDuration, false, 3);
            slideAnimator.value = screenHeight >> 2;
            animPhase = 2;
            elapsedAnim = 0;
            return;
        }
        closeMenu();
    }

    /**
     * Zeroes every score and attempt, and clears totalScore and dirty along with them.
     */
    public static void resetStats() {
        for (int level = 0; level < scores.length; level++) {
            for (int stage = 0; stage < scores[level].length; stage++) {
                scores[level][stage] = 0;
                attempts[level][stage] = 0;
                totalScore = 0;
                dirty = false;
            }
        }
    }

    /**
     * Reads in the exact order writeState writes: score then attempts for each stage, level by
     * level, then totalScore. Two levels with 3 and 4 stages take 2 × 7 + 1 = 15 ints; a change to
     * Levels.names shifts every later value.
     */
    public static void readState(DataStream stream) {
        for (int level = 0; level < scores.length; level++) {
            for (int stage = 0; stage < scores[level].length; stage++) {
                scores[level][stage] = stream.readInt();
                attempts[level][stage] = stream.readInt();
            }
        }
        totalScore = stream.readInt();
    }

    public static void writeState(DataStream stream) {
        for (int level = 0; level < scores.length; level++) {
            for (int stage = 0; stage < scores[level].length; stage++) {
                stream.writeInt(scores[level][stage]);
                stream.writeInt(attempts[level][stage]);
            }
        }
        stream.writeInt(totalScore);
    }

    /**
     * On the last stage of the level in mode 0 this wins over any menu. Card menus 3 and 8 give
     * 65547, the value they pass to Text.setMenuAction.
     */
    public static int getSoftKeyAction() {
        if (Game.stageIndex == Levels.stages[Game.levelIndex].length - 1 && Game.mode == 0) {
            return 65546;
        }
        if (currentMenu != null) {
            switch (menuId) {
                case 3:
                case 8:
                    return 65547;
            }
        }
        return 65545;
    }

    /**
     * Loads the single frame resource, wraps it in a Sprite and records it in pendingSprites,
     * creating that Vector on first use.
     */
    private static Sprite createSprite(int resourceId, boolean staticAnim) {
        Sprite sprite = new Sprite(Frames.load(new int[]{resourceId}), true);
        if (pendingSprites == null) {
            pendingSprites = new Vector();
        }
        pendingSprites.addElement(sprite);
        return sprite;
    }
}

/*
 * Runs one dartboard play screen on MIDP Graphics. init sizes the layout, ring radii and dart
 * sprites from the images it is given, then calls setPhase(0), which resets the round and calls
 * prepareThrow. Repeated calls to updateAim move the aim point in one of three ways: by the
 * direction keys while the player's cursor shows, along a swinging orbit after the player commits,
 * or along a random wander for the opponent that trial calls to scoreAt bias toward the wanted
 * sector. scoreAt turns a board pixel into points according to gameMode (40, 41, 42 or a higher
 * starting score) and can mark the current target as used. drawBoardBackground and drawHud paint
 * the backdrop and the overlay from the same shared fields, and playSound gates the summary cues
 * on the engine's music settings.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dartboard play screen: layout, aiming cursor movement, hit scoring and HUD drawing.
 */
final class DartBoard {
    /**
     * Gap in pixels kept between the bottom of the score panels and the bottom of the view; init
     * subtracts it when placing panelYLeft and panelYRight.
     */
    private int margin = 30;
    /**
     * Point values of the 20 wedges in the order scoreAt and updateAim walk them: index i is the
     * wedge between the rim edges at angles i*18-9 and i*18+9, so index 0 (value 20) spans -9 to
     * 9.
     */
    private int[] sectorOrder = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};

    /**
     * Direction, select and digit flags read by updateAim; the digit keys double as a keypad,
     * where 2/4/6/8 move straight, 1/3/7/9 move diagonally and 5 acts like select.
     */
    public boolean keyLeft;
    public boolean keyRight;
    public boolean keyUp;
    public boolean keyDown;
    public boolean keySelect;
    public boolean key0;
    public boolean key1;
    public boolean key2;
    public boolean key3;
    public boolean key4;
    public boolean key5;
    public boolean key6;
    public boolean key7;
    public boolean key8;
    public boolean key9;
    public boolean keepInput;
    /**
     * Sprite sheets handed over by init; the player hand image holds five frames side by side, and
     * each panel image holds two halves stacked vertically.
     */
    Image topBarImage;
    Image bottomBarImage;
    Image boardImage;
    Image leftPanelImage;
    Image rightPanelImage;
    Image playerHandImage;
    Image opponentHandImage;
    Image dartImage;
    Image cursorImage;
    private Image backgroundTile;
    /**
     * Per-axis direction of travel, +1 or -1; in the player's swing stepX sets the orbit direction
     * and stepY drives phaseY, while in the opponent's wander both are the signs of the step.
     */
    private int stepX;
    private int stepY;
    /**
     * Orbit angle in degrees (0..360) during the player's swing; during the opponent's wander,
     * angle and phaseY serve instead as countdowns to the next change of direction.
     */
    private int angle;
    private int phaseY;
    int topBarX;
    int bottomBarX;
    int bottomBarY;
    int boardLeft;
    int boardTop;
    /**
     * Top-left of the hand frame or cursor sprite; the opponent's hit probes feed scoreAt this
     * point plus an offset toward the dart tip.
     */
    int aimX;
    int aimY;
    int handFrameWidth;
    int handFrameHeight;
    boolean aiming;
    boolean throwing;
    int panelHalfHeightLeft;
    int panelHalfHeightRight;
    int panelYLeft;
    int panelYRight;
    int panelX;
    int playerScore;
    int opponentScore;
    String playerName;
    String opponentName;
    /**
     * True while the player throws; it picks which score blinks, which half of each panel shows,
     * whose target the label shows and which movement branch updateAim takes.
     */
    boolean playerTurn;
    int handFrameX;
    int throwDelay;
    int dartIndex;
    int dartCount;
    /**
     * One slot per dart of the turn, indexed by dartIndex, which drawHud treats as the number of
     * darts already thrown.
     */
    int[] throwX;
    int[] throwY;
    int[] dartFrames;
    int dartFrameWidth;
    int dartImageHeight;
    int lastScore;
    int turnScore;
    int gameMode;
    /**
     * Six entries; setPhase(4) compares the sum of the even indices against the sum of the odd
     * ones to pick the summary cue.
     */
    int[] throwScores;
    /**
     * tick advances toward nextActionTick; updateAim holds tick five short of it while the
     * opponent searches, and pushes it two past once a predicted hit has been found.
     */
    long nextActionTick;
    int frameCounter;
    long tick;
    int phase;
    int viewWidth;
    int viewHeight;
    /**
     * Half of 20% or 40% of the board width, depending on level; it insets the opponent's default
     * wander box from the board edges.
     */
    private int targetRadius;
    int summaryRows;
    int summaryDelay;
    private int minY;
    private int maxY;
    private int minX;
    private int maxX;
    boolean cursorVisible;
    /**
     * Square of half the board image height, recomputed on every scoreAt call; distances at or
     * beyond it count as off the board.
     */
    private int rimRadiusSq;
    boolean dartFalling;
    int fallSpeed;
    /**
     * Heights of the six dart animation frames for each sprite size; init copies one of these
     * tables into dartFrameHeights according to the dart image height.
     */
    private int[] dartFrameHeightsLarge = {39, 32, 28, 23, 20, 10};
    private int[] dartFrameHeightsMedium = {25, 21, 18, 15, 13, 7};
    private int[] dartFrameHeightsSmall = {17, 13, 12, 10, 6, 4};
    int[] dartFrameHeights;
    /**
     * Squared pixel radii of the scoring circles, chosen by init from the board width so that
     * scoreAt can compare squared distances without taking a square root.
     */
    private int bullSq;
    private int innerBullSq;
    private int ringLowSq;
    private int ringHighSq;
    private int ring2LowSq;
    private int ring2HighSq;
    private int maxRingSq;
    int markerWidth;
    GameCanvas engine;
    /**
     * Wanted sector in modes 41 and 42, and the player's target in modes up to 40, where
     * opponentTarget holds the opponent's.
     */
    int targetValue;
    int opponentTarget;
    /**
     * Mode 42 only: one wanted sector per dart; -1 marks a slot already used, and drawHud then
     * hides that slot.
     */
    int[] targets;
    int digitCount;
    int introTimer;
    /**
     * Mode 42 only: six strings that init and setPhase(0) reset to "-".
     */
    String[] digits;
    /**
     * Rolled once per throw in prepareThrow; the opponent holds its throw and searches for a hit
     * only while this value is below 70.
     */
    private int wobble;
    private boolean hitPending;
    int scrollX;
    int scrollY;
    /**
     * Bounce state for the player's swing, seeded when select is pressed; swingTimer also times
     * the reversals of the orbit direction.
     */
    private int swingStep;
    private int swingPos;
    private int swingTimer;


    /**
     * Tiles the background image over the view, starting a new column or row while its left or top
     * edge is still inside, so the last tile may hang past the edge. For example, a 32-pixel tile
     * on a 176-pixel width draws six columns, at 0 through 160. Without a tile the view is cleared
     * to black. The clip is reset to the full view first, since drawHud leaves it set to its last
     * sprite.
     */
    public final void drawBoardBackground(Graphics g) {
        if (backgroundTile != null) {
            g.setClip(0, 0, viewWidth, viewHeight);
            for (int yy = 0; yy * backgroundTile.getHeight() < viewHeight; yy++) {
                for (int xx = 0; xx * backgroundTile.getWidth() < viewWidth; xx++) {
                    g.drawImage(backgroundTile, xx * backgroundTile.getWidth(), yy * backgroundTile.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setClip(0, 0, viewWidth, viewHeight);
            g.setColor(0);
            g.fillRect(0, 0, viewWidth, viewHeight);
        }
    }

    /**
     * Only stores the engine; init must run before any drawing or scoring, because every image and
     * size field stays unset until then.
     */
    public DartBoard(GameCanvas engine) {
        this.engine = engine;
    }

    /**
     * Stores the sprites, sets up per-mode targets and derives the whole layout from the view and
     * image sizes, then starts phase 0. The shifts rely on Java precedence: a - b >> 1 is (a - b)
     * >> 1, which centres an image.
     */
    public final void init(int width, int height, int level, int mode, String playerName, Image board, Image leftPanel, Image rightPanel, Image topBar, Image bottomBar, Image dart, Image playerHand, Image cursor, Image opponentHand, Image background) {
        this.boardImage = board;
        this.leftPanelImage = leftPanel;
        this.rightPanelImage = rightPanel;
        this.topBarImage = topBar;
        this.bottomBarImage = bottomBar;
        this.dartImage = dart;
        this.playerHandImage = playerHand;
        this.opponentHandImage = opponentHand;
        this.cursorImage = cursor;
        
        backgroundTile = background;

        // Modes up to 40 start both players on sector 1; modes 41 and 42 start targetValue at 0,
        // because setPhase(0) increments it to 1 before the first throw.
        if (mode <= 40) {
            this.targetValue = 1;
            this.opponentTarget = 1;
        }

        if (mode == 41) {
            this.targetValue = 0;
        }

        // Mode 42 allocates the three per-dart target slots that setPhase(0) fills.
        if (mode == 42) {
            this.targets = new int[3];
            this.targetValue = 0;
            this.digits = new String[6];

            for (int i = 0; i < 6; ++i) {
                this.digits[i] = "-";
            }
        }

        viewWidth = width;
        viewHeight = height;
        // The hand sheet holds five frames across, so one frame is a fifth of its width.
        this.handFrameWidth = this.playerHandImage.getWidth() / 5;
        this.handFrameHeight = this.playerHandImage.getHeight();

        // Centred horizontally; for example, a 240-pixel view and a 176-pixel top bar give (240 -
        // 176) >> 1 = 32. boardTop is a quarter of the board width, so a 200-pixel board starts 50
        // pixels down.
        this.topBarX = viewWidth - this.topBarImage.getWidth() >> 1;
        this.boardLeft = viewWidth - this.boardImage.getWidth() >> 1;
        this.boardTop = this.boardImage.getWidth() >> 2;
        this.dartFrameHeights = new int[this.dartFrameHeightsLarge.length];

        // Panels are used only as a pair: without a right panel the left one is dropped too, so
        // later code tests only leftPanelImage.
        if (this.rightPanelImage == null) {
            this.leftPanelImage = null;
        }

        // Each panel image holds two stacked halves, so only half its height is reserved, and that
        // half ends margin pixels above the bottom of the view.
        if (this.leftPanelImage != null) {
            this.panelHalfHeightLeft = this.leftPanelImage.getHeight() >> 1;
            this.panelHalfHeightRight = this.rightPanelImage.getHeight() >> 1;
            this.panelYLeft = viewHeight - this.panelHalfHeightLeft - this.margin;
            this.panelYRight = viewHeight - this.panelHalfHeightRight - this.margin;
            this.panelX = viewWidth - this.rightPanelImage.getWidth();
        } else {
            // Without panel images, the half height is taken as four large text lines, and panelY
            // sits twice that (eight lines) plus margin above the view bottom; drawHud positions
            // the score text from these values.
            this.panelHalfHeightLeft = this.engine.largeLineHeight << 2;
            this.panelHalfHeightRight = this.engine.largeLineHeight << 2;
            this.panelYLeft = viewHeight - (this.panelHalfHeightLeft << 1) - this.margin;
            this.panelYRight = viewHeight - (this.panelHalfHeightRight << 1) - this.margin;
        }

        // The bottom bar is centred on the bottom edge; without one, bottomBarY marks the line
        // just below the board.
        if (this.bottomBarImage != null) {
            this.bottomBarX = viewWidth - this.bottomBarImage.getWidth() >> 1;
            this.bottomBarY = viewHeight - this.bottomBarImage.getHeight();
        } else {
            this.bottomBarY = this.boardTop + this.boardImage.getHeight();
        }

        // Thresholds depend on board width: above 200 pixels, above 106, or smaller. Inside bullSq
        // scores 50 and inside innerBullSq scores 25. The ringLowSq..ringHighSq band multiplies by
        // 3 and the ring2 band by 2; for example, 4761 and 6561 are 69 and 81 squared. maxRingSq
        // is the outer edge of scoring.
        if (this.boardImage.getWidth() > 200) {
            this.bullSq = 25;
            this.innerBullSq = 100;
            this.ringLowSq = 825;
            this.ringHighSq = 1640;
            this.ring2LowSq = 4761;
            this.ring2HighSq = 6561;
            this.maxRingSq = this.ring2HighSq;
        } else if (this.boardImage.getWidth() > 106) {
            this.bullSq = 16;
            this.innerBullSq = 64;
            this.ringLowSq = 625;
            this.ringHighSq = 900;
            this.ring2LowSq = 2401;
            this.ring2HighSq = 3364;
            this.maxRingSq = this.ring2HighSq;
        } else {
            this.bullSq = 9;
            this.innerBullSq = 25;
            this.ringLowSq = 256;
            this.ringHighSq = 441;
            this.ring2LowSq = 1156;
            this.ring2HighSq = 1600;
            this.maxRingSq = this.ring2HighSq;
        }

        // The dart sprite height picks the frame width, marker width and frame-height table:
        // taller than 30 pixels, taller than 20, or smaller.
        this.dartImageHeight = this.dartImage.getHeight();
        if (this.dartImageHeight > 30) {
            this.dartFrameWidth = 11;
            this.markerWidth = 29;

            for (int i = 0; i < this.dartFrameHeights.length; ++i) {
                this.dartFrameHeights[i] = this.dartFrameHeightsLarge[i];
            }
        } else if (this.dartImageHeight > 20) {
            this.dartFrameWidth = 7;
            this.markerWidth = 17;

            for (int i = 0; i < this.dartFrameHeights.length; ++i) {
                this.dartFrameHeights[i] = this.dartFrameHeightsMedium[i];
            }
        } else {
            this.dartFrameWidth = 5;
            this.markerWidth = 12;

            for (int i = 0; i < this.dartFrameHeights.length; ++i) {
                this.dartFrameHeights[i] = this.dartFrameHeightsSmall[i];
            }
        }

        // Three darts per turn; throwScores gets six slots, twice dartCount.
        this.dartCount = 3;
        this.throwX = new int[this.dartCount];
        this.throwY = new int[this.dartCount];
        this.dartFrames = new int[this.dartCount];
        this.throwScores = new int[6];
        // Level 0 gives 20% and any level of 1 or more is capped at 40%; for example, a 200-pixel
        // board at level 0 gives 200*20/100 = 40, halved by the shift to a targetRadius of 20.
        int percent = 20 * (level + 1);
        if (percent >= 40) {
            percent = 40;
        }

        this.targetRadius = this.boardImage.getWidth() * percent / 100 >> 1;
        this.playerName = playerName;
        // String 35 is also the name drawHud prints on the right side when there are no panel
        // images.
        this.opponentName = this.engine.getString(35);
        // Modes above 42 start both scores at the mode value itself, so a mode of 301 starts both
        // at 301; lower modes start at 0.
        if (mode <= 42) {
            this.playerScore = 0;
            this.opponentScore = 0;
        } else {
            this.playerScore = mode;
            this.opponentScore = mode;
        }

        this.gameMode = mode;
        // setPhase(0) runs last because it reads gameMode, targets, digits and throwScores, all
        // set above.
        this.setPhase(0);
    }

    /**
     * Stops any music, runs the entry work for the new phase, and only then records the new value
     * in phase. Phase 0 starts a fresh round, phase 4 starts the summary and picks its cue, and
     * any other value only changes phase.
     */
    public final void setPhase(int newState) {
        this.engine.stopMusic();
        switch(newState) {
            case 0:
                this.engine.playMusic(5);
                // Modes 41 and 42 step to the next wanted sector at every round start, so the
                // first round aims at 1 and the next at 2.
                if (this.gameMode == 41 || this.gameMode == 42) {
                    ++this.targetValue;
                }

                // Mode 42 draws three new targets as engine.randomInt(20) + 1 and clears the six
                // digit strings.
                if (this.gameMode == 42) {
                    for (int i = 0; i < 3; ++i) {
                        this.targets[i] = this.engine.randomInt(20) + 1;
                    }

                    for (int i = 0; i < 6; ++i) {
                        this.digits[i] = "-";
                    }
                }

                // Short screens (under 130 pixels tall) reset the scroll offset at each round
                // start.
                if (viewHeight < 130) {
                    this.scrollX = 0;
                    this.scrollY = 0;
                }

                this.nextActionTick = 0L;
                this.frameCounter = 0;
                this.tick = 0L;
                this.dartIndex = 0;
                this.turnScore = 0;
                this.playerTurn = true;
                this.digitCount = 0;
                this.introTimer = 0;
                this.hitPending = false;

                for (int i = 0; i < this.throwScores.length; ++i) {
                    this.throwScores[i] = 0;
                }

                // prepareThrow runs after playerTurn is set to true, so the first throw of a round
                // shows the cursor.
                this.prepareThrow();
                break;
            case 4:
                this.summaryRows = 0;
                this.summaryDelay = 0;
                // Even slots are compared against odd slots, and a tie plays cue 3; for example,
                // {20,15,5,10,0,0} gives 25 against 25, so cue 3 plays.
                if (this.throwScores[0] + this.throwScores[2] + this.throwScores[4] >= this.throwScores[1] + this.throwScores[3] + this.throwScores[5]) {
                    this.playSound(3);
                } else {
                    this.playSound(4);
                }
                break;
        }

        this.phase = newState;
    }

    /**
     * Paints the overlay in layers: bars, darts left, the label, the mode-42 targets, both scores
     * and finally the panels. Each sprite is clipped to its own rectangle. Blinking comes from
     * redrawing text in style 4 during ticks 4..7 of every 8 of engine.tickCount.
     */
    void drawHud(Graphics g) {
        g.setClip(this.topBarX, 0, this.topBarImage.getWidth(), this.topBarImage.getHeight());
        g.drawImage(this.topBarImage, this.topBarX, 0, Graphics.TOP | Graphics.LEFT);
        if (this.bottomBarImage != null) {
            g.setClip(this.bottomBarX, this.bottomBarY, this.bottomBarImage.getWidth(), this.bottomBarImage.getHeight());
            g.drawImage(this.bottomBarImage, this.bottomBarX, this.bottomBarY, Graphics.TOP | Graphics.LEFT);
        }

        // one dart drawn for each dart still to throw
        for(int slot = 0; slot < this.dartCount - this.dartIndex; ++slot) {
            // The clip is one frame wide, so only the leftmost frame of the dart strip shows; with
            // dartIndex 1, darts appear at x 8 and 8 + dartFrameWidth.
            g.setClip(8 + slot * this.dartFrameWidth, 5, this.dartFrameWidth, this.dartImageHeight);
            g.drawImage(this.dartImage, 8 + slot * this.dartFrameWidth, 5, Graphics.TOP | Graphics.LEFT);
        }

        // Vertical position that centres one large text line within the top bar.
        int labelY = this.topBarImage.getHeight() - this.engine.largeLineHeight >> 1;
        // The label is right-aligned at viewWidth - labelInset, which is 78 pixels right of
        // centre; on a 176-pixel view the inset is 10 and the text ends at x 166.
        int labelInset = (viewWidth >> 1) - 78;
        
        String label;
        // The label shows the current thrower's target in modes up to 40, targetValue in modes 41
        // and 42, and turnScore in higher modes.
        if (this.gameMode <= 40) {
            if (this.playerTurn) {
                label = Integer.toString(this.targetValue);
            } else {
                label = Integer.toString(this.opponentTarget);
            }
        } else if (this.gameMode != 41 && this.gameMode != 42) {
            label = Integer.toString(this.turnScore);
        } else {
            label = Integer.toString(this.targetValue);
        }

        if (this.gameMode == 42) {
            // The three targets sit side by side, one large line plus 3 pixels above the bottom.
            // The left one is centred at (viewWidth - 3 * width("00")) / 2, the middle one at the
            // centre and the right one at (viewWidth + 3 * width("00")) / 2. A slot holding -1 is
            // skipped.
            if (this.targets[0] != -1) {
                this.engine.drawText(g, Integer.toString(this.targets[0]), (viewWidth - this.engine.measureText("00", 0, true) * 3 >> 1) - (this.engine.measureText(Integer.toString(this.targets[0]), 0, true) >> 1), viewHeight - this.engine.largeLineHeight - 3, 0, 0, 0, 0);
            }

            if (this.targets[1] != -1) {
                this.engine.drawText(g, Integer.toString(this.targets[1]), (viewWidth >> 1) - (this.engine.measureText(Integer.toString(this.targets[1]), 0, true) >> 1), viewHeight - this.engine.largeLineHeight - 3, 0, 0, 0, 0);
            }

            if (this.targets[2] != -1) {
                this.engine.drawText(g, Integer.toString(this.targets[2]), (viewWidth + this.engine.measureText("00", 0, true) * 3 >> 1) - (this.engine.measureText(Integer.toString(this.targets[2]), 0, true) >> 1), viewHeight - this.engine.largeLineHeight - 3, 0, 0, 0, 0);
            }

            // The target for the current dart (dartIndex 0, 1 or 2) is drawn again in style 4
            // during the second half of each 8-tick cycle, so it blinks.
            if (this.targets[0] != -1 && (this.engine.tickCount & 7) > 3 && this.dartIndex == 0) {
                this.engine.drawText(g, Integer.toString(this.targets[0]), (viewWidth - this.engine.measureText("00", 0, true) * 3 >> 1) - (this.engine.measureText(Integer.toString(this.targets[0]), 0, true) >> 1), viewHeight - this.engine.largeLineHeight - 3, 0, 4, 0, 0);
            }

            if (this.targets[1] != -1 && (this.engine.tickCount & 7) > 3 && this.dartIndex == 1) {
                this.engine.drawText(g, Integer.toString(this.targets[1]), (viewWidth >> 1) - (this.engine.measureText(Integer.toString(this.targets[1]), 0, true) >> 1), viewHeight - this.engine.largeLineHeight - 3, 0, 4, 0, 0);
            }

            if (this.targets[2] != -1 && (this.engine.tickCount & 7) > 3 && this.dartIndex == 2) {
                this.engine.drawText(g, Integer.toString(this.targets[2]), (viewWidth + this.engine.measureText("00", 0, true) * 3 >> 1) - (this.engine.measureText(Integer.toString(this.targets[2]), 0, true) >> 1), viewHeight - this.engine.largeLineHeight - 3, 0, 4, 0, 0);
            }
        }

        this.engine.drawText(g, label, viewWidth - labelInset - this.engine.measureText(label, 0, true), labelY, 0, 0, 0, 0);
        // Default score position: two large lines below the reserved half of each panel.
        int leftTextY = this.panelYLeft + this.panelHalfHeightLeft + this.engine.largeLineHeight + this.engine.largeLineHeight;
        int rightTextY = this.panelYRight + this.panelHalfHeightRight + this.engine.largeLineHeight + this.engine.largeLineHeight;
        // Without panel images, the name strings (36 on the left, 35 on the right) are drawn
        // instead. With a bottom bar, the scores go one line above the names; without one, the
        // names sit 15 pixels below the top bar and the scores one line below them.
        if (this.leftPanelImage == null) {
            int leftY;
            int rightY;
            if (this.bottomBarImage != null) {
                this.engine.drawText(g, this.engine.getString(36), 2, leftTextY, 0, 0, 0, 0);
                this.engine.drawText(g, this.engine.getString(35), viewWidth - this.engine.measureText(this.engine.getString(35), 0, true) - 2, rightTextY, 0, 0, 0, 0);
                leftY = leftTextY - this.engine.largeLineHeight;
                rightY = rightTextY - this.engine.largeLineHeight;
            } else {
                leftY = this.topBarImage.getHeight() + 15;
                rightY = this.topBarImage.getHeight() + 15;
                this.engine.drawText(g, this.engine.getString(36), 2, leftY, 0, 0, 0, 0);
                this.engine.drawText(g, this.engine.getString(35), viewWidth - this.engine.measureText(this.engine.getString(35), 0, true) - 2, rightY, 0, 0, 0, 0);
                leftY += this.engine.largeLineHeight;
                rightY += this.engine.largeLineHeight;
            }

            leftTextY = leftY;
            rightTextY = rightY;
        }

        // Both scores are drawn plain, then the score of the side whose turn it is gets overdrawn
        // in style 4 on the blink half of the cycle.
        if (this.playerTurn) {
            this.engine.drawText(g, Integer.toString(this.playerScore), 2, leftTextY, 0, 0, 0, 0);
            this.engine.drawText(g, Integer.toString(this.opponentScore), viewWidth - this.engine.measureText(Integer.toString(this.opponentScore), 0, true) - 2, rightTextY, 0, 0, 0, 0);
            if ((this.engine.tickCount & 7) > 3) {
                this.engine.drawText(g, Integer.toString(this.playerScore), 2, leftTextY, 0, 4, 0, 0);
            }
        } else {
            this.engine.drawText(g, Integer.toString(this.playerScore), 2, leftTextY, 0, 0, 0, 0);
            this.engine.drawText(g, Integer.toString(this.opponentScore), viewWidth - this.engine.measureText(Integer.toString(this.opponentScore), 0, true) - 2, rightTextY, 0, 0, 0, 0);
            
            if ((this.engine.tickCount & 7) > 3) {
                this.engine.drawText(g, Integer.toString(this.opponentScore), viewWidth - this.engine.measureText(Integer.toString(this.opponentScore), 0, true) - 2, rightTextY, 0, 4, 0, 0);
            }
        }

        // Each panel is clipped to half its height: drawing at panelY shows the upper half, and
        // drawing half a height higher shows the lower half. During the player's turn the left
        // panel shows its upper half and the right panel its lower half; the opponent's turn swaps
        // them.
        if (this.leftPanelImage != null) {
            if (this.playerTurn) {
                g.setClip(0, this.panelYLeft, this.leftPanelImage.getWidth(), this.panelHalfHeightLeft);
                g.drawImage(this.leftPanelImage, 0, this.panelYLeft, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.panelX, this.panelYRight, this.rightPanelImage.getWidth(), this.panelHalfHeightRight);
                g.drawImage(this.rightPanelImage, this.panelX, this.panelYRight - this.panelHalfHeightRight, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setClip(0, this.panelYLeft, this.leftPanelImage.getWidth(), this.panelHalfHeightLeft);
                g.drawImage(this.leftPanelImage, 0, this.panelYLeft - this.panelHalfHeightLeft, Graphics.TOP | Graphics.LEFT);
                g.setClip(this.panelX, this.panelYRight, this.rightPanelImage.getWidth(), this.panelHalfHeightRight);
                g.drawImage(this.rightPanelImage, this.panelX, this.panelYRight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Maps a screen point to points, first by distance from the board centre and then by wedge.
     * Mode 40 returns the bare wedge value, 41 returns the multiplier only for a hit on
     * targetValue, 42 returns it only for a hit on the current dart's target, and higher modes
     * return wedge value times multiplier. It also writes state: rimRadiusSq, dartFalling and
     * dartFrames on an off-board miss, and -1 into targets in mode 42.
     */
    int scoreAt(int x, int y) {
        int mult = 1;
        // The centre is one pixel up and left of the exact half-size point; the Y centre uses the
        // board height even though boardTop came from its width.
        int centerX = this.boardLeft + (this.boardImage.getWidth() >> 1) - 1;
        int centerY = this.boardTop + (this.boardImage.getHeight() >> 1) - 1;
        this.rimRadiusSq = (this.boardImage.getHeight() >> 1) * (this.boardImage.getHeight() >> 1);
        int distSq = (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y);
        // Bull checks come first. Outside modes 41 and 42 the inner circle scores 50 and the next
        // circle 25. In mode 42 they score 3 and 2 and use up the current target. Mode 41 skips
        // them, so the point goes on to the wedge walk with a multiplier of 1.
        if (distSq <= this.bullSq && this.gameMode != 41 && this.gameMode != 42) {
            return 50;
        } else if (distSq <= this.innerBullSq && this.gameMode != 41 && this.gameMode != 42) {
            return 25;
        } else if (distSq <= this.bullSq && this.gameMode != 41 && this.gameMode == 42) {
            this.targets[this.dartIndex] = -1;
            return 3;
        } else if (distSq <= this.innerBullSq && this.gameMode != 41 && this.gameMode == 42) {
            this.targets[this.dartIndex] = -1;
            return 2;
        } else {
            // Outside the bull, distance picks the multiplier: the ringLow..ringHigh band gives 3,
            // the ring2 band gives 2, and everywhere else up to maxRingSq keeps 1.
            if (distSq >= this.ringLowSq && distSq <= this.ringHighSq) {
                mult = 3;
            } else if (distSq >= this.ring2LowSq && distSq <= this.ring2HighSq) {
                mult = 2;
            } else {
                // Between the outer scoring band and the rim the dart scores 0 and, in mode 42,
                // spends the target; at or past the rim it is flagged as falling and its frame is
                // reset.
                if (distSq > this.maxRingSq && distSq < this.rimRadiusSq) {
                    if (this.gameMode == 42) {
                        this.targets[this.dartIndex] = -1;
                    }

                    return 0;
                }

                if (distSq >= this.rimRadiusSq) {
                    this.dartFalling = true;
                    this.dartFrames[this.dartIndex] = 0;
                    return 0;
                }
            }

            // walk the 20 sector wedges; the flag stays set once a wedge contains the point
            boolean inSector = false;
            // The first edge is the rim point at angle -9, the left edge of wedge 0; lookupTrig
            // results are used as fixed-point values with 8 fraction bits, hence the >> 8.
            int radius = this.boardImage.getHeight() >> 1;
            int startTrigX = GameCanvas.lookupTrig(-9);
            int startTrigY = GameCanvas.lookupTrig(-99);
            int startOffsetX = radius * startTrigX >> 8;
            int startOffsetY = radius * startTrigY >> 8;
            int prevX = startOffsetX + centerX;
            int prevY = startOffsetY + centerY;

            for (int sector = 0; sector < 20; ++sector) {
                // Wedge i runs from the previous edge to the rim point at (i + 1) * 18 - 9, so 20
                // wedges of 18 cover 360.
                int edgeAngle = (sector + 1) * 18 - 9;
                int trigX = GameCanvas.lookupTrig(edgeAngle);
                int trigY = GameCanvas.lookupTrig(edgeAngle - 90);
                int offsetX = radius * trigX >> 8;
                int offsetY = radius * trigY >> 8;
                int nextX = offsetX + centerX;
                int nextY = offsetY + centerY;

                // Point-in-triangle test on (centre, previous edge, next edge): the first cross
                // product gives the triangle's winding, and the point is inside when all three
                // edge cross products share that sign, with zero counting as inside.
                if ((centerX - prevX) * (nextY - prevY) - (nextX - prevX) * (centerY - prevY) <= 0) {
                    if ((centerX - prevX) * (y - prevY) - (x - prevX) * (centerY - prevY) <= 0 && (prevX - nextX) * (y - nextY) - (x - nextX) * (prevY - nextY) <= 0 && (nextX - centerX) * (y - centerY) - (x - centerX) * (nextY - centerY) <= 0) {
                        inSector = true;
                    }
                } else if ((centerX - prevX) * (y - prevY) - (x - prevX) * (centerY - prevY) >= 0 && (prevX - nextX) * (y - nextY) - (x - nextX) * (prevY - nextY) >= 0 && (nextX - centerX) * (y - centerY) - (x - centerX) * (nextY - centerY) >= 0) {
                    inSector = true;
                }

                // inSector is never cleared, so once the hit wedge is found, every later iteration
                // still sees it. In mode 41 with targetValue 20 (index 0), a dart in wedge 1 gets
                // mult 0 at index 1, and since the target wedge has already passed, the walk ends
                // at 0. A dart in the 3x band of wedge 20 returns 3 at index 0.
                if (this.gameMode == 40 && inSector) {
                    return this.sectorOrder[sector];
                }

                if (inSector && this.targetValue != this.sectorOrder[sector] && this.gameMode == 41) {
                    mult = 0;
                }

                if (this.gameMode == 41 && this.targetValue == this.sectorOrder[sector] && inSector) {
                    return mult;
                }

                // In mode 42 the current target becomes -1 when the walk reaches its wedge,
                // whether or not the dart is in it. A hit returns mult. A miss either had mult
                // zeroed already or, if the target wedge came first, falls through to 0.
                if (this.gameMode == 42 && inSector && this.targets[this.dartIndex] != this.sectorOrder[sector]) {
                    mult = 0;
                }

                if (this.gameMode == 42 && this.targets[this.dartIndex] == this.sectorOrder[sector]) {
                    this.targets[this.dartIndex] = -1;
                    if (inSector) {
                        return mult;
                    }
                }

                // Higher modes score wedge value times multiplier; a dart in the 3x band of wedge
                // 19 scores 57.
                if (this.gameMode > 42 && inSector) {
                    return this.sectorOrder[sector] * mult;
                }

                prevX = nextX;
                prevY = nextY;
            }

            // Reached when no wedge test matched, or in modes 41 and 42 when the hit wedge and the
            // target's wedge differ in the order described above.
            return 0;
        }
    }

    /**
     * Resets per-throw state: centres the hand frame in the view, rolls fresh orbit phases and a
     * new wobble, shows the cursor only on the player's turn, and sets nextActionTick to tick + 1
     * + randomInt(2).
     */
    void prepareThrow() {
        this.aimX = viewWidth - this.handFrameWidth >> 1;
        this.aimY = viewHeight - this.handFrameHeight >> 1;
        this.angle = this.engine.randomInt(16);
        this.phaseY = this.engine.randomInt(16);
        this.stepX = 1;
        this.stepY = 1;
        this.wobble = this.engine.randomInt(101);
        this.throwDelay = 0;
        this.handFrameX = 0;
        this.throwing = false;
        this.aiming = true;
        this.cursorVisible = this.playerTurn;
        this.hitPending = false;
        this.dartFalling = false;
        this.fallSpeed = 1;
        this.nextActionTick = this.tick + 1L + this.engine.randomInt(2);
    }

    /**
     * Moves aimX/aimY once per call. It uses key movement while the player's cursor shows,
     * switches to the swing when select or 5 is pressed, orbits inside the committed box while the
     * player's throw is pending, and otherwise runs the opponent's random wander. For the opponent
     * it also probes the score under the dart tip with scoreAt and uses tick to hold or release
     * the throw.
     */
    void updateAim() {
        int rangeX = 32;
        int rangeY = 32;
        int step = 1;
        // The opponent moves twice as fast (step 2) and by default wanders in the board area inset
        // by targetRadius.
        if (!this.playerTurn) {
            ++step;
            this.minY = this.boardTop + this.targetRadius;
            this.maxY = this.boardTop + this.boardImage.getHeight() - this.handFrameHeight - this.targetRadius;
            this.minX = this.boardLeft + this.targetRadius;
            this.maxX = viewWidth - this.handFrameWidth - this.minX;
            // When opponentScore is 20 or less, the box becomes the bounding box of the wanted
            // wedge's triangle. The walk stops at the wedge matching opponentScore in modes above
            // 42, targetValue in 41, the current dart's target in 42 and opponentTarget otherwise;
            // modes up to 42 start scores at 0.
            if (this.opponentScore <= 20) {
                // limit the wander area to the wedge of the wanted sector
                int centerX = this.boardLeft + (this.boardImage.getWidth() >> 1);
                int centerY = this.boardTop + (this.boardImage.getHeight() >> 1);
                int radius = this.boardImage.getHeight() >> 1;
                int startTrigX = GameCanvas.lookupTrig(-9);
                int startTrigY = GameCanvas.lookupTrig(-99);
                int startOffsetX = radius * startTrigX >> 8;
                int startOffsetY = radius * startTrigY >> 8;
                int prevX = startOffsetX + centerX;
                int prevY = startOffsetY + centerY;
                int nextX = 0;
                int nextY = 0;

                for (int sector = 0; sector < 20; ++sector) {
                    int edgeAngle = (sector + 1) * 18 - 9;
                    int trigX = GameCanvas.lookupTrig(edgeAngle);
                    int trigY = GameCanvas.lookupTrig(edgeAngle - 90);
                    int offsetX = radius * trigX >> 8;
                    int offsetY = radius * trigY >> 8;
                    nextX = offsetX + centerX;
                    nextY = offsetY + centerY;
                    if (this.gameMode > 42 ? this.sectorOrder[sector] == this.opponentScore : (this.gameMode == 41 ? this.sectorOrder[sector] == this.targetValue : (this.gameMode == 42 ? this.sectorOrder[sector] == this.targets[this.dartIndex] : this.sectorOrder[sector] == this.opponentTarget))) {
                        break;
                    }

                    prevX = nextX;
                    prevY = nextY;
                }

                // Each chain of branches picks the smallest or largest of prev, next and centre on
                // one axis; for example, prevX 150, nextX 170 and centreX 120 give minX 120 and
                // maxX 170.
                if (prevX <= nextX && prevX <= centerX) {
                    this.minX = prevX;
                } else if (nextX <= prevX && nextX <= centerX) {
                    this.minX = nextX;
                } else {
                    this.minX = centerX;
                }

                if (prevX >= nextX && prevX >= centerX) {
                    this.maxX = prevX;
                } else if (nextX >= prevX && nextX >= centerX) {
                    this.maxX = nextX;
                } else {
                    this.maxX = centerX;
                }

                if (prevY <= nextY && prevY <= centerY) {
                    this.minY = prevY;
                } else if (nextY <= prevY && nextY <= centerY) {
                    this.minY = nextY;
                } else {
                    this.minY = centerY;
                }

                if (prevY >= nextY && prevY >= centerY) {
                    this.maxY = prevY;
                } else if (nextY >= prevY && nextY >= centerY) {
                    this.maxY = nextY;
                } else {
                    this.maxY = centerY;
                }
            }

            // In mode 40 only, the wedges of 6 and 11 (indices 5 and 15, edges at 81..99 and
            // 261..279) get 10 more pixels above the box.
            if (this.gameMode == 40 && (this.opponentTarget == 6 || this.opponentTarget == 11)) {
                this.minY -= 10;
            }
        }

        // While the player's throw swings, keys are ignored. Otherwise one direction per call
        // moves the aim by 4, with left taking priority over right, then up, down and the
        // diagonals.
        if (!this.cursorVisible && this.playerTurn) {
            rangeX = 16;
            rangeY = 16;
            step = 1;
        } else if (!this.keyLeft && !this.key4) {
            if (!this.keyRight && !this.key6) {
                if (!this.keyUp && !this.key2) {
                    if (!this.keyDown && !this.key8) {
                        if (this.key1) {
                            this.aimX -= 4;
                            this.aimY -= 4;
                        } else if (this.key3) {
                            this.aimX += 4;
                            this.aimY -= 4;
                        } else if (this.key7) {
                            this.aimX -= 4;
                            this.aimY += 4;
                        } else if (this.key9) {
                            this.aimX += 4;
                            this.aimY += 4;
                        }
                    } else {
                        this.aimY += 4;
                    }
                } else {
                    this.aimY -= 4;
                }
            } else {
                this.aimX += 4;
            }
        } else {
            this.aimX -= 4;
        }

        // Select or 5 commits the aim. Keys are cleared so the press is not seen again, and a box
        // 25 pixels across is built around the aim shifted by 5: aimY 100 becomes 105, giving minY
        // 84 and maxY 109. The box is then clipped to the board and the aim centred in it.
        if ((this.keySelect || this.key5) && this.cursorVisible) {
            this.engine.clearKeys();

            this.keySelect = false;
            this.key5 = false;

            this.cursorVisible = false;
            this.aimX += 5;
            this.aimY += 5;
            this.minY = this.aimY - 14 - 7;
            this.maxY = this.aimY + 14 - 7 - 3;
            this.minX = this.aimX - 14 - 7;
            this.maxX = this.aimX + 14 - 7 - 3;
            if (this.minY < this.boardTop) {
                this.minY = this.boardTop;
            }

            if (this.maxY > this.boardTop + this.boardImage.getHeight() - this.handFrameHeight) {
                this.maxY = this.boardTop + this.boardImage.getHeight() - this.handFrameHeight;
            }

            if (this.minX < this.boardLeft) {
                this.minX = this.boardLeft;
            }

            if (this.maxX > this.boardLeft + this.boardImage.getWidth() - this.handFrameWidth) {
                this.maxX = this.boardLeft + this.boardImage.getWidth() - this.handFrameWidth;
            }

            this.angle = 0;
            this.phaseY = 0;
            this.aimX = this.minX + (this.maxX - this.minX >> 1);
            this.aimY = this.minY + (this.maxY - this.minY >> 1);
            this.swingPos = this.engine.randomInt(this.maxY - this.minY >> 1);
            this.swingTimer = this.engine.randomInt(this.maxY - this.minY >> 1);
            this.swingStep = 1;
        } else if (this.cursorVisible) {
            // The cursor stays over the board; the right bound mirrors boardLeft from the view's
            // right edge, which matches the board's edge because init centres the board.
            this.minY = this.boardTop;
            this.maxY = this.minY + this.boardImage.getHeight() - this.cursorImage.getHeight();
            this.minX = this.boardLeft;
            this.maxX = viewWidth - this.cursorImage.getWidth() - this.minX;
            if (this.aimY < this.minY) {
                this.aimY = this.minY;
            }

            if (this.aimY > this.maxY) {
                this.aimY = this.maxY;
            }

            if (this.aimX < this.minX) {
                this.aimX = this.minX;
            }

            if (this.aimX > this.maxX) {
                this.aimX = this.maxX;
            }
        } else if (this.playerTurn) {
            // circle around the aim area while the throw is in flight
            this.angle += 4 * this.stepX;
            // The angle wraps between 0 and 360 in either direction of travel.
            if (this.angle < 0) {
                this.angle = 360;
            }

            if (this.angle > 360) {
                this.angle = 0;
            }

            int trigX = GameCanvas.lookupTrig(this.angle + 90);
            int trigY = GameCanvas.lookupTrig(this.angle);
            // swingPos bounces between 1 and half the box height, reversing swingStep at each end.
            if (this.swingStep > 0) {
                this.swingPos += this.swingStep;
                if (this.swingPos > this.maxY - this.minY >> 1) {
                    this.swingStep = -this.swingStep;
                }
            } else {
                this.swingPos += this.swingStep;
                if (this.swingPos < 1) {
                    this.swingStep = -this.swingStep;
                }
            }

            // The aim rides an ellipse whose radii are half the box's height and width, centred a
            // quarter of the way into the box plus phaseY on both axes; a 24-pixel tall box gives
            // radius 12 and a centre at minY + 6 + phaseY.
            int halfHeight = this.maxY - this.minY >> 1;
            int halfWidth = this.maxX - this.minX >> 1;
            int orbitCenterY = this.minY + (halfHeight >> 1) + this.phaseY;
            int orbitCenterX = this.minX + (halfWidth >> 1) + this.phaseY;
            this.aimY = halfHeight * trigY >> 8;
            this.aimY += orbitCenterY;
            this.aimX = halfWidth * trigX >> 8;
            this.aimX += orbitCenterX;
            // phaseY bounces between 0 and halfHeight; the exact test against 0 works because
            // stepY is 1 or -1 in this branch.
            this.phaseY += this.stepY;
            if (this.stepY > 0 && this.phaseY >= halfHeight) {
                this.stepY = -this.stepY;
            }

            if (this.stepY < 0 && this.phaseY == 0) {
                this.stepY = -this.stepY;
            }

            // swingTimer counts down; once it drops below zero it is re-rolled with randomInt(90)
            // and the orbit direction reverses.
            if (this.swingTimer-- < 0) {
                this.swingTimer = this.engine.randomInt(90);
                this.stepX = -this.stepX;
            }
        } else {
            // angle and phaseY count down by step. When one goes negative it is reloaded with 16 +
            // randomInt(32) and a new sign is drawn: 32 % d, with d = randomInt(3) + 1, is 0 for d
            // of 1 or 2 (step -1) and 2 for d of 3 (step +1).
            this.angle -= step;
            this.aimX += this.stepX * step;
            if (this.angle < 0) {
                this.angle = (rangeX >> 1) + this.engine.randomInt(rangeX);
                this.stepX = rangeX % (this.engine.randomInt(3) + 1) == 0 ? -1 : 1;
            }

            this.phaseY -= step;
            this.aimY += this.stepY * step;
            if (this.phaseY < 0) {
                this.phaseY = (rangeY >> 1) + this.engine.randomInt(rangeY);
                this.stepY = rangeY % (this.engine.randomInt(3) + 1) == 0 ? -1 : 1;
            }

            // A random nudge of randomInt(step) per axis, then each axis is clamped to the box and
            // its step turned back inward on contact.
            this.aimX += this.engine.randomInt(step);
            this.aimY += this.engine.randomInt(step);
            if (this.aimY < this.minY) {
                this.aimY = this.minY;
                this.stepY = 1;
            }

            if (this.aimY > this.maxY) {
                this.aimY = this.maxY;
                this.stepY = -1;
            }

            if (this.aimX < this.minX) {
                this.aimX = this.minX;
                this.stepX = 1;
            }

            if (this.aimX > this.maxX) {
                this.aimX = this.maxX;
                this.stepX = -1;
            }

            // While the opponent searches (wobble under 70, score 20 or less), tick is held five
            // short of nextActionTick on every call. A hit found on the previous call overrides
            // this by setting tick two past it, which works only because that assignment comes
            // later.
            if (this.wobble < 70 && this.opponentScore <= 20) {
                this.tick = this.nextActionTick - 5L;
            }

            if (this.hitPending) {
                this.hitPending = false;
                this.tick = this.nextActionTick + 2L;
            }

            // Each probe reads the dart tip: the aim point plus an offset chosen by hand frame
            // width and a quarter of the dart height. In modes above 42 the opponent releases when
            // the tip would score exactly its remaining score.
            if (this.gameMode > 42 && this.opponentScore <= 20 && this.wobble < 70) {
                int hitScore;
                if (this.handFrameWidth > 32) {
                    hitScore = this.scoreAt(this.aimX + 8, this.aimY + 11 + (this.dartImageHeight >> 2));
                } else if (this.handFrameWidth > 24) {
                    hitScore = this.scoreAt(this.aimX + 10, this.aimY + 15 + (this.dartImageHeight >> 2));
                } else {
                    hitScore = this.scoreAt(this.aimX + 6, this.aimY + 10 + (this.dartImageHeight >> 2));
                }

                if (hitScore == this.opponentScore) {
                    this.hitPending = true;
                }
            }

            if (this.gameMode == 40 && this.wobble < 70) {
                int hitScore;
                if (this.handFrameWidth > 32) {
                    hitScore = this.scoreAt(this.aimX + 8, this.aimY + 11 + (this.dartImageHeight >> 2));
                } else if (this.handFrameWidth > 24) {
                    hitScore = this.scoreAt(this.aimX + 10, this.aimY + 15 + (this.dartImageHeight >> 2));
                } else {
                    hitScore = this.scoreAt(this.aimX + 6, this.aimY + 10 + (this.dartImageHeight >> 2));
                }

                if (hitScore == this.opponentTarget) {
                    this.hitPending = true;
                }
            }

            // Modes 41 and 42 must probe as mode 40, because in their own modes scoreAt returns a
            // multiplier instead of the wedge value, and mode 42 would also write -1 into targets.
            if (this.gameMode == 41 && this.wobble < 70) {
                // score as plain sector mode, then restore
                this.gameMode = 40;
                int hitScore;
                if (this.handFrameWidth > 32) {
                    hitScore = this.scoreAt(this.aimX + 8, this.aimY + 11 + (this.dartImageHeight >> 2));
                } else if (this.handFrameWidth > 24) {
                    hitScore = this.scoreAt(this.aimX + 10, this.aimY + 15 + (this.dartImageHeight >> 2));
                } else {
                    hitScore = this.scoreAt(this.aimX + 3, this.aimY + 10 + (this.dartImageHeight >> 2));
                }

                this.gameMode = 41;
                if (hitScore == this.targetValue) {
                    this.hitPending = true;
                }
            }

            if (this.gameMode == 42 && this.wobble < 70) {
                this.gameMode = 40;
                int hitScore;
                if (this.handFrameWidth > 32) {
                    hitScore = this.scoreAt(this.aimX + 8, this.aimY + 11 + (this.dartImageHeight >> 2));
                } else if (this.handFrameWidth > 24) {
                    hitScore = this.scoreAt(this.aimX + 10, this.aimY + 15 + (this.dartImageHeight >> 2));
                } else {
                    hitScore = this.scoreAt(this.aimX + 6, this.aimY + 10 + (this.dartImageHeight >> 2));
                }

                this.gameMode = 42;
                if (hitScore == this.targets[this.dartIndex]) {
                    this.hitPending = true;
                }
            }
        }
    }

    /**
     * Plays cue 3 or 4 through playMusic with the same number, only when the engine's musicMode is
     * 1 and music is enabled; any other cue value does nothing.
     */
    public final void playSound(int cue) {
        if (this.engine.musicMode == 1) {
            if (this.engine.musicEnabled) {

                if (cue == 3) {
                    this.engine.playMusic(3);
                }

                if (cue == 4) {
                    this.engine.playMusic(4);
                }
            }
        }
    }
}

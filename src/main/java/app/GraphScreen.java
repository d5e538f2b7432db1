/*
 * Runs one level in which a piece slides along a path read from a tile map, launches off a crest
 * and flies, turns key commands into queued trick symbols, then lands cleanly or crashes before
 * scores and a ranking are shown. Each onFrame plays any queued sound, then updateInput runs
 * updateState (tutorial phase checks, then the motion stage in subState) and updateView moves the
 * camera. paintWorld and paintOverlay draw from the same fields, and positions and speeds are
 * 16.16 fixed point. startLevel must run before any frame, because buildPath creates the map,
 * nodes and slopes that the motion code reads.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphScreen extends GameView
{

    /**
     * When true, paintWorld also draws the sampled path line and a marker at the piece through
     * drawDebugPath.
     */
    public static boolean showPath;

    // pairs of {next key state, animation}, indexed by key state * 8 + symbol * 2
    public static final int[] transitions =
        {
            1, 4, 1, 4, 3, 5, 2, 6,
            0, 7, 0, 7, 2, 8, 3, 9,
            3, 10, 3, 10, 1, 11, 0, 12,
            2, 13, 2, 13, 0, 14, 1, 15
        };

    /**
     * Pairs of {animation, playbackStep} chosen by the scaled slope clamped to -3..3 plus 3. A
     * flat slope selects pair 3, which is animation 1 at step 2, and steeper slopes on either side
     * switch to step 1 or step 3.
     */
    public static final int[] slopeAnimations =
        {
            1, 1, 1, 1, 1, 1, 1, 2,
            1, 3, 1, 3, 1, 3
        };

    /**
     * Triples, one per piece. In multiplayer computeScores reads the middle entry of triple packId
     * as that player's rank icon, and otherwise findRank searches this table for the piece's rank.
     */
    public static final int[] gradeTable =
        {
            12, 2, 160,
            13, 3, 140,
            11, 4, 120,
            10, 0, 100,
            16, 7, 80,
            17, 5, 60
        };

    /**
     * Set to 18, 19 and 20 by computeScores, and used as textTable indices for the three result
     * rows.
     */
    public static int[] labelIds = new int[3];
    // 0-99
    public static int[] scores = new int[3];
    /**
     * Text forms of scores, kept in the same order so the result panel pairs each label with its
     * number.
     */
    public static String[] scoreTexts = new String[3];
    /**
     * Sum of the three scores, at most 297 because each score is capped at 99.
     */
    public static int totalScore;

    /**
     * Tutorial step; 0 means no tutorial. onReset sets 1 on the first level of play mode 3 when
     * flag 64 is set, and updateState advances it up to 13 and then back to 0.
     */
    public int phase;
    /**
     * Bit mask of the commands the tutorial lets through, bit n for command n, so 12 allows
     * commands 2 and 3.
     */
    public int phaseMask;
    /**
     * stepX and stepY are stored here (with savedStepY) while the tutorial freezes the flight, and
     * put back when it resumes.
     */
    public int savedStepX;
    public int savedStepY;
    /**
     * Screen mode used by key handling and the overlay: 0 playing, 1 bubble shown, 2 result panel,
     * 3 ranking, 4 totals, 5 the player label shown before a multiplayer start.
     */
    public int state;
    /**
     * Music id queued by updateState and started at the top of the next onFrame; -1 means none.
     */
    public int pendingSound;
    /**
     * Time base for the start delay: subState 0 opens the gate only once 2500 ms have passed since
     * this value.
     */
    public int nextTick;
    public GameView startGate;
    public GameView map;
    public int offsetX;
    public int offsetY;
    /**
     * Map width in pixels. pathY wraps x by this value, so the path repeats every period.
     */
    public int period;
    /**
     * Motion stage: 0 waiting at the start, 1 sliding, 2 flying, 3 flying while holding the stop
     * pose, 4 gliding to a halt, 5 crashed, 6 final animation, 7 finished, which no case handles.
     */
    public int subState;
    /**
     * 16.16 fixed-point world position of the piece; the drawing code uses posX >> 16 and posY >>
     * 16 as pixels.
     */
    public int posX;
    public int posY;
    /**
     * Horizontal speed along the path in 16.16 per frame. Sliding increases it, friction after
     * landing lowers it, and it never goes below 0 there.
     */
    public int velocity;
    public int groundY;
    /**
     * Index of the path segment under the piece. pathY updates it, so any extra pathY call moves
     * it.
     */
    public int nodeIndex;
    /**
     * Flight velocity in 16.16, set at launch along the crest segment. Each flight frame adds
     * gravity to stepY.
     */
    public int stepX;
    public int stepY;
    /**
     * Set on touchdown. A crash sends the piece to subState 5, and scoring then uses the lower
     * results.
     */
    public boolean crashed;
    public GameView sprite;
    /**
     * Rank slot that holds this player's score, or -1 in multiplayer, where every slot is a
     * player.
     */
    public int selectedIndex;
    /**
     * Index of the player taking a turn in play mode 5; it runs from 0 up to playerCount - 1.
     */
    public int playerIndex;
    public String label;
    public GameView crashStars;
    public int[] nodeX;
    public int[] nodeY;
    /**
     * Angle of each segment, positive when the next node is higher on screen; the last entry
     * copies the one before it.
     */
    public int[] slopes;
    public int friction;
    public int gravity;
    /**
     * Expected symbols 0..3 decoded from the level data; only the first answerCount entries are
     * meaningful.
     */
    public char[] answers;
    public int answerCount;
    /**
     * Symbols entered during the current flight, at most 16. trailCorrect marks whether each one
     * continues an unbroken run of matching answers.
     */
    public static char[] trail = new char[16];
    public static boolean[] trailCorrect = new boolean[16];
    /**
     * Symbols entered, against inputLen, the symbols already handed to the sprite. inputLen never
     * passes trailLen, and a new symbol is accepted only when the two are equal.
     */
    public int trailLen;
    public int inputLen;
    /**
     * Row of transitions the next symbol is read from. Sliding sets it to 3, and touching down
     * with any value other than 0 counts as a crash.
     */
    public int keyState;
    /**
     * Glyph lookup tables built once from images 2, 3 and 4 and kept for later levels.
     */
    public static int[] glyphsOk;
    public static int[] glyphsBad;
    public static int[] glyphsHint;
    /**
     * Vertical offsets cycled one step per frame, so the trail glyphs bounce by up to 2 pixels.
     */
    public static final int[] bounceTable = {0, 2, 0, -2};
    /**
     * Slide state of paintTrail: drawPhase picks the step, drawIndex counts the symbols already
     * settled in the row, and drawX is the moving x position.
     */
    public int drawPhase;
    public int drawIndex;
    public int drawX;
    // [0] tutorial marker x, [1] bounce end frame, [2..3] start gate position,
    // [4..5] view anchor, [6] acceleration, [7] jump power, [8] height step per period
    public int[] params = new int[9];

    public GraphScreen()
    {
        // answers holds 16 entries, the same as the trail limit.
        super((byte) 0);

        answers = new char[16];
    }

    /**
     * Code 85 adds 1000 to the shared score bonus; every other code returns without effect.
     */
    public void onAction(int keyCode)
    {
        if (keyCode == 84)
        {
            return;
        }

        if (keyCode == 85)
        {
            GameView.scoreBonus += 1000;
            return;

        }
        if (keyCode == 86)
            return;
    }

    /**
     * Keys are interpreted by state. States 3 and 4 can fall through to the confirm check at the
     * end, which leaves the screen with exit code 1.
     */
    public void onKeyPressed(int keyCode)
    {
        switch (state)
        {
            case 1:
                // While a bubble is shown, a key that the bubble does not consume closes the
                // bubble mode and returns to play.
                if (!GameView.bubbleKeyPressed(keyCode))
                    state = 0;
                return;
            case 2:
                if (GameView.isConfirmKey(keyCode))
                {
                    // In multiplayer, confirming a result starts the next player's run. After the
                    // last player, or in any other mode, the ranking (state 3) is shown.
                    if (GameScreen2.playMode == 5)
                    {
                        playerIndex++;
                        if (playerIndex < GameScreen2.playerCount)
                        {
                            startLevel();
                            return;
                        }
                    }
                    state = 3;
                }
                return;
            case 3:
                // keyTable[12] replays the level from the first player.
                if (keyCode == GMIDlet.keyTable[12])
                {
                    playerIndex = 0;
                    startLevel();
                    return;
                }
                // In mode 3 with a place of 5 or worse no other key works, which matches
                // paintOverlay hiding the left soft key in that case.
                if ((GameScreen2.playMode == 3) && (GameView.playerPlace >= 5))
                    return;
                if (GameView.isConfirmKey(keyCode) && (GameScreen2.playMode == 3))
                {
                    state = 4;
                    return;
                }
                break;
            case 4:
                break;
            case 5:
                if (GameView.isConfirmKey(keyCode))
                {
                    // Confirming the player label starts play, and resetting nextTick makes the
                    // 2500 ms start delay count from this key press.
                    state = 0;
                    nextTick = GameView.currentTime;
                    subState = 0;
                }
                return;
            default:
                super.onKeyPressed(keyCode);
                return;
        }

        if (GameView.isConfirmKey(keyCode))
        {
            state = 0;
            GameView.setExitCode(1);
        }
    }

    public void resume()
    {
        super.resume();

        // Music 1 is started each time the screen resumes.
        GameView.startMusic(1);
    }

    public void onReset()
    {
        super.onReset();

        pendingSound = -1;

        GameView.prepareScreen();

        phase = 0;

        // The tutorial runs only on level 0 of mode 3 with flag 64 set. phaseMask 0 blocks every
        // command until phase 1 sees the transition timer reach 0.
        if (GMIDlet.getFlag(64) == 1 && (GameScreen2.playMode == 3) && (GameView.currentLevel == 0))
        {
            phase = 1;
            phaseMask = 0;
        }

        startLevel();
    }

    public void deactivate()
    {
        // Releases the map.
        setTargetActive(false);
    }

    public void onFrame()
    {
        // The sound is started one frame after updateState queued it, before this frame's input is
        // handled.
        if (pendingSound != -1)
        {
            GameView.startMusic(pendingSound);
            pendingSound = -1;
        }

        updateInput();

        super.onFrame();
    }

    /**
     * Builds the level and resets the run. buildPath must come before updateView, because the
     * camera reads posX and the map, and every call clears keys, pending input and the score
     * bonus.
     */
    private void startLevel()
    {
        super.extent = 0;
        super.rangeCount = 0;

        GameView.releaseResources();

        if (GameScreen2.playMode == 5)
        {
            // In multiplayer each player's stored piece replaces the current piece before its
            // sprite is fetched.
            GameView.currentPiece = GameScreen2.pieceIds[playerIndex];

        }

        sprite = GameView.getSprite(GameView.pieceSprites[GameView.currentPiece]);

        sprite.extent = 1;
        sprite.setAnimation(1, false);

        crashStars = GameView.getSprite(6);

        crashStars.stop();

        // Glyph tables are built on the first level only and kept in static fields.
        if (glyphsOk == null)
        {
            glyphsOk = GameView.buildGlyphTable(GMIDlet.images[2], 14);
            glyphsBad = GameView.buildGlyphTable(GMIDlet.images[3], 14);
            glyphsHint = GameView.buildGlyphTable(GMIDlet.images[4], 9);
        }

        buildPath(GameView.currentLevel);
        resetTrail(GameView.currentPiece);

        updateView();

        subState = 0;

        sprite.setAnimation(0, false);

        resetDraw();

        startGate = GameView.getSprite(30);

        startGate.setAnimation(0, false);
        startGate.animate();

        // The start delay is measured from here; phase 1 of the tutorial later backdates it by
        // 2500 ms so play can start at once.
        nextTick = GameView.currentTime;

        GameView.clearKeys();

        GameView.pendingAction = 0;
        GameView.pendingKey = 0;

        state = 0;

        GameView.scoreBonus = 0;

        // Multiplayer turns open on the label "player N" (strings[47] plus the number), and
        // subState 0 waits until a confirm key leaves state 5.
        if (GameScreen2.playMode == 5)
        {
            state = 5;
            label = new StringBuffer().append(MainCanvas.strings[47]).append(" ").append(playerIndex + 1).toString();
        }

    }

    /**
     * Loads the level map, turns path 0 into node arrays and segment slopes, reads the level's
     * physics, places the piece and start gate, and decodes the answers.
     */
    private void buildPath(int level)
    {
        setTargetActive(true);

        GameView.releaseResources();

        int w = MainCanvas.screenWidth;
        int h = MainCanvas.screenHeight;

        map = GameView.loadMap(GameView.levelMaps[level], w, h, 0);

        map.setViewport(0, 0, 1, 1);

        period = map.mapWidth;

        map.finishLoading();

        short[] path = map.paths[0];

        int count = path.length / 2;

        nodeX = new int[count];
        nodeY = new int[count];

        for (int i = 0; i < count; i++)
        {
            // Masking with 0xffff reads each short as unsigned, so coordinates from 32768 to 65535
            // stay positive.
            int x = path[2 * i + 0] & 0xffff;
            int y = path[2 * i + 1] & 0xffff;

            nodeX[i] = x;
            nodeY[i] = y;
        }

        slopes = new int[count];

        for (int i = 0; i < count - 1; i++)
        {
            int dx = nodeX[i + 1] - nodeX[i];
            // y is negated because screen y grows downward, which gives a rising segment a
            // positive angle.
            int dy = -(nodeY[i + 1] - nodeY[i]);

            // segment angle
            int value = GameView.angle(dy, dx);

            // Angles above 127 turn negative by subtracting 255; for example 250 becomes -5.
            if (value > 127)
                value -= 255;

            slopes[i] = value;
        }

        // The last node has no segment after it, so it copies the previous slope. This step needs
        // at least two nodes.
        slopes[count - 1] = slopes[count - 2];

        params[6] = toFixed(GameView.levelAcceleration[level]);

        // Friction is 1.5 times the converted level value.
        friction = toFixed(GameView.levelFriction[level]) * 3 / 2;

        params[7] = GameView.levelJumpPower[level];

        gravity = toFixed(GameView.levelGravity[level]);

        // start position
        posX = w * 10 / 100 << 16;
        posY = pathY(posX >> 16) << 16;

        velocity = 0;
        nodeIndex = 0;

        // The camera keeps the piece at 50% of the width and 60% of the height.
        params[4] = w * 50 / 100;

        params[5] = h * 60 / 100;

        // The start gate is drawn 48 px right of and 16 px above the start point.
        params[2] = (posX >> 16) + 48;

        params[3] = (posY >> 16) - 16;

        answerCount = 0;

        // Modes 4 and 5 have no answers, so answerCount stays 0 and scoring uses trick points
        // alone.
        if ((GameScreen2.playMode != 4) && (GameScreen2.playMode != 5))
        {
            byte[] paths = GameView.levelAnswers[level];

            answerCount = paths.length;

            for (int i = 0; i < paths.length; i++)
            {
                int code = paths[i];

                int index = 0;

                // Level codes 2, 4, 6 and 8 map to symbols 2, 0, 1 and 3; any other code gives 0.
                switch (code & 0xff)
                {
                    case 2:
                        index = 2;
                        break;
                    case 4:
                        index = 0;
                        break;
                    case 6:
                        index = 1;
                        break;
                    case 8:
                        index = 3;
                }

                answers[i] = (char) index;
            }
        }
    }

    private void resetTrail(int level)
    {
        // The argument is ignored. Old trail entries stay in place but are never read past the
        // reset counts.
        trailLen = 0;
        inputLen = 0;
    }

    private static int toFixed(int value)
    {
        // Converts a value in thousandths, multiplied by 16, to 16.16. For example, 500 gives
        // (8000 << 16) / 1000 = 524288, which is 8.0. Inputs of 2048 or more overflow int before
        // the division.
        return (16 * value << 16) / 1000;
    }

    private static void playSlopeAnimation(GameView sprite, int[] table, int index)
    {
        // Only a finished animation or a different one is restarted, so a running slide loop is
        // not reset each frame, while the playback step is updated on every call.
        int action = table[2 * index + 0];

        sprite.playbackStep = table[2 * index + 1];

        if ((sprite.finished) || (sprite.animation != action))
            sprite.setAnimation(action, false);
    }

    private static void ensureAnimation(GameView target, int animation)
    {
        if ((target.finished) || (target.animation != animation))
            target.setAnimation(animation, false);
    }

    private void updateInput()
    {
        // The action is taken and cleared each frame, so a command acts on a single frame only.
        // While a bubble is active, motion and camera stay frozen.
        int command = GameView.pendingAction;

        GameView.pendingAction = 0;
        GameView.pendingKey = 0;

        if (GameView.activeBubble != -1)
            return;

        checkPending();

        updateState(command);
        updateView();
    }

    private void checkPending()
    {
        if ((state == 1) && (GameView.bubbleKeyPressed(GameView.pendingKey)))
        {
            return;
        }
    }

    private void updateView()
    {
        // offsetX never goes below 0, so the map's left edge stays at the screen edge; offsetY has
        // no limit.
        offsetX = Math.max(0, (posX >> 16) - params[4]);
        offsetY = (posY >> 16) - params[5];

        map.scrollTo(offsetX, offsetY);

        int h = MainCanvas.screenHeight;

        Math.max(1, map.extent - h);
    }

    private void updateState(int command)
    {
        int slope = slopes[nodeIndex];

        int cursorCol = posX >> 16;

        // during the tutorial only the keys of the current step are let through
        if (phase != 0)
        {
            // A command whose bit is not in phaseMask becomes 0, and the bit of the command used
            // is then cleared. For example, with mask 8 only command 3 passes, and only once.
            boolean valid = (1 << command & phaseMask) != 0;
            if (!valid)
            {
                command = 0;
            }
            phaseMask &= ~(1 << command);
        }

        switch (phase)
        {
            case 1:
                if (GameView.transitionTimer == 0)
                {
                    // Opening the first bubble also backdates nextTick by 2500 ms, so command 3
                    // can start the slide immediately.
                    phase = 2;
                    phaseMask = 8;
                    showBubble(0);
                    nextTick = GameView.currentTime - 2500;
                }
                break;
            case 2:
                if (command == 3)
                    phaseMask = 0;
                if (subState == 2)
                {
                    phase = 3;
                    // Once airborne, a point 160 px further on is marked; passing it freezes the
                    // flight for the trick lessons.
                    params[0] = cursorCol + 160;
                }
                break;
            case 3:
                if (cursorCol > params[0])
                {
                    // The flight is paused by zeroing the steps and gravity after saving the
                    // steps, and only command 2 (mask 4, symbol 0) is allowed.
                    savedStepX = stepX;
                    savedStepY = stepY;

                    phase = 4;
                    phaseMask = 4;

                    params[0] = cursorCol;
                    stepX = 0;
                    stepY = 0;
                    gravity = 0;
                    showBubble(1);
                }
                break;
            case 4:
                // Each lesson waits until its symbol has been played and the sprite has finished.
                // Earlier lessons ensure enough trail entries exist: at least one by phase 5 and
                // at least two by phase 7.
                if (inputLen > 0 && trail[inputLen - 1] == 0 && (sprite.finished))
                {
                    phase = 5;
                    // Mask 16 allows command 4, which enters symbol 2.
                    phaseMask = 16;
                    showBubble(2);
                }
                break;
            case 5:
                if (sprite.finished && trail[inputLen - 1] == 2)
                {
                    phase = 6;
                    // Mask 32 allows command 5, which enters symbol 3; phase 7 asks for it a
                    // second time.
                    phaseMask = 32;
                    showBubble(3);
                }
                break;
            case 6:
                if (sprite.finished && trail[inputLen - 1] == 3)
                {
                    phase = 7;
                    phaseMask = 32;
                    showBubble(4);
                }
                break;
            case 7:
                if (sprite.finished && trail[inputLen - 1] == 3 && trail[inputLen - 2] == 3)
                {
                    phase = 9;
                    // Mask 12 allows commands 2 and 3 (symbols 0 or 1), the symbols whose
                    // transitions can return keyState to 0 before landing.
                    phaseMask = 12;
                    showBubble(6);
                }
                break;
            case 8:
                if (sprite.finished && trail[inputLen - 1] == 2)
                {
                    phase = 9;
                    phaseMask = 12;
                    showBubble(6);
                }
                break;
            case 9:
                if ((command == 2) || (command == 3))
                {
                    phaseMask = 0;
                }
                if (sprite.finished && ((trail[inputLen - 1] == 0) || (trail[inputLen - 1] == 1)))
                {
                    phaseMask = 0;
                    phase = 10;
                    // The saved flight and the level gravity are restored, and the piece continues
                    // falling.
                    stepX = savedStepX;
                    stepY = savedStepY;
                    gravity = toFixed(GameView.levelGravity[GameView.currentLevel]);
                }
                break;
            case 10:
                GameView.keyMask = 0;

                // Columns are 16 px wide. The second freeze starts 5 columns past the level's
                // split column.
                boolean pastSplit = cursorCol / 16 > GameView.levelSplitColumns[GameView.currentLevel] + 5;

                if (pastSplit)
                {
                    // Mask 2 allows only command 1, which resumes the flight.
                    phaseMask = 2;
                    phase = 11;
                    savedStepX = stepX;
                    savedStepY = stepY;
                    stepX = 0;
                    stepY = 0;
                    gravity = 0;
                    showBubble(7);
                }
                break;
            case 11:
                if (command == 1)
                {
                    phaseMask = 0;
                    phase = 12;
                    stepX = savedStepX;
                    stepY = savedStepY;
                    gravity = toFixed(GameView.levelGravity[GameView.currentLevel]);
                }
                break;
            case 12:
                // Setting bit 2 of keyMask makes the flight code enter the stop pose, which a
                // clean landing requires.
                GameView.keyMask |= 2;
                if (subState == 6)
                {
                    phase = 13;
                    showBubble(8);
                }
                break;
            case 13:
                if (GameView.activeBubble == -1)
                {
                    phase = 0;
                }
                break;
        }

        switch (subState)
        {
            case 0:
                if (state == 5)
                    break;

                // The piece waits at the start with animation 0, snapped to the path height.
                ensureAnimation(sprite, 0);

                posY = pathY(posX >> 16) << 16;

                int time_diff = GameView.currentTime - nextTick;

                if (time_diff < 2500)
                    break;

                // After the delay the gate opens, and command 3 starts the slide.
                startGate.playAnimation(1);

                if (command == 3)
                {
                    subState = 1;
                }
                break;
            case 1:
                keyState = 3;

                // The slope is clamped to -20 or lower, so the piece always gains speed. Uphill it
                // gains the -20 amount; steeper downhill it gains more. With an acceleration of
                // 8.0 and slope -40, velocity gains 40.0 per frame.
                int value = Math.min(-20, slope);

                int g = params[6];

                value = g * value / 8;

                velocity -= value;

                // Next x, wrapped into one period, used to test whether the piece reaches the
                // crest node.
                int pathX = (posX + velocity >> 16) % period;

                // The piece launches at a crest, where a rising segment meets a falling one, once
                // the next position reaches the node between them.
                boolean shouldFly = (slope > 0) && (slopes[nodeIndex + 1] < 0) && (pathX >= nodeX[nodeIndex + 1]);

                if (shouldFly)
                {
                    subState = 2;

                    int dx = nodeX[nodeIndex + 1] - nodeX[nodeIndex];

                    int dy = nodeY[nodeIndex + 1] - nodeY[nodeIndex];

                    int len = GameView.sqrt(1024 * (dx * dx + dy * dy));

                    // Speed is scaled by the level's jump power in percent and divided by len, and
                    // multiplying by dx and dy points the flight along the crest segment in screen
                    // coordinates; the result is then divided by 3.
                    int power = 32 * (params[7] * velocity / 100) / len;

                    stepX = power * dx;
                    stepY = power * dy;

                    stepX /= 3;
                    stepY /= 3;
                    sprite.setAnimation(2, false);
                }
                else
                {
                    // A flat slope gives index 3. A slope of -12 scales to -1 and gives index 2.
                    int slopeIndex = GameView.clamp(scaleSpeed(slope), -3, 3) + 3;

                    playSlopeAnimation(sprite, slopeAnimations, slopeIndex);
                }

                posX += velocity;

                groundY = pathY(posX >> 16);

                posY = groundY << 16;
                break;
            case 2:
            case 3:
                {
                    int mx = stepX;
                    int my = stepY;

                    int ms = gravity;

                    // slow down on second part of the map
                    boolean slowDown = (posX >> 16) / 16 > GameView.levelSplitColumns[GameView.currentLevel];
                    // Past the split column, movement and gravity are halved, so the flight there
                    // runs at half speed.
                    if (slowDown)
                    {
                        mx /= 2;
                        my /= 2;

                        ms /= 2;
                    }

                    posX += mx;

                    groundY = pathY(posX >> 16);

                    posY += my;

                    // Gravity is added after the move, so a change in vertical speed shows on the
                    // next frame.
                    stepY += ms;

                    int groundLimit = groundY << 16;

                    if (posY > groundLimit)
                    {
                        posY = groundLimit;

                        crashed = false;
                        // Touching down counts as a crash unless keyState is 0 and the stop pose
                        // (subState 3) is held.
                        crashed |= (keyState != 0);
                        crashed |= (subState != 3);

                        if (crashed)
                        {
                            subState = 5;
                            velocity = 0;
                            sprite.setAnimation(3, false);
                            crashStars.setAnimation(0, false);
                            pendingSound = 5;
                        }
                        else
                        {
                            subState = 4;
                            pendingSound = 4;
                        }
                        break;
                    }
                    else if (subState == 3)
                    {
                        // Clearing bit 2 of keyMask leaves the stop pose and returns to normal
                        // flight with animation 20.
                        if ((GameView.keyMask & 2) == 0)
                        {
                            subState = 2;

                            sprite.playbackStep = -1;
                            sprite.setAnimation(20, false);
                            break;
                        }
                    }
                    else if ((trailLen < 16) && (inputLen == trailLen))
                    {
                        int symbol = -1;

                        // stop input
                        if (((GameView.keyMask & 2) != 0) && (keyState == 0))
                        {
                            subState = 3;

                            sprite.playbackStep = 1;
                            sprite.setAnimation(19, false);
                            break;
                        }

                        switch (command)
                        {
                            case 2:
                                symbol = 0;
                                break;
                            case 3:
                                symbol = 1;
                                break;
                            case 4:
                                symbol = 2;
                                break;
                            case 5:
                                symbol = 3;
                        }

                        if (symbol != -1)
                        {
                            trail[trailLen] = (char) symbol;

                            // A symbol is correct only within the answer length, when it matches
                            // the answer, and when every earlier symbol was correct, so the first
                            // mistake marks everything after it.
                            boolean answerOk = (trailLen < answerCount) && (answers[trailLen] == symbol);
                            if (trailLen > 0)
                            {
                                answerOk &= trailCorrect[trailLen - 1];
                            }
                            trailCorrect[trailLen] = answerOk;
                            trailLen += 1;

                            // Text 21 appears once, when the last answer is matched with no
                            // mistake.
                            if (answerOk && (trailLen == answerCount))
                            {
                                GameView.showFloatingText(MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 3, 20,
                                    GameScreen2.textTable[21]);
                            }

                            // Text 41 appears only for the first mistake within the answer length,
                            // when this is the first symbol or the one before it was still
                            // correct.
                            if (!answerOk && (trailLen <= answerCount) && ((trailLen == 1) || (trailCorrect[trailLen - 2])))
                            {
                                GameView.showFloatingText(MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 3, 20,
                                    GameScreen2.textTable[41]);
                            }
                        }
                        if (subState == 3)
                        {
                            break;
                        }
                    }

                    // The next queued symbol starts when the sprite has stopped playing. Its
                    // transition sets the new keyState and the trick animation.
                    if ((inputLen < trailLen) && (!sprite.isPlaying()))
                    {
                        int nextChar = trail[inputLen];

                        inputLen++;

                        int transitionIndex = keyState * 2 * 4 + 2 * nextChar;

                        int nextState = transitions[(transitionIndex + 0)];
                        int newAction = transitions[(transitionIndex + 1)];
                        keyState = nextState;
                        sprite.setAnimation(newAction, false);
                    }
                }
                break;
            case 4:
                velocity -= friction;

                // Speed is clamped at 0, so friction never drives the piece backwards.
                velocity = Math.max(0, velocity);

                posX += velocity;

                posY = pathY(posX >> 16) << 16;

                int slopeStep = scaleSpeed(slope);

                sprite.playbackStep = 1;

                // On flat ground the glide plays at step 2; on a slope it plays at step 1.
                if (slopeStep == 0)
                {
                    sprite.playbackStep = 2;
                }

                sprite.playAnimation(19);

                if (velocity == 0)
                {
                    subState = 6;

                    sprite.setAnimation(16, false);
                }
                break;
            case 5:
                // The stars play until the crash animation ends, and then the glide stage stops
                // the piece at once because velocity is already 0.
                crashStars.animate();
                if ((sprite.finished))
                {
                    subState = 4;

                    sprite.setAnimation(0, false);
                }
                break;
            case 6:
                if ((sprite.finished))
                {
                    subState = 7;
                    // Scores are computed once, when the final animation ends; subState 7 then
                    // leaves this switch idle.
                    state = 2;

                    computeScores();
                }
                break;
        }

        // The sprite advances on every frame, in every stage.
        sprite.animate();
    }

    private void showBubble(int eventId)
    {
        // The tutorial event is mapped through findSlot, and the bubble is placed at the piece's
        // screen position. State 1 then routes keys to the bubble and stops motion until the
        // bubble closes.
        eventId = GameView.findSlot(4, eventId, 0);

        int effectX = (posX >> 16) - offsetX;
        int effectY = (posY >> 16) - offsetY;
        GameView.startBubble(eventId, sprite, effectX, effectY, false);

        state = 1;
    }

    private void computeScores()
    {
        labelIds[0] = 18;
        labelIds[1] = 19;
        labelIds[2] = 20;

        int mark = 0;

        // Modes 4 and 5 score trick points capped at 99, divided by 3 after a crash (for example,
        // 60 becomes 20). Other modes use computeScore.
        if ((GameScreen2.playMode == 4) || (GameScreen2.playMode == 5))
        {
            mark = Math.min(99, trickPoints(0));

            if (crashed)
            {
                mark /= 3;
            }
        }
        else
        {
            mark = computeScore();
        }

        totalScore = 0;

        for (int i = 0; i < 3; i++)
        {
            // 90-110 %
            int percent = GameView.random(90, 110);

            int value = percent * mark / 100;

            scores[i] = Math.min(99, value);

            scoreTexts[i] = GameView.formatNumber(scores[i], false);

            totalScore += scores[i];
        }

        if (GameScreen2.playMode == 5)
        {
            GameScreen2.playerScores[playerIndex] = totalScore;

            // In multiplayer the ranking is built only after the last player's run. Earlier turns
            // only store the total.
            if (playerIndex + 1 < GameScreen2.playerCount)
            {
                return;
            }
            int scoreCount = GameScreen2.playerCount;

            for (int i = 0; i < scoreCount; i++)
            {
                int packId = GameScreen2.pieceIds[i];
                GameView.rankIcons[i] = gradeTable[(3 * packId + 1)];

                GameView.rankNames[i] = new StringBuffer().append(MainCanvas.strings[47]).append(" ").append(i + 1).toString();

                GameView.rankScores[i] = GameScreen2.playerScores[i];
                GameView.totalOrder[i] = i;
                GameView.rankOrder[i] = i;
            }

            GameView.rankCount = scoreCount;
            selectedIndex = -1;
        }
        else
        {
            // In single play the player's score goes into the rank slot found for the piece, and
            // every other slot is varied by up to 20.
            selectedIndex = GameView.findRank(gradeTable, GameView.pieceRanks[GameView.currentPiece]);
            GameView.rankScores[selectedIndex] = totalScore;
        }

        for (int i = 0; i < GameView.rankScores.length; i++)
        {
            if ((i != selectedIndex) && (GameScreen2.playMode != 5))
            {
                GameView.rankScores[i] = GameView.jitter(GameView.rankScores[i], 20);
            }

            GameView.rankTexts[i] = GameView.formatNumber(GameView.rankScores[i], false);
        }

        // The scores are sorted, totals updated and the ranking committed in that order, with
        // selectedIndex marking the player's slot.
        GameView.sortRanks(GameView.rankOrder, GameView.rankScores, GameView.rankCount);

        GameView.updateTotals(GameView.rankOrder, GameView.rankCount);

        GameView.commitRanking(selectedIndex);
    }

    private static int scaleSpeed(int value)
    {
        // Divides by 10, rounding halves up. The added 2560 keeps the numerator positive for any
        // input of -2565 or more, so 15 gives 2 and -15 gives -1.
        return (value + 5 + 2560) / 10 - 256;
    }

    public void paintMeter()
    {
        int screenWidth = MainCanvas.screenWidth;
        int screenHeight = MainCanvas.screenHeight;

        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

        // The answer hint is drawn only in modes that have answers.
        if ((GameScreen2.playMode != 4) && (GameScreen2.playMode != 5))
        {
            GameView.drawDigits(GMIDlet.images[4], glyphsHint, 0, answers, answerCount, 30, 8, 6, 1);
        }

        // Shows velocity times 6.4; 10.0 px per frame reads 64. Velocities of 32 px per frame or
        // more overflow the multiplication.
        int val = (velocity * 1024 / 16 >> 16) / 10;

        val = Math.max(0, val);

        int numberWidth = GameView.toDigits(val, 10, GameView.digitBuffer, 0);
        GameView.drawDigits(GMIDlet.images[11], GameView.digitFont, 48, GameView.digitBuffer, numberWidth, 2, 8, 6, 0);

        paintTrail();
    }

    private void resetDraw()
    {
        drawPhase = 0;
        drawIndex = 0;
        // Clears the bounce end frame so no bounce carries into a new run.
        params[1] = 0;
    }

    /**
     * Advances the trail animation while painting. A new symbol slides in 6 px per frame from the
     * right edge; once it is 16 px right of centre it joins the row, and the row shifts back to
     * centre. The row is drawn newest first, 16 px apart, moving left.
     */
    private void paintTrail()
    {
        Graphics g = GMIDlet.graphics;

        int screenWidth = MainCanvas.screenWidth;
        int screenHeight = MainCanvas.screenHeight;

        g.setClip(0, 0, screenWidth, screenHeight);

        int slotWidth = 16;

        int slotHeight = 25; int keyLetterY = 3;

        int startX = screenWidth / 2;
        int targetX = startX;

        boolean nextCharFlag = false;

        // slide new symbols in from the right, then shift the row back to the centre
        do
        {
            nextCharFlag = false;
            switch (drawPhase)
            {
                case 0:
                    // The loop repeats whenever a step finishes, so the next step begins in the
                    // same frame.
                    if (trailLen > drawIndex)
                    {
                        drawPhase = 1;

                        drawX = screenWidth;
                        nextCharFlag = true;
                    }
                    break;
                case 1:
                    char val = trail[drawIndex];

                    drawX -= 6;

                    // A newly settled symbol starts a 15-frame bounce, but only when it is not the
                    // first symbol.
                    if (drawX <= screenWidth / 2 + slotWidth)
                    {
                        drawPhase = 3;

                        drawIndex += 1;
                        targetX = drawX;

                        if (drawIndex > 1)
                        {
                            params[1] = GameView.frameCounter + 15;
                        }
                    }
                    else
                    {
                        // While sliding, the symbol is drawn with the glyphs from image 3.
                        GameView.drawGlyph(GMIDlet.images[3], glyphsBad, val, drawX, slotHeight, keyLetterY);
                    }
                    break;
                case 2:
                    drawPhase = 3;
                    drawIndex += 1;
                    nextCharFlag = true;
                    targetX = drawX;
                    break;
                case 3:
                    drawX -= 6;

                    targetX = drawX;

                    if (drawX <= screenWidth / 2)
                    {
                        targetX = screenWidth / 2;
                        drawPhase = 0;
                        nextCharFlag = true;
                    }
                    break;
            }
        }
        while (nextCharFlag);

        int bounce = 0;

        for (int charIndex = drawIndex - 1; charIndex >= 0; charIndex--)
        {

            // Each glyph reads bounceTable at a different offset, so neighbouring symbols move out
            // of step.
            if (GameView.frameCounter < params[1])
            {
                int index = (GameView.frameCounter + charIndex) % bounceTable.length;

                bounce = bounceTable[index];
            }

            char val = trail[charIndex];

            if (trailCorrect[charIndex])
            {
                GameView.drawGlyph(GMIDlet.images[2], glyphsOk, val, targetX, slotHeight + bounce, keyLetterY);
            }
            else
            {
                GameView.drawGlyph(GMIDlet.images[3], glyphsBad, val, targetX, slotHeight + bounce, keyLetterY);
            }

            targetX -= slotWidth;

            // Drawing stops once a glyph would be fully off the left edge.
            if (targetX < -slotWidth)
                return;
        }
    }

    public void paintWorld()
    {
        Graphics g = GMIDlet.graphics;

        int screenWidth = MainCanvas.screenWidth;
        int screenHeight = MainCanvas.screenHeight;

        g.setClip(0, 0, screenWidth, screenHeight);

        // Layers are drawn back to front: layer 0 and tiles, then the piece and start gate, then
        // the tutorial arrows, and finally layer 1 over everything.
        map.drawLayer(offsetX, offsetY, 0);

        map.drawTiles(offsetX, offsetY);
        map.drawLayer(offsetX, offsetY, 0);

        if (showPath)
        {
            drawDebugPath();
        }

        drawCursor();

        int targetX = params[2] - offsetX;
        int y = params[3] - offsetY;

        // The gate is skipped once it has scrolled fully off the left side.
        if (targetX > -startGate.getFrameWidth())
        {
            g.setClip(0, 0, screenWidth, screenHeight);

            startGate.draw(targetX, y);
            startGate.animate();
        }

        if (phase != 0)
        {
            paintHint();
        }

        map.drawLayer(offsetX, offsetY, 1);
    }

    private void paintHint()
    {
        // Arrows blink while bit 2 of frameCounter is set, four frames on and four off, and are
        // hidden while a bubble is shown.
        boolean visible = (GameView.frameCounter & 4) != 0;
        if (!visible)
            return;

        if (GameView.activeBubble != -1)
            return;

        int screenWidth = MainCanvas.screenWidth;
        int screenHeight = MainCanvas.screenHeight;

        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
        int targetX = (posX >> 16) - offsetX;
        int targetY = (posY >> 16) - offsetY + 8;

        switch (phase)
        {
            case 2:
                // In phase 2 the arrow shows only until command 3 clears the mask.
                if (phaseMask != 0)
                {
                    GameView.drawArrow(targetX, targetY, 0, 17);
                    return;
                }
                break;
            case 4:
                GameView.drawArrow(targetX, targetY, 1, 17);
                break;
            case 5:
            case 8:
                GameView.drawArrow(targetX, targetY, 2, 17);
                break;
            case 6:
            case 7:
                GameView.drawArrow(targetX, targetY, 3, 17);
                break;
            case 9:
                // Phase 9 accepts two commands, so it draws two arrows side by side.
                GameView.drawArrow(targetX - 2, targetY, 1, 24);
                GameView.drawArrow(targetX + 2, targetY, 0, 20);
                break;
            case 11:
                GameView.drawArrow(targetX, targetY, 4, 17);
                return;
        }
    }

    public void paintOverlay()
    {
        // The meter and status are drawn in every state, and the state picks the layer on top.
        // States 0 and 1 also draw the base.
        paintMeter();

        GameView.paintStatus();

        int screenWidth = MainCanvas.screenWidth;
        int screenHeight = MainCanvas.screenHeight;

        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);

        switch (this.state)
        {
            case 1:
                GameView.paintBubble();
                break;
            case 2:
                paintResultPanel();
                GameView.drawSoftKeys(MainCanvas.strings[32], null);
                return;
            case 3:
                GameView.drawRanking(selectedIndex, GameView.rankOrder, GameView.rankTexts, GameScreen2.textTable[31]);

                boolean visible = (GameScreen2.playMode == 3) && (GameView.playerPlace >= 5);

                // The left soft key is hidden exactly when onKeyPressed ignores it.
                String left = visible ? null : MainCanvas.strings[32];
                GameView.drawSoftKeys(left, MainCanvas.strings[36]);
                return;
            case 4:
                GameView.drawRanking(selectedIndex, GameView.totalOrder, GameView.totalTexts, MainCanvas.strings[40]);
                GameView.drawSoftKeys(MainCanvas.strings[32], null);
                return;
            case 5:
                GameView.drawText(2, label, screenWidth / 2, screenHeight / 2, 3);
                GameView.drawSoftKeys(MainCanvas.strings[32], null);
                return;
        }

        paintBase();
    }

    private static void paintResultPanel()
    {
        Graphics g = GMIDlet.graphics;

        int screenWidth = MainCanvas.screenWidth;
        int screenHeight = MainCanvas.screenHeight;

        g.setClip(0, 0, screenWidth, screenHeight);

        int padding = 10;

        // The box leaves a 10 px margin on three sides and 30 px at the bottom for the soft keys.
        // Its height is split into three rows.
        int paintWidth = screenWidth - padding * 2;

        int footerHeight = 30;

        int paintHeight = screenHeight - padding - footerHeight;

        GameView.drawBox(padding, padding, paintWidth, paintHeight);

        g.setClip(0, 0, screenWidth, screenHeight);

        Image logo = GMIDlet.images[12];

        int logoWidth = logo.getWidth();

        int logoHeight = logo.getHeight();

        int row = GameView.getLineHeight(3);

        int rowHeight = paintHeight / 3;

        int rowY = padding + rowHeight / 3;

        GameView.drawText(1, GameScreen2.textTable[33], padding + paintWidth / 2, padding + rowHeight / 4 + 3, 33);

        for (int i = 0; i < 3; i++)
        {
            String label = GameScreen2.textTable[labelIds[i]];

            // Bars are drawn in whole tiles of the logo width, up to 5 because scores stay under
            // 100; for example, 50 gives 3 tiles and 99 gives 5.
            int barWidth = 6 * scores[i] / 100;

            int y = rowY - 2 + row / 2 + 2;

            GameView.drawBar(padding, y, barWidth * logoWidth, logoHeight, logo);

            g.setClip(0, 0, screenWidth, screenHeight);

            GameView.drawText(3, label, padding, y, 36);

            GameView.drawText(1, scoreTexts[i], padding + paintWidth, y, 10);

            rowY += rowHeight;
        }
    }

    private void drawCursor()
    {
        GMIDlet.graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int targetX = (posX >> 16) - offsetX;
        int y = (posY >> 16) - offsetY;
        // The crash stars are drawn over the piece only while their animation plays.
        sprite.draw(targetX, y);

        if (crashStars.isPlaying())
            crashStars.draw(targetX, y);
    }

    private void drawDebugPath()
    {
        Graphics g = GMIDlet.graphics;

        int screenWidth = MainCanvas.screenWidth;

        g.setClip(0, 0, screenWidth, MainCanvas.screenHeight);

        g.setColor(0xff0000);
        // A 5x5 marker shows the piece position, and a line sampled every 10 px follows the path
        // across the visible width.
        g.fillRect((posX >> 16) - offsetX - 2, (posY >> 16) - offsetY - 2, 5, 5);

        int step = 10;

        // pathY() moves nodeIndex, restore it afterwards
        int savedIndex = nodeIndex;

        int lastX = offsetX + screenWidth;

        int x = offsetX;

        int lastY = pathY(x);

        while (x < lastX)
        {
            int nextX = x + step;

            int y = pathY(nextX);

            g.drawLine(x - offsetX, lastY - offsetY, nextX - offsetX, y - offsetY);

            x = nextX;
            lastY = y;
        }

        nodeIndex = savedIndex;
    }

    private int pathY(int x)
    {
        // The path repeats every period and is raised by params[8] for each full period. For
        // example, with period 1000, x = 2350 reads node x 350 plus an offset of 2 times
        // params[8].
        int offset = params[8] * (x / period);
        x %= period;

        // The search starts from the current nodeIndex, and the y value is interpolated between
        // that segment's end nodes.
        nodeIndex = GameView.findSegment(nodeX, x, nodeIndex);

        return GameView.interpolate(offset + nodeY[nodeIndex + 0], offset + nodeY[nodeIndex + 1], GameView.segmentFraction(nodeX, nodeIndex, x));
    }

    private int trickPoints(int from)
    {
        int score = 0;
        // Each symbol scores 10, and symbol 3 scores 18. From the third trail entry on, three
        // equal symbols in a row lose 15, with symbol 1 counted as 0, so 0, 1, 0 scores 30 - 15 =
        // 15. The total never drops below 0.
        for (int i = from; i < inputLen; i++)
        {
            char val = trail[i];

            switch (val)
            {
                case 0:
                    score += 10;
                    break;
                case 1:
                    score += 10;
                    val = 0;
                    break;
                case 2:
                    score += 10;
                    break;
                case 3:
                    score += 10 + 8;
            }

            // The repeat check looks at the two entries before i even when they lie before from.
            if (i > 1)
            {
                char last = trail[(i - 1)];
                char lastLast = trail[(i - 2)];

                if (last == 1)
                    last = 0;
                if (lastLast == 1)
                    lastLast = 0;

                if ((val == last) && (val == lastLast))
                {
                    score -= 15;
                }
            }
        }

        return Math.max(0, score);
    }

    private int computeScore()
    {
        // A crash scores 15 whatever was entered. With every answer matched, symbols beyond the
        // answers add trick points (one extra symbol 2 gives 40, capped at 99). Otherwise the
        // score is 30.
        boolean solved = GameView.regionEquals(trail, 0, answers, 0, answerCount);

        if (crashed)
        {
            return 15;
        }

        if (solved)
        {
            int score = 30 + trickPoints(answerCount);
            return Math.min(99, score);
        }

        return 30;
    }

    private void setTargetActive(boolean active)
    {
        // Only false does anything: it drops the map cache and releases the map.
        if (!active)
        {
            map.cache = null;
            map.release();
        }
    }

}

/*
 * Runs the in-game overlays shared by every screen built on this class. These are a five-slot pool
 * of rising numbers, a scrolling text ticker, a fading popup, a timed help dialog and a
 * three-slice HUD bar. It also has a loader that fills the parallel per-level tables from a binary
 * stream. Nearly all state is static, so there is one ticker queue, one effect pool and one dialog
 * for all screens. showMenu or showEntryLabel opens the dialog through startHelpDialog.
 * updateTransition is then polled each tick to advance or close it, while onTickEnd draws the
 * popup, the background and the dialog. showEntryLabel reads the hint and tip tables that
 * readLevelData fills.
 */
package app.menu;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends GameClock
{

    /**
     * Runs the superclass setup, then empties the ticker queue and the effect pool and binds
     * sprite 40 as the dialog box. The dialog's vertical centre is taken from viewHeight at this
     * moment, so a later change to viewHeight does not move the box until initDialogLayout runs
     * again.
     */
    public void setupScreen()
    {
        super.setupScreen();
        resetText();
        initDialogLayout(40);
    }

    public GameScreen()
    {
    }

    /**
     * Forwards to onCheatCode, which does nothing here, so a subclass reacts to codes by
     * overriding that hook.
     */
    public void handleCode(int i)
    {
        onCheatCode(i);
    }

    /**
     * -1 sets every bit of menuFlags. onTickEnd clears only bit 0 each tick, so the higher bits
     * stay set until something else changes them.
     */
    public void resetMenuFlags()
    {
        super.resetMenuFlags();
        menuFlags = -1;
    }

    /**
     * Records the tick the menu opened and stores i and j as the play state and round result. A
     * non-null message forces the plain text-box mode (pageStatus 1), hides the dialog sprite and
     * opens the dialog with the message as its wrapped body and no heading. With a null message no
     * dialog starts and transitionState keeps its earlier value.
     */
    public final void showMenu(int i, int j, String s)
    {
        menuStartTick = gameTime;
        playState = i;
        roundResult = j;
        if(s != null)
        {
            pageStatus = 1;
            dialogBox.visible = false;
            startHelpDialog(null, s);
        }
    }

    /**
     * Advances the help dialog one step and reports whether it is closed, meaning transitionState
     * is 0.
     */
    public final boolean isTransitionDone(int i)
    {
        return updateTransition();
    }

    /**
     * Draws the popup first, then the background image, then the dialog box over both. The dialog
     * is drawn for any non-zero transitionState, including the initial -1, because drawHelpBox
     * does its own null and visibility checks.
     */
    public final void onTickEnd()
    {
        if(popupActive)
        {
            int j;
            // The popup lasts while the elapsed ticks are at most popupDuration. For example,
            // started at tick 100 with duration 30, it is drawn through tick 130 and dropped at
            // tick 131 without being drawn.
            if((j = gameTime - popupStartTick) > popupDuration)
            {
                popupActive = false;
            } else
            {
                drawPopup();
            }
        }
        drawBackground();
        // -2 has every bit set except the lowest, so this clears only bit 0 of menuFlags.
        menuFlags &= -2;
        if(transitionState != 0)
        {
            drawHelpBox();
        }
    }

    public void onCheatCode(int i)
    {
    }

    /**
     * Draws stored image 2 anchored at the bottom-left (36 is Graphics.BOTTOM | Graphics.LEFT) at
     * the bottom edge. When key slots 11 and 1 hold the same code, the image is shifted so its
     * right edge meets the screen's right edge.
     */
    public void drawBackground()
    {
        Graphics graphics = GMIDlet.graphics;
        int j = ScreenMetrics.screenWidth;
        int k = ScreenMetrics.screenHeight;
        graphics.setClip(0, 0, j, k);
        int l = 0;
        if(GMIDlet.keyTable[11] == GMIDlet.keyTable[1])
            l = j - GMIDlet.getImageWidth(2);
        GMIDlet.drawStoredImage(2, l, k, 36);
    }

    /**
     * Claims a free slot and starts its animation by setting the timer to 0. The position is
     * truncated to short. When all five slots are busy, the effect is silently dropped.
     */
    public static final void spawnEffect(int i, int j, int k)
    {
        byte slot;
        if((slot = findFreeEffect()) > -1)
        {
            effectX[slot] = (short)i;
            effectY[slot] = (short)j;
            effectSprite[slot] = k;
            effectTimers[slot] = 0;
        }
    }

    /**
     * Scans slots 4 down to 0 for the first timer equal to -1. If every slot is busy the loop
     * exits with i at -1, which becomes the "none free" result. For example, with slots 4 and 3
     * busy and slot 2 free, it returns 2.
     */
    private static byte findFreeEffect()
    {
        byte slot = -1;
        int i = 5;
        do
            if(--i < 0)
                break;
        while(effectTimers[i] != -1);
        slot = (byte)i;
        return slot;
    }

    /**
     * Each active slot ages by one per call. On the updates that bring its timer to 1 through 19
     * it moves up 2 px, a 38 px rise in total. It then holds still until the timer reaches 40 and
     * the slot is freed. In effectMode 1 the slot is instead freed on the update that brings its
     * timer to 10.
     */
    private static void updateEffects()
    {
        int i = 5;
        while(--i >= 0) 
            if(effectTimers[i] >= 0)
            {
                if(++effectTimers[i] < 20)
                    effectY[i] -= 2;
                else
                if(effectTimers[i] >= 40)
                    effectTimers[i] = -1;
                if(effectMode == 1 && effectTimers[i] >= 10)
                    effectTimers[i] = -1;
            }
    }

    /**
     * Ages the effects before drawing, so each call is exactly one animation step. Each live
     * slot's stored value is drawn as a number in font 4 at its current position.
     */
    public static final void drawEffects()
    {
        updateEffects();
        int i = 5;
        do
        {
            if(--i < 0)
                break;
            if(effectTimers[i] >= 0)
                FontUtil.drawNumber(4, effectSprite[i], effectX[i], effectY[i], 17);
        } while(true);
    }

    /**
     * Marks all five slots free. The arrays start at 0, so every slot counts as busy until this
     * has run.
     */
    private static void clearEffects()
    {
        int i = 5;
        do
        {
            if(--i < 0)
                break;
            effectTimers[i] = -1;
        } while(true);
    }

    /**
     * Empties the ticker and parks its scroll position at the right edge so the first queued line
     * slides in from the right. It also sets a 6 px step per draw and a 20 px band, and frees
     * every effect slot.
     */
    public static final void resetText()
    {
        textHead = 0;
        textCount = 0;
        textX = ScreenMetrics.screenWidth;
        textScrollSpeed = 6;
        textLineHeight = 20;
        clearEffects();
    }

    /**
     * Appends to a 16-entry ring buffer, ignoring the line when the ticker is disabled or the
     * buffer is full. Each entry's width is the text width plus four widths of 'A' in font 2,
     * which leaves a gap before the next line.
     */
    public static final void addTextLine(String s)
    {
        if(!textEnabled)
            return;
        if(textCount == 16)
            return;
        if(textCount > 0)
        {
            // stretch the last queued line so the new one starts no earlier than the right edge
            int i = textX;
            int j = textLines.length;
            for(int k = 0; k < textCount; k++)
            {
                int l = (textHead + k) % j;
                i += textWidths[l];
            }

            // Example: screen 240, textX -50, queued widths 100 and 80 put the queue's end at 130.
            // The last line is padded by 110, so the new line starts at 240. If the queue already
            // reaches past the right edge, the pad is 0.
            int i1 = Math.max(0, ScreenMetrics.screenWidth - i);
            int j1 = (textHead + textCount - 1) % 16;
            textWidths[j1] += i1;
        }
        int k = (textHead + textCount) % 16;
        textWidths[k] = FontUtil.getWidth(2, s) + 4 * FontUtil.charWidth(2, 'A');
        textLines[k] = s;
        textCount++;
    }

    /**
     * Works in three passes. First it drops lines that have left the screen, then it finds the
     * last line that is at least partly visible, and then it paints the band and those lines. Only
     * after painting does it move the ticker left by textScrollSpeed, so each call is one scroll
     * step.
     */
    public static final void drawText()
    {
        if(textCount == 0)
            return;
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        int k = ScreenMetrics.screenWidth;
        int l = textX;
        // Centres the font vertically in the band. For example, a 20 px band with a 14 px font
        // draws text 3 px below textY.
        int i1 = textY + (textLineHeight - FontUtil.getHeight(2)) / 2 + 0;
        int j1 = textCount;
        int k1 = textHead;
        int l1 = textLines.length;
        // drop lines that have scrolled off the left edge
        int i2;
        for(i2 = 0; i2 < j1; i2++)
        {
            int j2 = (k1 + i2) % l1;
            int k2 = textWidths[j2];
            // A line stays once its right end is still right of x = 0. Because lines are checked
            // in queue order, every line after it also stays.
            if(l + k2 > 0)
                break;
            l += k2;
            textHead = (textHead + 1) % l1;
            textCount--;
            // textX always holds the left edge of the current head line, so dropping a line moves
            // it by exactly that line's width. When the queue empties, the position resets to the
            // right edge.
            textX = l;
            if(textCount == 0)
            {
                textX = k;
                return;
            }
        }

        // stop at the first line that reaches past the right edge
        int l2 = l;
        for(int k3 = i2; k3 < j1; k3++)
        {
            int i3 = (k1 + k3) % l1;
            if((l2 += textWidths[i3]) >= k)
            {
                // The line that crosses the right edge is included, because it is partly visible.
                // Lines after it are skipped.
                j1 = k3 + 1;
                break;
            }
        }

        graphics.setColor(0xffffff);
        // The band is filled white and edged in red on its top and bottom rows before the text
        // goes on top.
        graphics.fillRect(0, textY, ScreenMetrics.screenWidth, textLineHeight);
        graphics.setColor(0xff0000);
        graphics.drawLine(0, textY, ScreenMetrics.screenWidth, textY);
        graphics.drawLine(0, textY + textLineHeight - 1, ScreenMetrics.screenWidth, textY + textLineHeight - 1);
        for(; i2 < j1; i2++)
        {
            int l3 = (k1 + i2) % l1;
            String s = textLines[l3];
            int j4 = textWidths[l3];
            FontUtil.drawString(2, s, l, i1, 20);
            l += j4;
        }

        textX -= textScrollSpeed;
    }

    /**
     * For any i of 0 or more, the font slot is 3. The text comes from uiStrings at 8 + i. Alpha
     * restarts at 50 and the start tick is recorded for the expiry check in onTickEnd.
     */
    public static final void showPopup(int i, int j)
    {
        popupSlot = Math.min(3 + i, 3);
        popupText = GameMenuScreen.uiStrings[8 + i];
        popupActive = true;
        popupStartTick = gameTime;
        popupDuration = j;
        popupAlpha = 50;
    }

    /**
     * Lowers the popup alpha by 10 on each draw, floored at 1, giving 40, 30, 20, 10, 1, 1 and so
     * on. The font slot's own alpha is swapped in only for this one drawString and then restored,
     * so other text in that font is unaffected. The text is centred horizontally at popupBaseY.
     */
    private void drawPopup()
    {
        Graphics graphics;
        (graphics = GMIDlet.graphics).setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        byte savedAlpha = FontUtil.fontAlpha[popupSlot];
        popupAlpha -= 10;
        if(popupAlpha < 1)
            popupAlpha = 1;
        FontUtil.fontAlpha[popupSlot] = popupAlpha;
        FontUtil.drawString(popupSlot, popupText, ScreenMetrics.screenWidth >> 1, popupBaseY, 17);
        FontUtil.fontAlpha[popupSlot] = savedAlpha;
    }

    /**
     * Paints eight horizontal bands, each a truncated eighth of the screen height, taking colours
     * from the end of bandColors first at the top. The last band is filled to full screen height
     * from its start, so the rows lost to integer division are covered. For example, at height 323
     * the bands are 40 px and the last rect starts at y 280.
     */
    public static final void drawBackgroundBands()
    {
        Graphics graphics = GMIDlet.graphics;
        int j = ScreenMetrics.screenWidth;
        int k = ScreenMetrics.screenHeight;
        graphics.setClip(0, 0, j, k);
        int l = k >> 3;
        int i = 0;
        int i1 = 8;
        do
        {
            if(--i1 < 0)
                break;
            graphics.setColor(bandColors[i1]);
            if(i1 > 0)
                graphics.fillRect(0, i, j, l);
            else
                graphics.fillRect(0, i, j, k);
            i += l;
        } while(true);
    }

    /**
     * Marks the shared sprite at index i visible and enabled and returns that same object, so
     * changes made through the result affect Sprite.sprites[i].
     */
    public static final Sprite activateSprite(int i)
    {
        Sprite sprite;
        (sprite = Sprite.sprites[i]).visible = true;
        sprite.enabled = true;
        return sprite;
    }

    /**
     * Like isTransitionDone, this advances the dialog one step and allows leaving only once it is
     * closed.
     */
    public final boolean canExit(int i)
    {
        return updateTransition();
    }

    public static final void initAssets()
    {
        loadHudImage();
    }

    /**
     * Reads five sections in fixed order: sprite records, shapes, hole levels, tower levels and
     * anchors. Each section starts with a signed short count. Every section allocates fresh
     * parallel arrays indexed by record number. If the stream fails midway, the sections already
     * read are replaced and the later ones keep their previous arrays.
     */
    public static final void readLevelData(DataInputStream in)
        throws Exception
    {
        short spriteNum;
        spriteIds = new int[spriteNum = in.readShort()];
        spriteTypes = new int[spriteNum];
        spriteFlags = new int[spriteNum];
        // Each sprite record is an int id, then an unsigned byte type and an unsigned byte of
        // flags.
        for(int i = 0; i < spriteNum; i++)
        {
            spriteIds[i] = in.readInt();
            spriteTypes[i] = in.readUnsignedByte();
            spriteFlags[i] = in.readUnsignedByte();
        }

        short shapeNum;
        spriteFrames = new short[shapeNum = in.readShort()][];
        boardHoles = new short[shapeNum][];
        for(int i = 0; i < shapeNum; i++)
        {
            // Each shape is two short arrays. The second must hold at least 18 values, nine x,y
            // pairs, or the loops below throw ArrayIndexOutOfBoundsException.
            short frame[] = MathUtil.readShorts(in);
            short bounds[] = MathUtil.readShorts(in);
            // rescale the nine points, then spread them to 150% around the fifth one
            for(int j = 0; j < 9; j++)
            {
                // Integer scaling that truncates: an x of 240 becomes 128 and a y of 320 becomes
                // 127.
                bounds[2 * j + 0] = (short)(bounds[2 * j + 0] * 128 / 240);
                bounds[2 * j + 1] = (short)(bounds[2 * j + 1] * 127 / 320);
            }

            // Index 8 is the x of the fifth pair. Its x,y are copied before the loop, so rewriting
            // that point in the loop leaves it unchanged and does not shift the others.
            int k = 0;
            int i1 = 0 + 8;
            int l = bounds[i1];
            int j1 = bounds[i1 + 1];
            for(int k1 = 0; k1 < 9; k1++)
            {
                int l1 = bounds[2 * k1 + k];
                int i2 = bounds[2 * k1 + (k + 1)];
                // Each point moves to centre + 1.5 × its offset. For example, with centre x 60, a
                // point at 80 becomes 60 + 150 * 20 / 100 = 90.
                int j2 = l + 150 * (l1 - l) / 100;
                int k2 = j1 + 150 * (i2 - j1) / 100;
                bounds[2 * k1 + k] = (short)j2;
                bounds[2 * k1 + (k + 1)] = (short)k2;
            }

            spriteFrames[i] = frame;
            boardHoles[i] = bounds;
        }

        short frameNum;
        frameDurations = new int[frameNum = in.readShort()];
        holeMaxLevel = new byte[frameNum];
        holeExtraDelay = new byte[frameNum];
        holeExtraPenalty = new byte[frameNum];
        holeExtraChance = new byte[frameNum];
        holeExtraCount = new byte[frameNum];
        holeDoubleChance = new byte[frameNum];
        frameAlpha = new byte[frameNum];
        holeCycleTime = new short[frameNum];
        holeSpeedThresholds = new short[frameNum][];
        holeBoard = new byte[frameNum];
        holeTimeLimit = new short[frameNum];
        holeDecoyChance = new byte[frameNum];
        holeFlashChance = new byte[frameNum];
        holeMaxThrows = new byte[frameNum];
        holeTimeBonus = new byte[frameNum];
        holeHint = new byte[frameNum];
        for(int i = 0; i < frameNum; i++)
            readHoleLevel(in, i);

        short layerNum;
        layerId = new int[layerNum = in.readShort()];
        layerShapeA = new short[layerNum][];
        layerShapeB = new short[layerNum][];
        towerAngleBands = new short[layerNum][];
        towerGoal = new short[layerNum];
        towerTimeLimit = new short[layerNum];
        towerSwingSpeed = new int[layerNum];
        towerHookSpeed = new int[layerNum];
        towerFallDrift = new int[layerNum];
        towerFallSpeed = new int[layerNum];
        towerSwayRange = new int[layerNum];
        towerSwaySpeed = new int[layerNum];
        towerTiltChance = new int[layerNum];
        towerHelicopterChance = new int[layerNum];
        towerLookback = new int[layerNum];
        towerHookRangeA = new int[layerNum];
        towerHookRangeB = new int[layerNum];
        towerPlaneSpeed = new int[layerNum];
        towerPlaneChance = new int[layerNum];
        towerBirdChance = new int[layerNum];
        towerSplitChance = new int[layerNum];
        towerMergeChance = new int[layerNum];
        towerDropChance = new int[layerNum];
        towerSwingLimit = new int[layerNum];
        towerTip = new byte[layerNum];
        for(int i = 0; i < layerNum; i++)
            readTowerLevel(in, i);

        short anchorNum;
        anchorKind = new int[anchorNum = in.readShort()];
        anchorMinX = new byte[anchorNum];
        anchorMinY = new byte[anchorNum];
        anchorMaxX = new byte[anchorNum];
        anchorMaxY = new byte[anchorNum];
        anchorDx = new byte[anchorNum];
        anchorDy = new byte[anchorNum];
        anchorRadius = new byte[anchorNum];
        anchorSpeed = new byte[anchorNum];
        anchorAngle = new byte[anchorNum];
        anchorPhase = new byte[anchorNum];
        anchorTag = new byte[anchorNum];
        anchorSide = new byte[anchorNum];
        anchorGroup = new byte[anchorNum];
        anchorCount = new byte[anchorNum];
        anchorKeysA = new byte[anchorNum][];
        anchorKeysB = new byte[anchorNum][];
        anchorKeysC = new byte[anchorNum][];
        anchorKeysD = new byte[anchorNum][];
        anchorKeysE = new byte[anchorNum][];
        anchorKeysF = new byte[anchorNum][];
        anchorKeysG = new byte[anchorNum][];
        anchorLinkCount = new byte[anchorNum];
        anchorLinkIds = new byte[anchorNum][];
        anchorLinkX = new short[anchorNum][];
        anchorLinkY = new short[anchorNum][];
        for(int i = 0; i < anchorNum; i++)
            readAnchor(in, i);

    }

    /**
     * Record layout: unsigned byte duration, two skipped bytes, seven signed bytes, a short, a
     * short array, a byte, an unsigned short, four unsigned bytes and a signed byte. Everything is
     * read into locals before any table entry is written, so a short read leaves row i untouched.
     */
    private static void readHoleLevel(DataInputStream in, int i)
        throws Exception
    {
        int j = in.readUnsignedByte();
        // These two bytes are read only to keep the stream aligned with the record layout.
        in.readByte();
        in.readByte();
        byte mode = in.readByte();
        byte align = in.readByte();
        byte delay = in.readByte();
        byte loop = in.readByte();
        byte flip = in.readByte();
        byte blend = in.readByte();
        byte alpha = in.readByte();
        short x = in.readShort();
        short shape[] = MathUtil.readShorts(in);
        byte layer = in.readByte();
        int k = in.readUnsignedShort();
        int l = in.readUnsignedByte();
        int i1 = in.readUnsignedByte();
        int j1 = in.readUnsignedByte();
        int k1 = in.readUnsignedByte();
        byte event = in.readByte();
        // Scales each threshold by 1.2 in int arithmetic, so 250 becomes 300. Values above 27306
        // exceed the short range and wrap negative on the cast.
        for(int l1 = 0; l1 < shape.length; l1++)
            shape[l1] = (short)(shape[l1] * 1200 / 1000);

        frameDurations[i] = j;
        holeMaxLevel[i] = mode;
        holeExtraDelay[i] = align;
        holeExtraPenalty[i] = delay;
        holeExtraChance[i] = loop;
        holeExtraCount[i] = flip;
        holeDoubleChance[i] = blend;
        frameAlpha[i] = alpha;
        holeCycleTime[i] = x;
        holeSpeedThresholds[i] = shape;
        holeBoard[i] = layer;
        // Unsigned inputs above the signed range wrap on these casts. A time limit over 32767
        // becomes a negative short, and the byte fields become negative above 127.
        holeTimeLimit[i] = (short)k;
        holeDecoyChance[i] = (byte)l;
        holeFlashChance[i] = (byte)i1;
        holeMaxThrows[i] = (byte)j1;
        holeTimeBonus[i] = (byte)k1;
        holeHint[i] = event;
    }

    /**
     * Record layout: unsigned byte id, two short arrays, two unsigned shorts, six unsigned bytes,
     * a third short array, an unsigned byte, two unsigned shorts, nine unsigned bytes and a signed
     * byte. The store order differs from the read order: the 11th and 12th bytes of the run of
     * nine go to sway range and sway speed.
     */
    private static void readTowerLevel(DataInputStream in, int i)
        throws Exception
    {
        int j = in.readUnsignedByte();
        short shapeA[] = MathUtil.readShorts(in);
        short shapeB[] = MathUtil.readShorts(in);
        int k = in.readUnsignedShort();
        int l = in.readUnsignedShort();
        int i1 = in.readUnsignedByte();
        int j1 = in.readUnsignedByte();
        int k1 = in.readUnsignedByte();
        int l1 = in.readUnsignedByte();
        int i2 = in.readUnsignedByte();
        int j2 = in.readUnsignedByte();
        short shapeC[] = MathUtil.readShorts(in);
        int k2 = in.readUnsignedByte();
        int l2 = in.readUnsignedShort();
        int i3 = in.readUnsignedShort();
        int j3 = in.readUnsignedByte();
        int k3 = in.readUnsignedByte();
        int l3 = in.readUnsignedByte();
        int i4 = in.readUnsignedByte();
        int j4 = in.readUnsignedByte();
        int k4 = in.readUnsignedByte();
        int l4 = in.readUnsignedByte();
        int i5 = in.readUnsignedByte();
        int j5 = in.readUnsignedByte();
        byte visible = in.readByte();
        // Truncating percentage scales: swing and hook speeds drop to 90%, and plane speed, fall
        // drift and fall speed to 70%. For example, 200 becomes 180 and 50 becomes 35.
        i1 = i1 * 90 / 100;
        j1 = j1 * 90 / 100;
        j3 = j3 * 70 / 100;
        k1 = k1 * 70 / 100;
        l1 = l1 * 70 / 100;
        layerId[i] = j;
        layerShapeA[i] = shapeA;
        layerShapeB[i] = shapeB;
        towerAngleBands[i] = shapeC;
        towerGoal[i] = (short)k;
        towerTimeLimit[i] = (short)l;
        towerSwingSpeed[i] = i1;
        towerHookSpeed[i] = j1;
        towerFallDrift[i] = k1;
        towerFallSpeed[i] = l1;
        towerSwayRange[i] = l4;
        towerSwaySpeed[i] = i5;
        towerTiltChance[i] = i2;
        towerHelicopterChance[i] = j2;
        towerLookback[i] = k2;
        towerHookRangeA[i] = l2;
        towerHookRangeB[i] = i3;
        towerPlaneSpeed[i] = j3;
        towerPlaneChance[i] = k3;
        towerBirdChance[i] = l3;
        towerSplitChance[i] = i4;
        towerMergeChance[i] = j4;
        towerDropChance[i] = k4;
        towerSwingLimit[i] = j5;
        towerTip[i] = visible;
    }

    /**
     * Layout: an unsigned byte kind and thirteen signed bytes. Then comes a short key count, with
     * each key's seven bytes interleaved across the seven key arrays. Last is a short link count,
     * where each link is a byte id and two shorts. A negative count throws
     * NegativeArraySizeException.
     */
    private static void readAnchor(DataInputStream in, int i)
        throws Exception
    {
        int j = in.readUnsignedByte();
        anchorKind[i] = j;
        anchorMinX[i] = in.readByte();
        anchorMinY[i] = in.readByte();
        anchorMaxX[i] = in.readByte();
        anchorMaxY[i] = in.readByte();
        anchorDx[i] = in.readByte();
        anchorDy[i] = in.readByte();
        anchorRadius[i] = in.readByte();
        anchorSpeed[i] = in.readByte();
        anchorAngle[i] = in.readByte();
        anchorPhase[i] = in.readByte();
        anchorTag[i] = in.readByte();
        anchorSide[i] = in.readByte();
        anchorGroup[i] = in.readByte();
        short keyNum = in.readShort();
        // The count is stored as a byte, so above 127 it differs from the array length. The
        // arrays' own lengths match the stream.
        anchorCount[i] = (byte)keyNum;
        anchorKeysA[i] = new byte[keyNum];
        anchorKeysB[i] = new byte[keyNum];
        anchorKeysC[i] = new byte[keyNum];
        anchorKeysD[i] = new byte[keyNum];
        anchorKeysE[i] = new byte[keyNum];
        anchorKeysF[i] = new byte[keyNum];
        anchorKeysG[i] = new byte[keyNum];
        for(int k = 0; k < keyNum; k++)
        {
            anchorKeysA[i][k] = in.readByte();
            anchorKeysB[i][k] = in.readByte();
            anchorKeysC[i][k] = in.readByte();
            anchorKeysD[i][k] = in.readByte();
            anchorKeysE[i][k] = in.readByte();
            anchorKeysF[i][k] = in.readByte();
            anchorKeysG[i][k] = in.readByte();
        }

        short linkNum = in.readShort();
        anchorLinkCount[i] = (byte)linkNum;
        anchorLinkIds[i] = new byte[linkNum];
        anchorLinkX[i] = new short[linkNum];
        anchorLinkY[i] = new short[linkNum];
        for(int l = 0; l < linkNum; l++)
        {
            anchorLinkIds[i][l] = in.readByte();
            anchorLinkX[i][l] = in.readShort();
            anchorLinkY[i][l] = in.readShort();
        }

    }

    /**
     * Builds the dialog for entry selectedIndex from the hole hints (i = 0) or the tower tips (i =
     * 1). Any other i throws IllegalStateException. It also resets counter and cancels the popup.
     * selectedIndex must be a valid index into the chosen table.
     */
    public static final void showEntryLabel(int i)
    {
        counter = 0;
        popupActive = false;
        String texts[];
        byte indices[];
        switch(i)
        {
        default:
            throw new IllegalStateException();

        case 0:
            texts = GameMenuScreen.hintStrings;
            indices = holeHint;
            break;

        case 1:
            texts = GameMenuScreen.tipStrings;
            indices = towerTip;
            break;
        }
        pageStatus = 1;
        byte textIndex;
        // A table entry of -1 means the entry has no text. The table switches to labelStrings, but
        // textIndex stays -1, so no detail is built and the dialog shows only the heading.
        if((textIndex = indices[selectedIndex]) == -1)
        {
            pageStatus = 1;
            texts = GameMenuScreen.labelStrings;
        }
        // Game mode 4 always shows labelStrings[12] with an empty heading, regardless of the
        // entry.
        if(GameMenuScreen.gameMode == 4)
        {
            texts = GameMenuScreen.labelStrings;
            textIndex = 12;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer(ScreenMetrics.commonStrings[39])).append(' ');
        buffer.append(selectedIndex + 1);
        String s = buffer.toString();
        if(GameMenuScreen.gameMode == 4)
            s = "";
        String detail = null;
        if(textIndex != -1)
        {
            buffer.setLength(0);
            buffer.append(' ');
            buffer.append(texts[textIndex]);
            detail = buffer.toString();
        }
        startHelpDialog(s, detail);
    }

    /**
     * Binds sprite 38 in state 0 and keeps frame 0 as the HUD bar image. images[6] is treated as a
     * strip of 14 equal cells, one per character of "0123456789/%:+". For example, a 140 px strip
     * gives a 10 px digit width.
     */
    private static void loadHudImage()
    {
        hudSprite = activateSprite(38);
        hudSprite.setState(0, 0);
        hudImage = hudSprite.getImage(0);
        hudHeight = hudImage.getHeight();
        Image image;
        digitWidth = (image = GMIDlet.images[6]).getWidth() / "0123456789/%:+".length();
        digitHeight = image.getHeight();
    }

    /**
     * Draws a three-slice bar at y = i across the full width. The left cap is source columns 0 to
     * slice0, and the right cap is slice2 to the image end placed flush right. The middle columns
     * are tiled across the gap. Example: image 60 wide, slices at 10 and 50, screen 240 gives 10
     * px caps and a 40 px middle tiled over 220 px. loadHudImage has to run first.
     */
    public final void drawHudBar(int i)
    {
        final int w = hudImage.getWidth();
        final int h = hudImage.getHeight();
        final int slice0 = hudSprite.getSliceStart();
        final int slice2 = hudSprite.getSliceEnd();
        final Graphics g = GMIDlet.graphics;
        final int screenWidth = ScreenMetrics.screenWidth;
        g.setClip(0, 0, screenWidth, ScreenMetrics.screenHeight);
        final int slice3 = w - slice2;
        // left cap, right cap, then the middle slice tiled across the gap
        ScreenMetrics.drawRegion(g, hudImage, 0, 0, slice0, h, 0, i);
        ScreenMetrics.drawRegion(g, hudImage, slice2, 0, slice3, h, screenWidth - slice3, i);
        final int middleX = 0 + slice0;
        ScreenMetrics.fillTiled(middleX, i, middleX, i, screenWidth - (slice0 + slice3), h, hudImage, slice0, 0, slice2 - slice0, h);
    }

    /**
     * Draws the first i characters of chars from a strip that has one equal-width cell per
     * character of s. It returns the x just past the last glyph. Example: a 140 px strip with 14
     * symbols has 10 px cells, so 3 glyphs centred on 100 start at 85 and return 115. chars must
     * hold at least i entries.
     */
    public static final int drawGlyphs(Image image, String s, char chars[], int i, int j, int k, int l)
    {
        int i1 = s.length();
        int j1 = image.getWidth() / i1;
        int k1 = image.getHeight();
        int l1 = i * j1;
        switch(l)
        {
        // The alignment codes match Graphics.RIGHT (8), which makes j the right edge, and
        // Graphics.HCENTER (1), which makes j the centre. Any other value leaves j as the left
        // edge.
        case 8:
            j -= l1;
            break;

        case 1:
            j -= l1 / 2;
            break;
        }
        Graphics graphics = GMIDlet.graphics;
        for(int i2 = 0; i2 < i; i2++)
        {
            ScreenMetrics.drawRegion(graphics, image, s.indexOf(chars[i2]) * j1, 0, j1, k1, j, k);
            j += j1;
        }

        return j;
    }

    /**
     * Lines shown in the dialog, with the heading first when one is given.
     */
    private static String helpLines[];
    /**
     * Slide coordinate for the sprite path. It moves from transitionStart by 6 px per update
     * toward transitionMin while opening and below transitionRest while closing.
     */
    private static int transitionPos;
    private static int transitionTarget;
    private static int transitionStart;
    private static int transitionRest;
    private static int transitionMin;
    private static int transitionStartMs;
    private static int dialogLeft;
    private static int dialogTop;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogHoldMs;
    /**
     * 1 selects the plain text box with a one-second reveal delay, and 0 selects the sliding
     * sprite path.
     */
    private static byte pageStatus = 1;

    /**
     * The box is 85% of the screen width, centred horizontally. For example, at 240 px it is 204
     * wide with an 18 px margin. dialogTop is the box's vertical centre line, which drawHelpBox
     * centres on.
     */
    public static final void initDialogLayout(int i)
    {
        dialogBox = activateSprite(i);
        dialogWidth = 85 * ScreenMetrics.screenWidth / 100;
        dialogLeft = (ScreenMetrics.screenWidth - dialogWidth) / 2;
        dialogTop = viewHeight / 2;
        pageStatus = 1;
    }

    /**
     * Clears both pending key values, because updateTransition closes the dialog on any pending
     * confirm key. Without a body there is one line, the heading. Otherwise the body is
     * word-wrapped to the dialog width in font 2 after the heading. Hold time is 2 s per line with
     * a 5 s minimum, so 4 lines hold for 8000 ms. Height is lines × font height + 4.
     */
    public static final void startHelpDialog(String s, String s1)
    {
        lastKey = 0;
        ScreenMetrics.keyCode = 0;
        transitionState = 1;
        transitionPos = transitionStart;
        // The millisecond clock is truncated to int. Elapsed times are computed by int
        // subtraction, so they stay correct across the wrap for intervals under 2^31 ms.
        transitionStartMs = (int)System.currentTimeMillis();
        if(s1 == null)
        {
            helpLines = (new String[] {
                s
            });
        } else
        {
            Vector vector = new Vector();
            if(s != null)
                vector.addElement(s);
            helpLines = TextWrapper.wrapWords(vector, s1, dialogWidth, 2);
        }
        dialogHoldMs = Math.max(5000, 2000 * helpLines.length);
        dialogHeight = FontUtil.getHeight(2) * helpLines.length + 4;
    }

    /**
     * Dialog state machine, which returns true once closed (state 0). State 1 opens, 3 waits for
     * the sprite sequence, 5 holds for dialogHoldMs, 4 waits again, and 2 slides out. In plain
     * mode, state 5 goes straight to 0 when the hold expires. The sprite is updated only while the
     * dialog stays open.
     */
    public static final boolean updateTransition()
    {
        if(transitionState == 0)
            return true;
        int keyCode = ScreenMetrics.keyCode;
        int key = lastKey;
        // Key code 53 is Canvas.KEY_NUM5. A current or last key matching it or key slots 12 or 3
        // closes the dialog at once from any state.
        boolean flag = keyCode == GMIDlet.keyTable[12] || keyCode == GMIDlet.keyTable[3] || keyCode == 53;
        boolean flag1 = key == GMIDlet.keyTable[12] || key == GMIDlet.keyTable[3] || key == 53;
        // a confirm key closes the dialog at once
        if(flag || flag1)
        {
            lastKey = 0;
            ScreenMetrics.keyCode = 0;
            transitionState = 0;
            return true;
        }
        switch(transitionState)
        {
        case 4:
            if(dialogBox.sequenceDone)
                transitionState = 2;
            break;

        case 3:
            if(dialogBox.sequenceDone)
            {
                transitionState = 5;
                transitionStartMs = (int)System.currentTimeMillis();
            }
            break;

        case 1:
            // In plain mode the sprite stays hidden for the first second. It then becomes visible
            // and the hold timer restarts from that moment.
            if(pageStatus == 1)
            {
                dialogBox.visible = false;
                int k;
                if((k = (int)System.currentTimeMillis() - transitionStartMs) > 1000)
                {
                    dialogBox.visible = true;
                    transitionState = 5;
                    transitionStartMs = (int)System.currentTimeMillis();
                }
            } else
            {
                // In sprite mode the box slides 6 px per update down to transitionMin, then waits
                // in state 3 for the sprite sequence to finish.
                transitionPos = Math.max(transitionMin, transitionPos - 6);
                if(transitionPos == transitionMin)
                    transitionState = 3;
                break;
            }
            // Plain mode returns here before dialogBox.update, so the sprite does not animate
            // during the reveal delay.
            return false;

        case 5:
            int l;
            if((l = (int)System.currentTimeMillis() - transitionStartMs) > dialogHoldMs)
            {
                transitionState = 4;
                if(pageStatus == 1)
                    transitionState = 0;
            }
            break;

        case 2:
            transitionPos -= 6;
            if(transitionPos < transitionRest)
                transitionState = 0;
            break;
        }
        if(transitionState != 0)
            dialogBox.update();
        if(transitionState == 0)
            return true;
        else
            return false;
    }

    /**
     * Draws only when the dialog sprite exists and is visible. In sprite mode the sprite is
     * painted at the slide position and the text box appears once its sequence index is 3. In
     * plain mode the text box is always drawn. A soft-key image and the commonStrings[40] label
     * follow at the bottom.
     */
    public static final void drawHelpBox()
    {
        if(dialogBox != null && dialogBox.visible)
        {
            if(pageStatus == 0)
                dialogBox.paint(transitionPos, transitionTarget);
            if(dialogBox.seqIndex == 3 || pageStatus == 1)
            {
                int i = dialogLeft;
                int j = dialogTop - dialogHeight / 2;
                int k = dialogWidth;
                int l = dialogHeight;
                Graphics graphics;
                (graphics = GMIDlet.graphics).setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                // Padding is a quarter of the box's smaller side. For example, 204×48 gives 12 px
                // on each side and 16 px extra height, so the rect is 228×64 starting 12 px left
                // and 8 px up. The arc sizes equal the box size, which rounds the ends fully.
                int i1 = Math.min(k, l) / 4;
                int l1 = i1 + 4;
                graphics.setColor(0xffffff);
                graphics.fillRoundRect(i - i1, j - (l1 >> 1), k + 2 * i1, l + l1, k, l);
                graphics.setColor(0);
                graphics.drawRoundRect(i - i1, j - (l1 >> 1), k + 2 * i1, l + l1, k, l);
                int i2 = i + k / 2;
                int j2 = j + 2;
                int k2 = helpLines.length;
                int l2 = FontUtil.getHeight(2);
                for(int i3 = 0; i3 < k2; i3++)
                {
                    FontUtil.drawString(2, helpLines[i3], i2, j2, 17);
                    j2 += l2;
                }

            }
            if(ScreenMetrics.pauseMenu != null)
            {
                int j3 = 0;
                if(GMIDlet.keyTable[11] == GMIDlet.keyTable[1])
                    j3 = ScreenMetrics.screenWidth - GMIDlet.getImageWidth(2);
                GMIDlet.drawStoredImage(2, j3, ScreenMetrics.screenHeight, 36);
            }
            int l3 = ScreenMetrics.screenHeight - -2;
            // The label sits bottom-left when key slots 12 and 0 match, and bottom-right
            // otherwise.
            if(GMIDlet.keyTable[12] == GMIDlet.keyTable[0])
                FontUtil.drawString(0, ScreenMetrics.commonStrings[40], 0, l3, 36);
            else
                FontUtil.drawString(0, ScreenMetrics.commonStrings[40], ScreenMetrics.screenWidth, l3, 40);
        }
    }

    /**
     * A timer of -1 marks a free slot. Values of 0 and up are the age of a live effect in update
     * steps.
     */
    private static byte effectTimers[] = new byte[5];
    private static short effectX[] = new short[5];
    private static short effectY[] = new short[5];
    private static int effectSprite[] = new int[5];
    /**
     * 1 shortens each effect's life to 10 updates instead of 40.
     */
    public static byte effectMode = 0;

    public static int scrollOffset;
    private static int counter;
    public static boolean textEnabled = true;
    private static int textScrollSpeed;
    /**
     * Pixel advance of each queued line, including its trailing gap and any padding added by
     * addTextLine.
     */
    private static int textWidths[] = new int[16];
    private static String textLines[] = new String[16];
    /**
     * Ring index of the oldest queued line. textX is that line's current left edge.
     */
    private static int textHead;
    private static int textCount;
    private static int textX;
    public static int textLineHeight;
    public static int textY;
    public static final char charBuffer[] = new char[32];
    /**
     * Drawn from the last entry to the first, top to bottom.
     */
    private static final int bandColors[] = {
        13033976, 13231096, 13822202, 14478587, 15069692, 15660797, 16251902, 16777215
    };
    public static Sprite hudSprite;
    public static Image hudImage;
    public static int hudHeight;
    public static int digitWidth;
    public static int digitHeight;
    /**
     * -1 before any dialog has opened, 0 when closed, and 1 to 5 for the phases handled in
     * updateTransition.
     */
    public static int transitionState = -1;
    public static Sprite dialogBox;
    public static int viewHeight;
    public static int spriteIds[];
    public static int spriteTypes[];
    public static int spriteFlags[];
    public static short boardHoles[][];
    public static short spriteFrames[][];
    public static int frameDurations[];
    public static byte holeMaxLevel[];
    public static byte holeExtraDelay[];
    public static byte holeExtraPenalty[];
    public static byte holeExtraChance[];
    public static byte holeExtraCount[];
    public static byte holeDoubleChance[];
    public static byte frameAlpha[];
    public static short holeCycleTime[];
    public static short holeSpeedThresholds[][];
    public static byte holeBoard[];
    public static short holeTimeLimit[];
    public static byte holeDecoyChance[];
    public static byte holeFlashChance[];
    public static byte holeMaxThrows[];
    public static byte holeTimeBonus[];
    public static byte holeHint[];
    public static int layerId[];
    public static short layerShapeA[][];
    public static short layerShapeB[][];
    public static short towerGoal[];
    public static short towerTimeLimit[];
    public static int towerSwingSpeed[];
    public static int towerHookSpeed[];
    public static int towerFallDrift[];
    public static int towerFallSpeed[];
    public static int towerSwayRange[];
    public static int towerSwaySpeed[];
    public static int towerTiltChance[];
    public static int towerHelicopterChance[];
    public static short towerAngleBands[][];
    public static int towerLookback[];
    public static int towerHookRangeA[];
    public static int towerHookRangeB[];
    public static int towerPlaneSpeed[];
    public static int towerPlaneChance[];
    public static int towerBirdChance[];
    public static int towerSplitChance[];
    public static int towerMergeChance[];
    public static int towerDropChance[];
    public static int towerSwingLimit[];
    public static byte towerTip[];
    public static int selectedIndex;
    public static int anchorKind[];
    public static byte anchorMinX[];
    public static byte anchorMinY[];
    public static byte anchorMaxX[];
    public static byte anchorMaxY[];
    public static byte anchorDx[];
    public static byte anchorDy[];
    public static byte anchorRadius[];
    public static byte anchorSpeed[];
    public static byte anchorAngle[];
    public static byte anchorPhase[];
    public static byte anchorTag[];
    public static byte anchorSide[];
    public static byte anchorGroup[];
    public static byte anchorCount[];
    public static byte anchorKeysA[][];
    public static byte anchorKeysB[][];
    public static byte anchorKeysC[][];
    public static byte anchorKeysD[][];
    public static byte anchorKeysE[][];
    public static byte anchorKeysF[][];
    public static byte anchorKeysG[][];
    public static byte anchorLinkCount[];
    public static byte anchorLinkIds[][];
    public static short anchorLinkX[][];
    public static short anchorLinkY[][];
    public static int rating;
    public static int score;
    public static int resultCount;
    public static int resultKinds[] = new int[10];
    public static int resultValues[] = new int[10];
    public static String resultTexts[] = new String[10];
    public static int playState;
    public static int menuStartTick;
    public static int roundResult;
    public static int menuFlags;
    public static boolean popupActive;
    public static String popupText;
    public static int popupStartTick;
    public static int popupDuration;
    public static byte popupAlpha;
    /**
     * Y at which the popup text is drawn, centred horizontally.
     */
    public static int popupBaseY = 250;
    /**
     * Font slot used for the popup, whose alpha drawPopup overrides temporarily.
     */
    public static int popupSlot;
}

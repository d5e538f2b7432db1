/*
 * Models an animated sprite whose look comes from variants and whose motion comes from sequences,
 * with static tables shared by all instances. A variant byte array holds a type byte, four bound
 * bytes (left, top, right, bottom), then 4-byte parts: a signed dx, a signed dy and a big-endian
 * index into frameData. Each 5-byte frameData entry is source x, y, width, height and image index.
 * update advances currentSeq and nextSeq each tick, which sets velocity and variant, then moves
 * the sprite. initImageCache and readFrameData come first; load and unload count the images
 * a template uses, and commitLoads frees or loads images to match.
 */
package app.menu;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private static Image[] imageCache;

    /**
     * True for each image index named by some frameData entry; set by readFrameData and never
     * cleared here.
     */
    private static boolean[] imageUsed;
    /**
     * For each image, the number of parts in referenced templates' variants that use it; changed
     * only through adjustFrameRefs.
     */
    private static int[] imageRefs;
    /**
     * One byte per image, filled by GMIDlet.loadImageSet: the low 7 bits are the frame count, and
     * 0x80 doubles that count when the set is freed.
     */
    private static byte[] imageFlags;
    /**
     * Sequences selected by setFrame. The first copyFrom shares these arrays with its source,
     * and their playback state with them.
     */
    public short[][] frames;
    public short[] currentSeq;
    public short[] nextSeq;
    public int variant;
    public int facing;
    /**
     * -1 lets computeFacing derive the facing from velocity; a value from 0 to 3 pins it.
     */
    public int forcedFacing = -1;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int offsetX = 0;
    public int offsetY = 0;
    public int speedLimit = 200;
    public int stepSize = 5;
    /**
     * A positive value ends the sprite after that many updates; -1 or 0 never ends it.
     */
    public int durationLimit = -1;
    public int elapsed = 0;
    public boolean enabled = true;
    public short anchorX;
    public short anchorY;
    public int threshold = 100;
    public boolean visible = false;
    public int spriteIndex;
    public byte[][] variants;
    public int mirrored;
    private boolean flipped = false;
    public int seqIndex = -1;
    public int refCount = 0;
    /**
     * Bitmask of the current variant's parts that paint draws, one bit per part in order; used
     * while maskSlot is negative.
     */
    public int partMask = -1;
    /**
     * Per-variant lists of such bitmasks, present only in extended data; maskSlot picks the
     * entry.
     */
    public int[][] partMasks;
    public int maskSlot = -1;
    public static Sprite[] sprites;
    /**
     * Per-template counter that load and unload keep at 0 or 1.
     */
    private static int[] refCounts;
    public static byte[] frameData;
    public boolean sequenceDone;
    public int ticks = 0;

    public Sprite() {
    }

    public Sprite(Sprite src) {
        copyFrom(src);
    }

    // Sekvence: [0] pozice čtení, [1] odpočet, [2] počet opakování, [3] limit opakování,
    // [4] typ, [5] příznaky, od indexu 9 data kroků
    public final void read(DataInputStream is) throws IOException {
        byte kind = 0;
        // The first two shorts are skipped. Bit 0 of the long flags selects the extended layout,
        // which adds per-variant frame-id lists.
        is.readShort();
        is.readShort();
        long flags;
        boolean hasExtended = ((flags = is.readLong()) & 1) != 0;
        short variantCount = is.readShort();
        variants = new byte[variantCount][];
        for (int v = 0; v < variantCount; v++) {
            short rawLen = is.readShort();
            // Holds the 5 header bytes plus rawLen parts of 4 bytes each; rawLen 3 gives 17 bytes.
            byte[] variantData = new byte[5 + rawLen * 4];
            if (hasExtended) {
                is.readFully(variantData, 0, 5);
                short cnt;
                if ((cnt = is.readShort()) > 0) {
                    // Allocated only when some variant has ids, so partMasks stays null for data
                    // without them.
                    if (partMasks == null) {
                        partMasks = new int[variantCount][];
                    }
                    partMasks[v] = new int[cnt];
                    for (int j = 0; j < cnt; j++) {
                        partMasks[v][j] = is.readInt();
                    }
                }
                if (rawLen > 0) {
                    // The part bytes follow the id list in the stream, so they fill the buffer
                    // from offset 5.
                    is.readFully(variantData, 5, variantData.length - 5);
                }
            } else {
                is.readFully(variantData);
            }
            variants[v] = variantData;
        }
        frames = new short[is.readShort()][];
        for (int i = 0; i < frames.length; i++) {
            short seqLen = is.readShort();
            kind = is.readByte();
            // A kind-4 step is 2 shorts and any other step is 4. For example, kind 0 with 3 steps
            // gives 9 + 12 = 21 shorts.
            short[] seq = new short[9 + (kind == 4 ? 2 : 4) * seqLen];
            seq[4] = kind;
            seq[3] = is.readByte();
            seq[5] = is.readByte();
            // A read position of -1 marks the sequence stopped until setFrame starts it.
            seq[0] = -1;
            seq[1] = -1;
            for (int k = 9; k < seq.length; k++) {
                seq[k] = is.readShort();
            }
            seq[6] = 32767;
            frames[i] = seq;
        }
    }

    public final void deactivate() {
        visible = false;
    }

    /**
     * Inclusive box test, so touching edges count as a hit. Each box is the given offset plus
     * position plus bounds, and the bounds follow the last stored facing.
     */
    public static final boolean collides(Sprite a, int x1, int y1, Sprite b, int x2, int y2) {
        int aMinX = x1 + a.posX + a.getBoundLeft();
        int aMaxX = x1 + a.posX + a.getBoundRight();
        int aMinY = y1 + a.posY + a.getBoundTop();
        int aMaxY = y1 + a.posY + a.getBoundBottom();
        int bMinX = x2 + b.posX + b.getBoundLeft();
        int bMaxX = x2 + b.posX + b.getBoundRight();
        int bMinY = y2 + b.posY + b.getBoundTop();
        int bMaxY = y2 + b.posY + b.getBoundBottom();

        return ((aMaxX >= bMinX) && (aMinX <= bMaxX)
				     && (aMaxY >= bMinY) && (aMinY <= bMaxY));
    }

    public final boolean paint(int viewX, int viewY) {
        // Returns false in every case; a sprite that is inactive or disabled draws nothing.
        if (!visible || !enabled) {
            return false;
        }

        int partMask;
        int baseX = viewX + posX;
        int baseY = viewY + posY;
        int dx = 0, dy = 0;
        int transform = 0;

        // Stores the facing so the bound getters and later ticks see it.
        facing = computeFacing();
        byte[] actPart = variants[variant];
        byte vType = actPart[0];

        // transformace podle směru (1 vpravo, 2 dolů, 3 vlevo) a typu varianty
        switch (facing) {
            case 1:
                if (vType == 4) {
                    transform = 5;
                }
                break;
            case 2:
                if (vType == 3) {
                    transform = 1;
                } else if (vType == 4) {
                    transform = 3;
                }
                break;
            case 3:
                if (vType == 2) {
                    transform = 2;
                } else if (vType == 4) {
                    transform = 6;
                }
                break;
        }

        // When a frame slot is set and this variant has ids, the part mask comes from the id list
        // instead of partMask.
        if ((maskSlot >= 0) && (partMasks[variant] != null)) {
            partMask = partMasks[variant][maskSlot];
        } else {
            partMask = this.partMask;
        }
        int bit;
        int pos;
        // bit moves one place per 4-byte part, starting at offset 5, and a part is drawn only
        // if its bit is set. For example, a mask of 5 (binary 101) draws parts 0 and 2 and skips
        // part 1.
        for (bit = 1, pos = 5; pos < actPart.length; bit <<= 1) {
            if ((partMask & bit) == 0) {
                pos += 4;
                continue;
            }
            dx = actPart[pos++];
            dy = actPart[pos++];
            // A big-endian 16-bit index into frameData, scaled by the 5 bytes of each entry.
            int idx = (short) (((actPart[pos++] & 0xFF) << 8) | (actPart[pos++] & 0xFF));
            int dataPos = idx * 5;
            int fX = unsigned(frameData[dataPos++]);
            int fY = unsigned(frameData[dataPos++]);
            byte fW = frameData[dataPos++];
            byte fH = frameData[dataPos++];
            byte imageIndex = frameData[dataPos];
            byte setFlags = imageFlags[imageIndex];
            // mirrored picks an alternate frame of the image set only while it is below the
            // set's frame count; otherwise the base image is used.
            int imageOffset = mirrored < (setFlags & 127) ? mirrored : 0;
            Image frameImage = imageCache[imageIndex + imageOffset];
            // For mirrored types the part offset is reflected about the origin. Facing left with
            // dx 3 and width 10 gives -13, so the part covers -13 to -3 instead of 3 to 13. Facing
            // down does the same to dy.
            if ((vType == 2) || (vType == 4) || (vType == 8)) {
                switch (facing) {
                    case 2:
                        dy = -dy - fH;
                        break;
                    case 3:
                        dx = -dx - fW;
                        if (flipped) {
                        }
                        break;
                }
            }

            GMIDlet.graphics.drawRegion(frameImage, fX, fY, fW, fH, transform, dx + baseX, dy + baseY, Graphics.TOP | Graphics.LEFT);
        }
        flipped = false;
        return false;
    }

    // směr: 0 nahoru, 1 vpravo, 2 dolů, 3 vlevo; typ varianty: 2 vodorovný, 3 svislý, 4 oba
    public final int computeFacing() {
        // The result is stored in facing only when forcedFacing applies; otherwise paint stores
        // it.
        int direction = facing;
        if (forcedFacing >= 0) {
            return (facing = forcedFacing);
        }
        // Type 2 follows the sign of velX and type 3 the sign of velY. At zero velocity the
        // previous facing is kept if it lies on that axis, else left or up is chosen. Type 4
        // follows the larger component, with ties going vertical, so velX -2 and velY 2 face down.
        // Other types keep the previous facing.
        byte type = variants[variant][0];
        switch (type) {
            case 2:
                if (velX != 0) {
                    if (velX >= 0) {
                        direction = 1;
                    } else {
                        direction = 3;
                    }
                } else if ((direction != 1) && (direction != 3)) {
                    direction = 3;
                }
                break;
            case 3:
                if (velY != 0) {
                    if (velY >= 0) {
                        direction = 2;
                    } else {
                        direction = 0;
                    }
                } else if ((direction != 2) && (direction != 0)) {
                    direction = 0;
                }
                break;
            case 4:
                if (Math.abs(velY) >= Math.abs(velX)) {
                    if (velY != 0) {
                        if (velY >= 0) {
                            direction = 2;
                        } else {
                            direction = 0;
                        }
                    }
                } else if (velX != 0) {
                    if (velX >= 0) {
                        direction = 1;
                    } else {
                        direction = 3;
                    }
                }
                break;
        }

        return direction;
    }

    public final void update() {
        if (!visible) {
            return;
        }
        // Both sequences step before the move, so a velocity set by a step applies in the same
        // tick.
        ticks++;
        advanceSequence(currentSeq);
        advanceSequence(nextSeq);

        posX += velX;
        posY += velY;
        elapsed++;

        // With durationLimit 3, the fourth update still moves the sprite, then disables and
        // deactivates it.
        if ((durationLimit > 0) && (elapsed > durationLimit)) {
            enabled = false;
            deactivate();
        }
    }

    public final void setFrame(int s, boolean next) {
        ticks = 0;
        sequenceDone = false;
        short[] seq = frames[s];
        // Position 9 is the first step. A countdown of 0 makes the next advanceSequence decrement
        // to -1 and load that step at once, and the repeat count restarts.
        seq[0] = 9;
        seq[2] = 0;
        seq[1] = 0;
        // nextSeq runs alongside currentSeq; seqIndex tracks only the current one.
        if (next) {
            nextSeq = seq;
        } else {
            currentSeq = seq;
            seqIndex = s;
        }
    }

    public final void setState(int seqIndex, int frameNo) {
        int pos;
        short[] seq = frames[seqIndex];
        // Only kinds with bit 0x10, or kind 4, carry a variant in each step. For kind 0x10 and
        // frameNo 2 the value comes from seq[9 + 11]; other kinds leave variant unchanged.
        if (((seq[4] & 0x10) > 0) || (seq[4] == 4)) {
            if (seq[4] != 4) {
                pos = 3 + frameNo * 4;
            } else {
                pos = 1 + frameNo * 2;
            }
            variant = seq[9 + pos];
        }
    }

    public final int getStepCount(int s) {
        short[] seq = frames[s];
        if (((seq[4] & 0x10) > 0) || (seq[4] == 4)) {
            // Derives the step count from the array length. Kind 0x10 with 21 shorts gives 1 + (12
            // - 3) / 4 = 3, and kind 4 with 15 shorts gives 1 + (6 - 1) / 2 = 3.
            int rem = seq.length - 9;
            if (seq[4] != 4) {
                rem -= 3;
                return 1 + rem / 4;
            } else {
                rem -= 1;
                return 1 + rem / 2;
            }
        }
        return 0;
    }

    public final void advanceSequence(short[] seq) {
        // A read position of -1 means stopped and 0 means finished; both leave the sprite
        // untouched.
        if ((seq == null) || (seq[0] <= 0)) {
            return;
        }
        int dx = 0,
                dy = 0;
        // Loops while the countdown reaches -1, so zero-duration steps chain within one tick. A
        // step of duration d stays in effect for d + 1 ticks.
        while (--seq[1] == -1) {
            if (seq[0] == seq.length) {
                // A limit of 0 or less repeats forever; otherwise the sequence plays seq[3] times,
                // so a limit of 2 restarts once.
                if ((++seq[2] < seq[3]) || (seq[3] <= 0)) {
                    seq[0] = 9;
                    if ((seq[4] != 2) && (seq[4] != 3)) {
                        seq[1] = 0;
                    }
                    continue;
                } else {
                    // Position 0 marks the sequence finished. The flag bits in seq[5] then apply:
                    // 0x02 disables, 0x04 deactivates and 0x10 stops nextSeq.
                    seq[0] = 0;
                    if ((seq[5] & 0x02) > 0) {
                        enabled = false;
                    }
                    if ((seq[5] & 0x04) > 0) {
                        deactivate();
                    }
                    if ((seq[5] & 0x10) > 0) {
                        stopSequence(nextSeq);
                    }
                    sequenceDone = true;
                    return;
                }
            }

            dx = 0;
            dy = 0;
            // The step is read in order: duration, then dx and dy unless the kind is 4, then the
            // variant slot, which sets the variant when the kind has 0x10 or is 4.
            seq[1] = seq[seq[0]++];
            if (seq[4] != 4) {
                dx = seq[seq[0]++];
                dy = seq[seq[0]++];
            }
            if (((seq[4] & 0x10) > 0) || (seq[4] == 4)) {
                variant = seq[seq[0]];
            }
            seq[0]++;
            // For horizontal variants the step's dx means forward, so it is negated while the
            // sprite faces left.
            if (variants[variant][0] == 2) {
                if (computeFacing() == 3) {
                    dx = -dx;
                }
            }
            // Low nibble 0 sets velocity and 1 adds to it; any other value, including kind 4,
            // leaves velocity unchanged.
            switch (seq[4] & 0x0F) {
                case 0:
                    velX = dx;
                    velY = dy;
                    break;
                case 1:
                    velX += dx;
                    velY += dy;
                    break;
            }
        }
    }

    /**
     * Static, so it can stop any sprite's sequence array; a null argument is ignored.
     */
    public static final void stopSequence(short[] seq) {
        if (seq != null) {
            seq[0] = -1;
        }
    }

    /**
     * Header bytes 1 to 4 hold the left, top, right and bottom bounds. Facing left mirrors the
     * horizontal pair, so left -4 and right 10 become -10 and 4. An out-of-range variant logs a
     * message and yields 0.
     */
    public final int getBoundLeft() {
        if (variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        if (((forcedFacing != -1) ? forcedFacing : facing) == 3) {
            return -variants[variant][3];
        }
        return variants[variant][1];
    }

    public final int getBoundTop() {
        if (variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        return variants[variant][2];
    }

    public final int getBoundRight() {
        if (variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        if (((forcedFacing != -1) ? forcedFacing : facing) == 3) {
            return -variants[variant][1];
        }
        return variants[variant][3];
    }

    public final int getBoundBottom() {
        if (variant >= variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        // One less than header byte 4, so a variant with top 0 and byte 4 of 16 has getHeight 15.
        return variants[variant][4] - 1;
    }

    /**
     * Creates the template table and the per-template counters; both must exist before copyFrom or
     * load.
     */
    public static final void initSprites(int spriteCount) {
        sprites = new Sprite[spriteCount];
        refCounts = new int[spriteCount];
    }

    public final void copyFrom(Sprite src) {
        spriteIndex = src.spriteIndex;
        // The source's index must fall inside sprites, and that template must exist, because its
        // refCount is incremented below.
        if ((spriteIndex < 0) || (spriteIndex >= sprites.length)) {
            throw new IllegalArgumentException("ERROR: sprite index " + spriteIndex + " nenalezen");
        }
        mirrored = src.mirrored;

        // The copy shares the source's variant arrays rather than copying them.
        variants = src.variants;

        enabled = src.enabled;
        posX = src.posX;
        posY = src.posY;
        velX = src.velX;
        velY = src.velY;

        anchorX = src.anchorX;
        anchorY = src.anchorY;
        offsetX = src.offsetX;
        offsetY = src.offsetY;

        speedLimit = src.speedLimit;
        stepSize = src.stepSize;
        threshold = src.threshold;
        durationLimit = src.durationLimit;
        // The template's counter numbers its copies. The first copy shares the sequence arrays,
        // and later copies get their own because playback state lives in those arrays.
        refCount = ++sprites[spriteIndex].refCount;
        if (refCount > 1) {
            frames = new short[src.frames.length][];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new short[src.frames[i].length];
                System.arraycopy(src.frames[i], 0, frames[i], 0, frames[i].length);
            }
        } else {
            frames = src.frames;
        }
    }

    /**
     * For example, -1 gives 255.
     */
    public static final int unsigned(byte b) {
        return (b < 0) ? (b + 256) : b;
    }

    /**
     * Must run before readFrameData, which writes into imageUsed.
     */
    public static final void initImageCache(int count) {
        imageCache = new Image[count];
        imageUsed = new boolean[count];
        imageRefs = new int[count];
        imageFlags = new byte[count];
    }

    public static final void readFrameData(DataInputStream is) throws IOException {
        int pos = 0;
        // The first short is the total entry count. Groups follow, each giving an entry count and
        // one image index for all of its entries.
        frameData = new byte[is.readShort() * 5];

        for (int groups = is.readShort(), groupSize, count; groups > 0; groups--) {
            groupSize = is.readShort();
            byte imgIdx = is.readByte();
            // Each entry copies 4 bytes from the stream and appends the group's image index; a
            // group (3, 7) adds 15 bytes and marks image 7.
            for (count = groupSize; count > 0; count--) {
                is.readFully(frameData, pos, 4);
                pos += 4;
                frameData[pos++] = imgIdx;
                imageUsed[imgIdx] = true;
            }
        }
    }

    public final int getWidth() {
        return getBoundRight() - getBoundLeft();
    }

    public final int getHeight() {
        return getBoundBottom() - getBoundTop();
    }

    public final Image getImage(int f) {
        byte[] part = variants[variant];
        // Returns the image of part f of the current variant. Unlike paint, it adds mirrored
        // without checking the set's frame count.
        f = 5 + f * 4;
        int dataPos = f + 2;
        int idx = (short) (((part[dataPos++] & 0xFF) << 8) | (part[dataPos] & 0xFF));
        int src = idx * 5;
        byte imageIndex = frameData[src + 4];
        return imageCache[imageIndex + mirrored];
    }

    /** The frameData entry of part f of the current variant. */
    private int partEntry(int f) {
        byte[] part = variants[variant];
        int dataPos = 5 + f * 4 + 2;
        return (((part[dataPos] & 0xFF) << 8) | (part[dataPos + 1] & 0xFF)) * 5;
    }

    /** Width of part 0, the inner frame. */
    public final int getInnerWidth() {
        return frameData[partEntry(0) + 2];
    }

    /** Source x of part 1 and part 2: where the middle and the right end of a 3-part panel start. */
    public final int getSliceStart() {
        return unsigned(frameData[partEntry(1)]);
    }

    public final int getSliceEnd() {
        return unsigned(frameData[partEntry(2)]);
    }

    public final int getFrameCount() {
        return frames.length;
    }

    public static final void load(int index) {
        // A template is counted once: a second load does nothing, and unload acts only while
        // a reference is held.
        if (refCounts[index] == 0) {
            refCounts[index]++;
            sprites[index].adjustRefs(1);
        }
    }

    public static final void unload(int index) {
        if (refCounts[index] > 0) {
            refCounts[index]--;
            sprites[index].adjustRefs(-1);
        }
    }

    private void adjustRefs(int change) {
        // Adds change to the image of every part in every variant, so an image used by three parts
        // moves by three.
        for (int v = 0; v < variants.length; v++) {
            adjustFrameRefs(v, change);
        }
    }

    private void adjustFrameRefs(int variant, int change) {
        int idx;
        byte[] actPart;
        actPart = variants[variant];
        for (int i = 5; i < actPart.length;) {
            // Skips dx and dy, then reads the part's frameData index.
            i += 2;
            idx = (short) (((actPart[i++] & 0xFF) << 8) | (actPart[i++] & 0xFF));
            byte imageIndex = frameData[idx * 5 + 4];
            imageRefs[imageIndex] += change;
        }
    }

    // Uvolní obrázky bez odkazů, potom načte chybějící obrázky, na které se odkazuje
    public static final void commitLoads() {
        int length = imageRefs.length;
        // Freeing pass: for an unreferenced cached image, the whole set is cleared. Its size is
        // the flag count masked with 127 and doubled when 0x80 is set, and its flags are then
        // reset.
        for (int i = 0; i < length; i++) {
            if (imageUsed[i] && (imageRefs[i] == 0) && (imageCache[i] != null)) {
                imageCache[i] = null;
                int imageCount = (imageFlags[i] & 127);
                boolean reverse = (imageFlags[i] & 128) != 0;
                if (reverse) {
                    imageCount *= 2;
                }
                imageFlags[i] = 0;
                for (int j = 0; j < imageCount; j++) {
                    imageCache[i + j] = null;
                }
            }
        }
        // Loading pass: resources are opened through the running application's class.
        Class resManager = GMIDlet.instance.getClass();
        for (int i = 0; i < length; i++) {
            if (imageUsed[i] && (imageRefs[i] > 0) && (imageCache[i] == null)) {
                String n = "/s" + i;
                // n always starts with a slash, so the path is "/b" followed by "/s" and the image
                // index.
                DataInputStream is = new DataInputStream(resManager.getResourceAsStream(((n.startsWith("/")) ? "/b" : "/b/") + n));
                try {
                    // Loads every frame of the set from slot i onward. After an IOException the
                    // slot may stay null, and the next refresh tries it again.
                    GMIDlet.loadImageSet(is, imageCache, imageFlags, i, -1);
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

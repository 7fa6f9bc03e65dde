/*
 * Parses and draws composite animations. load reads one record from a resource into frames built
 * from sprite parts with x/y offsets. It also reads animations as sequences of frame indices, each
 * with body and attack boxes, plus overall bounds, then attaches a sprite sheet. Sheets are cached
 * in the static sprites array by sprite id, so frame sets with the same id share one Font2. draw
 * maps an animation step to a frame and draws its parts, mirroring offsets when flip bits are set.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FrameSet {
    /**
     * Sheet cache with 14 slots; a sprite id outside 0 to 13 throws inside load and is caught
     * there, leaving sprite null.
     */
    public static Font2[] sprites = new Font2[14];
    /**
     * Set for each sprite id that load attaches; slot 0 starts true from the static block.
     */
    public static boolean[] loaded = new boolean[14];
    /**
     * Records each frame set index's sprite id, with 23 slots.
     */
    public static int[] spriteIds = new int[23];
    private short frameCount;
    /**
     * Frames are parallel arrays: for frame i, frameParts[i][j] is a sheet frame, and
     * partOffsetX/Y[i][j] is its signed offset.
     */
    private short[] framePartCounts;
    private short[][] frameParts;
    public byte[][] partOffsetX;
    public byte[][] partOffsetY;
    public short animationCount;
    private short[] animationLengths;
    /**
     * For each animation, the frame index used at each step; animationLengths gives the row
     * length.
     */
    private short[][] animationFrames;
    /**
     * Per-animation body and attack boxes as signed bytes, one entry per animation.
     */
    public byte[] bodyX1;
    public byte[] bodyY1;
    public byte[] bodyX2;
    public byte[] bodyY2;
    public byte[] attackX1;
    public byte[] attackY1;
    public byte[] attackX2;
    public byte[] attackY2;
    public short boundsX1;
    public short boundsY1;
    public short boundsX2;
    public short boundsY2;
    public short spriteId;
    public Font2 sprite;

    static {
        loaded[0] = true;
    }

    private FrameSet() {
    }

    /**
     * The number of steps in animation index.
     */
    public final short getAnimationLength(int index) {
        return animationLengths[index];
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY, int frame, int frameIndex, int colorOffsetA,
            int colorOffsetB) {
        // The two top bits carry the horizontal and vertical flip flags
        int flipX = frame & 0x80000000;
        int flipY = frame & 0x40000000;
        // Keeps the low 24 bits, clearing the flip bits and bits 24 to 29. Example: 0x80000003
        // draws animation 3 mirrored horizontally.
        frame &= 0xFFFFFF;

        short partIndex = animationFrames[frame][frameIndex];
        short partCount = framePartCounts[partIndex];

        // Parts draw in stored order, so later parts overlap earlier ones.
        for (int i = 0; i < partCount; ++i) {
            short spriteFrame = frameParts[partIndex][i];
            int x = partOffsetX[partIndex][i];
            // Mirroring negates the offset, so offset 5 with flipX draws at offsetX - 5; the flags
            // also pass to drawFrame so each part image flips too.
            if (flipX != 0) {
                x = -x;
            }

            int y = partOffsetY[partIndex][i];
            if (flipY != 0) {
                y = -y;
            }

            sprite.drawFrame(graphics, offsetX + x, offsetY + y, spriteFrame | flipX | flipY, colorOffsetA, colorOffsetB);
        }
    }

    /**
     * The private constructor leaves this as the only way to build a FrameSet. On any exception
     * the partly filled object is returned, with unread fields null or zero and no error signal.
     */
    public static final FrameSet load(int index) {
        FrameSet frameSet = new FrameSet();

        try {
            InputStream is = GameMIDlet.openResource("/res/a.bin", index);
            // Skip the leading byte
            GameMIDlet.readByte(is);

            // Read as a signed byte, so a negative id fails at the array lookups and falls into
            // the catch.
            frameSet.spriteId = GameMIDlet.readByte(is);
            spriteIds[index] = frameSet.spriteId;
            frameSet.frameCount = GameMIDlet.readShort(is);
            frameSet.framePartCounts = new short[frameSet.frameCount];
            frameSet.frameParts = new short[frameSet.frameCount][];
            frameSet.partOffsetX = new byte[frameSet.frameCount][];
            frameSet.partOffsetY = new byte[frameSet.frameCount][];

            int i;
            int j;
            // Each frame is a short part count followed by that many triples of sheet frame, x
            // offset and y offset.
            for (i = 0; i < frameSet.frameCount; ++i) {
                frameSet.framePartCounts[i] = GameMIDlet.readShort(is);
                frameSet.frameParts[i] = new short[frameSet.framePartCounts[i]];
                frameSet.partOffsetX[i] = new byte[frameSet.framePartCounts[i]];
                frameSet.partOffsetY[i] = new byte[frameSet.framePartCounts[i]];

                for (j = 0; j < frameSet.framePartCounts[i]; ++j) {
                    // Stored as unsigned bytes
                    frameSet.frameParts[i][j] = GameMIDlet.readByte(is);
                    if (frameSet.frameParts[i][j] < 0) {
                        // Example: a stored byte read as -3 becomes 253.
                        frameSet.frameParts[i][j] += 256;
                    }

                    frameSet.partOffsetX[i][j] = GameMIDlet.readByte(is);
                    frameSet.partOffsetY[i][j] = GameMIDlet.readByte(is);
                }
            }

            // Skip four bytes
            is.read();
            is.read();
            is.read();
            is.read();

            frameSet.animationCount = GameMIDlet.readShort(is);
            frameSet.bodyX1 = new byte[frameSet.animationCount];
            frameSet.bodyY1 = new byte[frameSet.animationCount];
            frameSet.bodyX2 = new byte[frameSet.animationCount];
            frameSet.bodyY2 = new byte[frameSet.animationCount];
            frameSet.attackX1 = new byte[frameSet.animationCount];
            frameSet.attackY1 = new byte[frameSet.animationCount];
            frameSet.attackX2 = new byte[frameSet.animationCount];
            frameSet.attackY2 = new byte[frameSet.animationCount];
            frameSet.animationLengths = new short[frameSet.animationCount];
            frameSet.animationFrames = new short[frameSet.animationCount][];

            // Each animation is eight box bytes, a short length, then that many unsigned frame
            // indices.
            for (i = 0; i < frameSet.animationCount; ++i) {
                frameSet.bodyX1[i] = GameMIDlet.readByte(is);
                frameSet.bodyY1[i] = GameMIDlet.readByte(is);
                frameSet.bodyX2[i] = GameMIDlet.readByte(is);
                frameSet.bodyY2[i] = GameMIDlet.readByte(is);
                frameSet.attackX1[i] = GameMIDlet.readByte(is);
                frameSet.attackY1[i] = GameMIDlet.readByte(is);
                frameSet.attackX2[i] = GameMIDlet.readByte(is);
                frameSet.attackY2[i] = GameMIDlet.readByte(is);
                frameSet.animationLengths[i] = GameMIDlet.readShort(is);
                frameSet.animationFrames[i] = new short[frameSet.animationLengths[i]];

                for (j = 0; j < frameSet.animationLengths[i]; ++j) {
                    frameSet.animationFrames[i][j] = GameMIDlet.readByte(is);
                    if (frameSet.animationFrames[i][j] < 0) {
                        frameSet.animationFrames[i][j] += 256;
                    }
                }
            }

            frameSet.boundsX1 = GameMIDlet.readShort(is);
            frameSet.boundsY1 = GameMIDlet.readShort(is);
            frameSet.boundsX2 = GameMIDlet.readShort(is);
            frameSet.boundsY2 = GameMIDlet.readShort(is);
            is.close();
            // The sheet is loaded once per sprite id and reused by later frame sets with the same
            // id.
            if (sprites[frameSet.spriteId] == null) {
                sprites[frameSet.spriteId] = Font2.load(frameSet.spriteId);
            }

            loaded[frameSet.spriteId] = true;
            frameSet.sprite = sprites[frameSet.spriteId];
            return frameSet;
        } catch (Exception e) {
            return frameSet;
        }
    }
}

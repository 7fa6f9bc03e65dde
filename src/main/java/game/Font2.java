package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite sheet of plain coloured rectangles, one entry of /res/f.bin: byte paletteCount, RGB
 * triples, short frameCount, then per frame byte w, byte h, signed ox, signed oy, colour index.
 */
public final class Font2 {
    private int[] palette;
    private byte[] frames;
    private int frameCount;

    private Font2() {
    }

    public static Font2 load(int id) {
        Font2 font = new Font2();
        try {
            InputStream is = GameMIDlet.openResource("/res/f.bin", id);
            int n = GameMIDlet.readByte(is) & 0xFF;
            font.palette = new int[n];
            for (int i = 0; i < n; i++) {
                font.palette[i] = (GameMIDlet.readByte(is) & 0xFF) << 16 | (GameMIDlet.readByte(is) & 0xFF) << 8
                        | GameMIDlet.readByte(is) & 0xFF;
            }
            int count = GameMIDlet.readShort(is);
            font.frames = new byte[count * 5];
            for (int i = 0; i < font.frames.length; i++) {
                font.frames[i] = GameMIDlet.readByte(is);
            }
            font.frameCount = count;
            is.close();
        } catch (Exception e) {
        }
        return font;
    }

    /**
     * Bit 31 of frame mirrors around x, bit 30 flips around y; a is the colour variant (negative
     * means the default), b is unused. The clip is left as it is.
     */
    public void drawFrame(Graphics g, int x, int y, int frame, int a, int b) {
        int i = frame & 0x3FFFFFFF;
        if (i >= frameCount) {
            return;
        }
        i *= 5;
        int w = frames[i] & 0xFF;
        int h = frames[i + 1] & 0xFF;
        x += frame < 0 ? -frames[i + 2] - w : frames[i + 2];
        y += (frame & 0x40000000) != 0 ? -frames[i + 3] - h : frames[i + 3];
        g.setColor(palette[((frames[i + 4] & 0xFF) + Math.max(a, 0)) % palette.length]);
        g.fillRect(x, y, w, h);
    }
}

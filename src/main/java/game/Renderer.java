package game;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The background of a world, one entry of /res/m.bin: shorts width, height, top, bottom (pixels),
 * then the sky, floor and mark colours as RGB triples.
 */
public final class Renderer {
    // setFlags for the next map: a halves its sky colour, b halves its floor colour
    private static byte flagA;
    private static byte flagB;
    public int top;
    public int bottom;
    private int screenWidth;
    private int screenHeight;
    private int width;
    private int height;
    private int scrollX;
    private int scrollY;
    private int[] colors = new int[3];
    private boolean sky;
    private int markHeight = 8;
    private int markStep = 64;

    public Renderer(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        try {
            InputStream is = GameMIDlet.openResource("/res/m.bin", TileMap.currentWorld);
            width = GameMIDlet.readShort(is);
            height = GameMIDlet.readShort(is);
            top = GameMIDlet.readShort(is);
            bottom = GameMIDlet.readShort(is);
            for (int i = 0; i < 3; i++) {
                colors[i] = (GameMIDlet.readByte(is) & 0xFF) << 16 | (GameMIDlet.readByte(is) & 0xFF) << 8
                        | GameMIDlet.readByte(is) & 0xFF;
            }
            is.close();
        } catch (Exception e) {
        }
        if (flagA != 0) {
            colors[0] = colors[0] >> 1 & 0x7F7F7F;
        }
        if (flagB != 0) {
            colors[1] = colors[1] >> 1 & 0x7F7F7F;
        }
    }

    public void init(byte skyWorld, byte backdrop, int layerCount) {
        // skyWorld == 1: the floor band takes the sky colour and has no floor marks
        sky = skyWorld == 1;
        // backdrop marks are 8 px tall plus 8 px per backdrop number (0 to 3)
        markHeight = 8 + 8 * (backdrop & 3);
        // each further layer adds a backdrop mark per 128 px (1 to 4 of them)
        markStep = 128 / (1 + (layerCount & 3));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void reset() {
        scrollX = scrollY = 0;
    }

    public void release() {
        colors = null;
    }

    public static void setFlags(byte a, byte b) {
        flagA = a;
        flagB = b;
    }

    /**
     * Sky above the floor line (8 px over top), the floor band below it, floor marks every 32 px
     * and backdrop marks standing on the floor line, all moving with the scroll position.
     */
    public void render(Graphics g) {
        int floorY = top - 8 - scrollY;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colors[0]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(colors[2]);
        for (int x = -(scrollX % markStep); x < screenWidth; x += markStep) {
            g.fillRect(x + 8, floorY - markHeight, 12, markHeight);
        }
        if (!sky) {
            g.setColor(colors[1]);
            g.fillRect(0, floorY, screenWidth, screenHeight - floorY);
            g.setColor(colors[2]);
            g.drawLine(0, floorY, screenWidth, floorY);
            for (int x = -(scrollX % 32); x < screenWidth; x += 32) {
                g.fillRect(x, floorY, 2, bottom - top + 16);
            }
        }
    }
}

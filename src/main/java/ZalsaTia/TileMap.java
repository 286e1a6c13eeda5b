package ZalsaTia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's map: its tiles, the caption triggers laid over them and the view's scroll.
 */
public class TileMap {
    public static final int TILE_SIZE = 16;
    // Tile ids below this are floor; the rest are walls.
    private static final int FLOOR_TILES = 8;

    public static int width;
    public static int height;
    private static final byte[] tiles = new byte[6000];
    /**
     * One byte a cell: 0 nothing, n above 0 a caption trigger that shows cuiStrings[n].
     */
    public static byte[] layerData = new byte[6000];
    static int scrollX;
    static int scrollY;
    private static int lastCell;

    public TileMap(byte level) {
        width = 0;
        height = 0;
        scrollX = 0;
        scrollY = 0;
        lastCell = -1;
    }

    // The chunk holds the width and height, one byte each, then a tile id a cell, row by row.
    public static void loadMap(byte[] data) {
        width = data[0] & 0xFF;
        height = data[1] & 0xFF;
        System.arraycopy(data, 2, tiles, 0, width * height);
        lastCell = -1;
    }

    public static byte getTile(int x, int y) {
        return tiles[y * width + x];
    }

    public static boolean isWalkable(byte tile) {
        return tile >= 0 && tile < FLOOR_TILES;
    }

    // Whether the world pixel lies on floor inside the map.
    static boolean isFloorAt(int x, int y) {
        if (x < 0 || y < 0) {
            return false;
        }
        int cx = x / TILE_SIZE;
        int cy = y / TILE_SIZE;
        return cx < width && cy < height && isWalkable(getTile(cx, cy));
    }

    // Whether a square of the given size at (x, y) stands wholly on floor.
    static boolean isFloorBox(int x, int y, int size) {
        return isFloorAt(x, y) && isFloorAt(x + size - 1, y) && isFloorAt(x, y + size - 1)
                && isFloorAt(x + size - 1, y + size - 1);
    }

    // Draws each 16-pixel cell of the tileset, left to right and row by row, into tileImgs.
    public static void setTileset(Image tileset) {
        int cols = tileset.getWidth() / TILE_SIZE;
        int rows = tileset.getHeight() / TILE_SIZE;
        for (int id = 0; id < cols * rows && id < GameScreen.tileImgs.length; id++) {
            Graphics g = GameScreen.tileImgs[id].getGraphics();
            g.drawImage(tileset, -(id % cols) * TILE_SIZE, -(id / cols) * TILE_SIZE, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void draw(Graphics g) {
        int viewW = GameScreen.getScreenWidth();
        int viewH = GameScreen.getScreenHeight();
        g.setColor(0);
        g.fillRect(0, 0, viewW, viewH);
        int lastX = Math.min(width - 1, (scrollX + viewW - 1) / TILE_SIZE);
        int lastY = Math.min(height - 1, (scrollY + viewH - 1) / TILE_SIZE);
        for (int y = scrollY / TILE_SIZE; y <= lastY; y++) {
            for (int x = scrollX / TILE_SIZE; x <= lastX; x++) {
                g.drawImage(GameScreen.tileImgs[getTile(x, y) & 0xFF], x * TILE_SIZE - scrollX, y * TILE_SIZE - scrollY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static int getScrollX() {
        return scrollX;
    }

    public static int getScrollY() {
        return scrollY;
    }

    // The cell under the player's centre.
    private static int playerCell() {
        int cx = (PlayerState.posX + PlayerState.SIZE / 2) / TILE_SIZE;
        int cy = (PlayerState.posY + PlayerState.SIZE / 2) / TILE_SIZE;
        return cy * width + cx;
    }

    // On entering a new cell, or when forced, shows that cell's caption once.
    public static void update(boolean force) {
        int cell = playerCell();
        if ((force || cell != lastCell) && cell >= 0 && cell < width * height && layerData[cell] > 0) {
            GameScreen.showCaption(GameScreen.cuiStrings[layerData[cell]], (byte) 0);
            layerData[cell] = 0;
        }
    }

    public static void finishFrame() {
        lastCell = playerCell();
    }
}

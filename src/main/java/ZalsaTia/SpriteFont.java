/*
 * The constructor loads the image from /res/. As a font, setCharMap turns glyph widths into
 * running x offsets, and drawString draws each glyph by clipping to its box and shifting the image
 * left by its offset. As a grid, setGrid divides the image into cells, and draw shows the top-left
 * cell. setCharMap must come before the string methods, and setGrid before draw.
 */
package ZalsaTia;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image drawn in pieces: a font whose glyphs stand in one row, character 32 first, or a grid
 * of cells such as a splash panel.
 */
public class SpriteFont {
    private final Image image;
    private byte[] widths;
    private int[] offsets;
    private int height;
    private int cellWidth;
    private int cellHeight;

    public SpriteFont(String file) throws IOException {
        image = Image.createImage("/res/" + file);
    }

    /**
     * The running sum gives each glyph's x in the image: widths {5, 4, 6} give offsets 0, 5 and 9.
     */
    public void setCharMap(byte[] glyphWidths, int glyphHeight) {
        widths = glyphWidths;
        height = glyphHeight;
        offsets = new int[glyphWidths.length];
        int x = 0;
        for (int i = 0; i < glyphWidths.length; i++) {
            offsets[i] = x;
            x += glyphWidths[i];
        }
    }

    private boolean inMap(int glyph) {
        return glyph >= 0 && glyph < widths.length;
    }

    // glyph is the character less 32; one outside the map is as wide as a space.
    public int charWidth(int glyph) {
        // A character outside the map, such as one below space or beyond the table, advances by
        // the space's width but is not drawn.
        return inMap(glyph) ? widths[glyph] : widths[0];
    }

    public int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i) - 32);
        }
        return width;
    }

    public void drawString(Graphics g, String s, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            int glyph = s.charAt(i) - 32;
            int w = charWidth(glyph);
            if (inMap(glyph)) {
                g.setClip(x, y, w, height);
                // Intersecting with the saved clip keeps glyphs inside the caller's area; the clip
                // is restored after each glyph.
                g.clipRect(clipX, clipY, clipW, clipH);
                g.drawImage(image, x - offsets[glyph], y, Graphics.TOP | Graphics.LEFT);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            x += w;
        }
    }

    public void setGrid(int cols, int rows) {
        cellWidth = image.getWidth() / cols;
        cellHeight = image.getHeight() / rows;
    }

    // Draws cell 0 of the grid.
    public void draw(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the cell never draws outside it; the
        // saved clip is put back afterwards.
        g.clipRect(x, y, cellWidth, cellHeight);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}

/*
 * Static drawing helpers for MIDP Graphics: a fixed-depth stack of clip rectangles, tile drawing
 * from packed atlas rectangles, drawing of multi-part models built from tiles, outlined and
 * beveled rectangles, an easing step and a memory purge. Callers set the screen size and the
 * MIDlet into static fields. Every draw call shares the same static scratch fields, so their
 * values mean something only during the call that set them.
 */
package deit;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DrawUtil {

    public static MIDlet midlet;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    private static Rect screenRect = new Rect(0, 0, 0, 0);
    /**
     * Saved clips, allocated once; more than 28 pushes without matching pops index past the array
     * and throw ArrayIndexOutOfBoundsException.
     */
    private static Rect[] clipStack;
    private static int clipDepth;
    /**
     * Reused by drawTile instead of allocating a rectangle on each call.
     */
    private static Rect drawScratch;
    private static int drawPx;
    private static int drawPy;
    private static ImageItem tile;
    private static int packedEntry;

    static {
        new Random();
        new Rect();
        clipStack = new Rect[28];
        for (int i = 0; i < 28; i++) {
            clipStack[i] = new Rect();
        }
        clipDepth = 0;
        drawScratch = new Rect();
    }

    public static void pushClip(Graphics g, int x, int y, int w, int h) {
        // Saves the caller's clip in the next slot so popClip can restore it, then narrows the
        // requested rectangle to lie inside that saved clip.
        clipStack[clipDepth].set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        // Right and bottom edges come from the unclamped rectangle, so a left or top trim does not
        // shift the right or bottom test. Example: saved clip x 10 width 100, request x 0 width
        // 50: width becomes 40 and x becomes 10, and the right edge 50 stays within 110.
        int rightEdge = x + w;
        int bottomEdge = y + h;
        int stackRight = clipStack[clipDepth].x + clipStack[clipDepth].width;
        int stackBottom = clipStack[clipDepth].y + clipStack[clipDepth].height;

        if (x < clipStack[clipDepth].x) {
            w -= clipStack[clipDepth].x - x;
            x = clipStack[clipDepth].x;
        }
        if (rightEdge > stackRight) {
            w -= rightEdge - stackRight;
        }
        if (y < clipStack[clipDepth].y) {
            h -= clipStack[clipDepth].y - y;
            y = clipStack[clipDepth].y;
        }
        if (bottomEdge > stackBottom) {
            h -= bottomEdge - stackBottom;
        }

        g.setClip(x, y, w, h);
        clipDepth++;
    }

    public static void pushCurrentClip(Graphics g) {
        // Pushes the clip unchanged, so the next popClip restores exactly this rectangle.
        clipStack[clipDepth].set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        clipDepth++;
    }

    public static void popClip(Graphics g) {
        // At depth zero the bottom slot is restored again instead of reading below the stack.
        if (clipDepth > 0) {
            clipDepth--;
        }
        g.setClip(
            clipStack[clipDepth].x,
            clipStack[clipDepth].y,
            clipStack[clipDepth].width,
            clipStack[clipDepth].height
        );
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public static void setScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        // Keeps screenRect in step with the stored size.
        screenRect.set(0, 0, screenWidth, screenHeight);
    }

    public static void drawTile(Graphics g, int id, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // packed entry bytes: source x, source y, width, height
        packedEntry = ResourceLoader.tileRects[id];
        // Width and height are read first because the reject test below needs only them.
        drawScratch.width = (packedEntry >> 8) & 0xFF;
        drawScratch.height = packedEntry & 0xFF;

        if (x + drawScratch.width < clipX || y + drawScratch.height < clipY || x > clipX + clipW || y > clipY + clipH) {
            return;
        }

        // The unsigned shift keeps a source x of 128 or more positive. Example: entry 0x10200818
        // gives source x 16, y 32, width 8, height 24.
        drawScratch.x = packedEntry >>> 24;
        drawScratch.y = (packedEntry >> 16) & 0xFF;
        // The whole atlas image is drawn shifted back by the source position so the wanted region
        // lands on x, y; this must use x and y before they are clamped below.
        drawPx = x - drawScratch.x;
        drawPy = y - drawScratch.y;

        int rightEdge = x + drawScratch.width;
        int bottomEdge = y + drawScratch.height;
        int rightLimit = clipX + clipW;
        int bottomLimit = clipY + clipH;

        // Intersects the tile with the caller's clip, as pushClip does, so the temporary clip
        // never widens the drawing area.
        if (x < clipX) {
            drawScratch.width -= clipX - x;
            x = clipX;
        }
        if (rightEdge > rightLimit) {
            drawScratch.width -= rightEdge - rightLimit;
        }
        if (y < clipY) {
            drawScratch.height -= clipY - y;
            y = clipY;
        }
        if (bottomEdge > bottomLimit) {
            drawScratch.height -= bottomEdge - bottomLimit;
        }

        try {
            g.setClip(x, y, drawScratch.width, drawScratch.height);

            // A missing image, or one whose drawing throws, is skipped without any error.
            if ((tile = (ImageItem) ((ResourceLoader.entries[ResourceLoader.tileEntries[id]]))) != null && tile.image != null) {
                try {
                    g.drawImage(tile.image, drawPx, drawPy, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
        } finally {
            // Restores the caller's clip even if drawing throws.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public static void drawModel(Graphics g, byte index, int ox, int oy) {
        CompoundResource resource;
        // Loads the resource on first use; if it is still not loaded afterwards nothing is drawn.
        if (!(resource = (CompoundResource) ResourceLoader.entries[index]).isLoaded()) {
            resource.load();
        }
        if (!resource.isLoaded()) return;

        int i;
        // Each part row holds a tile id plus x and y offsets from ox, oy. This loop handles three
        // rows per pass: with 7 parts it covers rows 0 to 5 and the tail loop draws row 6. Rows
        // are drawn in order, so later parts paint over earlier ones.
        for (i = 0; i < resource.parts.length - (resource.parts.length % 3); i += 3) {
            drawTile(g, resource.parts[i][0], ox + resource.parts[i][1], oy + resource.parts[i][2]);
            drawTile(g, resource.parts[i + 1][0], ox + resource.parts[i + 1][1], oy + resource.parts[i + 1][2]);
            drawTile(g, resource.parts[i + 2][0], ox + resource.parts[i + 2][1], oy + resource.parts[i + 2][2]);
        }

        for (int count = resource.parts.length; i < count; i++) {
            drawTile(g, resource.parts[i][0], ox + resource.parts[i][1], oy + resource.parts[i][2]);
        }
    }

    public static int getPackedWidth(int id) {
        try {
            // An out-of-range id or missing table gives 0 instead of throwing; getPackedHeight has
            // no such catch.
            return (ResourceLoader.tileRects[id] >> 8) & 0xFF;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getPackedHeight(int id) {
        return ResourceLoader.tileRects[id] & 0xFF;
    }

    public static void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        // Edges run from x to x+w-1, and each line stops one pixel short of the corners, so the
        // corner pixels stay blank. Example w 5: the top line spans x+1 to x+3.
        w--;
        h--;
        g.drawLine(x + 1, y, (x + w) - 1, y);
        g.drawLine(x + 1, y + h, (x + w) - 1, y + h);
        g.drawLine(x, y + 1, x, (y + h) - 1);
        g.drawLine(x + w, y + 1, x + w, (y + h) - 1);
    }

    public static void drawBeveledRect(Graphics g, int x, int y, int w, int h) {
        // Top and bottom rows are inset one pixel at each end while the rows between are filled
        // across the full width, so the four corner pixels are left undrawn.
        g.drawLine(x + 1, y, (x + w) - 2, y);
        g.drawLine(x + 1, (y + h) - 1, (x + w) - 2, (y + h) - 1);
        g.fillRect(x, y + 1, w, h - 2);
    }

    public static int approach(int current, int target, int offset, int step) {
        if (current == target) {
            return current;
        }
        // Moves a third of the remaining distance, truncated toward zero; once that third is zero,
        // which happens when the distance is under 3, it snaps to target. Example from 0 toward
        // 10: 3, 5, 6, 7, 8, then 10.
        int diff = (target - current) / 3;
        return Math.abs(diff) > 0 ? current + diff : target;
    }

    public static void collectGarbage(int factor) {
        // allocate while free memory is low, then request a collection
        try {
            Vector chunks = new Vector();
            // Allocates 10000-int arrays until free memory reaches 819200 bytes or an error is
            // thrown; the arrays are unreachable once the try block ends, before System.gc runs.
            while (Runtime.getRuntime().freeMemory() < 819200L) {
                chunks.addElement(new int[10000]);
            }
        } catch (OutOfMemoryError oomError) {
        } catch (Error error) {
        } catch (Throwable throwable) {
        }
        System.gc();
    }
}

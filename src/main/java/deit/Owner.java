/*
 * Draws a table of text rows, at most three columns per row, the first column left aligned and the
 * others right aligned.
 */
package deit;

import javax.microedition.lcdui.Graphics;

/**
 * A market table of the reader: one row per line, its cells in columns.
 */
public final class Owner extends Widget2 {
  private final String[][] rows;
  private final TextRenderer font = TextRenderer.getDefault();

  public Owner(String[][] rows) {
    this.rows = rows;
    setWidth(DrawUtil.getScreenWidth() - 8);
    // An empty table still keeps one line of height, plus 4 pixels of padding.
    setHeight(Math.max(1, rows.length) * font.getLineHeight() + 4);
  }

  protected final void paintContent(Graphics g) {
    int columnWidth = (getWidth() - 8) / 3;
    g.setColor(0x303030);
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < rows[r].length && c < 3; c++) {
        String cell = rows[r][c] != null ? rows[r][c] : "";
        // Each later column ends at 4 + columnWidth × (c + 1); with a width of 120, columnWidth is
        // 37, so column 1 ends at 78 and column 2 at 115.
        int x = c == 0 ? 4 : 4 + columnWidth * (c + 1) - font.stringWidth(cell);
        font.drawText(g, cell, x, 2 + r * font.getLineHeight());
      }
    }
  }
}

package deit;

/**
 * Resource ids that depend on the screen size; Main switches to the small ones on
 * screens narrower than 240 pixels.
 */
public final class Skin {
  /** The splash image entry. */
  public static int splashImage = Constants.RES_SPLASH, splashImageSmall = Constants.RES_SPLASH_SMALL;
  /** Switched by Main as well; no part of the program reads them. */
  public static int arrow, arrowSmall, badge, badgeSmall, banner, bannerSmall, bar, barSmall, body, bodySmall, border,
      borderSmall, box, boxSmall, bullet, bulletSmall, button, buttonSmall, caption, captionSmall, cell,
      cellSmall, column, columnSmall, corner, cornerSmall, cursor, cursorSmall, divider, dividerSmall, edge,
      edgeSmall, focus, focusSmall, footer, footerSmall, frame, frameSmall, gap, gapSmall, glyph, glyphSmall,
      grid, gridSmall, header, headerSmall, hint, hintSmall, icon, iconSmall, indent, indentSmall, label,
      labelSmall, line, lineSmall, logo, logoSmall, margin, marginSmall, mark, markSmall, menu, menuSmall,
      padding, paddingSmall, pane, paneSmall, panel, panelSmall, row, rowSmall, scroll, scrollSmall, shade,
      shadeSmall, spacing, spacingSmall, strip, stripSmall, tab, tabSmall, thumb, thumbSmall, tile, tileSmall,
      title, titleSmall, track, trackSmall;
}

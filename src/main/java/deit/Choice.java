/*
 * Holds the possible values and shows the selected one. offer handles three events: open builds a
 * ScrollPane just below this widget showing popupList, pick copies the list's selection into the
 * shown text, and cancel closes the popup. A non-null popup means the popup is open, so open is
 * ignored while open and pick and cancel only act while open.
 */
package deit;

import javax.microedition.lcdui.Canvas;

/**
 * Shows one of several values; FIRE opens the list of values below it, where
 * up, down and FIRE pick one, and the right soft key or a tap outside cancels.
 */
public final class Choice extends ScrollingText implements Focusable {
  public static final Event openEvent = new Event();
  private static final Event pickEvent = new Event();
  private static final Event cancelEvent = new Event();

  public final ItemList popupList = new ItemList();
  private String[] values = new String[0];
  private int selectedIndex = 0;
  private ScrollPane popup = null;

  public Choice(String current) {
    super(current);
    popupList.setCyclic(true);
  }

  public final void setValues(String[] values) {
    this.values = values;
    popupList.clear();
    for (int i = 0; i < values.length; i++) {
      // The row equal to the shown text becomes the selection; with no match selectedIndex keeps
      // its previous value.
      if (values[i].equals(toString())) selectedIndex = i;
      popupList.append(new ScrollingText(values[i]).addWidget(new Decoration(3, 1, 3, 1))
          .addFocusCodeTarget(pickEvent, this, Canvas.FIRE));
    }
    popupList.addFocusCodeTarget(cancelEvent, this, -777);
    popupList.addWidget(new Decoration(1, 1, 1, 1).setFillColor(Theme.accentColor).setBorderColor(Theme.darkColor));
    popupList.setAutoSize(true);
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public final boolean offer(Event e) {
    // Opening needs a closed popup and at least one value; the list is reselected so it opens on
    // the current value.
    if (e.matches(openEvent) && popup == null && values.length > 0) {
      popupList.selectAndRefresh(selectedIndex);
      popup = new ScrollPane();
      popup.setCancelEvent(cancelEvent);
      popup.focusTarget = this;
      // The viewport excludes the soft-key bar, and the popup starts at this widget's left edge
      // just under it: a widget at y 40 and 20 high opens it at y 60.
      popup.setViewportHeight(DrawUtil.getScreenHeight() - Input.getInstance().getHeight());
      Widget2 root = getPrimary();
      popup.start(root.positionX, root.positionY + root.getHeight(), popupList);
      return true;
    }
    if (e.matches(pickEvent) && popup != null) {
      // The pick reads the list's selection rather than the event, so it takes whichever row the
      // list has selected.
      selectedIndex = popupList.getSelectedIndex();
      setText(values[selectedIndex]);
      close();
      return true;
    }
    if (e.matches(cancelEvent) && popup != null) {
      close();
      return true;
    }
    return false;
  }

  /**
   * Clears popup so the next open event is accepted again.
   */
  private void close() {
    popup.stop();
    popup = null;
    Game.getInstance().skipFrame();
  }
}

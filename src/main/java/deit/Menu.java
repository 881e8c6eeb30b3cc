package deit;

import javax.microedition.lcdui.Canvas;

/**
 * A menu that lists text options and waits for the user to pick one.
 */
public final class Menu extends ItemList {
  /** The event fired when an option is selected. */
  private static Event selectToken = new Event();
  /** The event fired when the menu is cancelled. */
  private static Event cancelToken = new Event();
  /** An optional highlight for the option list. */
  private Widget2 optionHighlight = null;
  /** The screen that owns this menu. */
  private final BaseScreen screen;
  
  static {
    // created but not kept
    new Alignment(48);
  }
  
  /** Creates an empty menu list. */
  public Menu(BaseScreen screen) {
    // Spacers sit on both sides of the scroll indicator.
    super(0);
    // created but not kept
    new Event();
    new Event();
    this.screen = screen;
    
    // spacers around the content area
    layout().addSpacer(2, -1, 0);
    addScrollIndicator();
    layout().addSpacer(2, -1, 0);
    
    setAlignment(48);
    setWrapX(true);
    clearHighlight();
    setHandlesNext(false);
  }
  
  /** The highlight of a menu is the one of its option list. */
  public final ItemList setHighlight(Widget2 highlight) {
    optionHighlight = highlight;
    return this;
  }
  
  /**
   * Presents a menu to the user and waits for selection or cancellation.
   * 
   * @param icon Unused.
   * @param options List of labels to be displayed in the menu.
   * @param selectButton Optional widget that receives the select keys.
   * @param cancelButton Optional widget that receives the cancel key.
   * @param initialSelection Index of default item; -1 keeps the current selection.
   * @return Selected index, or -1 if the menu was cancelled.
   */
  public final int showMenu(
      FrameImage icon, String[] options, 
      Widget2 selectButton, Widget2 cancelButton, 
      int initialSelection) {
    // Busy while the list is built; cleared just before blocking.
    screen.setBusy(true);
    
    // build the option list
    ItemList list = new ItemList();
    for (int i=0; i<options.length; i++) {
      ScrollingText text = new ScrollingText(options[i]);
      text.layout().addSpacer(2,-1,0);
      // Each option fires the select event on the FIRE key.
      text.addCodeTarget(selectToken, Canvas.FIRE);
      text.setAlignment(16);
      list.append(text);
    }
    if (optionHighlight != null) { list.setHighlight(optionHighlight); }
    list.setCyclic(true);
    list.setAlignment(16);
    list.setVisible(true);
    // -1 keeps whatever the new list selects by default.
    if (initialSelection != -1) {
      list.selectAndRefresh(initialSelection);
    }
    
    // replace contents with list of options
    clear();
    append(list);
    
    if (selectButton != null) {
      // The select button reacts to either of two key codes; the cancel button reacts to one.
      Input.getInstance().setLeftButton(selectButton.addKeysTarget(selectToken, new int[]{-666, Canvas.FIRE}));
    }
    // The middle button is always cleared while the menu is shown.
    Input.getInstance().setMiddleButton(null);
    if (cancelButton != null) {
      Input.getInstance().setRightButton(cancelButton.addCodeTarget(cancelToken, -777));
    }
    
    // show and wait for result
    screen.setBusy(false);
    // Blocks the calling thread. An interrupt returns Event.getNone(), which is neither token, so
    // that case also yields the selected index.
    Event e = EventWaiter.getInstance().waitFor(new Event[] {selectToken, cancelToken});
    // Compared by identity with the shared static token.
    if (e == cancelToken) { return -1; }
    return list.getSelectedIndex();
  }
}

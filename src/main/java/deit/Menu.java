package deit;

/**
 * A menu that lists text options and waits for the user to pick one.
 */
public final class Menu extends ItemList {
  /** The event fired when an option is selected. */
  private static Event focusToken = new Event();
  /** The event fired when the menu is cancelled. */
  private static Event cancelToken = new Event();
  /** An optional scroll bar widget applied to the option list. */
  private Widget2 commandHandler = null;
  /** The screen that owns this menu. */
  private final BaseScreen menuModel;
  
  static {
    // created but not kept
    new Alignment(48);
  }
  
  /** Creates an empty menu list. */
  public Menu(BaseScreen menuModel) {
    super(0);
    // created but not kept
    new Event();
    new Event();
    this.menuModel = menuModel;
    
    // spacers around the content area
    layout().addSpacer(2, -1, 0);
    scrollNext();
    layout().addSpacer(2, -1, 0);
    
    setAlignment(48);
    setWrapX(true);
    clearScrollBar();
    setHandlesNext(false);
  }
  
  /** Sets the scroll bar widget used for the option list. */
  public final void setHandler(Widget2 handler) {
    commandHandler = handler;
  }

  /** The highlight of a menu is the one of its option list. */
  public final ItemList setHighlight(Widget2 highlight) {
    setHandler(highlight);
    return this;
  }
  
  /**
   * Presents a menu to the user and waits for selection or cancellation.
   * 
   * @param icon Unused.
   * @param options List of labels to be displayed in the menu.
   * @param callbackA Optional widget that receives the select keys.
   * @param callbackB Optional widget that receives the cancel key.
   * @param initialSelection Index of default item; -1 keeps the current selection.
   * @return Selected index, or -1 if the menu was cancelled.
   */
  public final int showMenu(
      FrameImage icon, String[] options, 
      Widget2 callbackA, Widget2 callbackB, 
      int initialSelection) {
    menuModel.setSelected(true);
    
    // build the option list
    ItemList list = new ItemList();
    for (int i=0; i<options.length; i++) {
      ScrollingText text = new ScrollingText(options[i]);
      text.layout().addSpacer(2,-1,0);
      text.addCodeTarget(focusToken, 8);
      text.setAlignment(16);
      list.append(text);
    }
    if (commandHandler != null) { list.setScrollBar(commandHandler); }
    list.setCyclic(true);
    list.setAlignment(16);
    list.setVisible(true);
    if (initialSelection != -1) {
      list.selectAndRefresh(initialSelection);
    }
    
    // replace contents with list of options
    clear();
    append(list);
    
    if (callbackA != null) {
      Input.getInstance().pushHandler(callbackA.addKeysTarget(focusToken, new int[]{-666, 8}));
    }
    Input.getInstance().setHandler(null);
    if (callbackB != null) {
      Input.getInstance().addHandler(callbackB.addCodeTarget(cancelToken, -777));
    }
    
    // show and wait for result
    menuModel.setSelected(false);
    Event e = EventWaiter.getInstance().waitFor(new Event[] {focusToken, cancelToken});
    if (e == cancelToken) { return -1; }
    return list.getSelectedIndex();
  }
}

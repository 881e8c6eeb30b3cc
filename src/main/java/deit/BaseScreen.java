/*
 * Base for full-screen views built from an optional top bar, content widget and bottom bar.
 * Setting a part stores its primary widget and reruns layout. Layout widens each part to the
 * screen and gives content the height left between the bars. The bars get this screen as listener,
 * so their actions rerun layout too. Each tick execute updates the parts and paint draws them,
 * both synchronized on the screen. Input arrives once show makes this the InputEvent target, and
 * is passed to the bottom bar, the top bar and then the content, stopping if a handler changes the
 * input owner.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements InputListener, Action, ActionHandler, Drawable2 {
  public Widget2 topBar = null;
  public Widget2 content = null;
  public Widget2 bottomBar = null;
  /**
   * -1 means paint draws no background; any other value fills the whole screen with that RGB
   * colour.
   */
  public int backColor = -1;
  /**
   * Gates content input: while false, pointer and key events stop before reaching content; setBusy
   * clears it while busy.
   */
  public boolean active = true;
  public boolean interactive = true;
  public boolean topInteractive = false;
  public boolean busy = false;
  public AnimatedSprite spinner = null;

  public abstract byte[] getResourceIds();

  public void show() {
    // Events reach this screen's handlers only after it is set as the InputEvent target.
    InputEvent.getInstance().setInputTarget(asInputTarget());
  }

  public Drawable2 asDrawable() { return this; }

  public Action asListener() { return this; }

  public int getBackColor() { return backColor; }

  public void setBackColor(int backColor) { this.backColor = backColor; }

  public boolean isActive() { return active; }

  public void setActive(boolean active) { this.active = active; }

  public boolean isInteractive() { return interactive; }

  public boolean isTopInteractive() { return false; }

  public AnimatedSprite getSpinner() { return spinner; }

  public void setSpinner(AnimatedSprite sprite) { spinner = sprite; }

  public void setBusy(boolean busy) {
    // Returning on an unchanged state keeps the spinner from being added to or removed from
    // ScreenManager twice.
    if (this.busy == busy) return;

    this.busy = busy;

    if (busy) {
      setActive(false);

      if (getSpinner() != null) {
        // Half the screen size centres the spinner: a 240x320 screen places it at (120, 160).
        getSpinner().setPosition(DrawUtil.getScreenWidth() >> 1, DrawUtil.getScreenHeight() >> 1);

        // Added both as a layer to be drawn and as an action listener; the else branch removes
        // both.
        ScreenManager.getInstance().addLayer(getSpinner());
        ScreenManager.getInstance().addActionListener(getSpinner());
      }
    } else {
      setActive(true);

      if (getSpinner() != null) {
        ScreenManager.getInstance().removeLayer(getSpinner());
        ScreenManager.getInstance().removeActionListener(getSpinner());
      }
    }
  }

  public synchronized void paint(Graphics g) {
    if (getBackColor() != -1) {
      g.setColor(backColor);
      g.fillRect(0, 0, DrawUtil.getScreenWidth(), DrawUtil.getScreenHeight());
    }

    // Content is drawn first so the bars painted next overlap it; its y starts below the top bar's
    // height.
    if (content != null) content.paintAt(g, 0, topBar == null ? 0 : topBar.getHeight());
    if (topBar != null) topBar.paintAt(g, 0, 0);
    // The bottom bar is pinned to the screen bottom: screen height 320 and bar height 40 give y =
    // 280.
    if (bottomBar != null) bottomBar.paintAt(g, 0, DrawUtil.getScreenHeight() - bottomBar.getHeight());

    if (Game.getInstance().isDebugEnabled()) {
      g.setColor(0x000000);
      TextRenderer.getDefault().drawText(g, "" + Game.getInstance().getDebugInfo(), 2, 2);
    }
  }

  public synchronized void execute() {
    if (topBar != null) topBar.update();
    if (content != null) content.update();
    if (bottomBar != null) bottomBar.update();
  }

  public void onAction(Widget2 source) {
    // Bars get this screen as listener in setTopBar and setBottomBar, so a bar action reflows the
    // content against the current bar heights.
    layout();
  }

  public void layout() {
    if (content == null) return;

    int contentHeight = 0;

    if (topBar != null) {
      topBar.setWidth(DrawUtil.getScreenWidth());
      contentHeight += topBar.getHeight();
    }

    if (bottomBar != null) {
      bottomBar.setWidth(DrawUtil.getScreenWidth());
      contentHeight += bottomBar.getHeight();
    }

    content.setWidth(DrawUtil.getScreenWidth());
    // Content takes the height the bars leave: a 320-high screen with a 30-high top bar and a
    // 40-high bottom bar gives content 250.
    content.setHeight(DrawUtil.getScreenHeight() - contentHeight);
  }

  public void setTopBar(Widget2 topBar) {
    // The primary widget is stored rather than the one passed, and paint, layout and input all use
    // the stored one.
    if (topBar != null) this.topBar = topBar.getPrimary(); else this.topBar = null;

    if (topBar != null) topBar.setWidth(DrawUtil.getScreenWidth());

    layout();

    if (this.topBar != null) this.topBar.setListener(this);
  }

  public void setContent(Widget2 content) {
    Widget2 newContent = content != null ? content.getPrimary() : null;

    if (this.content != newContent) {
      this.content = newContent;
    }

    // Layout runs even when the content is unchanged, so calling setContent again re-fits it to
    // the current bars.
    layout();
  }

  public Widget2 getContent() { return this.content; }

  public void setBottomBar(Widget2 bottomBar) {
    if (bottomBar != null) this.bottomBar = bottomBar.getPrimary(); else this.bottomBar = null;

    if (bottomBar != null) bottomBar.setWidth(DrawUtil.getScreenWidth());

    layout();

    if (this.bottomBar != null) this.bottomBar.setListener(this);
  }

  public InputListener asInputTarget() {
    return this;
  }

  public void pointerPressed(InputEvent sender, int x, int y) {
    InputListener target;

    // Snapshot of the input owner; if a handler below passes input to another listener, the
    // remaining parts are skipped.
    target = sender.getOwner();

    if (isInteractive() && bottomBar != null && bottomBar.getInputListener() != null && bottomBar.contains(x, y)) {
      bottomBar.getInputListener().pointerPressed(sender, x, y);
    }

    if (target != sender.getOwner()) return;

    // isTopInteractive returns false in this class, so this branch runs only where a subclass
    // overrides it.
    if (isTopInteractive() && topBar != null && topBar.getInputListener() != null && topBar.contains(x, y)) {
      topBar.getInputListener().pointerPressed(sender, x, y);
    }

    if (target != sender.getOwner()) return;

    // Each part is hit-tested on its own, so a press can reach more than one part where their
    // bounds overlap.
    if (isActive() && content != null && content.getInputListener() != null && content.contains(x, y)) {
      content.getInputListener().pointerPressed(sender, x, y);
    }
  }

  public void pointerReleased(InputEvent sender, int x, int y) {

  }

  public void pointerDragged(InputEvent sender, int x, int y) {

  }

  public void keyPressed(InputEvent sender, int key) {
    InputListener target;

    target = sender.getOwner();

    // Unlike pointer presses, keys are not hit-tested and go to every enabled part in the same
    // order.
    if (isInteractive() && bottomBar != null && bottomBar.getInputListener() != null) {
      bottomBar.getInputListener().keyPressed(sender, key);
    }

    if (target != sender.getOwner()) return;

    if (isTopInteractive() && topBar != null && topBar.getInputListener() != null) {
      topBar.getInputListener().keyPressed(sender, key);
    }

    if (target != sender.getOwner()) return;

    if (isActive() && content != null && content.getInputListener() != null) {
      content.getInputListener().keyPressed(sender, key);
    }
  }

  /**
   * Key releases and repeats, like pointer releases and drags, are ignored; only presses are
   * dispatched.
   */
  public void keyReleased(InputEvent sender, int key) {

  }

  public void keyRepeated(InputEvent sender, int key) {

  }
}

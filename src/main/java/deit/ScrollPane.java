/*
 * Overlay that draws one widget at a fixed screen position, updates it each tick and forwards
 * input to it. start registers it with the layer, action and input managers, and stop removes
 * those registrations and drops the widget. Tall content is shifted up so its bottom stays within
 * the viewport height. A pointer press outside the content sends the optional cancel event.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class ScrollPane implements InputListener, Action, Drawable2 {
   private Widget2 content;
   private int originX;
   private int originY;
   /**
    * Defaults to the screen height less 30 pixels; content reaching below this from its origin is
    * shifted up.
    */
   private int viewportHeight = DrawUtil.getScreenHeight() - 30;
   /**
    * Sent on a pointer press outside the content; nothing is sent while it is null.
    */
   Event cancelEvent = null;
   /**
    * When set, this receives the cancel event directly instead of the event bus.
    */
   Focusable focusTarget = null;

   public final int getViewportHeight() {
      return this.viewportHeight;
   }

   public final void setViewportHeight(int height) {
      this.viewportHeight = height;
   }

   public final void setCancelEvent(Event event) {
      this.cancelEvent = event;
   }

   /**
    * Keeps the widget's primary and registers with all three managers; stop undoes each
    * registration.
    */
   public final void start(int x, int y, Widget2 widget) {
      this.originX = x;
      this.originY = y;
      this.content = widget.getPrimary();
      ScreenManager.getInstance().addLayer(this);
      ScreenManager.getInstance().addActionListener(this);
      InputEvent.getInstance().addListener(this);
   }

   /**
    * Unregisters first, then clears the content under the same lock that paint and execute hold,
    * so the content cannot vanish in the middle of either call.
    */
   public final void stop() {
      ScreenManager.getInstance().removeLayer(this);
      ScreenManager.getInstance().removeActionListener(this);
      InputEvent.getInstance().removeListener(this);
      synchronized(this) {
         this.content = null;
      }
   }

   public final synchronized void paint(Graphics g) {
      if(this.content != null) {
         DrawUtil.pushCurrentClip(g);
         // The current translation is undone so the content is drawn in absolute screen
         // coordinates with a full-screen clip; the finally block restores both.
         int translateX = g.getTranslateX();
         int translateY = g.getTranslateY();
         g.translate(-translateX, -translateY);
         try {
            g.setClip(0, 0, DrawUtil.getScreenWidth(), DrawUtil.getScreenHeight());
            Widget2 widget = this.content.getPrimary();
            // E.g. originY 100, content height 250 and viewport 290 give a bottom of 350, so the
            // content is drawn 60 pixels higher, at y 40; content that fits is not moved.
            int bottom = this.originY + this.content.getPrimary().getHeight();
            // shift the content up so that its bottom stays inside the viewport
            widget.paintAt(g, this.originX, this.originY - Math.max(0, bottom - this.viewportHeight));
         } finally {
            g.translate(translateX, translateY);
            DrawUtil.popClip(g);
         }
      }

   }

   public final synchronized void execute() {
      if(this.content != null) {
         this.content.getPrimary().update();
      }

   }

   /**
    * Key events go to the content whenever it has a listener, with no position check.
    */
   public final void keyPressed(InputEvent event, int keyCode) {
      if(this.content != null && this.content.getInputListener() != null) {
         this.content.getInputListener().keyPressed(event, keyCode);
      }

   }

   public final void keyReleased(InputEvent event, int keyCode) {
      if(this.content != null && this.content.getInputListener() != null) {
         this.content.getInputListener().keyReleased(event, keyCode);
      }

   }

   public final void keyRepeated(InputEvent event, int keyCode) {
      if(this.content != null && this.content.getInputListener() != null) {
         this.content.getInputListener().keyRepeated(event, keyCode);
      }

   }

   /**
    * Presses inside the content are forwarded; any other press, including one while the content
    * has no listener, sends the cancel event if one is set.
    */
   public final void pointerPressed(InputEvent event, int x, int y) {
      if(this.content != null && this.content.getInputListener() != null && this.content.contains(x, y)) {
         this.content.getInputListener().pointerPressed(event, x, y);
      } else if(this.cancelEvent != null) {
         if(this.focusTarget != null) {
            this.focusTarget.offer(this.cancelEvent);
         } else {
            EventBus.getInstance().post(this.cancelEvent);
         }
      }

   }

   /**
    * Releases and drags outside the content are dropped.
    */
   public final void pointerReleased(InputEvent event, int x, int y) {
      if(this.content != null && this.content.getInputListener() != null && this.content.contains(x, y)) {
         this.content.getInputListener().pointerReleased(event, x, y);
      }

   }

   public final void pointerDragged(InputEvent event, int x, int y) {
      if(this.content != null && this.content.getInputListener() != null && this.content.contains(x, y)) {
         this.content.getInputListener().pointerDragged(event, x, y);
      }

   }
}

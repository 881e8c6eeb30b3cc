/*
 * Callback contract for key and pointer events: each method gets the event plus a key code or
 * pointer coordinates.
 */
package deit;

public interface InputListener
{
  public void keyPressed     (InputEvent event, int keyCode);
  public void keyReleased    (InputEvent event, int keyCode);
  public void keyRepeated    (InputEvent event, int keyCode);

  public void pointerPressed  (InputEvent event, int x, int y);
  public void pointerReleased (InputEvent event, int x, int y);
  public void pointerDragged  (InputEvent event, int x, int y);
};

/*
 * Stand-in for JSR-135's VideoControl, which no jar served by Maven Central holds.
 * Only the members deit.VideoPlayer calls; compiled against, left out of the MIDlet jar.
 * On a phone the platform supplies the real interface.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Unlike JSR-135's: no getSnapshot, getDisplayX/Y, constants.
 */
public interface VideoControl extends Control {
  Object initDisplayMode(int mode, Object arg);
  void setDisplayLocation(int x, int y);
  void setDisplaySize(int width, int height) throws MediaException;
  void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;
  void setVisible(boolean visible);
  int getSourceWidth();
  int getSourceHeight();
  int getDisplayWidth();
  int getDisplayHeight();
}

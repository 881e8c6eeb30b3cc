/*
 * Switches the main screen and brings loaded resources in line with it. runLoad moves resource
 * reference counts from the old screen's ids to the new screen's, unloads every entry whose count
 * is zero and loads each referenced entry not yet loaded. It then shows the screen and routes
 * drawing and actions to it. An optional Lifecycle acts as the action handler during loading.
 */
package deit;

public final class ScreenLoader {
   private static ScreenLoader instance = null;
   private Lifecycle lifecycle = null;

   public static ScreenLoader getInstance() {
      if(instance == null) {
         instance = new ScreenLoader();
      }

      return instance;
   }

   private ScreenLoader() {
   }

   public final void runLoad(BaseScreen screen, Lifecycle lifecycle) {
      this.lifecycle = lifecycle;
      byte[] oldBytes;
      // The old screen's resource ids are read before it is detached, so their counts can be
      // released.
      if(ScreenManager.getInstance().getMainScreen() == null) {
         oldBytes = null;
      } else {
         oldBytes = ScreenManager.getInstance().getMainScreen().getResourceIds();
         ScreenManager.getInstance().setMainScreen(null);
      }

      byte[] newBytes = null;
      // The top layer and action handler are cleared while the new screen is installed.
      ScreenManager.getInstance().setTopLayer(null);
      ScreenManager.getInstance().setActionHandlerTo(null);
      ScreenManager.getInstance().setMainScreen(screen);
      if(ScreenManager.getInstance().getMainScreen() != null) {
         newBytes = ScreenManager.getInstance().getMainScreen().getResourceIds();
      }

      // Counts are updated before the unload and load passes below read them.
      ResourceLoader.updateRefCounts(oldBytes, newBytes);
      ScreenManager.getInstance().setActionHandlerTo(this.lifecycle);
      if(this.lifecycle != null) {
         this.lifecycle.start();
      }

      int count = ResourceLoader.entries.length;

      // release resources that are no longer referenced, then load the newly required ones
      int i;
      for(i = 0; i < count; ++i) {
         if(ResourceLoader.refCounts[i] == 0) {
            ResourceLoader.entries[i].unload();
         }
      }

      for(i = 0; i < count; ++i) {
         if(ResourceLoader.refCounts[i] > 0 && !ResourceLoader.entries[i].isLoaded()) {
            ResourceLoader.entries[i].load();
         }

         // With a lifecycle present, the screen is repainted after each entry, whether or not that
         // entry needed loading.
         if(this.lifecycle != null) {
            ScreenManager.getInstance().repaintNow();
         }
      }

      if(this.lifecycle != null) {
         this.lifecycle.stop();
      }

      // Only after loading is the screen shown and given the top layer and actions; a null screen
      // leaves the top layer empty.
      ScreenManager.getInstance().setTopLayer(null);
      if(screen != null) {
         screen.show();
         ScreenManager.getInstance().setTopLayer(screen.asDrawable());
         ScreenManager.getInstance().setActionHandlerTo(screen.asListener());
         ScreenManager.getInstance().repaintNow();
      }

      this.lifecycle = null;
   }
}

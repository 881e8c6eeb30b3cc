/*
 * Runs as the MIDlet entry point and as the splash layer drawn while resources load. The
 * constructor records the singleton and its Display. On its first call, startApp switches the skin
 * to its small values when the screen is under 240 px wide, then registers with DrawUtil and
 * starts the NewsController. start builds the progress bar before adding this object as a screen
 * layer, because paint dereferences the bar. The first paint after that draws the full splash, and
 * each paint advances the bar by one step. stop removes the layer, then waits and drops the bar.
 */
package deit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Lifecycle, Drawable2
{
  /**
   * Class instance
   */
  private static Main instance = null;
  
  public static Main getInstance ()
  { return  Main.instance; }
  
  /**
   * Screen manager
   */
  private static Display display = null;
  /**
   * Guards startApp, which MIDP may call again on resume, so that setup runs once per start.
   */
  private boolean started;
  
  public static Display getDisplay ()
  { return  Main.display; }
  
  private ProgressBar slider = null;
  /**
   * True until the next paint has drawn the full splash; later paints only redraw the progress
   * bar.
   */
  private boolean splashPending;
  
  public Main ()
  {
    super ();
    
    this.started = false;
    this.splashPending = true;
    
    Main.instance = this;
    Main.display  = Display.getDisplay (this);
  }
  
  protected void startApp ()
  {
    if (!this.started)
    {
      /* Narrow screens switch to the small skin values.
       */
      if (ScreenManager.getInstance ().getWidth () < 240)
      {
        // Each skin slot takes its small variant; a few slots are assigned twice, with the same
        // value.
        Skin.header      = Skin.headerSmall;
        Skin.footer      = Skin.footerSmall;
        Skin.splashImage = Skin.splashImageSmall;
        Skin.logo        = Skin.logoSmall;
        Skin.tab         = Skin.tabSmall;
        Skin.menu        = Skin.menuSmall;
        Skin.button      = Skin.buttonSmall;
        Skin.icon        = Skin.iconSmall;
        Skin.title       = Skin.titleSmall;
        Skin.caption     = Skin.captionSmall;
        Skin.body        = Skin.bodySmall;
        Skin.margin      = Skin.marginSmall;
        Skin.padding     = Skin.paddingSmall;
        Skin.spacing     = Skin.spacingSmall;
        Skin.indent      = Skin.indentSmall;
        Skin.gap         = Skin.gapSmall;
        Skin.border      = Skin.borderSmall;
        Skin.corner      = Skin.cornerSmall;
        Skin.frame       = Skin.frameSmall;
        Skin.border      = Skin.borderSmall;
        Skin.body        = Skin.bodySmall;
        Skin.panel       = Skin.panelSmall;
        Skin.arrow       = Skin.arrowSmall;
        Skin.bullet      = Skin.bulletSmall;
        Skin.divider     = Skin.dividerSmall;
        Skin.scroll      = Skin.scrollSmall;
        Skin.thumb       = Skin.thumbSmall;
        Skin.track       = Skin.trackSmall;
        Skin.badge       = Skin.badgeSmall;
        Skin.label       = Skin.labelSmall;
        Skin.hint        = Skin.hintSmall;
        Skin.cursor      = Skin.cursorSmall;
        Skin.focus       = Skin.focusSmall;
        Skin.tab         = Skin.tabSmall;
        Skin.mark        = Skin.markSmall;
        Skin.glyph       = Skin.glyphSmall;
        Skin.menu        = Skin.menuSmall;
        Skin.banner      = Skin.bannerSmall;
        Skin.strip       = Skin.stripSmall;
        Skin.button      = Skin.buttonSmall;
        Skin.shade       = Skin.shadeSmall;
        Skin.tile        = Skin.tileSmall;
        Skin.icon        = Skin.iconSmall;
        Skin.pane        = Skin.paneSmall;
        Skin.row         = Skin.rowSmall;
        Skin.column      = Skin.columnSmall;
        Skin.cell        = Skin.cellSmall;
        Skin.line        = Skin.lineSmall;
        Skin.panel       = Skin.panelSmall;
        Skin.box         = Skin.boxSmall;
        Skin.grid        = Skin.gridSmall;
        Skin.bar         = Skin.barSmall;
        Skin.edge        = Skin.edgeSmall;
      };
      
      // DrawUtil gets the MIDlet before the controller starts.
      DrawUtil.setMidlet (this);
      NewsController.getInstance ().start ();
      
      this.started = true;
    };
  }
 
  protected void destroyApp (boolean unconditional) 
  {
    this.started = false;
  }

  protected void pauseApp () 
  {
  }
  
  public final void createSlider ()
  {
    // The bar is inset 9 px on each side and sits 12 px above the screen bottom, 3 px tall; e.g. a
    // 240x320 screen gives x 9, width 222, y 308.
    final int left   = 9
            , bottom = 4 + 8
            , width  = DrawUtil.getScreenWidth  () - 18
            , height = 3;
    this.slider = new ProgressBar (left, DrawUtil.getScreenHeight () - bottom, width, height, (byte) 1, 0, 20, 0);
    {
      this.slider.backColor   = 0xFFFFFF;
      this.slider.fillColor   = 0xFCBA0D;
      this.slider.borderColor = Theme.foregroundColor;
    };
    {
      this.slider.min   = 0;
      // The range spans one step per resource entry after the first; e.g. 21 entries give max 20,
      // reached on the twentieth paint.
      this.slider.max   = ResourceLoader.entries.length - 1;
      this.slider.value = 0;
    };
    
    // Reset so that the next paint draws the splash again.
    this.splashPending = true;
  }
  
  /**
   * Shows the splash and the progress bar while a screen's resources load.
   */
  public final void start ()
  {
    // The bar must exist before the layer is added, since paint reads slider.y and slider.value.
    this.createSlider ();
    ScreenManager.getInstance ().addLayer (this);
  }
  
  public final void stop ()
  {
    ScreenManager.getInstance ().removeLayer (this);
    // The layer is removed before the bar is cleared, because paint dereferences the bar.
    this.releaseSlider ();
  }
  
  public final void execute ()
  {
  }
  
  public final void releaseSlider ()
  {
    // Sleeps 600 ms on the calling thread before the bar is dropped.
    try
    { Thread.sleep (600); }
    catch (InterruptedException e) {};
    
    this.slider = null;
  }
  
  public final void paint (Graphics g)
  {
    if (this.splashPending)
    {
      g.setColor (0);
      g.fillRect (0, 0, DrawUtil.getScreenWidth (), DrawUtil.getScreenHeight ());
      
      try
      {
        // The splash image is loaded, drawn centred and unloaded; any failure is swallowed so the
        // text and the bar are still drawn.
        ResourceLoader.entries[Skin.splashImage].load ();
        g.drawImage (((ImageItem) ResourceLoader.entries[Skin.splashImage]).image, DrawUtil.getScreenWidth () / 2, DrawUtil.getScreenHeight () / 2, Graphics.HCENTER | Graphics.VCENTER);
        ResourceLoader.entries[Skin.splashImage].unload ();
      }
      catch (Exception e) {};
      
      g.setColor (0xFFFFFF);
      TextRenderer.getFallback ().drawTextAligned (g, "portal.example", DrawUtil.getScreenWidth () / 2, 2, Graphics.TOP | Graphics.HCENTER);
      
      g.setColor (0xFFFFFF);
      // The version line sits one text line plus 2 px above the bar's top edge.
      TextRenderer.getFallback ().drawTextAligned (g, NewsController.getInstance ().versionText, DrawUtil.getScreenWidth () / 2, this.slider.y - TextRenderer.getFallback ().getLineHeight () - 2, Graphics.TOP | Graphics.HCENTER);
      
      this.splashPending = false;
    };
      
    // Each paint advances the bar by one, clamped to the range min to max.
    ++this.slider.value;    
    if (this.slider.value > this.slider.max)
      this.slider.value = this.slider.max;
    else
    if (this.slider.value < this.slider.min)
      this.slider.value = this.slider.min;
    
    /* Paint the loading progress bar.
    */
    this.slider.paint (g);
  }
};

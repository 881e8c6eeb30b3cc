package deit;

/** An entry of the resource pack, loaded from its url while a screen needs it. */
public abstract class Resource {
  public String url;

  public abstract void load();
  public abstract void unload();
  public abstract boolean isLoaded();
}

/*
 * Callback through which a widget reports an action, passing itself as the source.
 */
package deit;

public interface ActionHandler {
    public void onAction(Widget2 source);
}

/*
 * Callback receiving a single int value through handle.
 */
package deit;

public interface IntHandler {
    public void handle(int v);
}

/*
 * Single-method callback that returns an integer measure for a given item.
 */
package deit;

public interface Measurer {
	int measure(Object item);
}

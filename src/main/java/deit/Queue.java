/*
 * Holds a Vector of items with start and end indexes both at zero.
 */
package deit;

import java.util.Vector;

final class Queue {

    Vector items = new Vector();
    int start = 0;
    int end = 0;

    Queue() {
        new Alignment(5);
    }
}

/*
 * Stacks child widgets vertically in a scrollable list, with one focused item that gets key and
 * pointer input first. Adding items, item actions and size changes recompute the content size into
 * the horizontal and vertical bounds: width is the widest item unless the width is fixed, and
 * height is the sum of item heights. If the focused item does not take a key event, UP and DOWN
 * move focus to the next fully visible item. Failing that, the list starts an eased scroll, which
 * update advances one step per call. Pointer drags scroll the bounds directly, and a release
 * focuses the item under both pointer points.
 */
package deit;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ItemList2 extends Widget2 implements InputListener, ActionHandler {

private Vector items;
/**
 * -1 means nothing is focused. Focus is shown by enabling the item, and every other item is kept
 * disabled.
 */
private int focusIndex;

private int scrollStart;
/**
 * Start and end of the current eased scroll, in vertical-bounds units.
 */
private int scrollTarget;

private int scrollDistance;	// fixed-point distance of the current scroll
/**
 * A scroll is running while stepIndex < stepCount.
 */
private int stepIndex, stepCount;
private int[] easeTable;

//========================================================================
//	ItemList2
//========================================================================

public ItemList2 ()
{
	items = new Vector();
	focusIndex = -1;
	scrollStart = 0;
	// Setting both counters to 15 means no scroll is pending at start.
	stepIndex = stepCount = 15;
	easeTable = buildEaseTable(stepCount);

	// dummy
	new KeyState();
}


private Widget2 getFocusedItem ()
{
	// elementAt throws for -1 or for an index past the end. The catch turns that into null, so
	// callers only need a null check.
	try {
		return (Widget2) items.elementAt(focusIndex);
	}
	catch (Exception e) {
	}

	return null;
}


//========================================================================
//	Adding / Clearing Items
//========================================================================

public final synchronized ItemList2 addItem (Widget2 item)
{
	if (item == null)
		return this;

	// The item's primary widget is stored, not the wrapper passed in, and this list becomes its
	// listener. clear and the fit methods detach it again.
	items.addElement(item.getPrimary());
	Widget2 newItem = (Widget2) items.elementAt(items.size()-1);
	newItem.getPrimary().setListener(this);

	// A wrap-flagged item is stretched to the list's visible width or height, but only when that
	// dimension of the list is fixed.
	if (newItem.getPrimary().getFlag(KEY_WRAP_X, false) && isWidthFixed())
		newItem.getPrimary().setWidth(horizontalBounds.visibleSize);
	if (newItem.getPrimary().getFlag(KEY_WRAP_Y, false) && isHeightFixed())
		newItem.getPrimary().setHeight(verticalBounds.visibleSize);

	updateTotalHeight();
	updateTotalWidth();
	return this;
}


public final synchronized ItemList2 clear ()
{
	// The focused item is disabled before focus is dropped, because an enabled item is what marks
	// focus.
	if (focusIndex >= 0) {
		if (getFocusedItem() != null) {
			if (getFocusedItem().isVisible() && getFocusedItem().isEnabled())
				getFocusedItem().setEnabled(false);
		}

		focusIndex = -1;
	}

	// Listeners are detached first so that removed items no longer refer back to this list.
	for (int i = 0, size = items.size(); i < size; i++)
		((Widget2) items.elementAt(i)).getPrimary().setListener(null);

	items.removeAllElements();
	horizontalBounds.setTotalSize(0);
	verticalBounds.setTotalSize(0);
	scrollStart = 0;
	scrollTarget = scrollStart;
	scrollDistance = 0;

	return this;
}


private void updateTotalWidth ()
{
	// A fixed width makes the content exactly as wide as the visible area. Otherwise the widest
	// item decides, which gives 0 for an empty list.
	if (isWidthFixed()) {
		horizontalBounds.setTotalSize( horizontalBounds.visibleSize );
	}
	else {
		int width = 0;

		for (int i = 0, size = items.size(); i < size; i++) {
			Widget2 item = (Widget2) items.elementAt(i);
			if (width < item.getWidth())
				width = item.getWidth();
		}

		horizontalBounds.setTotalSize(width);
	}
}


private void updateTotalHeight ()
{
	// Items stack with no gaps, so content height is the plain sum: items of 20, 30 and 10 give
	// 60.
	int height = 0;

	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 item = (Widget2) items.elementAt(i);
		height += item.getHeight();
	}

	verticalBounds.setTotalSize(height);
}


//========================================================================
//	ActionHandler
//========================================================================

public final void onAction (Widget2 drawable)
{
	// Applies the same wrap rules as addItem to the item that reported the action, then recomputes
	// both totals.
	if (drawable.getPrimary().getFlag(KEY_WRAP_X, false) && isWidthFixed())
		drawable.setWidth(horizontalBounds.visibleSize);
	if (drawable.getPrimary().getFlag(KEY_WRAP_Y, false) && isHeightFixed())
		drawable.setHeight(verticalBounds.visibleSize);

	updateTotalWidth();
	updateTotalHeight();
}


//========================================================================
//	Dimensions Queries
//========================================================================

public final void fitHorizontal ()
{
	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 item = (Widget2) items.elementAt(i);
		// The listener is detached while each item refits, so the refit is not reported back to
		// this list. Totals are then recomputed once, after the loop.
		item.getPrimary().setListener(null);
		item.getPrimary().fitHorizontal();
		item.getPrimary().setListener(this);
	}

	updateTotalWidth();
	updateTotalHeight();

	// Runs last, once the content totals reflect the refitted items.
	super.fitHorizontal();
}


public void onWidthChanged ()
{
	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 item = (Widget2) items.elementAt(i);
		// Wrap-X items take the new visible width, then refit their height to it.
		if (item.getPrimary().getFlag(KEY_WRAP_X, false) && isWidthFixed()) {
			item.getPrimary().setListener(null);
			item.getPrimary().setWidth(horizontalBounds.visibleSize);
			item.getPrimary().fitVertical();
			item.getPrimary().setListener(this);
		}
	}

	updateTotalWidth();
	updateTotalHeight();
}


public void onHeightChanged ()
{
	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 item = (Widget2) items.elementAt(i);
		// Wrap-Y items take the new visible height, then refit their width to it.
		if (item.getPrimary().getFlag(KEY_WRAP_Y, false) && isHeightFixed()) {
			item.getPrimary().setListener(null);
			item.getPrimary().setHeight(verticalBounds.visibleSize);
			item.getPrimary().fitHorizontal();
			item.getPrimary().setListener(this);
		}
	}

	updateTotalWidth();
	updateTotalHeight();
}


//========================================================================
//	Paintable
//========================================================================

public synchronized void paintContent (Graphics g)
{
	int offset;

	// draw disabled elements first
	offset = 0;
	// Two passes paint disabled items first and enabled ones after, so the focused item is drawn
	// over any neighbour it overlaps.
	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 item = (Widget2) items.elementAt(i);

		if (item.getPrimary().isEnabled() == false) {
			// Items lying fully outside the clip are not painted. offset still grows by every
			// item's height, so each item's top is the sum of the heights above it: heights 20 and
			// 30 put the third item at 50.
			if (offset + item.getHeight() < g.getClipY() || offset > g.getClipY() + g.getClipHeight()) {
				item.positionX = 1000; // offscreen
				item.positionY = 1000;
			}
			else
				paintItem(g, item.getPrimary(), offset);
		}

		offset += item.getHeight();
	}

	// draw enabled elements 2nd
	offset = 0;
	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 item = (Widget2) items.elementAt(i);

		if (item.getPrimary().isEnabled()) {
			if (offset + item.getHeight() < g.getClipY() || offset > g.getClipY() + g.getClipHeight()) {
				item.positionX = 1000; // offscreen
				item.positionY = 1000;
			}
			else
				paintItem(g, item.getPrimary(), offset);
		}

		offset += item.getHeight();
	}
}


private void paintItem (Graphics g, Widget2 item, int offset)
{
	int width;

	// paint item offset to match alignment
	Alignment alignment = (Alignment) item.getProperty(KEY_ALIGNMENT, getAlignment());
	width = 0;
	if (alignment.isRight()) {
		// Right alignment puts the item against the right edge of the content width. Centering
		// uses half widths: content 100 and item 40 give 50 - 20 = 30.
		width = horizontalBounds.totalSize - item.getPrimary().getWidth();
	}
	else if (alignment.isHCenter()) {
		width = (horizontalBounds.totalSize >> 1) - (item.getPrimary().getWidth() >> 1);
	}

	// A failing item is logged and skipped, so one exception does not stop the rest of the list
	// from painting.
	try {
		item.getPrimary().paintAt(g, width, offset);
	}
	catch (Exception e) {
		Log.print("ItemList2.paintItemVert " + e);
	}
}


//========================================================================
//	Updatable
//========================================================================

public void update ()
{
	Widget2 item;

	// Every item is updated on each call, whether it is on screen or not.
	for (int i = 0, size = items.size(); i < size; i++) {
		item = (Widget2) items.elementAt(i);
		item.getPrimary().update();
	}

	// Each step moves to start plus distance times the next ease value. The last step snaps to
	// scrollTarget exactly, so fixed-point rounding leaves no drift.
	if (stepIndex < stepCount) {
		int position = scrollStart + FixedMath.toInt(FixedMath.multiply(scrollDistance, easeTable[stepIndex]));
		stepIndex++;

		if (stepIndex == stepCount)
			position = scrollTarget;

		verticalBounds.setPosition(position);

		Game.getInstance().skipFrame();
	}
}


private void startScroll ()
{
	// The distance is kept in fixed point so the fixed-point ease values can scale it. Resetting
	// stepIndex restarts the steps from scrollStart.
	scrollDistance = FixedMath.fromInt(scrollTarget - scrollStart);
	stepIndex = 0;
}


private static int[] buildEaseTable (int interval)
{
	// Entry i is sin(i / (interval - 1) * pi / 2). It rises from sin 0 at the first step to
	// sin(pi/2) at the last, steep at first and flattening toward the end. With 15 steps, entry 7
	// is sin(pi/4), about 0.707.
	int multiple = FixedMath.divide(FixedMath.fromInt(1), FixedMath.fromInt(interval-1));
	int x;
	int[] table = new int[interval];

	for (int i = 0; i < interval; i++) {
		x = FixedMath.multiply(FixedMath.fromInt(i), multiple);
		table[i] = FixedMath.sin(FixedMath.multiply(x, FixedMath.divide(FixedMath.piValue, FixedMath.fromInt(2))));
	}

	return table;
}


//========================================================================
//	InputListener
//========================================================================

public InputListener getInputListener () { return this; }


public void keyPressed (InputEvent event, int keycode)
{
	// An event this list grabbed comes back here through keyReleased. It is released and its key
	// stored, rather than being acted on a second time.
	if (event.isOwnedBy(this)) {
		event.release(this);
		event.setKey(keycode);
		return;
	}

	// The owner is compared after forwarding: if the focused item took the event, the list does
	// nothing more with it.
	InputListener prevOwner = event.getOwner();

	// forward the key to the focused item while it is on screen
	if (getFocusedItem() != null) {
		if (focusIndex >= 0 && focusIndex < items.size()
				&& isItemVisible((Widget2) items.elementAt(focusIndex), false)
				&& getFocusedItem().getInputListener() != null)
			getFocusedItem().getInputListener().keyPressed(event, keycode);
	}
	if (prevOwner != event.getOwner())
		return;

	if (KeyUtil.matches(keycode, Canvas.DOWN)) {
		int next = -1;
		int start = focusIndex + 1;
		boolean searchOn = true;

		// without a visible focus, start at the first entirely visible item
		if (isItemVisible(getFocusedItem(), false) == false) {
			for (int i = 0, size = items.size(); i < size; i++) {
				Widget2 item = (Widget2) items.elementAt(i);
				if (item.isVisible() && isItemVisible(item, true)) {
					next = i;
					break;
				}
			}

			// With no focus, the first fully visible item becomes the target directly and the
			// second search is skipped. With a focus that scrolled out of view, the second search
			// starts at that item and finds it again.
			start = next;
			searchOn = (next != -1 && focusIndex != -1);
		}

		if (searchOn) {
			next = -1;
			for (int i = start, size = items.size(); i < size; i++) {
				Widget2 item = (Widget2) items.elementAt(i);
				if (item.isVisible() && isItemVisible(item, true)) {
					next = i;
					break;
				}
			}
		}

		// A successful focus move consumes the key, so no scroll happens.
		if (next != -1 && focusItem(next)) {
			event.grab(this);
			return;
		}
	}

	if (KeyUtil.matches(keycode, Canvas.UP)) {
		int next = -1;
		int start = focusIndex - 1;
		boolean searchOn = true;

		// without a visible focus, start at the last partly visible item
		if (!isItemVisible(getFocusedItem(), false)) {
			for (int i = items.size()-1; i >= 0; i--) {
				Widget2 item = (Widget2) items.elementAt(i);
				if (item.isVisible() && isItemVisible(item, false)) {
					next = i;
					break;
				}
			}

			// With no focus, the last partly visible item is focused directly. Otherwise the
			// second search walks upward from it to the first fully visible item.
			start = next;
			searchOn = (next != -1 && focusIndex != -1);
		}

		if (searchOn) {
			next = -1;
			for (int i = start; i >= 0; i--) {
				Widget2 item = (Widget2) items.elementAt(i);
				if (item.isVisible() && isItemVisible(item,true)) {
					next = i;
					break;
				}
			}
		}

		if (next != -1 && focusItem(next)) {
			event.grab(this);
			return;
		}
	}

	// No item could take focus. DOWN and UP scroll by a third of the list height, and LEFT and
	// RIGHT by the list height minus 25.
	if (KeyUtil.matches(keycode, Canvas.DOWN) && verticalBounds.isAtEnd() == false) {
		// A press during a running scroll chains from the pending target instead of the current
		// position, so repeated presses add up: a target of 100 plus a third of a 150-high list
		// gives 150.
		scrollStart = (stepIndex < stepCount) ? scrollTarget : verticalBounds.position;
		if (stepIndex >= stepCount)
			scrollTarget = scrollStart;
		scrollTarget += getHeight() / 3;

		// The target is capped so the view ends at the content end: total 400 and visible 150 cap
		// it at 250.
		if (scrollTarget + verticalBounds.visibleSize > verticalBounds.totalSize)
			scrollTarget = verticalBounds.totalSize - verticalBounds.visibleSize;

		startScroll();
		event.grab(this);
	}
	else if (KeyUtil.matches(keycode, Canvas.UP) && verticalBounds.isAtStart() == false) {
		scrollStart = (stepIndex < stepCount) ? scrollTarget : verticalBounds.position;
		if (stepIndex >= stepCount)
			scrollTarget = scrollStart;
		scrollTarget -= getHeight() / 3;
		scrollTarget = Math.max(scrollTarget, 0);

		startScroll();
		event.grab(this);
	}
	else if (KeyUtil.matches(keycode, Canvas.LEFT) && verticalBounds.isAtStart() == false) {
		scrollStart = (stepIndex < stepCount) ? scrollTarget : verticalBounds.position;
		if (stepIndex >= stepCount)
			scrollTarget = scrollStart;
		// Moves back by the list height minus 25, so 25 units of the previous view stay on screen.
		scrollTarget -= getHeight() - 25;
		scrollTarget = Math.max(scrollTarget, 0);

		startScroll();
		event.grab(this);
	}
	else if (KeyUtil.matches(keycode, Canvas.RIGHT) && verticalBounds.isAtEnd() == false) {
		scrollStart = (stepIndex < stepCount) ? scrollTarget : verticalBounds.position;
		if (stepIndex >= stepCount)
			scrollTarget = scrollStart;
		scrollTarget += getHeight() - 25;

		if (scrollTarget + verticalBounds.visibleSize > verticalBounds.totalSize)
			scrollTarget = verticalBounds.totalSize - verticalBounds.visibleSize;

		startScroll();
		event.grab(this);
	}
}


public final void keyReleased (InputEvent event, int keycode)
{
	// Goes through keyPressed, whose ownership check releases an event grabbed on the press. Any
	// other release is handled like another press.
	keyPressed(event, keycode);
}


public final void keyRepeated (InputEvent event, int keycode)
{
	// Repeats are released without moving focus or scrolling.
	event.release(this);
}


public final void pointerPressed (InputEvent event, int x, int y)
{
	if (event.isOwnedBy(this)) {
		event.release(this);
		event.setPointer(x, y);
		return;
	}

	InputListener prevOwner = event.getOwner();

	// push the press to the focused item (if it contains the point)
	if (getFocusedItem() != null) {
		// The press goes to the focused item only if that item contains the point.
		if (getFocusedItem().getInputListener() != null) {
			if (getFocusedItem().contains(x, y))
				getFocusedItem().getInputListener().pointerPressed(event, x, y);
		}
	}

	if (prevOwner != event.getOwner())
		return;

	// No item took the press, so the list grabs the event itself.
	event.grab(this);
}


public final void pointerReleased (InputEvent event, int x0, int y0)
{
	Log.print("pointerReleased");

	int x = event.getX();
	int y = event.getY();

	// Applies the last movement, then sets both scroll start and target to the new position so the
	// next key scroll begins from here.
	verticalBounds.scrollBy(y - y0);
	horizontalBounds.scrollBy(x - x0);
	scrollStart = verticalBounds.position;
	scrollTarget = scrollStart;

	Widget2 item = null;
	int index = -1;

	for (int i = 0, size = items.size(); i < size; i++) {
		Widget2 obj = (Widget2) items.elementAt(i);
		// Only an item containing both the event's pointer point and the given point counts as
		// tapped.
		if (obj.isVisible() && obj.contains(event.getPointerX(), event.getPointerY()) && obj.contains(x0, y0)) {
			item = obj;
			index = i;
			break;
		}
	}

	if (item != null) {
		// The tapped item gets focus and then a press at the given point. If the item took
		// ownership, the event is redirected to that point.
		focusItem(index);
		if (getFocusedItem() != null) {
			if (getFocusedItem().getInputListener() != null) {
				if (getFocusedItem().contains(x0, y0)) {
					getFocusedItem().getInputListener().pointerPressed(event, x0, y0);
					if (this != event.getOwner())
						event.redirect(x0, y0);
				}
			}
		}
	}

	event.release(this);

	Log.print("pointerReleased = ok");
}


public final void pointerDragged (InputEvent event, int x0, int y0)
{
	int x = event.getX();
	int y = event.getY();

	// A positive difference scrolls toward the end, so it is ignored once there, and a negative
	// one at the start. The whole drag is dropped in those cases, horizontal part included.
	if (y - y0 > 0 && verticalBounds.isAtEnd())
		return;
	if (y - y0 < 0 && verticalBounds.isAtStart())
		return;

	verticalBounds.scrollBy(y - y0);
	horizontalBounds.scrollBy(x - x0);

	scrollStart = verticalBounds.position;
	scrollTarget = scrollStart;
}


private boolean isItemVisible (Widget2 item, boolean entirelyVisible)
{
	if (item == null)
		return false;

	// Compares the item's span with the list's own span starting at positionY. entirelyVisible
	// needs both item edges inside the list, and otherwise any overlap counts, touching edges
	// included. A list spanning 0-150 and an item spanning 140-180 is partly but not entirely
	// visible.
	int top = positionY;
	int bot = positionY + getHeight();
	int itemTop = item.positionY;
	int itemBot = item.positionY + item.getHeight();

	if (entirelyVisible) {
		if (itemTop >= top && itemBot <= bot)
			return true;
	}
	else if (itemBot >= top && itemTop <= bot)
		return true;

	return false;
}


private boolean focusItem (int index)
{
	// deselect current item
	if (getFocusedItem() != null && getFocusedItem().isEnabled())
		getFocusedItem().setEnabled(false);

	// select new item
	focusIndex = index;

	// Returns false when the index has no item or the item was already enabled. Refocusing the
	// same index disables it and then enables it again, which returns true.
	if (getFocusedItem() != null && !getFocusedItem().isEnabled())
		getFocusedItem().setEnabled(true);
	else
		return false;

	return true;
}

}

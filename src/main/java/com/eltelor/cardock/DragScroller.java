/*
 * Two no-argument callbacks, one for scrolling left and one for scrolling right.
 */
package com.eltelor.cardock;

public interface DragScroller {
	void scrollLeft();
	void scrollRight();
}

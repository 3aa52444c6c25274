package com.eltelor.cardock;

/**
 * An interface to represent a target or parent for a drop.
 */
public interface DropTarget {

	/**
	 * Check if a drop action can occur at, or near, the requested location.
	 * 
	 * @return True if the drop will be accepted, false otherwise.
	 */
	boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, Object dragInfo);

	/**
	 * Enter, over and exit take the same arguments as onDrop. Each reports where the drag is and
	 * where the touch lies within the dragged object.
	 */
	void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * Called repeatedly between onDragEnter and onDragExit as the drag moves.
	 */
	void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
			Object dragInfo);

	/**
	 * Handle an object being dropped on the DropTarget.
	 * <p/>
	 * 
	 * @param source
	 *            DragSource where the drag started
	 * @param x
	 *            X coordinate of the drop location
	 * @param y
	 *            Y coordinate of the drop location
	 * @param xOffset
	 *            Horizontal offset with the object being dragged where the
	 *            original touch happened
	 * @param yOffset
	 *            Vertical offset with the object being dragged where the
	 *            original touch happened
	 */
	void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, Object dragInfo);

}

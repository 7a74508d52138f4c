package unnamed;

import java.util.Vector;

/**
 * index -1 means nothing is selected, and current() fails until a position is set.
 */
public final class SelectionList
implements Selection
{
	Vector items;
	
	int index;
	
    /**
     * Constructor.
     */
    public SelectionList() {
		this.items = new Vector();
		this.index = -1;
	}
    
	/**
	 * Constructor with init size
	 */
	public SelectionList(int size) {
		this.items = new Vector(size);
		this.index = -1;
	}
	/**
	 * Gets the item at the given position, does not alter the current position. 
	 * 
	 * @param position the position of the item to get
	 * @return the item at the given position 
	 */
	public final Object get(int position) {
		return this.items.elementAt(position);
	}
	/**
	 * Adds the given item to the list.
	 * 
	 * @param item the item to add to the list.
	 */
	public final void add(Object item) {
		this.items.addElement(item);
	}
	/**
	 * Sets the current position of this selection.
	 * @param position the position to go to
	 */
	public final void setPosition(int position) {
		// No bounds check; an invalid position only fails on the next current() or get().
		this.index = position;
	}
	/**
	 * Gets the current position of this list
	 * @return the position in this selection
	 */
	public final int getPosition() {
		return this.index;
	}
	
	/**
	 * Sets the current index to the given position.
	 * */
	public final void setIndex(int position) {
		// Same effect as setPosition.
		this.index = position;
	}
	/**
	 * Gets the current item selected.
	 * @return the current item of this list
	 */
	public final Object current() {
		return this.get(index);
	}
	/**
	 * Goes to the next position. If the current position is the
	 * last position, it will restart at 0.
	 */
	public final void next() {
		// Wraps forward: with 3 items, index 2 becomes 0. From -1, the first call selects 0.
		this.index++;
		if (this.index == this.items.size()) {
			this.index = 0;
		}
	}
	/**
	 * Goes to the previous position. If the current position is the
	 * first position, it will jump to the last.
	 */
	public final void previous() {
		// Wraps backward: with 3 items, index 0 becomes 2. On an empty list this gives -1.
		this.index--;
		if (this.index < 0) {
			this.index = this.items.size() - 1;
		}
	}
	/**
	 * Gets the size of this list.
	 * 
	 * @return the number of items in this list. 
	 */
	public final int size() {
		return this.items.size();
	}
	/**
	 * Gets a string representation of this selection.
	 * 
	 * @return a string representation of this selection
	 */
	public final String toString() {
		return this.items.toString();
	}

}

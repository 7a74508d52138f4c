/*
 * Holds items in a Vector with a cursor that starts at -1, meaning none is chosen. advance and
 * trim move the cursor one step forward or back, wrapping from the last index to 0 and from 0 to
 * the last.
 */
package unnamed;

import java.util.Vector;

public final class CircularList implements ListStore {

	Vector items;
	int position;
	
	public CircularList() {
		this.items = new Vector();
		this.position = -1;
	}
	
	public CircularList(int capacity) {
		this.items = new Vector(capacity);
		this.position = -1;
	}
	
	public final Object get(int index) {
		return items.elementAt(index);
	}
	
	public final void add(Object item) {
		items.addElement(item);
	}
    
	public final void setIndex(int pos) {
		this.position = pos;
	}
	
	public final int getIndex() {
		return position;
	}
    
    /**
     * Sets the cursor, the same as setIndex; the item count is unchanged.
     */
    public final void setSize(int index) {
    	this.position = index;
    }

	public final Object getCurrent() {
		return get(position);
	}
	
	public final void advance() {
		position++;
		if (position == items.size()) {
			position = 0;
		}
	}
	
	public final void trim() {
		position--;
		if (position < 0) {
			position = items.size() - 1;
		}
	}
	
	public final int capacity() {
		return items.size();
	}
	
	public final String toString() {
		return items.toString();
	}
}

package unnamed;

import java.util.Vector;

public final class RingBuffer2 implements ItemCursor {

	Vector items;
	int position;
	
	public RingBuffer2() {
		this.items = new Vector();
		// Position -1 means nothing has been selected yet. Calling current() in this state fails.
		this.position = -1;
	}
	
	public RingBuffer2(int capacity) {
		this.items = new Vector(capacity);
		this.position = -1;
	}
	
	public final Object get(int index) {
		return items.elementAt(index);
	}
	
	public final void add(Object item) {
		items.addElement(item);
	}
    
	public final void setPosition(int pos) {
		this.position = pos;
	}
	
	public final int getPosition() {
		return position;
	}
    
    public final void seekTo(int index) {
    	this.position = index;
    }

	public final Object current() {
		return get(position);
	}
	
	public final void next() {
		// This wraps past the end. With 3 items, next from position 2 goes to 0.
		position++;
		if (position == items.size()) {
			position = 0;
		}
	}
	
	public final void previous() {
		position--;
		if (position < 0) {
			position = items.size() - 1;
		}
	}
	
	/**
	 * This returns the number of items held, not the vector's allocated capacity.
	 */
	public final int getCapacity() {
		return items.size();
	}
	
	public final String toString() {
		return items.toString();
	}
}

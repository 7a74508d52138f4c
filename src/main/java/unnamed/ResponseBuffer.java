/*
 * Holds a Vector pre-sized to ten null slots, with capacity 10 and head and tail starting at zero.
 */
package unnamed;

import java.util.Vector;

final class ResponseBuffer {
	Vector items;
	int capacity;
	int head;
	int tail;

	public ResponseBuffer() {
		this.head = this.tail = 0;
		this.capacity = 10;
		this.items = new Vector(10);
		this.items.setSize(10);
	}
}

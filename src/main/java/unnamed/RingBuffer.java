/*
 * Holds a ten-slot Vector pre-sized with null entries, plus head and tail indexes, both starting
 * at zero.
 */
package unnamed;

import java.util.Vector;

final class RingBuffer {

	Vector items;

	int capacity;

	int head;

	int tail;

	public RingBuffer() {
		this.head = 0;
		this.tail = 0;
		this.capacity = 10;
		this.items = new Vector(10);
		this.items.setSize(this.capacity);
	}

}

/*
 * Holds Component items in a Vector, in insertion or explicit position order.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
   public Vector elements = new Vector();

   public final void add(Component item) {
      this.elements.addElement(item);
   }

   public final Component get(int index) {
      // An out-of-range index yields null instead of an exception.
      return index >= 0 && index < this.elements.size() ? (Component) this.elements.elementAt(index) : null;
   }

   public final int indexOf(Component item) {
      return this.elements.indexOf(item);
   }

   public final void insert(Component item, int pos) {
      // Vector throws if pos is outside 0 to size.
      this.elements.insertElementAt(item, pos);
   }

   public final String toString() {
      return this.elements.toString();
   }
}

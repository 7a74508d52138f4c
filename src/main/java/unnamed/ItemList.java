package unnamed;

import java.util.Vector;

public final class ItemList {
   public Vector items = new Vector();

   public final void addItem(Component item) {
      this.items.addElement(item);
   }

   public final Component getItem(int index) {
      // Returns null for an out-of-range index instead of throwing.
      return index >= 0 && index < this.items.size() ? (Component) this.items.elementAt(index) : null;
   }

   public final int indexOfItem(Component item) {
      return this.items.indexOf(item);
   }

   public final void insertItem(Component item, int pos) {
      // The position must be within 0 to size, or Vector throws.
      this.items.insertElementAt(item, pos);
   }

   public final String toString() {
      return this.items.toString();
   }
}

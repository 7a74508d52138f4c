package unnamed;

import java.util.Vector;

/**
 * Holds items as a Vector, and getItems returns those for a start-end range.
 */
public interface AttachmentHolder {
   void setItems(Vector items);

   Vector getItems(int start, int end);
}

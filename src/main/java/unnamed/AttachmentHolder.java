package unnamed;

import java.util.Vector;

/**
 * Source of a mail list: deleteMatching deletes the given items, and fetchRange returns those
 * for an inclusive start-end range.
 */
public interface AttachmentHolder {
   void deleteMatching(Vector items);

   Vector fetchRange(int start, int end);
}

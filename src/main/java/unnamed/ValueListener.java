package unnamed;

/**
 * Receives the scroll position and visibility changes of a scrollable item.
 */
public interface ValueListener {
   void valueChanged(int value);

   void setVisible(boolean visible);
}

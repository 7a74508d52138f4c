package unnamed;

/**
 * Receives the selected index and focus gain or loss.
 */
public interface SelectionListener {
   void onSelected(int index);

   void setFocused(boolean focused);
}

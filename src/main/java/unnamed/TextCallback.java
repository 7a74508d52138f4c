package unnamed;

/**
 * Receives the path picked in the file picker (onError), or the notice that the picker was left.
 */
public interface TextCallback {
   void onError(String message);

   void onCancel();
}

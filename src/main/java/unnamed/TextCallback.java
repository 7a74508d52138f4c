package unnamed;

/**
 * Receives either the produced text or an error message, plus a completion notice.
 */
public interface TextCallback {
   void onSuccess(String text);

   void onError(String message);

   void onComplete();
}

package unnamed;

/**
 * Calls PhotoCapture.runCapture for the captured instance. The byte parameter is ignored.
 */
final class DeferredRunner implements Runnable {
   private final PhotoCapture capture;

   private DeferredRunner(PhotoCapture capture, byte unused) {
      this.capture = capture;
   }

   public final void run() {
      PhotoCapture.runCapture(this.capture);
   }

   DeferredRunner(PhotoCapture capture) {
      this(capture, (byte)0);
   }
}

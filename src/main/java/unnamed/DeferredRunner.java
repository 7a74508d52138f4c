package unnamed;

/**
 * Calls PhotoCaptureScreen.capture for the captured instance. The byte parameter is ignored.
 */
final class DeferredRunner implements Runnable {
   private final PhotoCaptureScreen capture;

   private DeferredRunner(PhotoCaptureScreen capture, byte unused) {
      this.capture = capture;
   }

   public final void run() {
      PhotoCaptureScreen.capture(this.capture);
   }

   DeferredRunner(PhotoCaptureScreen capture) {
      this(capture, (byte)0);
   }
}

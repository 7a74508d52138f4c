package unnamed;

final class DelayedCall implements Runnable {
   private final StatusBar bar;

   DelayedCall(StatusBar bar) {
      this.bar = bar;
   }

   /**
    * Waits one second, then completes the load. An interrupt only shortens the wait.
    */
   public final void run() {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
         ;
      }

      this.bar.completeLoad();
   }
}

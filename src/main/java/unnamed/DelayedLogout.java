package unnamed;

final class DelayedLogout implements Runnable {
   private final TransferProgress bar;

   DelayedLogout(TransferProgress bar) {
      this.bar = bar;
   }

   /**
    * Waits one second, then completes the transfer dialog. An interrupt only shortens the wait.
    */
   public final void run() {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
         ;
      }

      this.bar.complete();
   }
}

/*
 * Closes the given request's connection when run, so the close can be scheduled as a Runnable.
 */
package unnamed;

final class TaskRunner implements Runnable {
   private final NetworkRequest request;

   TaskRunner(NetworkRequest request) {
      this.request = request;
   }

   public final void run() {
      this.request.closeConnection();
   }
}

/*
 * Runs a supplier and stores its outcome in package-visible fields: either result, ioException or
 * runtimeException. Another thread can read them after waiting on the request's semaphore. The
 * finally block releases that semaphore whether the supplier returns or throws, so a waiting
 * caller wakes on success and on failure alike.
 */
package unnamed;

import java.io.IOException;

public final class AsyncTask implements Runnable {
   IOException ioException;
   RuntimeException runtimeException;
   Object result;
   private Supplier supplier;
   private final NetworkRequest request;

   public AsyncTask(NetworkRequest request, Supplier supplier) {
      this.request = request;
      this.ioException = null;
      this.runtimeException = null;
      this.supplier = null;
      this.supplier = supplier;
   }

   public final void run() {
      try {
         // keeps the IOException handler legal for the compiler
         if(false) {
            throw (IOException)null;
         }

         this.result = this.supplier.get();
      } catch (IOException e) {
         this.ioException = e;
      } catch (RuntimeException e) {
         this.runtimeException = e;
      } finally {
         NetworkRequest.getSemaphore(this.request).release();
      }
   }
}

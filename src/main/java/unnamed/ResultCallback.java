/*
 * Receives a chosen result object, such as a dialog answer, and returns a boolean flag to its
 * caller.
 */
package unnamed;

public interface ResultCallback {
   boolean onResult(Object result);
}
